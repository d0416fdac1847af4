/*
 * Wraps one status string that can be changed in place, so a list of these keeps its order while
 * individual statuses update.
 */
package com.galridex.reader.entities;

/**
 * A question's place in the drawer list: "not_visited", "skipped" (left without an answer) or
 * "answered".
 */
public class QuestionStatusEntity {

    private String questionStatus;

    public QuestionStatusEntity(String questionStatus) {
        this.questionStatus = questionStatus;
    }

    public String getQuestionStatus() {
        return questionStatus;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }
}
