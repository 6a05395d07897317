package app.download.util;

public class MessageUtils {

    /**
     * null 或空串
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
