package com.torretia.breeze2.signin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ActivateEmail;
import com.torretia.breeze2.ui.activities.ActivateMOMPlaceholder;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.JoinConference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Signed out, joining a meeting launches meeting-only mode, which takes the servers a moment; a
 * failed launch shows the error on ActivateMOMPlaceholder (fragment MeetingOnlyModePlaceholder)
 * with Retry and Cancel; once the meeting is over the email page offers to rejoin it, and Back
 * while that launch is under way cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingOnlyModeTest {
	@Test
	public void meetingOnlyMode() {
		Engine.reset();
		Host.launch();
		Host.await(ActivateEmail.class);
		join();
		// The user opens the app again: the launcher routes the launching page to the placeholder.
		Host.launch();
		ActivateMOMPlaceholder mom = Host.await(ActivateMOMPlaceholder.class);
		// The lookup goes by the ID typed in join().
		assertEquals("4101002", Engine.lastAction("lookup_meeting").optString("target"));
		assertNotNull(Engine.lastAction("dial_lookup_meeting"));
		assertNotNull(mom.findViewById(R.id.placeholder_activate_mom));

		// Passing null means any showing dialog counts as the first failure.
		AlertDialog failed = failure(null);
		assertEquals(mom.getString(R.string.error_online_not_connected),
				((TextView) failed.findViewById(android.R.id.message)).getText().toString());

		// Retry while still offline fails again: one new dialog; nothing cleared the launch meanwhile.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertNotNull(Engine.lastAction("pasta_retry_launch"));
		// Passing the old dialog makes failure() wait for a new one, because the failed dialog may
		// still be the latest.
		AlertDialog again = failure(failed);
		assertFalse(failed.isShowing());
		assertNull(Engine.lastAction("pasta_clear_launch_status"));

		// Retry once more, and Back while that launch is under way cancels it: back to the email
		// page, nothing to rejoin.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// Back comes one settle after the retry, while that launch is still under way and before
		// it could fail again.
		Host.current().onBackPressed();
		Host.settle();
		assertNotNull(Engine.lastAction("pasta_cancel_launch"));
		ActivateEmail email = Host.await(ActivateEmail.class);
		assertFalse(email.findViewById(R.id.start_rejoin_button).isShown());

		// Again, and this time the servers are back for the retry: the guest is in the meeting.
		join();
		Host.launch();
		Host.await(ActivateMOMPlaceholder.class);
		// Passing again means only a dialog from this new launch is taken.
		AlertDialog offline = failure(again);
		Engine.setOnline(true);
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await(InCall.class);
		// Three retries in all: two in the first launch and this one. Cancel and relaunch do not
		// empty the engine's action list.
		assertEquals(3, Engine.actions().stream().filter(a -> a.optString("action").equals("pasta_retry_launch")).count());

		// The meeting ends: meeting-only mode is over, and the email page offers to rejoin.
		Engine.remoteHangup();
		email = Host.await(ActivateEmail.class);
		assertTrue(email.findViewById(R.id.start_rejoin_button).isShown());
		Host.click(R.id.start_rejoin_button);
		assertNotNull(Engine.lastAction("pasta_rejoin_mom"));
		Host.await(InCall.class);
	}

	/** Settles until the launch, a round trip later, has failed: a dialog other than the one before shows. */
	private static AlertDialog failure(Dialog before) {
		// Polls up to 50 rounds, settling and sleeping in between, because the launch fails a
		// round trip later rather than within one settle.
		for (int i = 0; i < 50; i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			// isShowing rules out a dismissed dialog that is still the latest.
			if (d != null && d != before && d.isShowing())
				return (AlertDialog) d;
			Host.settle();
			Host.sleep(100);
		}
		throw new AssertionError("no failed launch on " + Host.describe(Host.current()));
	}

	/**
	 * From the email page, joins meeting 4101002 by its ID. The lookup finds it, then the servers
	 * drop before the guest launch; the join screen closes and the launch fails.
	 */
	private static void join() {
		Engine.setOnline(true);
		Host.click(R.id.start_join_meeting_button);
		JoinConference join = Host.await(JoinConference.class);
		Host.type(R.id.meetings_join_number, "4101002");
		join.findViewById(R.id.meetings_join_button).performClick();
		// Order matters: the engine is online for the tap's lookup and goes offline before the
		// settle that runs the guest launch.
		Engine.setOnline(false);
		Host.settle();
	}
}
