package com.torretia.breeze2.ui;

import android.app.Activity;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.ui.activities.ActivateEmail;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertTrue;

/**
 * The launcher waits for the engine's first state and routes by its sign-in page. It is also
 * the app's start (README): it prints the screen it settles on and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() {
		// The description and screenshot come before the await, so they show where the launcher
		// settled even if the await fails.
		Activity screen = Host.launch();
		System.out.println("Settled on: " + Host.describe(screen));
		System.out.println("Saved " + Host.screenshot(screen, "start"));
		Host.await(ActivateEmail.class);

		// Launched again once the engine says signed in, it goes to the main screen.
		Engine.signedIn();
		Host.launch();
		assertTrue(Host.await(MainView.class) instanceof MainView);
	}
}
