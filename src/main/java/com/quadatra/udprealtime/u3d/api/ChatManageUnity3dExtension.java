/*
 * Lets a Unity script drive the QuadaTraLib voice library and get the results back as JSON strings
 * sent to one named game object. ChatSDKInit has to run first: it stores the target object name,
 * registers this object as the library's message callback and starts the library. ChatSDKLogin
 * then stores the app, room and user ids in the shared Info, and logout, text and voice messages
 * and mic requests all reuse those ids. Replies to those requests come back through onMessage,
 * onSend and onStatus, keyed by numeric codes, and other users' volume levels come through
 * onVolumeLevel. Recording and playback results come back instead through callbacks created for
 * each call. Release unregisters the callback and shuts the library down.
 */
package com.quadatra.udprealtime.u3d.api;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quadatra.udprealtime.u3d.api.mode.Info;
import com.quadatra.udprealtime.u3d.api.mode.MicQueryListResp;
import com.quadatra.udprealtime.u3d.api.mode.UnityMessageNotity;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.LoginNotify;
import com.quadatra.voice.lib.model.msg.LoginRes;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.LogoutNotify;
import com.quadatra.voice.lib.model.msg.LogoutRes;
import com.quadatra.voice.lib.model.msg.MicQueryList;
import com.quadatra.voice.lib.model.msg.MicQueryListRes;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MicReqRes;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.medialib.audio.interfaces.VolumeCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;


/**
 * This bridges QuadaTraLib to Unity. Every library event is turned into a JSON string and sent
 * with UnitySendMessage to a method on the game object named at init.
 */
public class ChatManageUnity3dExtension implements MessageCallback, VolumeCallback {

    /**
     * Lazily created holder for the instance handed out by Instance(); the Info ids and target
     * object name live on whichever instance the Unity side calls.
     */
    private static ChatManageUnity3dExtension chatManageUnity3dExtension;
    /**
     * Each constant names a method on the Unity game object; UnitySendMessage looks the method up
     * by this string, so a renamed method on either side stops delivery.
     */
    private final String RESP_METHOD_METHOD_onSDKInitDidFinish = "onSDKInitDidFinish";
    private final String RESP_METHOD_METHOD_onLoginResp = "onLoginResp";
    private final String RESP_METHOD_METHOD_onLogoutResp = "onLogoutResp";
    private final String RESP_METHOD_METHOD_onChatMicResp = "onChatMicResp";
    private final String RESP_METHOD_METHOD_onSendRealTimeVoiceMessageError = "onSendRealTimeVoiceMessageError";
    private final String RESP_METHOD_METHOD_onSendTextMessageResp = "onSendTextMessageResp";
    private final String RESP_METHOD_METHOD_onTextMessageNotify = "onTextMessageNotify";
    private final String RESP_METHOD_METHOD_onUploadVoiceResp = "onUploadVoiceResp";
    private final String RESP_METHOD_METHOD_onRecognizeResp = "onRecognizeResp";
    private final String RESP_METHOD_METHOD_onRecordCompleteNotify = "onRecordCompleteNotify";
    private final String RESP_METHOD_METHOD_onPlayAudioCompleteNotify = "onPlayAudioCompleteNotify";
    private final String RESP_METHOD_METHOD_onReconnectSuccess = "onReconnectSuccess";
    private final String RESP_METHOD_METHOD_onLoginNotify = "onLoginNotify";
    private final String RESP_METHOD_METHOD_onLogoutNotify = "onLogoutNotify";
    /**
     * The two metering names carry the AudioTools prefix and no "on" prefix; the Unity receiver
     * must use these exact strings.
     */
    private final String RESP_METHOD_METHOD_PlayMeteringPeakPower = "AudioToolsPlayMeteringPeakPowerNotify";
    private final String RESP_METHOD_METHOD_RecorderMeteringPeakPower = "AudioToolsRecorderMeteringPeakPowerNotify";
    private final String RESP_METHOD_METHOD_onMicQueryListResp = "onMicQueryListResp";


    /**
     * Set again to the same value in ChatSDKInit.
     */
    private String TAG = "Unity_android";
    /**
     * Filled in two stages: appId and env in ChatSDKInit, roomId and userId in ChatSDKLogin; every
     * request built afterwards reads from here.
     */
    private Info info = new Info();
    /**
     * Target of every UnitySendMessage in this class; it stays null until ChatSDKInit runs.
     */
    private String gameObjectName;

    /**
     * Built in ChatSDKInit from the play mode and the swapped env, then passed to the library's
     * init.
     */
    private VoiceParam voiceParam;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ChatManageUnity3dExtension() {
        Log.i(TAG, "ChatManageUnity3dExtension");
    }

    /**
     * The first call creates the instance and later calls return it; the public constructor can
     * still make separate instances with their own Info.
     */
    public static ChatManageUnity3dExtension Instance() {
        if (chatManageUnity3dExtension == null) {
            chatManageUnity3dExtension = new ChatManageUnity3dExtension();
            Log.d("Unity_android", "chatManageUnity3dExtension aleard new");
        }
        return chatManageUnity3dExtension;
    }


    /**
     * Must come before every other call, because it sets gameObjectName and registers the
     * callbacks. The swap maps 0 to 1 and 1 to 0; any other value, such as 2, passes through
     * unchanged.
     */
    public void ChatSDKInit(int env, String appId, int playModeV, String gameObjectName) {
        TAG = "Unity_android";
        this.gameObjectName = gameObjectName;
        // the environment values passed from Unity are swapped for 0 and 1
        if (env == 0) {
            env = 1;
        } else if (env == 1) {
            env = 0;
        }
        Log.i(TAG, "ChatSDKInit: env=" + env + ",appId=" + appId + ", mPlayModeV=" + playModeV + ", gameObjectName=" + gameObjectName);

        info.setAppId(appId);
        info.setEnv(env);

        VoiceParam.Builder builder = VoiceParam.create();
        // playModeV 0 selects the voice-call stream; any other value, such as 1 or 7, selects the
        // music stream.
        if (playModeV == 0) {
            builder.setStreamType(AudioManager.STREAM_VOICE_CALL);
        } else {
            builder.setStreamType(AudioManager.STREAM_MUSIC);
        }
        // Reads env back from info, so the swapped value is the one that reaches the library.
        voiceParam = builder.setEnv(info.getEnv()).builder();

        // The callback is registered before init, so status events raised during init can reach
        // onStatus and turn into onSDKInitDidFinish.
        QuadaTraLib.getInstance().addMessageCallback(this);
        QuadaTraLib.getInstance().init(UnityPlayer.currentActivity, appId, voiceParam);
    }

    /**
     * The ids are stored before the Login is sent, so later calls reuse them; the reply arrives in
     * onMessage under code 2. The volume callback is attached here, so onVolumeLevel only fires
     * after the first login.
     */
    public void ChatSDKLogin(String userId, String roomId) {
        Log.i(TAG, "ChatSDKLogin: userId=" + userId + ",roomId=" + roomId + ",appId=" + info.getAppId());
        info.setRoomId(roomId);
        info.setUserId(userId);

        Login login = new Login();
        login.setAppId(info.getAppId());
        login.setRoomId(roomId);
        login.setUserId(userId);
        QuadaTraLib.getInstance().sendMessage(login);
        QuadaTraLib.getInstance().setVolumeCallback(this);
    }

    /**
     * Sends the ids from the last ChatSDKLogin and does not clear them; the reply arrives in
     * onMessage under code 4.
     */
    public void logout() {
        Log.i(TAG, "logout: : userId=" + info.getUserId() + ",roomId=" + info.getRoomId() + ",appId=" + info.getAppId());

        Logout logout = new Logout();
        logout.setAppId(info.getAppId());
        logout.setRoomId(info.getRoomId());
        logout.setUserId(info.getUserId());
        QuadaTraLib.getInstance().sendMessage(logout);
    }

    /**
     * The callback is removed before release, so messages delivered through it during teardown no
     * longer reach Unity.
     */
    public void Release() {
        Log.i(TAG, "Release");
        QuadaTraLib.getInstance().removeMessageCallback(this);
        QuadaTraLib.getInstance().release();
    }

    /**
     * Maps the Unity mode to the library mode: 1 becomes 2, 2 becomes 3, and any other value, 0
     * included, becomes 1. The file id is the current millisecond clock, so two recordings started
     * in the same millisecond get the same id.
     */
    public void startRecord(int recoderPlayMode, boolean genderRecognitionFlag, String ext) {
        Log.i(TAG, "startRecord: mode=" + recoderPlayMode + ",genderRecognitionFlag=" + genderRecognitionFlag + ",ext1=" + ext);
        int mode = 1;
        if (recoderPlayMode == 1) {
            mode = 2;
        } else if (recoderPlayMode == 2) {
            mode = 3;
        }
        RecordParam param = RecordParam.create()
                .setMode(mode)
                .setFileId(String.valueOf(System.currentTimeMillis()))
                .setGenderRecognitionFlag(genderRecognitionFlag)
                .setExt1(ext)
                .builder();
        // Results arrive later through this callback, not as a return value; stopRecord only ends
        // the capture.
        QuadaTraLib.getInstance().getVoiceFileService().startVoiceRecord(param, new RecordCallback() {
            @Override
            public void onStart(RecordParam param) {
                Log.i(TAG, "startRecord: onStart=" + DataJsonTranslation.objectToJson(param));
            }

            @Override
            public void onFinish(VoiceFileInfo info) {
                Log.i(TAG, "startRecord: onFinish=" + DataJsonTranslation.objectToJson(info));

                // Missing fields become empty strings, so each key is still present in the JSON
                // that Unity parses.
                String filePath = nullToEmpty(info.getFilePath());
                int voiceDuration = (int) info.getDuration();
                String ext1 = nullToEmpty(info.getExt1());

                //录音监听提醒
                String recordCallback = "{\"result\":" + 0 + "," +
                        "\"msg\":\"" + " " + "\"," +
                        "\"filePath\":\"" + filePath + "\"," +
                        "\"voiceDuration\":" + voiceDuration + "," +
                        "\"ext1\":" + JSONObject.quote(ext1) + "}";
                // A single finished recording produces three Unity messages in this order: record
                // complete, upload, recognize. All three report result 0, even when url or text is
                // empty.
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onRecordCompleteNotify, recordCallback);


                String url = nullToEmpty(info.getUrl());
                //上传语音回调
                String uploadResult = "{\"result\":" + 0 + "," +
                        "\"msg\":\"" + " " + "\"," +
                        "\"voiceUrl\":\"" + url + "\"," +
                        "\"ext1\":" + JSONObject.quote(ext1) + "," +
                        "\"gender\":" + info.getGender() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onUploadVoiceResp, uploadResult);


                //语音识别回调
                String text = nullToEmpty(info.getText());


                // Repeats voiceUrl, ext1 and gender next to the text, so the Unity handler for
                // this message does not need the earlier upload message.
                String onRecognizeResp = "{\"result\":" + 0 + "," +
                        "\"msg\":\"" + " " + "\"," +
                        "\"text\":" + JSONObject.quote(text) + "," +
                        "\"voiceUrl\":\"" + url + "\"," +
                        "\"ext1\":" + JSONObject.quote(ext1) + "," +
                        "\"gender\":" + info.getGender() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onRecognizeResp, onRecognizeResp);
            }

            @Override
            public void onError(int errorCode, String errorInfo, RecordParam param) {
                Log.e(TAG, "startRecord: onError:errorCode=" + errorCode + ", errorInfo=" + errorInfo);

                // On error the paths come from the RecordParam, not from a VoiceFileInfo, and the
                // payload has no voiceDuration key. The result carries the library's error code
                // instead of 0.
                String filePath = param.getFilePath();
                String ext1 = param.getExt1();

                String recordCallback = "{\"result\":" + errorCode + "," +
                        "\"msg\":\"" + errorInfo + "\"," +
                        "\"filePath\":\"" + nullToEmpty(filePath) + "\"," +
                        "\"ext1\":" + JSONObject.quote(nullToEmpty(ext1)) + "}";


                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onRecordCompleteNotify, recordCallback);

            }

            @Override
            public void onVolume(int mode, float volume) {
                // The single volume value fills both peakPower and avgPower, and mode is ignored.
                String data = "{\"peakPower\":" + volume + "," +
                        "\"avgPower\":" + volume + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_RecorderMeteringPeakPower, data);

            }
        });

    }

    /**
     * The recording's outcome still arrives through the onFinish or onError callback set up in
     * startRecord.
     */
    public void stopRecord() {
        Log.i(TAG, "stopRecord");
        QuadaTraLib.getInstance().getVoiceFileService().stopVoiceRecord();
    }

    /**
     * 是否正在播放
     *
     * @return 录音是否正在播放
     */

    public boolean isPlaying() {
        boolean playing = QuadaTraLib.getInstance().getVoiceFileService().isPlaying();
        Log.i(TAG, "isPlaying=" + playing);
        return playing;
    }

    /**
     * 判断是否在录音
     */
    public boolean isRecording() {
        boolean recording = QuadaTraLib.getInstance().getVoiceFileService().isRecording();
        Log.i(TAG, "isRecording=" + recording);
        return recording;
    }

    /**
     * Success and failure both go to onPlayAudioCompleteNotify; Unity tells them apart by result,
     * which is 0 on finish and the library error code on error.
     */
    public void startPlayVoice(String path) {
        Log.i(TAG, "startPlayVoice: filePath=" + path);
        QuadaTraLib.getInstance().getVoiceFileService().startPlayVoice(path, new PlayCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "startPlayVoice: onStart");
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "startPlayVoice: onFinish");
                // The millisecond clock is cast to int, keeping only its low 32 bits and taken
                // when the callback fires. It labels the event, not the request that started
                // playback.
                int playSequenceId = (int) System.currentTimeMillis();
                String playCallback = "{\"result\":" + 0 + "," +
                        "\"msg\":\"" + " " + "\"," +
                        "\"playSequenceId\":" + playSequenceId + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onPlayAudioCompleteNotify, playCallback);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                Log.e(TAG, "startPlayVoice: onError:errorCode=" + errorCode + ", errorInfo=" + errorInfo);
                int playSequenceId = (int) System.currentTimeMillis();
                String playCallback = "{\"result\":" + errorCode + "," +
                        "\"msg\":\"" + errorInfo + "\"," +
                        "\"playSequenceId\":" + playSequenceId + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onPlayAudioCompleteNotify, playCallback);
            }

            @Override
            public void onVolume(int mode, float volume) {
                String data = "{\"peakPower\":" + volume + "," +
                        "\"avgPower\":" + volume + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_PlayMeteringPeakPower, data);
            }
        });
    }

    /**
     * Package-private, unlike the other entry points. It passes null as the library's second
     * argument and sends the same payloads to the same Unity methods as startPlayVoice.
     */
    void startPlayVoiceByUrl(String url) {
        Log.i(TAG, "startPlayVoiceByUrl: url=" + url);

        QuadaTraLib.getInstance().getVoiceFileService().startPlayVoiceByUrl(url, null, new PlayCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "startPlayVoiceByUrl: onStart");
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "startPlayVoiceByUrl: onFinish");
                int playSequenceId = (int) System.currentTimeMillis();
                String playCallback = "{\"result\":" + 0 + "," +
                        "\"msg\":\"" + " " + "\"," +
                        "\"playSequenceId\":" + playSequenceId + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onPlayAudioCompleteNotify, playCallback);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                Log.e(TAG, "startPlayVoiceByUrl: onError:errorCode=" + errorCode + ", errorInfo=" + errorInfo);
                int playSequenceId = (int) System.currentTimeMillis();
                String playCallback = "{\"result\":" + errorCode + "," +
                        "\"msg\":\"" + errorInfo + "\"," +
                        "\"playSequenceId\":" + playSequenceId + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onPlayAudioCompleteNotify, playCallback);
            }

            @Override
            public void onVolume(int mode, float volume) {

                String data = "{\"peakPower\":" + volume + "," +
                        "\"avgPower\":" + volume + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_PlayMeteringPeakPower, data);
            }
        });
    }

    /**
     * Any completion is reported through the PlayCallback given when playback started.
     */
    public void stopPlayVoice() {
        Log.i(TAG, "stopPlayVoice");
        QuadaTraLib.getInstance().getVoiceFileService().stopPlayVoice();
    }

    /**
     * 发送文本消息
     */
    public void sendMessage(String msg, String url, int msgType, String ext) {
        // msgType 1 sends text only, 2 sends the voice URL only, and 3 sends both. Any other value
        // builds the message but sends nothing, so Unity gets no onSendTextMessageResp for it.
        Log.i(TAG, "sendMessage: getAppId=" + info.getAppId()
                + ",getRoomId=" + info.getRoomId() + ",getUserId="
                + info.getUserId() + ",text=" + msg + ",url=" + url + ",msgType=" + msgType);

        final MultiMessage message = new MultiMessage();
        message.setRoomId(info.getRoomId());
        message.setUserId(info.getUserId());
        message.setAppId(info.getAppId());
        // The caller's ext is carried in ext2; ext1 is not set here.
        message.setExt2(nullToEmpty(ext));

        switch (msgType) {
            case 1://text
                message.setMsgType((byte) 1);
                message.setTextMsg(nullToEmpty(msg));
                // The unused body field is set to an empty string rather than left null.
                message.setVoiceUrl("");
                QuadaTraLib.getInstance().sendMessage(message);
                break;
            case 2://voice
                message.setMsgType((byte) 2);
                message.setTextMsg("");
                message.setVoiceUrl(nullToEmpty(url));
                QuadaTraLib.getInstance().sendMessage(message);
                break;
            case 3://text and voice
                message.setMsgType((byte) 3);
                message.setTextMsg(nullToEmpty(msg));
                message.setVoiceUrl(nullToEmpty(url));
                QuadaTraLib.getInstance().sendMessage(message);
                break;

        }
    }


    /**
     * 连麦/关麦
     */
    public void ChatMic(boolean onOff) {//true=1=连麦
        Log.i(TAG, "ChatMic: OnOff=" + onOff);
        if (onOff) {
            micAction((byte) 1);
        }

        if (!onOff) {
            micAction((byte) 0);
        }
    }

    /**
     * 连麦/下麦请求
     */
    private void micAction(byte micType) {
        // Uses the ids stored by ChatSDKLogin, so it must come after a login.
        MicReq req = new MicReq();
        req.setMicType(micType);
        req.setAppId(info.getAppId());
        req.setRoomId(info.getRoomId());
        req.setUserId(info.getUserId());
        QuadaTraLib.getInstance().sendMessage(req);
    }


    /**
     * Pausing calls the no-argument stopPull and resuming calls startPull; neither names a user,
     * unlike startPull(userId) and stopPull(userId) below.
     */
    public void setPausePlayRealAudio(boolean isPause) {
        Log.i(TAG, "setPausePlayRealAudio: isPause=" + isPause);
        if (isPause) {
            QuadaTraLib.getInstance().stopPull();
        }
        if (!isPause) {
            QuadaTraLib.getInstance().startPull();
        }
    }


    /**
     * 播放麦上某人声音
     */
    public void startPull(String userId) {
        Log.i(TAG, "startPull: userId=" + userId);
        QuadaTraLib.getInstance().startPull(userId);
    }

    public void stopPull(String userId) {
        Log.i(TAG, "stopPull: userId=" + userId);
        QuadaTraLib.getInstance().stopPull(userId);
    }

    /**
     * 查询麦上列表
     */
    public void micQueryList() {
        Log.i(TAG, "micQueryList");
        MicQueryList micQueryList = new MicQueryList();

        QuadaTraLib.getInstance().sendMessage(micQueryList);

    }


    @Override
    public void onError(int errorcode, Object object) {
        Log.i(TAG, "onError=== errorCode : " + errorcode + " info : " + DataJsonTranslation.objectToJson(object));
    }

    @Override
    public void onMessage(int msgType, Object t) {
        Log.i(TAG, "onMessage=== msgCode : " + msgType + " msg : " + DataJsonTranslation.objectToJson(t));
        switch (msgType) {
            case 2: {
                Log.i(TAG, "login success");
                LoginRes loginRes = (LoginRes) t;

                // result goes in as a bare value and msg sits between literal quotes.
                String loginRespMessage = "{\"result\":" + loginRes.getResult() + "," +
                        "\"msg\":\"" + loginRes.getMsg() + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onLoginResp, loginRespMessage);

            }
            break;

            case 4: {
                Log.i(TAG, "logout success");

                LogoutRes logoutRes = (LogoutRes) t;
                String logoutRespMessage = "{\"result\":" + logoutRes.getResult() + "," +
                        "\"msg\":\"" + logoutRes.getMsg() + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onLogoutResp, logoutRespMessage);

            }
            break;


            case 20: {
                LoginNotify loginNotify = (LoginNotify) t;
                Log.i(TAG, loginNotify.getUserId() + " login");
                // Codes 20 and 21 differ only in the response type and the Unity method; both
                // forward appId, roomId and userId.
                String loginNotifyMessage = "{\"appId\":\"" + loginNotify.getAppId() + "\"," +
                        "\"roomId\":\"" + loginNotify.getRoomId() + "\"," +
                        "\"userId\":\"" + loginNotify.getUserId() + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onLoginNotify, loginNotifyMessage);
            }
            break;

            case 21: {
                LogoutNotify logoutNotify = (LogoutNotify) t;
                Log.i(TAG, logoutNotify.getUserId() + " logout");
                String logoutNotifyMessage = "{\"appId\":\"" + logoutNotify.getAppId() + "\"," +
                        "\"roomId\":\"" + logoutNotify.getRoomId() + "\"," +
                        "\"userId\":\"" + logoutNotify.getUserId() + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onLogoutNotify, logoutNotifyMessage);

            }
            break;


            case 6: {
                MicReqRes res = (MicReqRes) t;
                //连麦/下麦请求返回
                String onChatMicResp = "{\"result\":" + res.getResult() + "," +
                        "\"msg\":\"" + res.getMsg() + "\"," +
                        "\"onoff\":" + String.valueOf(res.getMicType()) + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onChatMicResp, onChatMicResp);

            }
            break;

            case 18: {
                Log.i(TAG, "messageNotify:" + DataJsonTranslation.objectToJson(t));
                MultiMessage multiMessage = (MultiMessage) t;
                // Incoming text and voice messages are copied into the Unity model with null
                // fields turned into empty strings; msgBody and ext1 are always sent empty.
                UnityMessageNotity notity = new UnityMessageNotity();
                notity.setAppId(nullToEmpty(multiMessage.getAppId()));
                notity.setRoomId(nullToEmpty(multiMessage.getRoomId()));
                notity.setUserId(nullToEmpty(multiMessage.getUserId()));
                notity.setMsgType(multiMessage.getMsgType().byteValue());
                notity.setMsgBody("");
                notity.setTextMsg(nullToEmpty(multiMessage.getTextMsg()));
                notity.setVoiceUrl(nullToEmpty(multiMessage.getVoiceUrl()));
                notity.setExt1("");
                notity.setExt2(nullToEmpty(multiMessage.getExt2()));

                // The same Unity method also gets the volume events from onVolumeLevel, which
                // carry msgType 0.
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onTextMessageNotify, DataJsonTranslation.objectToJson(notity));


            }
            break;

            case 16: {
                MicQueryListRes res = (MicQueryListRes) t;
                MicQueryListResp micQueryListResp = new MicQueryListResp();
                // The mic list is passed on unchanged inside the wrapper and serialized by
                // DataJsonTranslation.
                micQueryListResp.setUserMicInfos(res.getMicInfoList());
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onMicQueryListResp,
                        DataJsonTranslation.objectToJson(micQueryListResp));
            }
            break;
        }
    }

    @Override
    public void onSend(boolean isSuccess, int iCmd, Object t) {
        Log.d(TAG, "onSend=== status : " + isSuccess + " msgCode : " + iCmd);
        if (!isSuccess) {
            Log.e(TAG, "发送失败:" + DataJsonTranslation.objectToJson(t));
        }
        switch (iCmd) {
            case 3:
                break;
            case 18: {
                String onSendTextMessageResp = "";
                if (isSuccess) {
                    onSendTextMessageResp = "{\"result\":" + 0 + "," +
                            "\"msg\":\"" + " " + "\"," +
                            "\"expand\":\"" + String.valueOf(System.currentTimeMillis()) + "\"}";

                } else {
                    onSendTextMessageResp = "{\"result\":" + -1 + "," +
                            "\"msg\":\"" + "send message fail" + "\"," +
                            "\"expand\":\"" + String.valueOf(System.currentTimeMillis()) + "\"}";

                }

                //文本消息发送的返回
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onSendTextMessageResp, onSendTextMessageResp);
            }
            break;
        }

    }

    @Override
    public void onStatus(int status, Object aStatusInfo) {
        Log.i(TAG, "onStatus=== status : " + status + " statusInfo : " + DataJsonTranslation.objectToJson(aStatusInfo));
        switch (status) {
            case 1:
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onSDKInitDidFinish, "{\"result\":-1,\"msg\":\"not init\"}");
                break;
            case 3:
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onSDKInitDidFinish, "{\"result\":0,\"msg\":\" \"}");
                break;
            case 5:
                Log.d(TAG, "请检查录音编码格式和采样率 ");
                break;
        }
    }

    @Override
    public void onVolumeLevel(String userId, int volume) {
        if (!userId.equals(info.getUserId())) {
            UnityMessageNotity notity = new UnityMessageNotity();
            notity.setAppId(nullToEmpty(info.getAppId()));
            notity.setRoomId(nullToEmpty(info.getRoomId()));
            notity.setUserId(nullToEmpty(userId));
            notity.setMsgType(0);
            notity.setMsgBody("");
            notity.setTextMsg("");
            notity.setVoiceUrl("");
            notity.setExt1("");
            notity.setExt2("");
            notity.setAvgPower(String.valueOf(volume / 10.0f));


            UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onTextMessageNotify, DataJsonTranslation.objectToJson(notity));
        }

    }

    /**
     * Turns null into "" and returns any other string unchanged, the empty string included.
     */
    private String nullToEmpty(String string) {
        if (string == null) {
            return "";
        } else {
            return string;
        }
    }
}
