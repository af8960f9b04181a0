package com.torretia.breeze2.calls;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ui.activities.ActivateEmail;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.ui.activities.StartCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tel: link from another app dials it (signed out, it opens sign-in instead), a sip: link to a known address calls that person; a meeting link is looked up and joined; other links are left alone. */
@RunWith(RobolectricTestRunner.class)
public class CallLinkTest {
	@Test
	public void callLink() throws Exception {
		// Granted before launch, so the calls below start without a permission request.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		// Reset and not signed in: the first link arrives while signed out.
		Engine.reset();
		Host.launch();
		Activity email = Host.await(ActivateEmail.class);

		// Signed out, a tel: link dials nothing and takes the user to sign in, in a task of its own.
		Activity signIn = Host.open(view("tel:+442079460123"));
		assertTrue(Host.describe(signIn), signIn instanceof ActivateEmail);
		// The screen the link opened replaced the first sign-in screen rather than stacking on it.
		assertTrue(email.isDestroyed());
		assertNull(Engine.lastAction("dial_uri"));
		Engine.signedIn();
		Host.await(MainView.class);

		// Not a call or meeting link: StartCall closes and nothing is dialled.
		Activity other = Host.open(view("http://localhost:8080/about"));
		// Back on MainView means StartCall closed itself.
		assertTrue(other instanceof MainView);
		assertNull(Engine.lastAction("dial_uri"));
		assertNull(Engine.lastAction("lookup_meeting"));

		// A tel: link, which Android hands to StartCall, as a browser encodes it: dialled as it is,
		// and the number (spaces and all) is Farid's, whose call the window shows.
		Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+44%207700%20900106"));
		// Checks that the manifest routes a tel: VIEW to StartCall; setComponent then sends it
		// there explicitly.
		ComponentName target = tel.resolveActivity(Host.app().getPackageManager());
		assertEquals(StartCall.class.getName(), target.getClassName());
		InCall call = (InCall) Host.open(tel.setComponent(target));
		// Dialled undecoded: the %20 escapes reach the engine as they are.
		assertEquals("tel:+44%207700%20900106", Engine.lastAction("dial_uri").getString("uri"));
		assertEquals("Farid Haddad", ((TextView) call.findViewById(R.id.incall_title)).getText().toString());

		// The far end hangs up; once the call is gone, a sip: link to a directory person's address is their call.
		Engine.remoteHangup();
		// The next link opens only after the InCall window has left.
		untilCallGone();
		call = (InCall) Host.open(view("sip:jonas.weber@northwind.example"));
		assertEquals("sip:jonas.weber@northwind.example", Engine.lastAction("dial_uri").getString("uri"));
		assertEquals("Jonas Weber", ((TextView) call.findViewById(R.id.incall_title)).getText().toString());

		// Once that call is gone, a meeting link joins the meeting.
		Engine.remoteHangup();
		untilCallGone();
		String link = "http://localhost:8080/join/4101001";
		Host.open(view(link));
		assertEquals(link, Engine.lastAction("lookup_meeting").getString("target"));
		// The blob is the token the engine returned from the lookup.
		assertEquals("meeting:1", Engine.lastAction("dial_lookup_meeting").getString("blob"));
		call = Host.await(InCall.class);
		assertTrue(call.findViewById(R.id.pre_meeting_join_full_width).isShown());
		assertEquals("Team standup", StateTracker.get().getPhoneState().getCallPreMeeting().title);
	}

	/** Lets time pass, for the engine and the app's clock, until the ended call and its window have gone. */
	private static void untilCallGone() {
		// At most 40 rounds of 250 ms real time and 1 s of main-looper time each.
		for (int i = 0; i < 40 && Host.current() instanceof InCall; i++) {
			Host.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Host.settle();
		}
	}

	private static Intent view(String uri) {
		// Aimed straight at StartCall, skipping intent resolution.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(Host.app(), StartCall.class);
	}
}
