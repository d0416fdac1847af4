/*
 * Abstract base holding the three file fields that an assignment and each of its submissions
 * share, so download code can take either subtype.
 */
package com.galridex.reader.entities;

/**
 * The file of an assignment or of one of its submissions: its name, its path on the server (what
 * the download asks for) and its size as shown.
 */
public abstract class AssignmentFile {

    /**
     * All three start as empty strings; fileSize is display text rather than a number.
     */
    private String fileName = "";
    private String filePath = "";
    private String fileSize = "";

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
