/*
 * Runs a screen that waits for an A&D blood pressure meter to connect over Bluetooth RFCOMM, reads
 * the packet it sends, stores the reading and passes it to a results screen. On creation it looks
 * for a bonded device with the meter's name and, if there is none, starts discovery;
 * ActionFoundReceiver bonds the found meter and relaunches the activity 15 seconds later. onResume
 * starts a single AcceptThread, guarded by the started flag, which listens on a server socket and
 * hands the first accepted socket to a ConnectedThread. That thread passes each chunk it reads to
 * processInput, which collects chunks in mPacket until the header's length says a packet is
 * complete. A reading measured less than three minutes before it was sent sets flag, and only then
 * is it saved by saveResult and shown in ShowPressureActivity. onStop closes the server socket and
 * clears started, so the next onResume listens again.
 */
package com.zaldatix.telehealth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClasssPressure;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.dal.Weight_db;
import com.zaldatix.telehealth.service.BluetoothService;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import com.zaldatix.telehealth.util.FontsOverride;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AandContinua extends Titlewindow  {
	private static final boolean D = true;
	BluetoothAdapter mBluetoothAdapter;

	final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_ENABLE_BTE = 1;
  	TextView txtStatus;
	private TextToSpeech tts;
	/**
	 * sys, dia and pulses hold the last reading that saveResult stored, as strings; processInput
	 * opens the results screen only when sys is non-null.
	 */
	public String dia,sys,pulses,result_message;
	public String resultValue;
	public String resultValuee;
	BluetoothAdapter bluetoothAdapter;
	TextView txtwelcom,txtReading;
	AnimationDrawable rocketAnimation;
	ImageView rocketImage;
	ObjectAnimator ObjectAnimator,AnimPlz;
    private String pageName = "Blood Pressure Sensor Page";
    
  	String  discoverableAction = BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE;	    

  	boolean flag=false; //set once the latest reading (not a stored previous one) has been received
  	/**
  	 * The well-known Serial Port Profile UUID, used for the service record when no fixed RFCOMM
  	 * channel is known.
  	 */
  	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String TOAST = "toast";
	public static final String DEVICE_NAME = "device_name";
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String PREFS_NAME = "DroidPrefBPSierra";
	public static final String PREFS_NAME_SCHEDULE = "DroidPrefSc";

	public static final String SAVED_SERVER = "saved_server";
	private static final String NAME = "PWAccessP";	
	private BluetoothServerSocket mmServerSocket;
	/**
	 * RFCOMM channel of the listening socket. It is -1 until getPortNr reads it from the first
	 * UUID listener, and later AcceptThreads in the same instance reuse it.
	 */
	private int mPort = -1;
	/**
	 * Collects the bytes of successive reads until processInput sees a whole packet. It is reset
	 * after a complete or oversize packet and kept growing while a packet is incomplete.
	 */
	ByteArrayOutputStream mPacket = new ByteArrayOutputStream(128);
	boolean mPDU_valid=true;
	/**
	 * Set when an AcceptThread is started, so onResume does not start a second listener; onStop
	 * clears it, and so does an AcceptThread that has no socket.
	 */
	boolean started =false;
	//*******variables****//
	private TextView txt_errorMsg;
	boolean is_paired=false;
	private String TAG="AandDcontinua";
	public Date SavedDate=new Date();
	/**
	 * When 1, the next saveResult call stores nothing and sets it back to 0.
	 */
	public int back=0;
	boolean flage=false;
	boolean flage_previous_data=false;
	int fg = 0;

	/**
	 * Text-to-speech initialization callback. On success it selects US English and logs, without
	 * stopping, when that language has no data or no support; on failure it only logs.
	 */
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.US);
			
			Log.i(TAG, "TTS Initilization Success");
			tts.setSpeechRate(0);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "TTS Language is not supported");
			} 
		} else {
			Log.e(TAG, "TTS Initilization Failed");
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {  

			super.onCreate(savedInstanceState);
            // PREFS_NAME is opened only to read the stored port number, which is just logged here.
            SharedPreferences mSharedPreferencesC = getSharedPreferences(PREFS_NAME, 0);
	        appClass.isSupportEnable = false;

	        mPortNumber = mSharedPreferencesC.getInt("PortNumber", -1);
	        Log.d(TAG, "mPortNumber in OnCreate is " + mPortNumber);
			setContentView(R.layout.activity_aand_dreader);
			
			getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

			txt_errorMsg=(TextView)findViewById(R.id.txt_errorMsg);
			  // getPairedDevices and onDestroy test this field; bluetoothAdapter below is filled
			  // by a second getDefaultAdapter call.
			  mBluetoothAdaptere = BluetoothAdapter.getDefaultAdapter();
				 Button measure_manual=(Button)findViewById(R.id.manuval);
				   txtwelcom=(TextView)findViewById(R.id.txtwelcome);
				   txtReading=(TextView)findViewById(R.id.takereading);
				   rocketImage=(ImageView)findViewById(R.id.loading);
				   Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
				   txtwelcom.setTypeface(font, Typeface.BOLD);
				   txtReading.setTypeface(font, Typeface.NORMAL);
				   rocketImage.setBackgroundResource(R.drawable.rocket);
				   // Get the background, which has been compiled to an AnimationDrawable object.
				   rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
				// Start the animation
				   rocketAnimation.start();
				   // The rocket animation runs from the start but stays hidden until setwelcome's
				   // slide animation ends and makes it visible.
				   rocketImage.setVisibility(View.INVISIBLE);
				   Constants.setPIN("39121440");
					txtwelcom.setText(getString(R.string.enterpressurebluetooth));
					this.setwelcome();	
					ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
					FontsOverride.overrideFonts(this.getApplicationContext(), root);
					   //Click on manual entry button
                
                    
					measure_manual.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Going to manual entry finishes this screen, so its onStop closes any
							// listening socket.
							appClass.appTracking(pageName, "Click on Manual entry button");
							Intent page = new Intent(getApplicationContext(), PressureEntry.class);
		                      startActivity(page);
		                      finish();
						   }});
			

						// Device does not support Bluetooth
						if(mBluetoothAdaptere==null){
						// Without an adapter nothing else here can work, so the activity closes at
						// once.
						Log.i(TAG, "Bluetooth is not available");
						finish();
						return;
						}
		                // Must be set before CheckBlueToothState and getPairedDevices run, because
		                // both of them use bluetoothAdapter, the second through devicecheck.
		                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		                CheckBlueToothState();
		                //get paired devices
		                getPairedDevices();
		                //Register Receiver to check device pairing	
		                registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Moves accessibility focus to the welcome text half a second after the activity resumes.
		Runnable task = new Runnable() {
		    public void run() {
		    	txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		    }
		};
		ScheduledExecutorService worker = 	  Executors.newSingleThreadScheduledExecutor();
		appClass.getClass();
		worker.schedule(task, 500, TimeUnit.MILLISECONDS); 
		// shutdown does not cancel the task already scheduled: by default a scheduled executor
		// still runs delayed tasks after shutdown, and then the thread ends.
		worker.shutdown();
	}
	@Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);        
    }

    // get already paired Devices list
    private void getPairedDevices()
    {
    	// is_paired becomes true as soon as any bonded device name contains the meter's model
    	// name, and it stays true.
    	Set<BluetoothDevice> pairedDevices = mBluetoothAdaptere.getBondedDevices();
		
		if (pairedDevices.size() > 0) {
		    Log.d(TAG, "get paired devices list");
		    for (BluetoothDevice device : pairedDevices) {
		           
		           if(device.getName() != null && device.getName().contains("A&D UA-767PBT-Ci") ){
		               is_paired=true;
		               Log.i(TAG, "Device already  paired with the sensor");    	
		           }
		    }
		}
		// With no bonded meter, discovery starts; each device it finds is delivered to
		// ActionFoundReceiver, which bonds the meter.
		if (!is_paired )
		{
			Log.i(TAG, "Device not paired with the sensor calling autp pair request");
			devicecheck();    
		}
    }

	@Override
	 protected void onDestroy() {
	      super.onDestroy();
          
	      
	     // Matches onCreate, which registers the receiver only after it has confirmed that the
	     // adapter exists.
	     if (mBluetoothAdaptere != null)
	     	unregisterReceiver(ActionFoundReceiver);
	   }
    


	/**
	 * Receives discovery results. For a device whose name contains the meter's model, it marks the
	 * Continua flow active, bonds through the hidden createBond method by reflection, and after 15
	 * s relaunches this activity with its own intent, so onCreate and onResume run again with the
	 * new bond.
	 */
	private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	try
        	{
	            String action = intent.getAction();        
	            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                
	                // Devices that report no name are skipped.
	                if(device.getName() != null && device.getName().contains("A&D UA-767PBT-Ci") ){
	        			try{
	        				Constants.setcontinua("1");
	        			     Method m = device.getClass()
	        			           .getMethod("createBond", (Class[]) null);
	        			     m.invoke(device, (Object[]) null);
	        			    
	        			     // restart this activity once the bonding had time to complete
	        			     new Handler().postDelayed(new Runnable() {
	        			         
	        			         @Override
	        					public void run() {
	        			           Log.i(TAG, "Device paired with the sensor");
	        			           
	        							// Reusing getIntent with no animation makes the relaunch
	        							// look like it happens in place; finish removes the old
	        							// instance, whose onStop then closes its listener.
	        							Intent intent = getIntent();
	        							overridePendingTransition(0, 0);
	        							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        							overridePendingTransition(0, 0);
	        							startActivity(intent);
	        							finish();
	        							
	        					}
	        			       }, 15000);
	        			   
	        			 			     
	        			}
	        			catch(Exception ex)
	        			{
	        				Log.i(TAG, "Exception in Device paired with the sensor");
	        			}
	                }
	            }
        	}
        	catch(Exception ex)
			{
				Log.e(TAG, "Exception  onReceive in Device paired with the sensor");
			}
        };
    };
    @Override
	public void onStop() { 

		super.onStop();
		Log.e(TAG, "+++++++++++++++ on stop  continua+++++++++++++++++++");
		// Marks the Continua flow inactive, the reverse of the receiver setting it to 1 before
		// bonding.
		Constants.setcontinua("0");
		// Cleared so that the next onResume builds a new AcceptThread.
		started = false;
		try
		{
			mBluetoothService.stop();
		}
		catch(Exception e){}

		try{
			// Closing the server socket makes a blocked accept in AcceptThread throw IOException,
			// which ends that thread.
			if(mmServerSocket!=null)
				mmServerSocket.close();
		}catch(IOException | NullPointerException e){}


		try
		{if(mmServerSocket!=null)
			mmServerSocket.close();}
		catch(IOException | NullPointerException e)
		{

		}
		isMyAdviceServiceRunning();
	}
    
   @SuppressLint("NewApi")
   private class AcceptThread extends Thread{

		public AcceptThread() {
			
			BluetoothServerSocket tmp = null;
			// Only on the first listener of this instance: a UUID listener is opened so that
			// getPortNr can read the channel it was given, and later listeners reuse that channel.
			if (mPort == -1) {
				/*
				 * We do not have a port number to specify. Lets just listen
				 * securely, so only a paired meter's connection is taken.
				 */
				try {
					tmp = mBluetoothAdapter
							.listenUsingRfcommWithServiceRecord(
									"PWAccessP", MY_UUID);
					
				} catch (IOException e) {

				}
				
				mmServerSocket = tmp;

				// For next time (i.e. if this goes out of range):
				mPort = getPortNr();
			}
			Log.d("AcceptThread" , "In AcceptThread mPort is "+mPort);

			/* 
			 * If MY_UUID didn't work (the port number will be 
			 * larger than 256), we try to create an server socket
			 * with the (then static) port number, as suggested 
			 * in the Serial Port Profile specification v. 1.1.
			 */
			try {
				// Calls the hidden listenUsingRfcommOn with the channel in mPort. If the call
				// returns, its socket replaces any UUID listener opened above; if it throws, tmp
				// keeps that listener.
				Method m = mBluetoothAdapter.getClass().getMethod(
						"listenUsingRfcommOn",
						new Class[] { int.class });
				tmp = (BluetoothServerSocket) m.invoke(mBluetoothAdapter,
						mPort);
			} catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {

			}
			// Falls back to a plain UUID listener when no socket came out of the steps above.
			if (tmp == null) {
				try {
					tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("PWAccessP", MY_UUID);
				} catch (IOException e) {
				}
			}
			mmServerSocket = tmp;
		
			
			
		}

		public void run(){
			BluetoothSocket socket = null;
			// With no socket nothing can be accepted, so started is cleared to let a later
			// onResume try again.
			if (mmServerSocket == null) {
				Log.e("AcceptThread", "no server socket");
				started = false;
				return;
			}

			try {
                while (true){
                	Log.d("AcceptThread", "listening");
                	// accept blocks until the meter connects; the loop goes round again only if it
                	// returns null.
                	socket = mmServerSocket.accept();
                	
                	if(socket != null) break;
                	
                }
			} catch (IOException e) {
				// An IOException, as when onStop closes the socket, ends the thread without a
				// connection.
				Log.d("AcceptThread", "not listening");
				return;
			}
	
			connected(socket);
			try {
				// Each AcceptThread takes one connection; closing the listener afterwards stops it
				// accepting more.
				mmServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}


	}
   
 @SuppressLint("NewApi")
 public synchronized void connected(BluetoothSocket socket){
   	
	 // Start the thread to manage the connection and perform transmissions
	
	    Log.d("connected", "connected");
		new ConnectedThread(socket).start();
		


}
 
 /**
  * Owns the accepted socket. It reads each chunk, hands it to processInput on this same thread and
  * writes an acknowledgment after it, until a read fails.
  */
 private class ConnectedThread extends Thread {
     private final InputStream mmInStream;
     private final OutputStream mmOutStream;
     private final BluetoothSocket mmSocket;
     String TAG = "connected Thread";

     public ConnectedThread(BluetoothSocket socket ) {
         Log.d(TAG, "create ConnectedThread" + socket);
         Log.d(TAG, "print socket " + socket.getRemoteDevice());
         

         InputStream tmpIn = null;
         OutputStream tmpOut = null;

         // Get the BluetoothSocket input and output streams
         try {
             tmpIn = socket.getInputStream();
             tmpOut = socket.getOutputStream();
         } catch (IOException e) {
             Log.e(TAG, "temp sockets not created", e);
         }

         mmInStream = tmpIn;
         mmOutStream = tmpOut;
         mmSocket = socket;
     }

     public void run() {
         Log.i(TAG, "BEGIN mConnectedThread");
         // repeat counts the half-second waits. Starting from 0, the inner loop sleeps at most
         // once (repeat becomes -1), then falls through to read, which blocks until data arrives.
         int repeat = 0;
         int bytes;

         // Keep listening to the InputStream while connected
         while (true) {
             try {

            	  // wait briefly for data to arrive
            	  while (mmInStream.available() <= 0){
                	 if(repeat<0) break;
                	  Log.i(TAG, "inside repeat");
                  	 try {
						Thread.sleep( 500 );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	 
                	 repeat--;
                 }
 
         // Read from the InputStream
                 byte[] buffer = new byte[1024];
                 // read returns how many bytes it filled, and processInput appends only that many;
                 // a new buffer is made for each read.
                 bytes = mmInStream.read(buffer);
                 
                 
                 Log.i(TAG, "Received  data from stream");
                 Log.i(TAG, "Received " + bytes + " bytes" + buffer.toString());
         
                 // re-initialize repeat
         repeat = 0;
         
                 
                 // do something with the input
         
                 processInput(bytes, buffer);

              // Acknowledges every chunk, whether or not processInput found a complete packet.
              write("PWA4".getBytes());     //Ack Message
        }
        catch (IOException e) {
          // When a wait or read fails, as when the meter drops the link, the socket is closed and
          // the thread ends.
          Log.e(TAG, "disconnected a and d");
          try {
              mmSocket.close();
          } catch (IOException ce) {
              Log.e(TAG, "socket close failed");
          }
          return;
    } // end of while
   } // end of run
}
     
     /**
      * Write to the connected OutStream.
      *
      * @param buffer The bytes to write
      */
     public void write(byte[] buffer) {
         try {
             mmOutStream.write(buffer);
         } catch (IOException e) {
             Log.e(TAG, "Exception during write");
         }
     }
 }

 

     /**
      * Reads the RFCOMM channel of mmServerSocket by reflection, through the private fields
      * mSocket and mPort. Any failure, such as a null socket or a missing field, gives -1.
      */
     private int getPortNr() {
		int port = -1;

		try {
			Field f = BluetoothServerSocket.class
					.getDeclaredField("mSocket");
			f.setAccessible(true);
			BluetoothSocket socket = (BluetoothSocket) f
					.get(mmServerSocket);
			f.setAccessible(false);

			f = BluetoothSocket.class.getDeclaredField("mPort");
			f.setAccessible(true);
			port = (Integer) f.get(socket);
			f.setAccessible(false);

			Log.d("getport", "BluetoothListenThread:getPortNr: Listening Port: "
					+ port);
		} catch (Exception e) {
			Log.e("getpo rt", "SensorService: getPortNr ", e);
			port = -1;
		}

		return port;
	}
     /**
      * Digit table, indexed by each nibble in getHex.
      */
     static final String HEXES = "0123456789ABCDEF";
 	
 	private BluetoothService mBluetoothService = null;
	/**
	 * Read in onCreate and only logged.
	 */
	private int mPortNumber=0;
 	
 	/**
 	 * Writes up to bytes entries of raw as two-digit uppercase hex, each followed by a space:
 	 * {0x02, 0xA0} with 2 gives "02 A0 ". A count of 0 or less never reaches zero as it is
 	 * decremented, so the whole array is written. A null array gives null.
 	 */
 	public static String getHex( byte[] raw , int bytes) 
 	{
	    if ( raw == null ) 
	    {
	      return null;
	    }
	    final StringBuilder hex = new StringBuilder( 3 * raw.length );
	    for ( final byte b : raw )
	    {
	    	// Masking before the shift and lookup keeps a negative byte's sign extension out of
	    	// the index, so each index stays between 0 and 15.
	    	hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
	    	bytes--;
	    	if ( bytes == 0 )break;	    
	    }
	    return hex.toString();
	 }
	
	ByteArrayOutputStream mPackete = new ByteArrayOutputStream(128);
	boolean mPDU_valide=true;
	 	 
	StringBuffer sb=new StringBuffer("");

    /**
     * Appends count bytes to mPacket, then works on everything collected so far. It decodes the
     * measured and sent times to set flag, checks the packet type and length, and once the packet
     * is complete reads the model, serial and reading text. When flag is set it saves the reading
     * and shows it. It runs on ConnectedThread.
     */
    private void processInput(int count, byte[] dataBuffer) {
        mPacket.write(dataBuffer,0,count);
        Log.d(" process", "Hex data<<< " + getHex(dataBuffer, count));
       int type = 0;
       boolean pdu_valid=true;
       
	    
	   DecimalFormat formatter = new DecimalFormat("00");
	   byte dataByte,lowByte;
	   // Padding the copy with zeros to at least 22 bytes lets offsets 9 to 21 be read even from a
	   // short packet; in a padded packet the year bytes are zero, so the timing check below is
	   // skipped.
	   byte[] packetBytes=Arrays.copyOf(mPacket.toByteArray(), Math.max(mPacket.size(), 22));
	   dataByte=packetBytes[10];
	   lowByte=packetBytes[9];
	   
	   String first=Integer.toHexString(dataByte & 0xff);
	   String second=Integer.toHexString(lowByte & 0xff);
	   String last_data_flag_hex=first+second;
	   
		    // The two unpadded hex strings are joined and parsed only to be compared with zero.
		    // The result is 0 only when bytes 9 and 10 are both 0, that is, when there is no
		    // measured year.
		    int last_data_flag_val=Integer.parseInt(last_data_flag_hex,16);
		   
		   dataByte=packetBytes[11];
		   first=Integer.toHexString(dataByte & 0xff);
		   // Going to hex and back leaves just the unsigned byte value, from 0 to 255.
		   int date_y1=Integer.parseInt(first,16);
		   
		   dataByte=packetBytes[12];
		   first=Integer.toHexString(dataByte & 0xff);
		   int date_y2=Integer.parseInt(first,16);
		   
		   dataByte=packetBytes[13];
		   first=Integer.toHexString(dataByte & 0xff);
		   int date_y3=Integer.parseInt(first,16);	
		      
		   dataByte=packetBytes[14];
		   first=Integer.toHexString(dataByte & 0xff);
		   int date_y4=Integer.parseInt(first,16);	

		   dataByte=packetBytes[18];
		   first=Integer.toHexString(dataByte & 0xff);
		   int sys_date_y1=Integer.parseInt(first,16);
		   
		   dataByte=packetBytes[19];
		   first=Integer.toHexString(dataByte & 0xff);
		   int sys_date_y2=Integer.parseInt(first,16);
		   
		   dataByte=packetBytes[20];
		   first=Integer.toHexString(dataByte & 0xff);
		   int sys_date_y3=Integer.parseInt(first,16);	
		      
		   dataByte=packetBytes[21];
		   first=Integer.toHexString(dataByte & 0xff);
		   int sys_date_y4=Integer.parseInt(first,16);	
		   
		   String ty1,ty2,ty3,ty4,fdate,sys_ty1,sys_ty2,sys_ty3,sys_ty4,fys_date;
		   ty1=formatter.format(date_y1);
		   ty2=formatter.format(date_y2);
		   ty3=formatter.format(date_y3);
		   ty4=formatter.format(date_y4);
		   
		   sys_ty1=formatter.format(sys_date_y1);
		   sys_ty2=formatter.format(sys_date_y2);
		   sys_ty3=formatter.format(sys_date_y3);
		   sys_ty4=formatter.format(sys_date_y4);
		   
		   // Two-digit month, day, hour and minute joined for the logs below: month 3, day 7, hour
		   // 9 and minute 5 give "03070905".
		   fdate=ty1+ty2+ty3+ty4;
		   fys_date=sys_ty1+sys_ty2+sys_ty3+sys_ty4;
		   
		   
		   Log.i(" process","measur date.."+fdate);
		   Log.i(" process","transmitted date."+fys_date);
           
		   if(last_data_flag_val!=0){
		   
		   // Bytes 9-10 and 16-17 hold the years, low byte first; the four bytes after each are
		   // month, day, hour and minute.
		   int measured_year=(packetBytes[9]&0xff)|((packetBytes[10]&0xff)<<8);
		   int sent_year=(packetBytes[16]&0xff)|((packetBytes[17]&0xff)<<8);
		   // GregorianCalendar counts months from zero, hence the minus one.
		   Calendar measured=new GregorianCalendar(measured_year, date_y1-1, date_y2, date_y3, date_y4);
		   Calendar sent=new GregorianCalendar(sent_year, sys_date_y1-1, sys_date_y2, sys_date_y3, sys_date_y4);
		   // Example: measured at 09:05 and sent at 09:07 on the same day gives 2 minutes, so flag
		   // is set; sent at 09:15 gives 10, and the reading is taken as an earlier stored one. A
		   // sent time before the measured time gives a negative count, which also sets flag.
		   long value=TimeUnit.MILLISECONDS.toMinutes(sent.getTimeInMillis()-measured.getTimeInMillis());
		   if(value<3)//the reading was measured less than 3 minutes before it was sent
		     {
			    // flag gates both saving and showing the reading further down.
			    flag=true;
				Log.i(" process","Got last data from A and D  continua...");
		    
		     }
		   else
		   {
			   Log.i(" process","Reading previous data from A and D continua...");
		   }
		   
		   
		   
	     }
		   
        // first two bytes contain packet type
        ByteArrayInputStream bais = new ByteArrayInputStream(mPacket.toByteArray());
        // The type is read from the unpadded buffer: two bytes, low byte first, and only 0x02 is
        // accepted.
        type = bais.read() + (bais.read() << 8);
        if (type != 0x02 ) {
            Log.e(" process", "< Incorrect packet type");
            pdu_valid=false;
        }
        
        // The length is four bytes, low byte first, counting the bytes after a fixed 0x3c (60)
        // byte header: 2 for type, 4 for length, 2 for model, 27 skipped, 12 for serial and 13
        // skipped.
        int length = 0;
        boolean pdu_length_valid=true;
        if (pdu_valid) {
            // next four bytes are the length of the APDU
            length = bais.read() + (bais.read() << 8) + (bais.read() << 16) + (bais.read() << 24);
            // if we don't have the whole APDU, wait for the rest 
            if( (length + 0x3c) != mPacket.size()) {
                // Example: a length of 20 expects 80 bytes. With 50 collected, pdu_valid stays
                // true and only pdu_length_valid drops, so mPacket is kept for the next chunk to
                // complete it; with 90 collected the packet is invalid and the buffer is cleared.
                if ((length + 0x3c) < mPacket.size()) {
                    Log.d(" process", "< Packet too big...pktLen=" + length);
                	pdu_valid = false;
                	pdu_length_valid=false;
                } else {
                   Log.d(" process", " Incomplete data from A and D continua..");
                    pdu_length_valid=false;
                }
            }
        }
     
       if (pdu_valid){
        if (pdu_length_valid){
    	String apdu="";
		Log.d(" process", "< type=" + type);
		Log.d(" process", "< length=" + length);

        byte[] idBuffer = new byte[16];

        /* Get Model number */
		int tap = bais.read() + (bais.read() << 8);
		// A model code of 767 selects the UA-767PBT layout with a 9-character reading; any other
		// value selects the UC-321PBT layout with 13.
		Log.d(" process", "< devTap=" + tap);
		// These skips, 27 bytes in all, step over unused header fields and bring the stream to the
		// serial number at offset 35.
		bais.skip(1);
		bais.skip(7);
		bais.skip(7);
		bais.skip(6);
		bais.skip(6);
			
		byte[] id1Buffer = new byte[16];
		/* Get Serial No */
		bais.read(id1Buffer,0,12);
		// These 13 skipped bytes finish the 60-byte header, so the reading text starts right after
		// it.
		bais.skip(10);
		bais.skip(1);
		bais.skip(1);
		bais.skip(1);
			
			String model = "";
			String serial;
		if (tap == 767) {
			bais.read(idBuffer, 0 , 10);
			apdu = new String (idBuffer, 0, 9);
			model = "UA-767PBT";
            serial = new String (id1Buffer, 0, 11);
			
		} else {
			bais.read(idBuffer, 0 , 14);
			apdu = new String (idBuffer, 0, 13);
			model = "UC-321PBT";
            serial = new String (id1Buffer, 0, 11);
		}
       // The reading is ASCII hex: characters 2–3 hold systolic minus diastolic, 4–5 diastolic and
       // 6–7 pulse. "80283C48" gives 0x28 = 40 and diastolic 0x3C = 60, so systolic is 100, with
       // pulse 0x48 = 72, saved as "100,60,72".
       if(apdu.startsWith("80"))
       {
    	int dia	= Integer.parseInt(""+apdu.charAt(4)+apdu.charAt(5),16);   // Get DIA
  		int sys = Integer.parseInt(""+apdu.charAt(2)+apdu.charAt(3),16)+ dia; // Get SYS
  		int pulse = Integer.parseInt(""+apdu.charAt(6)+apdu.charAt(7),16);
  		Log.i(" process","(Sys-Dia)tolic P = " +sys+" Diastolic P = "+dia +" Pluse "+pulse);
  		String result_values=sys+","+dia+","+pulse;
  		sb.append(result_values);
  		if(flag)
  		{
  			saveResult(result_values);                                             // calling savebp function
  		}
  		// this.sys is set only by a saveResult call that did not fail, so a failed insert leaves
  		// nothing to show unless an earlier save already set it.
  		if(flag && this.sys != null)
  		{
  			Intent bp_result_continua=new Intent(getApplicationContext(),ShowPressureActivity.class);
  			bp_result_continua.putExtra("sys", this.sys);
  			bp_result_continua.putExtra("dia", this.dia);
  			bp_result_continua.putExtra("pulse", pulses);
  			// The row id returned by the insert in saveResult.
  			bp_result_continua.putExtra("pressureid",lastinsert_id);
  			startActivity(bp_result_continua);
  			// Finishing runs onStop, which closes the listener and marks the Continua flow
  			// inactive.
  			finish();
  		}
      }
   else
   {
	   Log.e(" process","Invalid BP Reading in A and D continua!!!");
   }
 
      
		
			Log.i(" process", model + " sn: " + serial + " Reading: " + apdu);
			resultValue = apdu;
         		// A complete packet has been used up, so the next chunk starts a new one.
         		mPacket.reset();	        
        }
       }
        else {			
            // Save so we synch
            mPDU_valid = false;
    		
            // A packet with the wrong type or an oversize length is dropped whole; the next chunk
            // has to begin a new packet to be accepted.
            mPacket.reset();	        
			Log.i(" process", "Invalid PDU!!!");
			
        }
        try{
           bais.close();
        }
        catch (IOException e) {
            Log.e(" process", "Problem closing input stream.in A and D");
        	
        }
        
}   


        /**
         * Stores the blood pressure reading in the local database.
         * 
         * @param input
         *            Reading as "systolic,diastolic,pulse".
         */
        private void saveResult(String input) {
        
        	Log.i(TAG, "saving A and D continua bp data");
        	if(back==1)
        	{
        		back=0;
        	}
        	else
        	{
        	
        	   // patient_id defaults to "-1" when no user is stored.
        	   String patient_ids=getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE).getString("patient_id", "-1");
	    	 
	    	if(input.trim().length() != 0)
	        {       // Store the result
	         
            try{
            	//****sectiondate
        		int flag_previous_entry=getSharedPreferences(CommonUtilities.USER_FLOW_SP, MODE_PRIVATE).getInt("flow", 0);
        		// Only when the stored flow is 1 is a new section date written, in the patient's
        		// time zone; otherwise the date stored earlier is used below, or "0" if there is
        		// none.
        		if (flag_previous_entry == 1 ) // check flow of previous entry if it is 1 (new entry)
        		{
        			SharedPreferences sf=getSharedPreferences("sectiondate", MODE_PRIVATE);
        			SharedPreferences.Editor editor = sf.edit();
        			editor.putString("sectiondate",  Util.get_patient_time_zone_time(this));
        			editor.commit();

        		}
        		//****sectiondate
            String result[]=input.split(",");
            // The time slot defaults to "AM" when none is stored.
            String TimeSlot=getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, MODE_PRIVATE).getString("timeslot", "AM");
            ClasssPressure pressure=new ClasssPressure();
            pressure.setPatient_Id(patient_ids);
            pressure.setSystolic(Integer.parseInt(result[0]));
            pressure.setDiastolic(Integer.parseInt(result[1]));
            pressure.setPulse(Integer.parseInt(result[2]));
            pressure.setInputmode(0);
            pressure.setTimeslot(TimeSlot);
            pressure.setSectionDate(getSharedPreferences("sectiondate", MODE_PRIVATE).getString("sectiondate", "0"));
            pressure.setPrompt_flag("4");
            // The id InsertPressure returns is kept for the results screen.
            lastinsert_id=dbcreatepressure.InsertPressure(pressure);

           
                    Log.i(TAG, "inserting bp from in a and d");
                    // These fields are set only after the insert returns without throwing, which
                    // processInput relies on when it checks sys.
                    sys=""+result[0];
   			        dia=""+result[1];
   			        pulses=""+result[2];
           }
            catch(Exception e)
            {
            	Log.i(TAG,"Exception inserting bp from in a and d continua");
            }
	}
        	
   }
    }
        
		Weight_db dbcreateweight = new Weight_db(this);
		/**
		 * Database helpers built with the activity as their context.
		 */
		Pressure_db dbcreatepressure = new Pressure_db(this);
		int lastinsert_id = 0;

	    @Override
	    public  void onBackPressed() {  //for disable physical back button
	    	
	    	      
	           return ;
	             
	    }
	   // Key Down
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) 
	    {    
	           return super.onKeyDown(keyCode, event);
	    }
	    /**
	     * Scans running services for the AdviceService class name and returns true at the first
	     * match.
	     */
	    private boolean isMyAdviceServiceRunning() {
	        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if ("com.zaldatix.telehealth.service.AdviceService".equals(service.service.getClassName())) {
	                return true;
	            }
	        }
	        return false;
	    } 
	    private BluetoothAdapter mBluetoothAdaptere=null;
		//check if bluetooth in enabled
		 private void CheckBlueToothState()
		{	SharedPreferences mSharedPreferencesC = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
		    // The message comes from the ERROR_MSG preferences, or "-1" if none is stored. When
		    // the adapter is off, the system enable dialog is also requested, and its result comes
		    // back to onActivityResult.
		    String msg=mSharedPreferencesC.getString("bluetooth_error", "-1");
			if (bluetoothAdapter==null){
				errorShow(msg);
	        }else
		    {
                if(!bluetoothAdapter.isEnabled()){
                	errorShow(msg);
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}else{
                     if(!bluetoothAdapter.isDiscovering()){
		           
						}
					}
			}
		}
		 
		 public void devicecheck()
		 {  
			
			 // Results arrive at ActionFoundReceiver; bluetoothAdapter must already be set.
			 bluetoothAdapter.startDiscovery();
			     
		 }
		 private void setwelcome() {
			 // preferenceWelcome(0) only reads the stored flag and writes nothing.
			 if(preferenceWelcome(0)==true)
		        {
				 	
			        String str=getString(R.string.enterpressurebluetooth);
			        
					txtwelcom.setText(str);
					
		        }
		        else
		        {      String str1=getString(R.string.enterpressurebluetooth);
		    	  txtwelcom.setText(str1);
		         
		        }
			 	ObjectAnimator oa = ObjectAnimator;
		       	  // Slides the welcome text up 50 pixels over one second; when it ends, the
		       	  // loading animation, which is already running, becomes visible.
		       	  AnimPlz  =  ObjectAnimator.ofFloat(txtwelcom, "translationY",0, -50);
		       	  AnimPlz.setDuration(1000);
		       	  AnimPlz.start();
		       	    AnimPlz.addListener(new AnimatorListenerAdapter() {
		                @Override
		                public void onAnimationEnd(Animator animation) {
		                	rocketImage.setVisibility(View.VISIBLE);
		                	
		                }
		            });
			   	
		 }
		 /**
		  * Returns true only when the stored welcome value is 0, false for any other value
		  * including the default -1, and null if reading fails. With insert 1 it also stores 1,
		  * but the result still reflects the value read before that write.
		  */
		 public Boolean preferenceWelcome(int insert) { 
		        Boolean welcome = false; 

		        try{
		            SharedPreferences mSharedPreferencesC = getSharedPreferences(PREFS_NAME_SCHEDULE,MODE_PRIVATE);
		            int isWelcome = mSharedPreferencesC.getInt("welcome", -1);             
		            if(insert == 1){  
		                SharedPreferences.Editor editor; 
		                editor = mSharedPreferencesC.edit();
		                editor.putInt("welcome",1);
		                editor.commit();  
		            }
		            if(isWelcome == 0){
		                welcome = true;
		            }else{
		                welcome =false;
		            }
		        }catch(Exception e)
		        {
		            Log.e("Droid Error", e.getMessage());
		            welcome = null;
		        }
		        return welcome;
		    }
		    
		@Override
		protected void onResume() {
			super.onResume();
			    	Log.i(TAG, "+++++++++++++++ on resume  continua+++++++++++++++++++");
			    	 // mBluetoothAdapter is first set here and is the adapter AcceptThread listens
			    	 // on, so it must be assigned before any AcceptThread is built.
			    	 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			    	    	//Check for a paired continua device
			    	    	boolean deviceFound=false;
			    	    	      Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			    	    	      if (pairedDevices.size() > 0) {
			    	    	             for (BluetoothDevice device : pairedDevices) {
			    	    	                     if(device.getName() != null && device.getName().contains("UA-767PBT-Ci") ){
			    	    	                             deviceFound = true;
			    	    	                             break;
			    	    	                     }
			    	    	             }
			    	    	      }

			    	    	      // With no bonded meter, it asks to become discoverable unless
			    	    	      // the adapter already is connectable and discoverable; in every
			    	    	      // other case it starts one AcceptThread if none is running.
			    	    	      if(!deviceFound){
			    	    	              if (mBluetoothAdapter.getScanMode()!= BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
			    	    	              {
			    	    	                      Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			    	    	                      discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
			    	    	                      // The result comes back to onActivityResult under
			    	    	                      // REQUEST_ENABLE_BT, which checks the adapter state
			    	    	                      // again.
			    	    	                      startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT);
			    	    	              }else if (!started){
			    	    	                      // Set before the thread starts, so a quick second
			    	    	                      // onResume sees it.
			    	    	                      started = true;
			    	    	                      new AcceptThread().start();
			    	    	              }
			    	    	      }else if (!started){

			    	    	              started = true;
			    	    	              new AcceptThread().start();
			    	    	     }	
			    	    try{ 
			    	    	boolean value = Settings.System.putInt(getBaseContext().getContentResolver(),
			    	    	        "bluetooth_discoverability_timeout", 0); //zero = never timeout
			    	    	Log.e("BluetoothService", "Could not set discoverability timeout to " + value + " seconds.");

			    	    	// After writing the system setting, it calls the hidden
			    	    	// setDiscoverableTimeout and getDiscoverableTimeout by reflection,
			    	    	// asking for 300 seconds and logging what the adapter reports.
			    	    	int scantimeout = 300;
			    	    	
			    	    	Method setScanMode = mBluetoothAdapter.getClass().getMethod("setDiscoverableTimeout", int.class);
			    	    	setScanMode.invoke(mBluetoothAdapter,scantimeout);

			    	    	Method getScanMode = mBluetoothAdapter.getClass().getMethod("getDiscoverableTimeout");
			    	    	  scantimeout =(Integer) getScanMode.invoke(mBluetoothAdapter);
			    	    	Log.d("discovrable time", "you r dicoverable for " + scantimeout);

			    	    } catch (NoSuchMethodException e) {
			    	            e.printStackTrace();
			    	    } catch (IllegalAccessException e) {
			    	            e.printStackTrace();
			    	    } catch (IllegalArgumentException e) {
			    	            e.printStackTrace();
			    	    } catch (InvocationTargetException e1) {
			    	            e1.printStackTrace();
			    	    }		    
				
			    }
			    	
			    	  
	//Bluetooth on activity result 
				  public void onActivityResult(int requestCode, int resultCode, Intent data) {
				    
				    // REQUEST_ENABLE_BT and REQUEST_ENABLE_BTE are both 1, and the discoverability
				    // request in onResume uses the same code, so each result from this screen
				    // checks the Bluetooth state again here.
				    if(requestCode == REQUEST_ENABLE_BT)
				    {
				        CheckBlueToothState(); 
		            
				    }
		            else
		            {
				            Log.d("onActivityResult ", "onActivityResult " + resultCode);
				            Log.d("onActivityResult ", "requestCode is " + requestCode);
				            
		         
				           if (requestCode == REQUEST_ENABLE_BT)
		            {
				            	Log.d("onactivityresult", "new thread created");
		              		   new AcceptThread().start();
				               started =true;
				            }
		            }
				  }

	/**
	 * Shows msg at full opacity, cancelling any fade still running, then hides it on the UI thread
	 * after three seconds. The timer would repeat every three seconds but cancels itself on its
	 * first run, and each call makes a new timer.
	 */
	public void errorShow(String msg) {
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
		txt_errorMsg.setText(msg);
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						txt_errorMsg.animate().alpha(0);
                        txt_errorMsg.setVisibility(View.GONE);
						t.cancel();
					}
				});
			}
		}, 3000, 3000);
	}
}
