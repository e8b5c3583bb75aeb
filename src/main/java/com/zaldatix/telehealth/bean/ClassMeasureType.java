/*
 * Holds one measure type assigned to a patient: its id, the patient id as text, a status and a
 * date kept as text. Each field has a plain getter and setter, with no checks.
 */
package com.zaldatix.telehealth.bean;

/**
 * One measure type assigned to the patient.
 */
public class ClassMeasureType {

    private int measuretypeId;
    private String patientId;
    private int status;
    private String date;

    public int getMeasuretypeId() {
        return measuretypeId;
    }

    public void setMeasuretypeId(int measuretypeId) {
        this.measuretypeId = measuretypeId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
