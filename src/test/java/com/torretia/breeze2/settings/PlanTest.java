package com.torretia.breeze2.settings;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.ui.activities.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plan, opened from the Account tab, shows the unpaid plan with its upgrade banner and no
 * manage-billing entry; Upgrade asks the engine for the billing link and opens it. On a paid plan
 * Manage billing takes the banner's place and opens the engine's billing link.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
	@Test
	public void plan() {
		// The engine starts signed in, so the launch lands on MainView and the Account tab can be
		// reached without the sign-in pages.
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_account);
		Host.click(R.id.contact_layout_plan);
		Plan plan = Host.await(Plan.class);

		assertEquals(View.VISIBLE, plan.findViewById(R.id.plan_org_layout).getVisibility());
		assertEquals("Free", text(plan, R.id.plan_planName));
		assertEquals(View.VISIBLE, plan.findViewById(R.id.plan_banner_card).getVisibility());
		assertEquals("Upgrade now", text(plan, R.id.plan_banner_upgrade_button));
		// unpaid: nothing to manage
		assertEquals(View.GONE, plan.findViewById(R.id.plan_manageBilling_layout).getVisibility());

		// opened() waits for the engine and runs the main looper, so the billing request has been
		// answered before the intent is read.
		Intent link = opened(plan, R.id.plan_banner_upgrade_button);
		assertNotNull(Engine.lastAction("upgrade_billing_url"));
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost:8080/billing/upgrade", link.getDataString());

		// once on a paid plan, the banner gives way to Manage billing, which opens the engine's link
		Engine.paidPlan("Business");
		// The views are read only after the app has taken the engine's new plan state.
		Host.settle();
		assertEquals("Business", text(plan, R.id.plan_planName));
		assertEquals(View.GONE, plan.findViewById(R.id.plan_banner_card).getVisibility());
		assertEquals(View.VISIBLE, plan.findViewById(R.id.plan_manageBilling_layout).getVisibility());
		link = opened(plan, R.id.plan_manageBilling_button);
		assertNotNull(Engine.lastAction("manage_billing_url"));
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost:8080/billing", link.getDataString());
	}

	/** Taps the view and returns the activity intent the app sends once the engine has answered. */
	private static Intent opened(Plan plan, int id) {
		plan.findViewById(id).performClick();
		// The link arrives after the engine answers. Wait for the engine to go idle first, then
		// run the queued main-thread work that starts the activity. In the other order the intent
		// could be read before it is sent.
		Engine.awaitIdle(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each opened() call
		// sees only the link from its own tap.
		Intent link = shadowOf(Host.app()).getNextStartedActivity();
		assertNotNull("no link opened on " + Host.describe(plan), link);
		return link;
	}

	private static String text(Plan plan, int id) {
		return ((TextView) plan.findViewById(id)).getText().toString();
	}
}
