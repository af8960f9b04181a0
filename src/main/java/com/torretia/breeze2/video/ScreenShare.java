package com.torretia.breeze2.video;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.ui.activities.ResumeDummy;
import com.torretia.breeze2.uihelpers.AppVisibility;

import java.nio.ByteBuffer;

/**
 * The screen sharing classes (ScreenShare and ScreenShareDriver) interpose between the cloud and
 * the Android MediaProjection API.  These classes handle confirmation of screen sharing and
 * gazumping.
 */
public class ScreenShare implements AppVisibility.CallsVisibleCallback {
  /**
   * Lifecycle of local sharing: NONE until setup(), WAITING_FOR_CONFIRMATION until the cloud
   * reports LOCAL, BACKGROUNDING once confirmed and the call UI is being hidden, RUNNING while
   * sharing, STOPPING after an orderly stop request, STOPPING_HARD once capture itself has been
   * torn down or a hard stop was forced.
   */
  private enum State {NONE, WAITING_FOR_CONFIRMATION, BACKGROUNDING, RUNNING, STOPPING, STOPPING_HARD}

  /**
   * Milliseconds. A REMOTE update only raises the gazumped notification if we were seen sharing
   * within this window, so a takeover long after our share ended stays silent.
   */
  private static final long SHARING_GAZUMP_TIMEOUT = 1000;

  /**
   * Eagerly created singleton; the constructor registers for call visibility callbacks, so exactly
   * one listener exists for the process lifetime.
   */
  private static final ScreenShare instance = new ScreenShare();

  private State state = State.NONE;
  private Ecapi.ECAPIPCShareStatus lastShareStatus = Ecapi.ECAPIPCShareStatus.NONE;
  // The last time the cloud told us that we were sharing our screen
  private long timeIWasLastSharing = -1;
  // When sharing stops, should we show a toast?
  private boolean showToastWhenSharingEnds = false;

  // The MediaProjection result, kept so that capture can be restarted from the worker thread.
  private static int acceptedResCode;
  /**
   * Static so the worker thread can recreate the projection later from the same permission result
   * that setup() accepted.
   */
  private static Intent acceptedData;

  /**
   * ID of the last ongoing call seen by updateSharing(), or -1 when none; used to detect a switch
   * to a different call.
   */
  private long inCallID = -1;

  private ScreenShare() {
    AppVisibility.getInstance().addCallback(this);
  }

  public static ScreenShare getInstance() {
    return instance;
  }

  // ---------------------------------------------------------------------------
  // Command and control
  // ---------------------------------------------------------------------------
  // The following methods actually start and stop screen sharing, using the
  // ScreenShareDriver class.

  /**
   * Start screen sharing.
   *
   * @param resCode  MediaProjection resCode
   * @param data     MediaProjection data
   */
  public boolean setup(Context context, int resCode, Intent data) {
    // Only NONE proceeds to create the capture. Already active states report success, while
    // stopping states report failure so the caller does not believe a new share began.
    switch (state) {
      case NONE:
        setState(State.WAITING_FOR_CONFIRMATION, "Setup screen capture...");
        break;
      case RUNNING:
      case BACKGROUNDING:
        log("Already screen sharing (" + state + ")");
        return true;
      case STOPPING:
        log("Already waiting for cloud to stop screen sharing");
        return false;
      case STOPPING_HARD:
        log("Already waiting for cloud to stop screen sharing (hard stop)");
        return false;
      case WAITING_FOR_CONFIRMATION:
        log("Already waiting for cloud");
        return true;
    }

    // The state is already WAITING_FOR_CONFIRMATION here; if the driver cannot create the
    // projection the state returns to NONE and false is returned.
    if (ScreenShareDriver.setup(context, resCode, data)) {
      // Try to start screen sharing.
      acceptedResCode = resCode;
      acceptedData = data;
      // Asks the cloud to share; confirmation arrives later as pc_share_status LOCAL in
      // updateSharing().
      ECAPICommands.get().actionSharePC(true);
      return true;
    }
    setState(State.NONE, "Screen capture setup failed");
    return false;
  }

  public void startOnWorkerThread() {
    // Restarting capture is only allowed after a hard stop; in any other state the projection is
    // either still alive or was never accepted.
    if (state != State.STOPPING_HARD) return;
    ScreenShareDriver.startNowFromWorkerThread(ApplicationBreeze2.getCurrentContext(), acceptedResCode, acceptedData);
  }

  public void capture(ByteBuffer buffer, ByteBuffer meta) { ScreenShareDriver.capture(buffer, meta); }

  public void stopOnWorkerThread() { ScreenShareDriver.stopNowFromWorkerThread(); }

  public void stopSharing(boolean showToastWhenDone) {
    switch (state) {
      case NONE:
        log("Not sharing in stopSharing()");
        break;
      case STOPPING:
      case STOPPING_HARD:
        log("Already stopping sharing: " + state);
        break;
      case BACKGROUNDING:
      case RUNNING:
      case WAITING_FOR_CONFIRMATION:
        ECAPICommands.get().actionSharePC(false);
        timeIWasLastSharing = -1;
        // Only the request goes to the cloud here; the state returns to NONE when the cloud
        // reports the status leaving LOCAL.
        setState(State.STOPPING, "Requesting orderly shutdown of sharing (toast = " + showToastWhenDone + ")");
        // Consumed and reset when the LOCAL -> NONE transition is seen, so the toast is shown at
        // most once per stop.
        showToastWhenSharingEnds = showToastWhenDone;
        break;
    }
  }

  void onStartSharingHardOffThread() {
    // The driver calls this from its worker thread; state changes are posted to the main looper so
    // that all state handling happens on one thread.
    new Handler(Looper.getMainLooper()).post(this::onStartSharingHard);
  }

  void onStopSharingOffThread() {
    new Handler(Looper.getMainLooper()).post(this::onStopSharing);
  }

  private void onStartSharingHard() {
    // The driver only restarts from startOnWorkerThread(), which requires STOPPING_HARD, so any
    // other state here means the two threads disagree.
    if (state != State.STOPPING_HARD) throw new IllegalStateException("state is not STOPPING_HARD in onStartSharingHard()");
    setState(State.RUNNING, "Sharing started by driver");
    StateTracker.get().forceStateUpdate();
  }


  private void onStopSharing() {
    switch (state) {
      case NONE:
        log("Sharing already stopped");
        break;
      case BACKGROUNDING:
      case RUNNING:
      case WAITING_FOR_CONFIRMATION:
      case STOPPING:
        // Capture has already been released by the driver, so any live state becomes
        // STOPPING_HARD; STOPPING_HARD itself is left untouched.
        setState(State.STOPPING_HARD, "Sharing stopped by driver");
        StateTracker.get().forceStateUpdate();
        break;
    }
  }

  private void stopImmediately(Context context, String reason) {
    // Nothing to do when idle or already stopping; this also keeps the cloud from being sent a
    // second stop command.
    if (!canStop()) return;
    log(reason + " in " + state);
    ECAPICommands.get().actionSharePC(false);
    switch (state) {
      case NONE:
      case STOPPING_HARD:
        log("stopImmediately() was not sharing: " + state);
        break;
      case RUNNING:
      case STOPPING:
      case BACKGROUNDING:
      case WAITING_FOR_CONFIRMATION:
        setState(State.STOPPING_HARD, "Stopping screen sharing immediately");
        // Only raises a flag; the projection is released on the next capture() call on the worker
        // thread, not here.
        ScreenShareDriver.stopNowFromMainThread();
        break;
    }
    // Any takeover notice belongs to a share that is now over, so it is removed together with the
    // share.
    cancelSharingGazumpedNotification(context.getSystemService(NotificationManager.class));
  }

  public void onNonInteractive(Context context) {
    stopImmediately(context, "Screen locked or turned off, stopping screen sharing");
  }

  public void onNoCalls(Context context) {
    stopImmediately(context, "No calls, stopping screen sharing");
  }

  private boolean canStop() {
    switch (state) {
      case NONE:
      case STOPPING:
      case STOPPING_HARD:
        return false;
    }
    return true;
  }

  /**
   * Confirms starting screen sharing while waiting for confirmation.
   *
   * Returns false if we are not waiting for confirmation. Must only be called once the cloud has
   * reported pc_share_status LOCAL; otherwise an IllegalStateException is thrown.
   */
  public boolean tryFinishStartSharing() {
    if (state != State.WAITING_FOR_CONFIRMATION) return false;
    // Confirmation without the cloud having reported LOCAL would mark sharing as running before it
    // began, so this is treated as a programming error.
    if (lastShareStatus != Ecapi.ECAPIPCShareStatus.LOCAL) throw new IllegalStateException("tryFinishStartSharing() must be called after pc_share_status goes to LOCAL");
    setState(State.BACKGROUNDING, "Confirming starting screen sharing");
    return true;
  }

  public boolean isBackgrounding() {
    return state == State.BACKGROUNDING;
  }

  @Override public void onCallsVisible(int callsVisible) {
    // Only reacts once no call UI is visible, meaning the app has gone to the background.
    if (callsVisible > 0) return;
    // Flip into confirmed screen sharing if we were waiting for confirmation when the app was
    // backgrounded.
    if (state == State.BACKGROUNDING) {
      setState(State.RUNNING, "Call is now backgrounded, completed screen sharing setup");
    } else if (state == State.WAITING_FOR_CONFIRMATION && lastShareStatus == Ecapi.ECAPIPCShareStatus.LOCAL) {
      // If screen sharing starts but the cloud sends notification that it's started when the user
      // has backgrounded the app, flip to screen sharing confirmed immediately.
      setState(State.RUNNING, "App backgrounded before confirmation but after screen sharing started");
    }
  }

  /**
   * True from setup() until sharing is confirmed as running, including the BACKGROUNDING step.
   */
  public boolean isWaitingForCloud() { return state == State.WAITING_FOR_CONFIRMATION || state == State.BACKGROUNDING; }

  // ---------------------------------------------------------------------------
  // Sharing/gazumping state machine
  // ---------------------------------------------------------------------------
  // This method handles the remote side of screen sharing. It runs a state
  // machine concerned only with sharing/gazumping state rather than with
  // whether screen capture succeeded or failed. This allows gazumping to be
  // detected by a change in screenShare, which is reported by the cloud even
  // where the call and its data remains the same.


  // Handles a state update and possibly starts or stops sharing.
  public void updateSharing(StateDecorator decoratedPhoneState, Context context) {
    if (!decoratedPhoneState.isValid()) {
      // Nothing to do.
      return;
    }
    // Null when no call is in the IN_CALL state, which gives an ID of -1 below.
    ECAPIPhoneState.Calls.Call ongoingCall = decoratedPhoneState.getCallOngoingOnly();

    // Do the call constraints speak against sharing?
    long id = ongoingCall == null ? -1 : ongoingCall.id;
    // Call has ended!
    if (decoratedPhoneState.getCallOngoingAny() == null) {
      // Only the toast and last-sharing bookkeeping are reset; the state machine itself is driven
      // by the share status below.
      clearAllSharingState();
    }
    // No call is ongoing
    else if (id == -1 && inCallID != -1) {
      log("No calls are IN_CALL");
      clearAllSharingState();
    }
    // Call ID has changed
    else if (id != -1 && inCallID != -1 && id != inCallID) {
      log("New call ID");
      clearAllSharingState();
    }
    // Call does not support sharing content
    else {
      MessageTypes.CallFeatureAvailability callContentAvailability = StateDecorator.getCallContentAvailability(ongoingCall);
      if (callContentAvailability == MessageTypes.CallFeatureAvailability.NOT_AVAILABLE) {
        log("Call does not support sharing");
        clearAllSharingState();
      }
    }
    // Recorded after the checks so the next update compares against this call.
    inCallID = id;

    // Without a call in progress, a gazumped notification is no longer relevant.
    Ecapi.ECAPIPCShareStatus screenshareStatus = decoratedPhoneState.getScreenShareStatus();
    NotificationManager nMgr = context.getSystemService(NotificationManager.class);
    if (id == -1) {
      cancelSharingGazumpedNotification(nMgr);
    }

    long thisUpdateNow = SystemClock.elapsedRealtime();
    // Uses the status from the previous update, so the timestamp marks the last update that
    // followed a LOCAL report, which the gazump window below measures from.
    if (lastShareStatus == Ecapi.ECAPIPCShareStatus.LOCAL) {
      timeIWasLastSharing = thisUpdateNow;
    }

    switch (screenshareStatus) {
      case LOCAL:
        switch (this.state) {
          case STOPPING:
          case STOPPING_HARD:
          case RUNNING:
          case BACKGROUNDING:
            break;
          case WAITING_FOR_CONFIRMATION:
            // While the call UI is still on screen, confirmation is left to
            // tryFinishStartSharing() and onCallsVisible().
            if (AppVisibility.getInstance().getCallsVisible() == 0) {
              // No call UI is visible, so confirm without waiting.
              setState(State.RUNNING, "Still waiting for confirmation while backgrounded, confirming anyway");
            } else {
              log("Cloud confirmed screen sharing but still waiting for InCall (state " + decoratedPhoneState.counter + ")");
            }
            break;
          case NONE:
            // LOCAL with no local request means the two sides disagree about who asked to share.
            throw new IllegalStateException("Cloud requested us to screen share when we had not requested it");
        }
        // The notification is shown only on the transition into LOCAL, not on every repeated LOCAL
        // update.
        if (screenshareStatus != lastShareStatus) {
          log("Starting screen sharing (in state " + decoratedPhoneState.counter + " in " + this.state + ")...");
          cancelSharingGazumpedNotification(nMgr);
          showSharingNotification(nMgr, context);
        }
        break;

      case REMOTE:
        switch (this.state) {
          case STOPPING:
          case STOPPING_HARD:
          case RUNNING:
          case BACKGROUNDING:
            // Another party took over the share, so local state is cleared without sending a stop
            // command to the cloud.
            setState(State.NONE, "Screen sharing gazumped");
            cancelSharingGazumpedNotification(nMgr);
            cancelSharingNotification(nMgr);
            // For example, with the last LOCAL update 400 ms ago, 400 < 1000 and the takeover
            // notice is shown; timeIWasLastSharing of -1 gives a large gap, so no notice appears.
            boolean shownToast = (thisUpdateNow - timeIWasLastSharing) < SHARING_GAZUMP_TIMEOUT;
            if (shownToast) {
              showSharingGazumpedNotification(nMgr, context);
            }
        }
        break;

      case NONE:
        // Clear out a gazumping notification.
        if (lastShareStatus == Ecapi.ECAPIPCShareStatus.REMOTE) {
          // A REMOTE -> NONE change while we wait for our own request is the cloud handing the
          // share over, so it is not treated as an end.
          switch (this.state) {
            case WAITING_FOR_CONFIRMATION:
            case BACKGROUNDING:
              // This is only a transitional state while switching from remote to local.
              // Wait till the next update.
              log("Ignoring transitional NONE state while gazumping...");
              break;
            case NONE:
              cancelSharingGazumpedNotification(nMgr);
              break;
            default:
              // States such as RUNNING were already moved to NONE when REMOTE arrived, so reaching
              // this branch in them means the state was changed elsewhere.
              throw new IllegalStateException("Unexpected sharing state " + this.state + " while REMOTE -> NONE");
          }
        } else if (lastShareStatus == Ecapi.ECAPIPCShareStatus.LOCAL) {
          // Just stopped sharing, show a toast if requested.
          setState(State.NONE, "Stopping screen sharing");
          cancelSharingNotification(nMgr);
          cancelSharingGazumpedNotification(nMgr);
          if (showToastWhenSharingEnds) {
            log("Showing toast");
            showToastWhenSharingEnds = false;
            Toast.makeText(context.getApplicationContext(),
                ApplicationBreeze2.getStr(R.string.call_sharingEnded_byUser_text), Toast.LENGTH_LONG).show();
          }
        }
        break;
    }

    // If the cloud tells us that we are sharing, mute video.
    if (lastShareStatus != screenshareStatus) {
      // Video is muted only on status transitions, on while sharing locally and off otherwise,
      // tagged with the app-sharing reason so other mute reasons are kept apart.
      ECAPICommands.get().actionVideoMute(screenshareStatus == Ecapi.ECAPIPCShareStatus.LOCAL, SLEnums.MUTE_REASON.APP_SHARING);
    }
    // Must come last: every branch above compares against the status from the previous update.
    lastShareStatus = screenshareStatus;
  }

  private void clearAllSharingState() {
    timeIWasLastSharing = -1;
    showToastWhenSharingEnds = false;
  }

  public boolean isStoppingScreenSharing() {
    return state == State.STOPPING || state == State.STOPPING_HARD;
  }

  // Shows the ongoing sharing notification.
  private void showSharingNotification(NotificationManager nMgr, Context context) {
    Notification n = makeScreenShareNotification(nMgr, context);
    // Name plus ordinal forms the tag and ID pair; cancel must use the same pair to remove this
    // notification.
    nMgr.notify(NotificationId.SHARING.name(), NotificationId.SHARING.ordinal(), n);
    // Clear out a gazumped notification if we're now sharing.
    cancelSharingGazumpedNotification(nMgr);
  }

  // Clears the sharing notification.
  private void cancelSharingNotification(NotificationManager mgr) {
    mgr.cancel(NotificationId.SHARING.name(), NotificationId.SHARING.ordinal());
  }

  // Shows a notification that our screen share was taken over.
  private void showSharingGazumpedNotification(
      NotificationManager nMgr, Context context) {
    Notification n = makeScreenShareGazumpedNotification(nMgr, context);
    nMgr.notify(NotificationId.SHARING_GAZUMPED.name(), NotificationId.SHARING_GAZUMPED.ordinal(), n);
  }

  // Clears the notification that our screen share was taken over.
  private void cancelSharingGazumpedNotification(NotificationManager nMgr) {
    nMgr.cancel(NotificationId.SHARING_GAZUMPED.name(), NotificationId.SHARING_GAZUMPED.ordinal());
  }

  private Notification makeScreenShareNotification(NotificationManager nMgr, Context context) {
    NotificationId notifType = NotificationId.SHARING;
    String title = ApplicationBreeze2.getStr(R.string.notification_sharingScreen_title);
    String desc = ApplicationBreeze2.getStr(R.string.notification_sharingScreen_description_mobile);

    // Tapping the notification sends the STOP_SHARING action to ResumeDummy.
    Intent mainIntent = new Intent(context, ResumeDummy.class);
    mainIntent.setAction("com.torretia.breeze2.STOP_SHARING");
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mainIntent.putExtra("notifType", notifType.ordinal());
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
    // code and intent; FLAG_ONE_SHOT limits it to a single use.
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            context,
            0,
            mainIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

    // noinspection deprecation
    NotificationCompat.Builder notification =
        new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.status_bar_sharing)
            .setContentTitle(title)
            .setContentText(desc)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xff00ff00)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true);

    // Channels exist only from Android O; on older releases the priority set on the builder
    // applies instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannelId channel = NotificationChannelId.CALLS_ONGOING;
      MessagingService.checkNotificationChannel(channel, nMgr, null);
      notification.setChannelId(channel.name());
    }
    return notification.build();
  }

  private Notification makeScreenShareGazumpedNotification(NotificationManager nMgr, Context context) {
    NotificationId notifType = NotificationId.SHARING_GAZUMPED;
    String title = ApplicationBreeze2.getStr(R.string.call_sharingEnded_title);
    String desc = ApplicationBreeze2.getStr(R.string.call_sharingEnded_shareStolen_text);

    int color = context.getResources().getColor(R.color.starleafblue);
    // Tapping the notification sends the OPEN_CALL_SHARING_GAZUMPED action to ResumeDummy.
    Intent mainIntent = new Intent(context, ResumeDummy.class);
    mainIntent.setAction("com.torretia.breeze2.OPEN_CALL_SHARING_GAZUMPED");
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mainIntent.putExtra("notifType", notifType.ordinal());
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            context,
            0,
            mainIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notification =
        new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.status_bar_general)
            .setContentTitle(title)
            .setContentText(desc)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(color)
            .setContentIntent(contentIntent)
            .setOnlyAlertOnce(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(false)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannelId channel = NotificationChannelId.CONTENT_SHARING;
      MessagingService.checkNotificationChannel(channel, nMgr, null);
      notification.setChannelId(channel.name());
    }
    else {
      // Before channels existed, a high priority is what gives this alert heads-up prominence.
      notification.setPriority(NotificationCompat.PRIORITY_HIGH);
    }
    return notification.build();
  }

  // ---------------------------------------------------------------------------
  // Logging and state management
  // ---------------------------------------------------------------------------

  private static void log(int prio, String msg) {
    Logger.get().log(prio, ScreenShare.class.getSimpleName(), msg);
  }

  private static void log(String msg) {
    log(Log.DEBUG, msg);
  }

  /**
   * Setting the current state again is a no-op and writes no log; the previous state is returned.
   */
  private State setState(State newState, String why) {
    State prevState = state;
    if (prevState == newState) return prevState;

    this.state = newState;
    log(why + " (" + prevState + " -> " + state + ")");
    return prevState;
  }
}
