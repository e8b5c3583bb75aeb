/*
 * Holds one question record as five text fields, each with a plain getter and setter that do no
 * checks, so any field stays null until it is set. toString prints all five in declaration order.
 */
package com.zaldatix.telehealth.bean;

public class Question {

    /**
     * Stored as text, so ordering by this field compares characters rather than numbers; for
     * example "10" sorts before "9".
     */
    private String sequence_number;
    private String guidance;
    private String explanation;
    private String kind;
    private String last_Update_Date;

    public String getLast_Update_Date() {
        return last_Update_Date;
    }

    public void setLast_Update_Date(String last_Update_Date) {
        this.last_Update_Date = last_Update_Date;
    }

    public String getSequence_number() {
        return sequence_number;
    }

    public void setSequence_number(String sequence_number) {
        this.sequence_number = sequence_number;
    }

    public String getGuidance() {
        return guidance;
    }

    public void setGuidance(String guidance) {
        this.guidance = guidance;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Each value is wrapped in single quotes, so a field that was never set prints as 'null'.
     */
    @Override
    public String toString() {
        return "Question{" +
                "sequence_number='" + sequence_number + '\'' +
                ", guidance='" + guidance + '\'' +
                ", explanation='" + explanation + '\'' +
                ", kind='" + kind + '\'' +
                ", last_Update_Date='" + last_Update_Date + '\'' +
                '}';
    }
}
