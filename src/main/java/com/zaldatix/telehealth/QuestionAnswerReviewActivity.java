/*
 * Review screen that lists each question and the answer given in the current section, read from
 * the "sectiondate" preference, with an edit control on every row. Submit clears isHomeClicked,
 * opens Questions and finishes this screen. When isHomeClicked is set at creation, redirector
 * schedules a check that does the same if the review or edit screen is still on top. onPause drops
 * that pending check once this activity is no longer reported as the top one. The back key is
 * ignored.
 */
package com.zaldatix.telehealth;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldatix.telehealth.bean.QuestionAnswerReview;
import com.zaldatix.telehealth.dal.Questions_db;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuestionAnswerReviewActivity extends Titlewindow implements View.OnClickListener {

    private String TAG = "QuestionAnswerReviewActivity";

    private RecyclerView answerView;
    private Button btn_submit;
    Questions_db dbcreate1 = new Questions_db(this);
    TextView txt_questionAnswerReviewHeading;
    private Runnable runnable;
    private Handler handler;
    QuestionAnswerReviewAdapter qaAdaper;
    private GlobalClass globalClass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_answer_review);
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
        globalClass = (GlobalClass) getApplicationContext();
        answerView = (RecyclerView) findViewById(R.id.recyclerView_QAReview);
        btn_submit = (Button) findViewById(R.id.btn_qaReviewSubmit);
        txt_questionAnswerReviewHeading = (TextView) findViewById(R.id.txt_questionAnswerReviewHeading);
        btn_submit.setOnClickListener(this);
        if (globalClass.isHomeClicked) {
            redirector();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows answers changed in QuestionAnswerEditActivity when the
        // user returns.
        populateQuestionAnswerRecyclerView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Runnable task = new Runnable() {
            public void run() {
                txt_questionAnswerReviewHeading.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        // The delay gives the screen time to lay out before accessibility focus moves to the
        // heading.
        txt_questionAnswerReviewHeading.postDelayed(task, appClass.Ms_500);

    }

    @Override
    public void onBackPressed() {
    }

    private void populateQuestionAnswerRecyclerView(){
        SharedPreferences sectionShredPrefs = getSharedPreferences("sectiondate", 0);
        String sectiondate = sectionShredPrefs.getString("sectiondate", "0");

        // Uses the section timestamp, or "0" if none is stored, as the key for the stored answers.
        ArrayList<QuestionAnswerReview> qAndA = dbcreate1.fetchQuestionAnswerDetailsFromDB(sectiondate);
        qaAdaper = new QuestionAnswerReviewAdapter(this.getApplicationContext(), qAndA);
        answerView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        answerView.setLayoutManager(layoutManager);
        answerView.setAdapter(qaAdaper);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_qaReviewSubmit : {
                submitAnswersToServer();
            }
            break;
        }

    }
    
    /**
     * Submitting only moves on to Questions; it opens it with no transition and finishes this
     * screen.
     */
    private void submitAnswersToServer(){
        globalClass.isHomeClicked = false;
        startActivity(new Intent(this, Questions.class));
        overridePendingTransition(0, 0);
        finish();
    }

    // after 30 minutes, moves on if the review or edit screen is still on top
    public void redirector() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                ActivityManager activityManager = (ActivityManager) getApplicationContext()
                        .getSystemService(ACTIVITY_SERVICE);
                // getRunningTasks(1) returns the foreground task, and topActivity is the activity
                // on top of it. The redirect happens only if that is this screen or the edit
                // screen.
                List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
				ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
                if (componentInfo.getClassName().equals(
                        "com.zaldatix.telehealth.QuestionAnswerReviewActivity")||
                        componentInfo.getClassName().equals("com.zaldatix.telehealth.QuestionAnswerEditActivity")) {
                    submitAnswersToServer();
                }
            }
        };
        handler.postDelayed(runnable, 1800000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While this activity is still reported on top the check stays pending; otherwise it is
        // removed. handler is null when redirector never ran, hence the guard.
        if (((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getClassName()
                .equals("com.zaldatix.telehealth.QuestionAnswerReviewActivity")) {
        } else {
            Log.e(TAG, "**********========= remove Callbacks **********=========");
            if(handler != null){
                handler.removeCallbacks(runnable);
            }
        }
    }
}
