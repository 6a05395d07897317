package app.download.task;

import java.util.Comparator;

/**
 * 下载队列 排序 多少优先级
 */
public class DownloadPriorityComparator implements Comparator<SettingsManager.TaskInfo> {

    /**
     * A lower downloadPriority sorts first; equal priorities return 0.
     */
    @Override
    public int compare(SettingsManager.TaskInfo info1, SettingsManager.TaskInfo info2) {
        return Integer.compare(info1.downloadPriority, info2.downloadPriority);
    }

    /**
     * The manager argument is not used.
     */
    public DownloadPriorityComparator(SettingsManager manager) {}
    
}
