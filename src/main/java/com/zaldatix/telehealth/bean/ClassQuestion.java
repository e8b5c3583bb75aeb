package com.zaldatix.telehealth.bean;

/**
 * Marks the questions as answered for one session: its section date and timeslot.
 */
public class ClassQuestion {

    private String sectionDate;
    private String timeslot;

    public String getSectionDate() {
        return sectionDate;
    }

    public void setSectionDate(String sectionDate) {
        this.sectionDate = sectionDate;
    }

    public String getTimeslot() {
        return timeslot;
    }

    public void setTimeslot(String timeslot) {
        this.timeslot = timeslot;
    }
}
