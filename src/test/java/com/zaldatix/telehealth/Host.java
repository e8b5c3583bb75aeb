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
		grantPermissions();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), SettingsActivity.class.getName());
		return start(intent);
	}

	/** The person allows what the app asks for, as its first run on a phone would. */
	public static void grantPermissions() {
		try {
			android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
							android.content.pm.PackageManager.GET_PERMISSIONS);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity an intent names, as the system would, and shows it. */
	public static Activity start(Intent intent) {
		setTop(intent.getComponent());
		Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		show(activity);
		return activity;
	}

	/** The services running in this app's process, one instance per class, as on a phone. */
	private static final java.util.Map<String, android.app.Service> services = new java.util.LinkedHashMap<>();
	private static android.app.Application servicesOf;
	private static int startId;

	/**
	 * The system starts a service: a running instance of its class is ended first, so that one
	 * instance at a time runs (a phone's app would have seen it running and not asked again).
	 */
	@SuppressWarnings("unchecked")
	public static android.app.Service startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		stopService(name);
		android.app.Service service;
		try {
			service = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		services.put(name, service);
		listServices();
		if (print) {
			System.out.println("== service " + service.getClass().getSimpleName() + " started");
		}
		service.onStartCommand(intent, 0, ++startId);
		return service;
	}

	/**
	 * Runs the main looper's messages one at a time; after each, the services it started or
	 * stopped are started or stopped, so that the next message sees them running, as on a phone.
	 */
	private static void idle() {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (service.getComponent() != null) {
					startService(service);
				}
			}
			Intent stopped;
			while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
				if (stopped.getComponent() != null) {
					stopService(stopped.getComponent().getClassName());
				}
			}
			if (looper.isIdle()) {
				return;
			}
			looper.runOneTask();
		}
	}

	/** The services of this run of the app; those of an earlier run (an earlier test) are ended. */
	private static java.util.Map<String, android.app.Service> running() {
		if (servicesOf != RuntimeEnvironment.getApplication()) {
			for (android.app.Service service : services.values()) {
				service.onDestroy();
			}
			services.clear();
			servicesOf = RuntimeEnvironment.getApplication();
		}
		for (String name : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(name)).isStoppedBySelf()) {
				stopService(name);
			}
		}
		return services;
	}

	private static void stopService(String name) {
		android.app.Service service = running().remove(name);
		if (service != null) {
			service.onDestroy();
			listServices();
		}
	}

	/** What ActivityManager.getRunningServices shows the app. */
	private static void listServices() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (android.app.Service service : services.values()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(service, service.getClass());
			info.started = true;
			list.add(info);
		}
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setServices(list);
	}

	/**
	 * Lets the app run (main looper, background tasks, up to maxSeconds of its clock) until it
	 * starts another activity, which is then started; null when it waits for the user.
	 */
	public static Activity next(long maxSeconds) {
		long waited = 0;
		while (true) {
			for (int i = 0; i < 40; i++) {
				idle();
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started != null && started.getComponent() != null) {
					return start(started);
				} else if (started != null && print) {
					System.out.println("== (the system's screen for " + started + ")");
				}
				sleep(25);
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

	/**
	 * A new patient from the launcher: terms accepted, registration with the state and birth date
	 * picked, the PIN the server delivered, then a username and password. Returns the screen the
	 * app waits on (the login screen on success).
	 */
	public static Activity register(String first, String last, String state, int year, int month, int day,
			String username, String password) throws Exception {
		Activity screen = follow(launch(), 2);
		screen = tap(screen, R.id.btn_accept, 2);
		type(screen, R.id.reg_fName, first);
		type(screen, R.id.reg_lName, last);
		pickState(screen, R.id.spn_stateList, state);
		pickDate(screen, R.id.reg_datepicker, year, month, day);
		screen = tap(screen, R.id.btn_submit, 2);
		if (!(screen instanceof PinValidationActivity)) {
			return screen;
		}
		type(screen, R.id.edt_pin, server().lastPin());
		screen = tap(screen, R.id.btn_submit, 2);
		if (!(screen instanceof RegisterCredentialActivity)) {
			return screen;
		}
		type(screen, R.id.edt_userName, username);
		type(screen, R.id.edt_password, password);
		return tap(screen, R.id.btn_register, 5);
	}

	/** Login from the login screen, with the PIN check a new device gets. Returns where the app waits. */
	public static Activity signIn(Activity login, String username, String password) throws Exception {
		type(login, R.id.edt_userName, username);
		type(login, R.id.edt_password, password);
		Activity screen = tap(login, R.id.btn_login, 3);
		if (screen instanceof PinValidationActivity) {
			type(screen, R.id.edt_pin, server().lastPin());
			screen = tap(screen, R.id.btn_submit, 3);
		}
		return screen;
	}

	/** Picks an entry of a spinner by the text its row shows. */
	public static void pickState(Activity activity, int id, String text) {
		android.widget.Spinner spinner = (android.widget.Spinner) activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			android.widget.Adapter adapter = spinner.getAdapter();
			View row = adapter.getView(i, null, spinner);
			if (texts(row).contains(text)) {
				spinner.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new IllegalArgumentException("no " + text + " in the spinner");
	}

	/** Opens a date picker by its button, sets the date (month 1-12) and taps its OK button. */
	public static void pickDate(Activity activity, int id, int year, int month, int day) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	/** Types into a field as a person would. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps a view and lets the app run until it opens another screen or waits. */
	public static Activity tap(Activity activity, int id, long maxSeconds) {
		activity.findViewById(id).performClick();
		Activity next = next(maxSeconds);
		return next == null ? activity : follow(next, maxSeconds);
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
