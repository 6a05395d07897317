/*
 * Supplies the file helpers the download tasks use: an MD5 digest for verifying files, a save path
 * taken from a URL, its temp path, and a delete that reports success.
 */
package app.download.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils {

    /**
     * 文件的 md5, 小写十六进制; 读取失败返回空串
     */
    public static String getMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            // Reading stops once read returns -1 at end of file.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // MD5's 16 bytes give 32 characters; %02x keeps leading zeros, so byte 0x0a
                // becomes 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error("FileUtils", "md5 failure: " + e);
            return "";
        }
    }

    public static String getFileMd5(String path) {
        return getMd5(new File(path));
    }

    /**
     * 保存路径: dir 下以 name 命名, name 为空时取 url 的最后一段(去掉 ? 之后的参数)
     */
    public static String getSavePath(String url, String name, String dir) {
        if (TextUtils.isEmpty(name)) {
            // Both ? and # end the path, so files/b.zip?v=2 yields b.zip.
            String path = url.split("[?#]")[0];
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        return new File(dir, name).getPath();
    }

    /**
     * 下载中的临时文件, 完成后改名为 zipFilePath
     */
    public static String getTempPath(String zipFilePath) {
        return zipFilePath + ".tmp";
    }

    public static boolean deleteFile(String path) {
        File f = new File(path);
        // False both when the file is absent and when deletion fails.
        return f.exists() && f.delete();
    }
}
