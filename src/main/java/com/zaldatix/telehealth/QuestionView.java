/*
 * Runs one questionnaire as a branching tree stored in the local database. starting() loads the
 * tree list once, fetches the top node with getNode and draws it with showTree. showTree builds
 * one button per answer and gives each button the child node number its answer leads to as its
 * view id. onClick acts on that id: a positive id records the answer, loads the child node and
 * pushes it on nodeList; a negative id pops nodeList to show the previous node; 0 records the last
 * answer, saves the session and opens the review screen. loadTreeList must fill topNodeNo and
 * treeList before showTree reads them.
 */
package com.zaldatix.telehealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassQuestion;
import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Question_Check_db;
import com.zaldatix.telehealth.dal.Questions_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Answer buttons report to onClick through the View.OnClickListener side, and onInit also leads
 * into starting().
 */
public class QuestionView extends Titlewindow implements View.OnClickListener,
		TextToSpeech.OnInitListener {
	/**
	 * Database helpers made against this activity; getNode, loadTreeList and showTree close the
	 * questions connection after each use.
	 */
	MeasureType_db dbsensor1 = new MeasureType_db(QuestionView.this);
	Questions_db dbcreate1 = new Questions_db(QuestionView.this);
	Question_Check_db dbQuestion_Check=new Question_Check_db(QuestionView.this);
	TextView tv2;
	/**
	 * History of the nodes shown, oldest first; the last entry is the node on screen, and the back
	 * path pops it.
	 */
	private Vector<Node> nodeList = new Vector<Node>();

	private String TAG = "QuestionView Sierra";
	private ProgressDialog progressDialog = null;
	/**
	 * Tree id and top node number taken from the first row of loadTreeList; treeNo is reused for
	 * every later getNode call.
	 */
	private int treeNo = 0;
	private String nodeNo = "";
	
	/**
	 * Read once in onCreate from the user flow preferences and passed to every response insert.
	 */
	int ir_is_reminder  = 0;

	/**
	 * Parallel arrays, one entry per row of SelectDMP; only index 0 is used for the tree shown.
	 */
	int[] treeList = null;
	String[] treeName = null;

	String[] topNodeNo = null;

	/**
	 * Null until the first load, so starting() can tell a first start from a redraw.
	 */
	Node currentNode = null;

	/**
	 * Passed to the response inserts; it starts at 1 and drops to 0 in the reminder flow or after
	 * showTree's first insert.
	 */
	public int page_load = 1;
	int patientId = 0;
	boolean firstTime = true;
	/**
	 * Raised on each forward step and lowered on each back step.
	 */
	private int count = 0;
	/**
	 * Both this callback and onStart call starting(); once currentNode is set, a second call only
	 * redraws the node.
	 */
	public void onInit(int status) {
		starting();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_view);
		this.getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));
		appClass.isSupportEnable = true;
		// A stored value of 1 marks the reminder flow; with no stored value it is 0.
		ir_is_reminder = (this.getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE)).getInt("is_reminder_flow", 0);
		
	 firstTime = false;
		dbsensor1.updateStatus(101);
	}

	/**
	 * Sends focus to the question text 500 ms after each resume, from a single-thread
	 * executor that ends once the event is sent. tv2 is assigned in showTree.
	 */
	protected void onPostResume() {
		super.onPostResume();
		Runnable runnable = new Runnable() {
		    public void run() {
		    	tv2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		    }
		  };
		  ScheduledExecutorService worker =  Executors.newSingleThreadScheduledExecutor();
		  worker.schedule(runnable, 500L, TimeUnit.MILLISECONDS);
		  worker.shutdown();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first call loads the trees and shows the top node of the first tree, or a blocking
	 * dialog when no tree is found. Later calls redraw currentNode.
	 */
	protected void starting() {

		Log.i(TAG, "ON  starting .........");
		if (currentNode == null) {
			loadTreeList();
			// An empty result from SelectDMP gives zero-length arrays, which leads to the
			// no-questions dialog.
			if (topNodeNo.length > 0) {
				nodeNo = topNodeNo[0];
				treeNo = treeList[0];
				currentNode = getNode(treeNo, nodeNo);
				// The top node seeds the history, so the back path never pops below it.
				nodeList.add(currentNode);
				showTree(currentNode);
			} else {
				createCancelProgressDialog(
						getString(R.string.noquestionmessage),
						getString(R.string.noquestionforthistime));
			}
		} else {
			showTree(currentNode);
		}

	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out: it finishes this screen and opens
	 * the Questions activity.
	 */
	private void createCancelProgressDialog(String title, String message) {
		progressDialog = new ProgressDialog(QuestionView.this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						QuestionView.this.finish();
						Intent iQuestionsList = new Intent(QuestionView.this, Questions.class);
						startActivity(iQuestionsList);
					}
				});
		progressDialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onStart() {
		super.onStart();
		starting();
	}

	/**
	 * Builds a Node from two queries. The first joins branching and question rows for the tree and
	 * node; the second lists that node's answer texts in item order. node_number is pasted into
	 * the SQL unquoted, so it must be numeric text.
	 */
	public Node getNode(int question_id, String node_number) {

		String selQuery1 = "select  a.Sequence_Number, b.kind, b.Explanation, b.Guidance, a.Child_node_Number from "
				+ "Droid_DMP_Branching a,Droid_DMP_Questions b where "
				+ "a.Question_Id="
				+ question_id
				+ " and a.Node_Number ="
				+ node_number
				+ " and b.Sequence_Number= a.Sequence_Number";
		selQuery1.toString();
		Cursor cursor = dbcreate1.SelectDBValues(selQuery1);
		cursor.moveToFirst();
		// One child node number per branching row, so switchTo[i] lines up with the i-th row and
		// is meant to pair with the i-th answer.
		int[] childNode = new int[cursor.getCount()];
		String sequencenumber = "";
		String guidanceMessage = "";
		String explanation_message = "";
		int type = 0;
		int j = 0;
		// type, sequence and both messages are overwritten on each row, so the last row's values
		// win.
		while (!cursor.isAfterLast()) {
			type = Integer.parseInt(cursor.getString(1));
			sequencenumber = cursor.getString(0);
			explanation_message = cursor.getString(2);
			guidanceMessage = cursor.getString(3);
			// An empty child node column becomes 0, and 0 is the id onClick treats as the final
			// submit.
			if (cursor.getString(4).length() != 0)
				childNode[j] = Integer.parseInt(cursor.getString(4));
			else
				childNode[j] = 0;
			cursor.moveToNext();
			j++;
		}
		// Uses the sequence number from the last row above; if the first query returned nothing,
		// sequencenumber is still empty.
		String selQuery2 = " select   a.Node_Number, a.Child_Node_Number, b.Item_Content, a.Sequence_Number,"
				+ "b.Item_Number from Droid_DMP_Branching  a "
				+ "inner join  Droid_DMP_Answers  b on  a.Sequence_Number = b.Sequence_Number and a.Item_Number=b.Item_number where "
				+ " a.Sequence_Number ="
				+ sequencenumber
				+ " and a.Node_Number=" + node_number + " order by a.Item_Number";
		Cursor cursor1 = dbcreate1.SelectDBValues(selQuery2);
		String[] option = new String[cursor1.getCount()];
		cursor1.moveToFirst();
		int i = 0;
		while (!cursor1.isAfterLast()) {
			option[i] = cursor1.getString(2);
			cursor1.moveToNext();
			i++;
		}
		// Type 5 shows its guidance text with a single OK button, which takes the id in
		// childNode[0]. Every other type shows its explanation text instead.
		if (type == 5) {
			option = new String[] { "OK" };
		} else {
			guidanceMessage = explanation_message;
		}
		// Stored on the node and later passed as the answer time when the response row is updated.
		String currentDate = "" + TestDate.getCurrentTime();
		Node n1 = new Node(type, sequencenumber, guidanceMessage, option,
				childNode, currentDate);
		cursor.close();
		cursor1.close();
		// Each load closes both cursors and the helper's connection, so every getNode call opens a
		// fresh one.
		dbcreate1.cursorQuestions.close();
		dbcreate1.closeopendbConnection();
		return n1;
	}

	/**
	 * Formats the current time with a 12-hour clock and an AM/PM marker, using the US locale so
	 * the marker text does not vary by device.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa",
				Locale.US);
		String currentDateandTime = sdf.format(new Date());
		return currentDateandTime;
	}

	private void setcount() {
		String quesName = dbcreate1.SelectQuestainName();
		Log.i(TAG, quesName);
		if (quesName.equals("Question Set 2")) {
			count = 16;
		} else if (quesName.equals("Question Set 1")) {
			count = 1;
		}else if (quesName.equals("Sierra Question Set 1")) {
			count = 1;
		} else {
			count = -50;
		}
	}

	/**
	 * Fills treeList, treeName and topNodeNo from SelectDMP and takes patientId from column 0 of
	 * the first row. When the first top node is "0", it also inserts a response row up front for
	 * every question in the first tree.
	 */
	public int[] loadTreeList() {
		String date = (this.getSharedPreferences("sectiondate", Context.MODE_PRIVATE)).getString(
        		"sectiondate", "0");	
		
		
		Cursor cursor = dbcreate1.SelectDMP();

		treeList = new int[cursor.getCount()];
		treeName = new String[cursor.getCount()];
		topNodeNo = new String[cursor.getCount()];

		cursor.moveToFirst();

		// Reads only the first row and breaks without moving the cursor, so the next loop still
		// starts at row one.
		while (!cursor.isAfterLast()) {

			patientId = Integer.parseInt(cursor.getString(0));

			break;

		}
		int j = 0;
		while (!cursor.isAfterLast()) {

			treeList[j] = Integer.parseInt(cursor.getString(1));
			treeName[j] = cursor.getString(2);
			topNodeNo[j] = cursor.getString(3);

			cursor.moveToNext();
			j++;
		}
		cursor.close();
		// The topNodeNo.length check keeps an empty tree list from reaching topNodeNo[0].
		if (topNodeNo.length > 0 && topNodeNo[0].equals("0")) {
			SharedPreferences pref = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
			int reminderFlow = pref.getInt("is_reminder_flow", 0);
			// In the reminder flow the up-front rows are written with page_load 0.
			if (reminderFlow == 1) {
				page_load = 0;
			}
			String selQuery1 = "select Sequence_Number, kind, Explanation from Droid_DMP_Questions where Sequence_Number in"
					+ "(select Sequence_Number from Droid_DMP_Branching where Question_Id="
					+ treeList[0] + ")";
			selQuery1.toString();
			Cursor cursor1 = dbcreate1.SelectDBValues(selQuery1);
			cursor1.moveToFirst();
			while (!cursor1.isAfterLast()) {
				int type = Integer.parseInt(cursor1.getString(1));
				String sequencenumber = cursor1.getString(0);
				String guidanceMessage = cursor1.getString(2);
				String currentDate = "" + TestDate.getCurrentTime();

				dbcreate1.InsertDmpUserResponse(""
						+ patientId, guidanceMessage, sequencenumber, type, currentDate, 101, "101",
						page_load, treeList[0], "",date,ir_is_reminder);
				Log.e(TAG, "sequence----->" + sequencenumber);
				cursor1.moveToNext();
			}
			cursor1.close();
		}
		dbcreate1.closeopendbConnection();
		dbcreate1.cursorQuestions.close();
		return treeList;
	}

	/**
	 * Draws a node: writes its response row when the tree's top node is "1", rebuilds the answer
	 * buttons, then sets the question text. Needs loadTreeList to have run, because it reads
	 * topNodeNo[0] and treeList[0].
	 */
	public void showTree(Node node) {
		if (node == null) {
			Log.e(TAG, "Invalid Tree Node");
			return;
		}

		SharedPreferences pref = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
		int reminderFlow = pref.getInt("is_reminder_flow", 0);
		if (reminderFlow == 1) {
			page_load = 0;
		}

		// In this mode a response row is added as each node is shown, rather than all at once in
		// loadTreeList. Resetting page_load below means only the first row written here keeps the
		// value 1.
		if (topNodeNo[0].equals("1")) {
			String currentDateandTime = "" + TestDate.getCurrentTime();

			String date = (this.getSharedPreferences("sectiondate", Context.MODE_PRIVATE)).getString(
	        		"sectiondate", "0");	
			
			dbcreate1.InsertDmpUserResponse(""
					+ patientId, node.getQuestion(), node.getSequence(), node.getNodeType(), currentDateandTime, 101, "101",
					page_load, treeList[0], "",date,ir_is_reminder);
			dbcreate1.closeopendbConnection();
			dbcreate1.cursorQuestions.close();
			page_load = 0;
		}
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");

		tv2 = (TextView) findViewById(R.id.question);


		// Publishes the sequence number of the node on screen; onClick resets it to "0" when the
		// questionnaire ends.
		Constants.set_question_id(node.getSequence());

		String[] options = node.getChoices();

		LinearLayout two_button_root_layout = (LinearLayout) findViewById(R.id.layout_moretwo);

		// Each button's id is the child node number its answer leads to
		if (options.length == 2) {
			two_button_root_layout.setVisibility(View.VISIBLE);

			RelativeLayout button_layout1_two = (RelativeLayout) findViewById(R.id.button_layout1_two);
			RelativeLayout button_layout2_two = (RelativeLayout) findViewById(R.id.button_layout2_two);
			button_layout1_two.removeAllViews();
			button_layout2_two.removeAllViews();
			// The list of a previous question with another count is emptied too.
			((LinearLayout) findViewById(R.id.button_layout)).removeAllViews();

			for (int i = 0; i < options.length; i++) {
				Button btnText = new Button(this);
				btnText.setMinWidth(200);
				btnText.setMinHeight(100);
				btnText.setTextSize(22);
				btnText.setLeft(30);
				btnText.setPadding(100, 25, 100, 25);

				// The two spaces on each side are undone in onClick, which strips two characters
				// from each end for id 0 and trims for other ids.
				btnText.setText("  " + node.getChoices()[i] + "  ");
				btnText.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				// An id taken from switchTo decides the path in onClick. For example, a choice
				// whose child node is 7 makes onClick load node "7".
				btnText.setId(node.getSwitchTo()[i]);

				if (getResources().getBoolean(R.bool.isTab)) {
					btnText.setBackgroundResource(R.drawable.button_submit_shape);
				} else {
					btnText.setBackgroundResource(R.drawable.button_submit_shape);
				}

				btnText.setTextColor(getResources().getColor(R.color.white));
				btnText.setTypeface(myTypeface, Typeface.NORMAL);
				btnText.setOnClickListener(this);
				// In the two-answer layout, the first answer goes in the first holder and the
				// second in the second.
				if (i == 0) {
					button_layout1_two.addView(btnText);
				} else if (i == 1) {
					button_layout2_two.addView(btnText);
				}
			}

		} else {
			two_button_root_layout.setVisibility(View.INVISIBLE);

			LinearLayout button_layout = (LinearLayout) findViewById(R.id.button_layout);
			button_layout.removeAllViews();

			// Three or more answers, or a single one such as the OK of a type 5 node, go in the
			// stacked list. A node with no answers leaves the list empty.
			for (int i = 0; i < options.length; i++) {
				Button btnText = new Button(this);
				btnText.setMinWidth(200);
				btnText.setMinHeight(100);
				btnText.setTextSize(22);
				btnText.setLeft(30);
				btnText.setPadding(100, 25, 100, 25);

				btnText.setText("  " + node.getChoices()[i] + "  ");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(5, 15, 0, 10);
				btnText.setLayoutParams(params);

				btnText.setId(node.getSwitchTo()[i]);

				if (getResources().getBoolean(R.bool.isTab)) {
					btnText.setBackgroundResource(R.drawable.button_submit_shape);
				} else {
					btnText.setBackgroundResource(R.drawable.button_submit_shape);
				}

				btnText.setTextColor(getResources().getColor(R.color.white));
				btnText.setTypeface(myTypeface, Typeface.NORMAL);
				btnText.setOnClickListener(this);

				button_layout.addView(btnText);
			}

		}

		nodeList.size();

		tv2.setTypeface(myTypeface, Typeface.BOLD);
		tv2.setText(node.getQuestion());
		// Moves accessibility focus to the new question. onPostResume repeats this after a delay.
		tv2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

	}

	/**
	 * Clears the response table through Cleartableresponse, then records a completion entry with
	 * the section date and time slot. The slot defaults to "AM" when none is stored.
	 */
	public void save() {
		dbcreate1.Cleartableresponse();
		SharedPreferences pref = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
		int flow = pref.getInt("flow", 0);
		String dateString = (this.getSharedPreferences("sectiondate", Context.MODE_PRIVATE)).getString(
        		"sectiondate", "0");

		try {
			SharedPreferences timeSlotPref;

			timeSlotPref = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, Context.MODE_PRIVATE);
			String timeslotFlow = timeSlotPref.getString("timeslot", "AM");
			ClassQuestion cQuestion = new ClassQuestion();
			cQuestion.setSectionDate(dateString);
			cQuestion.setTimeslot(timeslotFlow);
			dbQuestion_Check.InsertQuestion(cQuestion);
		} catch (Exception e) {

		}

	}

	/**
	 * Returns the first index whose child node equals goTo, or -1 if no choice leads there.
	 */
	public int getAnswerIndex(Node node, int goTo) {
		for (int i = 0; i < node.switchTo.length; i++) {
			if (node.switchTo[i] == goTo) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches answer text ignoring case and returns its index, or -1 when no choice matches.
	 */
	public int getAnswerIndex(Node node, String answer) {
		for (int i = 0; i < node.switchTo.length; i++) {
			if (node.choices[i].equalsIgnoreCase(answer)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each click first resets both alarm counters on appClass, then branches on the button's id,
	 * which is the child node of the chosen answer.
	 */
	public void onClick(View v) {

		Log.i(TAG, "User Selected Choice " + v.getId());
		Constants.getLanguage();
		appClass.setRegular_alarm_count(0);
		appClass.setStart_Alarm_Count(0);
		// Id 0 means no further node, so this answer ends the questionnaire.
		if (v.getId() == 0) // Submit button Clicked
		{
			String ansStr1 = ((Button) v).getText().toString();
			// Removes the padding added in showTree: "  OK  " becomes "OK".
			String choice1 = ansStr1.substring(2,ansStr1.length()-2);

			Log.i(TAG, "User Selected label " + choice1);
			int index = getAnswerIndex(currentNode, choice1);
			currentNode.setAnswer(index);
			
			
			String sequenceNumber = currentNode.sequence;
			
			int length = currentNode.getAnswer();
			String Dmpanswer = currentNode.choices[currentNode.getAnswer()];
			String currentDate = currentNode.currentDate;
			String dateString = (QuestionView.this.getSharedPreferences("sectiondate", Context.MODE_PRIVATE)).getString(
	        		"sectiondate", "0");
			// Looks up the node and child node numbers for this sequence and answer text. Element
			// 0 is the node and element 1 is the child node, and both go into the response update.
			int[] array = dbcreate1.SelectNodeAndChildNodeNumberBySequenceNumberAndItemNumber(sequenceNumber,
                    Dmpanswer);
            int nodeNumber = array[0];
            int childNodeNumber = array[1];

			dbcreate1.updateToQuestionAnswerResponse(getApplicationContext(), length, Dmpanswer, currentDate,
					treeNo, treeName[0], sequenceNumber, dateString,nodeNumber,childNodeNumber);
			
			// save() runs after the answer update, then the screen pauses for a second on the UI
			// thread before switching.
			save();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
			// Clears the published question id before the review screen opens and this one
			// finishes.
			Constants.set_question_id("0");
			Intent intent = new Intent(QuestionView.this,
					QuestionAnswerReviewActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			
			firstTime = true;

			
		}

		else if (v.getId() >= 0) // Next button clicked
		{
			String ans = ((Button) v).getText().toString();
			// trim() removes the padding; the text is then matched case-insensitively against the
			// node's choices.
			ans = ans.trim();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			int index = getAnswerIndex(currentNode, ans);
			currentNode.setAnswer(index);

			
			
			String sequenceNumber = currentNode.sequence;
			
			int length = currentNode.getAnswer();
			String Dmpanswer = currentNode.choices[currentNode.getAnswer()];
			String currentDate = currentNode.currentDate;
			String dateString = (QuestionView.this.getSharedPreferences("sectiondate", Context.MODE_PRIVATE)).getString(
	        		"sectiondate", "0");
			int[] array = dbcreate1.SelectNodeAndChildNodeNumberBySequenceNumberAndItemNumber(sequenceNumber,
                    Dmpanswer);
            int nodeNumber = array[0];
            int childNodeNumber = array[1];


			dbcreate1.updateToQuestionAnswerResponse(getApplicationContext(), length, Dmpanswer, currentDate,
					treeNo, treeName[0], sequenceNumber, dateString,nodeNumber,childNodeNumber);
		
			// Loads the child node named by the button id, makes it current and pushes it onto the
			// history before drawing.
			currentNode = getNode(treeNo, "" + v.getId());
			nodeList.add(currentNode);
			count++;
			Log.i(TAG, "count on next " + count);
			showTree(getNode(treeNo, "" + v.getId()));
		}

		else if (v.getId() < 0) // Back Button Clicked
		{
			int size = nodeList.size();
			Log.i(TAG, "Node List Size " + size);
			// With one entry left the click does nothing, so the top node cannot be removed.
			if (size > 1) {
				nodeList.remove(size - 1);
				Log.i(TAG, "Node List Size " + nodeList.size());
				currentNode = nodeList.get(nodeList.size() - 1);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				count--;
				Log.i(TAG, "count on back " + count);
				showTree(currentNode);
			}
		}

	}

	/**
	 * One question in the tree. choices[i] is the text of answer i, and switchTo[i] is the node
	 * that answer leads to.
	 */
	public class Node {

		/**
		 * A fixed sample node, separate from the data loaded by getNode.
		 */
		public Node() {
			node_type = 0;
			sequence = "Q100";
			question_message = "Do you have fever ? How do you rate it ?";
			choices = new String[] { "High", "Medium", "Low" };
			switchTo = new int[] { 2, 3, 4 };
		}

		public Node(int node_type) {
			this.node_type = node_type;

		}

		public Node(int node_type, String sequence, String question_message) {
			this.node_type = node_type;
			this.sequence = sequence;
			this.question_message = question_message;
		}

		public Node(int node_type, String sequence, String question_message,
				String[] choices, int[] switchTo, String currentDate) {
			super();
			this.node_type = node_type;
			this.sequence = sequence;
			this.question_message = question_message;
			this.choices = choices;
			this.switchTo = switchTo;
			this.currentDate = currentDate;
		}

		public void setCurrentDate(String currentDate) {
			this.currentDate = currentDate;
		}

		private int node_type = 0;
		private String sequence = "";
		private String question_message = "";
		private String[] choices = null;
		/**
		 * Parallel to choices; getAnswerIndex matches by child node or by choice text.
		 */
		private int[] switchTo = null;
		/**
		 * Index into choices of the chosen answer, -1 until onClick sets it.
		 */
		private int answer = -1;
		/**
		 * The load time text given to getNode, reused as the answer time in the response update.
		 */
		private String currentDate = "";

		public void setSequence(String sequence) {
			this.sequence = sequence;
		}

		public void setQuestion(String question_message) {
			this.question_message = question_message;
		}

		public void setMessage(String guidence) {
			this.question_message = guidence;
		}

		public void setChoices(String[] choices) {
			this.choices = choices;
		}

		public void setSwitchTo(int[] switchto) {
			this.switchTo = switchto;
		}

		public void setAnswer(int answer) {
			this.answer = answer;
		}

		public int getNodeType() {
			return node_type;
		}

		public String getSequence() {
			return sequence;
		}

		public String getQuestion() {
			return question_message;
		}

		public String getCurrentDate() {
			return currentDate;
		}

		public String getMessage() {
			return question_message;
		}

		public String[] getChoices() {
			return choices;
		}

		public int[] getSwitchTo() {
			return switchTo;
		}

		public int getAnswer() {
			return answer;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops any sound playback when the screen is no longer visible.
		Util.Stopsoundplay();
	}

	/**
	 * The system back key does nothing here, so only the answer buttons move between questions or
	 * leave the screen.
	 */
	@Override
	public void onBackPressed() {
	}
}
