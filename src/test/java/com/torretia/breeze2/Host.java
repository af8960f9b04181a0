package com.torretia.breeze2;

import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.net.JarURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Engine;
import standin.InstallReferrerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start: launches the launcher, creates each activity
 * and service the app starts as Android would, idles the main looper and waits for the engine
 * stand-in's replies (they come from its own thread).
 */
public final class Host {
	/**
	 * The activity stack, bottom first; the last entry is on top.
	 */
	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private static final List<Service> services = new ArrayList<>();
	/** For each activity started for a result: {started, caller, intent}, to hand the result back. */
	private static final List<Object[]> forResult = new ArrayList<>();
	/** Activities paused and stopped: all but the top one, as another covers them, or all when hidden. */
	private static final java.util.Set<Activity> stopped = new java.util.HashSet<>();
	/** Each activity's task: the affinity it was started in (or its own name, for singleInstance). */
	private static final Map<Activity, String> tasks = new HashMap<>();

	private Host() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the app from its launcher activity and follows it until it settles. */
	public static Activity launch() {
		// These lists are static, so a second launch in one test, as DeferredLinkTest does, starts
		// them empty.
		activities.clear();
		services.clear();
		forResult.clear();
		stopped.clear();
		tasks.clear();
		playStore();
		install();
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		start(launcher);
		return settle();
	}

	/**
	 * The device has the Play Store: its install-referrer service (standin.InstallReferrerService)
	 * is known to the package manager and binds, as the installreferrer library looks for it.
	 */
	private static void playStore() {
		ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
		PackageInfo store = new PackageInfo();
		store.packageName = service.getPackageName();
		store.setLongVersionCode(80837300); // the library asks for 8.3.73 or later
		shadowOf(app().getPackageManager()).installPackage(store);
		shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, service, new InstallReferrerService());
	}

	/**
	 * The installer grants the manifest's install-time (normal) permissions, as the system and the
	 * downloads provider (DOWNLOAD_WITHOUT_NOTIFICATION) define them; runtime ones wait for the user.
	 * The system turns off the compat changes that come after the manifest's targetSdkVersion, or
	 * are off for all, as the framework's compat config says (Robolectric leaves them on).
	 */
	private static void install() {
		String ns = "http://schemas.android.com/apk/res/android";
		Map<String, Integer> levels = new HashMap<>();
		// This permission is not in the system manifest read below, so its level is given here.
		levels.put("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION", PermissionInfo.PROTECTION_NORMAL);
		try (XmlResourceParser x = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
			for (int e; (e = x.next()) != XmlPullParser.END_DOCUMENT; )
				if (e == XmlPullParser.START_TAG && x.getName().equals("permission"))
					levels.put(x.getAttributeValue(ns, "name"), x.getAttributeIntValue(ns, "protectionLevel", 0));
			// The base level is masked away from any flags ORed into it. A permission whose level
			// is unknown is not granted.
			for (String p : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
				if (levels.containsKey(p) && (levels.get(p) & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL)
					shadowOf(app()).grantPermissions(p);
			int target = app().getApplicationInfo().targetSdkVersion;
			// This is the jar that holds Activity's compat config; every *_compat_config.xml in it
			// is read.
			JarFile jar = ((JarURLConnection) Activity.class.getResource("Activity_compat_config.xml").openConnection()).getJarFile();
			List<Long> off = new ArrayList<>();
			for (JarEntry entry : Collections.list(jar.entries()))
				if (entry.getName().endsWith("_compat_config.xml")) {
					NodeList changes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(jar.getInputStream(entry)).getElementsByTagName("compat-change");
					for (int i = 0; i < changes.getLength(); i++) {
						Element c = (Element) changes.item(i);
						String since = c.getAttribute("enableSinceTargetSdk"), after = c.getAttribute("enableAfterTargetSdk");
						// A change is off when it is disabled for all or its target is not
						// reached. With targetSdkVersion 33, both enableSinceTargetSdk 34 and
						// enableAfterTargetSdk 33 are off.
						if (c.getAttribute("disabled").equals("true") || !since.isEmpty() && target < Integer.parseInt(since) || !after.isEmpty() && target <= Integer.parseInt(after))
							off.add(Long.parseLong(c.getAttribute("id")));
					}
				}
			AppCompatCallbacks.install(off.stream().mapToLong(Long::longValue).toArray(), new long[0]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts an activity from an intent as Android would, then settles. */
	public static Activity open(Intent intent) {
		start(intent);
		return settle();
	}

	/**
	 * Starts an activity in its task as the manifest's launch mode and the intent's flags say:
	 * NEW_TASK (or singleTask) puts it in the task of its affinity, which comes forward, and
	 * CLEAR_TASK finishes that task's activities first; an existing one (singleTask, CLEAR_TOP,
	 * REORDER_TO_FRONT; singleTop or SINGLE_TOP on the task's top) comes forward and is handed the
	 * intent (onNewIntent), the activities above it finishing for singleTask and CLEAR_TOP.
	 */
	private static void start(Intent intent) {
		try {
			ActivityInfo info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
			int flags = intent.getFlags(), mode = info.launchMode;
			// The activity on top before this start; it is the one that gets covered.
			ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
			// singleTask and the launch modes numbered after it always go to the task of their
			// affinity.
			boolean newTask = below == null || (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 || mode >= ActivityInfo.LAUNCH_SINGLE_TASK;
			// singleInstance gets a task named after its class, so nothing else joins it. Without
			// a new task, the covered activity's task is used.
			String task = mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE ? info.name : newTask ? info.taskAffinity : tasks.get(below.get());
			List<ActivityController<? extends Activity>> in = new ArrayList<>();
			for (ActivityController<? extends Activity> c : activities)
				if (task.equals(tasks.get(c.get())) && !c.get().isFinishing())
					in.add(c);
			// Removed and added back in order, so the whole task moves to the top of the stack.
			activities.removeAll(in);
			activities.addAll(in);
			// These activities only leave the list searched below; settle destroys them later.
			if (newTask && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				for (ActivityController<? extends Activity> c : in)
					c.get().finish();
				in.clear();
			}
			ActivityController<? extends Activity> found = null;
			// The last match is the topmost instance in the task.
			for (ActivityController<? extends Activity> c : in)
				if (c.get().getClass() == cls)
					found = c;
			boolean clear = mode >= ActivityInfo.LAUNCH_SINGLE_TASK || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			// found is in the list here, so in is not empty.
			boolean onTop = found != null && found == in.get(in.size() - 1) && (mode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
			// No reuse rule applies, so a new instance starts even though one exists.
			if (found != null && !clear && !onTop && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0)
				found = null;
			if (found != null && clear) {
				for (ActivityController<? extends Activity> c : in.subList(in.indexOf(found) + 1, in.size()))
					c.get().finish();
				// CLEAR_TOP of a standard activity without SINGLE_TOP starts it anew.
				if (mode == ActivityInfo.LAUNCH_MULTIPLE && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
					found.get().finish();
					found = null;
				}
			}
			// The one below pauses, the new one (or the one brought forward) comes up, then the one below stops.
			boolean cover = below != null && below != found && stopped.add(below.get());
			if (cover)
				below.pause();
			if (found == null) {
				activities.add(Robolectric.buildActivity(cls, intent).setup());
				tasks.put(current(), task);
			} else {
				activities.remove(found);
				activities.add(found);
				// A stopped activity is restarted. A visible one, such as singleTop on top, is
				// only paused to take the new intent.
				if (stopped.remove(found.get()))
					found.restart().newIntent(intent).resume();
				else
					found.pause().newIntent(intent).resume();
			}
			if (cover)
				below.stop();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void startService(Intent intent) {
		try {
			ComponentName component = intent.getComponent();
			// Another app's service (the store's) runs in that app; its binder is a stand-in.
			if (!component.getPackageName().equals(app().getPackageName()))
				return;
			Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
			for (Service s : services) {
				if (s.getClass() == cls) {
					// A running service gets another onStartCommand without a new onCreate.
					s.onStartCommand(intent, 0, services.size() + 1);
					return;
				}
			}
			// On the first start of a service it is created, then gets its first command with
			// start id 1.
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			services.add(controller.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Idles the main looper, waits for the engine, starts what the app asked for and destroys what
	 * it finished, until nothing moves; returns the activity on top.
	 */
	public static Activity settle() {
		ShadowApplication shadowApp = shadowOf(app());
		int quiet = 0;
		// At most 400 rounds. It stops after three rounds in a row in which nothing moved.
		for (int round = 0; round < 400 && quiet < 3; round++) {
			Engine.awaitIdle(2000);
			shadowOf(Looper.getMainLooper()).idle();
			boolean moved = false;
			Intent intent;
			// A service the app stops is destroyed (nothing binds them), before any start since.
			while ((intent = shadowApp.getNextStoppedService()) != null)
				for (Service s : new ArrayList<>(services))
					if (intent.getComponent() != null && s.getClass().getName().equals(intent.getComponent().getClassName()))
						moved |= destroy(s);
			while ((intent = shadowApp.getNextStartedService()) != null) {
				startService(intent);
				moved = true;
			}
			for (Service s : new ArrayList<>(services))
				if (shadowOf(s).isStoppedBySelf())
					moved |= destroy(s);
			while ((intent = shadowApp.getNextStartedActivity()) != null) {
				Activity caller = current();
				// Taken from the caller before start, since start changes current().
				ShadowActivity.IntentForResult started = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
				// Only the caller's own startActivityForResult asks for a result (Android marks the
				// caller so), not a PendingIntent's request code.
				boolean asked = caller != null && (boolean) ReflectionHelpers.getField(caller, "mStartedActivity");
				if (asked)
					ReflectionHelpers.setField(caller, "mStartedActivity", false);
				if (intent.getComponent() != null) {
					start(intent);
					// Matched to this intent by identity; a negative request code asks for no
					// result. current() is now the started activity.
					if (asked && started != null && started.intent == intent && started.requestCode >= 0)
						forResult.add(new Object[] {current(), caller, intent});
					moved = true;
				}
			}
			// Backwards, so that removing by index skips nothing.
			for (int i = activities.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = activities.get(i);
				if (c.get().isFinishing()) {
					boolean top = i == activities.size() - 1, shown = !stopped.remove(c.get());
					activities.remove(i);
					if (shown)
						c.pause();
					// Delivered after the pause and before the uncovered one resumes, so the
					// caller has its result when it comes back, as on Android.
					deliverResult(c.get());
					// The one uncovered comes back.
					if (top && shown && !activities.isEmpty() && stopped.remove(current()))
						activities.get(activities.size() - 1).restart().resume();
					if (shown)
						c.stop();
					// Stopped after the uncovered one resumes, then destroyed, in Android's order.
					c.destroy();
					moved = true;
				}
			}
			// Android's back from the bottom activity of a task leaves the task.
			java.util.Set<String> rooted = new java.util.HashSet<>();
			for (ActivityController<? extends Activity> c : activities)
				shadowOf(c.get()).setIsTaskRoot(rooted.add(tasks.get(c.get())));
			quiet = moved ? 0 : quiet + 1;
			// Short pauses while things move; longer ones when quiet give the engine's thread time
			// to reply.
			sleep(moved ? 10 : 40);
		}
		return current();
	}

	/** Destroys a service that has been stopped; returns true. */
	private static boolean destroy(Service s) {
		services.remove(s);
		s.onDestroy();
		return true;
	}

	/** Hands a finished activity's result to the activity that started it for one, if still there. */
	private static void deliverResult(Activity finished) {
		for (int k = forResult.size() - 1; k >= 0; k--) {
			Object[] r = forResult.get(k);
			if (r[0] != finished)
				continue;
			forResult.remove(k);
			Activity caller = (Activity) r[1];
			// The result is dropped when the caller is gone or finishing.
			for (ActivityController<? extends Activity> c : activities)
				if (c.get() == caller && !caller.isFinishing())
					shadowOf(caller).receiveResult((Intent) r[2], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
	}

	/** Sends the app to the background, as the Home key would: every activity is stopped. */
	public static void hide() {
		// Activities already stopped, because others cover them, are not stopped again.
		for (ActivityController<? extends Activity> c : activities)
			if (stopped.add(c.get()))
				c.pause().stop();
		settle();
	}

	/** Brings the app back: the activity on top is started and resumed again. */
	public static void show() {
		// Only the top activity comes back; the ones it covers stay stopped.
		if (stopped.remove(current()))
			activities.get(activities.size() - 1).restart().resume();
		settle();
	}

	/** The activity on top, or null. */
	public static Activity current() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Settles until the top activity is of the class, and returns it. */
	public static <T extends Activity> T await(Class<T> cls) {
		// Up to 50 tries with 100 ms between them, on top of the time settle itself takes.
		for (int i = 0; i < 50; i++) {
			Activity a = settle();
			if (cls.isInstance(a))
				return cls.cast(a);
			sleep(100);
		}
		throw new AssertionError("expected " + cls.getSimpleName() + " but the screen is " + describe(current()));
	}

	/** Clicks the view with the id on the activity on top, then settles. */
	public static Activity click(int id) {
		View v = current().findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + app().getResources().getResourceEntryName(id) + " on " + describe(current()));
		v.performClick();
		return settle();
	}

	/** Clicks the clickable view holding the text on the activity on top, as a finger on that row would, then settles. */
	public static Activity clickText(String text) {
		settle();
		View v = find(current().getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no " + text + " on " + describe(current()));
		// Climbs from the text to its nearest clickable ancestor, e.g. a list row.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		return settle();
	}

	/** The first shown text view under v (text fields aside) holding exactly the text, or null. */
	public static View find(View v, String text) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// Text fields are skipped so that a typed value doesn't match a label.
		if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The view with the id in the list row, on the activity on top, that shows the text. */
	public static View row(String text, int id) {
		View v = find(current().getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no " + text + " on " + describe(current()));
		// Climbs to the nearest ancestor holding the id: the row that holds both the text and the
		// view.
		while (v.findViewById(id) == null)
			v = (View) v.getParent();
		return v.findViewById(id);
	}

	/** Types the text into the text field with the id on the activity on top. */
	public static void type(int id, String text) {
		((TextView) current().findViewById(id)).setText(text);
		// Runs whatever the text change posted to the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity's name and its visible texts. */
	public static String describe(Activity activity) {
		if (activity == null)
			return "(no activity)";
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				sb.append("\n  ").append(t);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				texts(g.getChildAt(i), sb);
		}
	}

	/** Draws the activity's window into a PNG. */
	public static File screenshot(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		// 480 by 800 when the window was never laid out.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory; if there is no target directory there,
		// the write fails.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller instead of dropping it.
			Thread.currentThread().interrupt();
		}
	}
}
