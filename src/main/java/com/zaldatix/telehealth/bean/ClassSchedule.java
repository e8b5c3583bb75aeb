/*
 * Holds one scheduled measurement for a patient. It has a numeric id alongside a text scheduleId,
 * the measure type id, the schedule time as text and a status. downloadDate and timeout have
 * setters but no getters, so values written to them cannot be read back through this class.
 */
package com.zaldatix.telehealth.bean;

/**
 * One scheduled measurement of the patient.
 */
public class ClassSchedule {

    private int id;
    private String scheduleId;
    private String patientId;
    private int measureTypeId;
    private String scheduleTime;
    private String lastUpdateDate;
    private String downloadDate;
    private int status;
    private int timeout;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public int getMeasureTypeId() {
        return measureTypeId;
    }

    public void setMeasureTypeId(int measureTypeId) {
        this.measureTypeId = measureTypeId;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public void setDownloadDate(String downloadDate) {
        this.downloadDate = downloadDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
