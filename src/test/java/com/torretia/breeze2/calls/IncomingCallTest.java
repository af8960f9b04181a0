package com.torretia.breeze2.calls;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.service.CallNotifier;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call rings (notification, then the ringing screen) and is answered; a second one while in
 * the call is rejected from the notification, a third is answered ending the first, a fourth is
 * rejected on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	@Test
	public void incomingCall() throws Exception {
		// Granted before launch, so answering needs no permission request.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		ShadowNotificationManager nm = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));

		long ben = ring("Ben Okafor");
		// The ringing notification has one fixed id, so each new ring reuses it.
		Notification n = nm.getNotification(CallNotifier.NOTIFICATION_ID_RINGING);
		assertEquals("Ben Okafor", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Answer", n.actions[0].title.toString());
		// The notification's body, not its Answer action, opens the ringing screen.
		n.contentIntent.send();
		InCall call = Host.await(InCall.class);
		assertEquals("Ben Okafor", text(call, R.id.incall_incoming_call_name));
		assertEquals("Answer", text(call, R.id.incall_incoming_call_answer_text));
		Host.click(R.id.incall_incoming_call_answer);
		assertEquals(ben, Engine.lastAction("answer").getLong("callid"));
		// Null because the ringing screen's views were removed from the window.
		assertNull(call.findViewById(R.id.incall_incoming_call_answer)); // the ringing screen gave way to the call

		// A second call while in the first: the notification offers end-and-answer; rejected from it.
		long chloe = ring("Chloe Lindqvist");
		// actions[0] answers, and its title changes while a call is on; actions[1] rejects.
		n = nm.getNotification(CallNotifier.NOTIFICATION_ID_RINGING);
		assertEquals("End and answer", n.actions[0].title.toString());
		n.actions[1].actionIntent.send();
		Host.settle();
		assertEquals(chloe, Engine.lastAction("reject").getLong("callid"));

		// A third: the screen offers to end the call and answer; that ends Ben's call.
		long dev = ring("Dev Patel");
		// The third ring shows in the same InCall window as the ongoing call.
		assertEquals("Dev Patel", text(call, R.id.incall_incoming_call_name));
		assertEquals("End call and answer", text(call, R.id.incall_incoming_call_answer_text));
		Host.click(R.id.incall_incoming_call_answer);
		// One action carries both ids: Ben's call to end and Dev's to answer.
		assertEquals(ben, Engine.lastAction("hangup_and_answer").getLong("hangup"));
		assertEquals(dev, Engine.lastAction("hangup_and_answer").getLong("answer"));

		// A fourth, rejected on the screen: back to the call with Dev.
		long elena = ring("Elena Rossi");
		Host.click(R.id.incall_incoming_call_reject);
		assertEquals(elena, Engine.lastAction("reject").getLong("callid"));
		String screen = Host.describe(Host.current());
		assertTrue(screen, screen.contains("Dev Patel"));
		assertFalse(screen, screen.contains("Elena Rossi"));
	}

	private static long ring(String from) {
		long id = Engine.incomingCall(from);
		Host.settle();
		return id;
	}

	private static String text(InCall call, int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}
}
