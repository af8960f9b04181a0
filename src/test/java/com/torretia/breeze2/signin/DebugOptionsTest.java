package com.torretia.breeze2.signin;

import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ActivateEmail;
import com.torretia.breeze2.ui.activities.DebugOptions;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Debug options, reached before sign-in by a quick run of taps on the email page's image: config
 * server, the always-show switch, audio recordings and the tunnel implementation.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugOptionsTest {
	@Test
	public void debugOptions() {
		Engine.reset();
		Host.launch();
		Host.await(ActivateEmail.class);
		// The main looper's clock is moved on 5 s before the taps. That is what puts the device
		// "up a while" for the run below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The device has been up a while, so the first tap starts the run: eleven quick taps are not
		// enough, the twelfth opens the screen.
		for (int i = 0; i < 11; i++)
			Host.click(R.id.start_image);
		// Checked after the eleventh tap, so an off-by-one in the count shows up as the screen
		// opening too early.
		assertTrue(Host.current() instanceof ActivateEmail);
		Host.click(R.id.start_image);
		DebugOptions debug = Host.await(DebugOptions.class);
		assertEquals("Recording status is IDLE", text(R.id.debug_recording_status));
		// Save and clear start disabled: nothing has been typed and no server is set.
		assertFalse(debug.findViewById(R.id.debug_config_save_changes).isEnabled());
		assertFalse(debug.findViewById(R.id.debug_config_clear).isEnabled());

		// Config server: typing enables save; the engine's echo enables clear; clear empties the field.
		Host.type(R.id.debug_config_server, "config.northwind.example");
		assertTrue(debug.findViewById(R.id.debug_config_save_changes).isEnabled());
		Host.click(R.id.debug_config_save_changes);
		JSONObject set = Engine.lastAction("debug_set_config_server");
		assertEquals("config.northwind.example", set.optString("fqdn"));
		assertTrue(set.optBoolean("tls_verification"));
		// Clear turns on only from the engine's echo of the saved server. Save turns off again, so
		// a second save needs a new edit.
		assertTrue(debug.findViewById(R.id.debug_config_clear).isEnabled());
		assertFalse(debug.findViewById(R.id.debug_config_save_changes).isEnabled());
		Host.click(R.id.debug_config_clear);
		assertNotNull(Engine.lastAction("debug_clear_config_server"));
		assertEquals("", text(R.id.debug_config_server));
		assertFalse(debug.findViewById(R.id.debug_config_clear).isEnabled());
		// A tap on the TLS label flips the switch, and the change can be saved.
		Host.click(R.id.debug_config_tls_verification_text);
		assertTrue(debug.findViewById(R.id.debug_config_save_changes).isEnabled());
		// Save was enabled by the switch alone; the server field is still empty after the clear.
		Host.click(R.id.debug_config_save_changes);
		assertFalse(Engine.lastAction("debug_set_config_server").optBoolean("tls_verification"));

		// Always show debug options is kept as engine setting 18.
		Host.click(R.id.debug_debug_options);
		// The engine's last settings_set is the one from this tap.
		JSONObject setting = Engine.lastAction("settings_set");
		assertEquals(18, setting.optInt("key"));
		assertTrue(setting.optBoolean("value"));
		assertEquals("Debug options will appear on the main menu", text(R.id.debug_debug_options_text));

		// Audio recordings: start, then upload.
		Host.click(R.id.debug_recording_start);
		assertNotNull(Engine.lastAction("start_audio_recordings"));
		assertEquals("Recording status is RECORDING", text(R.id.debug_recording_status));
		assertFalse(debug.findViewById(R.id.debug_recording_start).isEnabled());
		assertTrue(debug.findViewById(R.id.debug_recording_stop_upload).isEnabled());
		Host.click(R.id.debug_recording_stop_upload);
		assertNotNull(Engine.lastAction("upload_audio_recordings"));
		assertEquals("Recording status is IDLE", text(R.id.debug_recording_status));

		// Tunnel implementation goes by its ordinal (DEFAULT, CLASSIC, NEW).
		Host.click(R.id.debug_tunnel_new);
		assertEquals(2, Engine.lastAction("debug_set_tunnel_implementation").optInt("tunnel_implementation"));
		assertEquals(R.id.debug_tunnel_new, ((RadioGroup) debug.findViewById(R.id.debug_tunnel_group)).getCheckedRadioButtonId());

		// Signed out, back returns to the email page.
		Host.click(R.id.debug_back_text);
		Host.await(ActivateEmail.class);
	}

	private static String text(int id) {
		return ((TextView) Host.current().findViewById(id)).getText().toString();
	}
}
