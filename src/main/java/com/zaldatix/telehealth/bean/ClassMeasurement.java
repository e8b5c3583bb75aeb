/*
 * Carries one reading's values plus the session fields: status, input mode, section date, timeslot
 * and prompt flag. The same object has room for oxygen, pressure and glucose values, and whichever
 * a caller does not set stays 0. Accessors only copy values and never validate them.
 */
package com.zaldatix.telehealth.bean;

/**
 * One pulse-oximeter or glucose reading. meassure_Date, pressure_Read_Id and value have no setter,
 * so they stay null or 0.
 */
public class ClassMeasurement {

    private int status;
    private int oxygen_Value;
    /**
     * This field is public, so callers can write it directly as well as through its setter.
     */
    public String last_Update_Date;
    private int pressure_Value;
    private int inputmode;
    private String sectionDate;
    private String timeslot;
    private int glucose_Value;
    /**
     * The prompt flag is kept as text, not as a number.
     */
    private String prompt_flag;
    private String meassure_Date;
    private int pressure_Read_Id;
    private int value;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOxygen_Value() {
        return oxygen_Value;
    }

    public void setOxygen_Value(int oxygen_Value) {
        this.oxygen_Value = oxygen_Value;
    }

    public String getLast_Update_Date() {
        return last_Update_Date;
    }

    public void setLast_Update_Date(String last_Update_Date) {
        this.last_Update_Date = last_Update_Date;
    }

    public int getPressure_Value() {
        return pressure_Value;
    }

    public void setPressure_Value(int pressure_Value) {
        this.pressure_Value = pressure_Value;
    }

    public int getInputmode() {
        return inputmode;
    }

    public void setInputmode(int inputmode) {
        this.inputmode = inputmode;
    }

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

    public int getGlucose_Value() {
        return glucose_Value;
    }

    public void setGlucose_Value(int glucose_Value) {
        this.glucose_Value = glucose_Value;
    }

    public String getPrompt_flag() {
        return prompt_flag;
    }

    public void setPrompt_flag(String prompt_flag) {
        this.prompt_flag = prompt_flag;
    }

    public String getMeassure_Date() {
        return meassure_Date;
    }

    public int getPressure_Read_Id() {
        return pressure_Read_Id;
    }

    public int getValue() {
        return value;
    }
}
