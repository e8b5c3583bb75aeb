/*
 * Stores seven text values for one branch row: patient code, node and child node numbers, sequence
 * and item numbers, question id and last update date. The getters and setters accept null and do
 * no parsing. toString lists the fields in declaration order.
 */
package com.zaldatix.telehealth.bean;

public class QuestionBranch {

    private String patient_Code;
    private String node_number;
    private String sequence_number;
    private String item_number;
    /**
     * This is a String here, while QuestionAnswerReview holds childNodeNumber as an int.
     * Converting between them needs parsing, which fails on empty or non-numeric text.
     */
    private String child_node_number;
    private String last_Update_Date;
    private String question_Id;

    public String getPatient_Code() {
        return patient_Code;
    }

    public void setPatient_Code(String patient_Code) {
        this.patient_Code = patient_Code;
    }

    public String getLast_Update_Date() {
        return last_Update_Date;
    }

    public void setLast_Update_Date(String last_Update_Date) {
        this.last_Update_Date = last_Update_Date;
    }

    public String getQuestion_Id() {
        return question_Id;
    }

    public void setQuestion_Id(String question_Id) {
        this.question_Id = question_Id;
    }

    public String getNode_number() {
        return node_number;
    }

    public void setNode_number(String node_number) {
        this.node_number = node_number;
    }

    public String getSequence_number() {
        return sequence_number;
    }

    public void setSequence_number(String sequence_number) {
        this.sequence_number = sequence_number;
    }

    public String getItem_number() {
        return item_number;
    }

    public void setItem_number(String item_number) {
        this.item_number = item_number;
    }

    public String getChild_node_number() {
        return child_node_number;
    }

    public void setChild_node_number(String child_node_number) {
        this.child_node_number = child_node_number;
    }

    /**
     * The output follows the field declaration order, not the accessor order, which puts patient
     * code, update date and question id first.
     */
    @Override
    public String toString() {
        return "QuestionBranch{" +
                "patient_Code='" + patient_Code + '\'' +
                ", node_number='" + node_number + '\'' +
                ", sequence_number='" + sequence_number + '\'' +
                ", item_number='" + item_number + '\'' +
                ", child_node_number='" + child_node_number + '\'' +
                ", last_Update_Date='" + last_Update_Date + '\'' +
                ", question_Id='" + question_Id + '\'' +
                '}';
    }
}
