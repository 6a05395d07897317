package com.quadatra.voice.lib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lib.commonlib.dispatch.MessageCallback;
import com.medialib.audio.interfaces.VolumeCallback;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the voice library's client (outside code that no registry serves). Each instance
 * is one client; getInstance() is the app's own, and further instances are other devices. The
 * voice room is in-process: the clients logged in to the same env, appId and roomId are its
 * members. Callbacks come on the main thread.
 * Commands sent (onSend): Login 1, Logout 3, MicReq 5, MicQueryList 15, MultiMessage 18; a client
 * that is not initialised sends nothing, and one that is not logged in sends only Login
 * (onSend false). Codes received (onMessage): LoginRes 2, LogoutRes 4, MicReqRes 6,
 * MicQueryListRes 16, a room message 18 (every member, the sender too), LoginNotify 20 and
 * LogoutNotify 21 (the other members). Status: 1 not initialised, 3 initialised, 5 the microphone
 * cannot be opened.
 * Real-time voice is not carried: while a member is on the mic, its microphone level (AudioRecord)
 * goes to the VolumeCallback of each other member that pulls it.
 */
public class QuadaTraLib {
    private static final int METER_MS = 500;
    private static final Map<String, List<QuadaTraLib>> ROOMS = new HashMap<>();
    private static QuadaTraLib instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MessageCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Set<String> notPulled = new HashSet<>();
    private boolean pullAll = true;
    private VolumeCallback volumeCallback;
    private VoiceFileService voiceFileService;
    private Context context;
    private VoiceParam voiceParam;
    private String roomKey;
    private String appId;
    private String roomId;
    private String userId;
    private boolean onMic;
    private AudioRecord mic;

    public static synchronized QuadaTraLib getInstance() {
        if (instance == null) {
            instance = new QuadaTraLib();
        }
        return instance;
    }

    public void addMessageCallback(MessageCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeMessageCallback(MessageCallback callback) {
        callbacks.remove(callback);
    }

    public void setVolumeCallback(VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }

    public void init(Context context, String appId, VoiceParam voiceParam) {
        if (context == null || TextUtils.isEmpty(appId) || voiceParam == null) {
            status(1, "init needs a context, an appId and a VoiceParam");
            return;
        }
        this.context = context.getApplicationContext();
        this.voiceParam = voiceParam;
        status(3, "init done");
    }

    /** The client leaves its room, stops recording and playing, and forgets its callbacks. */
    public void release() {
        if (voiceFileService != null) {
            voiceFileService.stopVoiceRecord();
            voiceFileService.stopPlayVoice();
        }
        leave();
        callbacks.clear();
        volumeCallback = null;
        context = null;
    }

    public VoiceFileService getVoiceFileService() {
        if (voiceFileService == null) {
            voiceFileService = new VoiceFileService(this);
        }
        return voiceFileService;
    }

    Context getContext() {
        return context;
    }

    VoiceParam getVoiceParam() {
        return voiceParam;
    }

    public void sendMessage(Object message) {
        int cmd = message instanceof Login ? 1 : message instanceof Logout ? 3 : message instanceof MicReq ? 5
                : message instanceof MicQueryList ? 15 : message instanceof MultiMessage ? 18 : 0;
        boolean sent = context != null && cmd != 0 && (cmd == 1 || roomKey != null);
        handler.post(() -> {
            for (MessageCallback callback : callbacks) {
                callback.onSend(sent, cmd, message);
            }
        });
        if (!sent) {
            return;
        }
        if (cmd == 1) {
            login((Login) message);
        } else if (cmd == 3) {
            leave();
            reply(4, new LogoutRes(0, "success"));
        } else if (cmd == 5) {
            byte micType = ((MicReq) message).getMicType();
            setMic(micType == 1);
            reply(6, new MicReqRes(0, "success", micType));
        } else if (cmd == 15) {
            List<String> onMicUsers = new ArrayList<>();
            for (QuadaTraLib member : ROOMS.get(roomKey)) {
                if (member.onMic) {
                    onMicUsers.add(member.userId);
                }
            }
            reply(16, new MicQueryListRes(onMicUsers));
        } else {
            for (QuadaTraLib member : ROOMS.get(roomKey)) {
                member.reply(18, message);
            }
        }
    }

    /** Pulling: whose voice, and so whose volume, this client receives. All are pulled at first. */
    public void startPull() {
        pullAll = true;
    }

    public void stopPull() {
        pullAll = false;
    }

    public void startPull(String userId) {
        notPulled.remove(userId);
    }

    public void stopPull(String userId) {
        notPulled.add(userId);
    }

    private void login(Login login) {
        if (TextUtils.isEmpty(login.getUserId()) || TextUtils.isEmpty(login.getRoomId())) {
            reply(2, new LoginRes(-1, "userId and roomId are needed"));
            return;
        }
        leave();
        appId = login.getAppId();
        roomId = login.getRoomId();
        userId = login.getUserId();
        roomKey = voiceParam.getEnv() + "/" + appId + "/" + roomId;
        List<QuadaTraLib> members = ROOMS.get(roomKey);
        if (members == null) {
            members = new ArrayList<>();
            ROOMS.put(roomKey, members);
        }
        for (QuadaTraLib member : members) {
            member.reply(20, new LoginNotify(appId, roomId, userId));
        }
        members.add(this);
        reply(2, new LoginRes(0, "success"));
    }

    private void leave() {
        if (roomKey == null) {
            return;
        }
        setMic(false);
        List<QuadaTraLib> members = ROOMS.get(roomKey);
        members.remove(this);
        for (QuadaTraLib member : members) {
            member.reply(21, new LogoutNotify(appId, roomId, userId));
        }
        roomKey = null;
    }

    private void setMic(boolean on) {
        onMic = on;
        if (on && mic == null) {
            int rate = 8000;
            int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), rate * 2 * METER_MS / 1000);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                status(5, "the microphone cannot be opened");
                return;
            }
            record.startRecording();
            mic = record;
            handler.postDelayed(meter, METER_MS);
        } else if (!on && mic != null) {
            handler.removeCallbacks(meter);
            mic.stop();
            mic.release();
            mic = null;
        }
    }

    /** The peak of what the microphone took in since the last time, 0 to 100, to the members. */
    private final Runnable meter = new Runnable() {
        @Override
        public void run() {
            short[] pcm = new short[8000 * METER_MS / 1000];
            int read = mic.read(pcm, 0, pcm.length, AudioRecord.READ_NON_BLOCKING);
            int peak = 0;
            for (int i = 0; i < read; i++) {
                peak = Math.max(peak, Math.abs(pcm[i]));
            }
            int level = peak * 100 / 32768;
            for (QuadaTraLib member : ROOMS.get(roomKey)) {
                if (member != QuadaTraLib.this && member.volumeCallback != null && member.pullAll
                        && !member.notPulled.contains(userId)) {
                    member.volumeCallback.onVolumeLevel(userId, level);
                }
            }
            handler.postDelayed(this, METER_MS);
        }
    };

    private void reply(int code, Object message) {
        handler.post(() -> {
            for (MessageCallback callback : callbacks) {
                callback.onMessage(code, message);
            }
        });
    }

    private void status(int status, String info) {
        handler.post(() -> {
            for (MessageCallback callback : callbacks) {
                callback.onStatus(status, info);
            }
        });
    }
}
