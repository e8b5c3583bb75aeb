package com.zaldatix.telehealth.bean;

/**
 * One state of the state spinner: the short name shown and the full name read by screen readers.
 */
public class State {

    private int stateId;
    private String stateName;
    private String fullName;

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
