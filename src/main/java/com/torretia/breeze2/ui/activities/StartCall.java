package com.torretia.breeze2.ui.activities;

import android.net.Uri;
import android.os.Bundle;

import com.torretia.breeze2.ecapi.ECAPILookupMeetingResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

import java.util.List;
import java.util.Locale;

/**
 * Opens a call or meeting link (sip:, sips:, tel:, or an http(s) .../join/... meeting link) and
 * dials it, then closes. A pseudo-launcher: it starts the engine itself if needed, and works
 * signed out, where a meeting link starts meeting-only mode and any other link opens sign-in.
 */
public class StartCall extends BaseInner {
	private Uri uri;
	private boolean dialled;

	private final SimpleECAPIResponseHandler.Callback<ECAPILookupMeetingResponse> lookupCallback = new SimpleECAPIResponseHandler.Callback<ECAPILookupMeetingResponse>() {
		@Override
		public void onSuccess(ECAPILookupMeetingResponse response) {
			log("Looked up meeting link");
			// The engine dials the looked-up meeting. This screen has nothing left to show.
			ECAPIcommands.actionDialLookupMeeting(response.stringValue);
			finish();
		}

		@Override
		public void onError(ECAPILookupMeetingResponse response) {
			log("Could not look up meeting link");
			// No error dialog is shown once the activity is already going away.
			if (isFinishing())
				return;
			showError(response, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	};

	public static boolean isCallURI(Uri uri) {
		if (uri == null || uri.getScheme() == null)
			return false;
		// Locale.ROOT keeps the scheme match independent of the user's locale.
		switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
			case "sip":
			case "sips":
			case "tel":
				// A bare "sip:" or "tel:" with nothing after the colon is not a call link.
				return !uri.getSchemeSpecificPart().isEmpty();
			case "http":
			case "https":
				return isMeetingLink(uri);
			default:
				return false;
		}
	}

	private static boolean isMeetingLink(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// A path such as /join/abc gives the segments "join" and "abc". At least one segment must
		// follow "join".
		return segments.size() >= 2 && "join".equalsIgnoreCase(segments.get(0));
	}

	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		// A pseudo-launcher, like Start
		return IECAPIListener.Choice.START;
	}

	@Override
	protected boolean isPseudoLauncher() {
		return true;
	}

	@Override
	protected boolean isSignedInIrrelevant() {
		return true;
	}

	@Override
	protected boolean supportsMOM() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uri = getIntent().getData();
		// finish() does not stop onCreate. updateState checks isFinishing, so nothing is dialled.
		if (!isCallURI(uri)) {
			log("Not a call link: \"" + redact(String.valueOf(uri)) + "\"");
			finish();
		}
	}

	@Override
	public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);
		// Dial once, as soon as the engine has a state
		if (dialled || isFinishing() || !phoneState.isValid())
			return;
		// Set before any dispatch, so later state updates never dial again, even if the lookup
		// fails.
		dialled = true;
		// Meeting links are looked up even when signed out. That is how meeting-only mode is
		// entered.
		if (isMeetingLink(uri)) {
			ECAPIcommands.requestLookupMeeting(uri.toString(), new SimpleECAPIResponseHandler<>(lookupCallback));
		} else if (!phoneState.isProvisioned()) {
			log("Not signed in, not dialling");
			switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
			finish();
		} else {
			switchCallDialURI(uri.toString(), true);
		}
	}

	@Override
	protected void onCallPermissionsDenied() {
		finish();
	}
}
