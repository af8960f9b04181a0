package com.torretia.breeze2.uihelpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.service.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the app is in the foreground (any of its activities started), and how many call windows
 * and in-call chats are visible. Callbacks are always called on the main thread.
 */
public class AppVisibility {
	private static final String TAG = "AppVisibility";

	public interface AppInvisibleCallback {
		void onForeground();

		void onBackground();
	}

	public interface CallsVisibleCallback {
		void onCallsVisible(int callsVisible);
	}

	private static final AppVisibility instance = new AppVisibility();

	private final CopyOnWriteArrayList<AppInvisibleCallback> appCallbacks = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<CallsVisibleCallback> callsCallbacks = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Activities between onStart and onStop. Only touched on the main thread, where the lifecycle
	 * callbacks run.
	 */
	private int startedActivities;
	private volatile boolean visible;
	private volatile int callsVisible;
	private volatile int callChatsVisible;

	private AppVisibility() {
	}

	public static AppVisibility getInstance() {
		return instance;
	}

	/**
	 * Starts following the activities of the application; called once from
	 * ApplicationBreeze2.onCreate.
	 */
	public void register() {
		Application application = (Application) ApplicationBreeze2.getCurrentContext();
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				startedActivities++;
				if (!visible) {
					setVisible(true);
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
				// An activity recreated for a configuration change is started again at once, so the
				// app does not go to the background in between.
				if (startedActivities == 0 && visible && !activity.isChangingConfigurations()) {
					setVisible(false);
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	private void setVisible(boolean visible) {
		this.visible = visible;
		Logger.get().log(3, TAG, visible ? "App in foreground" : "App in background");
		for (AppInvisibleCallback callback : appCallbacks) {
			if (visible) {
				callback.onForeground();
			} else {
				callback.onBackground();
			}
		}
	}

	/**
	 * @return whether the app is visible now
	 */
	public boolean addCallback(AppInvisibleCallback callback) {
		appCallbacks.addIfAbsent(callback);
		return visible;
	}

	public void addCallback(CallsVisibleCallback callback) {
		callsCallbacks.addIfAbsent(callback);
	}

	public void removeCallback(AppInvisibleCallback callback) {
		appCallbacks.remove(callback);
	}

	public void removeCallback(CallsVisibleCallback callback) {
		callsCallbacks.remove(callback);
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * True from the first activity's onStart until the last one's onStop. Safe to poll from any
	 * thread.
	 */
	public boolean isLifecycleStarted() {
		return visible;
	}

	public int getCallsVisible() {
		return callsVisible;
	}

	public int getCallChatsVisible() {
		return callChatsVisible;
	}

	/**
	 * Called by InCall when a call window becomes visible.
	 */
	public void setCallVisible() {
		changeCallsVisible(1);
	}

	/**
	 * Called by InCall when a call window stops being visible.
	 */
	public void setCallInvisible() {
		changeCallsVisible(-1);
	}

	private void changeCallsVisible(final int change) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callsVisible += change;
				Logger.get().log(3, TAG, "Calls visible: " + callsVisible);
				for (CallsVisibleCallback callback : callsCallbacks) {
					callback.onCallsVisible(callsVisible);
				}
			}
		});
	}

	/**
	 * Called by InMeetingConversationActivity from onStart, and setCallChatInvisible from onStop.
	 */
	public void setCallChatVisible() {
		changeCallChatsVisible(1);
	}

	public void setCallChatInvisible() {
		changeCallChatsVisible(-1);
	}

	private void changeCallChatsVisible(final int change) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callChatsVisible += change;
				Logger.get().log(3, TAG, "Call chats visible: " + callChatsVisible);
			}
		});
	}

	private void runOnMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}
}
