package app.download.task;

import java.util.Comparator;

/**
 * 下载队列 排序 多少优先级
 */
public class TaskIComparator implements java.util.Comparator {

    /**
     * A lower downloadPriority sorts first; equal priorities return 0.
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        SettingsManager.TaskInfo info1 = (SettingsManager.TaskInfo) obj1;
        SettingsManager.TaskInfo info2 = (SettingsManager.TaskInfo) obj2;
        return Integer.compare(info1.downloadPriority, info2.downloadPriority);
    }

    /**
     * The manager argument is not used.
     */
    public TaskIComparator(SettingsManager manager) {}
    
}
