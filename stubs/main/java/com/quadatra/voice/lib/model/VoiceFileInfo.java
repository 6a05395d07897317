package com.quadatra.voice.lib.model;

/**
 * Stand-in for the voice library's finished recording (outside code that no registry serves):
 * the file, its duration in milliseconds and, from the upload and recognition service, the url,
 * the gender (0: not recognised) and the text.
 */
public class VoiceFileInfo {
    private final String filePath;
    private final long duration;
    private final String ext1;
    private final String url;
    private final int gender;
    private final String text;

    public VoiceFileInfo(String filePath, long duration, String ext1, String url, int gender, String text) {
        this.filePath = filePath;
        this.duration = duration;
        this.ext1 = ext1;
        this.url = url;
        this.gender = gender;
        this.text = text;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDuration() {
        return duration;
    }

    public String getExt1() {
        return ext1;
    }

    public String getUrl() {
        return url;
    }

    public int getGender() {
        return gender;
    }

    public String getText() {
        return text;
    }
}
