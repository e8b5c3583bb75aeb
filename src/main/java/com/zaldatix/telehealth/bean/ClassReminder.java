/*
 * Holds one patient reminder with plain getters and setters. The reminder time and the creation
 * date-time are kept as text and never parsed here. Unlike most beans in this package, patientId
 * is an int, so a text id must be converted before setPatientId.
 */
package com.zaldatix.telehealth.bean;

/**
 * One reminder of the patient: its time, duration and status.
 */
public class ClassReminder {

    private int patientId;
    private int reminderId;
    private String reminderTime;
    private int duration;
    private String createdDateAndTime;
    private int status;

    public int getPatientId() {
        return patientId;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public int getReminderId() {
        return reminderId;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }

    public String getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(String reminderTime) {
        this.reminderTime = reminderTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getCreatedDateAndTime() {
        return createdDateAndTime;
    }

    public void setCreatedDateAndTime(String createdDateAndTime) {
        this.createdDateAndTime = createdDateAndTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
