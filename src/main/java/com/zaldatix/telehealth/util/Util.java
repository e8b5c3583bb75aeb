/*
 * Static helpers used across the app: reading text out of DOM elements, a POST over Apache
 * HttpClient that carries its data in headers, stream-to-string reading, per-name text logs in the
 * external storage "versions" folder, playlist audio, US-style timestamp strings, a count of
 * missing vital readings, and location-settings checks. The audio methods share the static
 * mPlayerList and stateMediaPlayer fields, so Stopsoundplay only stops players after
 * playSound4FileList has started playback. ToFile appends text to a named log. grtLogData drains
 * that log, wrapping each line in activity tags, and then truncates it through ToFileClear.
 */
package com.zaldatix.telehealth.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zaldatix.telehealth.Titlewindow;
import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.dal.Pulse_db;
import com.zaldatix.telehealth.dal.Question_Check_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.dal.Temperature_db;
import com.zaldatix.telehealth.dal.Weight_db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
    private static String TAG = "Utill Acme";


    /**
     * Returns text only when the element's first child is a text or CDATA node. An element with no
     * children, or whose first child is another element, yields an empty string. A null element
     * throws NullPointerException.
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }
    /**
     * Casts item i to an Element and reads the text of its first descendant named tag. If there is
     * no such descendant, item(0) is null and the helper call throws.
     */
    public static String getTagValue(NodeList nodeList,int i,String tag) {
        return getCharacterDataFromElement((Element) ((Element) nodeList.item(i)).getElementsByTagName(tag).item(0));
    }
    /**
     * Pairs KeyName[i] with KeyValue[i] as request headers, so KeyValue must be at least as long
     * as KeyName. A shorter KeyValue throws inside the try. That exception, like any network
     * failure, is logged and turned into a null return, so callers must check for null.
     */
    public static HttpResponse connect(String url, String[] KeyName,String[] KeyValue) {

        try {

            BasicHttpParams lParams = new BasicHttpParams();
            // The connection must open within 20 s, and each read may block up to 30 s, before a
            // timeout ends the call with null.
            HttpConnectionParams.setConnectionTimeout(lParams, 20000);
            HttpConnectionParams.setSoTimeout(lParams, 30000);
            HttpClient httpClient = new DefaultHttpClient(lParams);
            Log.i(TAG, url);

            HttpPost httpPost = new HttpPost(url);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The form body is built from an empty list, so all request data travels in the
            // headers set below.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            int i=0;

            while(i<KeyName.length)
            {
                // setHeader overwrites an existing header of the same name, so a repeated key
                // keeps only its last value.
                httpPost.setHeader(KeyName[i], KeyValue[i]);
                i++;
            }

            HttpResponse response = httpClient.execute(httpPost);


            return response;
        } catch (Exception e) {
            Log.e("HttpResponse error", e.toString());
        }
        return null;
    }

    /**
     * Reads the whole stream line by line and appends a newline after every line. An input of "a"
     * then "b" without a final newline comes back as "a\nb\n". Any read error returns an empty
     * string, so callers cannot tell a failure from an empty stream.
     */
    public static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {

            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {

                sb.append(line + "\n");
            }
            in.close();
        } catch (Exception fe) {
            Log.e(TAG, fe.getMessage());
            // The reader is closed only on this failure path. On success, the underlying stream is
            // closed directly instead.
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) { }
            }
            return "";
        }
        return sb.toString();
    }

    private static MediaPlayer mediaPlayer;
    private static int stateMP_NotStarter = 1;
    private static int stateMediaPlayer;

    public static void stopPlaySingle() {
        if (stateMediaPlayer == stateMP_NotStarter) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {

            }
        }
    }


	/**
	 * Formats to at most one decimal with DecimalFormat's default HALF_EVEN rounding, so 3.14159
	 * gives 3.1 and 2.25 gives 2.2. The comma replacement lets Double.valueOf parse output from
	 * locales that use a decimal comma, such as "3,1".
	 */
	public static double round(double num){
		DecimalFormat precision = new DecimalFormat("#.#");
		Double d= Double.valueOf(precision.format(num).replace(",", "."));
		return d;

	}

    // Appends the text to versions/<filename>.txt; returns true if the file was empty before writing.
    protected static Boolean ToFile(String filename,String PrintText) {

        File mDirectory = null;
        Boolean State = false;

        try {
            // If the directory cannot be created, the FileWriter below throws, and the catch makes
            // the method return false.
            mDirectory = new File(Environment.getExternalStorageDirectory(), "versions");
            if(!mDirectory.exists())
            {
                mDirectory.mkdirs();
            }

            File Root = new File(mDirectory, filename+".txt");
            // length() is 0 both for an empty file and for one that does not exist yet, so the
            // first write to a new name reports true.
            long len = Root.length();
            Boolean wasEmpty;
            if (len == 0) {
                wasEmpty = true;
            } else {
                wasEmpty = false;
            }
            // The true flag opens the file in append mode. The finally closes the writer even when
            // append fails.
            FileWriter write = new FileWriter(Root, true);
            try {
                write.append(PrintText);
                write.flush();
            } finally {
                write.close();
            }

            // Runs "logcat -c" to clear the device log buffer. The child's three streams are
            // closed to release their pipes, and the process is not waited on.
            Process clear = Runtime.getRuntime().exec("logcat -c");
            clear.getInputStream().close();
            clear.getErrorStream().close();
            clear.getOutputStream().close();
            // State is set only after the write and the logcat step both succeed, so an
            // IOException leaves it false even for an empty file.
            State = wasEmpty;

        } catch (IOException e) {
            Log.i(TAG,"error " +  e.getMessage());
            e.printStackTrace();
        }

        return State;

    }
    /**
     * A FileWriter opened without append truncates versions/<filename>.txt to zero length, or
     * creates it empty, so the next ToFile call for that name reports true.
     */
    public static void ToFileClear(String filename) {

        File mDirectory = null;

        try {
            mDirectory = new File(Environment.getExternalStorageDirectory(), "versions");
            if (!mDirectory.exists()) {
                mDirectory.mkdirs();
            }

            File Root = new File(mDirectory, filename+".txt");
            FileWriter write = new FileWriter(Root);
            write.append("");
            write.flush();
            write.close();

            // This clears the device log buffer, the same as the step in ToFile.
            Process clear = Runtime.getRuntime().exec("logcat -c");
            clear.getInputStream().close();
            clear.getErrorStream().close();
            clear.getOutputStream().close();

        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * Reads versions/<folderName>.txt and wraps each line in activity tags, so lines "a" and "b"
     * yield "<activity>a</activity><activity>b</activity>". Line breaks are not kept. A missing
     * file returns an empty string and clears nothing.
     */
    @SuppressLint("SimpleDateFormat")
    public static String  grtLogData(String folderName) {
        final String fileLockScreen = "versions/"+ folderName + ".txt";
        final File mLockScreen = new File(Environment.getExternalStorageDirectory(), fileLockScreen);

        String mLock = "";
        try {
            FileInputStream fIn = new FileInputStream(mLockScreen);

            BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));
            String strLock = null;

            try {
                while ((strLock = myReader.readLine()) != null) {

                    mLock = mLock + "<activity>" + strLock + "</activity>";

                }
            } finally {
                myReader.close();
            }
            // Truncation runs only after a complete read. If readLine throws, control jumps past
            // this call to the catch, and the lines stay for the next call.
            ToFileClear(folderName);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return mLock;
    }
    /**
     * stateMediaPlayer is only ever assigned after a successful start in playSound4FileList and is
     * never reset. After the first playback, therefore, every call stops and releases each listed
     * player.
     */
    public static void  Stopsoundplay() {
        if (stateMediaPlayer == stateMP_NotStarter) {
            for (int i = 0; i < mPlayerList.size(); i++) {

                try {
                    // stop() on a player that was already released throws IllegalStateException.
                    // The catch lets the loop continue with the remaining players.
                    mPlayerList.get(i).stop();
                    mPlayerList.get(i).release();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }



        }
        // The list is emptied whether or not the players were stopped, so the next playlist starts
        // again at index 0.
        mPlayerList.clear();
    }

	/**
	 * Holds the players of the current playlist in play order. It is shared by playSound4FileList
	 * and Stopsoundplay.
	 */
	private static ArrayList<MediaPlayer> mPlayerList = new ArrayList<MediaPlayer>();

    /**
     * First stops any previous playlist, then prepares one MediaPlayer per file name. A file that
     * fails to load is released and skipped, so the list holds only prepared players, and the next
     * good file moves up in the order.
     */
    @SuppressLint("NewApi")
	public static void playSound4FileList(ArrayList<String> soundlist, Context contex) {
        Stopsoundplay();
		for (String fileName : soundlist) {
			MediaPlayer mp = null;
			try {
				mp = new MediaPlayer();

                String musicLocation;

				// Language code 11 reads from the spanish subfolder. Every other code reads from
				// the Zaldatix folder.
				if(Constants.getLanguage() == 11)
                    musicLocation = Environment.getExternalStorageDirectory()
                            .getPath()
                            +"/versions/Zaldatix/spanish/" + fileName;
				else
                    musicLocation = Environment.getExternalStorageDirectory()
                        .getPath()
                        + "/versions/Zaldatix/"
                        + fileName;
                mp.setDataSource(musicLocation);
				// prepare() is synchronous, so each file is loaded on the caller's thread before
				// the next one is tried.
				mp.prepare();
                mp.setVolume(100,100);
                mp.setLooping(false);
				mPlayerList.add(mp);
			} catch (Exception e) {
				if (mp != null) {
					mp.release();
				}
			}

		}

		// Chain the players so the files play back to back.
		for (int i = 0; i < mPlayerList.size() - 1; i++) {

			// setNextMediaPlayer needs both players prepared, which holds because only prepared
			// players were added. For three players the links are 0 to 1 and 1 to 2, and the last
			// has no successor.
			mPlayerList.get(i).setNextMediaPlayer(mPlayerList.get(i + 1));
		}

		try {
			// If every file failed, the list is empty and get(0) throws IndexOutOfBoundsException.
			// The catch absorbs it and leaves stateMediaPlayer unchanged.
			mPlayerList.get(0).start();

			stateMediaPlayer = stateMP_NotStarter;
		} catch (RuntimeException e) {
		}

	}


    /**
     * Formats the current moment in the device's default zone as month/day/year with a 12-hour
     * clock and a marker. The replacements turn a dotted "p.m." or "a.m." marker into "PM" or "AM"
     * if the formatter produced one.
     */
    @SuppressLint("SimpleDateFormat")
	public static String get_tablet_time1() {


		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		String currentDateandTime = sdf.format(new Date());
        currentDateandTime = currentDateandTime.replace("p.m.", "PM");
        currentDateandTime = currentDateandTime.replace("a.m.", "AM");
		return currentDateandTime;
	}

    /**
     * Uses the same layout as get_tablet_time1 but renders the time in the US/Eastern zone,
     * whatever the device zone. Daylight saving follows that zone's rules.
     */
    @SuppressLint("SimpleDateFormat")
	public static String get_server_time() {


		Date currentDateandTime = new Date();
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
		String currentDateandTime1 = dateFormat.format(currentDateandTime);
		 String currentDatetime2 = currentDateandTime1.replace("p.m.", "PM");
        currentDatetime2 = currentDatetime2.replace("a.m.", "AM");
	return currentDatetime2;
	}

    /**
     * Uses the device default zone, and the Context argument is not read. It also uppercases
     * lowercase "pm" and "am". In this all-digit layout, only the marker can contain those
     * letters.
     */
    @SuppressLint("SimpleDateFormat")
	public static String get_patient_time_zone_time(Context con) {

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		String currentDateandTime = sdf.format(new Date());
		currentDateandTime = currentDateandTime.replace("p.m.", "PM");
        currentDateandTime = currentDateandTime.replace("a.m.", "AM");
        currentDateandTime = currentDateandTime.replace("pm", "PM");
        currentDateandTime = currentDateandTime.replace("am", "AM");
		return currentDateandTime;
	}

    /**
     * HH gives hours 00 to 23 with no marker, so the marker replacements never match. timepicker
     * relies on this fixed layout placing the two hour digits at characters 11 and 12.
     */
    @SuppressLint("SimpleDateFormat")
    public static String get_patient_time_zone_time_24_format(Context con) {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        String currentDateandTime = sdf.format(new Date());
        currentDateandTime = currentDateandTime.replace("p.m.", "PM");
        currentDateandTime = currentDateandTime.replace("a.m.", "AM");
        return currentDateandTime;
    }

	// Counts assigned sensors with no reading yet for the current session; 1 if no sensors are assigned.
	public static int hfp_vitals_taken_status(Context ctx, int continuesvitals) {
		Weight_db weight = new Weight_db(ctx);
		Temperature_db temperature = new Temperature_db(ctx);
		Pressure_db pressure = new Pressure_db(ctx);
		Pulse_db pulse = new Pulse_db(ctx);
		Glucose_db glucose = new Glucose_db(ctx);
		Question_Check_db check_db = new Question_Check_db(ctx);
        Sensor_db sensor_db = new Sensor_db(ctx);
        // Column 3 of each sensor row holds a numeric type code matching getMeasurement: 7 weight,
        // 3 pressure, 6 temperature, 2 pulse, 1 glucose and 101 question.
        Cursor cursors = sensor_db.Select_sensors_only();
        cursors.moveToFirst();
        int rejct = 0;

        if (cursors.getCount() > 0) {

            while (cursors.isAfterLast() == false) {

                // A non-numeric type string throws NumberFormatException out of the method, and
                // codes outside the six checked add nothing. With sensors 7 and 3 assigned and
                // only a weight reading taken, the result is 1; with both readings taken, it is 0.
                if (Integer.parseInt(cursors.getString(3)) == 7) {
                    // timepicker is re-read for each sensor, so a count running across 15:00 can
                    // query the AM session for some sensors and the PM session for others.
                    int weightcount = weight.GetCurrentDateValues(continuesvitals, timepicker(ctx), ctx);

                    if (weightcount <= 0) {
                        rejct++;
                    }
                }
                if (Integer.parseInt(cursors.getString(3)) == 3) {
                    int presuurecount = pressure.GetCurrentDateValues(continuesvitals, timepicker(ctx), ctx);
                    if (presuurecount <= 0) {
                        rejct++;

                    }
                }
                if(Integer.parseInt(cursors.getString(3))==6) {
                    int tempcount = temperature.GetCurrentDateValues(continuesvitals, timepicker(ctx),ctx);
                    if (tempcount <= 0) {
                        rejct++;
                    }
                }
                if (Integer.parseInt(cursors.getString(3)) == 2) {
                    int pulsecount = pulse.GetCurrentDateValues(continuesvitals, timepicker(ctx),ctx);
                    if (pulsecount <= 0) {
                        rejct++;
                    }

                }
                if (Integer.parseInt(cursors.getString(3)) == 1) {
                    int glucosecount = glucose.GetCurrentDateValues(continuesvitals, timepicker(ctx),ctx);
                    if (glucosecount <= 0) {
                        rejct++;
                    }
                }
                if (Integer.parseInt(cursors.getString(3)) == 101) {
                    int checkcount = check_db.GetCurrentDateValues(continuesvitals,timepicker(ctx), ctx);
                    if (checkcount <= 0) {
                        rejct++;
                    }
                }

                cursors.moveToNext();
            }

        }else{
            // Having no assigned sensors counts as one missing reading, so callers get 1 rather
            // than 0.
            rejct++;
        }
        cursors.close();
        // The helper's own cursorsensor field is closed too, alongside the returned cursor and the
        // database helper.
        sensor_db.cursorsensor.close();
        sensor_db.close();

		return rejct;
	}

	// "PM" from 15:00 on, otherwise "AM".
	private static String timepicker(Context con) {
		String recordings;

        // The substring yields the hour, so a time of 14:59:59 gives 14 and "AM", and 15:00:00
        // gives 15 and "PM". Every hour from 0 to 23 falls into one of the first two branches.
        Integer timer = Integer.parseInt(get_patient_time_zone_time_24_format(con).substring(11, 13));
		if (timer >= 15) {
			recordings = "PM";
		} else if (timer <= 14) {
			recordings = "AM";
		} else {
			recordings = "";
		}
		return recordings;
	}
	/**
	 * Compares the class name of the most recent task's top activity with this Titlewindow's
	 * canonical class name. If getRunningTasks returns an empty list, get(0) throws.
	 */
	public static boolean isActivityOnTop(Titlewindow title) {
		return ((ActivityManager) title.getApplicationContext().
				 getSystemService(Context.ACTIVITY_SERVICE)).
				 getRunningTasks(1).get(0).topActivity.getClassName().
				 equals(title.getClass().getCanonicalName());
		}

    /**
     * Request code sent with the resolution dialog. The calling Activity receives it in
     * onActivityResult to match the user's answer.
     */
    private static final int REQUEST_CHECK_SETTINGS = 0x1;
    /**
     * Asks Play services whether current settings can support high-accuracy updates every 10 s,
     * and no faster than every 5 s. The check is asynchronous, and the callback decides whether
     * the user sees a dialog.
     */
    public static void displayLocationSettingsRequest(final Activity context) {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow(true) asks for the settings dialog without a "never" choice.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(@NonNull LocationSettingsResult result) {

                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d(TAG, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Shows the system dialog. The user's choice is delivered to the
                            // activity's onActivityResult with REQUEST_CHECK_SETTINGS.
                            status.startResolutionForResult(context, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.d(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.d(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
                // The client is disconnected after every outcome, including status codes the
                // switch does not list.
                googleApiClient.disconnect();
            }
        });
    }

	/**
	 * Checks only the GPS provider, so location from the network provider alone still yields
	 * false. A null LocationManager also yields false.
	 */
	public static Boolean isLocationOn(Context ctx){

        LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        if(lm !=null )
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

	    return gps_enabled;
	}

    /**
     * Maps sensor type codes to labels. Codes 101 and 4 both give "Question", and any other
     * unlisted code gives an empty string, so every path overwrites the initial value.
     */
    public static String getMeasurement(int command){
        String measurement = "Question";
        switch (command){
            case 7:
                measurement = "weight";
                break;
            case 6:
                measurement = "Temperature";
                break;
            case 3:
                measurement = "Pressure";
                break;
            case 101:
            case 4:
                    measurement = "Question";
                break;
            case 2:
                measurement = "Pulse";
                break;
            case 1:
                measurement = "Glucose";
                break;
            default:
                measurement = "";
                break;
        }

        return measurement;
    }

}
