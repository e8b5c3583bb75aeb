/*
 * Links to a device through the audio jack. A write thread plays a continuous stereo sine tone
 * through AudioTrack, and a read thread records mono 16-bit microphone input through AudioRecord.
 * A broadcast receiver watches headset plug events. Recorded chunks and plug events all go through
 * one Handler, which calls the ReadDataListener on the thread whose Looper it was bound to when
 * the constructor ran. Volatile flags set by the start and stop methods end each worker loop.
 */
package com.velveria.pclinklibrary.connection;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioConnection {
	private static final String TAG = "AudioConnection";

	/**
	 * 音頻數據讀取之後會通過這個接口傳出
	 * 
	 */
	public interface ReadDataListener {
		/**
		 * 音頻數據讀取完之後會通過這個接口傳出
		 * @param data 音頻數據
		 * @param length 音頻數據長度
		 */
		public void onReceive(short[] data, int length);
		public void onUnPlugged();
		public void onPlugged(); 
	}

	/**
	 * Called only from ReadHandler, so listener code never runs on the read or write thread.
	 */
	private ReadDataListener mHandler;
	/**
	 * 接收到音頻數據
	 */
	private final int MESSAGE_RECV_DATA = 1;
	/**
	 * Bundle keys for the sample array and its length in a MESSAGE_RECV_DATA message.
	 */
	private final String MESSAGE_RECV_DATA_PARAM1 = "MESSAGE_RECV_DATA_PARAM1";
	private final String MESSAGE_RECV_DATA_PARAM2 = "MESSAGE_RECV_DATA_PARAM2";
	/** 音频线拔出 */
	private final int MESSAGE_HEADSET_UNPLUGGED = 91;
	/** 音频线插入 */
	private final int MESSAGE_HEADSET_PLUGGED = 92;

	// 模拟音
	private AudioTrack audioTrack;
	private int trackBufferSize;
	private volatile boolean isWriting;
	private WriteThread writeThread;
	private final int duration = 10; // seconds
	private final int sampleRate = 44100;
	private final int frequency = 21000;
	/**
	 * One tone buffer lasts duration seconds: 10 × 44100 = 441000 samples, so generatedSnd holds 4
	 * × 441000 = 1764000 bytes.
	 */
	private final int numSamples = duration * sampleRate;
	private final double[] sample = new double[numSamples];
	// 這裡需要4倍的duration長度的buffer (雙聲道, 16 bit)
	private final byte[] generatedSnd = new byte[4 * numSamples];

	// 音頻輸入讀取
	private AudioRecord audioRecord;
	private int recordBufferSize;
	private volatile boolean isReading;
	private ReadThread readThread;

	// 通用
	private Context mContext;
	private ReadHandler readHandler;
	private MusicIntentReceiver myReceiver;

	/**
	 * init registers the headset receiver, so destroy has to be called on this same object to
	 * unregister it.
	 */
	public AudioConnection(Context context, ReadDataListener needCallbackClassHandler) {
		this.mContext = context;
		this.mHandler = needCallbackClassHandler;

		init();
	}

	@SuppressLint("NewApi")
	private void init() {
		// track init
		trackBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		if (audioTrack == null) {
			// The playback buffer is eight times the reported minimum; in MODE_STREAM, write
			// blocks until its data fits into this buffer.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
					trackBufferSize * 8, AudioTrack.MODE_STREAM);
		}

		// record init
		recordBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (audioRecord == null) {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
		}

		readHandler = new ReadHandler();

		// 註冊音頻線的插拔廣播
		myReceiver = new MusicIntentReceiver();
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);

		mContext.registerReceiver(myReceiver, intentFilter);
	}

	/**
	 * release audioTrack and audioRecord
	 */
	public void destroy() {
		// The worker threads use audioTrack and audioRecord until their loops end, so stopWrite
		// and stopRead come before this.
		if (audioTrack != null)
			audioTrack.release();

		if (audioRecord != null)
			audioRecord.release();

		mContext.unregisterReceiver(myReceiver);
	}

	/**
	 * start to write Audio message
	 */
	public void startWrite() {
		// Only one write thread runs at a time, and a second call while one runs does nothing.
		// isWriting is set before start so the loop does not exit at once.
		if (writeThread == null) {
			isWriting = true;
			writeThread = new WriteThread();
			writeThread.start();
		}
	}

	/**
	 * start to read Audio message
	 */
	public void startRead() {
		if (readThread == null) {
			isReading = true;
			readThread = new ReadThread();
			readThread.start();
		}
	}

	/**
	 * stop write Audio message
	 */
	public void stopWrite() {
		// The loop sees the cleared flag only after its current blocking write of the whole tone,
		// so join can wait close to one tone length before audioTrack.stop runs.
		isWriting = false;

		try {
			writeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Clearing the reference lets a later startWrite create a new thread.
		writeThread = null;
	}

	/**
	 * stop read Audio message
	 */
	public void stopRead() {
		// join returns once the current read and 50 ms sleep finish and audioRecord.stop has run.
		isReading = false;

		try {
			readThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		readThread = null;
	}

	// 耳麦状态监听器
	private class MusicIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().equals(android.media.AudioManager.ACTION_HEADSET_PLUG)) {
				// The state extra is 0 when unplugged and 1 when plugged; a missing extra reads as
				// -1 and is only logged.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
				case 0:
					Log.d(TAG, "Headset is unplugged");
					readHandler.sendEmptyMessage(MESSAGE_HEADSET_UNPLUGGED);
					break;
				case 1:
					Log.d(TAG, "Headset is plugged");
					readHandler.sendEmptyMessage(MESSAGE_HEADSET_PLUGGED);
					break;
				default:
					Log.d(TAG, "I have no idea what the headset state is");
				}
			}
		}
	}

	/**
	 * 利用handler將對UI有影響或者是需要再呼叫其他類別的變數來處理
	 * 
	 */
	@SuppressLint("HandlerLeak")
	private class ReadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MESSAGE_HEADSET_UNPLUGGED:
				mHandler.onUnPlugged();
				break;
			case MESSAGE_HEADSET_PLUGGED:
				mHandler.onPlugged();
				break;
			// The Bundle was filled by ReadThread, and length always equals data.length.
			case MESSAGE_RECV_DATA:
				short[] data = msg.getData().getShortArray(MESSAGE_RECV_DATA_PARAM1);
				int length = msg.getData().getInt(MESSAGE_RECV_DATA_PARAM2);
				mHandler.onReceive(data, length);
				break;
			}
		}
	}

	/**
	 * 接收音頻數據的線程
	 * 
	 *         Tp:兩個byte轉換成一個short的方法
	 */
	private class ReadThread extends Thread {
		private short[] bytesToShorts(byte[] input, int size) {
			// One short per byte pair of the first size bytes, so the output length is size/2. For
			// example, bytes 0x34, 0x12 give 0x1234 (little-endian).
			short[] output = new short[size / 2];

			// With an odd size the last byte has no partner and is dropped.
			for (int i = 0, j = 0; i + 1 < size; i += 2, j++) {
				output[j] = byteToShort(new byte[] { input[i], input[i + 1] });
			}

			return output;
		}

		private short byteToShort(byte[] input) {
			return ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).getShort();
		}

		private byte[] shortToBytes(short input) {
			return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(input).array();
		}

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

			// Each read fills at most recordBufferSize bytes, the minimum AudioRecord reported for
			// 44100 Hz mono 16-bit input.
			byte[] buffer = new byte[recordBufferSize];

			audioRecord.startRecording();

			while (isReading) {
				int len;

				len = audioRecord.read(buffer, 0, recordBufferSize);

				// A zero or negative return, which AudioRecord uses for error codes, posts
				// nothing.
				if (len > 0) {
					short[] tmpData = bytesToShorts(buffer, len);

					// tmpData is a new array for each chunk, so later reads never overwrite what
					// the listener received.
					Message msg = readHandler.obtainMessage(MESSAGE_RECV_DATA);
					Bundle data = new Bundle();
					data.putShortArray(MESSAGE_RECV_DATA_PARAM1, tmpData);
					data.putInt(MESSAGE_RECV_DATA_PARAM2, tmpData.length);
					msg.setData(data);
					readHandler.sendMessage(msg);
				}

				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			audioRecord.stop();
		}
	}

	/**
	 * 發送音頻數據的線程
	 * 
	 * 
	 */
	private class WriteThread extends Thread {
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

			audioTrack.play();
			while (isWriting) {
				genTone();
				audioTrack.write(generatedSnd, 0, generatedSnd.length);
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			audioTrack.stop();
		}
	}

	private void genTone() {
		// fill out the array
		for (int i = 0; i < numSamples; ++i) {
			// The phase is 2π·i·frequency/sampleRate, and values lie in [-1, 1]; 44100/21000 gives
			// about 2.1 samples per cycle.
			sample[i] = Math.sin(2 * Math.PI * i * frequency / sampleRate);
		}

		// convert to 16 bit pcm sound array
		// assumes the sample buffer is normalised.
		int idx = 0;
		// Each 16-bit sample is written twice, low byte first, for the left and right channels.
		// For example, dVal 0.5 gives val 16383 = 0x3FFF, written as bytes 0xFF, 0x3F, 0xFF, 0x3F.
		for (final double dVal : sample) {
			// scale to maximum amplitude
			final short val = (short) ((dVal * 32767));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
	}
}
