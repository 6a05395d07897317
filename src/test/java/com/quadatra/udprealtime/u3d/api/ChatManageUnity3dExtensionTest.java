/*
 * Exercises the voice chat extension through the calls the engine makes, reading each
 * UnitySendMessage line for the ChatRoom object from standard output. setUp starts a
 * UnityPlayerActivity, redirects System.out and initialises the extension with env 0 for app1;
 * tearDown releases it and any second client. A second QuadaTraLib client joining room r1 as u2
 * plays another device, so member notifications can be checked. ShadowAudioRecord and main-looper
 * idling drive recording, playback and volume timing.
 */
package com.quadatra.udprealtime.u3d.api;

import android.os.Looper;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice chat plug-in as Unity calls it, read from what reaches UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class ChatManageUnity3dExtensionTest {
    /**
     * UnitySendMessage calls show up here as printed lines, and sent() drains them.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private ChatManageUnity3dExtension chat;
    /**
     * Set only by joinOther, and released in tearDown unless the test has already released it and
     * cleared it.
     */
    private QuadaTraLib other;

    @Before
    public void setUp() {
        // A UnityPlayerActivity is started before the extension is initialised; its controller is
        // not kept.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
        chat = ChatManageUnity3dExtension.Instance();
        // ChatRoom is the game object, and so the prefix that sent() filters on.
        chat.ChatSDKInit(0, "app1", 1, "ChatRoom");
    }

    @After
    public void tearDown() {
        chat.Release();
        if (other != null) {
            other.release();
        }
        System.setOut(stdout);
    }

    @Test
    public void initLoginAndMembers() {
        chat.ChatSDKLogin("u1", "r1");
        // One looper idle in sent() is enough for both the init and the login responses to arrive,
        // in that order.
        assertEquals(Arrays.asList("onSDKInitDidFinish({\"result\":0,\"msg\":\" \"})",
                "onLoginResp({\"result\":0,\"msg\":\"success\"})"), sent());
        joinOther(false);
        assertEquals(Arrays.asList("onLoginNotify({\"appId\":\"app1\",\"roomId\":\"r1\",\"userId\":\"u2\"})"), sent());
        // Releasing the second client reaches the first as u2's logout from r1.
        other.release();
        other = null;
        assertEquals(Arrays.asList("onLogoutNotify({\"appId\":\"app1\",\"roomId\":\"r1\",\"userId\":\"u2\"})"), sent());
        chat.logout();
        assertEquals(Arrays.asList("onLogoutResp({\"result\":0,\"msg\":\"success\"})"), sent());
    }

    @Test
    public void roomMessagesOfTypesOneToThreeOnly() {
        login();
        chat.sendMessage("hi", "", 1, "e");
        chat.sendMessage("", "v.amr", 2, null);
        chat.sendMessage("hi", "v.amr", 3, "e");
        // Type 9 lies outside 1 to 3 and produces no line at all, which is why four sends give six
        // lines.
        chat.sendMessage("hi", "", 9, "e");
        String notify = "onTextMessageNotify({\"appId\":\"app1\",\"roomId\":\"r1\",\"userId\":\"u1\",\"msgType\":%d,"
                + "\"msgBody\":\"\",\"textMsg\":\"%s\",\"voiceUrl\":\"%s\",\"ext1\":\"\",\"ext2\":\"%s\"})";
        List<String> lines = sent();
        assertEquals(6, lines.size());
        // Even lines are send responses with a numeric expand, and each odd line is the room
        // notification for the message just sent.
        for (int i = 0; i < 6; i += 2) {
            assertTrue(lines.get(i), lines.get(i).matches("onSendTextMessageResp\\(\\{\"result\":0,\"msg\":\" \",\"expand\":\"\\d+\"}\\)"));
        }
        assertEquals(String.format(notify, 1, "hi", "", "e"), lines.get(1));
        // A null ext2 comes back as an empty string.
        assertEquals(String.format(notify, 2, "", "v.amr", ""), lines.get(3));
        assertEquals(String.format(notify, 3, "hi", "v.amr", "e"), lines.get(5));

        chat.logout();
        sent();
        // After logout, a send gets result -1 and no notification.
        chat.sendMessage("hi", "", 1, "e");
        lines = sent();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("onSendTextMessageResp({\"result\":-1,\"msg\":\"send message fail\""));
    }

    @Test
    public void micListAndMembersVolume() {
        login();
        chat.ChatMic(true);
        chat.micQueryList();
        chat.ChatMic(false);
        chat.micQueryList();
        assertEquals(Arrays.asList("onChatMicResp({\"result\":0,\"msg\":\"success\",\"onoff\":1})",
                "onMicQueryListResp({\"userMicInfos\":[\"u1\"]})",
                "onChatMicResp({\"result\":0,\"msg\":\"success\",\"onoff\":0})",
                "onMicQueryListResp({\"userMicInfos\":[]})"), sent());

        // the second member's microphone takes in half of full scale
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 16384);
                return sizeInShorts;
            }
        });
        // u2 takes the mic so its volume gets reported; the following sent() drops the join
        // notifications.
        joinOther(true);
        sent();
        // Within 500 ms of looper time, u2's volume arrives as a type 0 message with avgPower 5.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("onTextMessageNotify({\"appId\":\"app1\",\"roomId\":\"r1\",\"userId\":\"u2\",\"msgType\":0,"
                + "\"msgBody\":\"\",\"textMsg\":\"\",\"voiceUrl\":\"\",\"ext1\":\"\",\"ext2\":\"\",\"avgPower\":\"5.0\"})"), sent());
        chat.stopPull("u2");
        // After stopPull for u2, a further second of looper time yields no volume messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, sent().size());
    }

    @Test
    public void recordGivesTheFileItsDurationAndItsPathAsUrl() {
        // The quote in ext1 comes back escaped in the JSON of every callback that carries ext1.
        chat.startRecord(0, true, "x\"y");
        assertTrue(chat.isRecording());
        // Two seconds of looper time give the voiceDuration of 2000 checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        chat.stopRecord();
        assertFalse(chat.isRecording());
        List<String> lines = sent();
        assertEquals(8, lines.size());
        // With no audio source set here, the metering line reports 0.0 for both peak and average
        // power.
        assertEquals("AudioToolsRecorderMeteringPeakPowerNotify({\"peakPower\":0.0,\"avgPower\":0.0})", lines.get(1));
        String path = recordedPath(lines.get(5));
        assertTrue(new File(path).isFile());
        assertEquals("onRecordCompleteNotify({\"result\":0,\"msg\":\" \",\"filePath\":\"" + path
                + "\",\"voiceDuration\":2000,\"ext1\":\"x\\\"y\"})", lines.get(5));
        assertEquals("onUploadVoiceResp({\"result\":0,\"msg\":\" \",\"voiceUrl\":\"" + path
                + "\",\"ext1\":\"x\\\"y\",\"gender\":0})", lines.get(6));
        assertEquals("onRecognizeResp({\"result\":0,\"msg\":\" \",\"text\":\"\",\"voiceUrl\":\"" + path
                + "\",\"ext1\":\"x\\\"y\",\"gender\":0})", lines.get(7));
    }

    @Test
    public void playRunsToTheEndOfTheRecording() {
        chat.startRecord(1, false, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        chat.stopRecord();
        // After this one-second recording, the fourth line holds the file path.
        String path = recordedPath(sent().get(3));

        chat.startPlayVoice(path);
        assertTrue(chat.isPlaying());
        // Playback of the one-second file ends only after the full second of looper time: nothing
        // comes at 900 ms, and the completion comes at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(0, sent().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> lines = sent();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("onPlayAudioCompleteNotify\\(\\{\"result\":0,\"msg\":\" \",\"playSequenceId\":-?\\d+}\\)"));
        assertFalse(chat.isPlaying());

        // A missing file completes at once with result -1 and a "cannot play" message.
        chat.startPlayVoice(path + ".missing");
        assertTrue(sent().get(0).startsWith("onPlayAudioCompleteNotify({\"result\":-1,\"msg\":\"cannot play "));
    }

    private void login() {
        chat.ChatSDKLogin("u1", "r1");
        sent();
    }

    /** A second client, another device: u2 logs in to r1, and takes the mic if asked. */
    private void joinOther(boolean onMic) {
        other = new QuadaTraLib();
        // the extension swaps Unity's env 0 for 1
        other.init(RuntimeEnvironment.getApplication(), "app1", VoiceParam.create().setEnv(1).builder());
        Login login = new Login();
        login.setAppId("app1");
        login.setRoomId("r1");
        login.setUserId("u2");
        other.sendMessage(login);
        if (onMic) {
            MicReq req = new MicReq();
            // Mic type 1 puts u2 on the mic.
            req.setMicType((byte) 1);
            other.sendMessage(req);
        }
    }

    private static String recordedPath(String line) {
        // Takes the first quoted filePath value; a path that itself held a quote would not match.
        Matcher m = Pattern.compile("\"filePath\":\"([^\"]+)\"").matcher(line);
        assertTrue(line, m.find());
        return m.group(1);
    }

    /** What reached UnitySendMessage for the game object since the last call, as method(text). */
    private List<String> sent() {
        // Idles the looper first so that posted callbacks print before the buffer is read.
        // Resetting it afterwards makes each call return only the lines that are new since the
        // last one.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage ChatRoom.")) {
                lines.add(line.substring("UnitySendMessage ChatRoom.".length()));
            }
        }
        out.reset();
        return lines;
    }
}
