/*
 * Background task that makes sure an image for the stored contract code exists on external
 * storage. doInBackground reads "contract_code_name" from the USER_SP preferences and checks for
 * that name as a .png in the Images folder. It downloads only when the file is missing.
 * download_image picks the contract image URL, or the patient's user image when the name is empty.
 * It streams the image in 51200-byte chunks into that folder and deletes a partial file on
 * failure. Exceptions are only logged.
 */
package com.zaldatix.telehealth.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadContractCode extends AsyncTask<String, Void, String> {
	private Context context;
	private String serverpath;
	
	
	private String TAG = "UploadVitalReadingsTask";
	/**
	 * serverpath is prefixed directly to "/droid_website/...", so it is the server base URL.
	 */
	public DownloadContractCode(Context c,String serverpath){
		this.context = c;
		this.serverpath=serverpath;
	}
	protected void onPostExecute(String result) {
		Log.i(TAG,"onPostExecute download image completed..");
	}
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	protected String doInBackground(String... params) {
		return check_contract_code_detail();
	}
	
	private String check_contract_code_detail()
	{
		Log.i(TAG,"download image started ...");
		try {
		SharedPreferences prefs = context.getSharedPreferences(CommonUtilities.USER_SP, 0);
		// A missing key yields "-1", which is not empty, so the task looks for -1.png and fetches
		// -1.jpg.
		String contract_code_name=prefs.getString("contract_code_name", "-1");
		String path = Environment.getExternalStorageDirectory().toString()+"/versions/HFP/Images/";
		File imagePath = new File(path);
		File imageFile = new File(imagePath.getAbsolutePath()+"/"+contract_code_name+".png");
		
		Log.i(TAG,"contractcode-"+contract_code_name);
			// Only existence is tested, so any file already at this name suppresses the download.
			if(imageFile.exists())
			{
				
				Log.i(TAG,"contractcode already exists");
			}
			else{
				download_image();
				Log.i(TAG,"contractcode not  exists");
			}
		}
		catch(Exception e)
		{
			Log.i(TAG,"Exception in set profile picture");
		}
		// The result is always empty and onPostExecute ignores it.
		return "";
	}
	private void download_image()
	{
		try {
				SharedPreferences prefs =context.getSharedPreferences(CommonUtilities.USER_SP, 0);
				String contract_code_name=prefs.getString("contract_code_name", "-1");
				
		        int count;
		        String patientid=Constants.getdroidPatientid();
		        URL url;
	            File localFile;
	            
		        // An empty code name falls back to the patient's own user image.
		        if(contract_code_name.equals(""))
		        {
		        	
		        	url = new URL(serverpath+"/droid_website/user_images/"+patientid+".jpg");
		        	// The .jpg is saved under a .png name; this relative File's string is appended
		        	// to the folder path, e.g. .../Images/ + 123.png.
		        	localFile = new File(patientid+".png");
		        	
		        }
		        else {
		        	Log.i(TAG,"downloaded file name :"+serverpath+"/droid_website/contract_images/"+contract_code_name+".jpg");
		        	url = new URL(serverpath+"/droid_website/contract_images/"+contract_code_name+".jpg");
		        	 localFile = new File(contract_code_name+".png");
		        	 
		        	Log.d(TAG, "downloaded file name:"+contract_code_name+".png");
				}
		        
		        // A patient id of "0" skips the download; the URL is built but never opened.
		        if(!(patientid.equals("0")))
		        {
		        // download the file
		        InputStream input = new BufferedInputStream(url.openConnection().getInputStream(),   51200);
		        String path = Environment.getExternalStorageDirectory().toString()+"/versions/HFP/Images/";
		        
		        OutputStream output = null;
		        boolean completed = false;
		        try {
		        output = new FileOutputStream(path+localFile);
		        byte data[] = new byte[51200];
		        while ((count = input.read(data)) != -1) {
		            output.write(data, 0, count);
		        }        
		        // flushing output
		        output.flush();        
		        // closing streams
		        output.close();
		        // Set only after close succeeds, so any read or write failure leaves it false and
		        // the finally block deletes the partial file.
		        completed = true;
		        } finally {
		            try { if (output != null) output.close(); } catch (Exception ignored) {}
		            // A partial file is removed so the existence check does not treat it as complete.
		            if (!completed) new File(path+localFile).delete();
		            input.close();
		        }
		    }   
		        Log.d(TAG, "download  new contract code completed");
		    } 
		catch (Exception e) {e.printStackTrace();
		    Log.d(TAG, "download contract code exception");
		}
	}
}
