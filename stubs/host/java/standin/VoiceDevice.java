package standin;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.quadatra.voice.lib.VoiceFileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's microphone, AMR encoder and decoder, which Robolectric's
 * ShadowMediaRecorder and ShadowMediaPlayer do not have: the recorder writes no file, and the
 * player plays only what a test registered. Registered for the console and every test in
 * robolectric.properties (shadows=).
 */
public class VoiceDevice {

    /** On stop, the output file gets an AMR-NB frame of silence for each 20 ms recorded. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long startedAt;

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            byte[] frame = new byte[32];
            frame[0] = 0x3c;
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes());
                for (long ms = SystemClock.uptimeMillis() - startedAt; ms >= 20; ms -= 20) {
                    out.write(frame);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A file plays for the duration its AMR frames give; a missing file cannot be opened. */
    @Implements(MediaPlayer.class)
    public static class Decoder extends ShadowMediaPlayer {

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            DataSource source = DataSource.toDataSource(path);
            if (new File(path).isFile()) {
                addMediaInfo(source, new MediaInfo((int) VoiceFileService.durationOf(path), 0));
            } else {
                addException(source, new IOException("cannot open " + path));
            }
            super.setDataSource(path);
        }
    }
}
