/*
 * Carries the assignment screen's data on top of the inherited name, path and size of the template
 * file. The HTML fields start as empty strings. The history list starts as an empty ArrayList, and
 * the setter replaces it by reference, so callers that share the list see later changes.
 */
package com.galridex.reader.entities;

import java.util.ArrayList;

/**
 * A course assignment as the assignment screen shows it: instructions, the template file, the
 * text shown after a submission and, once something was submitted, the review status and the
 * history of submissions.
 */
public class AssignmentEntity extends AssignmentFile {

    private String title = "";
    private String confirmationHtml = "";
    private String instructionsHtml = "";
    /** True when the learner has submitted; status and history are then set. */
    private boolean report;
    /** "under review", "reviewed" or "rejected". */
    private String status = "";
    /**
     * Starts empty rather than null, so a screen can iterate it before anything has been
     * submitted.
     */
    private ArrayList<AssignmentHistoryEntity> historyList = new ArrayList<>();

    public void setTitle(String title) {
        this.title = title;
    }

    public String getConfirmationHtml() {
        return confirmationHtml;
    }

    public void setConfirmationHtml(String confirmationHtml) {
        this.confirmationHtml = confirmationHtml;
    }

    public String getInstructionsHtml() {
        return instructionsHtml;
    }

    public void setInstructionsHtml(String instructionsHtml) {
        this.instructionsHtml = instructionsHtml;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<AssignmentHistoryEntity> getHistoryList() {
        return historyList;
    }

    /**
     * Stores the given list itself rather than a copy, and a null argument replaces the empty
     * default.
     */
    public void setHistoryList(ArrayList<AssignmentHistoryEntity> historyList) {
        this.historyList = historyList;
    }
}
