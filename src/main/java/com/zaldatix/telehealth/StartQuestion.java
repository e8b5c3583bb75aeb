/*
 * Shows a start screen before a questionnaire and moves the user on to the next screen. On each
 * resume it either opens QuestionView at once, when Constants reports questions present, or shows
 * a waiting message and posts a delayed jump to QuestionView. DownloadQuestionFromServer starts a
 * background task that posts to one of two server endpoints and parses the XML reply into the
 * local question tables through Questions_db. onPostExecute then picks the next screen from the
 * reply and the connection state. The click field is set to 1 in onStop and reset in onResume; the
 * delayed runnable and onPostExecute both read it, so neither of them navigates after the screen
 * has stopped.
 */
package com.zaldatix.telehealth;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.dal.Questions_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.ConnectionDetector;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StartQuestion extends Titlewindow {

	/**
	 * Set by DownloadQuestionFromServer from the server URL preference, which defaults to "-1"
	 * when unset; doInBackground builds both endpoint URLs from it.
	 */
	private String serviceUrl = "";

	private String serialnumber = "";

	/**
	 * Built with this activity as its context; the background task clears it and fills it from the
	 * parsed reply.
	 */
	Questions_db dbcreate1 = new Questions_db(this);

	public static String imeilNo = "";
	
	TextView username, textview, textviewMiddle;

	/**
	 * Cluster number that onResume reads from preferences; doInBackground compares it with
	 * "1000001" to choose an endpoint, so onResume must run before the task does.
	 */
	String ApkType1;
	/**
	 * 0 while the screen is in the foreground after onResume, and 1 after onStop; pending
	 * navigation only proceeds while it is 0.
	 */
	private int click = 0;
	/**
	 * One handler per activity, so that removeCallbacksAndMessages(null) in onResume can cancel a
	 * delayed jump posted by an earlier resume.
	 */
	private final Handler startHandler = new Handler();

	private String TAG = "StartQuestion Sierra";

	// Start of CREATE lifecycle method
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG,
				"++++++++++++++++++++++Start question page++++++++++++++++");


		setContentView(R.layout.activity_start_question);

		getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));


	}

	// End OF CREATE lifecycle method

	// start of RESUME liecycle method
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables pending navigation when the user comes back to this screen after onStop set
		// the flag to 1.
		click = 0;

		try {

		    // font typface
            Typeface type_wl = Typeface.createFromAsset(getAssets(),"fonts/FrutigerLTStd-Roman.otf");

			int getquestionPresent = Constants.getquestionPresent();

			username = (TextView) findViewById(R.id.txtusername1);
			textview = (TextView) findViewById(R.id.txtwelcomestart);
			textviewMiddle = (TextView) findViewById(R.id.txtwelcomestartMiddle);
            textview.setTypeface(type_wl,Typeface.BOLD);
			textviewMiddle.setTypeface(type_wl,Typeface.BOLD);

			// A value of 1 forwards at once; any other value takes the delayed path below.
			if (getquestionPresent == 1) {
				textviewMiddle.setVisibility (View.GONE);

				Intent intent = new Intent(StartQuestion.this,
						QuestionView.class);
				startActivity(intent);
				finish();
				// finish drops this screen from the back stack, and passing 0, 0 turns off the
				// transition animation.
				overridePendingTransition(0, 0);
				
			} else {

				username.setVisibility (View.GONE);
				textview.setVisibility (View.GONE);
				textviewMiddle.setVisibility (View.VISIBLE);
			
				

				Handler handlerstart = startHandler;
				// Without this step, two resumes within 2500 ms would each post a runnable, and
				// QuestionView could be started twice.
				handlerstart.removeCallbacksAndMessages(null);

				handlerstart.postDelayed(new Runnable() {

					@Override
					public void run() {

						// Runs on the main thread 2500 ms later and skips the jump if the screen
						// has stopped since then (click is 1) or clickedhome is nonzero.
						if (click == 0 && clickedhome == 0) {
							
							Log.e(TAG,"NO INTERNET");
							Intent intent = new Intent(StartQuestion.this,QuestionView.class);
							startActivity(intent);
							finish();
							overridePendingTransition(0, 0);

						}

					}
				}, 2500);
			}

			SharedPreferences settings_clustor_num = getSharedPreferences(
					CommonUtilities.CLUSTER_SP, 0);
			ApkType1 = settings_clustor_num.getString("clustorNo", "-1");

			ConnectionDetector cd = new ConnectionDetector(
					getApplicationContext());

			Boolean isInternetPresent = cd.isConnectingToInternet();

		} catch (Exception e) {
			Log.i(TAG, " Exception start question  on create ");
		}

		// This sits outside the try, so the current question id is reset to "0" on every resume,
		// even when a step above threw.
		Constants.set_question_id("0");

	}

	// End of RESUME liecycle method

	private boolean isMyAdviceServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.zaldatix.telehealth.service.AdviceService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Start of Download Question task
	public void DownloadQuestionFromServer() {

		// read the server url from the preference
		
		SharedPreferences server_url = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
		
		serviceUrl = server_url.getString("Server_post_url","-1");
		
		serialnumber = Constants.getSerialNo();
		imeilNo = Constants.getIMEI_No();
		Log.i(TAG, "DownloadQuestionFromServer started ");
		// doInBackground ignores this argument and builds its own URLs from serviceUrl.
		new DownloadWebPageTask()
		.execute(serviceUrl + "/droid_website/mob_patient_questions.ashx");
	}

	/**
	 * Sends the request and fills the database off the main thread, then picks the next screen on
	 * the main thread in onPostExecute.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

		/**
		 * Returns the text of the first tagName element inside the i-th node. If that node has no
		 * such element, getCharacterDataFromElement gets null and throws; inside doInBackground
		 * that ends in the catch that returns "".
		 */
		protected String getTagValue(NodeList nodeList, int i, String tagName) {
			Element Element = (Element) nodeList.item(i);
			NodeList name = Element.getElementsByTagName(tagName);
			return getCharacterDataFromElement((Element) name
					.item(0));
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute");
		}

		@Override
		protected void onPostExecute(String result) {

			Log.i(TAG, "onPostExecute");

			// doInBackground returns this value when mob_response reports it. The user is logged
			// out and the method returns.
			if (result.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences settings11 = getSharedPreferences(
						"ERROR_MSG", 0);
				String chat = settings11.getString("msg_authentication_error_1",
						"-1");
				Toast.makeText(getApplicationContext(), chat, Toast.LENGTH_LONG)
						.show();
				logoutClick();
				return;
			}
			
			try {
				Thread.sleep(2600);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Checked after the pause, so a screen that stopped in the meantime does not navigate.
			if (click == 0) {

				// Only a reply longer than 500 characters counts as carrying questions. Every ""
				// result, from a blank body, a parse error or a failed request, has length 0 and
				// takes the else branch.
				if (result.trim().length() > 500) {

					Intent intent = new Intent(StartQuestion.this,
							QuestionView.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				} else {
					ConnectionDetector cd1 = new ConnectionDetector(
							getApplicationContext());

					Boolean isInternetPresent1 = cd1.isConnectingToInternet();
					// With a connection, the empty result means no questions, so a toast is shown
					// and Questions opens. Without a connection, QuestionView opens so the stored
					// questions can still be shown.
					if (isInternetPresent1) {
						
						Log.e(TAG,"INTERNET");
	
						Toast.makeText(StartQuestion.this, R.string.noquestion,
								Toast.LENGTH_LONG).show();
	
						Intent intent = new Intent(StartQuestion.this,Questions.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
					} 
	
					else {
						Log.e(TAG,"NO INTERNET");
						Intent intent = new Intent(StartQuestion.this,QuestionView.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
	
					}
				}
			}
		}

		protected HttpResponse connect(String url, String[] key, String[] value) {

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);

				// The form body is empty; all parameters go as HTTP headers, with key[i] paired to
				// value[i], so value needs at least as many entries as key.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				for (int i = 0; i < key.length; i++)
					httpPost.setHeader(key[i], value[i]);

				return httpClient.execute(httpPost);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Any failure gives null; doInBackground then throws at getStatusLine and its
				// outer catch returns "".
				return null;
			}
		}

		public Boolean preference() {

			Boolean scheduleStatus = null;
			try {

				SharedPreferences settings20 = getSharedPreferences("DroidPrefSc",0);

				// The default -1, like every value except 1, makes this false.
				int scheduleStatus1 = settings20.getInt("Scheduletatus", -1);
				Log.i("Droid", " SharedPreferences : " + getApplicationContext()
						+ " is : " + scheduleStatus1);

				if (scheduleStatus1 == 1) {
					scheduleStatus = true;

				} else {
					scheduleStatus = false;
				}

			} catch (Exception e) {

				Log.e(TAG,e.getMessage());

			}

			// The result is null only if reading the preference threw, for example when the key
			// holds a value that is not an int.
			return scheduleStatus;
		}

		protected String readStream(InputStream inputStream) {

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder builder = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					// Each line gets a "\n" added, so the text ends with a line break; the stream
					// is closed only when reading succeeds.
					builder.append(line + "\n");
				}
				inputStream.close();
				return builder.toString();
			} catch (Exception e) {
				Log.e(TAG,e.getMessage());
				return "";
			}
		}

		@Override
		protected String doInBackground(String... urls) {

			SharedPreferences settings = getSharedPreferences(CommonUtilities.USER_SP, 0);

			// Defaults: "-1" for the token and patient id, and "AA" for the schedule id.
			String Token_Id = settings.getString("Token_ID", "-1");

			String patient_id = settings.getString("patient_id", "-1");

			SharedPreferences settings_schedule_preference_question = getSharedPreferences("DroidPrefSc",0);

			String schedule_id = settings_schedule_preference_question.getString("Scheduleid", "AA");
			
			int status1 = 0;

			String language = "ENGLISH";
			
			// The language header follows the isSpanish resource flag and is either ENGLISH or
			// SPANISH.
			if(getResources().getBoolean(R.bool.isSpanish))
			{
				language = "SPANISH";
			}

			try {

				HttpResponse response1;
				
				// Cluster "1000001" always uses the plain questions endpoint with mode "0". Other
				// clusters use the schedule endpoint only when preference() is true.
				if (ApkType1.equals("1000001")) {
				
						Log.i(TAG,"hfp question url serverurl"+serviceUrl+ "/droid_website/mob_patient_questions.ashx");
						
						
						response1 = connect(
								serviceUrl+ "/droid_website/mob_patient_questions.ashx",
								// Method URL
								new String[] { "authentication_token", "mode", "patient_id", "language" }, // Parameter Keys
								new String[] { Token_Id, "0", patient_id, language });					
				}
				else {

				
					if (preference() == true) {
						
						Log.i(TAG,"download question with Scheduleid"+schedule_id);

						Log.i(TAG,"Updating serverurl"+serviceUrl+ "/droid_website/mob_patient_schedule_question.ashx");
						
						
						response1 = connect(
								serviceUrl+ "/droid_website/mob_patient_schedule_question.ashx",
								new String[] { "authentication_token",
										"schedule_id", "patient_id", "language" }, // Parameter
								// Keys
								new String[] { Token_Id, schedule_id, patient_id, language });// Parameter
						// Values

					} else {
						
						
						Log.i(TAG,"Updating serverurl"+serviceUrl+ "/droid_website/mob_patient_questions.ashx");
						
						
						response1 = connect(
								serviceUrl+ "/droid_website/mob_patient_questions.ashx",
								// Method URL
								new String[] { "authentication_token", "mode",
										"patient_id", "language" }, // Parameter Keys
								new String[] { Token_Id, "0", patient_id,
										language });// Parameter Values
					}
				}
				
				status1 = response1.getStatusLine().getStatusCode();

				String message;

				message = readStream(response1.getEntity().getContent());

				System.out.println(message);

				// Parse and insert errors return "", so onPostExecute treats the reply as having
				// no questions.
				try {

					// The tables are cleared only on status 200 and before parsing starts. A body
					// that comes with any other status is still parsed and added to the existing
					// rows.
					if (status1 == 200) {
						
						Log.i(TAG,"Question status 200 from the server");

						dbcreate1.Cleartable();
					}
					
					if (message.trim().length() == 0) {

						Log.i(TAG,"No Question from the server");

						return "";
						
					} else {
						
						Log.i(TAG,"Question from the server downloaded");
						
						// Replaces each "&" that does not start &amp;, &lt;, &gt;, &quot;, &apos;
						// or a numeric reference with the word "and", so "A&B" becomes "AandB" and
						// "&amp;" is kept; a bare "&" would stop the XML parser.
						String xmlMessage = message.replaceAll("&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "and");

						// Line breaks are removed with no space put in their place, so text that
						// spans two lines is joined directly.
						xmlMessage = xmlMessage.replaceAll("\r\n", "");

						xmlMessage = xmlMessage.replaceAll("\n", "");

						xmlMessage = xmlMessage.replaceAll("\r", "");

						Log.i("response:", "patientQuestion_response:"+ xmlMessage.toString());

						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();

						InputSource is = new InputSource();

						is.setCharacterStream(new StringReader(xmlMessage.toString()));

						Document doc = db.parse(is);

						NodeList wholetree = doc.getElementsByTagName("whole_tree");

						// The mob_response check runs before any insert, so an AuthenticationError
						// reply adds no rows.
						for (int i = 0; i < wholetree.getLength(); i++) {
							String authenticationError = Util.getTagValue(wholetree, i, "mob_response");

							if (authenticationError.equalsIgnoreCase("AuthenticationError")) {
								return "AuthenticationError";
							}
						}

						// Each pass of the tree loop overwrites these, so the branch rows below
						// all use the last tree's ids. With no tree element they stay "", and
						// parseInt throws into the catch.
						String user_id = "";
						String patientq_id = "";
						NodeList tree = doc.getElementsByTagName("tree");
						for (int i = 0; i < tree.getLength(); i++) {
							user_id = getTagValue(tree, i, "patient_id");
							patientq_id = getTagValue(tree, i, "question_id");
							String patterns = getTagValue(tree, i, "pattern_name");
							String top_node = getTagValue(tree, i,"top_node_number");
							SharedPreferences settings_qstn = getSharedPreferences(CommonUtilities.QUESTION_SP, 0);
							SharedPreferences.Editor edit_qstn = settings_qstn.edit();
							// Overwritten on each tree, so the last tree's top node number is what
							// remains stored.
							edit_qstn.putString("question_section",top_node);
							edit_qstn.commit();
							dbcreate1.InsertDmp(Integer.parseInt(user_id),Integer.parseInt(patientq_id), patterns,	Integer.parseInt(top_node));
						}

						NodeList branch_tree = doc.getElementsByTagName("branch_tree");
						for (int i = 0; i < branch_tree.getLength(); i++) {
							NodeList branchtree = ((Element) branch_tree.item(i)).getElementsByTagName("branch");
							for (int j = 0; j < branchtree.getLength(); j++) {
								String node_number = getTagValue(branchtree, j,"node_number");
								String sequence_number = getTagValue(branchtree, j,"sequence_number");
								String item_number = getTagValue(branchtree, j,"item_number");
								String child_node_number = getTagValue(branchtree, j,"child_node_number");
								// An empty item number is stored as 0, because parseInt("") would
								// throw.
								if (item_number.equals(""))
									item_number = "0";
								dbcreate1.InsertDmpBranching(Integer.parseInt(user_id),node_number,child_node_number,
											Integer.parseInt(sequence_number),Integer.parseInt(item_number),"",Integer.parseInt(patientq_id));

							}
							Constants.setPatientid(user_id);
						}
						NodeList interview = doc.getElementsByTagName("interview");
						for (int i = 0; i < interview.getLength(); i++) {
							NodeList interview_tree = ((Element) interview.item(i)).getElementsByTagName("interview_content");
							for (int j = 0; j < interview_tree.getLength(); j++) {
								String sequence_number = getTagValue(interview_tree, j, "sequence_number");
								String guidance = getTagValue(interview_tree,j, "guidance");
								String explanation = getTagValue(interview_tree, j, "explanation");
								String kind = getTagValue(interview_tree,j, "kind");

								// Sequence number and kind must be integer text; any non-numeric
								// value ends the whole parse with "".
								dbcreate1.InsertDmpQuestion(Integer.parseInt(sequence_number),
										explanation, guidance,
										Integer.parseInt(kind), "");

							}
						}

						NodeList interview_response = doc.getElementsByTagName("interview_response");
						for (int i = 0; i < interview_response.getLength(); i++) {
							NodeList response = ((Element) interview_response.item(i)).getElementsByTagName("response");
							for (int j = 0; j < response.getLength(); j++) {
								String sequence_number = getTagValue(response, j, "sequence_number");
								String item_number = getTagValue(response, j, "item_number");
								String item_content = getTagValue(response, j, "item_content");
								
								dbcreate1.InsertDmpAnswers(Integer.parseInt(sequence_number),
										Integer.parseInt(item_number),item_content);

							}
						}

					}

				} catch (final Exception err) {
					Log.e(TAG, err.toString());
					return "";
					
					
					
				}

				// Returns the raw body rather than the cleaned text; onPostExecute only checks its
				// trimmed length against 500.
				return message;

			} catch (Exception e) {
				return "";
			}
		}

	}

	/**
	 * Returns the character data of the element's first child, or an empty
	 * string if it has none.
	 */
	public String getCharacterDataFromElement(Element e) {
		// Only the first child is read. For <a><b/>x</a> the first child is an element, so the
		// result is "" even though text follows it.
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	@Override
	public void onStop() {

		// Set before super so that a delayed runnable or onPostExecute that runs after this point
		// will not start a screen.
		click = 1;
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * The empty body swallows the back button, so this screen cannot be left that way.
	 */
	@Override
	public void onBackPressed() {
	}

	
}
