/*
 * Mutable leaderboard row filled by setters. The strings default to empty and rank defaults to 0.
 */
package com.galridex.reader.entities;

/**
 * One row of an assessment's leaderboard. marksObtained is the formatted marks text.
 */
public class LeaderBoardEntity {

    private String name = "";
    private String marksObtained = "";
    /**
     * Stays 0 until set, so a row never given a rank reads as rank 0.
     */
    private int rank;
    /**
     * Empty when no picture was set, so callers must treat "" as having no image.
     */
    private String profileImageUrl = "";

    public LeaderBoardEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(String marksObtained) {
        this.marksObtained = marksObtained;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
