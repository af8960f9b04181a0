/*
 * Base activity that keeps a snapshot of the phone state from StateTracker and guards every switch
 * to another activity. register() runs from both onCreate overloads and from onNewIntent. It takes
 * the tracker's current state and posts a deferred updateState on a per-activity Handler. onStart
 * either registers again or schedules a fresh update, and onStop unregisters and drops everything
 * queued on that Handler. The switching path runs switchActivity, then switchActivityPaused, then
 * switchActivityPausedForResult, which checks provisioning, self-switching and a pending switch
 * before it maps the choice to an intent. A static count of started activities feeds
 * QuiesceTracker's visibility flag.
 */
package com.torretia.breeze2.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.NotificationLoginInfo;
import com.torretia.breeze2.service.QuiesceTracker;
import com.torretia.breeze2.service.SubscriptionManager;

/**
 * Parent (abstract) class for any Activity that listens to phone state updates.
 *
 * It will also open Activities, processing the respective intent for a choice.
 * */
abstract class ECAPIListener extends LoggingActivity implements IECAPIListener, StateListener {

    protected static final String xtraRequestCode = "requestCode";
    // When creating an intent array, this allows different Flags to be applied to
    // the outgoing intent
    protected static final String xtraIntentFlags = "xtraIntentFlags";

    /**
     * Latest accepted snapshot. Only updateState replaces it with a state whose counter is not
     * lower, while register() and updateRegistration() reload it directly from the tracker.
     * register() sets it before any posted update can read it.
     */
    protected StateDecorator phoneState;
    /**
     * Handle from StateTracker. It is null after onStop until onStart registers again through
     * updateRegistration().
     */
    private StateTracker.Registration registration;

    protected ECAPICommands ECAPIcommands = ECAPICommands.get();

    // Which Activity we are switching to, used for noticing if we try to go back to the same activity. Reset upon onPause.
    protected IECAPIListener.Choice switchingChoice;

    /**
     * Created lazily by getTempHandler(). onStop clears and nulls it, so anything posted on it,
     * including deferred state updates, is discarded once the activity stops.
     */
    private Handler tempHandler;

    /**
     * True between onStart and onStop. Together with activityResumed it lets switchActivity detect
     * the window where the activity is started but paused.
     */
    private boolean activityStarted;
    public final boolean isStarted(){ return this.activityStarted; }

    private boolean activityResumed;
    public final boolean isActivityResumed(){ return this.activityResumed; }

    /**
     * The return type is inferred from the assignment, so callers need no cast; a wrong type fails
     * only at runtime.
     */
    public final <T extends View> T getView(int id){
        return this.findViewById(id);
    }

    /**
     * Subclasses must override this
     */
    protected abstract Choice getActivityChoice();

    //*********************************** State updates **********************************

    @Override
    public void updateState(StateDecorator state){
        // Older snapshots are rejected: with a current counter of 7, an incoming 5 is logged and
        // ignored. An equal counter is accepted and reapplied, which the posted self-updates in
        // register() and updateRegistration() rely on.
        if (state.counter < phoneState.counter){
            loge("updateState(): new phone state has lower counter! existing "+phoneState.counter+" one that tries to be applied "+state.counter);
        } else{
            // Each accepted state also pushes the account's username and display name into the
            // notification login info.
            phoneState = state;

            // Update notifications info
            NotificationLoginInfo.getInstance(this).set(this, phoneState.account.username, phoneState.account.display_name);
        }
    }

    @Override
    public StateDecorator getPhoneState(){
        return phoneState;
    }

    // ************************************ Switching **************************************


    protected void switchActivity(Choice actChoice) {
        log("Switch to "+actChoice);
        switchActivity(actChoice, null );
    }

    /**
     * Launches another activity, unless this one is started but paused.
     * In general use switchActivityPaused() directly.
     * @param actChoice The activity to switch to
     */
    protected void switchActivity(Choice actChoice, Bundle extras) {
        // Before onStart, isStarted() is false and the switch goes ahead. Only the
        // started-but-not-resumed case is refused, and it is logged with a stack trace.
        if (this.isStarted() && !this.isActivityResumed()){
            loge("tried to switch to activity " + actChoice + " but already paused", new Exception("debug"));
            return;
        }

        switchActivityPaused(actChoice, extras);
    }

    /**
     * Protected variant which doesn't check if the activity is running. Use this for onSuccess callback.
     */
    protected boolean switchActivityPaused(Choice actChoice, Bundle extras) {
        // A requestCode of -1 means a plain startActivity with no result expected.
        return switchActivityPausedForResult(actChoice, extras, -1);
    }

    protected boolean switchActivityPausedForResult(Choice actChoice, Bundle extras, int requestCode) {
        // Provisioning gate. Unless phoneState exists and is provisioned, only pasta choices,
        // START, DEBUG_OPTIONS and JOIN_CONFERENCE may open, plus ATTACHMENT_POST when
        // isProvisioned(true) holds. For example, MAIN with a null phoneState returns false.
        if ((this.phoneState == null || !this.phoneState.isProvisioned()) && !actChoice.pasta && actChoice != Choice.START &&
                actChoice != Choice.DEBUG_OPTIONS && actChoice != Choice.JOIN_CONFERENCE &&
                (actChoice != Choice.ATTACHMENT_POST || this.phoneState == null || !this.phoneState.isProvisioned(true))){
            log("tried to switch activity to "+actChoice+" but sign in flag is not set! ("+(this.phoneState == null ? "(null)" : "(not provisioned, version "+this.phoneState.counter+ ")"));
            return false;
        }

        // Only CONVERSATION and CONTACT may open another instance of themselves; any other
        // self-switch is logged with an exception and refused.
        if (this.getActivityChoice() == actChoice && !canSwitchSelf(actChoice)){
            this.loge("Activity is trying to switch to itself! "+actChoice, new IllegalArgumentException());
            return false;
        }

        // Only one switch may be pending at a time. onPause clears switchingChoice, so a second
        // request made before this activity pauses is dropped.
        if (this.switchingChoice != null){
            this.logw("requested to switch "+actChoice+" but already switching to "+this.switchingChoice);
            return false;
        }

        // Unlike the checks above, this one throws instead of returning false.
        if (actChoice == Choice.IN_MEETING_CHAT){
            this.loge("requested to switch to in-call chat, impossible");
            throw new IllegalArgumentException();
        }

        Intent intent = this.getIntentObj(actChoice);
        // switchingChoice is set before the launch so that the guard above and isSwitching() see
        // the pending switch.
        this.switchingChoice = actChoice;
        log("switch activity "+actChoice);
        int flags = 0;
        if (extras != null) {
            intent.putExtras(extras);
            // Callers can pass launch flags inside the extras under xtraIntentFlags; the whole
            // bundle, flag entry included, is also copied into the intent.
            flags = extras.getInt(xtraIntentFlags, 0);
        }
        // Explicit nonzero flags replace the defaults. Otherwise a pasta choice starts a new task
        // and clears the old one.
        if (flags != 0) {
            intent.setFlags(flags);
        } else if (actChoice.pasta){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }


        // Any requestCode other than -1 goes to startActivityForResult, and the result is
        // delivered back to this activity.
        if (requestCode == -1) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }

        return true;
    }

    // Conversations and Contacts may launch another instance of themselves
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private boolean canSwitchSelf(Choice actChoice){
        switch (actChoice) {
            case CONVERSATION:
            case CONTACT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps a choice to the intent opening its activity; null for an unknown choice.
     */
    private Intent getIntentObj(Choice actChoice){

        Intent intent;

        // Each case builds an explicit intent for one activity class. The default case logs the
        // error and returns null.
        switch (actChoice) {
            case CONVERSATION:
                intent = new Intent(this, ConversationActivity.class);
                break;
            case CONTACT:
                intent = new Intent(this, ContactDetail.class);
                break;
            case ABOUT:
                intent = new Intent(this, About.class);
                break;
            case PLAN:
                intent = new Intent(this, Plan.class);
                break;
            case ACTIVATE:
                intent = new Intent(this, Activate.class);
                break;
            case ACTIVATE_CONFIRM:
                intent = new Intent(this, ActivateConfirm.class);
                break;
            case ACTIVATE_GUEST_WARNING:
                intent = new Intent(this, ActivateGuestWarning.class);
                break;
            case ACTIVATE_HELP:
                intent = new Intent(this, ActivateHelp.class);
                break;
            case ACTIVATE_INVITE:
                intent = new Intent(this, ActivateInvite.class);
                break;
            case ACTIVATE_NEW_USER:
                intent = new Intent(this, ActivateNewUser.class);
                break;
            case ACTIVATE_ORG_NAME:
                intent = new Intent(this, ActivateOrgName.class);
                break;
            case ACTIVATE_PHONE_NUMBER:
                intent = new Intent(this, ActivatePhoneNumber.class);
                break;
            case ACTIVATE_TOO_OLD:
                intent = new Intent(this, ActivateTooOld.class);
                break;
            case ACTIVATE_WELCOME_BACK:
                intent = new Intent(this, ActivateWelcomeBack.class);
                break;
            case ACTIVATE_PERMISSIONS:
                intent = new Intent(this, ActivatePermissions.class);
                break;
            case ACTIVATE_MOM:
                intent = new Intent(this, ActivateMOMPlaceholder.class);
                break;
            case ARCHIVED_CHATS:
                intent = new Intent(this, ArchivedChats.class);
                break;
            case ATTACHMENT_POST:
                intent = new Intent(this, AttachmentPost.class);
                break;
            case BLOCKED_CHATS:
                intent = new Intent(this, BlockedChats.class);
                break;
            case CREATE_IM_CONVERSATION:
                intent = new Intent(this, CreateIMConversation.class);
                break;
            case CHAT_WALLPAPER:
                intent = new Intent(this, ChatWallpaper.class);
                break;
            case CROP_AVATAR:
                intent = new Intent(this, CropAvatar.class);
                break;
            case DEBUG_OPTIONS:
                intent = new Intent(this, DebugOptions.class);
                break;
            case DISMISS_KEYGUARD:
                intent = new Intent(this, KeyguardDismissActivity.class);
                break;
            case DISPLAY_AVATAR:
                intent = new Intent(this, DisplayAvatar.class);
                break;
            case GROUP_DETAIL:
                intent = new Intent(this, GroupDetail.class);
                break;
            case GROUP_PRIVACY:
                intent = new Intent(this, GroupPrivacy.class);
                break;
            case GROUP_TITLE:
                intent = new Intent(this, GroupTitle.class);
                break;
            case CONNECT_CALENDAR:
                intent = new Intent(this, ConnectCalendar.class);
                break;
            case INVITE_GUEST:
                intent = new Intent(this, InviteGuest.class);
                break;
            case JOIN_CONFERENCE:
                intent = new Intent(this, JoinConference.class);
                break;
            case MAIN:
                intent = new Intent(this, MainView.class);
                break;
            case MEETINGS_DETAILS:
                intent = new Intent(this, MeetingDetails.class);
                break;
            case FUTURE_MEETING_DETAILS:
                intent = new Intent(this, FutureMeetingDetails.class);
                break;
            case SEARCH:
                intent = new Intent(this, SearchView.class);
                break;
            case ACTIVATE_EMAIL:
                intent = new Intent(this, ActivateEmail.class);
                break;
            case START:
                intent = new Intent(this, Start.class);
                break;
            case SET_DND:
                intent = new Intent(this, SetDND.class);
                break;
            case SPEED_TEST:
                intent = new Intent(this, SpeedTest.class);
                break;
            case IN_CALL:
                intent = new Intent(this, InCall.class);
                break;
            default:
                this.loge("I don't know this actChoice " + actChoice + " !");
                intent = null;
        }


        return intent;
    }

    //                        Global state management

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.innerOnCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        this.innerOnCreate();
    }

    private void innerOnCreate() {
        // An activity that is already finishing skips registration, so it never receives state
        // pushes. Both onCreate overloads come through here.
        if (this.isFinishing()){
            return;
        }
        ApplicationBreeze2.setWindowManager(this.getWindowManager());

        this.register();
    }

    private void register(){
        this.registration = StateTracker.get().register(this, this.getTag());

        // The snapshot is stored directly rather than through updateState, so the counter check,
        // the notification update and any subclass override run later in the posted runnable.
        this.phoneState = StateTracker.get().getPhoneState();

        // Run an immediate update in next message queue
        // Will not run if the state has changed since
        log("Registered with phone state counter "+this.phoneState.counter);

        final StateDecorator preempteState = this.phoneState;
        this.getTempHandler().post(() -> {
            // The runnable skips itself if a newer state was accepted in the meantime. For
            // example, if the snapshot counter is 4 and the tracker pushes 5 first, the runnable
            // returns because 5 was already applied. Otherwise it reapplies the current state once
            // onCreate has finished.
            if (ECAPIListener.this.phoneState.counter > preempteState.counter){
                // Disregard
                return;
            }
            log("Update state after creating activity");
            ECAPIListener.this.updateState(ECAPIListener.this.phoneState);
        });
    }


    /**
     * Used for updating from onStart()
     * Registers the activity if it isn't already, and queues a message to update it.
     */
    private void updateRegistration(){

        // onStop nulls the registration, so a restart registers again here. On the first onStart
        // after onCreate, the registration still exists and only an update is scheduled.
        if (this.registration == null) {
            this.register();
            return;
        }

        log("Scheduling update after resuming activity");

        // The snapshot is reloaded from the tracker before the deferred update runs. The same
        // counter test as in register() keeps the update from overwriting a newer push.
        this.phoneState = StateTracker.get().getPhoneState();
        // Schedule an update after resuming
        final StateDecorator preemptedState = this.phoneState;
        this.getTempHandler().post(() -> {
            if (ECAPIListener.this.phoneState.counter > preemptedState.counter){
                // Disregard
                return;
            }
            ECAPIListener.this.updateState(ECAPIListener.this.phoneState);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.activityResumed = false;
        // Pausing ends any pending switch, so this activity may request a new one when it resumes.
        this.switchingChoice = null;
    }

    /**
     * Shared by every instance of every subclass and guarded by a lock. It is raised in onStart
     * and lowered in onStop, and a value above zero means at least one activity is visible. For
     * example, A starts (1), B starts (2) and A stops (1), so the app is still visible.
     */
    private static final Object countSortOfVisibleSync = new Object();
    private static int countSortOfVisible = 0;

    @Override
    protected void onStop() {
        super.onStop();
        this.activityStarted = false;
        // A stopped activity receives no state pushes until onStart registers it again.
        StateTracker.get().unregister(this.registration);
        this.registration = null;

        if (this.tempHandler != null){
            // A null token removes every pending callback and message. getTempHandler() creates a
            // fresh Handler on its next call.
            this.tempHandler.removeCallbacksAndMessages(null);
            this.tempHandler = null;
        }

        // Update quiesce state
        boolean isVisible;
        synchronized (countSortOfVisibleSync){
            isVisible = --countSortOfVisible > 0;
        }
        QuiesceTracker.getInstance().setUnreliableVisible(isVisible);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.activityStarted = true;
        // Update quiesce state
        boolean isVisible;
        synchronized (countSortOfVisibleSync){
            isVisible = ++countSortOfVisible > 0;
        }
        QuiesceTracker.getInstance().setUnreliableVisible(isVisible);

        // Registers if there is no registration yet, otherwise schedules a state update
        this.updateRegistration();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.activityResumed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters again at teardown; onStop may already have done so and left the field null.
        StateTracker.get().unregister(this.registration);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // Re-register the state stuff and update the state
        this.register();
    }


    // *************************** View-management stuff *****************************

    public void setText(TextView tv, CharSequence text){
        // Exceptions, such as a null view from an ID that is not in the layout, are logged instead
        // of crashing the activity.
        try {
            tv.setText(text);
        } catch (Exception e){
            this.loge("Can't find text view ",e);
        }
    }

    public void setText(int viewID, CharSequence text){
        this.setText((TextView)this.findViewById(viewID), text);
    }

    /**
     * @param views -- views to change visibility of
     * @param visible -- if true, visible, if false, invisible
     */
    public final void changeVisibility(int[] views, boolean visible) {
        // INVISIBLE keeps each view's layout space, unlike GONE.
        int vis = visible ? View.VISIBLE : View.INVISIBLE;

        for (int viewID : views) {
            // Every ID must resolve to a view in this layout; a missing one makes findViewById
            // return null and the call throws.
            this.findViewById(viewID).setVisibility(vis);
        }
    }
    protected void changeLinearLayoutOrientation(LinearLayout parentLayout) {
        int orientation = this.getResources().getConfiguration().orientation;

        // Only landscape gives a horizontal layout; any other orientation value, including
        // undefined, falls back to vertical.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            parentLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }


    protected final void actionSignOut(){
        // The app state is marked SIGNING_OUT before the sign-out command is sent and local
        // subscriptions are cleared.
        ApplicationBreeze2.getAppState().set(ApplicationBreeze2.PassedSignIn.SIGNING_OUT);
        log("Signing out");
        ECAPIcommands.actionSignOut();

        SubscriptionManager.get().clear();
    }


    public Handler getTempHandler(){
        if (this.tempHandler == null){
            // The no-argument Handler binds to the calling thread's Looper, so the first call must
            // come from a thread that has one, normally the main thread.
            this.tempHandler = new Handler();
        }

        return this.tempHandler;
    }


    protected boolean isSwitching(){
        // True only while a switch to a different activity is pending. A self-switch by
        // CONVERSATION or CONTACT does not count.
        return this.switchingChoice != null && this.switchingChoice != this.getActivityChoice();
    }
}
