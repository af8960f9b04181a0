package com.torretia.breeze2.main;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.ShadowReviewManagerFactory;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * When the servers ask for a store review, MainView, on coming back, requests Play's review
 * flow, launches it and reports the prompt shown (which stops the asking); asked again within 210
 * days, it does not prompt again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
	@Test
	public void reviewPrompt() throws Exception {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		// made records each review manager created; none exist before the servers ask.
		assertTrue(ShadowReviewManagerFactory.made.isEmpty());

		// The servers ask; the user comes back to the app.
		Engine.askForReview();
		Host.hide();
		// Hiding and showing MainView is the coming-back that triggers the check.
		Host.show();
		// One manager means one review flow was requested.
		assertEquals(1, ShadowReviewManagerFactory.made.size());
		assertEquals(3, Engine.lastAction("analytics_app_prompt_shown").getLong("prompt"));

		// Asked again soon after: no second prompt within 210 days.
		Engine.askForReview();
		Host.hide();
		Host.show();
		assertEquals(1, ShadowReviewManagerFactory.made.size());
		// Counts every prompt-shown report, so a second one fails even if the last action looks
		// the same.
		assertEquals(1, Engine.actions().stream().filter(a -> a.optString("action").equals("analytics_app_prompt_shown")).count());
	}
}
