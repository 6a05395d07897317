package app.download.task;

import java.util.Comparator;

/**
 * 解压队列 排序 多少优先级
 */
public class UnzipPriorityComparator implements Comparator<DownloadManager.TaskInfo> {

    /**
     * A lower unzipPriority sorts first; equal priorities return 0.
     */
    @Override
    public int compare(DownloadManager.TaskInfo info1, DownloadManager.TaskInfo info2) {
        return Integer.compare(info1.unzipPriority, info2.unzipPriority);
    }

    /**
     * The manager argument is not used.
     */
    public UnzipPriorityComparator(DownloadManager manager) {}
    
}
