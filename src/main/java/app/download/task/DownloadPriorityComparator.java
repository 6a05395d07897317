package app.download.task;

import java.util.Comparator;

/**
 * 下载队列 排序 多少优先级
 */
public class DownloadPriorityComparator implements Comparator<DownloadManager.TaskInfo> {

    /**
     * A lower downloadPriority sorts first; equal priorities return 0.
     */
    @Override
    public int compare(DownloadManager.TaskInfo info1, DownloadManager.TaskInfo info2) {
        return Integer.compare(info1.downloadPriority, info2.downloadPriority);
    }

    /**
     * The manager argument is not used.
     */
    public DownloadPriorityComparator(DownloadManager manager) {}
    
}
