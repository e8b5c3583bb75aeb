/*
 * Stores question trees and a patient's answers to them in a local SQLite database. The Insert
 * methods fill four definition tables: the tree, questions, answer options, and branching rows
 * that link an answered option to the next node. Answers go into the user response table, where
 * Status 0 marks the rows still being worked on and the lookups read these.
 * updateToQuestionToServer sets Status 1 on every row, and those rows can later be pruned. Each
 * method calls open(), which replaces the helper and connection, and most close it again, so the
 * fields dbQuestion, mDbHelper and cursorQuestions are overwritten by every call on an instance.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zaldatix.telehealth.bean.Question;
import com.zaldatix.telehealth.bean.QuestionAnswerOptions;
import com.zaldatix.telehealth.bean.QuestionAnswerReview;
import com.zaldatix.telehealth.util.Util;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Questions_db {

    /**
     * File name of the SQLite database; each DatabaseHelper created by open() points at this file.
     */
    public final static String dbName = "OTPC_Questions_v2.db";

    public final static String dmp_Table = "Droid_DMP_Name";
    public final static String qs_Table = "Droid_DMP_Questions";
    public final static String rs_Table = "Droid_DMP_Answers";
    public final static String br_Table = "Droid_DMP_Branching";
    /**
     * Holds one row per asked question and section; its column order is relied on by index in
     * deleteUploadedQuestions and in both fetch methods.
     */
    public final static String uesr_response_table = "Droid_DMP_User_Response";

    private final Context mCtx;

    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run once on devices holding an older
     * file.
     */
    private static int DATABASE_VERSION = 2;
    private SQLiteDatabase dbQuestion;
    private DatabaseHelper mDbHelper;
    /**
     * Public and reused by every query method, so a cursor handed out by one call is replaced in
     * this field by the next call.
     */
    public Cursor cursorQuestions;

    /**
     * Empties the four definition tables but keeps the user response table, so saved answers
     * remain when the definitions are reloaded.
     */
    public void Cleartable() {

        try {
            open();
            dbQuestion.delete(dmp_Table, null, null);
            dbQuestion.delete(qs_Table, null, null);
            dbQuestion.delete(rs_Table, null, null);
            dbQuestion.delete(br_Table, null, null);
        } catch (SQLException e) {
        }
        closeopendbConnection();
    }

    /**
     * Deletes only rows with Status 1, which updateToQuestionToServer sets; rows with Status 0
     * stay.
     */
    public void Cleartableresponse() {
        try {
            open();
            dbQuestion.delete(uesr_response_table, "Status = 1", null);
            closeopendbConnection();
        } catch (SQLException e) {
        }
    }

    /**
     * Always builds a fresh helper and writable database, so every public method begins from a
     * newly opened connection.
     */
    public Questions_db open() throws SQLException {
        // Ensures a helper exists before the closeopendbConnection call below, which calls close
        // on mDbHelper and would fail on the first open otherwise.
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx);
        }
        closeopendbConnection();
        mDbHelper = new DatabaseHelper(mCtx);
        dbQuestion = mDbHelper.getWritableDatabase();
        return this;
    }

    public Questions_db(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Creates the schema on first use and upgrades it when DATABASE_VERSION changes.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        String CREATE_DMP_User_Respons_TABLE;

        public DatabaseHelper(Context context) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        /**
         * IF NOT EXISTS makes each statement a no-op for tables that already exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dmp_Table
                    + "(Patient_Id int,Question_Id int,Question_Name TEXT,Top_Node  int)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + qs_Table
                    + "(Sequence_Number int,Explanation TEXT,Guidance TEXT,Kind  int,Last_Update_Date TEXT)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + rs_Table
                    + "(Sequence_Number int,Item_Number int,Item_Content TEXT)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + br_Table
                    + "(Patient_Code int,Node_Number TEXT,Child_Node_Number TEXT,"
                    + "Sequence_Number  int,Item_Number int,Last_Update_Date TEXT,Question_Id int)");

            // Column positions here matter: Patient_Id is index 0, sectionDate index 10,
            // Node_Number 12 and Child_Node_Number 13, as read by index elsewhere in this class.
            CREATE_DMP_User_Respons_TABLE = "CREATE TABLE IF NOT EXISTS "
                    + uesr_response_table
                    + "(Patient_Id TEXT,Question_Message TEXT,Sequence_Number TEXT,Node_Type  int,"
                    + "Measure_Date TEXT,Item_Number int,Item_Content Text,"
                    + "Status int,treeNumber int, TreeName TEXT, sectionDate TEXT, ir_is_reminder int"
                    + ",Node_Number int,Child_Node_Number int)";
            db.execSQL(CREATE_DMP_User_Respons_TABLE);
        }

        /**
         * Only the user response table is dropped and rebuilt, so its saved rows are lost on
         * upgrade while the definition tables keep their data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Recreate the user response table with the current columns.
            db.execSQL("DROP TABLE IF EXISTS " + uesr_response_table);

            // Must stay identical to the statement in onCreate so upgraded and fresh installs have
            // the same column order.
            CREATE_DMP_User_Respons_TABLE = "CREATE TABLE IF NOT EXISTS "
                    + uesr_response_table
                    + "(Patient_Id TEXT,Question_Message TEXT,Sequence_Number TEXT,Node_Type  int,"
                    + "Measure_Date TEXT,Item_Number int,Item_Content Text,"
                    + "Status int,treeNumber int, TreeName TEXT, sectionDate TEXT, ir_is_reminder int"
                    + ",Node_Number int,Child_Node_Number int)";
            db.execSQL(CREATE_DMP_User_Respons_TABLE);
        }

    }

    /**
     * Closes the database held by the current helper; open() must have run first because that is
     * where mDbHelper is created.
     */
    public void closeopendbConnection() {
        mDbHelper.close();
    }

    public void InsertDmp(int Patient_Id, int Question_Id, String Question_Name,
                          int Top_Node) {
        try {
            open();

        } catch (SQLException e) {
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("Patient_Id", Patient_Id);
        initialValues.put("Question_Id", Question_Id);
        initialValues.put("Question_Name", Question_Name);
        initialValues.put("Top_Node", Top_Node);
        dbQuestion.insert(dmp_Table, null, initialValues);
        closeopendbConnection();
    }

    public void InsertDmpQuestion(int Sequence_Number, String Explanation,
                                  String Guidance, int Kind, String Last_Update_Date) {
        try {
            open();
        } catch (SQLException e) {
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("Sequence_Number", Sequence_Number);
        initialValues.put("Explanation", Explanation);
        initialValues.put("Guidance", Guidance);
        initialValues.put("Kind", Kind);
        initialValues.put("Last_Update_Date", Last_Update_Date);
        dbQuestion.insert(qs_Table, null, initialValues);
        closeopendbConnection();
    }

    public void InsertDmpAnswers(int Sequence_Number, int Item_Number,
                                 String Item_Content) {
        try {
            open();
        } catch (SQLException e) {
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("Sequence_Number", Sequence_Number);
        initialValues.put("Item_Number", Item_Number);
        initialValues.put("Item_Content", Item_Content);
        dbQuestion.insert(rs_Table, null, initialValues);
        closeopendbConnection();
    }

    public void InsertDmpBranching(int Patient_Code, String Node_Number,
                                   String Child_Node_Number, int Sequence_Number, int Item_Number,
                                   String Last_Update_Date, int questionId) {
        try {
            open();
        } catch (SQLException e) {
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("Patient_Code", Patient_Code);
        initialValues.put("Node_Number", Node_Number);
        initialValues.put("Child_Node_Number", Child_Node_Number);
        initialValues.put("Sequence_Number", Sequence_Number);
        initialValues.put("Item_Number", Item_Number);
        initialValues.put("Last_Update_Date", Last_Update_Date);
        initialValues.put("Question_Id", questionId);
        Log.e("+++++++++++", "+++++++++++++++" + initialValues.toString());
        dbQuestion.insert(br_Table, null, initialValues);
        closeopendbConnection();
    }

    /**
     * Adds a new answer row for one question in a section; Status and the other caller values are
     * stored as given.
     */
    public void InsertDmpUserResponse(String Patient_Id,
                                      String Question_Message, String Sequence_Number, int Node_Type,
                                      String Measure_Date, int Item_Number, String Item_Content,
                                      int status, int treeNo, String treeName,
                                      String mySectionDate, int IrIsReminder) {
        try {
            open();
        } catch (SQLException e) {
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("Patient_Id", Patient_Id);
        initialValues.put("Question_Message", Question_Message);
        initialValues.put("Sequence_Number", Sequence_Number);
        initialValues.put("Node_Type", Node_Type);
        initialValues.put("Measure_Date", Measure_Date);
        initialValues.put("Item_Number", Item_Number);
        initialValues.put("Item_Content", Item_Content);
        initialValues.put("Status", status);
        initialValues.put("treeNumber", treeNo);
        initialValues.put("TreeName", treeName);
        initialValues.put("sectionDate", mySectionDate);
        initialValues.put("ir_is_reminder", IrIsReminder);
        // Starts both node columns at -1 so updateAnswerBySequnceNumber can tell that no branch
        // was recorded yet and skip the cascade delete.
        initialValues.put("Node_Number",-1);
        initialValues.put("Child_Node_Number",-1);

        Log.e("@@@@@@@@@@@@@@@@", "sequence----->" + initialValues.toString());

        dbQuestion.insert(uesr_response_table, null, initialValues);
        closeopendbConnection();
    }

    /**
     * Marks every row of the section as Status 0, then writes the answer into rows with the given
     * Sequence_Number.
     */
    public void updateToQuestionAnswerResponse(Context context,
                                               int Item_Number, String Item_Content, String Measure_Date,
                                               int node_type, String Patient_Id, String Sequence_Number,
                                               String mySectionDate, int mytreeNumber, int NodeNumber) {
        String Query = null;
        try {
            open();
            Query = "UPDATE  " + uesr_response_table + " Set  Status=0 where " +
                    "sectionDate=?";
            dbQuestion.execSQL(Query, new Object[]{mySectionDate});
            // Numbers are concatenated into the SQL while the text values are bound. The WHERE
            // clause filters on Sequence_Number alone, so matching rows in other sections change
            // too.
            Query = "UPDATE  " + uesr_response_table + " Set Item_Number="
                    + Item_Number + ",Measure_Date=?,Item_Content="
                    + "?,Node_Number=" + mytreeNumber + ",Child_Node_Number=" + NodeNumber
                    + " WHERE Sequence_Number=?";
            dbQuestion.execSQL(Query, new Object[]{Measure_Date, Item_Content, Sequence_Number});
        } catch (SQLException e) {

        }

        closeopendbConnection();
        // Runs after the connection is closed because deleteUploadedQuestions opens its own.
        deleteUploadedQuestions(context);
    }

    /**
     * Sets Status 1 on every row of the response table with no filter, which makes all of them
     * candidates for Cleartableresponse and deleteUploadedQuestions.
     */
    public void updateToQuestionToServer() {
        String Query = null;
        try {
            open();
            Query = "UPDATE  " + uesr_response_table + " Set Status=1";
            dbQuestion.execSQL(Query);
        } catch (SQLException e) {

        }
        closeopendbConnection();
    }

    /**
     * Returns an open cursor over the whole tree table; the connection is left open and the caller
     * must close the cursor.
     */
    public Cursor SelectDMP() {
        try {
            open();

        } catch (SQLException e) {
        }
        cursorQuestions = dbQuestion.query(dmp_Table, null, null, null, null,
                null, null);
        return cursorQuestions;
    }

    /**
     * Runs the caller's SQL text as given, with no bound arguments, and returns its cursor with
     * the connection still open.
     */
    public Cursor SelectDBValues(String SelectQuery) {
        try {
            open();

            cursorQuestions = dbQuestion.rawQuery(SelectQuery, null);

            return cursorQuestions;
        } catch (SQLException e) {
            return null;
        }

    }

    /**
     * Returns all answer options without closing the connection; the caller owns the cursor.
     */
    public Cursor SelectResponse() {

        try {
            open();

        } catch (SQLException e) {
        }
        cursorQuestions = dbQuestion.query(rs_Table, null, null, null, null,
                null, null);
        return cursorQuestions;
    }

    /**
     * Returns all branching rows, also leaving the connection open for the caller.
     */
    public Cursor SelectBranch() {

        try {
            open();

        } catch (SQLException e) {
        }
        cursorQuestions = dbQuestion.query(br_Table, null, null, null, null,
                null, null);
        return cursorQuestions;
    }

    /**
     * Looks up an option's Item_Number by its text within one question; returns -1 when nothing
     * matches.
     */
    public int SelectItemNumber(String Item_Content, String Sequence_Number) {

        try {
            open();

        } catch (SQLException e) {
        }
        int ItemNumber = -1;
        // LIKE treats % and _ in Item_Content as wildcards, so one text can match several options.
        cursorQuestions = dbQuestion.rawQuery(
                "SELECT Item_Number  FROM " + rs_Table
                        + " where Item_Content like ?  and Sequence_Number=?",
                new String[]{Item_Content, Sequence_Number});
        if (cursorQuestions.getCount() > 0) {

            if (cursorQuestions.moveToFirst()) {
                // Keeps overwriting the result, so the last matching row wins: rows with items 1
                // and 3 give 3.
                do {
                    ItemNumber = cursorQuestions.getInt(cursorQuestions
                            .getColumnIndex("Item_Number"));

                } while (cursorQuestions.moveToNext());
            }
        }
        cursorQuestions.close();
        // Closes only the database, not the helper; the next open() closes the helper.
        dbQuestion.close();
        return ItemNumber;
    }

    /**
     * Returns the Question_Name of the last row in the tree table, or an empty string when the
     * table is empty.
     */
    public String SelectQuestainName() {

        try {
            open();

        } catch (SQLException e) {
        }
        String QuestionName = "";
        cursorQuestions = dbQuestion.rawQuery(
                "SELECT Question_Name  FROM " + dmp_Table, null);
        if (cursorQuestions.getCount() > 0) {

            if (cursorQuestions.moveToFirst()) {
                do {
                    QuestionName = cursorQuestions.getString(cursorQuestions
                            .getColumnIndex("Question_Name"));

                } while (cursorQuestions.moveToNext());
            }
        }
        cursorQuestions.close();
        dbQuestion.close();
        closeopendbConnection();
        return QuestionName;
    }

    /**
     * Prunes response rows with a nonzero Status whose sectionDate lies more than two days from
     * the patient's current time.
     */
    public void deleteUploadedQuestions(Context context) {
        try {
            open();
            // Status 0 rows are never read here, so responses still being worked on are kept
            // whatever their age.
            String selectQuery = "SELECT * FROM "
                    + uesr_response_table
                    + " where Status!=0";
            Cursor cursor = dbQuestion.rawQuery(selectQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Index 10 is sectionDate in the table's column order.
                    String tempSectionDate = cursor.getString(10);
                    try {
                        String healthDate = Util.get_patient_time_zone_time(context);
                        // hh with aa is a 12-hour clock, so sectionDate must carry the AM/PM
                        // marker; a row whose text does not parse is skipped by the catch below.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
                        Date myDate = dateFormat.parse(tempSectionDate);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(myDate);
                        Date currentDate = dateFormat.parse(healthDate);
                        Calendar currentCal = Calendar.getInstance();
                        currentCal.setTime(currentDate);
                        // Both dates are parsed with the same pattern, so the difference compares
                        // them in one clock.
                        long diff = currentCal.getTimeInMillis() - cal.getTimeInMillis();
                        // Uploaded responses older than two days are removed.
                        if (java.lang.Math.abs(diff) > 2 * 24 * 60 * 60 * 1000) {
                            String deleteQuery = "DELETE FROM "
                                    + uesr_response_table
                                    + " where Status!=0 and sectionDate=?";
                            // Deletes every nonzero-Status row sharing this sectionDate, not only
                            // the row under the cursor.
                            dbQuestion.execSQL(deleteQuery, new Object[]{tempSectionDate});
                        }
                    } catch (ParseException e) {
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            dbQuestion.close();
            closeopendbConnection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a Question for the first row with this Sequence_Number; when none exists, the
     * Question is new and nothing is set on it.
     */
    public Question SelectQuestionBySequenceNumber(String sequence_number) {
        try {
            open();
        } catch (SQLException e) {
        }

        cursorQuestions = dbQuestion.query(qs_Table, new String[]{
                        "Sequence_Number", "Explanation", "Guidance", "Kind", "Last_Update_Date"}, "Sequence_Number=?",
                new String[]{sequence_number}, null, null, null, null);

        Question question = new Question();
        if (cursorQuestions.getCount() > 0) {

            if (cursorQuestions.moveToFirst()) {
                question.setSequence_number(cursorQuestions.getInt(0) + "");
                question.setExplanation(cursorQuestions.getString(1));
                // Concatenating a NULL Guidance with "" produces the text "null".
                question.setGuidance(cursorQuestions.getString(2) + "");
                question.setKind(cursorQuestions.getInt(3) + "");
                question.setLast_Update_Date(cursorQuestions.getString(4));
            }
        }
        cursorQuestions.close();
        dbQuestion.close();
        closeopendbConnection();
        return question;
    }

    /**
     * Builds one QuestionAnswerOptions per option of the question, in cursor order; returns an
     * empty list when the question has no options.
     */
    public ArrayList<QuestionAnswerOptions> SelectAnswerOptionsBySequenceNumber(String sequence_number) {
        try {
            open();
        } catch (SQLException e) {
        }

        ArrayList<QuestionAnswerOptions> optionsList = new ArrayList<QuestionAnswerOptions>();
        cursorQuestions = dbQuestion.query(rs_Table, new String[]{
                        "Sequence_Number", "Item_Number", "Item_Content"}, "Sequence_Number=?",
                new String[]{sequence_number}, null, null, null, null);

        if (cursorQuestions.getCount() > 0) {

            if (cursorQuestions.moveToFirst()) {
                do {
                    QuestionAnswerOptions answerOptions = new QuestionAnswerOptions();
                    answerOptions.setSequence_number(cursorQuestions.getInt(0) + "");
                    answerOptions.setItem_number(cursorQuestions.getInt(1) + "");
                    answerOptions.setItem_content(cursorQuestions.getString(2));
                    optionsList.add(answerOptions);
                } while (cursorQuestions.moveToNext());
            }
        }
        cursorQuestions.close();
        dbQuestion.close();
        closeopendbConnection();
        return optionsList;
    }

    /**
     * Follows a branch in two steps. The branching row for (sequence, item) gives the child node,
     * and the branching row whose Node_Number equals that child gives the next question's
     * Sequence_Number.
     */
    public String SelectNextSequenceNumberBySequenceNumberAndItemNumber(String sequence_number, String item_number) {
        // Stays empty when either lookup finds no row.
        String nextSequenceNumber = "";
        try {
            open();
            QuestionAnswerReview answerReview = new QuestionAnswerReview();
            String child_node_number = null;
            cursorQuestions = dbQuestion.query(br_Table,

                    new String[]{

                            "Child_Node_Number"}, "Sequence_Number=? AND Item_Number=?",

                    new String[]{sequence_number, item_number}, null, null, null, null);

            if (cursorQuestions.getCount() > 0) {

                if (cursorQuestions.moveToFirst()) {

                    // Read as int and turned back into text, so a value such as "012" is looked up
                    // as "12".
                    child_node_number = cursorQuestions.getInt(0) + "";


                }
            }
            cursorQuestions.close();
            // Example: answering question 5 with item 2 finds child 12; the row with Node_Number
            // 12 holds Sequence_Number 7, so "7" is returned.
            cursorQuestions = dbQuestion.query(br_Table, new

                            String[]{

                            "Sequence_Number"}, "Node_Number=?",

                    new String[]{child_node_number}, null, null, null, null);

            if (cursorQuestions.getCount() > 0) {

                if (cursorQuestions.moveToFirst()) {

                    nextSequenceNumber = cursorQuestions.getInt(0) + "";

                }
            }
            cursorQuestions.close();
            dbQuestion.close();
            closeopendbConnection();
        } catch (SQLException e) {
        }
        return nextSequenceNumber;
    }

    /**
     * Returns {node, child} for the branching row reached by answering a question with the given
     * option text; both entries stay 0 when no row is found.
     */
    public int[] SelectNodeAndChildNodeNumberBySequenceNumberAndItemNumber(String sequence_number, String item_content) {

        int[] nodeAndChildIds = new int[2];

        try {
            open();

            // Matches the option text exactly across all questions' options, not only this
            // sequence's, and takes the first match.
            cursorQuestions = dbQuestion.query(rs_Table,

                    new String[]{

                            "Item_Number"}, "Item_Content=?",

                    new String[]{item_content}, null, null, null, null);

            String item_number = "";
            if (cursorQuestions.getCount() > 0) {

                if (cursorQuestions.moveToFirst()) {

                    item_number = cursorQuestions.getInt(0) + "";

                }
            }
            cursorQuestions.close();
            // If no option matched, item_number is empty and this lookup finds no row, so the
            // array stays {0, 0}.
            cursorQuestions = dbQuestion.query(br_Table, new

                            String[]{

                            "Node_Number", "Child_Node_Number"}, "Sequence_Number=? AND Item_Number=?",

                    new String[]{sequence_number, item_number}, null, null, null, null);

            if (cursorQuestions.getCount() > 0) {

                if (cursorQuestions.moveToFirst()) {

                    nodeAndChildIds[0] = cursorQuestions.getInt(0);
                    nodeAndChildIds[1] = cursorQuestions.getInt(1);

                }
            }
            cursorQuestions.close();
            dbQuestion.close();
            closeopendbConnection();
        } catch (SQLException e) {
        }
        return nodeAndChildIds;
    }

    /**
     * Rewrites the stored answer for a question. When editing changes the answer, the saved
     * answers of the branch below the old choice are removed first. editFlag must not be null.
     */
    public void updateAnswerBySequnceNumber(Context context, int item_number, String item_content, String measure_date, String sequence_number, int design_node_number, int design_child_node_number, String oldItem, String  editFlag) {

        try {
            open();
            if(editFlag.equals("1")){
                cursorQuestions = dbQuestion.query(uesr_response_table,

                        new String[]{

                                "Child_Node_Number"}, "Sequence_Number=?",

                        new String[]{sequence_number}, null, null, null, null);
                if (cursorQuestions.getCount() > 0) {

                    if (cursorQuestions.moveToFirst()) {

                        int child_node_number = cursorQuestions.getInt(0);
                        // Compares old and new text ignoring case, so changing only the case keeps
                        // the branch. A child of -1 means no branch was recorded yet.
                        if (!oldItem.equalsIgnoreCase(item_content) && child_node_number != -1) {
                            deleteAnswerFromAnswerTable(child_node_number);
                        }

                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put("Item_Number", item_number);
            values.put("Measure_Date", measure_date);
            values.put("Item_Content", item_content);
            values.put("Node_Number", design_node_number);
            values.put("Child_Node_Number", design_child_node_number);
            // Updates every response row with this Sequence_Number, regardless of section or
            // Status.
            dbQuestion.update(uesr_response_table, values, "Sequence_Number=?", new String[]{sequence_number});
        } catch (SQLException e) {
        }
        // The field may still hold a cursor from an earlier call when editFlag is not "1".
        if (cursorQuestions != null) {
            cursorQuestions.close();
        }
        dbQuestion.close();
        closeopendbConnection();
        deleteUploadedQuestions(context);
    }

    // Removes the stored answers of the given node and, recursively, of the nodes below it.
    private void deleteAnswerFromAnswerTable(int childNodeId) {
        String selectQuery = "SELECT Child_Node_Number from "+uesr_response_table+" where Node_Number="+childNodeId;
        Cursor childCursor = dbQuestion.rawQuery(selectQuery, null);
        int grandChildId = 0;
        if (childCursor.getCount() > 0) {
            if (childCursor.moveToFirst()) {
                grandChildId = childCursor.getInt(0);
            }
        }
        childCursor.close();
        dbQuestion.delete(uesr_response_table,"Node_Number ="+childNodeId,null);
        if(grandChildId!= 0){
            deleteAnswerFromAnswerTable(grandChildId);
        }
    }

    /**
     * Returns every Status 0 row of one section, in cursor order; the list is empty when none
     * exist.
     */
    public ArrayList<QuestionAnswerReview> fetchQuestionAnswerDetailsFromDB(String sectionDate)
    {
        String selectQuery = "Select * from "+uesr_response_table+" a where a.Status=0 AND a.sectionDate=?";
        try
        {
            open();
            cursorQuestions = dbQuestion.rawQuery(selectQuery,new String[]{sectionDate});
        }catch(SQLException e){

        }
        QuestionAnswerReview review = null;
        ArrayList<QuestionAnswerReview> listArray = new ArrayList<>();
        // A new cursor starts before the first row, so moveToNext visits every row from the first
        // one.
        while (cursorQuestions.moveToNext())
        {
            review = new QuestionAnswerReview();
            // Indices follow the create statement: 0 Patient_Id through 13 Child_Node_Number.
            review.setPatientId(cursorQuestions.getString(0));
            review.setQuestion_Message(cursorQuestions.getString(1));
            review.setSequence_Number(cursorQuestions.getString(2));
            review.setNode_Type(cursorQuestions.getInt(3));
            review.setMeasure_Date(cursorQuestions.getString(4));
            review.setItem_Number(cursorQuestions.getInt(5));
            review.setItem_Content(cursorQuestions.getString(6));
            review.setStatus(cursorQuestions.getInt(7));
            review.setTreeNumber(cursorQuestions.getInt(8));
            review.setTreeName(cursorQuestions.getString(9));
            review.setSectionDate(cursorQuestions.getString(10));
            review.setIr_is_reminder(cursorQuestions.getInt(11));
            review.setNodeNumber(cursorQuestions.getInt(12));
            review.setChildNodeNumber(cursorQuestions.getInt(13));
            Log.e("++++++++","++++++++++"+review.toString());
            listArray.add(review);
        }
        cursorQuestions.close();
        dbQuestion.close();
        closeopendbConnection();
        return  listArray;
    }

    /**
     * Returns the first Status 0 row for this Sequence_Number from any section, or null when none
     * exists.
     */
    public QuestionAnswerReview fetchQuestionAnswerDetailsBySequenceID(String sequence_id){

        QuestionAnswerReview review = null;
        try {
            open();
            String selectQuery = "Select * from "+uesr_response_table+" a where a.Status=0 AND a.Sequence_Number=?";
            cursorQuestions = dbQuestion.rawQuery(selectQuery,new String[]{sequence_id});
            if(cursorQuestions.getCount()>0){
                if(cursorQuestions.moveToFirst()){
                    review = new QuestionAnswerReview();
                    // Copies columns 0 to 11 only; the node columns 12 and 13 are not read into
                    // the result.
                    review.setPatientId(cursorQuestions.getString(0));
                    review.setQuestion_Message(cursorQuestions.getString(1));
                    review.setSequence_Number(cursorQuestions.getString(2));
                    review.setNode_Type(cursorQuestions.getInt(3));
                    review.setMeasure_Date(cursorQuestions.getString(4));
                    review.setItem_Number(cursorQuestions.getInt(5));
                    review.setItem_Content(cursorQuestions.getString(6));
                    review.setStatus(cursorQuestions.getInt(7));
                    review.setTreeNumber(cursorQuestions.getInt(8));
                    review.setTreeName(cursorQuestions.getString(9));
                    review.setSectionDate(cursorQuestions.getString(10));
                    review.setIr_is_reminder(cursorQuestions.getInt(11));
                    Log.e("++++++++","++++++++++"+review.toString());
                }
            }
            cursorQuestions.close();
            dbQuestion.close();
            closeopendbConnection();
            return  review;
        }catch(SQLException e){

        }
        return  review;
    }

}
