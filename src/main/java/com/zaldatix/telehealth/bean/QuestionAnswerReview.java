/*
 * Carries one reviewed answer: the patient, the question text and sequence number, the chosen item
 * number and its content, plus status, tree, section, reminder and node numbers. The fields have
 * no access modifier, so classes in the same package can read and write them directly as well as
 * through the accessors. Int fields start at 0 and String fields at null until set. toString
 * prints all fourteen fields in declaration order.
 */
package com.zaldatix.telehealth.bean;

public class QuestionAnswerReview {

    String patientId;
    String question_Message;
    String sequence_Number;
    int node_Type;
    String measure_Date;
    /**
     * This is an int here but a String in QuestionAnswerOptions and QuestionBranch. Copying a
     * value between these beans needs Integer.parseInt or String.valueOf, and parseInt throws
     * NumberFormatException on empty or non-numeric text.
     */
    int item_Number;
    String item_Content;
    /**
     * This stays 0 until setStatus is called, so an unset review cannot be told apart from one
     * explicitly given status 0.
     */
    int status;
    int treeNumber;
    String treeName;
    String sectionDate;
    int ir_is_reminder;
    /**
     * nodeNumber and childNodeNumber are ints, while QuestionBranch keeps node_number and
     * child_node_number as strings.
     */
    int nodeNumber;
    int childNodeNumber;

    public int getNodeNumber()
    {
        return nodeNumber;
    }

    public void setNodeNumber(int i)
    {
        nodeNumber = i;
    }

    public int getChildNodeNumber()
    {
        return childNodeNumber;
    }
    public void setChildNodeNumber(int i){
        childNodeNumber = i;
    }




    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getQuestion_Message() {
        return question_Message;
    }

    public void setQuestion_Message(String question_Message) {
        this.question_Message = question_Message;
    }

    public String getSequence_Number() {
        return sequence_Number;
    }

    public void setSequence_Number(String sequence_Number) {
        this.sequence_Number = sequence_Number;
    }

    public int getNode_Type() {
        return node_Type;
    }

    public void setNode_Type(int node_Type) {
        this.node_Type = node_Type;
    }

    public String getMeasure_Date() {
        return measure_Date;
    }

    public void setMeasure_Date(String measure_Date) {
        this.measure_Date = measure_Date;
    }

    public int getItem_Number() {
        return item_Number;
    }

    public void setItem_Number(int item_Number) {
        this.item_Number = item_Number;
    }

    public String getItem_Content() {
        return item_Content;
    }

    public void setItem_Content(String item_Content) {
        this.item_Content = item_Content;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTreeNumber()
    {
        return treeNumber;
    }

    public void setTreeNumber(int i)
    {
        treeNumber = i;
    }

    public String getTreeName()
    {
        return treeName;
    }

    public void setTreeName(String str)
    {
        treeName = str;
    }

    public String getSectionDate()
    {
        return sectionDate;
    }

    public void setSectionDate(String str)
    {
        sectionDate = str;
    }

    public int getIr_is_reminder()
    {
        return ir_is_reminder;
    }

    public void setIr_is_reminder(int i)
    {
        ir_is_reminder = i;
    }

    /**
     * Numeric fields print without quotes and strings print in quotes. An unset string therefore
     * reads 'null', and an unset int reads 0.
     */
    @Override
    public String toString()
    {
        return "QuestionAnswerReview{" +
                "patientId='" + patientId + '\'' +
                ", question_Message='" + question_Message + '\'' +
                ", sequence_Number='" + sequence_Number + '\'' +
                ", node_Type=" + node_Type +
                ", measure_Date='" + measure_Date + '\'' +
                ", item_Number=" + item_Number +
                ", item_Content='" + item_Content + '\'' +
                ", status=" + status +
                ", treeNumber=" + treeNumber +
                ", treeName='" + treeName + '\'' +
                ", sectionDate='" + sectionDate + '\'' +
                ", ir_is_reminder=" + ir_is_reminder +
                ", nodeNumber=" + nodeNumber +
                ", childNodeNumber=" + childNodeNumber +
                '}';
    }
}
