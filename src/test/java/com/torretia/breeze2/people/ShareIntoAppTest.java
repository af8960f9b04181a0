/*
 * Checks sharing into the app. A send intent with nothing attached closes ShareSearch at once. A
 * real file in the app cache, shared by Uri, goes through ShareSearch to AttachmentPost and is
 * sent with a message. The test then checks the payload of im_copy_then_send_attachment and that
 * the chosen chat opens showing the file.
 */
package com.torretia.breeze2.people;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.AttachmentPost;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.ui.activities.ShareSearch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A file shared from another app goes to a chat picked in ShareSearch and posts there. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {
	@Test
	public void shareIntoApp() throws IOException {
		// Read permission is granted so the shared file Uri can be read.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);

		// A share with nothing attached closes at once.
		Intent empty = new Intent(Intent.ACTION_SEND).setComponent(new ComponentName(Host.app(), ShareSearch.class)).setType("text/plain");
		// With no stream extra, ShareSearch finishes at once and MainView stays current.
		Host.open(empty);
		assertEquals(MainView.class, Host.current().getClass());

		File file = new File(Host.app().getCacheDir(), "minutes.txt");
		// Writes real bytes so the Uri resolves and the file's length can be compared with the
		// reported size.
		Files.write(file.toPath(), "Minutes of the review".getBytes(StandardCharsets.UTF_8));
		// Copies the empty intent, keeping its component and type, and adds the file as the
		// stream.
		Intent share = new Intent(empty).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		Host.open(share);
		ShareSearch pick = Host.await(ShareSearch.class);
		assertEquals(pick.getString(R.string.attachments_share_title), pick.getSupportActionBar().getTitle().toString());
		assertNotNull(Host.find(pick.getWindow().getDecorView(), "Onboarding redesign"));

		// Picking a chat opens AttachmentPost for the file.
		Host.clickText("Ben Okafor");
		AttachmentPost post = Host.await(AttachmentPost.class);
		assertEquals("minutes.txt", ((TextView) post.findViewById(R.id.attachmentPost_file_name)).getText().toString());
		Host.type(R.id.immessages_edittext, "For tomorrow");
		Host.click(R.id.immessages_send);
		JSONObject sent = Engine.lastAction("im_copy_then_send_attachment");
		assertEquals("For tomorrow", sent.optString("message"));
		JSONObject meta = sent.optJSONObject("attachment_meta");
		assertEquals("minutes.txt", meta.optString("filename"));
		assertEquals("text/plain", meta.optString("mimetype"));
		// filesize must equal the bytes on disk: "Minutes of the review" is 21 bytes in UTF-8.
		assertEquals(file.length(), meta.optLong("filesize"));

		// The chat opens with the file posted; the picker is gone.
		ConversationActivity chat = Host.await(ConversationActivity.class);
		// The chat that opens is the one the attachment was sent to.
		assertEquals(sent.optString("convid"), Engine.lastAction("im_detail").optString("convid"));
		assertEquals("Ben Okafor", ((TextView) chat.findViewById(R.id.immessages_toolbar_title)).getText().toString());
		assertNotNull(Host.find(chat.getWindow().getDecorView(), "minutes.txt"));
		assertNotNull(Host.find(chat.getWindow().getDecorView(), "For tomorrow"));
		// Once the post is sent, the picker has been destroyed.
		assertTrue(pick.isDestroyed());
	}
}
