/*
 * Shows locally stored advice messages one at a time and then sends feedback for them to the
 * server. onCreate loads the display cursor from AdviceMessage_db and shows its first row. Each
 * exit press advances the cursor and calls showAdviceMessage again. Once the cursor passes the
 * last row, the activity starts the background Update task and moves to Welcome_Activity. Update
 * posts each row selected for upload to the feedback endpoint and deletes the row locally when the
 * XML reply says "Success".
 */
package com.zaldatix.telehealth;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.dal.AdviceMessage_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PopActivity extends Titlewindow {

	private String serviceUrl="";
	private String TAG="PopActivity Sierra";
	/**
	 * Created at field initialisation with this activity as context, and used by both the UI
	 * thread and the Update task.
	 */
	AdviceMessage_db dbcreate=new AdviceMessage_db(this);
	/**
	 * Stays open across exit presses and is closed only once every row has been shown.
	 */
	Cursor adviceMessageCursor;
	TextView  txtadvice;
	private GlobalClass appClass;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {    	super.onCreate(savedInstanceState);
	  	setContentView(R.layout.activity_pop);
	  	appClass = (GlobalClass) getApplicationContext();
		ActionBar  actionbar= getActionBar();
		actionbar.setTitle(getResources().getString(R.string.actionbar_name));
	    
	   txtadvice=(TextView) findViewById(R.id.advice);
	   Typeface custom_font1 = Typeface.createFromAsset(getAssets(),"fonts/FrutigerLTStd-Roman.otf");  	    
	   txtadvice.setTypeface(custom_font1, Typeface.NORMAL);
	   
	   
       // Example with two rows: onCreate shows row one, the first exit press shows row two, and
       // the second press moves past the last row, which triggers upload and navigation.
       adviceMessageCursor=dbcreate.SelectAdviceMessageForDisplay();
       Log.i("cursorCount:   ",""+adviceMessageCursor.getCount());
       if(adviceMessageCursor.getCount()>0)
       {
          adviceMessageCursor.moveToFirst();
          showAdviceMessage();
       }
         
       Log.i(TAG, "on create Advice Message shown Sierra ...");
       // serviceUrl is read after the first showAdviceMessage call. That call cannot reach the
       // upload branch because the cursor sits on a row, so the upload only runs from a later
       // click. If no server URL is stored, the value is "-1".
       SharedPreferences preferences=getSharedPreferences(CommonUtilities.SERVER_URL_SP,Context.MODE_PRIVATE);
       serviceUrl=preferences.getString("Server_post_url", "-1");
       Button exit =(Button)findViewById(R.id.exit);
       exit.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) {
					adviceMessageCursor.moveToNext();
					showAdviceMessage();
			}
		 });
       Log.i(TAG, "-------------------oncreate--------------  popup  activity");
	}   
   private void showAdviceMessage()
   {
	   if(!(adviceMessageCursor.isAfterLast()))
       {
    	  // Passes the row's column 8 value, parsed as an int, to UpdateAdviceMessageByDate before
    	  // putting the column 4 text on screen.
    	  dbcreate.UpdateAdviceMessageByDate(Integer.parseInt(adviceMessageCursor.getString(8)));
    	 
    	  txtadvice.setText(adviceMessageCursor.getString(4));  
    	   
       }
       else
       {
    	  // all messages shown: upload feedback and go to the welcome screen
    	  UpdateAdviceMessage();
    	   // The upload task opens its own cursor through SelectAdviceMessageForupload, so closing
    	   // the display cursor here does not affect it.
    	   adviceMessageCursor.close();
    	   Intent intent = new Intent(PopActivity.this, Welcome_Activity.class);
			startActivity(intent);	
			finish();
			overridePendingTransition(0, 0);
      }
   }
   @Override
	public void onStop() {
		super.onStop();
	}

  
	@Override
	protected void onRestart() {
		super.onRestart();
		
		 // When the restarting intent carries extras, they are stored in the application-wide
		 // object.
		 Bundle extras = getIntent().getExtras();
		 if (extras != null) 
		 	{		 		
		 		appClass.setBundle(extras);
		 	}
		 else
		 	{		
			 	appClass.getBundle();
		 	}
	}

	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		
  		return super.onKeyDown(keyCode, event);
  	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
	}
	 public void UpdateAdviceMessage()
 {
      	// The task runs asynchronously, so showAdviceMessage goes on to start Welcome_Activity and
      	// finish without waiting for the upload.
      	new Update().execute(serviceUrl+"/droid_website/mob_rm_feedback.ashx");
 }
	 
	private class Update extends AsyncTask<String, Void, String> { 
	  	
		  	 @Override
			protected void onPostExecute(String result) {
				// Only an "AuthenticationError" reply has an effect: it shows the stored
				// authentication message and sends the user to AuthenticationActivity. Any other
				// result is ignored.
				if(result.equalsIgnoreCase("AuthenticationError"))
				{
					
					SharedPreferences pref = getSharedPreferences("ERROR_MSG",Context.MODE_PRIVATE);
					String msgalert= pref.getString("msg_authentication_error_1","-1");
					Toast.makeText(getApplicationContext(), msgalert, Toast.LENGTH_LONG).show();
					logoutClick();
				}
			}
	
			@Override
			protected String doInBackground(String... urls) {
				String str="";
				Cursor uploadcursorAdviceMessage=null;
				try{
					uploadcursorAdviceMessage= dbcreate.SelectAdviceMessageForupload();
					// On an empty cursor moveToFirst fails and the count check skips the loop, so
					// str stays "" and onPostExecute does nothing.
					uploadcursorAdviceMessage.moveToFirst();
					if(uploadcursorAdviceMessage.getCount()>0)
					{
						while(!(uploadcursorAdviceMessage.isAfterLast()))
						{
							
							Log.i(TAG, "Uploading advice message to server started ...");
							// The token and patient id are reread for every row but are the same
							// for each request.
							SharedPreferences preferences=getSharedPreferences(CommonUtilities.USER_SP,Context.MODE_PRIVATE);
							
							String token=preferences.getString("Token_ID", "-1");
							String Patient_id =preferences.getString("patient_id", "-1");
							
							HttpClient httpclient = new DefaultHttpClient();
							Log.i(TAG,"UploadAdviceMessage url ..." + serviceUrl +"/droid_website/mob_rm_feedback.ashx");		
							HttpPost httppost = new HttpPost(serviceUrl +"/droid_website/mob_rm_feedback.ashx");
		        		
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();                      
							httppost.setHeader("authentication_token", token);    		
		            		
							// The form body is empty, so all request data travels in the headers
							// set below.
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
		            		
							httppost.setHeader("mode", "1");
							// Headers per row: mode is fixed at "1", user_id comes from column 5,
							// patient_id from preferences, and advice_id from column 8.
							httppost.setHeader("user_id", uploadcursorAdviceMessage.getString(5));
							httppost.setHeader("patient_id", Patient_id);
							httppost.setHeader("advice_id",uploadcursorAdviceMessage.getString(8));
							 
							HttpResponse response = httpclient.execute(httppost);
		        		
							HttpEntity entity = response.getEntity();
							InputStream inputStream = entity.getContent();
							String server_response = Util.readStream(inputStream);
							server_response.toString();
							if (server_response.length() > 0)
							{
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								try {
									// Refuses DOCTYPE declarations in the reply. A parser without
									// this feature throws, the exception is ignored, and only the
									// disabled entity expansion below remains.
									dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								} catch (ParserConfigurationException pce) {
									// parser does not support this feature
								}
								dbf.setExpandEntityReferences(false);
								DocumentBuilder db = dbf.newDocumentBuilder();
								InputSource is = new InputSource();
								is.setCharacterStream(new StringReader(server_response.toString()));
								Document doc = db.parse(is); 
								NodeList nodes = doc.getElementsByTagName("zaldatix");
							
								// Only the last zaldatix element's response value survives in str.
								str="";
								for (int i = 0; i < nodes.getLength(); i++) 
								{
									str = Util.getTagValue(nodes, i, "response");
								}
								// str is reset per row, so a reply without an zaldatix element
								// leaves the row in place.
								if(str.equals("Success"))
									{
										Log.i(TAG,"Deleted adviceid ..." + uploadcursorAdviceMessage.getString(0));
										// Column 7 chooses the delete call: value 1 goes to
										// DeleteMessageByid and value 3 to Delete, both keyed by
										// column 8. Any other value keeps the row.
										if(Integer.parseInt(uploadcursorAdviceMessage.getString(7))==1)
										{
											dbcreate.DeleteMessageByid(Integer.parseInt(uploadcursorAdviceMessage.getString(8)));
								         }
										else if(Integer.parseInt(uploadcursorAdviceMessage.getString(7))==3)
										{
											dbcreate.Delete(Integer.parseInt(uploadcursorAdviceMessage.getString(8)));
										 
										}
									}
							}
							uploadcursorAdviceMessage.moveToNext();
						
						}
						uploadcursorAdviceMessage.close();	
						dbcreate.cursorAdviceMessage.close();	
					}
				}
				catch(Exception ex){
					// Any exception (network, parse or number format) ends the whole loop, so rows
					// not yet reached stay in the database for a later upload.
					Log.i("Exception", ex.getMessage());
				}
				finally{
					// Closes the cursor when an exception skipped the close inside the loop.
					if(uploadcursorAdviceMessage!=null && !uploadcursorAdviceMessage.isClosed())
					{
						uploadcursorAdviceMessage.close();
					}
				}
				// Carries the response value of the last row that received a reply.
				return str;
			}	
		}
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
 
	 }
	@Override
	public void logoutClick() {
		// Opens the authentication screen without finishing this activity.
		Intent intent1 = new Intent(getApplicationContext(), AuthenticationActivity.class);
		startActivity(intent1);
		overridePendingTransition(0, 0);
	}
	@Override
	public void onBackPressed() {
		// Do Nothing
	}

}
