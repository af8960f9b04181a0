/*
 * Sets up the phone's audio for a call and tears it down afterwards. onOpenAudio requests
 * transient audio focus, switches the audio mode for ringing or talking, and saves the current
 * speakerphone and Bluetooth SCO flags. onStartPlaybackDevice then routes sound to the speaker,
 * the handset or a Bluetooth SCO link. onCloseAudio restores the saved flags, stops SCO, abandons
 * focus and returns to normal mode. These three public methods are synchronized on the singleton,
 * so they never run at once. The inner Listener passes focus losses and regains to
 * PhoneLoopService on the main thread.
 */
package com.torretia.breeze2.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PhoneLoopService;

import java.util.Arrays;

public class AudioSupportJNI {
	private static AudioSupportJNI instance = new AudioSupportJNI();

	public static AudioSupportJNI getInstance() {
		return instance;
	}

	private AudioSupportJNI() {}

	/**
	 * Looked up when the singleton is built at class initialization, so the application context
	 * must already exist by then.
	 */
	private final AudioManager audioManager = (AudioManager) ApplicationBreeze2
			.getCurrentContext().getSystemService(Context.AUDIO_SERVICE);
	private boolean startedBluetoothSCO;
	private boolean open;

	private boolean useSetMode = true;

	/**
	 * Captured each time focus is granted and written back by onCloseAudio.
	 */
	private boolean savedSpeakerphone, savedBluetoothSCOOn;

	synchronized public boolean onOpenAudio(boolean ring) {

		log(Log.DEBUG, "Opening audio on " + android.os.Process.myPid() + ":"
				+ android.os.Process.myTid() + ":" + Thread.currentThread()
				+ " ringing=" + ring + " useSetMode=" + useSetMode);

		int curAudioMode = audioManager.getMode();
		// The mode check runs only when no session is open; once open, this class's own setMode
		// would trip it. Only MODE_IN_CALL refuses the open; other non-normal modes are just
		// logged.
		if (curAudioMode != AudioManager.MODE_NORMAL && ! open) {
			log(Log.VERBOSE,
					"Audio mode was already " + curAudioMode
							+ " - maybe the user is in another call?!");
			if (curAudioMode == AudioManager.MODE_IN_CALL) {
				log(Log.VERBOSE, "User was in a PSTN call");
				return false;
			}
		}
		open = true;
		// Clears lostFocus so a loss left over from an earlier session does not suppress the first
		// loss notice of this one.
		listener.reset();
		int result;
		// Ringing asks for plain transient focus; a conversation asks for exclusive transient
		// focus, during which other apps are expected to stay silent.
		final int audioMode = ring ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
				: AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
		// API 26 and later take an AudioFocusRequest; older releases use the stream-based request.
		if (Build.VERSION.SDK_INT >= 26) {
			result = requestAudioFocusNew(ring, audioMode);
		} else {
			result = requestAudioFocusOld(ring, audioMode);
		}
		// Only AUDIOFOCUS_REQUEST_GRANTED changes the mode, saves the routing flags and returns
		// true; any other result returns false.
		switch (result) {
		case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
			log(Log.VERBOSE, "Audio focus refused!");
			return false;
		// FIXME: find a way to wait for focus
		case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
			log(Log.VERBOSE, "Audio focus delayed, don't know what to do!");
			return false;
		case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
			log(Log.DEBUG, "Audio focus granted (" + audioMode + ")");
			if (useSetMode) {
				audioManager.setMode(ring ? AudioManager.MODE_RINGTONE
						: AudioManager.MODE_IN_COMMUNICATION);
			}

			log(Log.DEBUG,
					"isBluetoothA2dpOn() = " + audioManager.isBluetoothA2dpOn());

				dumpDevices();

			// Saved before onStartPlaybackDevice changes routing, so onCloseAudio can put the
			// user's settings back.
			savedSpeakerphone = audioManager.isSpeakerphoneOn();
			savedBluetoothSCOOn = audioManager.isBluetoothScoOn();
			log(Log.DEBUG, "Saved original settings: speaker="
					+ savedSpeakerphone + " SCO=" + savedBluetoothSCOOn);

			boolean aecAvailable = AcousticEchoCanceler.isAvailable();
			log(Log.INFO, "Acoustic Echo Canceler (AEC) is " + (aecAvailable ? "" : "NOT ") + "available");

			return true;
		default:
			log(Log.VERBOSE, "Audio focus response unknown: " + result);
			return false;
		}
	}

	/**
	 * One instance is both registered with the focus request and passed to abandonAudioFocus, so
	 * the registration it removes is the same one. lostFocus ensures each loss or regain is
	 * reported once.
	 */
	private class Listener implements
			AudioManager.OnAudioFocusChangeListener {

		// Note: this must only be accessed in a synchronized()
		private boolean lostFocus;

		@Override
		public void onAudioFocusChange(int focusChange) {
			logFocusChange(focusChange);
			// All three kinds of loss, including the duckable one, count as a loss; other codes
			// are only logged.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				onLostFocus();
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				onRegainedFocus();
				break;
			}
		}

		private void logFocusChange(int focusChange){
			String testString = "unknown: " + focusChange;
			switch (focusChange){
				case AudioManager.AUDIOFOCUS_GAIN:
					testString = "AUDIOFOCUS_GAIN";
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					testString = "AUDIOFOCUS_LOSS";
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					testString = "AUDIOFOCUS_LOSS_TRANSIENT";
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					testString = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
					break;
			}

			log(Log.DEBUG, "AudioSupport onAudioFocusChange: " + testString);

		}

		/**
		 * The flag is tested and set under the lock, but the post happens outside it; repeated
		 * losses are dropped until a regain clears the flag.
		 */
		private void onLostFocus() {
			synchronized (this) {
				if (lostFocus) {
					log(Log.DEBUG, "Already lost audio focus in onLostFocus()");
					return;
				}
				lostFocus = true;
			}
			// Notify on the main thread
			final Handler handler = new Handler(Looper.getMainLooper());
			// Posting to the main looper means PhoneLoopService is always called on the main
			// thread, whichever thread delivered the focus change.
			handler.post(new Runnable() {
				public void run() {
					PhoneLoopService.onLostAudioFocus();
				}
			});
		}

		/**
		 * A regain is reported only after a recorded loss, so a GAIN without an earlier loss is
		 * ignored.
		 */
		private void onRegainedFocus() {
			synchronized (this) {
				if (!lostFocus) {
					log(Log.DEBUG,
							"Never lost audio focus in onRegainedFocus()");
					return;
				}
				lostFocus = false;
			}
			// Notify on the main thread
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					PhoneLoopService.onRegainedAudioFocus();
				}
			});
		}

		public synchronized void reset() {
			lostFocus = false;
		}
	}
	private Listener listener = new Listener();

	@TargetApi(26)
	private int requestAudioFocusNew(boolean ring, int audioMode) {
		int result;
		// Ringing uses the ringtone usage, a conversation uses voice communication; both are
		// tagged as speech.
		final AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(
						ring ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
								: AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build();
		final AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(
				audioMode).setAudioAttributes(audioAttributes)
				.setOnAudioFocusChangeListener(listener).build();
		result = audioManager.requestAudioFocus(focusRequest);
		return result;
	}

	private int requestAudioFocusOld(boolean ring, int audioMode) {
		// Before API 26 focus is requested for the voice-call stream.
		return audioManager.requestAudioFocus(listener,
				AudioManager.STREAM_VOICE_CALL, audioMode);
	}

	synchronized public void onStartPlaybackDevice(int sm) {

		// sm is an ordinal, so it must match the declaration order of SpeakerMode; a value outside
		// 0..5 throws ArrayIndexOutOfBoundsException.
		SpeakerMode speakerMode = SpeakerMode.values()[sm];
		log(Log.DEBUG, "onStartPlaybackDevice(" + speakerMode + ")");

		// The SCO flag is on only for BLUETOOTH_ENABLED, so BLUETOOTH_PENDING leaves both speaker
		// and SCO off until BluetoothStatus reports a connection.
		audioManager.setSpeakerphoneOn(speakerMode == SpeakerMode.SPEAKERPHONE);
		audioManager.setBluetoothScoOn(speakerMode == SpeakerMode.BLUETOOTH_ENABLED);
		if (speakerMode == SpeakerMode.BLUETOOTH_PENDING) {
			// The state read here is the last value stored by BluetoothStatus.setBluetoothStatus.
			if (BluetoothStatus.getBluetoothStatus() == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
				log(Log.DEBUG, "Bluetooth connecting, waiting...");
			} else if (BluetoothStatus.getBluetoothStatus() == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				log(Log.DEBUG, "Bluetooth already connected");
			} else {
				// startedBluetoothSCO keeps repeated BLUETOOTH_PENDING calls from starting SCO
				// twice.
				if (!startedBluetoothSCO) {
					try {
						log(Log.DEBUG, "Starting Bluetooth...");
						startedBluetoothSCO = true;
						audioManager.startBluetoothSco();
					} catch (NullPointerException e) {
						SpeakerSwitch.getInstance().onNoBluetoothHeadset();
					}
				}
			}
		}

		// Leaving both Bluetooth modes stops SCO, but only if this class started it.
		if (speakerMode != SpeakerMode.BLUETOOTH_PENDING && speakerMode != SpeakerMode.BLUETOOTH_ENABLED
				&& startedBluetoothSCO) {
			log(Log.DEBUG, "Stopping Bluetooth...");
			startedBluetoothSCO = false;
			audioManager.stopBluetoothSco();
		}
	}

	synchronized public void onCloseAudio() {
		log(Log.DEBUG, "Closing audio on " + android.os.Process.myPid() + ":"
				+ android.os.Process.myTid() + ":" + Thread.currentThread());

		log(Log.DEBUG,
				"isBluetoothA2dpOn() = " + audioManager.isBluetoothA2dpOn());

		audioManager.setSpeakerphoneOn(savedSpeakerphone);
		audioManager.setBluetoothScoOn(savedBluetoothSCOOn);
		// SCO is stopped whether or not this class started it, and the flag is cleared so the next
		// session can start it again.
		audioManager.stopBluetoothSco();
		startedBluetoothSCO = false;

		int res = audioManager.abandonAudioFocus(listener);
		if (useSetMode) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		// Clearing open lets the next onOpenAudio check for a phone call again.
		open = false;
		log(Log.DEBUG, "Abandon Audio Focus: " + res);
	}

	private long lastDumpedDevices;

	/**
	 * Lists output devices at most once per second of uptime; with lastDumpedDevices starting at
	 * 0, a call at 5000 ms logs and a call at 5600 ms is skipped.
	 */
	private void dumpDevices() {
		if (SystemClock.uptimeMillis() - lastDumpedDevices > 1000) {

			AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for (AudioDeviceInfo adi: audioDevices) {
				log(Log.DEBUG, "Device type: " + adi.getType() + " product name " + adi.getProductName() + " channels " + Arrays.toString(adi.getChannelCounts()) + " rate " + Arrays.toString(adi.getSampleRates()));
			}
			lastDumpedDevices = SystemClock.uptimeMillis();
		}
	}

	private static void log(int level, String out) {
		// Log lines use the fully qualified class name as their tag.
		Logger.get().log(level, AudioSupportJNI.class.getName(), out);
	}
}
