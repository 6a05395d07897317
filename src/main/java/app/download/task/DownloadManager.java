/*
 * Coordinates file downloads and the extraction of the downloaded zips, and reports progress and
 * results to an Android Handler as Message objects. addDownloadTask queues a request, or sends a
 * file that is already present with a matching MD5 straight to the unzip queue. startDownload
 * sorts downloadQueue and launches up to maxConcurrent DownloadTasks on downloadPool, while
 * startUnzipTasks keeps at most one extraction running. Listener events are wrapped in Runnables
 * on the single-thread callbackPool. notifyDownloadFinish chains the follow-ups: refill downloads,
 * retry or report failures, queue the zip, start an unzip and test for overall completion. handler
 * must be assigned before any task reports.
 */
package app.download.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.xd.ro.download.XDDownload;

import app.download.util.FileUtils;
import app.download.util.Logger;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件下载管理器
 */
public class DownloadManager {

	/**
	 * Shared by every manager and used for both DownloadTask and UnzipTask work; the real download
	 * limit comes from maxConcurrent, not from this pool.
	 */
	public static ExecutorService downloadPool = Executors.newCachedThreadPool();

	/**
	 * With one worker thread, the Runnables the listeners submit run one at a time in submission
	 * order and never overlap each other.
	 */
	public static ExecutorService callbackPool = Executors.newSingleThreadExecutor();

	public String fileListName = "using_files";
	public String lastFileListMd5 = "";
	public Set<String> fileNames = null;
	public String downloadDir;
	public String unzipDir;

	/**
	 * notifyDownloadProgress computes progress as (finishedBytes + loadedSize of queued downloads
	 * + preloadedSize) / totalSize; the caller supplies both sizes in bytes.
	 */
	public long totalSize=0;
    public long preloadedSize=0;
	public int maxConcurrent = 5;
	public int sleepTime = -1;

	/**
	 * checkAllDownloadDone requeues a failed download only while its tryCount is below
	 * maxRetryCount, and then waits retryDelay milliseconds before restarting.
	 */
	public int maxRetryCount = 10;
	public int retryDelay = 1000*2;//2秒

	public Handler handler;

	public String TAG = DownloadManager.class.getSimpleName();
	/**
	 * downloadSpeed is the bytes-per-second value resent with every download progress message;
	 * lastSpeedTime and lastFinishedBytes are the time and byte total of the previous speed
	 * sample.
	 */
	public long downloadSpeed=0,lastSpeedTime=0;
	public long finishedBytes=0;
	public long lastProgressTime=0;
	public long lastFinishedBytes=0;
	public long lastUnzipProgressTime=0;

	/**
	 * Starts true; notifyDownloadFinish and checkAllDownloadDone launch more downloads only while
	 * it is false.
	 */
	public boolean paused = true;
	public boolean autoStart = true;

	/**
	 * When false, extraction waits until downloadQueue and failedDownloads are both empty; when
	 * true, an unzip may run alongside downloads, still subject to the unzipPriority check in
	 * startUnzipTasks.
	 */
	public boolean priorityMode  = false;//优先级模式,否则无关下载与解压的

	public static DownloadManager instance;
	public DownloadCallback uiCallback = new DownloadCallback();
	public UnzipCallback unzipCallback = new UnzipCallback();

	public HashMap<String, TaskInfo> failedDownloads = new HashMap<>();
	/**
	 * Running downloads stay here until notifyDownloadFinish or markDownloaded removes them, so
	 * addDownloadTask's URL check and the loadedSize sum in notifyDownloadProgress include them.
	 */
	public ArrayList<TaskInfo> downloadQueue = new ArrayList<>();
	public ArrayList<TaskInfo> unzipQueue = new ArrayList<>();
	public ArrayList<DownloadTask> runningTasks = new ArrayList<>();
	/**
	 * Holds the TaskInfo being extracted; startUnzipTasks starts a new extraction only while this
	 * list is empty, and the unzip result Runnables remove the entry.
	 */
	public ArrayList<TaskInfo> unzippingTasks = new ArrayList<>();

	public ArrayList<TaskInfo> unzipFailedTasks = new ArrayList<>();

	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public DownloadManager() {
		finishedBytes = 0;
		lastFinishedBytes = 0;

		autoStart = true;
		maxConcurrent = 5;
		DownloadRecordStore.getInstance().save();
	}

	/**
	 * 清空管理器
	 */
	public void clearAll() {
		Logger.debug(TAG,"clear!");
		// pauseDownload only flags the running tasks to stop, and they remain in runningTasks; the
		// other queues and counters are reset.
		pauseDownload();
		paused = true;
	    finishedBytes = 0;
		lastFinishedBytes = 0;
		lastProgressTime = 0;
		downloadSpeed = 0;
		lastSpeedTime = 0;
		this.failedDownloads.clear();
		this.downloadQueue.clear();
		unzipFailedTasks.clear();
		unzipQueue.clear();
		unzippingTasks.clear();
		instance = null;
	}

	/**
	 * <p>下载进度回调UI</p>
	 *
	 */
	class DownloadCallback implements TaskListener {

		final DownloadManager manager = DownloadManager.this;

		@Override
		public void onPrepare(BaseTask bt) {
			callbackPool.submit(new StartNotificationTask(this));
		}


		@Override
		public void onProgress(BaseTask bt) {
			callbackPool.submit(new DownloadProgressTask(this, bt));
		}

		@Override
		public void onFail(BaseTask bt) {
			callbackPool.submit(new FailureNotifyTask(this, bt));
		}


		@Override
		public void onFinish(BaseTask bt) {
			callbackPool.submit(new DownloadFinishTask(this, bt));
		}

		/**
		 * startDownload passes an empty string when nothing is queued; notifyAllDone passes null
		 * on full success or a formatted error.
		 */
		public void notifyDownloadDone(String errorMessage){
			callbackPool.submit(new CompleteNotifyTask(this, errorMessage));
		}
	}


	class UnzipCallback implements TaskListener {

		final DownloadManager manager = DownloadManager.this;

		@Override
		public void onPrepare(BaseTask bt) {
			// Unlike the other events, the start of an extraction is reported directly on the
			// calling thread, not through callbackPool.
			XDDownload.unziptStart(bt.taskInfo.zipFilePath);
		}

		@Override
		public void onProgress(BaseTask bt) {
			callbackPool.submit(new UnzipProgressTask(this, bt));
		}

		@Override
		public void onFail(BaseTask bt) {
			callbackPool.submit(new UnzipFailedTask(this, bt));
		}

		@Override
		public void onFinish(BaseTask bt) {
			callbackPool.submit(new UnzipSuccessTask(this, bt));
		}

		public void notifyUnzipError(String errorMsg) {
			callbackPool.submit(new UnzipErrorMessageTask(this, errorMsg));
		}
	}

	/**
	 * 检测是否全部完成
	 */
	public final void checkAllDownloadDone()
	{
		Logger.info(TAG, "CheckAllDownloadDone");
		if(downloadQueue.size() > 0)
			return;
		int failedCount = failedDownloads.size();
		if(failedCount > 0)
		{
			Logger.info(TAG, "printFailureDownloadInfos");
			for (TaskInfo t: failedDownloads.values()) {
				Logger.info(TAG, t.downloadUrl + ";priority:" + t.downloadPriority);
			}
			//下载失败，尝试重新下载可重试的任务
			Iterator<HashMap.Entry<String, TaskInfo>> iterator = failedDownloads.entrySet().iterator();
			while (iterator.hasNext()){
				HashMap.Entry<String,TaskInfo> entry = iterator.next();
				TaskInfo value = entry.getValue();
				// A failure is retried only while tryCount is below maxRetryCount, errorScope is
				// neither 7 nor 10, and responseCode is not 404. With maxRetryCount 10, tryCount 9
				// is retried and tryCount 10 stays failed.
				if(value.tryCount < maxRetryCount && 7 != value.errorScope
						&& 404 != value.responseCode && 10 != value.errorScope) {
					retryFailedDownload(value);
					// The entry is removed through the iterator, and it is removed even when
					// addDownloadTask rejected it because the file was already valid or the URL
					// was already queued.
					iterator.remove();
				}
			}
			int nowFailedCount = failedDownloads.size();//再次尝试重新加入下载队列的下载失败的数量是否比原始失败数量要少
			// If anything was requeued, this thread sleeps retryDelay, restarts unless paused in
			// the meantime, and returns without reporting; a later finish calls back in here.
			if(nowFailedCount < failedCount) {
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!paused)
				{
					startDownload();
				}
				return;
			} else if(failedCount != nowFailedCount) {
				return;
			}
		}
		notifyAllDone();
	}


	public final void notifyAllDone() {
		Logger.info(TAG, "AllDownloadDone");
		// With failures left, only the first entry in HashMap iteration order is reported, as
		// fields joined by the separators in the format string.
		if(failedDownloads.size() > 0)
		{
			for (TaskInfo t : failedDownloads.values()) {
				String errorMsg = String.format("errorMsg&:&%s|&$|errorScope&:&%d|&$|responseCode&:&%d|&$|downloadUrl&:&%s",t.errorMessage, t.errorScope,t.responseCode, t.downloadUrl);
				uiCallback.notifyDownloadDone(errorMsg);
				break;
			}
		}
		else
		{
			// On full success a final what=514 message with progress 100 is sent before the done
			// notification with a null error.
			Message msg = Message.obtain();
			msg.what = 514;
			Bundle data = new Bundle();
			data.putString("DOWNLOADURL","");
			data.putFloat("PROGRESS " ,100.0f);
			data.putLong("DOWNLOADSPEED",0);
			data.putString("ZIPFILEPATH","");
			msg.setData(data);
			handler.sendMessage(msg);
			uiCallback.notifyDownloadDone(null);
		}
	}

	public final void retryFailedDownload(TaskInfo info) {
		Logger.info(TAG, "addReDownloadInfo: " + info.downloadUrl + ";try count:" + info.tryCount + ";loadedSize:" + info.loadedSize);
		if(addDownloadTask(info))
		{
			info.tryCount++;
			// Once the task is back in downloadQueue, notifyDownloadProgress sums its loadedSize
			// there, so it is taken out of finishedBytes to avoid counting it twice.
			finishedBytes -= info.loadedSize;//重新下载了
		}
	}
	/**
	 * 增加解压文件(存在已有的，就不重复加了)
	 * @param path  完整路径
	 * @param checkCode 校验码
	 * @param unzipPriority 解压优先级
	 * @param mergeType 资源分类标签
	 */
	public void addUnzipFile(String path, String checkCode, int unzipPriority, int mergeType)
	{
		//增加进队列并排序
		addUnzipTask(new TaskInfo(path, checkCode, unzipPriority, mergeType));
	}
	/**
	 * 增加解压任务到解压队列
	 * @param taskInfo 解压任务信息
	 */
	public void addUnzipTask(TaskInfo taskInfo) {
		// Duplicates are detected by zipFilePath in unzipQueue and unzippingTasks only, so a path
		// listed in unzipFailedTasks can be queued again.
		String zipFilePath = taskInfo.zipFilePath;
		boolean existUnzipTask = false;
		for (TaskInfo ti : unzipQueue) {
			if(ti.zipFilePath.equals(zipFilePath))
			{
				existUnzipTask = true;
				break;
			}
		}
		//查询正在解压的任务里是否有同zipFilePath的解压任务
		for (TaskInfo ti : unzippingTasks) {
			if(ti.zipFilePath.equals(zipFilePath))
			{
				existUnzipTask = true;
				break;
			}
		}
		if(existUnzipTask)
			return;
		Logger.info(TAG, "addZipInfo:" + taskInfo.zipFilePath + " priority:" + taskInfo.unzipPriority);
		//增加进队列并排序
		unzipQueue.add(taskInfo);
		// The queue is re-sorted after every insert, so startUnzipTasks can take its head as the
		// next candidate.
		Collections.sort(unzipQueue, new UnzipPriorityComparator(this));
	}
	/**
	 * 增加下载文件(存在已有的，就不重复加了)
	 * @param url  完整下载Url
	 * @param checkCode 校验码
	 * @param size 文件大小(bytes)
	 * @param downloadPriority 下载优先级
	 * @param unzipPriority 解压优先级
	 * @param mergeType 资源分类标签
	 */
	public void addDownloadFile(String url, String checkCode, long size, int downloadPriority, int unzipPriority, int mergeType)
	{
		//增加进队列
		addDownloadTask(new TaskInfo(url, checkCode, size, downloadDir, downloadPriority, unzipPriority, mergeType));
	}
	/**
	 * 增加下载任务
	 * @param info 下载任务信息
	 * @return 已存在的,返回false;否则true
	 */
	public boolean addDownloadTask(TaskInfo info) {
		boolean addSuccess = true;//是否加入成功
		boolean existFile = false;//文件是否已存在
		boolean existDownloadTask = false;//是否已经有相同url的下载任务了
		String path = info.zipFilePath;
		String checkCode = info.expectedMd5;

		// A file already at zipFilePath is kept if checkCode is empty or its MD5 matches; it is
		// then queued for unzip instead of downloaded, and the method returns false. A mismatching
		// file is deleted and downloaded again.
		File f = new File(path);
		if (f.exists())
		{
			//存在则判断校验码
			if(TextUtils.isEmpty(checkCode) || FileUtils.getMd5(f).equals(checkCode))
			{
				//校验成功就直接加入解压队列
				addUnzipTask(info);
				existFile = true;
			}
			else
			{
				//删除,重新下
				f.delete();
			}
		}

		if (!existFile){
			//不存在任何同名文件,再判断是否存在同url下载任务
			for (TaskInfo ti : downloadQueue) {
				if(ti.downloadUrl.equals(info.downloadUrl)) {
					existDownloadTask = true;
					break;
				}
			}
			if(!existDownloadTask) {//如果没有同url任务就加入
				Logger.info(TAG, "addDownloadInfo:" + info.downloadUrl + " priority:" + info.downloadPriority);
				downloadQueue.add(info);
			} else {
				addSuccess = false;
			}
		}
		else addSuccess = false;

		return addSuccess;
	}

	/**
	 * 加载文件列表到内存中
	 */
	public Set<String> loadFileSet()
	{
		// Returns null when the list file is absent; otherwise the file is reparsed only when its
		// MD5 differs from lastFileListMd5, one trimmed entry per line.
		if(new File(downloadDir, fileListName).exists()) {
			String md5 = FileUtils.getMd5(new File(downloadDir, fileListName));
			Set<String> usingFiles = fileNames;
			// The set is rebuilt only when this value differs from lastFileListMd5; otherwise the
			// cached fileNames is kept.
			if(!lastFileListMd5.equals(md5)) {
				try {
					usingFiles = new HashSet<>();
					FileReader fileReader = new FileReader(new File(downloadDir, fileListName));

					BufferedReader br = new BufferedReader(fileReader);
					String txt = null;
					while ((txt = br.readLine()) != null) {
						txt = txt.trim();
						if (!usingFiles.contains(txt)) {
							usingFiles.add(txt);
						}
					}
					br.close();
					fileReader.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				lastFileListMd5 = md5;
			}
			fileNames = usingFiles;
		} else {
			fileNames = null;
		}
		return fileNames;
	}

	/**
	 * 暂停下载，标记运行中任务停止
	 */
	public void pauseDownload()
	{
		// Only a flag is set on each running task; the tasks stay in runningTasks and no thread is
		// interrupted here.
		paused = true;
		Logger.info(TAG, "pauseDownload!");
		if(0 == runningTasks.size())
			return;
		for (int i = 0; i < runningTasks.size(); i++) {
			DownloadTask task = runningTasks.get(i);
			Logger.info(task.taskName, "task stop!"  + task.taskInfo.downloadUrl);
			task.taskInfo.errorMessage = "user cancel!";
			task.stopped = true;
		}
	}

	/**
	 * 重新下载
	 */
	public void retryAllDownloads(){
		Logger.info(TAG, "retryDownload!");
		paused = false;
		for(TaskInfo info : failedDownloads.values())
		{
			// Resetting tryCount gives every failed download a fresh retry budget; the map is then
			// emptied whether or not each entry was requeued.
			info.tryCount = 0;
			retryFailedDownload(info);
		}
		failedDownloads.clear();
		startDownload();
	}

	/**
	 * 开始解压与下载
	 */
	public void startDownload()
	{
		paused = false;
		Logger.info(TAG, "startDownloadFile:");
		// Unzipping is tried first; in non-priority mode it proceeds only if the download and
		// failed lists are already empty.
		startUnzipTasks();
		if(0 == downloadQueue.size())
		{
			uiCallback.notifyDownloadDone("");
			return;
		}
		Collections.sort(downloadQueue, new DownloadPriorityComparator(this));
		startDownloadTasks();
	}

	/**
	 * 开始解压
	 */
	public void startUnzipTasks()
	{
		paused = false;
		Logger.info(TAG, "printToDownloadInfos");
		for (TaskInfo t: downloadQueue) {
			Logger.info(TAG, t.downloadUrl + ";priority:" + t.downloadPriority);
		}
		Logger.info(TAG, "printZipFileList");
		for (TaskInfo t: unzipQueue) {
			Logger.info(TAG, t.zipFilePath + ";priority:" + t.unzipPriority);
		}
		// The loop runs at most once. It looks at the head of unzipQueue and either starts it,
		// which makes unzippingTasks non-empty and ends the loop, or breaks. Priority mode needs
		// only an idle slot and a non-empty queue; otherwise downloadQueue and failedDownloads
		// must also be empty.
		for(int i = 0; autoStart && (priorityMode?
				!(1 <= unzippingTasks.size() || 0 == unzipQueue.size()):
				!(1 <= unzippingTasks.size() || 0 == unzipQueue.size() || 0 != (downloadQueue.size() + failedDownloads.size())))
				; ++i) {
			TaskInfo info = unzipQueue.get(i);
			boolean unzip = true;
			//downloadQueue
			for (TaskInfo t : downloadQueue) {
				// The head waits while any queued or failed download, or any failed unzip, has a
				// smaller unzipPriority. A head of 3 is held back by a queued download with 2;
				// equal values do not block.
				if (t.unzipPriority < info.unzipPriority) {
					unzip = false;
					break;
				}
			}
			//failedDownloads
			if(unzip)
			{
				for (TaskInfo t : failedDownloads.values()) {
					if (t.unzipPriority < info.unzipPriority) {
						unzip = false;
						break;
					}
				}
			}
			//unzipFailedTasks
			if(unzip)
			{
				for (TaskInfo t : unzipFailedTasks) {
					if (t.unzipPriority < info.unzipPriority) {
						unzip = false;
						break;
					}
				}
			}
			if(unzip) {
				// Moving the entry before submitting keeps addUnzipTask from queuing the same path
				// again and closes the single unzip slot.
				unzippingTasks.add(info);
				unzipQueue.remove(info);
				BaseTask task = new UnzipTask(info, unzipDir, unzipCallback);
				task.runCount++;
				downloadPool.submit(new ResetStateTask(task));
				Logger.info(TAG, "startUnzip:" + info.downloadUrl);
			} else {
				break;
			}
		}
	}

	/**
	 * 开始下载
	 */
	public void startDownloadTasks()
	{
		// Walks downloadQueue from the front while slots remain, skipping entries already running.
		// With maxConcurrent 5, entries 0-2 running and 6 queued: indexes 0-2 are skipped, 3 and 4
		// start, and the loop stops at 5 running.
		for(int i=0; maxConcurrent > runningTasks.size(); ++i) {
			TaskInfo info = (i < downloadQueue.size()?downloadQueue.get(i):null);
			if(null == info)
				break;
			boolean exist = false;
			for (DownloadTask t : runningTasks) {
				if(t.taskInfo.downloadUrl.equals(info.downloadUrl)) {
					exist = true;
					break;
				}
			}
			if(!exist) {
				DownloadTask t = new DownloadTask(info, uiCallback);
				runningTasks.add(t);
				t.runCount++;
				downloadPool.submit(new ResetStateTask(t));
			} else Logger.info(TAG, info.downloadUrl + " is downloading!");
		}
	}

	/**
	 * 单个文件下载完成
	 */
	public final void notifyDownloadFinish(BaseTask task) {
		Message msg = Message.obtain();
		TaskInfo info = task.taskInfo;
		msg.what = 1028;
		Bundle data = new Bundle();
		data.putString("DOWNLOADURL", info.downloadUrl);
		data.putString("ZIPFILEPATH", info.zipFilePath);
		msg.setData(data);
		handler.sendMessage(msg);
		// Bytes move to finishedBytes and the entry leaves both lists before checkAllDownloadDone
		// runs, so the last finish sees an empty downloadQueue; that check may sleep retryDelay on
		// this thread.
		finishedBytes += info.loadedSize;
		downloadQueue.remove(info);
		runningTasks.remove(task);
		if(!paused)
			startDownloadTasks();
		checkAllDownloadDone();
		// The zip is queued only after the retry check; in non-priority mode startUnzipTasks
		// starts it only once no download is queued or failed.
		addUnzipTask(info);
		startUnzipTasks();
		checkAllFinished();
	}

	/**
	 * 解压中进度通知(相隔0.1s以上)
	 */
	public final void notifyUnzipProgress(final UnzipTask ut) {
		long t = System.currentTimeMillis(), interval = t - lastUnzipProgressTime;
		float progress = (0 == ut.totalSize?0.0f:(float) ut.processedSize / ut.totalSize);
		if(progress > 1)
			progress = 1;
		// At most one message per 100 ms across all unzips, except when progress is 0 or 1.
		if(interval > 100 || 0 == progress || 1.0f == progress)
		{
			TaskInfo info = ut.taskInfo;
			Message msg = Message.obtain();
			msg.what = 65792;
			Bundle data = new Bundle();
			data.putString("ZIPFILEPATH", info.zipFilePath);
			data.putString("DOWNLOADURL", info.downloadUrl);
			long unzipSpeed = 0;
			if(0 != interval)
			{
				// Speed is the bytes processed since the last sent message, per second, measured
				// from the extraExtraBytes marker extraBytes. With 600000 processed, a marker of
				// 100000 and an interval of 250 ms, the speed is 2000000 B/s. The marker moves
				// only when a message is sent.
				long speed = (ut.processedSize - ut.extraBytes) * 1000 / interval;
				ut.extraBytes = ut.processedSize;
				unzipSpeed = (0 > speed?0:speed);
			}
			data.putLong("DOWNLOADSPEED", unzipSpeed);
			data.putFloat("PROGRESS " ,progress);
			msg.setData(data);
			handler.sendMessage(msg);
			lastUnzipProgressTime = t;
		}
	}

	/**
	 * 下载中进度通知(相隔0.1s以上)
	 */
	public final void notifyDownloadProgress(final DownloadTask dt) {
		long t = System.currentTimeMillis(), interval= t - lastProgressTime;
		//计算速度
		long usedSize = 0;
		for (TaskInfo info : downloadQueue) {
			usedSize += info.loadedSize;
		}
		// With 40 MB finished, 10 MB loaded by queued tasks, no preload and 100 MB total, progress
		// is 0.5; values above 1 are clamped.
		float progress = (finishedBytes + usedSize + preloadedSize) * 1.0f
				/ (totalSize);
		boolean hasChanged = false;
		if(progress > 1)
			progress = 1;
		if(interval > 100 || 0 == progress || 1.0f == progress)
		{
			hasChanged = true;
		}
		if(hasChanged) {
			TaskInfo info = dt.taskInfo;
			Message msg = Message.obtain();
			msg.what = 514;
			Bundle data = new Bundle();
			data.putString("DOWNLOADURL", info.downloadUrl);
			data.putString("ZIPFILEPATH", info.zipFilePath);
			data.putFloat("PROGRESS ", progress);
			// Speed is resampled at most every 2 s; otherwise the cached value is resent. 5000000
			// new bytes over 2500 ms give 2000000 B/s.
			if(t - lastSpeedTime > 2000)
			{
				usedSize = 0;
				for (TaskInfo info2 : downloadQueue) {
					usedSize += info2.loadedSize;
				}
				long usedSizeTotal = usedSize+finishedBytes;//加上已完成的
				// A total below the last sample, as after retryFailedDownload lowers
				// finishedBytes, is lifted to one byte above it, so the speed cannot go negative.
				if(usedSizeTotal < lastFinishedBytes)
				{
					usedSizeTotal = lastFinishedBytes + 1;
				}
				//每秒的
				long ds = (usedSizeTotal - lastFinishedBytes) * 1000 / (t - lastSpeedTime);
				lastFinishedBytes = usedSizeTotal;//record used size for next
				this.downloadSpeed = (ds >= 0 ? ds : 0);
				lastSpeedTime = t;
			}
			data.putLong("DOWNLOADSPEED", this.downloadSpeed);
			msg.setData(data);
			handler.sendMessage(msg);
			lastProgressTime = t;
		}
	}

	/**
	 * 所有下载与解压都结束时通知解压结果
	 */
	public final void checkAllFinished() {
		// runningTasks is not part of this test; the result goes out through notifyUnzipError with
		// the first failed unzip's message, or an empty string when none failed.
		if(unzipQueue.size() == 0 && unzippingTasks.size() == 0 && downloadQueue.size() == 0 && failedDownloads.size() == 0) {
			if(unzipFailedTasks.size() > 0) {
				TaskInfo info = unzipFailedTasks.get(0);
				unzipCallback.notifyUnzipError(info.errorMessage);
			} else {
				unzipCallback.notifyUnzipError("");
			}
		}
	}

	/**
	 * Counts a download as finished without touching runningTasks, sending a message or starting
	 * further work.
	 */
	public static void markDownloaded(DownloadManager manager, TaskInfo info) {
		manager.finishedBytes += info.loadedSize;
		manager.downloadQueue.remove(info);
	}

	public static String getTag(DownloadManager manager) {
		return manager.TAG;
	}

	public static void reportUnzipProgress(DownloadManager manager, UnzipTask task) {
		manager.notifyUnzipProgress(task);
	}

	public static void reportDownloadFinish(DownloadManager manager, BaseTask task) {
		manager.notifyDownloadFinish(task);
	}

	public static void reportDownloadProgress(DownloadManager manager, DownloadTask task) {
		manager.notifyDownloadProgress(task);
	}

	public static ArrayList<TaskInfo> getUnzippingTasks(DownloadManager manager) {
		return manager.unzippingTasks;
	}

	public static void runCheckAllDownloadDone(DownloadManager manager) {
		manager.checkAllDownloadDone();
	}

	public static ArrayList<TaskInfo> getUnzipFailedTasks(DownloadManager manager) {
		return manager.unzipFailedTasks;
	}

	public static Handler getHandler(DownloadManager manager) {
		return manager.handler;
	}

	public static void runCheckAllFinished(DownloadManager manager) {
		manager.checkAllFinished();
	}

	public static ArrayList<DownloadTask> getRunningTasks(DownloadManager manager) {
		return manager.runningTasks;
	}

	/**
	 * One download or extraction request; list removal relies on object identity, and
	 * deduplication relies on downloadUrl or zipFilePath.
	 */
	public static class TaskInfo {

		public String errorMessage;
		public int errorScope;
		public int responseCode;
		public String downloadUrl;
		/**
		 * 已下载大小
		 */
		public long loadedSize;
		public long totalSize;


		/**
		 * 校验码
		 */
		public String expectedMd5;

		public String zipFilePath;
		public String tempPath;
		/**
		 * 重试次数
		 */
		public int tryCount;
		/**
		 * 资源留存分类
		 */
		public int sourceType;

		/**
		 * 下载优先级
		 */
		public int downloadPriority;
		/**
		 * 解压优先级
		 */
		public int unzipPriority;
		/**
		 * zipFilePath is derived from the URL and saveDir by FileUtils, tempPath from zipFilePath,
		 * and loadedSize from any temp file already on disk.
		 */
		public TaskInfo(String downloadUrl, String checkCode, long totalSize, String saveDir, int downloadPriority, int unzipPriority, int sourceType) {
			this.expectedMd5 = checkCode;
			this.downloadUrl = downloadUrl;
			this.totalSize = totalSize;
			this.sourceType = sourceType;
			this.downloadPriority = downloadPriority;
			this.unzipPriority = unzipPriority;
			zipFilePath = FileUtils.getSavePath(downloadUrl, null, saveDir);
			tempPath = FileUtils.getTempPath(zipFilePath);
			initLoadedSize();
		}

		/**
		 * For unzip-only entries, downloadUrl and tempPath stay null and loadedSize stays 0.
		 */
		public TaskInfo(String zipPath, String checkCode, int unzipPriority, int sourceType) {
			this.expectedMd5 = checkCode;
			this.sourceType = sourceType;
			this.unzipPriority = unzipPriority;
			this.zipFilePath = zipPath;
		}
		/**
		 * Call this only on entries built by the download constructor: with a null tempPath, new
		 * File throws NullPointerException.
		 */
		public void initLoadedSize() {
			// loadedSize comes from the length of the file at tempPath, and is 0 when that file
			// is absent.
			File f = new File(tempPath);
			if(f.exists()) {
				Logger.info("initLoadedSize", loadedSize+"");
				//获取文件大小
				loadedSize = f.length();
			} else {
				Logger.info("initLoadedSize == 0", loadedSize+"");
				loadedSize = 0;
			}
		}

	}

}
