package app.download.task;

import java.util.Comparator;

/**
 * 解压队列 排序 多少优先级
 */
public class TaskJComparator implements java.util.Comparator {

    /**
     * A lower unzipPriority sorts first; equal priorities return 0.
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        SettingsManager.TaskInfo info1 = (SettingsManager.TaskInfo) obj1;
        SettingsManager.TaskInfo info2 = (SettingsManager.TaskInfo) obj2;
        return Integer.compare(info1.unzipPriority, info2.unzipPriority);
    }

    /**
     * The manager argument is not used.
     */
    public TaskJComparator(SettingsManager manager) {}
    
}
