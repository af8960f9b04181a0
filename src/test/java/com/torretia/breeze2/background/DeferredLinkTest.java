package com.torretia.breeze2.background;

import android.Manifest;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ui.activities.InCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;
import standin.InstallReferrerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the first start of a fresh install, the meeting link the user followed before installing
 * (the store's install referrer) opens StartCall, which looks the meeting up and brings its
 * pre-meeting screen (signed out: as a guest); the engine keeps that it was launched, and opening
 * the app again does not open it again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeferredLinkTest {
	@Test
	public void deferredLink() throws Exception {
		// Runtime permissions wait for the user, so they are granted up front for the pre-meeting
		// screen.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		String link = System.getProperty("standin.baseUrl", "http://localhost:8080") + "/join/4101003";
		InstallReferrerService.installedFrom(link, 10 * 60);
		// Reset after the referrer is set, so the actions counted below come only from this test.
		Engine.reset();
		Host.launch();
		InCall call = Host.await(InCall.class);
		assertEquals(link, Engine.lastAction("lookup_meeting").getString("target"));
		assertTrue(call.findViewById(R.id.pre_meeting_join_full_width).isShown());
		assertEquals("Quarter planning", StateTracker.get().getPhoneState().getCallPreMeeting().title);
		JSONObject checked = Engine.lastAction("settings_set");
		assertEquals(Ecapi.ECAPISettingKey.MOBILE_CHECKED_DEFERRED_LINK.ordinal(), checked.getInt("key"));
		assertTrue(checked.getBoolean("value"));

		// Opened again from the launcher: the link is not opened again.
		Host.launch();
		// One lookup in all: the engine kept MOBILE_CHECKED_DEFERRED_LINK set, so the second
		// launch does not look the link up.
		assertEquals(1, Engine.actions().stream().filter(a -> a.optString("action").equals("lookup_meeting")).count());
	}
}
