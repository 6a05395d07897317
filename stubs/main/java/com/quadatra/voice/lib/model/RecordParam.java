package com.quadatra.voice.lib.model;

/**
 * Stand-in for the voice library's recording request (outside code that no registry serves).
 * The mode is handed back with each volume; VoiceFileService sets the file path it records to.
 */
public class RecordParam {
    private int mode;
    private String fileId;
    private boolean genderRecognitionFlag;
    private String ext1;
    private String filePath;

    public static Builder create() {
        return new Builder();
    }

    public int getMode() {
        return mode;
    }

    public String getFileId() {
        return fileId;
    }

    public String getExt1() {
        return ext1;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public static class Builder {
        private final RecordParam param = new RecordParam();

        public Builder setMode(int mode) {
            param.mode = mode;
            return this;
        }

        public Builder setFileId(String fileId) {
            param.fileId = fileId;
            return this;
        }

        public Builder setGenderRecognitionFlag(boolean genderRecognitionFlag) {
            param.genderRecognitionFlag = genderRecognitionFlag;
            return this;
        }

        public Builder setExt1(String ext1) {
            param.ext1 = ext1;
            return this;
        }

        public RecordParam builder() {
            return param;
        }
    }
}
