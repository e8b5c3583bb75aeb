/*
 * Carries one temperature reading with its status, input mode, section date and timeslot. The
 * value is kept as text, so callers format and parse it themselves. lastUpdateDate and status have
 * setters but no getters, so what is written there cannot be read back through this class.
 */
package com.zaldatix.telehealth.bean;

/**
 * One temperature reading; the value is kept as text. meassureDate has no setter, so it stays null.
 */
public class ClassTemperature {

    private String temperatureValue;
    private String lastUpdateDate;
    private String meassureDate;
    private int status;
    private int inputmode;
    private String sectionDate;
    private String timeslot;

    public String getTemperatureValue() {
        return temperatureValue;
    }

    public void setTemperatureValue(String temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getMeassureDate() {
        return meassureDate;
    }

    public void setStatus(int status) {
        this.status = status;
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
}
