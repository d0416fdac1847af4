/*
 * Adds a submission's date, notes and review outcome to the inherited file fields. Each value is a
 * string that starts empty.
 */
package com.galridex.reader.entities;

/**
 * One submission of an assignment: when, the file sent (name, server path, size), the notes,
 * and the reviewer's status and message.
 */
public class AssignmentHistoryEntity extends AssignmentFile {

    /**
     * Kept as text exactly as received; nothing here parses or orders it.
     */
    private String date = "";
    private String message = "";
    /**
     * Separate from the parent assignment's status, so each submission keeps its own review state.
     */
    private String status = "";
    private String notes = "";

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
