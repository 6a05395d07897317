/*
 * Performs one HTTP download for a TaskInfo and reports through TaskListener. execute opens the
 * connection, checks the status and streams the body into tempPath; finishDownload then moves the
 * file and checks md5 before onFinish. Failures are recorded as errorMessage and errorScope on
 * taskInfo instead of being thrown. At the end a set message leads to onFail or, for a socket
 * error after a 200 or 206, to a CellularFallbackTask posted on the main looper. Progress lives in
 * taskInfo.loadedSize and is updated only through addProgress.
 */
package app.download.task;

import android.os.Handler;
import android.os.Looper;

import app.download.util.FileUtils;
import app.download.util.Logger;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads taskInfo.downloadUrl into taskInfo.tempPath, resuming from loadedSize, then moves the
 * file to zipFilePath and checks md5. A non-null errorMessage marks failure, and errorScope says
 * where it failed.
 */
public class DownloadTask extends BaseTask {
    
    /**
     * Copied from taskInfo.downloadUrl at construction; later changes to taskInfo do not change
     * the request target.
     */
    public String url;

    /**
     * Expected digest; null or empty skips the verification in finishDownload.
     */
    public String md5;
    
    /**
     * Receives onPrepare, onProgress, onFinish and onFail, and must be non-null because execute
     * calls addProgress first.
     */
    public TaskListener callback;

    public DownloadTask(DownloadManager.TaskInfo taskInfo, TaskListener callback) {
        
        this.taskInfo = taskInfo;
        
        url = taskInfo.downloadUrl;
        Logger.info(taskName, url);
        
        md5 = taskInfo.expectedMd5;
        this.callback = callback;
        // stopped starts false. The read loop continues only while it stays false, so setting it
        // true stops the transfer after the current buffer.
        stopped = false;
    }

    @Override
    public void execute() {
        // A zero delta reports the current count to onProgress before any network work without
        // changing loadedSize.
        addProgress(0);
        
        HttpURLConnection connection = null;
        int contentLength;
        try {
            // configureConnection must run before connect so the Range header goes out with the
            // request.
            connection = (HttpURLConnection) new URL(url).openConnection();
            configureConnection(connection);
            connection.connect();
            taskInfo.responseCode = connection.getResponseCode();
            // getContentLength returns -1 when the length is unknown or does not fit in an int;
            // that value ends in the negative-length error branch below.
            contentLength = connection.getContentLength();
            // A 200 answer carries the whole file even when Range was sent, so the saved bytes
            // no longer count.
            if (taskInfo.responseCode == 200) {
                taskInfo.loadedSize = 0;
            }
            // Example: 1000 bytes saved and a 206 with Content-Length 4000 give totalSize 5000; a
            // 200 with 5000 first resets loadedSize to 0 and also gives 5000.
            taskInfo.totalSize = taskInfo.loadedSize + contentLength;
            if (taskInfo.responseCode == 200 || taskInfo.responseCode == 206) {
                // An empty body finishes at once, and clearing connection skips the read phase.
                if (contentLength == 0) {
                    finishDownload();
                    connection.disconnect(); connection = null;
                } else if (contentLength >= 0) {
                    // the connection stays open and the body is read below
                } else {
                    // Reached for a negative length, that is an unknown body size; scope 1.
                    taskInfo.errorMessage = "response Content len is zero";
                    connection.disconnect(); connection = null;
                    taskInfo.errorScope = 1;
                }
            } else {
                // For any other status the error stream is closed without being read; the message
                // only records whether one was present, and scope is 0.
                InputStream errorInStream = connection.getErrorStream();
                if (errorInStream != null) {
                    taskInfo.errorMessage =  "unkown parseConnectErrorStream failure!";
                    errorInStream.close();
                } else {
                    taskInfo.errorMessage =  "unkown responseCode!";
                }
                
                taskInfo.errorScope = 0;
                connection.disconnect(); connection = null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (null != connection) {
                connection.disconnect();
            }
            connection = null;
            // Connection-phase errors get scope 2 for a malformed URL and 3 for anything else; the
            // cleared connection skips the read phase.
            taskInfo.errorMessage = e.toString();
            taskInfo.errorScope = 2;
        } catch (IOException e) {
            e.printStackTrace();
            if (null != connection) {
                connection.disconnect();
            }
            connection = null;
            taskInfo.errorMessage = e.toString();
            taskInfo.errorScope = 3;
        } catch (Exception e) {
            e.printStackTrace();
            if (null != connection) {
                connection.disconnect();
            }
            connection = null;
            taskInfo.errorMessage = e.toString();
            taskInfo.errorScope = 3;
        }// catch
        
        // A connection still set here means a 200 or 206 with a positive length, because every
        // other path above disconnected and cleared it.
        if (null != connection) {
            // When positive, the download thread pauses this many milliseconds after each buffer,
            // which throttles the transfer.
            int sleepTime = DownloadManager.getInstance().sleepTime;
            InputStream urlStream = null;
            FileOutputStream writer = null;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try {
                urlStream = connection.getInputStream();
                if (null != urlStream) {
                    bis = new BufferedInputStream(urlStream);
                    File tempFile = new File(taskInfo.tempPath);
                    // A 206 answer is appended to the bytes saved by earlier attempts, in line
                    // with the Range offset; a 200 answer is written from the start.
                    writer = new FileOutputStream(tempFile, taskInfo.responseCode == 206);
                    bos = new BufferedOutputStream(writer);
                    final byte[] bytes = new byte[8192];
                    int readLength = bis.read(bytes);
                    // onPrepare runs after the first read and before any byte is written to the
                    // temp file.
                    callback.onPrepare(this);
                    // Stops at end of stream (read returns -1) or when stopped becomes true.
                    while (readLength > 0 && !stopped) {
                        bos.write(bytes, 0, readLength);
                        addProgress(readLength);
                        readLength = bis.read(bytes);
                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime);
                        }
                    }// while
                    // Streams are closed before the size check so buffered bytes reach tempPath
                    // before finishDownload renames it. The finally block repeats the closes, and
                    // closeStreams catches and logs anything they throw.
                    closeStreams(urlStream, bis, writer, bos);
                    connection.disconnect();
                    // Equal sizes mean the whole body arrived. A stop request or a short stream
                    // leaves loadedSize below totalSize, for example 3000 of 5000, which gives
                    // scope 4.
                    if (taskInfo.totalSize == taskInfo.loadedSize) {
                        finishDownload();
                    } else {
                        taskInfo.errorMessage = "terminate or download size not equal!";
                        taskInfo.errorScope = 4;
                    }
                } else {
                    taskInfo.errorMessage = "download input stream is null";
                    taskInfo.errorScope = 5;
                }// if else
            } catch (FileNotFoundException e) {
                // Scope 6 covers a missing file, for example when tempPath cannot be opened for
                // writing.
                e.printStackTrace();
                taskInfo.errorMessage = e.toString();
                taskInfo.errorScope = 6;
            } catch (SocketException e) {
                // SocketTimeoutException is not a SocketException, so it has its own catch. Both
                // give scope 11, which triggers the delayed fallback below.
                e.printStackTrace();
                taskInfo.errorMessage = e.toString();
                taskInfo.errorScope = 11;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                taskInfo.errorMessage = e.toString();
                taskInfo.errorScope = 11;
            } catch (IOException e) {
                e.printStackTrace();
                taskInfo.errorMessage = e.toString();
                taskInfo.errorScope = 3;
            } catch (Exception e) {
                // This also catches InterruptedException from the throttle sleep, recorded as
                // scope 3.
                e.printStackTrace();
                taskInfo.errorMessage = e.toString();
                taskInfo.errorScope = 3;
            } finally {
                closeStreams(urlStream, bis, writer, bos);
                connection.disconnect();
            }
        }// if
        
        // A non-null errorMessage is the only failure signal; it also covers an md5 mismatch in
        // finishDownload, which returns without calling onFinish.
        if (null != taskInfo.errorMessage) {
            // a socket error after a successful response is handed to CellularFallbackTask after five seconds
            if (11 == taskInfo.errorScope) {
                if((taskInfo.responseCode == 200 || 206 == taskInfo.responseCode)) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Returning here skips onFail; CellularFallbackTask calls it after the delay,
                    // possibly with errorScope changed to 10.
                    handler.postDelayed(new CellularFallbackTask(this), 5000L);
                    return ;
                }
            }
            
            callback.onFail(this);
        } 
    }

    /**
     * Adds delta to loadedSize and reports it to the listener; a delta of 0 only notifies.
     */
    public final void addProgress(int delta) {
        taskInfo.loadedSize += delta;
        callback.onProgress(this);
    }
    
    /**
     * Each close is in its own try so one failing close does not skip the rest. The buffered
     * output stream closes first so its pending bytes are flushed into writer.
     */
    public final void closeStreams(InputStream urlStream, BufferedInputStream bis,
            FileOutputStream writer, BufferedOutputStream bos) {
        try {
            if (null != bos) {
                bos.close();
            }
        } catch (Exception e) {
            Logger.error(taskName, "tryCloseFileStream Exception:".concat(e.toString()));
        }
        
        try {
            if (null != writer) {
                writer.close();
            }
        } catch (Exception e) {
            Logger.error(taskName, "tryCloseFileStream Exception:".concat(e.toString()));
        }
        
        try {
            if (null != bis) {
                bis.close();
            }
        } catch (Exception e) {
            Logger.error(taskName, "tryCloseFileStream Exception:".concat(e.toString()));
        }
        
        try {
            if (null != urlStream) {
                urlStream.close();
            }
        } catch (Exception e) {
            Logger.error(taskName, "tryCloseFileStream Exception:".concat(e.toString()));
        }
    }
    
    public final void configureConnection(HttpURLConnection connection) {
        // The loadedSize left by initLoadedSize sets the Range start: 1000 sends "bytes=1000-",
        // and 0 sends no Range, which requests the whole file.
        taskInfo.initLoadedSize();
        if (0 != taskInfo.loadedSize) {
            String valueRange = String.format("bytes=%d-", taskInfo.loadedSize);
            connection.addRequestProperty("Range", valueRange);
        }
        
        // Ten-second connect and read timeouts; a read timeout during the body surfaces as
        // SocketTimeoutException, which gives scope 11.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
    }

    /**
     * Rename and missing-file problems are only logged, and the md5 check still runs against
     * zipFilePath.
     */
    public final void finishDownload() {
        addProgress(0);
        File tempFile = new File(taskInfo.tempPath);
        if (tempFile.exists()) {
            File file = new File(taskInfo.zipFilePath);
            // Missing parent directories are created first because renameTo fails when the target
            // directory does not exist.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!tempFile.renameTo(file)) {
                Logger.error(taskName, taskInfo.tempPath.concat(" rename to ").concat( taskInfo.zipFilePath).concat(" failure!"));
            }
        } else {
            Logger.error(taskName, taskInfo.tempPath.concat(" not exists!"));
        }
        
        String filepath = taskInfo.zipFilePath;
        if (!TextUtils.isEmpty(md5)) {
            // check md5
            String localMd5 = FileUtils.getFileMd5(filepath);
            // On a mismatch the file is deleted and scope 7 set, so execute sees the message and
            // calls onFail instead of onFinish.
            if (!localMd5.equals(md5)) {
                Logger.error(taskName,
                        String.format("verify md5 failure!!url:%s,server:%s,local:%s", url, md5, localMd5));
                // 删除下载的zip
                FileUtils.deleteFile(filepath);
                taskInfo.errorMessage = String.format("%s md5 verify failure!!!", url);
                taskInfo.errorScope = 7;
                return ;
            }
        }
   
        callback.onFinish(this);
    }
}
