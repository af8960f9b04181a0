package com.torretia.breeze2.background;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.BreezeExceptionHandler;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system report reaches the engine; hiding the app quiesces it and showing it again
 * dequiesces; a network change reaches the engine; an uncaught exception is logged to the log
 * file and raises the native crash.
 */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {
	@Test
	public void upkeep() throws Exception {
		Engine.reset();
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		assertTrue(Engine.lastAction("report_system_info").has("SystemInfo"));
		assertEquals(MessageTypes.PhoneStatus.IM_ACTIVE.getVal(), Engine.lastAction("set_status").optInt("status"));
		// No quiesce has been recorded yet because the app has stayed in the foreground since
		// launch.
		assertNull(Engine.lastAction("provisioning_quiesce"));

		// The network goes: the engine hears of it and the main screen waits for the network.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		View waiting = main.findViewById(R.id.main_waiting_for_network);
		assertEquals(View.INVISIBLE, waiting.getVisibility());
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept here so it can be restored at the next step of the test.
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// The shadow only changes what getActiveNetworkInfo returns; the app learns of the change
		// from the CONNECTIVITY_ACTION broadcast that follows.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
		assertEquals(View.VISIBLE, waiting.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(wifi);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
		assertEquals(View.INVISIBLE, waiting.getVisibility());

		// Hiding quiesces provisioning and drops the status from IM_ACTIVE to NORMAL, and showing
		// reverses both.
		Host.hide();
		assertNotNull(Engine.lastAction("provisioning_quiesce"));
		assertEquals(MessageTypes.PhoneStatus.NORMAL.getVal(), Engine.lastAction("set_status").optInt("status"));
		Host.show();
		assertNotNull(Engine.lastAction("provisioning_dequiesce"));
		assertEquals(MessageTypes.PhoneStatus.IM_ACTIVE.getVal(), Engine.lastAction("set_status").optInt("status"));

		// The handler is called directly on the test thread, so no real thread dies.
		new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("upkeep test failure"));
		// The crash is compared in toString form, for example "java.lang.IllegalStateException:
		// upkeep test failure".
		assertEquals(new IllegalStateException("upkeep test failure").toString(), Engine.lastCrash());
		// The log sits under the app's own files directory, so it is read back without extra
		// permissions.
		File log = new File(main.getFilesDir(), ".TorreTia/Breeze/Logs/ui_log.txt");
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("upkeep test failure"));
	}
}
