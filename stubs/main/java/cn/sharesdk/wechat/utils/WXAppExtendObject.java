package cn.sharesdk.wechat.utils;

/**
 * Stand-in for ShareSDK's app-extend payload of a WeChat message (ShareSDK is not served).
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
