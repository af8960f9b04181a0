package com.torretia.breeze2.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.AttachmentPost;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.ui.activities.SearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pick a file and post it with a caption; download a received file and save it, and stop a download; cancel an upload waiting for
 * the network; retry an upload refused for storage; delete one whose file has gone; forward a message.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
	@Test
	public void attachments() throws Exception {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.clickText("Ben Okafor");
		ConversationActivity chat = Host.await(ConversationActivity.class);
		String conv = chat.getConvID();

		// Attach -> another app picks agenda.txt -> AttachmentPost shows it; Send posts it with the caption.
		AttachmentPost post = attach(chat, "agenda.txt", "1. Standup\n2. Review\n");
		assertNotNull(find(post, "agenda.txt"));
		Host.type(R.id.immessages_edittext, "Today's agenda");
		Host.click(R.id.immessages_send);
		JSONObject sent = Engine.lastAction("im_copy_then_send_attachment");
		assertEquals(conv, sent.getString("convid"));
		assertEquals("Today's agenda", sent.getString("message"));
		assertEquals("agenda.txt", sent.getJSONObject("attachment_meta").getString("filename"));
		assertEquals("text/plain", sent.getJSONObject("attachment_meta").getString("mimetype"));
		// 21 is the UTF-8 byte count of the content: "1. Standup\n" is 11 bytes and "2. Review\n"
		// is 10.
		assertEquals(21, sent.getJSONObject("attachment_meta").getLong("filesize"));
		assertTrue(sent.getBoolean("move_file"));
		// The same instance: Send returns to the open chat instead of starting a new one.
		assertTrue(Host.await(ConversationActivity.class) == chat);
		assertNotNull(find(chat, "agenda.txt"));
		assertNotNull(find(chat, "Today's agenda"));

		// Ben sends a file: it waits on the server; a long press offers its download (no share yet), which takes a moment.
		Engine.receiveFile(conv, "Ben Okafor", "plan.pdf", "application/pdf", "%PDF-1.4 plan".getBytes("UTF-8"));
		Host.settle();
		View label = Host.row("plan.pdf", R.id.immessage_attachment_label);
		View waiting = Host.row("plan.pdf", R.id.immessages_attachment_label_progress_backdrop);
		assertEquals(View.VISIBLE, waiting.getVisibility());
		label.performLongClick();
		Host.settle();
		// Share stays hidden while the file is only on the server.
		assertEquals(View.GONE, chat.findViewById(R.id.context_menu_attachment_share).getVisibility());
		Host.click(R.id.context_menu_attachment_download);
		JSONObject download = Engine.lastAction("im_attachment_download");
		assertEquals(conv, download.getString("convid"));
		// Message indexes in this chat grow by one per message: plan.pdf is 4, photos.zip 5, and
		// the uploads below 6, 7 and 8. Reordering the steps changes every expected index.
		assertEquals(4, download.getLong("message_index"));
		// The download completes on the engine's side over real time, so the row is polled rather
		// than settled once.
		waitFor(() -> Host.row("plan.pdf", R.id.immessages_attachment_label_progress_backdrop).getVisibility() == View.GONE);
		// Downloaded, it saves to the device's Downloads (a permission the app has from its install).
		Host.row("plan.pdf", R.id.immessage_attachment_label).performLongClick();
		Host.settle();
		Host.click(R.id.context_menu_attachment_save);
		waitFor(() -> find(chat, "Saved to device") != null);
		// get(0) is the first insert into the content resolver in this test; an earlier insert
		// would shift it.
		ContentValues saved = shadowOf(Host.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("plan.pdf", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(Environment.DIRECTORY_DOWNLOADS, saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

		// A big one comes down slowly, its bar moving as the bytes arrive: tapping its progress stops the download.
		Engine.receiveFile(conv, "Ben Okafor", "photos.zip", "application/zip", new byte[8 << 20]);
		Host.settle();
		Host.row("photos.zip", R.id.immessage_attachment_label).performClick();
		Host.settle();
		waitFor(() -> ((ProgressBar) Host.row("photos.zip", R.id.immessages_attachment_label_progress_bar)).getProgress() > 0);
		ProgressBar bar = (ProgressBar) Host.row("photos.zip", R.id.immessages_attachment_label_progress_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's maximum is the file size in bytes.
		assertEquals(8 << 20, bar.getMax());
		assertTrue(bar.getProgress() < bar.getMax());
		Host.row("photos.zip", R.id.immessages_attachment_label_progress_backdrop).performClick();
		Host.settle();
		assertEquals(5, Engine.lastAction("im_attachment_download_cancel").getLong("message_index"));
		assertEquals(View.GONE, Host.row("photos.zip", R.id.immessages_attachment_label_progress_bar).getVisibility());

		// Offline the upload waits; tapping its progress cancels it.
		Engine.setOnline(false);
		attach(chat, "minutes.txt", "Minutes\n");
		sendAndTap("minutes.txt");
		JSONObject cancel = Engine.lastAction("im_attachment_upload_cancel");
		assertEquals(conv, cancel.getString("convid"));
		assertEquals(6, cancel.getLong("message_index"));
		Engine.setOnline(true);
		Host.settle();
		// Only the cancelled upload's row goes; the earlier attachment stays.
		assertNull(find(chat, "minutes.txt"));
		assertNotNull(find(chat, "agenda.txt"));

		// With the storage all but full the upload is refused and its row says so; space freed elsewhere, Retry sends it.
		Engine.storageLeft(4);
		attach(chat, "notes.txt", "Notes\n");
		sendAndTap("notes.txt");
		Engine.storageLeft(1 << 20);
		ShadowDialog.getLatestDialog().findViewById(R.id.attach_error_retry).performClick();
		Host.settle();
		assertEquals(7, Engine.lastAction("im_attachment_upload_retry").getLong("message_index"));
		assertEquals(View.GONE, Host.row("notes.txt", R.id.immessages_attachment_label_progress_backdrop).getVisibility());

		// The app's copy of a file is gone before its upload: the row shows the failure, and its dialog deletes it.
		attach(chat, "draft.txt", "Draft\n");
		// listFiles() returns null when the directory is missing, which would throw here. Deleting
		// everything in it removes draft.txt's copy before Send.
		for (File f : new File(Host.app().getNoBackupFilesDir(), ".TorreTia/Breeze/pending").listFiles())
			f.delete();
		sendAndTap("draft.txt");
		assertEquals(View.VISIBLE, Host.row("draft.txt", R.id.immessages_attachment_label_progress_icon).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.attach_error_delete).performClick();
		Host.settle();
		assertEquals(8, Engine.lastAction("im_attachment_upload_cancel").getLong("message_index"));

		// Forward Ben's first message to the group: scroll up to it, long press -> Forward -> pick the chat.
		((RecyclerView) chat.findViewById(R.id.immessages_recycler_view)).scrollToPosition(0);
		Host.settle();
		find(chat, "Morning! The standup moved to 9:30.").performLongClick();
		Host.settle();
		Host.click(R.id.context_menu_text_forward);
		assertTrue(Host.await(SearchView.class) != null);
		Host.clickText("Onboarding redesign");
		ConversationActivity group = Host.await(ConversationActivity.class);
		JSONObject forward = Engine.lastAction("im_forward_message");
		assertEquals(conv, forward.getString("src_convid"));
		assertEquals(group.getConvID(), forward.getString("dst_convid"));
		assertEquals(1, forward.getLong("index"));
		assertNotNull(find(group, "Morning! The standup moved to 9:30."));
		assertTrue(Host.describe(group), Host.describe(group).contains("Forwarded"));
	}

	/** Attach -> Android's chooser -> the other app hands back a file from its cache (content://). */
	private static AttachmentPost attach(ConversationActivity chat, String name, String content) throws Exception {
		File file = new File(Host.app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		// getUriForFile throws IllegalArgumentException for a file outside the provider's
		// configured paths.
		Uri uri = FileProvider.getUriForFile(Host.app(), "com.torretia.breeze2", file);
		Host.click(R.id.immessages_attach);
		Intent pick = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), null);
		// The chooser must match the intent the attach button started for a result, or the result
		// is not delivered.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Host.settle();
		return Host.await(AttachmentPost.class);
	}

	/** Sends the file on AttachmentPost; back in the chat its row shows its progress (or failure), which is tapped. */
	private static void sendAndTap(String name) {
		Host.click(R.id.immessages_send);
		Host.await(ConversationActivity.class);
		View progress = Host.row(name, R.id.immessages_attachment_label_progress_backdrop);
		assertEquals(View.VISIBLE, progress.getVisibility());
		progress.performClick();
		Host.settle();
	}

	/** Settles until the engine's own work (a download) has shown, for at most ten seconds. */
	private static void waitFor(BooleanSupplier shown) {
		// Up to 100 rounds of 100 ms, about ten seconds; the final assert fails if the condition
		// is still false then.
		for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
			Host.sleep(100);
			Host.settle();
		}
		assertTrue(shown.getAsBoolean());
	}

	private static View find(Activity a, String text) {
		// Returns the first match found in the decor view, or null.
		return Host.find(a.getWindow().getDecorView(), text);
	}
}
