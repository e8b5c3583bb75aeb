/*
 * Holds one sensor assigned to a patient: its id and name, the measure type it reports (id and
 * name), a weight unit (id and name), the MAC address and a PIN. Every field has a plain getter
 * and setter with no validation. The MAC address and the PIN are kept as text, so a PIN with
 * leading zeros keeps them and any address format passes through unchanged.
 */
package com.zaldatix.telehealth.bean;

/**
 * One sensor assigned to the patient, with its measure type, weight unit, MAC address and PIN.
 */
public class ClassSensor {

    private String patientId;
    private int sensorId;
    private String sensorName;
    private int measureTypeId;
    private String measureTypeName;
    private int weightUnitId;
    private String weightUnitName;
    private String macId;
    private String pin;

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public int getSensorId() {
        return sensorId;
    }

    public void setSensorId(int sensorId) {
        this.sensorId = sensorId;
    }

    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public int getMeasureTypeId() {
        return measureTypeId;
    }

    public void setMeasureTypeId(int measureTypeId) {
        this.measureTypeId = measureTypeId;
    }

    public String getMeasureTypeName() {
        return measureTypeName;
    }

    public void setMeasureTypeName(String measureTypeName) {
        this.measureTypeName = measureTypeName;
    }

    public int getWeightUnitId() {
        return weightUnitId;
    }

    public void setWeightUnitId(int weightUnitId) {
        this.weightUnitId = weightUnitId;
    }

    public String getWeightUnitName() {
        return weightUnitName;
    }

    public void setWeightUnitName(String weightUnitName) {
        this.weightUnitName = weightUnitName;
    }

    public String getMacId() {
        return macId;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
