package com.zaldatix.telehealth.bean;

/**
 * One weight reading; the weight is kept as text. messageDate has no setter, so it stays null.
 */
public class ClassWeight {

    private String patientID;
    private String weightInKg;
    private String messageDate;
    private int inputmode;
    private String timeslot;
    private String sectionDate;

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public String getWeightInKg() {
        return weightInKg;
    }

    public void setWeightInKg(String weightInKg) {
        this.weightInKg = weightInKg;
    }

    public String getMessageDate() {
        return messageDate;
    }

    public int getInputmode() {
        return inputmode;
    }

    public void setInputmode(int inputmode) {
        this.inputmode = inputmode;
    }

    public String getTimeslot() {
        return timeslot;
    }

    public void setTimeslot(String timeslot) {
        this.timeslot = timeslot;
    }

    public String getSectionDate() {
        return sectionDate;
    }

    public void setSectionDate(String sectionDate) {
        this.sectionDate = sectionDate;
    }
}
