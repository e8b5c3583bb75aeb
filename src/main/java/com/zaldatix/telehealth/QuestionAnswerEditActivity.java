/*
 * Dialog-style screen for changing the answer to one question, given by the "Sequence_ID" extra,
 * with the previous answer given in "Item_Content". The question and its options come from
 * Questions_db, and showTree draws one button per option. Each button's id is the option's item
 * number. A tap stores the new answer. In tree mode ("question_section" = "1") a changed answer
 * leads to the next question in the tree; a placeholder response is added first if that question
 * has none in the current section, and the walk ends when no next sequence number exists. In every
 * other case the screen just closes.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.Question;
import com.zaldatix.telehealth.bean.QuestionAnswerOptions;
import com.zaldatix.telehealth.bean.QuestionAnswerReview;
import com.zaldatix.telehealth.dal.Questions_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.TestDate;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuestionAnswerEditActivity extends Activity implements View.OnClickListener{

    /**
     * Current question and its options. Both are replaced together by
     * fetchQuestionAndAnswerOptions each time the tree walk moves on.
     */
    Question question;
    ArrayList<QuestionAnswerOptions> answerOptions;

    /**
     * Sequence number of the question on screen; it moves forward during a tree walk.
     */
    String sqNumber;
    /**
     * Previous answer text. After the first change it becomes "-1", so later questions in the walk
     * count any pick as a change and the walk continues.
     */
    String itemContent;
    String previousChildSqNumber;
    /**
     * "1" switches on tree walking; it comes from the QUESTION_SP preferences and defaults to "0".
     */
    private String is_questionTree = "0";
    Questions_db dbcreate1 = new Questions_db(this);
    String TAG = "QuestionAnswerEditActivity";
    TextView tv2;
    private GlobalClass appClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar. setFinishOnTouchOutside(false) keeps a tap outside the window from closing
        // it, so the screen ends only through an answer button.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_question_answer_edit);
        appClass = (GlobalClass) getApplicationContext();
        Intent intent = getIntent();
        sqNumber = intent.getStringExtra("Sequence_ID");
        itemContent = intent.getStringExtra("Item_Content");
        Log.e(TAG, "-----------------------------sqNumber-----" + sqNumber + "---" + itemContent);
        SharedPreferences sp = getSharedPreferences(CommonUtilities.QUESTION_SP, 0);
        is_questionTree = sp.getString("question_section", "0");
        // Loading must come before showTree, which reads the question and options fields.
        fetchQuestionAndAnswerOptions();
        appClass.setRegular_alarm_count(0);
        appClass.setStart_Alarm_Count(0);
        showTree(question, answerOptions);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Runnable task = new Runnable() {

            public void run() {
                tv2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        // tv2 is assigned in showTree during onCreate, so it is set by the time this runs; the
        // delay lets the layout settle before the accessibility focus event.
        tv2.postDelayed(task, appClass.Ms_500);
    }

    @Override
    public void onBackPressed() {
    }

    private void fetchQuestionAndAnswerOptions(){
        question = dbcreate1.SelectQuestionBySequenceNumber(sqNumber);
        answerOptions = dbcreate1.SelectAnswerOptionsBySequenceNumber(sqNumber);
    }

    @Override
    public void onClick(View v) {

        // Each button's id is the option's item number, set in showTree.
        int idValue = v.getId();  // here no need to parse as the id value is integer not string
        String str_userSelectedLabel = ((Button) v).getText().toString();
        // strip the two padding spaces on each side of the button label
        str_userSelectedLabel = str_userSelectedLabel.substring(2, str_userSelectedLabel.length() - 2);

        String answerTime = "" + TestDate.getCurrentTime();

        Log.i(TAG, "------User Selected label------- " + str_userSelectedLabel+"------id----"+idValue);

        // Looks up the node pair for this option. Index 0 is the source node and index 1 the child
        // node.
        int[] nodes = dbcreate1.SelectNodeAndChildNodeNumberBySequenceNumberAndItemNumber(sqNumber,str_userSelectedLabel);
        int srcNode = nodes[0];
        int childNode = nodes[1];

        // The answer is stored before any branching, so it is saved even when the screen then
        // closes.
        dbcreate1.updateAnswerBySequnceNumber(getApplicationContext(), idValue, str_userSelectedLabel, answerTime,sqNumber
                ,srcNode,childNode,itemContent,is_questionTree);

        if (is_questionTree.equals("1")) {
            if (itemContent.equalsIgnoreCase(str_userSelectedLabel) == false) {

                itemContent = "-1";
                // The next question depends on the current question and the chosen item number. An
                // empty result means the tree has ended.
                sqNumber = dbcreate1.SelectNextSequenceNumberBySequenceNumberAndItemNumber(sqNumber,""+idValue);
                Log.i(TAG, "===============------sqNumber-------========== "+sqNumber);
                if(sqNumber.equals("")){
                    finish();
                }
                else{
                    fetchQuestionAndAnswerOptions();
                    checkAnswerIsAvailableInTable(question, answerOptions);
                }

            } else {
                // The same answer as before leaves the rest of the tree as it was, so the walk
                // stops here.
                itemContent = "-1";
                finish();
            }
        } else {
            finish();
        }

    }

    //if the question has no answer yet in the current section, insert a placeholder response for it,
    //then show the question
    private void checkAnswerIsAvailableInTable(Question question, ArrayList<QuestionAnswerOptions> answerOptions){
        // Patient id and tree number come from the first stored response of the section, so the
        // section must already hold at least one row; otherwise get(0) throws
        // IndexOutOfBoundsException. The loop checks every row for the current sequence number.
        SharedPreferences sectionShredPrefs = getSharedPreferences("sectiondate", 0);
        String sectiondate = sectionShredPrefs.getString("sectiondate", "0");

        ArrayList<QuestionAnswerReview> qAndA = dbcreate1.fetchQuestionAnswerDetailsFromDB(sectiondate);
        String patientId = qAndA.get(0).getPatientId();
        int treeNumber = qAndA.get(0).getTreeNumber();

        boolean isQuestionAnsweredAlready = false;
        for(int i = 0; i<qAndA.size(); i++){
            if(qAndA.get(i).getSequence_Number().equals(sqNumber)){
                isQuestionAnsweredAlready = true;
            }
        }
        if (!isQuestionAnsweredAlready) {
            // The reminder flag is read from the user-flow preferences, defaulting to 0, and
            // stored with the placeholder row.
            SharedPreferences sp = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0);

            int reminderFlow = sp.getInt("is_reminder_flow", 0);
            String AnswerTime = "" + TestDate.getCurrentTime();
            dbcreate1.InsertDmpUserResponse("" + patientId, question.getExplanation(), question.getSequence_number(),
                    1, AnswerTime, 101, "101",0, treeNumber,
                    "", sectiondate, reminderFlow);
        }
        showTree(question, answerOptions);
    }


    //here question is the question in the tree and answer options will have list of answer options for the corresponding question
    public void showTree(Question question, ArrayList<QuestionAnswerOptions> answerOptions) {

        // Also moves accessibility focus to the question text and records its sequence number
        // through Constants.
        final Typeface myTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/FrutigerLTStd-Roman.otf");

        tv2 = (TextView) findViewById(R.id.question_EditAnswer);
        tv2.setTypeface(myTypeface, Typeface.NORMAL);
        tv2.setText(question.getExplanation());
        tv2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        Constants.set_question_id(question.getSequence_number());

        LinearLayout linear_equaltwo = (LinearLayout) findViewById(R.id.layout_equaltwo_EditAnswer);

        // Exactly two options go into the two fixed slots of the side-by-side layout. Any other
        // count, including zero, goes into the general list, and the side-by-side layout is made
        // INVISIBLE so it keeps its space.
        if (answerOptions.size() == 2) {
            linear_equaltwo.setVisibility(View.VISIBLE);
            RelativeLayout rl_btn1 = (RelativeLayout) findViewById(R.id.button_layout1_two_EditAnswer);
            RelativeLayout rl_btn2 = (RelativeLayout) findViewById(R.id.button_layout2_two_EditAnswer);

            // showTree runs again for each question in the tree, so the buttons of the previous
            // question are removed first, from the list too.
            rl_btn1.removeAllViews();
            rl_btn2.removeAllViews();
            ((LinearLayout) findViewById(R.id.button_layout_EditAnswer)).removeAllViews();

            for (int I = 0; I < answerOptions.size(); I++)

            {

                final QuestionAnswerOptions it_node = answerOptions.get(I);
                Button btn = new Button(this);
                btn.setMinWidth(200);
                btn.setMinHeight(100);
                btn.setTextSize(22);
                btn.setLeft(30);
                btn.setPadding(100, 25, 100, 25);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                btn.setLayoutParams(params1);
                // Only Yes/No labels are upper-cased. The two spaces on each side are what onClick
                // strips off.
                if (it_node.getItem_content().equalsIgnoreCase(getResources().getString(R.string.yes)) || it_node.getItem_content().equalsIgnoreCase(getResources().getString(R.string.no)))
                    btn.setText("  " + it_node.getItem_content().toUpperCase() + "  ");
                else
                    btn.setText("  " + it_node.getItem_content() + "  ");
                // The item number must be an integer string, or parseInt throws
                // NumberFormatException.
                btn.setId(Integer.parseInt(it_node.getItem_number()));
                if (getResources().getBoolean(R.bool.isTab)) {
                    btn.setBackgroundResource(R.drawable.button_submit_shape);
                } else {
                    btn.setBackgroundResource(R.drawable.button_submit_shape);
                }
                btn.setTextColor(getResources().getColor(R.color.white));
                btn.setTypeface(myTypeface, Typeface.NORMAL);

                btn.setOnClickListener(this);

                // Only indexes 0 and 1 exist in this branch, one per slot.
                if (I == 0) {
                    rl_btn1.addView(btn);
                } else if (I == 1) {
                    rl_btn2.addView(btn);
                }

            }

        } else {

            linear_equaltwo.setVisibility(View.INVISIBLE);


            LinearLayout rl_btn = (LinearLayout) findViewById(R.id.button_layout_EditAnswer);

            rl_btn.removeAllViews();
            for (int I = 0; I < answerOptions.size(); I++) {

                final QuestionAnswerOptions it_node = answerOptions.get(I);
                Button btn = new Button(this);
                btn.setMinWidth(200);
                btn.setMinHeight(100);
                btn.setTextSize(22);
                btn.setLeft(30);
                // Smaller horizontal padding than the two-button layout, plus margins, since these
                // buttons are stacked in a list.
                btn.setPadding(50, 25, 50, 25);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.setMargins(5, 15, 0, 10);
                btn.setLayoutParams(params1);
                if (it_node.getItem_content().equalsIgnoreCase(getResources().getString(R.string.yes)) || it_node.getItem_content().equalsIgnoreCase(getResources().getString(R.string.no)))
                    btn.setText("  " + it_node.getItem_content().toUpperCase() + "  ");
                else
                    btn.setText("  " + it_node.getItem_content() + "  ");

                btn.setId(Integer.parseInt(it_node.getItem_number()));
                if (getResources().getBoolean(R.bool.isTab)) {
                    btn.setBackgroundResource(R.drawable.button_submit_shape);
                } else {
                    btn.setBackgroundResource(R.drawable.button_submit_shape);
                }
                btn.setTextColor(getResources().getColor(R.color.white));
                btn.setTypeface(myTypeface, Typeface.NORMAL);

                btn.setOnClickListener(this);

                rl_btn.addView(btn);


            }
        }

    }



}
