package com.zaldatix.telehealth.bean;

/**
 * One blood pressure reading, with the flags some monitors report as text.
 */
public class ClasssPressure {

    private String patient_Id;
    private int systolic;
    private int diastolic;
    private int pulse;
    private int inputmode;
    private String timeslot;
    private String sectionDate;
    private String prompt_flag;
    private String body_movment;
    private String irregular_pulse;
    private String battery_level;
    private String measurement_position_flag;
    private String cuff_fit_flag;

    public String getPatient_Id() {
        return patient_Id;
    }

    public void setPatient_Id(String patient_Id) {
        this.patient_Id = patient_Id;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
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

    public String getPrompt_flag() {
        return prompt_flag;
    }

    public void setPrompt_flag(String prompt_flag) {
        this.prompt_flag = prompt_flag;
    }

    public String getBody_movment() {
        return body_movment;
    }

    public void setBody_movment(String body_movment) {
        this.body_movment = body_movment;
    }

    public String getIrregular_pulse() {
        return irregular_pulse;
    }

    public void setIrregular_pulse(String irregular_pulse) {
        this.irregular_pulse = irregular_pulse;
    }

    public String getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(String battery_level) {
        this.battery_level = battery_level;
    }

    public String getMeasurement_position_flag() {
        return measurement_position_flag;
    }

    public void setMeasurement_position_flag(String measurement_position_flag) {
        this.measurement_position_flag = measurement_position_flag;
    }

    public String getCuff_fit_flag() {
        return cuff_fit_flag;
    }

    public void setCuff_fit_flag(String cuff_fit_flag) {
        this.cuff_fit_flag = cuff_fit_flag;
    }
}
