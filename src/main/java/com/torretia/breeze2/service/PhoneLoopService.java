/*
 * Runs a background service that starts the native phone loop once per process and turns each
 * phone state update into Android-side call handling. A static startup state machine, guarded by
 * the shared Startup lock, makes sure PhoneLoopTask is queued only once and holds back any
 * requested crash until the first state arrives. onCreate registers receivers, locks and callbacks
 * and then publishes the static instance; onDestroy undoes that registration. Each updateState
 * finds ringing and call transitions, then drives call windows, notifications, wake and Wi-Fi
 * locks, audio routing, the attachment copier and smart layouts. System ringer mode and Do Not
 * Disturb are tracked in static fields and sent as one combined ringer mute command.
 */
package com.torretia.breeze2.service;

import static android.os.PowerManager.THERMAL_STATUS_CRITICAL;
import static android.os.PowerManager.THERMAL_STATUS_EMERGENCY;
import static android.os.PowerManager.THERMAL_STATUS_LIGHT;
import static android.os.PowerManager.THERMAL_STATUS_MODERATE;
import static android.os.PowerManager.THERMAL_STATUS_NONE;
import static android.os.PowerManager.THERMAL_STATUS_SEVERE;
import static android.os.PowerManager.THERMAL_STATUS_SHUTDOWN;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.torretia.breeze2.ActionHandler;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.BreezeJNI;
import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.audio.BluetoothStatus;
import com.torretia.breeze2.audio.SpeakerSwitch;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIParticipantChanges;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIPhoneState.Calls.Call;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.SLEnums.ANDROID_MICROPHONE;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.aggregates.SimpleMessageNotification;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MessagesAggregator;
import com.torretia.breeze2.service.firebase.notifications.types.IMNewMessage;
import com.torretia.breeze2.ui.activities.BaseActivity;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.helpers.AttachmentCopier;
import com.torretia.breeze2.uihelpers.AppVisibility;
import com.torretia.breeze2.uihelpers.InCallVisibility;
import com.torretia.breeze2.video.AndroidCameraCapture;
import com.torretia.breeze2.video.GLView;
import com.torretia.breeze2.video.ScreenShare;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Background Service for managing the phone.
 */
public class PhoneLoopService extends LoggingService implements StateListener,
    ScreenReceiver.ScreenReceiverOffCallback, AppVisibility.AppInvisibleCallback {
  static {
    // Runs once, when the class is first initialised, so the native library is loaded before any
    // instance exists or setup queues the native loop.
    System.loadLibrary("TorreTiaBreeze");
  }

  /**
   * Kept so onDestroy can unregister it; it stays null if innerOnCreate threw before
   * setupBluetoothReceiver ran, and onDestroy checks for that.
   */
  private BroadcastReceiver bluetoothReceiver;

  /**
   * Non-null only from the end of innerOnCreate until onDestroy, so callers must handle null.
   */
  public static PhoneLoopService getInstance() {
    return instance;
  }

  /**
   * Static, so it outlives a single service instance, and AttachmentCopier.onCBreezeReady is
   * reached at most once per process.
   */
  private static boolean sentInitAttachmentCopier = false;

  /**
   * Status only moves forward: setup moves NOT_STARTED to STARTING, and onFirstState sets STARTED.
   */
  private enum StartupStatus {
    NOT_STARTED,
    STARTING,
    STARTED
  }
  /**
   * Holds the startup status and the first crash message requested before the native loop reported
   * its first state.
   */
  private static class Startup {
    Startup() {
      status = StartupStatus.NOT_STARTED;
      crash = null;
    }
    StartupStatus status;
    String crash;
  };

  /**
   * Also the lock object; setup and onFirstState read and write its fields only inside
   * synchronized blocks on it.
   */
  private static final Startup startup = new Startup();

  /**
   * Set by forceStart to drop duplicate startService requests; cleared when innerOnCreate
   * publishes the instance or when the system refuses the start.
   */
  private static boolean starting;

  private static PhoneLoopService instance;

  /**
   * Two-thread pool created only by the setup call that moves startup from NOT_STARTED, and shut
   * down in onDestroy.
   */
  private static ExecutorService phoneExecutor;

  /**
   * Created in innerOnCreate with no looper argument, so it is bound to the looper of the thread
   * that ran onCreate.
   */
  private Handler handler;

  /**
   * Null until innerOnCreate runs; handleLostAudioFocus and onNonInteractive check for null before
   * using it.
   */
  private ECAPICommands ECAPIcommands;

  /**
   * Whether the previous state had an ongoing-only call; updateSmartLayoutsReset compares it with
   * the new state to find the moment the last such call ends.
   */
  private boolean hasRealInCall;

  /**
   * Both receivers are registered in innerOnCreate and unregistered in onDestroy.
   */
  private ScreenReceiver screenReceiver = new ScreenReceiver();
  private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(false);

  /**
   * onNonInteractive ignores a ringing call only while this is true.
   */
  protected boolean screenLocked = false;

  /**
   * Result of the previous handleCallsOreo, so that method can tell when calls start and when they
   * end.
   */
  private boolean hasAnyCall = false;

  /**
   * Id of the call currently treated as ringing, or -1 for none; set and cleared by updateState,
   * and also set by handleCallsPreOreo.
   */
  private long callRinging = -1;
  /**
   * Id of the connected call last recorded by updateCallAudio, or -1 after it ended.
   */
  private long inCallID = -1;
  /**
   * Id of the last pre-meeting call seen by updateCallAudio, or -1; a change in this id triggers
   * the audio setup.
   */
  private long preMeetingID = -1;
  /**
   * Conversation id of the ongoing call from the last update, or the empty string when there was
   * none.
   */
  private String callConversationID = "";

  /**
   * Both locks are created in innerOnCreate; setPartialWakeLocks and setWifiLock use them without
   * null checks.
   */
  private WakeLock wakeLock;
  private WifiLock wifiLock;

  /**
   * Limits the Wi-Fi lock to one attempt per call. For example, a call that starts on mobile data
   * sets this flag, and if the phone later moves to Wi-Fi no lock is taken until a state with no
   * call clears the flag.
   */
  private boolean hasAttemptedWifiLock = false;

  // Whether the main task is currently hidden
  static boolean hiddenMainTask;

  /**
   * Static last known values; the ringer mute command always sends systemDoNotDisturb OR
   * systemRingMute.
   */
  private static boolean systemRingMute;
  private static boolean systemDoNotDisturb;
  private BroadcastReceiver ringerMuteReceiver;
  private BroadcastReceiver localDNDReceiver;

  /**
   * Registered with MessagesAggregator in innerOnCreate, cleared in onDestroy, and given each new
   * state by evaluateInCall.
   */
  private final InCallMessageTransformer inCallMessageTransformer =
      new InCallMessageTransformer();

  /**
   * UNKNOWN makes checkDoNotDisturbState keep the previous value instead of changing it.
   */
  public enum DO_NOT_DISTURB_STATE {
    DO_NOT_DISTURB,
    NORMAL,
    UNKNOWN,
  }

  /**
   * Compared with SDK_INT in evaluateInCall: devices at API level 26 or later use handleCallsOreo,
   * and older ones use handleCallsPreOreo.
   */
  static final int RINGING_NOTIFICATION_MIN_VERSION = 26;

  // BroadcastReceiver to detect what's going on with headset/headphone and mic
  private BroadcastReceiver headsetConnectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        // The state and microphone extras fall back to -1 when missing and are passed on
        // unchanged.
        int flag = intent.getIntExtra("state", -1);
        String name = intent.getStringExtra("name");
        int microphone = intent.getIntExtra("microphone", -1);

        SpeakerSwitch.getInstance().onWiredHeadsetPlugged(flag, name, microphone);

      } catch (RuntimeException e) {
        BreezeExceptionHandler excHandler = new BreezeExceptionHandler();
        excHandler.uncaughtException(Thread.currentThread(), e);
      }
    }
  };

  /**
   * Re-checks video mute whenever the number of visible call windows changes, so closing the last
   * call window while the app is hidden mutes video.
   */
  private final AppVisibility.CallsVisibleCallback callsVisibleCallback =
      new AppVisibility.CallsVisibleCallback() {
        @Override
        public void onCallsVisible(int callsVisible) {
          maybeVideoMute();
        }
      };

  /**
   * Only created on Android Q and later; registration in innerOnCreate and removal in onDestroy
   * sit behind the same version check, so it is never used while null.
   */
  private PowerManager.OnThermalStatusChangedListener thermalStatusChangedListener;

  public PhoneLoopService() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      thermalStatusChangedListener = new PowerManager.OnThermalStatusChangedListener() {
        @Override
        public void onThermalStatusChanged(int status) {
          logThermalStatus(status);
        }
      };
    }
  }

  /**
   * LIGHT through EMERGENCY are logged as errors; NONE, SHUTDOWN and unrecognised values are
   * logged at the normal level.
   */
  private void logThermalStatus(int status) {
    switch (status) {
      case THERMAL_STATUS_NONE:
        log("Thermal status NONE (" + status + ")");
        break;
      case THERMAL_STATUS_LIGHT:
        loge("Thermal status LIGHT (" + status + ")");
        break;
      case THERMAL_STATUS_MODERATE:
        loge("Thermal status MODERATE (" + status + ")");
        break;
      case THERMAL_STATUS_SEVERE:
        loge("Thermal status SEVERE (" + status + ")");
        break;
      case THERMAL_STATUS_CRITICAL:
        loge("Thermal status CRITICAL (" + status + ")");
        break;
      case THERMAL_STATUS_EMERGENCY:
        loge("Thermal status EMERGENCY (" + status + ")");
        break;
      case THERMAL_STATUS_SHUTDOWN:
        log("Thermal status SHUTDOWN (" + status + ")");
        break;
      default:
        log("Thermal status unknown (" + status + ")");
        break;
    }
  }

  /**
   * Static entry point, so audio code can report focus changes without a reference to the service.
   * The field is copied to a local so that a concurrent onDestroy clearing it cannot cause a null
   * dereference between the check and the call.
   */
  public static void onLostAudioFocus() {
    PhoneLoopService instance = PhoneLoopService.instance;

    if (instance == null) {
      return;
    }

    instance.handleLostAudioFocus();
  }

  /**
   * Same pattern as onLostAudioFocus; it does nothing while no instance is published.
   */
  public static void onRegainedAudioFocus() {
    PhoneLoopService instance = PhoneLoopService.instance;

    if (instance == null) {
      return;
    }

    instance.handleRegainedAudioFocus();
  }

  /**
   * Handles the case where we have regained audio focus; only logs it.
   */
  private void handleRegainedAudioFocus() {
    log("Regained audio focus");
  }

  /**
   * Handler for when we lose audio focus to another app.
   * Only logs the situation, depending on whether we are ringing or in a call.
   */
  private void handleLostAudioFocus() {
    StateDecorator phoneState = StateTracker.get().getPhoneState();
    if (phoneState == null || ECAPIcommands == null) {
      // Not completely initialised yet
      return;
    }
    // A ringing call with no ongoing call means focus was lost only during the ring.
    if (phoneState.getCallRinging() != null && !phoneState.isCallOngoing()) {
      log("Lost audio focus while ringing, this is OK");
      return;
    }

    if (!phoneState.isInAnyCall()) {
      log("Lost audio focus while not in call?");
      return;
    }

    log("Lost audio focus in a call");
  }

  /**
   * Sends a hangup for every call in the current state, records each id with
   * StateDecorator.addIgnoredCall, and then asks StateTracker for a forced state update. It
   * returns without action while no state exists yet.
   */
  private void hangupAllCalls() {
    StateDecorator phoneState = StateTracker.get().getPhoneState();
    if (phoneState == null) {
      return;
    }
    log("Hanging up " + phoneState.calls.list.size() + " calls");
    for (ECAPIPhoneState.Calls.Call call : phoneState.calls.list) {
      ECAPIcommands.actionHangup(call.id, true);
      StateDecorator.addIgnoredCall(call.id);
    }
    StateTracker.get().forceStateUpdate();
  }

  /**
   * Starts the service at most once at a time: it returns while an instance is published or while
   * a previous request is still in flight.
   */
  public static void forceStart(Context context) {
    if (instance != null) {
      // It's already been started.
      return;
    }

    if (starting) {
      // Already being started.
      return;
    }

    starting = true;

    Logger.get().log(Log.DEBUG, PhoneLoopService.class.getSimpleName(),
                     "Starting PhoneLoopService from " + context);
    try {
      // startService can throw IllegalStateException when the system refuses a start, so the
      // starting flag is reset in that case to allow a later retry.
      context.startService(new Intent(context, PhoneLoopService.class));
    } catch (IllegalStateException e) {
      // The system may refuse to start the service while the app is in the background
      Logger.get().log(PhoneLoopService.class.getSimpleName(),
                       "Cannot start PhoneLoopService because Google is " +
                       "annoying", e);
      starting = false;
    }
  }

  /**
   * Returns false only when the native loop has already STARTED; it returns true when startup is
   * under way or begins here. Only the NOT_STARTED branch leaves the switch, so the executor and
   * PhoneLoopTask are created once. Only the first non-null crash message is kept. Example:
   * onCreate calls setup(null), and status becomes STARTING. A later startAndCrash("X") stores "X"
   * and returns true. onFirstState then sets STARTED and raises "X".
   */
  private static boolean setup(String crash) {
    synchronized (startup) {
      switch (startup.status) {
        case STARTED:
          return false;
        case STARTING:
          if (startup.crash == null) {
            startup.crash = crash;
          }
          Logger.get().log(Log.DEBUG, PhoneLoopService.class.getName(),
                           "Already starting CBreeze...");
          return true;
        case NOT_STARTED:
          if (startup.crash == null) {
            startup.crash = crash;
          }
          Logger.get().log(Log.DEBUG, PhoneLoopService.class.getName(),
                           "Starting CBreeze...");
          startup.status = StartupStatus.STARTING;
          break;
      }
    }

    // Runs outside the lock, but only the single caller that moved the status to STARTING gets
    // here.
    phoneExecutor = Executors.newFixedThreadPool(2);
    phoneExecutor.execute(new PhoneLoopTask());

    ECAPINotificationHandler.init();
    return true;
  }

  /**
   * Crashes right away when the native loop is already running. Otherwise the message is stored
   * for onFirstState, and this thread waits 10 seconds for that to happen.
   */
  public static void startAndCrash(String crash) {
    if (!setup(crash)) {
      BreezeJNI.generateCrash(crash);
    } else {
      Logger.get().log(Log.DEBUG, PhoneLoopService.class.getName(),
                       "Waiting for CBreeze to start before crashing...");
      try {
        Thread.sleep(10000);
        Logger.get().logNoCBreeze(1, PhoneLoopService.class.getName(),
                                  "Should not still be here!");
      } catch (InterruptedException e) {
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    logBoth("onCreate()");

    // Called before innerOnCreate so the native loop starts even if the rest of creation throws,
    // which lets startAndCrash report the failure.
    setup(null);

    try {
      innerOnCreate();
    } catch (RuntimeException e) {
      loge("Startup failed", e);
      startAndCrash(e.toString());
    }
  }

  private void innerOnCreate() {
    // Registers for state updates first; ECAPIcommands must then be set before setupRingerMute and
    // setupDoNotDisturb, because their first checks can send the ringer mute command through it.
    StateTracker.get().registerSystem(this);
    ECAPIcommands = ECAPICommands.get();

    screenReceiver.registerTo(this);
    connectivityReceiver.registerTo(this);

    // Partial wake lock keeps the CPU running; it is acquired and released only by
    // setPartialWakeLocks.
    wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
                   .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "com.torretia.breeze2:TorreTia app (call)");
    // High-performance Wi-Fi lock, taken by setWifiLock only for calls that start on Wi-Fi.
    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                   .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                   "com.torretia.breeze2:TorreTia app (call)");

    screenReceiver.addScreenOffCallback(this);

    setupRingerMute();
    setupDoNotDisturb();

    handler = new Handler();

    setupBluetoothReceiver();

    // The instance is published only after the receivers, locks and handler exist, so getInstance
    // never returns a half-initialised service.
    starting = false;
    instance = this;

    AppVisibility.getInstance().addCallback(callsVisibleCallback);
    AppVisibility.getInstance().addCallback(this);
    registerReceiver(headsetConnectionReceiver,
                     new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    SpeakerSwitch.getInstance().updateAvailableModes();

    // Logs the current thermal status once, then subscribes to later changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      PowerManager powerManager = getSystemService(PowerManager.class);
      logThermalStatus(powerManager.getCurrentThermalStatus());
      powerManager.addThermalStatusListener(thermalStatusChangedListener);
    }

    MessagesAggregator.setCallback(inCallMessageTransformer);
  }

  private void setupBluetoothReceiver() {
    // registerReceiver returns the last sticky SCO audio state broadcast if there is one; parsing
    // it right away sets BluetoothStatus without waiting for the next change.
    Intent scoAudioState = registerReceiver(bluetoothReceiver = new BroadcastReceiver() {
                                              @Override
                                              public void onReceive(Context context, Intent intent) {
                                                parseBluetoothIntent(intent);
                                              }
                                            },
        new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    if (scoAudioState != null) {
      parseBluetoothIntent(scoAudioState);
    }
  }

  /**
   * Ignores intents with any other action; a missing state extra reads as -1 and is only logged.
   */
  private void parseBluetoothIntent(Intent intent) {
    if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
      int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
      if (state == -1) {
        log("Update does not include bluetooth state!");
      } else {
        BluetoothStatus.setBluetoothStatus(state);
      }
    }
  }

  /**
   * Reads the ringer mode once now, then again on each RINGER_MODE_CHANGED broadcast.
   */
  private void setupRingerMute() {
    checkRingerMuteState();
    ringerMuteReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          checkRingerMuteState();
        } catch (RuntimeException e) {
          BreezeExceptionHandler excHandler = new BreezeExceptionHandler();
          excHandler.uncaughtException(Thread.currentThread(), e);
        }
      }
    };
    IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
    registerReceiver(ringerMuteReceiver, filter);
  }

  /**
   * Reads the interruption filter once now, then again on each change broadcast.
   */
  private void setupDoNotDisturb() {
    checkDoNotDisturbState();
    localDNDReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          checkDoNotDisturbState();
        } catch (RuntimeException e) {
          BreezeExceptionHandler excHandler = new BreezeExceptionHandler();
          excHandler.uncaughtException(Thread.currentThread(), e);
        }
      }
    };
    IntentFilter filter = new IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
    registerReceiver(localDNDReceiver, filter);
  }

  /**
   * NONE, PRIORITY and ALARMS map to DO_NOT_DISTURB, and ALL maps to NORMAL. UNKNOWN and unlisted
   * values map to UNKNOWN. Value 5 counts as NORMAL only when Build.MANUFACTURER matches the
   * checked name; otherwise it falls through to UNKNOWN.
   */
  public static DO_NOT_DISTURB_STATE getDoNotDisturbState(Context context) {
    NotificationManager nManager = (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE);
    int interruptionFilter = nManager.getCurrentInterruptionFilter();
    Logger.get().log(Log.DEBUG, PhoneLoopService.class.getName(),
                     "Current interruption filter: " + interruptionFilter);
    switch (interruptionFilter) {
      case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
        return DO_NOT_DISTURB_STATE.UNKNOWN;
      case NotificationManager.INTERRUPTION_FILTER_NONE:
      case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
      case NotificationManager.INTERRUPTION_FILTER_ALARMS:
        return DO_NOT_DISTURB_STATE.DO_NOT_DISTURB;
      case NotificationManager.INTERRUPTION_FILTER_ALL:
        return DO_NOT_DISTURB_STATE.NORMAL;
      case 5:
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
          // MIUI reports 5 for its own silent mode, which is not Do Not Disturb
          return DO_NOT_DISTURB_STATE.NORMAL;
        }
        // fall through
      default:
        Logger.get().log(Log.VERBOSE, PhoneLoopService.class.getName(),
                         "Unknown interruption filter value " + interruptionFilter);
        return DO_NOT_DISTURB_STATE.UNKNOWN;
    }
  }

  /**
   * UNKNOWN keeps the old value and returns with no side effects. Only a real change sends the
   * ringer mute command and updates LockModeTracker. Example: previous false and filter PRIORITY
   * give true, so it logs "enabled" and sends mute true.
   */
  private void checkDoNotDisturbState() {
    boolean previousDoNotDisturb = systemDoNotDisturb;
    switch (getDoNotDisturbState(this)) {
      case DO_NOT_DISTURB:
        systemDoNotDisturb = true;
        break;
      case NORMAL:
        systemDoNotDisturb = false;
        break;
      case UNKNOWN:
        return;
    }
    if (previousDoNotDisturb == systemDoNotDisturb) {
      return;
    }
    log("Phone-level Do Not Disturb " + (systemDoNotDisturb ? "enabled" : "disabled"));
    setRingerMute();
    LockModeTracker.get().updateDoNotDisturb();
  }

  /**
   * Example: ringer mode NORMAL (false) with Do Not Disturb on (true) sends mute true.
   */
  private void setRingerMute() {
    ECAPIcommands.actionSetRingerMute(systemDoNotDisturb || systemRingMute);
  }

  /**
   * SILENT and VIBRATE both count as muted; any other mode returns without change. The command is
   * sent only on a change. For example, the static default false with mode NORMAL at startup sends
   * nothing, while VIBRATE sends true.
   */
  void checkRingerMuteState() {
    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    int mode = audio.getRingerMode();
    log("Ringer mode: " + mode);
    boolean previousRingMute = systemRingMute;
    switch (mode) {
      case AudioManager.RINGER_MODE_NORMAL:
        systemRingMute = false;
        break;
      case AudioManager.RINGER_MODE_SILENT:
      case AudioManager.RINGER_MODE_VIBRATE:
        systemRingMute = true;
        break;
      default:
        return;
    }
    if (previousRingMute == systemRingMute) {
      return;
    }
    setRingerMute();
  }

  /**
   * Static, so it returns the last known value even after the service has been destroyed.
   */
  public static boolean getSystemDoNotDisturb() {
    return systemDoNotDisturb;
  }

  @Override
  public void onDestroy() {
    screenReceiver.removeScreenOffCallback(this);
    screenReceiver.unregister(this);
    connectivityReceiver.unregister(this);

    // Each receiver is null-checked because innerOnCreate may have thrown before creating it.
    if (localDNDReceiver != null) {
      unregisterReceiver(localDNDReceiver);
    }

    if (bluetoothReceiver != null) {
      unregisterReceiver(bluetoothReceiver);
    }

    if (ringerMuteReceiver != null) {
      unregisterReceiver(ringerMuteReceiver);
    }

    super.onDestroy();
    StateTracker.get().unregisterSystem(this);

    // Releases the locks only if held, so an instance destroyed mid-call does not leave them held.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    if (wifiLock != null && wifiLock.isHeld()) {
      wifiLock.release();
    }

    log("closing phoneExecutor");
    phoneExecutor.shutdown();
    try {
      // Waits at most one second; interruption and other exceptions are only logged.
      phoneExecutor.awaitTermination(1, TimeUnit.SECONDS);
    } catch (Exception e) {
      loge("ERROR while shutting down phone executors", e);
    }

    AppVisibility.getInstance().removeCallback(this);
    AppVisibility.getInstance().removeCallback(callsVisibleCallback);

    log("bye bye");
    // Cleared only if the field still points to this service, so a newer instance is left
    // published.
    if (instance == this) {
      instance = null;
    }

    unregisterReceiver(headsetConnectionReceiver);

    // Also clears the screen-sharing mute reason, stops the ongoing-call service and re-checks the
    // microphone.
    shutdownAllCallState();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      PowerManager powerManager = getSystemService(PowerManager.class);
      logThermalStatus(powerManager.getCurrentThermalStatus());
      powerManager.removeThermalStatusListener(thermalStatusChangedListener);
    }

    MessagesAggregator.clearCallback(inCallMessageTransformer);
  }

  // Gets called when the background service starts
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY lets the system recreate the service with a null intent, hence the null check.
    // When the extras mark an incoming-call notification, the camera scan starts early.
    logBoth("onStartCommand()");
    super.onStartCommand(intent, flags, startId);
    if (intent != null && intent.getExtras() != null) {
      log("onStartCommand extras:" + Logger.dumpBundleRedacted(intent.getExtras()));
      NotificationId notifId = MessagingService.getNotificationType(intent.getExtras());
      log("Notification type " + notifId);
      logBoth("Notification type " + notifId);
      if (MessagingService.isIncomingCall(notifId)) {
        AndroidCameraCapture.forceStartupScan();
      }
    }

    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent i) {
    super.onBind(i);
    return null;
  }

  /**
   * The visibility change re-checks video mute, then possibly closes the microphone.
   */
  @Override
  public void onBackground() {
    maybeVideoMute();
    maybeCloseMic();
  }

  @Override
  public void onForeground() {
    maybeVideoMute();
    maybeOpenMic();
  }

  /**
   * We don't want to send video while we can't see an active call
   */
  private void maybeVideoMute() {
    // Mutes only when the app is invisible and no call window is visible. Example: app hidden with
    // one call window shown gives !(false || true) = false, so video stays on.
    boolean mute = !(AppVisibility.getInstance().isVisible() ||
                     AppVisibility.getInstance().getCallsVisible() > 0);
    ECAPICommands.get().actionVideoMute(mute, SLEnums.MUTE_REASON.APP_BACKGROUNDED);
  }

  /**
   * Both hooks re-check the microphone with the same conditions used for app visibility changes.
   */
  protected void onSetBackgroundService() {
    maybeCloseMic();
  }

  protected void onSetForegroundService() {
    maybeOpenMic();
  }

  /**
   * Opens the mic only when both the ongoing-call service has started and the lifecycle is
   * started. maybeCloseMic needs both to be false, so when exactly one holds neither method acts
   * and the mic stays as it was.
   */
  private void maybeOpenMic() {
    if (CallNotifier.getInstance(this).hasStartedService() &&
        AppVisibility.getInstance().isLifecycleStarted()) {
      log("App is visible and foreground service has been started, switching microphone on...");
      ECAPICommands.get().actionDSMicrophoneSelect(ANDROID_MICROPHONE.ENABLED.id);
    }
  }

  private void maybeCloseMic() {
    if (!CallNotifier.getInstance(this).hasStartedService() &&
        !AppVisibility.getInstance().isLifecycleStarted()) {
      log("App is invisible and not foreground, switching microphone off...");
      ECAPICommands.get().actionDSMicrophoneSelect(ANDROID_MICROPHONE.NULL.id);
    }
  }

  /**
   * Updates the ongoing-call service, picks the Oreo or pre-Oreo handling by SDK level, then gives
   * the state to the message transformer and syncs the call chat. The pre-Oreo path uses a ringing
   * call or, failing that, a MOM error call as the incoming call.
   */
  private void evaluateInCall(boolean isInAnyCall, StateDecorator phoneState, boolean isNewIncomingCall, boolean isEndedIncomingCall) {
    CallNotifier.getInstance(this).updateOngoingCallService(phoneState, this);
    if (Build.VERSION.SDK_INT >= RINGING_NOTIFICATION_MIN_VERSION) {
      handleCallsOreo(isInAnyCall, phoneState.getCallRinging(), phoneState, isNewIncomingCall, isEndedIncomingCall);
    } else {
      ECAPIPhoneState.Calls.Call incomingCall = getIncomingCall(phoneState);
      log("Any call: " + isInAnyCall +
          " incoming call: " + incomingCall);
      handleCallsPreOreo(isInAnyCall, incomingCall, phoneState, isNewIncomingCall, isEndedIncomingCall);
    }
    inCallMessageTransformer.updateState(phoneState);
    checkInCallChat(phoneState);
  }

  /**
   * Acts only when the ongoing call's conversation changes. Example: from "A" to no call, the id
   * becomes the empty string, invisible call chats are destroyed if none are visible, and the
   * notification is cleared because "A" was non-empty. From "A" to "B", only the notification is
   * cleared.
   */
  private void checkInCallChat(StateDecorator phoneState) {
    String callConvID = getInCallConvID(phoneState);
    if (callConvID.equals(callConversationID)) {
      return;
    }

    // If we've left a call, destroy any call chats that can't be seen
    if (callConvID.isEmpty()) {
      if (AppVisibility.getInstance().getCallChatsVisible() == 0) {
        BaseActivity.destroyInvisibleCallChats(this);
      }
    }

    // If we've left or swapped a call, clear the old call chat notification
    if (!callConversationID.isEmpty()) {
      SimpleMessageNotification.clearNotification(this);
    }
    callConversationID = callConvID;
  }

  /**
   * The empty string means no ongoing call, which checkInCallChat treats as having left a call.
   */
  private String getInCallConvID(StateDecorator phoneState) {
    Call call = phoneState.getCallOngoingAny();
    if (call == null) {
      return "";
    }
    return call.conversation.conversation_id;
  }

  /**
   * Works on transitions of isInAnyCall against hasAnyCall: onAnyCall runs once when calls begin,
   * and onNoCalls runs once when they end. A call that begins with no ringing call also launches
   * the call window. showMainTask runs on every update without calls, but it does nothing unless
   * the task was hidden.
   */
  private void handleCallsOreo(boolean isInAnyCall, ECAPIPhoneState.Calls.Call incomingCall, StateDecorator phoneState, boolean isNewIncomingCall, boolean isEndedIncomingCall) {

    long incomingCallID = incomingCall != null ? incomingCall.id : -1;

    // The user could have answered the call from the notification this may not launch the Activity,
    // so launch it here
    if (isInAnyCall && !hasAnyCall && incomingCallID == -1) {
      launchCallDirectly();
    }

    if (isInAnyCall && !hasAnyCall) {
      onAnyCall(phoneState);
    } else if (!isInAnyCall && hasAnyCall) {
        onNoCalls(phoneState);
    }
    if (!isInAnyCall) {
      showMainTask();
    }
    hasAnyCall = isInAnyCall;
  }

  /**
   * Switches to the preferred camera unless the state isPastaMOM and the dialing call is a MOM
   * rejoin. In the isPastaMOM case the main task is also hidden. A camera scan always starts.
   */
  private void onAnyCall(StateDecorator phoneState) {
    boolean switchToFrontCamera = true;
    if (phoneState.isPastaMOM()) {
      Call call = phoneState.getCallDialing();
      if (call != null && call.is_mom_rejoin) {
        switchToFrontCamera = false;
        log("New call is MOM rejoin, not switching to front camera");
      }
      hideMainTask();
    }

    if ( switchToFrontCamera ) {
      switchToFrontCamera(phoneState);
    }
    // Start a camera scan
    AndroidCameraCapture.forceStartupScan();
  }

  /**
   * Only call windows are destroyed, and only when none of them is visible; call state is then
   * reset.
   */
  private void onNoCalls(StateDecorator phoneState) {
    // Destroy call windows that the user can't see
    if (AppVisibility.getInstance().getCallsVisible() == 0) {
      BaseActivity.destroyInvisibleCalls(this, true, false);
    }
    shutdownCallState();
  }

  /**
   * Passing false removes the backgrounded and proximity mute reasons so they cannot carry into
   * the next call.
   */
  private void shutdownCallState() {
    // Clear the call-related video mute reasons
    ECAPICommands.get().actionVideoMute(false, SLEnums.MUTE_REASON.APP_BACKGROUNDED);
    ECAPICommands.get().actionVideoMute(false, SLEnums.MUTE_REASON.APP_PROXIMITY);
    ScreenShare.getInstance().onNoCalls(this);
  }

  /**
   * Fuller reset used by onDestroy: it adds the sharing mute reason, the ongoing-call service, the
   * mic and the smart layouts to shutdownCallState.
   */
  private void shutdownAllCallState() {
    shutdownCallState();
    NotificationManager manager = getSystemService(NotificationManager.class);
    ECAPICommands.get().actionVideoMute(false, SLEnums.MUTE_REASON.APP_SHARING);
    CallNotifier.getInstance(this).shutdownOngoingCallService(this);
    maybeCloseMic();
    GLView.resetSmartLayouts();
  }

  private void launchCallDirectly() {
    BaseActivity.launchCall(this);
  }

  /**
   * Driven by the in-call activity liveness. While in a call: ACTIVE relaunches the window only
   * for a new ringing call and records its id; FINISHED launches it, marks it starting and runs
   * onAnyCall; STARTING waits for a later update. With no call, the main task is shown and an
   * ACTIVE window leads to onNoCalls.
   */
  private void handleCallsPreOreo(boolean isInAnyCall, ECAPIPhoneState.Calls.Call incomingCall, StateDecorator phoneState, boolean isNewIncomingCall, boolean isEndedIncomingCall) {
    long incomingCallID = incomingCall != null ? incomingCall.id : -1;

    // Launch or track the call window depending on the state of the in-call activity
    if (isInAnyCall) {
      switch (InCallVisibility.getInstance().getLiveness()) {
        case ACTIVE:
          if (isEndedIncomingCall) {
            log("No longer ringing on " + callRinging + "...");
          } else if (isNewIncomingCall) {
            log("New ringing call " + incomingCallID + " in call " + inCallID);
            BaseActivity.launchCall(this);
            callRinging = incomingCallID;
          }
          return;
        case FINISHED:
          log("New call detected...");
          BaseActivity.launchCall(this);
          InCallVisibility.getInstance().onStarting();
          onAnyCall(phoneState);
          return;
        case STARTING:
          log("New call detected but still starting!");
          return;
      }
    } else {
      showMainTask();
      switch (InCallVisibility.getInstance().getLiveness()) {
        case ACTIVE:
          onNoCalls(phoneState);
          return;
        case FINISHED:
          return;
        case STARTING:
          log("Still starting after call ended?!");
          return;
      }
    }
  }

  /**
   * Clears the flag first, so hideMainTask asks BaseActivity again even when the task is believed
   * to be hidden.
   */
  public void forceHideMainTask() {
    if (hiddenMainTask) {
      log("Re-hiding main task...");
    }
    hiddenMainTask = false;
    hideMainTask();
  }

  /**
   * Attempt to immediately hide the top activity
   */
  private void hideMainTask() {
    // The flag is set only when BaseActivity reports success, so a failed attempt is retried on
    // the next call.
    if (hiddenMainTask) {
      return;
    }
    if (BaseActivity.hideMainTask(this, true)) {
      hiddenMainTask = true;
    }
  }

  private void showMainTask() {
    if (!hiddenMainTask) {
      return;
    }
    // The flag is cleared whatever BaseActivity.hideMainTask returns.
    BaseActivity.hideMainTask(this, false);
    hiddenMainTask = false;
  }

  /**
   * Switches to the preferred camera if it isn't the current one
   *
   * @param phoneState from CBreeze
   */
  private void switchToFrontCamera(StateDecorator phoneState) {
    // Compares the current camera index with the preferred one and uses preferred as an index into
    // devices. Example: current 0 and preferred 1 switch to devices[1].unique_id; equal indices
    // send nothing.
    if (phoneState.device_selection.cameras.devices.isEmpty()) {
      log("No cameras");
      return;
    }
    if (phoneState.device_selection.cameras.current != phoneState.device_selection.cameras.preferred) {
      String cameraUID = phoneState.device_selection.cameras.devices.get((int) phoneState.device_selection.cameras.preferred).unique_id;
      log("Switching to preferred camera \"" + cameraUID + "\" (\"" + phoneState.device_selection.cameras.devices.get((int) phoneState.device_selection.cameras.preferred).name + "\")");
      ECAPIcommands.actionCameraSwitch(cameraUID);
    }
  }

  @Override
  public void updateState(StateDecorator phoneState) {
    // Order matters: ringing transitions are computed first, because evaluateInCall and
    // updateCallAudio depend on them.
    log("updateState: " + phoneState.counter);
    LockModeTracker.get().updateCallState(phoneState);

    boolean isInAnyCall = phoneState.isInAnyCall();
    boolean isNewIncomingCall = false;
    boolean isEndedIncomingCall = false;
    ECAPIPhoneState.Calls.Call incomingCall = phoneState.getCallRinging();
    // A new ring is detected when a ringing call appears while callRinging is -1, and an ended
    // ring when none is ringing while callRinging is set.
    if (incomingCall != null && callRinging == -1) {
      log("New ringing call");
      callRinging = incomingCall.id;
      isNewIncomingCall = true;
    } else if (incomingCall == null && callRinging != -1) {
      log("Ended ringing call");
      callRinging = -1;
      isEndedIncomingCall = true;
    }

    evaluateInCall(phoneState.isInAnyCall(), phoneState, isNewIncomingCall, isEndedIncomingCall);

    MessagingService.setTemporaryMuteOffThread(isInAnyCall, this);
    QuiesceTracker.getInstance().setInCall(isInAnyCall);

    // The locks are held while any call is dialing, ongoing or ringing, which is a separate check
    // from isInAnyCall.
    boolean inCall = true;

    // Hold the locks while any call is dialing, ongoing or ringing
    if (phoneState.getCallDialingAny() == null &&
        phoneState.getCallOngoingAny() == null &&
        phoneState.getCallRinging() == null) {
      inCall = false;
    }
    setPartialWakeLocks(inCall);
    setWifiLock(inCall);
    // Only attempt to set up the call audio if we need to
    updateCallAudio(phoneState, isNewIncomingCall ? incomingCall : null);

    // Start the AttachmentCopier once CBreeze has no pending copy/move actions
    if(phoneState.isValid() && !sentInitAttachmentCopier) {
      if (phoneState.im.attachment_copy_actions == 0) {
        sentInitAttachmentCopier = true;
        log("All pending copy actions completed, starting AttachmentCopier...");
        AttachmentCopier.onCBreezeReady();
      } else if(phoneState.im.attachment_copy_actions < 0) {
        log("Waiting for CBreeze to finish initialising copy actions");
      } else {
        log("Waiting for CBreeze to finish "+phoneState.im.attachment_copy_actions+" copy/move actions");
      }
    }

    ScreenShare.getInstance().updateSharing(phoneState, this);

    // Update our state relating to the smart layouts reset
    updateSmartLayoutsReset(phoneState);
  }

  /**
   * Resets layouts only on the change from having an ongoing-only call to having none. Example:
   * true then false resets; false then false does not.
   */
  private void updateSmartLayoutsReset(StateDecorator phoneState) {
    boolean hasRealInCall = phoneState.getCallOngoingOnly() != null;
    if (this.hasRealInCall && !hasRealInCall) {
      log("Resetting smart layouts after no more IN_CALL calls");
      GLView.resetSmartLayouts();
    }
    this.hasRealInCall = hasRealInCall;
  }

  /**
   * Partial wake locks keep the CPU running.
   * We want it running when we're in a call.
   *
   * @param inCall whether the phone is in a call
   */
  private void setPartialWakeLocks(boolean inCall) {
    // Acts only when the desired state differs from isHeld. This keeps repeated updates from
    // stacking acquisitions on the wake lock, which is reference-counted by default.
    if (inCall != wakeLock.isHeld()) {
      if (inCall) {
        try {
          wakeLock.acquire();
          log("Partial wake lock acquired");
        } catch (Exception e) {
          loge("Failed to acquire wake lock: " + e,e);
        }
      } else {
        try {
          wakeLock.release();
          log("Partial wake lock released");
        } catch (Exception e) {
          loge("Failed to release wake lock: " + e,e);
        }
      }
    }
  }

  /**
   * The attempt flag clears on any update without a call. A held lock is released when the call
   * ends, and a new call tries at most once, taking the lock only if the active network is Wi-Fi.
   */
  private void setWifiLock(boolean inCall) {
    if (!inCall) {
      hasAttemptedWifiLock = false;
    }
    if (inCall != wifiLock.isHeld()) {
      if (inCall) {
        if (hasAttemptedWifiLock) {
          return;
        }
        hasAttemptedWifiLock = true;
        NetworkInfo info = ((ConnectivityManager) getApplicationContext().getSystemService(
                                Context.CONNECTIVITY_SERVICE))
                               .getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
          try {
            log("Starting a call on wifi, taking wifi lock...");
            wifiLock.acquire();
          } catch(Exception e) {
            loge("Unable to take wifi lock: " + e, e);
          }
        } else {
          log("Starting a call on non-wifi, not taking wifi lock...");
        }
      } else {
        try {
          wifiLock.release();
          log("Wifi lock released");
          // The attempt flag is cleared whenever no call is active, whether or not a lock was
          // held.
          hasAttemptedWifiLock = false;
        } catch (Exception e) {
          loge("Unable to release wifi lock: " + e,e);
        }
      }
    }
  }

  /**
   * Prefers the ringing call, then the MOM error call; it returns null if neither exists.
   */
  private ECAPIPhoneState.Calls.Call getIncomingCall(StateDecorator phoneState) {
    ECAPIPhoneState.Calls.Call incomingCall = phoneState.getCallRinging();
    if (incomingCall != null) {
      return incomingCall;
    }
    return phoneState.getCallMOMError();
  }

  private void updateCallAudio(
      StateDecorator phoneState, ECAPIPhoneState.Calls.Call incomingCall) {
    // The branches are exclusive and checked in order. Only a new incoming call without an ongoing
    // call, or a changed pre-meeting id, reaches setForCall. A connected call is recorded only if
    // it is REGULAR and the state is not isPastaMOM, so other calls are re-checked on each update.
    Call incallCall = phoneState.getCallOngoingAny();
    long incallCallID = incallCall != null ? incallCall.id : -1;
    Call preMeeting = phoneState.getCallPreMeeting();
    long newPreMeetingID = preMeeting != null ? preMeeting.id : -1;
    boolean existingCall = false;
    boolean isOnlyAudioCall = false;
    if (incallCallID == -1 && inCallID != incallCallID) {
      // We were in a call and now we are not
      log("Ended call " + inCallID);
      inCallID = incallCallID;
    } else if (incallCallID != -1 && incallCallID != inCallID) {
      // We were not in a call, but now we are
      if (incallCall.classification == Ecapi.ECAPICallClassification.REGULAR.ordinal() && !phoneState.isPastaMOM()) {
        log("Connected call " + incallCallID + " type " + incallCall.classification);
        inCallID = incallCallID;
      }
    } else if (incallCallID == -1 && incomingCall != null) {
      // We have a new incoming call
      existingCall = true;
      isOnlyAudioCall = StateDecorator.isCallAudioOnly(incomingCall);
    } else if (preMeeting != null && newPreMeetingID != preMeetingID) {
      log("Starting pre-meeting screen");
      existingCall = true;
    }

    // Update the audio route for a new incoming call or pre-meeting screen
    preMeetingID = newPreMeetingID;
    if (existingCall) {
      log("Setting up call audio mode for audioOnly=" + isOnlyAudioCall);
      SpeakerSwitch.getInstance().setForCall(isOnlyAudioCall, true);
    }
  }

  @Override
  public void onNonInteractive() {
    // With the screen locked and a ring in progress, turning the screen off ignores the call that
    // is ringing now. The call is read again from StateTracker, not taken from callRinging.
    if (screenLocked && callRinging != -1) {
      log("User turned screen off while call was ringing");
      if (ECAPIcommands != null) {
        log("Ignoring call to stop ringing");
        ECAPIPhoneState.Calls.Call incomingCall = StateTracker.get().getPhoneState().getCallRinging();
        if (incomingCall != null) {
          ECAPIcommands.actionIgnore(incomingCall.id);
        }
      }
    }
    QuiesceTracker.getInstance().onScreenOff();
    ScreenShare.getInstance().onNonInteractive(this);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // Counts the app's remaining tasks; stopSelf runs only when none are left.
    int appTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks().size();
    log("Task removed: component name: " + rootIntent.getComponent() + " tasks running " + appTasks + " " + "original intent:\n" + Logger.dumpIntentRedacted(rootIntent));
    AttachmentCopier.onDestroyTask();
    if (appTasks == 0) {
      // No tasks are left, so stop the service
      stopSelf();
    }

    // Removing the InCall window's task marks it finished and hangs up every call.
    if (rootIntent.getComponent().getClassName().equals(InCall.class.getCanonicalName())) {
      log("User swiped away a call window");
      InCallVisibility.getInstance().onFinished();
      hangupAllCalls();
    }
  }

  /**
   * Marks startup STARTED under the lock, then raises any crash stored during startup outside it.
   */
  public static void onFirstState() {
    String crash;
    synchronized (startup) {
      startup.status = StartupStatus.STARTED;
      crash = startup.crash;
    }
    if (crash != null) {
      BreezeJNI.generateCrash(crash);
    }
  }

  @Override
  public String getTag() {
    return "PhoneLoopService";
  }

  /**
   * Chooses whether an incoming message notification is shown as a call notification; returning
   * null leaves normal handling. Both methods synchronize on the transformer, so interceptMessage
   * always reads a whole state set by updateState. It returns null when there is no state, no
   * ongoing call, local screen sharing, or no chat support. A group conversation of the call gets
   * a call-chat notification, and a non-group message from a call participant gets a plain one.
   */
  private class InCallMessageTransformer implements MessagesAggregator.Callback {
    private StateDecorator phoneState;

    synchronized void updateState(StateDecorator phoneState) {
      this.phoneState = phoneState;
    }

    @Override
    public synchronized BaseNotification interceptMessage(IMNewMessage msg) {
      if (this.phoneState == null) {
        // No state yet, so don't redirect anything
        return null;
      }
      ECAPIPhoneState.Calls.Call activeCall = phoneState.getCallOngoingAny();
      if (activeCall == null) {
        // Not in a call
        return null;
      }
      if (this.phoneState.getScreenShareStatus() ==
          Ecapi.ECAPIPCShareStatus.LOCAL) {
        // We don't redirect any message notifications while sharing our screen,
        // not even for the call chat.
        return null;
      }
      if (!activeCall.supports_chat) {
        return null;
      }

      if (msg.matchesConversationID(
              activeCall.conversation.conversation_id)) {
        if (activeCall.conversation.type ==
            MessageTypes.ImConversationType.GROUP.getVal()) {
          log("Redirecting a message notification via the call chat");
          return SimpleMessageNotification.create(PhoneLoopService.this, msg,
                  phoneState.getLocalizedCallName(activeCall));
        }
      }

      if (!msg.IM_CONVERSATION.isGroup()) {
        String msgUserUID = msg.getSenderUserUID();
        // Show a direct message if it comes from a participant in the current call
        for (ECAPIParticipantChanges.Participant participant : CallParticipantsTracker.getInstance()
                                           .getParticipants(activeCall.id)) {
          // Participants with an empty user uid are skipped, so an empty sender uid never matches.
          if (!participant.user_uid.isEmpty() &&
              participant.user_uid.equals(msgUserUID)) {
            log("Redirecting a direct message from a meeting participant");
            return SimpleMessageNotification.create(PhoneLoopService.this,
                    msg);
          }
        }
      }

      return null;
    }
  }

  // Initialises the native phone loop and the threads that depend on it.
  static class PhoneLoopTask implements Runnable {
    private static final String TAG = "PhoneLoopTask";

    private static void log(int level, String msg) {
      Logger.get().log(level, TAG, msg);
    }

    @Override
    public void run() {
      log(android.util.Log.DEBUG, "Starting native loop thread...");
      BreezeJNI.phoneLoopInit();

      ApplicationBreeze2.getAppState().set(ApplicationBreeze2.PassedSignIn.CLIB_INIT);

      log(android.util.Log.DEBUG, "Loop thread started");
      Logger.get().setCanWriteCBreeze();

      ActionHandler.startThreads();
      QuiesceTracker.getInstance().start();

      // The service may have been destroyed while the native loop started, so the instance is
      // checked before the system details are reported; on the main thread, after the onCreate
      // that started this task has set it.
      new Handler(android.os.Looper.getMainLooper()).post(() -> {
      PhoneLoopService instance = PhoneLoopService.getInstance();
      if (instance != null) {
        new SystemReporter().run(instance);
      } else {
        log(android.util.Log.VERBOSE,
            "Unable to report system details to elastic search as " +
                "PhoneLoopService is no longer running!");
      }
      });
    }
  }
}
