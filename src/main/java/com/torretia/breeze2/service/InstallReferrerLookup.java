/*
 * Reads the Play install referrer after a first start. If the referrer is a call link and the
 * install began within a day, it opens the StartCall activity unless a stored ECAPI setting says
 * this already happened. create() builds one instance that waits on FirstStartTracker; on a first
 * start it connects the InstallReferrerClient, reads the details in the setup callback, then
 * closes the connection. The referrer is parsed as a Uri, checked with StartCall.isCallURI, and
 * then the boolean setting MOBILE_CHECKED_DEFERRED_LINK is requested from ECAPI, with the reply
 * arriving on the handler. After a launch that setting is set to true.
 */
package com.torretia.breeze2.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIRespSettingBoolean;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ui.activities.StartCall;

public class InstallReferrerLookup implements InstallReferrerStateListener, FirstStartTracker.Callback
{
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	private static final long MAX_DELAY = 24 * 60 * 60 * 1000;

	private static InstallReferrerLookup instance;

	private final InstallReferrerClient client;
	private boolean closed;
	private Uri referrerURI;

	/**
	 * Receives the reply to requestSettingsGetBoolean. msg.obj is cast to ECAPIRespSettingBoolean
	 * and routed by hasError(). The no-argument Handler constructor binds it to the looper of the
	 * thread that constructs the instance.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			ECAPIRespSettingBoolean response = (ECAPIRespSettingBoolean) msg.obj;
			if (response.hasError()) {
				onECAPIError(response);
			} else {
				onECAPISuccess(response);
			}
		}
	};

	private InstallReferrerLookup(Context context)
	{
		client = InstallReferrerClient.newBuilder(context).build();
	}

	public static InstallReferrerLookup create(Context context)
	{
		// Later calls return the first instance and ignore their context.
		if (instance != null) {
			return instance;
		}

		InstallReferrerLookup lookup = new InstallReferrerLookup(context);

		lookup.start();

		instance = lookup;

		return lookup;
	}

	private void start()
	{
		FirstStartTracker.getInstance().addListener(this);
	}

	@Override
	public void onFirstStartKnown(boolean wasFirstStart) {
		if (wasFirstStart) {
			log(3, "Starting install referrer lookup as this was the first startup...");

			client.startConnection(this);
		} else {
			log(3, "Not starting install referrer lookup as this was not the first startup");
		}
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode)
	{
		// Only OK proceeds; any other code is logged and nothing further happens.
		if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
			onConnected();
		} else {
			log(2, "onInstallReferrerSetupFinished failed with error code " + responseCode);
		}
	}

	private void onConnected()
	{
		log(3, "Connected to install referrer service...");

		try {
			ReferrerDetails details = client.getInstallReferrer();

			onDetails(details);

			// Closed on both paths; close() is guarded by the closed flag because onDetails may
			// already have closed the connection.
			close();
		} catch (RemoteException e) {
			Logger.get().log(getClass().getSimpleName(), "Failed to fetch install referrer details", e);

			close();
		}
	}

	private void close()
	{
		if (closed) {
			return;
		}

		client.endConnection();

		closed = true;
	}

	private void onDetails(ReferrerDetails details)
	{
		long installBeginTimestampSeconds = details.getInstallBeginTimestampSeconds();
		long referrerClickTimestampSeconds = details.getReferrerClickTimestampSeconds();
		String referrer = details.getInstallReferrer();

		long now = System.currentTimeMillis();

		log(3, "Referrer URL: \"" + Logger.redact(referrer) + "\"");
		log(3, "Referrer details: install began at " + installBeginTimestampSeconds + " referrer time " + referrerClickTimestampSeconds + " now " + now);

		// A zero install-begin time ends the lookup without using the referrer.
		if (installBeginTimestampSeconds == 0) {
			log(3, "No install begin time, assuming not installed via Google Play...");
			return;
		}

		// Seconds are converted to milliseconds before subtracting from the millisecond clock. For
		// example, an install that began 3,600 s ago gives 3,600,000 ms, well under MAX_DELAY.
		long timeSinceInstall = now - (installBeginTimestampSeconds * 1000);

		log(3, "Time since install: " + timeSinceInstall);

		if (timeSinceInstall > MAX_DELAY) {
			// Don't bother trying this.
			log(3, "Not launching since " + timeSinceInstall + " > " + MAX_DELAY + "ms since install");
			return;
		}

		close();

		onReferrerString(referrer, ApplicationBreeze2.getCurrentContext());
	}

	void onReferrerString(String referrer, Context context)
	{
		// Only the first accepted referrer is kept. A non-call URI resets the field to null, so a
		// later call can still try another referrer.
		if (referrerURI != null) {
			log(3, "Already have a referrer URL");
			return;
		}

		log(3, "Possible referrer URL: \"" + Logger.redact(referrer) + "\"");
		referrerURI = Uri.parse(referrer);

		if (!StartCall.isCallURI(referrerURI)) {
			referrerURI = null;
			log(3, "Do not know what to do with install referrer \"" + Logger.redact(referrer) + "\"");
			return;
		}

		log(3, "Checking whether we've already launched the install referrer...");

		confirmECAPI();
	}

	private void onECAPISuccess(ECAPIRespSettingBoolean response)
	{
		log(3, "ECAPI lookup returned value " + response);

		// True means the link was already launched on an earlier run.
		if (response.value) {
			log(3, "Ignoring lookup, we have already launched it once");
			return;
		}

		log(3, "Launch referrer URL: \"" + Logger.redact(referrerURI) + "\"");

		Context context = ApplicationBreeze2.getCurrentContext();
		Intent intent = new Intent(ApplicationBreeze2.getCurrentContext(), StartCall.class);
		intent.setData(referrerURI);
		// NEW_TASK lets startActivity run from a context that may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		// Recorded after the launch, so the next lookup reads true and stops at the check above.
		ECAPICommands.get().actionSettingsSet(Ecapi.ECAPISettingKey.MOBILE_CHECKED_DEFERRED_LINK, true);
	}

	private void onECAPIError(ECAPIRespSettingBoolean response)
	{
		log(2, "ECAPI lookup returned " + response.error_code + " : \"" + response.error_message + "\"");
	}

	private void confirmECAPI()
	{
		ECAPICommands.get().requestSettingsGetBoolean(Ecapi.ECAPISettingKey.MOBILE_CHECKED_DEFERRED_LINK, handler);
	}

	@Override
	public void onInstallReferrerServiceDisconnected()
	{
		log(2, "Lost connection to install referrer service");
	}

	private static void log(int priority, String msg)
	{
		Logger.get().log(priority, InstallReferrerLookup.class.getSimpleName(), msg);
	}
}
