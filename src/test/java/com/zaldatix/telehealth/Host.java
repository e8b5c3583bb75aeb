package com.zaldatix.telehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The phone's side of a run: starts the stand-in server, starts the activities the app asks for,
 * keeps the running task list a phone always has, and reads what a screen shows.
 */
public class Host {
	private static StubServer server;
	public static boolean print = false;

	public static StubServer server() throws Exception {
		if (server == null) {
			server = StubServer.start(443, System.getProperty("stub.keystore"),
					System.getProperty("stub.password"), System.getProperty("stub.data"));
		}
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The launcher's tap on the app's icon. */
	public static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), SettingsActivity.class.getName());
		return start(intent);
	}

	/** Starts the activity an intent names, as the system would, and shows it. */
	public static Activity start(Intent intent) {
		setTop(intent.getComponent());
		Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		show(activity);
		return activity;
	}

	/**
	 * Lets the app run (main looper, background tasks, up to maxSeconds of its clock) until it
	 * starts another activity, which is then started; null when it waits for the user.
	 */
	public static Activity next(long maxSeconds) {
		long waited = 0;
		while (true) {
			for (int i = 0; i < 100; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started != null) {
					return start(started);
				}
				sleep(30);
			}
			if (waited >= maxSeconds) {
				return null;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			waited++;
		}
	}

	/** Follows the app from screen to screen until one waits for the user. */
	public static Activity follow(Activity activity, long maxSeconds) {
		Activity next;
		while ((next = next(maxSeconds)) != null) {
			activity = next;
		}
		show(activity);
		return activity;
	}

	public static void setTop(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		task.baseActivity = top;
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

	/** The texts a person sees: the screen's visible text views, then an open dialog, then a toast. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	public static void show(Activity activity) {
		if (print) {
			System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity)
					+ (ShadowToast.getLatestToast() != null ? " toast: " + ShadowToast.getTextOfLatestToast() : ""));
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
