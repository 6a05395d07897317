package cn.sharesdk.wechat.utils;

/**
 * Stand-in for ShareSDK's copy of WeChat's media message (ShareSDK is not served).
 */
public class WXMediaMessage {
    public IMediaObject mediaObject;

    public interface IMediaObject {
    }
}
