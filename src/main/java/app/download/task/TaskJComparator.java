package app.download.task;

import java.util.Comparator;

/**
 * 解压队列 排序 多少优先级
 */
public class TaskJComparator implements java.util.Comparator {

    /**
     * A lower unzipPriority sorts first. Equal priorities return 1, never 0.
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        DownloadInfo info1 = (DownloadInfo) obj1;
        DownloadInfo info2 = (DownloadInfo) obj2;
        if (info1.unzipPriority < info2.unzipPriority) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * The manager argument is not used.
     */
    public TaskJComparator(DownloadManager manager) {}
    
}
