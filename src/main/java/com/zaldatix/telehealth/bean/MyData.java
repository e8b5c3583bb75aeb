package com.zaldatix.telehealth.bean;

/**
 * Summary of the vital shown in My Data: min, max and average values (per part for pressure and
 * pulse oximetry), the unit, and the highest and lowest values of the chart's y range.
 */
public class MyData {

    private double minValue;
    private double maxValue;
    private double avgValue;
    private double systolicMinValue;
    private double systolicMaxValue;
    private double systolicAvgValue;
    private double diastolicMinValue;
    private double diastolicMaxValue;
    private double diastolicAvgValue;
    private double pulseMinValue;
    private double pulseMaxValue;
    private double pulseAvgValue;
    private double oxygenMinValue;
    private double oxygenMaxValue;
    private double oxygenAvgValue;
    private String unit;
    private int highestValue;
    private int lowestValue;

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public double getAvgValue() {
        return avgValue;
    }

    public void setAvgValue(double avgValue) {
        this.avgValue = avgValue;
    }

    public double getSystolicMinValue() {
        return systolicMinValue;
    }

    public void setSystolicMinValue(double systolicMinValue) {
        this.systolicMinValue = systolicMinValue;
    }

    public double getSystolicMaxValue() {
        return systolicMaxValue;
    }

    public void setSystolicMaxValue(double systolicMaxValue) {
        this.systolicMaxValue = systolicMaxValue;
    }

    public double getSystolicAvgValue() {
        return systolicAvgValue;
    }

    public void setSystolicAvgValue(double systolicAvgValue) {
        this.systolicAvgValue = systolicAvgValue;
    }

    public double getDiastolicMinValue() {
        return diastolicMinValue;
    }

    public void setDiastolicMinValue(double diastolicMinValue) {
        this.diastolicMinValue = diastolicMinValue;
    }

    public double getDiastolicMaxValue() {
        return diastolicMaxValue;
    }

    public void setDiastolicMaxValue(double diastolicMaxValue) {
        this.diastolicMaxValue = diastolicMaxValue;
    }

    public double getDiastolicAvgValue() {
        return diastolicAvgValue;
    }

    public void setDiastolicAvgValue(double diastolicAvgValue) {
        this.diastolicAvgValue = diastolicAvgValue;
    }

    public double getPulseMinValue() {
        return pulseMinValue;
    }

    public void setPulseMinValue(double pulseMinValue) {
        this.pulseMinValue = pulseMinValue;
    }

    public double getPulseMaxValue() {
        return pulseMaxValue;
    }

    public void setPulseMaxValue(double pulseMaxValue) {
        this.pulseMaxValue = pulseMaxValue;
    }

    public double getPulseAvgValue() {
        return pulseAvgValue;
    }

    public void setPulseAvgValue(double pulseAvgValue) {
        this.pulseAvgValue = pulseAvgValue;
    }

    public double getOxygenMinValue() {
        return oxygenMinValue;
    }

    public void setOxygenMinValue(double oxygenMinValue) {
        this.oxygenMinValue = oxygenMinValue;
    }

    public double getOxygenMaxValue() {
        return oxygenMaxValue;
    }

    public void setOxygenMaxValue(double oxygenMaxValue) {
        this.oxygenMaxValue = oxygenMaxValue;
    }

    public double getOxygenAvgValue() {
        return oxygenAvgValue;
    }

    public void setOxygenAvgValue(double oxygenAvgValue) {
        this.oxygenAvgValue = oxygenAvgValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getHighestValue() {
        return highestValue;
    }

    public void setHighestValue(int highestValue) {
        this.highestValue = highestValue;
    }

    public int getLowestValue() {
        return lowestValue;
    }

    public void setLowestValue(int lowestValue) {
        this.lowestValue = lowestValue;
    }
}
