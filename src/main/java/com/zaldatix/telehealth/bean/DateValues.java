package com.zaldatix.telehealth.bean;

/**
 * One day in My Data: the date, its daily averages and the day's flag.
 */
public class DateValues {

    private String dateValue;
    private double dailyAverage;
    private double dailyOxygenAverage;
    private double dailyPulseAverage;
    private double dailySystolicAverage;
    private double dailyDiastolicAverage;
    private int dataFlag;

    public String getDateValue() {
        return dateValue;
    }

    public void setDateValue(String dateValue) {
        this.dateValue = dateValue;
    }

    public double getDailyAverage() {
        return dailyAverage;
    }

    public void setDailyAverage(double dailyAverage) {
        this.dailyAverage = dailyAverage;
    }

    public double getDailyOxygenAverage() {
        return dailyOxygenAverage;
    }

    public void setDailyOxygenAverage(double dailyOxygenAverage) {
        this.dailyOxygenAverage = dailyOxygenAverage;
    }

    public double getDailyPulseAverage() {
        return dailyPulseAverage;
    }

    public void setDailyPulseAverage(double dailyPulseAverage) {
        this.dailyPulseAverage = dailyPulseAverage;
    }

    public double getDailySystolicAverage() {
        return dailySystolicAverage;
    }

    public void setDailySystolicAverage(double dailySystolicAverage) {
        this.dailySystolicAverage = dailySystolicAverage;
    }

    public double getDailyDiastolicAverage() {
        return dailyDiastolicAverage;
    }

    public void setDailyDiastolicAverage(double dailyDiastolicAverage) {
        this.dailyDiastolicAverage = dailyDiastolicAverage;
    }

    public int getDataFlag() {
        return dataFlag;
    }

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }
}
