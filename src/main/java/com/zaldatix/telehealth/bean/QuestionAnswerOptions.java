/*
 * Holds one answer option as three text fields: a sequence number, an item number and the item's
 * text. The accessors are plain and do no checks, and toString prints the fields in declaration
 * order.
 */
package com.zaldatix.telehealth.bean;

public class QuestionAnswerOptions
{
    /**
     * This field has the same name and type as Question.sequence_number, but nothing in this class
     * checks that the two values agree.
     */
    private String sequence_number;
    private String item_number;
    private String item_content;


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

    public String getItem_content() {
        return item_content;
    }

    public void setItem_content(String item_content) {
        this.item_content = item_content;
    }

    @Override
    public String toString() {
        return "QuestionAnswerOptions{" +
                "sequence_number='" + sequence_number + '\'' +
                ", item_number='" + item_number + '\'' +
                ", item_content='" + item_content + '\'' +
                '}';
    }
}
