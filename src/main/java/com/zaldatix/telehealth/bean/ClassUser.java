/*
 * Holds patient details as text fields: id, full name, nickname, dbo, sex and type. Each of these
 * has a plain getter and setter. contractcode and session_time have setters only, so values stored
 * in them cannot be read back through this class. No method checks or converts any value.
 */
package com.zaldatix.telehealth.bean;

/**
 * Patient login details kept in the Patient table; patientId holds the numeric id as text.
 */
public class ClassUser {

    private String patientId;
    private String fullName;
    private String nickName;
    private String dbo;
    private String sex;
    private String type;
    private String contractcode;
    private String session_time;

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getDbo() {
        return dbo;
    }

    public void setDbo(String dbo) {
        this.dbo = dbo;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContractcode(String contractcode) {
        this.contractcode = contractcode;
    }

    public void setSession_time(String session_time) {
        this.session_time = session_time;
    }
}
