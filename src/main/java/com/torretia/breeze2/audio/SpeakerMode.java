/*
 * Lists the audio routes a call can use, each tied to a string resource for its label or content
 * description. AudioSupportJNI.onStartPlaybackDevice picks a mode by ordinal, so the order of the
 * constants must stay fixed.
 */
package com.torretia.breeze2.audio;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;

public enum SpeakerMode {
	SPEAKERPHONE(R.string.call_audioOption_speaker),
	HANDSET(R.string.call_audioOption_handset),
	// Bluetooth requested, but the headset has not reported being connected yet
	BLUETOOTH_PENDING(R.string.call_audioOption_bluetooth),
	BLUETOOTH_ENABLED(R.string.call_audioOption_bluetooth),
    WIRED_HEADPHONES(R.string.call_audioOption_headphones),
    WIRED_HEADSET(R.string.call_audioOption_headset);

	/**
	 * Both Bluetooth constants share one string, so pending and connected Bluetooth look the same
	 * to the user.
	 */
	final int nameStringID;
	SpeakerMode(int nameStringID) {
		this.nameStringID = nameStringID;
	}
	public boolean isBluetooth() {return this == BLUETOOTH_ENABLED || this == BLUETOOTH_PENDING;}
    public boolean isWiredHeadphonesOrHeadset() {return this == WIRED_HEADPHONES || this == WIRED_HEADSET;}
	public static final SpeakerMode DEFAULT_MODE = SPEAKERPHONE;

	public CharSequence getContentDescription() {
		// Resolves the label through the application's string lookup each time it is called.
		return ApplicationBreeze2.getStr(nameStringID);
	}
}
