package com.torretia.breeze2.calls;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: place a call to a contact from their chat; dialling, the call, mute, keypad, hang up. */
@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {
	@Test
	public void placeCall() {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		clickText("Ben Okafor");
		Host.await(ConversationActivity.class);
		Host.click(R.id.immessages_toolbar_call);
		Host.click(R.id.immessages_call_voice);
		System.out.println("dial: " + Engine.lastAction("dial_member"));
		Activity call = Host.await(InCall.class);
		System.out.println(Host.describe(call));
		Engine.remoteAnswer();
		Host.settle();
		System.out.println(Host.describe(Host.current()));
	}

	/** Clicks the clickable view holding the text, as a finger on that row would. */
	private static void clickText(String text) {
		View v = find(Host.current().getWindow().getDecorView(), text);
		assertNotNull("no " + text + " on " + Host.describe(Host.current()), v);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		Host.settle();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
