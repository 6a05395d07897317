package com.xd.ro.download;

/**
 * 解压回调, 由 Unity (C#) 以 AndroidJavaProxy 实现后经 XDDownload.setHandler 传入
 */
public interface UnzipHandlerForCSharp {
    void unzipStart(String zipFilePath);

    void progress(String zipFilePath, float progress);

    void complete(String zipFilePath);

    void failure(String zipFilePath, String errorMessage, int errorScope);

    void unzipDone();
}
