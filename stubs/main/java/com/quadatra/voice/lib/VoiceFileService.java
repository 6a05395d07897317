package com.quadatra.voice.lib;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the voice library's voice messages (outside code that no registry serves): records
 * with MediaRecorder to an AMR file (the cache's voice/<fileId>.amr), whose duration it reads from
 * the file's frames, and plays a file or url with MediaPlayer on the init's stream. Upload and
 * speech recognition are a service that is not rebuilt: the url is the file's own path, and there
 * is no text and no gender. Callbacks come on the main thread; one recording and one playback at
 * a time (a new playback stops the last).
 */
public class VoiceFileService {
    private static final int METER_MS = 500;
    /** Bytes of an AMR-NB frame (header byte included) by frame type; 0: not a frame. */
    private static final int[] AMR_FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 7, 6, 6, 0, 0, 0, 1};

    private final QuadaTraLib lib;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private RecordParam recordParam;
    private RecordCallback recordCallback;
    private MediaPlayer player;

    VoiceFileService(QuadaTraLib lib) {
        this.lib = lib;
    }

    public void startVoiceRecord(RecordParam param, RecordCallback callback) {
        if (lib.getContext() == null || recorder != null) {
            callback.onError(-1, recorder != null ? "already recording" : "not init", param);
            return;
        }
        File dir = new File(lib.getContext().getCacheDir(), "voice");
        dir.mkdirs();
        param.setFilePath(new File(dir, param.getFileId() + ".amr").getPath());
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(param.getFilePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            callback.onError(-1, "cannot record: " + e.getMessage(), param);
            return;
        }
        recorder = mediaRecorder;
        recordParam = param;
        recordCallback = callback;
        callback.onStart(param);
        handler.postDelayed(meter, METER_MS);
    }

    public void stopVoiceRecord() {
        if (recorder == null) {
            return;
        }
        handler.removeCallbacks(meter);
        MediaRecorder mediaRecorder = recorder;
        RecordParam param = recordParam;
        RecordCallback callback = recordCallback;
        recorder = null;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() has no voice to keep
            mediaRecorder.release();
            new File(param.getFilePath()).delete();
            callback.onError(-1, "no voice recorded", param);
            return;
        }
        mediaRecorder.release();
        String path = param.getFilePath();
        callback.onFinish(new VoiceFileInfo(path, durationOf(path), param.getExt1(), path, 0, null));
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** The microphone's peak since the last time, 0 to 1. */
    private final Runnable meter = new Runnable() {
        @Override
        public void run() {
            recordCallback.onVolume(recordParam.getMode(), recorder.getMaxAmplitude() / 32767f);
            handler.postDelayed(this, METER_MS);
        }
    };

    public void startPlayVoice(String path, PlayCallback callback) {
        stopPlayVoice();
        if (lib.getContext() == null) {
            callback.onError(-1, "not init");
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(lib.getVoiceParam().getStreamType());
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            callback.onError(-1, "cannot play " + path);
            return;
        }
        mediaPlayer.setOnCompletionListener(mp -> {
            stopPlayVoice();
            callback.onFinish();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            stopPlayVoice();
            callback.onError(what, "playing failed: " + extra);
            return true;
        });
        player = mediaPlayer;
        mediaPlayer.start();
        callback.onStart();
    }

    /** filePath: a local copy of the voice at url to play instead, or null to play the url. */
    public void startPlayVoiceByUrl(String url, String filePath, PlayCallback callback) {
        startPlayVoice(filePath != null ? filePath : url, callback);
    }

    public void stopPlayVoice() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Milliseconds of voice in an AMR-NB file ("#!AMR\n", then frames of 20 ms each, the frame
     * type in bits 3 to 6 of each frame's first byte); 0 for a file that is missing or not AMR.
     */
    public static long durationOf(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            return 0;
        }
        if (!new String(data, 0, Math.min(6, data.length)).equals("#!AMR\n")) {
            return 0;
        }
        long frames = 0;
        for (int at = 6; at < data.length; frames++) {
            int size = AMR_FRAME_BYTES[(data[at] >> 3) & 0x0f];
            if (size == 0 || at + size > data.length) {
                break;
            }
            at += size;
        }
        return frames * 20;
    }
}
