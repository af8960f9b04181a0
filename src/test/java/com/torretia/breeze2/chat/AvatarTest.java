package com.torretia.breeze2.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.CropAvatar;
import com.torretia.breeze2.ui.activities.DisplayAvatar;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change the own picture (chooser, crop), view it full size, remove it; a PNG is refused. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
	@Test
	public void avatar() throws Exception {
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		Host.click(R.id.main_nav_account);
		View picture = main.findViewById(R.id.avatar_profile_picture);

		// Only a JPEG can be a picture: a PNG gets the "unsupported" dialog and no crop screen.
		chooseFile(main, image("me.png", Bitmap.CompressFormat.PNG));
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.avatar_unsupportedFormat_text), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		refused.dismiss();
		assertTrue(Host.describe(Host.current()), Host.current() instanceof MainView);

		// A JPEG opens the crop screen; Use sends the crop to the engine.
		chooseFile(main, image("me.jpg", Bitmap.CompressFormat.JPEG));
		CropAvatar crop = Host.await(CropAvatar.class);
		// Up to 20 tries. Each screenshot draws a frame, and Send is pressed again until the crop
		// screen has gone, since a press before the cropper is ready leaves it up.
		for (int i = 0; i < 20 && Host.current() == crop; i++) {
			Host.screenshot(crop, "crop-avatar"); // Android draws the screen: the cropper gets ready on its frames
			Host.settle();
			Host.click(R.id.crop_avatar_send);
		}
		JSONObject set = Engine.lastAction("account_set_avatar");
		// On failure the message lists every action recorded.
		assertNotNull(Engine.actions().toString(), set);
		JSONObject box = set.getJSONObject("crop");
		assertEquals(box.getInt("w"), box.getInt("h"));
		// The crop is a square no larger than the picture's shorter side: the source is 200x160,
		// so w is at most 160.
		assertTrue(box.getInt("w") > 0 && box.getInt("w") <= 160);
		assertTrue(new File(set.getString("path")).isFile());
		Host.await(MainView.class);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertNotNull(((ImageView) picture).getDrawable());

		// Tapping it shows it full size, fetched at high resolution.
		picture.performClick();
		DisplayAvatar display = Host.await(DisplayAvatar.class);
		assertEquals("uid-ava", Engine.lastAction("im_avatar_download_high_res").getString("target"));
		// It is the cropped part: a square of the crop's size, not the whole 200x160 picture.
		Bitmap shown = ((RoundedBitmapDrawable) ((ImageView) display.findViewById(R.id.display_avatar_image)).getDrawable()).getBitmap();
		assertEquals(box.getInt("w"), shown.getWidth());
		assertEquals(box.getInt("h"), shown.getHeight());
		Host.click(R.id.display_avatar_back);
		Host.await(MainView.class);

		// Change picture now offers Remove; it goes back to the initials.
		Host.click(R.id.contact_account_change_avatar);
		View remove = ShadowDialog.getLatestDialog().findViewById(R.id.attach_delete_avatar);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		Host.settle();
		assertNotNull(Engine.lastAction("account_unset_avatar"));
		assertTrue(picture.getVisibility() != View.VISIBLE);
		// The initials "AM" are matched with their surrounding newlines, so a longer text that
		// contains AM does not count.
		assertTrue(Host.describe(main), Host.describe(main).contains("\n  AM\n"));
	}

	/** Change picture -> Choose a file: the other app hands back the file. */
	private static void chooseFile(MainView main, Uri uri) {
		Host.click(R.id.contact_account_change_avatar);
		ShadowDialog.getLatestDialog().findViewById(R.id.attach_file).performClick();
		Host.settle();
		// The type must match the intent the Choose a file option started, or the result is not
		// delivered.
		Intent pick = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/jpeg"), null);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Host.settle();
	}

	/** A picture in the app's cache, as another app would offer it (content://). */
	private static Uri image(String name, Bitmap.CompressFormat format) throws Exception {
		File file = new File(Host.app().getCacheDir(), name);
		// A solid colour: only the format and the 200x160 size matter to the checks.
		Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless and ignores the quality of 90; only the JPEG uses it.
			bitmap.compress(format, 90, out);
		}
		return FileProvider.getUriForFile(Host.app(), "com.torretia.breeze2", file);
	}
}
