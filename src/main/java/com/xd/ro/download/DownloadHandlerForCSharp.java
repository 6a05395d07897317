package com.xd.ro.download;

/**
 * 下载回调, 由 Unity (C#) 以 AndroidJavaProxy 实现后经 XDDownload.setHandler 传入
 */
public interface DownloadHandlerForCSharp {
    void progress(String url, float progress, String speed);

    void complete(String url, String zipFilePath);

    void failure(String url, int errorScope, String msgBody, int responseCode);

    void downloadDone(String errorMessage);
}
