/*
 * Base activity that logs each lifecycle callback and several system events before handing them to
 * AppCompatActivity. Messages go to Logger under the tag "activity." plus the runtime class's
 * simple name, prefixed with the instance counter in brackets, at the numeric levels 4, 3, 2 and 1
 * for logv, log, logw and loge. Bundles and intents are logged through Logger's redacting dump
 * helpers. It also offers helpers for logging user actions and memory usage.
 */
package com.torretia.breeze2.ui.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.uihelpers.LoggingCounter;

public abstract class LoggingActivity extends AppCompatActivity
{
	/**
	 * Built during field initialisation; getClass() already returns the runtime subclass then, so
	 * the counter is keyed by the subclass's tag.
	 */
	private LoggingCounter instCount = new LoggingCounter(getTag());
	
	/**
	 * Runs from a field initializer while the object is still being constructed; being final,
	 * subclasses cannot override it with code that would run before their own fields are set.
	 */
	final public String getTag()
	{
		return "activity." + getClass().getSimpleName();
	}
	
	public void logv(String msg)
	{
		Logger.get().log(4, getTag(), "[" + instCount.get() + "] " + msg);
	}
	
	public void log(String msg)
	{
		Logger.get().log(3, getTag(), "[" + instCount.get() + "] " + msg);
	}
	
	public void logRedacted(String msg)
	{
		log(redact(msg));
	}
	
	public void logw(String msg)
	{
		Logger.get().log(2, getTag(), "[" + instCount.get() + "] " + msg);
	}
	
	public void loge(String msg)
	{
		Logger.get().log(1, getTag(), "[" + instCount.get() + "] " + msg);
	}
	
	/**
	 * Unlike the other level methods, this one hands the exception itself to Logger along with its
	 * string form.
	 */
	public void loge(String msg, Exception e)
	{
		Logger.get().log(getTag(), "[" + instCount + "] " + msg + " || " + e, e);
	}
	
	/**
	 * A null argument logs an empty string; anything else is logged through its toString and the
	 * String overload below.
	 */
	void log(String methodName, Object arg)
	{
		String dump = (arg == null) ? "" : arg.toString();
		log(methodName, dump);
	}
	
	void log(String methodName, String arg)
	{
		Logger.get().log(3, getTag(), "[" + instCount.get() + "] " + methodName + "  " + arg);
	}
	
	public void logAction(Class<?> cl, Logger.USER_ACTION action, int id)
	{
		Logger.get().logAction(cl, action, id);
	}
	
	/**
	 * logClick ends here, so clicks are recorded against the runtime subclass.
	 */
	public void logActivityAction(Logger.USER_ACTION action, int id)
	{
		logAction(getClass(), action, id);
	}
	
	public void logClick(int id)
	{
		logActivityAction(Logger.USER_ACTION.PRESSED, id);
	}
	
	public String redact(String str)
	{
		return Logger.redact(str, false, false);
	}
	
	/**
	 * Throws UnsupportedOperationException rather than returning null when the system service is
	 * unavailable.
	 */
	protected static ActivityManager getActivityManager(Context activity) {
		ActivityManager activitymanager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		if(activitymanager == null) throw new UnsupportedOperationException("Could not retrieve ActivityManager");
		return activitymanager;
	}
	/**
	 * System figures are in bytes, so >> 20 gives MB: 3221225472 bytes gives 3072. Process PSS and
	 * the shared and private totals are in kB, so >> 10 is used: 204800 kB gives 200.
	 */
	protected void debugPrintMemoryUsage(String sign) {
		ActivityManager.MemoryInfo scratch = new ActivityManager.MemoryInfo();
		ActivityManager activitymanager = getActivityManager(this);
		activitymanager.getMemoryInfo(scratch);
		logv("[" + sign + "] System Memory  (MBs) avail [" + (scratch.availMem >> 20) + "]  total [" + (scratch.totalMem >> 20) + "]  threshold [" + (scratch.threshold >> 20) + "]  lowMemory:" + scratch.lowMemory);
		Debug.MemoryInfo[] mia = activitymanager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
		// Guards against a null or empty result before reading the first entry.
		if (mia!=null && mia.length>0 && mia[0] != null) {
			logv("[" + sign + "] Process Memory (MBs) PSS [" + (mia[0].getTotalPss() >> 10) + "] Shared [" + ((mia[0].getTotalSharedClean() + mia[0].getTotalSharedDirty()) >> 10) + "]  Private [" + ((mia[0].getTotalPrivateClean() + mia[0].getTotalPrivateDirty()) >> 10) + "]  NativeHeapAlloc [" + (Debug.getNativeHeapAllocatedSize() >> 20) + "] ");
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Logged before super.onCreate so the saved-state dump appears ahead of anything the
		// framework or base code logs.
		log("onCreate on " + this + ":\n" + dumpBundleRedacted(savedInstanceState));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
	{
		log("onCreate on " + this + ":\n" + dumpBundleRedacted(savedInstanceState) + "\nPersistent:\n" + dumpBundleRedacted(persistentState));
		super.onCreate(savedInstanceState, persistentState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		log("onConfigurationChanged", newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Logged before super adds framework state and before subclasses add their own entries
		// after their super call, such as JoinConference's login-screen flag, so those are not in
		// this dump.
		log("onSaveInstanceState:\n" + dumpBundleRedacted(outState));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		log("onStart on " + this);
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		log("onResume on " + this);
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		log("onPause on " + this);
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		log("onStop on " + this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		log("onDestroy on " + this);
		super.onDestroy();
	}
	
	@Override
	public void onTrimMemory(int level)
	{
		log("onTrimMemory", level);
		super.onTrimMemory(level);
	}
	
	@Override
	public void onBackPressed()
	{
		log("onBackPressed on " + this);
		super.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		log("onNewIntent: " + Logger.dumpIntentRedacted(intent));
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		log("onActivityResult: reqCode: " + requestCode + " resCode: " + resultCode + " intent:\n" + Logger.dumpIntentRedacted(data));
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		log("onWindowFocusChanged(" + hasFocus + ")");
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void finish()
	{
		log("finish on " + this);
		super.finish();
	}

	public static String dumpBundleRedacted(Bundle input)
	{
		return Logger.dumpBundleRedacted(input);
	}

	public static String dumpBundleRedacted(PersistableBundle input)
	{
		return Logger.dumpBundleRedacted(input);
	}
}
