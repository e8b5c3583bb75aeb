package com.zaldatix.telehealth.bean;

/**
 * One reading of a day in My Data: its time, value and meal, or pulse/oxygen and blood pressure values.
 */
public class DailyReadingValues {

    private String time;
    private double value;
    private String meal;
    private int pulseValue;
    private double oxygenValue;
    private int systolicValue;
    private int diastolicValue;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getMeal() {
        return meal;
    }

    public void setMeal(String meal) {
        this.meal = meal;
    }

    public int getPulseValue() {
        return pulseValue;
    }

    public void setPulseValue(int pulseValue) {
        this.pulseValue = pulseValue;
    }

    public double getOxygenValue() {
        return oxygenValue;
    }

    public void setOxygenValue(double oxygenValue) {
        this.oxygenValue = oxygenValue;
    }

    public int getSystolicValue() {
        return systolicValue;
    }

    public void setSystolicValue(int systolicValue) {
        this.systolicValue = systolicValue;
    }

    public int getDiastolicValue() {
        return diastolicValue;
    }

    public void setDiastolicValue(int diastolicValue) {
        this.diastolicValue = diastolicValue;
    }
}
