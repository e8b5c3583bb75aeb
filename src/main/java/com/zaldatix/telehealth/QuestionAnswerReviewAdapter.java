/*
 * RecyclerView adapter that shows one row per stored question/answer pair: the question text, the
 * answer and an edit control. Tapping edit opens QuestionAnswerEditActivity with the row's
 * sequence number and current answer. The list is held by reference and read on every bind. The
 * context is the one the review screen passes in, its application context, and it is used only to
 * start the edit screen.
 */
package com.zaldatix.telehealth;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldatix.telehealth.bean.QuestionAnswerReview;

import java.util.ArrayList;

public class QuestionAnswerReviewAdapter extends RecyclerView.Adapter<QuestionAnswerReviewAdapter.ReviewViewHolder> {

    private Context context;
    private ArrayList<QuestionAnswerReview> questionAnswerReviewsList;

    public QuestionAnswerReviewAdapter(Context context, ArrayList<QuestionAnswerReview> questionAnswerReviewsList) {
        this.context = context;
        this.questionAnswerReviewsList = questionAnswerReviewsList;
    }

    @Override
    public int getItemCount() {
        return questionAnswerReviewsList.size();
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder reviewViewHolder, int i) {
        // Declared final so the click listener captures this row's item.
        final QuestionAnswerReview questionAnswerReview = questionAnswerReviewsList.get(i);
        reviewViewHolder.txt_question.setText(questionAnswerReview.getQuestion_Message());
        reviewViewHolder.txt_answer.setText(questionAnswerReview.getItem_Content());
        reviewViewHolder.txt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuestionAnswerEditActivity.class);
                intent.putExtra("Sequence_ID", questionAnswerReview.getSequence_Number());
                // String concatenation turns a null answer into the text "null" instead of passing
                // null.
                intent.putExtra("Item_Content", "" + questionAnswerReview.getItem_Content());
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and the review screen passes its application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_answer_review_row, parent, false);
        return new ReviewViewHolder(view);
    }

    /**
     * Holds the three row views looked up once at creation, so binding only sets text and the
     * listener.
     */
    public class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView txt_question;
        TextView txt_answer;
        TextView txt_edit;
        public ReviewViewHolder(View view) {
            super(view);
            this.txt_question = (TextView) view.findViewById(R.id.txt_question);
            this.txt_answer = (TextView) view.findViewById(R.id.txt_questionAnswer);
            this.txt_edit = (TextView) view.findViewById(R.id.txt_questionEdit);
        }
    }

}
