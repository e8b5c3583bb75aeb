/*
 * Carries one advice message downloaded for a patient as plain fields with getters and setters. No
 * method checks or converts a value, so any field never set stays null or 0. patientId is text,
 * while adviceId and userId are ints. messageDate is kept as text, exactly as given, and is not
 * parsed here.
 */
package com.zaldatix.telehealth.bean;

/**
 * One advice message downloaded for the patient.
 */
public class ClassAdvice {

    private int adviceId;
    private String patientId;
    private int userId;
    private String adviceSubject;
    private String adviceText;
    private String messageDate;

    public int getAdviceId() {
        return adviceId;
    }

    public void setAdviceId(int adviceId) {
        this.adviceId = adviceId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAdviceSubject() {
        return adviceSubject;
    }

    public void setAdviceSubject(String adviceSubject) {
        this.adviceSubject = adviceSubject;
    }

    public String getAdviceText() {
        return adviceText;
    }

    public void setAdviceText(String adviceText) {
        this.adviceText = adviceText;
    }

    public String getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(String messageDate) {
        this.messageDate = messageDate;
    }
}
