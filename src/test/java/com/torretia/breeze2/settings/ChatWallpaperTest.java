/*
 * Opens chat wallpaper from the Account tab and checks the selected option by its background
 * colour. Picking an option sends a settings_set to the engine, and a chat opened afterwards draws
 * a bitmap background.
 */
package com.torretia.breeze2.settings;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ChatWallpaper;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Chat wallpaper, opened from the Account tab, shows the stored choice, stores the picked
 * background in setting 1, and a chat opened afterwards draws it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWallpaperTest {
	@Test
	public void chatWallpaper() {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_account);
		Host.click(R.id.contact_layout_chat_wallpaper);
		ChatWallpaper screen = Host.await(ChatWallpaper.class);
		// The starleafblue colour marks the selected option's background.
		int blue = screen.getResources().getColor(R.color.starleafblue);
		// nothing stored yet: the engine answers 0, no wallpaper
		assertEquals(blue, colour(screen, R.id.wallpaper_none_background));

		Host.click(R.id.wallpaper_torretia_frame);
		JSONObject set = Engine.lastAction("settings_set");
		// The pick is stored under setting key 1 with value 1.
		assertEquals(1, set.optInt("key"));
		assertEquals(1, set.optInt("value"));
		assertEquals(blue, colour(screen, R.id.wallpaper_torretia_background));
		// The selection moves, so the previous option loses the colour.
		assertTrue(blue != colour(screen, R.id.wallpaper_none_background));

		screen.onBackPressed();
		MainView main = Host.await(MainView.class);
		Host.click(R.id.main_nav_recents);
		clickText(main.getWindow().getDecorView(), "Ben Okafor");
		ConversationActivity chat = Host.await(ConversationActivity.class);
		// A bitmap drawable on the chat's main frame shows the stored wallpaper was applied.
		assertTrue(chat.findViewById(R.id.immessages_main_frame).getBackground() instanceof BitmapDrawable);
	}

	private static int colour(ChatWallpaper screen, int id) {
		// Both option backgrounds are expected to be ColorDrawables. Anything else fails the cast.
		return ((android.graphics.drawable.ColorDrawable) screen.findViewById(id).getBackground()).getColor();
	}

	private static void clickText(View root, String text) {
		View v = Host.find(root, text);
		assertNotNull("no " + text + " on " + Host.describe(Host.current()), v);
		// Climbs to the nearest clickable ancestor so the row's own listener handles the click.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		Host.settle();
	}
}
