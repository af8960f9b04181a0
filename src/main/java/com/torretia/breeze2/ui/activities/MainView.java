/*
 * Runs the app's main screen: a bottom navigation bar switches between one fragment per page, with
 * a search or title bar, a do-not-disturb frame, an in-call banner, a floating action button that
 * opens bottom sheets, and a date bar for the meetings page. onCreate builds each page fragment
 * once, or recovers it by tag after recreation, and keeps it in the fragments map. onSetPage then
 * shows and hides those fragments instead of rebuilding them. Each phone state update through
 * updateState refreshes the network notice, DND, call banner and badges, and can swap the meetings
 * fragment between its legacy and future-meetings forms. Notification extras from the launch
 * intent, or those that onNewIntent stores for onPostResume, are routed by
 * handleNotificationExtras to a conversation or a page.
 */
package com.torretia.breeze2.ui.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIRespAddConferenceUrl;
import com.torretia.breeze2.ecapi.ECAPIRespManageAccount;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.AvatarRegistry;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.CallTimeTracker;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.fragments.ContactInfoFragment;
import com.torretia.breeze2.ui.fragments.MainConferences;
import com.torretia.breeze2.ui.fragments.MainFragment;
import com.torretia.breeze2.ui.fragments.MainFutureConferences;
import com.torretia.breeze2.ui.fragments.MainIMConversationsBase;
import com.torretia.breeze2.ui.fragments.MainIMConversationsFavourites;
import com.torretia.breeze2.ui.fragments.MainIMConversationsRecents;
import com.torretia.breeze2.ui.fragments.MainProfileFragment;
import com.torretia.breeze2.ui.fragments.MainRecentCalls;
import com.torretia.breeze2.ui.helpers.AttachmentChooser;
import com.torretia.breeze2.ui.helpers.AttachmentCopier;
import com.torretia.breeze2.ui.helpers.BottomNavigationBar;
import com.torretia.breeze2.ui.helpers.ClickDetectCoordinatorLayout;
import com.torretia.breeze2.ui.helpers.ContextMenu;
import com.torretia.breeze2.ui.helpers.ManageConferencesUpdater;
import com.torretia.breeze2.ui.helpers.MeetingsDatePicker;
import com.torretia.breeze2.ui.helpers.RecentData;
import com.torretia.breeze2.ui.helpers.animation.MeetingsHeaderHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;

public class MainView extends BaseInner implements MainConferences.OnFragmentInteractionListener, MainIMConversationsBase.OnFragmentInteractionListener, ContactInfoFragment.FragmentListener, MainProfileFragment.FragmentListener, View.OnClickListener, ManageConferencesUpdater.Callback, BottomNavigationBar.Callback, MeetingsHeaderHandler.Callback, AttachmentChooser.AttachmentChooserCallback, CallTimeTracker.CallTimeCallback, MainFutureConferences.OnFragmentInteractionListener, MeetingsDatePicker.OnDatePickerInteraction {

    /**
     * Bundle key that onSaveInstanceState sets to true. When the activity is recreated with it
     * set, onCreate skips the launch intent's notification extras, so the same notification is not
     * acted on a second time after a rotation or a process restore.
     */
    static String xtraSpentIntent = "mainViewSpentIntent";
    /**
     * Grace period before the "waiting for network" notice may replace the search bar. A
     * disconnect that clears within the first 4000 ms after onCreate never shows the notice,
     * because showWaitingForNetwork stays false until the posted runnable fires.
     */
    static final int DELAY_SHOW_WAITING_FOR_NETWORK = 4000; // millis
    /**
     * Static, so it outlives a single activity instance. handleNotificationExtras sets it when the
     * mic-permission notification is tapped. The delayed check in onResume clears it only once
     * phone state is provisioned.
     */
    private static boolean shouldShowPermissionsCheck = false;

    private LinearLayout startMeetingLayout;

    /**
     * Date bar for the future-meetings page. Its chosen date is copied into every
     * MainFutureConferences fragment created by makePage or onSetPage, and again by onDateChanged.
     */
    private MeetingsDatePicker meetingsDatePicker;
    /**
     * Container for the date bar. onSetPage shows it instead of the action bar frame only on the
     * meetings page, and only when the future-meetings capability is on.
     */
    private FrameLayout meetingsDatePickerFrame;
    /**
     * Calendar dialog most recently opened by onDatePickerClicked, or null before the first click.
     * It is kept so that a date change or a previous-button state change can dismiss it.
     */
    private MeetingsDatePickerCalendarFragment meetingsDatePickerCalendarFragment;

    @Override
    public void onDateChanged() {
        // Acts only when the meetings page holds the future-meetings form. It pushes the new date
        // in epoch millis and clears the conferences listed for the old date. Because the dialog
        // dismissal sits inside the same check, an open calendar dialog stays up while the legacy
        // fragment is installed.
        if (fragments.get(BottomNavigationBar.Page.MEETINGS) instanceof MainFutureConferences) {
            final MainFutureConferences meetings = (MainFutureConferences) fragments.get(BottomNavigationBar.Page.MEETINGS);
            if (meetings != null) {
                meetings.setTimeInMillis(meetingsDatePicker.getChosenDate().getTimeInMillis());
                meetings.clearConferences();
            }

            if (meetingsDatePickerCalendarFragment != null) {
                meetingsDatePickerCalendarFragment.dismiss();
            }
        }
    }

    @Override
    public void onDatePreviousButtonStateChanged() {
        // A change in the previous-day button's state closes any open calendar dialog, so the
        // dialog cannot offer a date the bar no longer shows.
        if (meetingsDatePickerCalendarFragment != null) {
            meetingsDatePickerCalendarFragment.dismiss();
        }
    }

    @Override
    public void onDatePickerClicked() {
        // A new dialog fragment is created on every click, and the field is overwritten so that
        // later dismissals reach the latest one.
        meetingsDatePickerCalendarFragment = new MainView.MeetingsDatePickerCalendarFragment();
        meetingsDatePickerCalendarFragment.show(getSupportFragmentManager(), "date");
    }

    /**
     * Calendar dialog for choosing the meetings date. It is a public static class so the fragment
     * manager can re-instantiate it on its own. It reads and writes the date only through the
     * hosting MainView's meetingsDatePicker, so it works only when hosted by MainView.
     */
    public static class MeetingsDatePickerCalendarFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getActivity() is null once the fragment is detached. Throwing here avoids building a
            // dialog with no date source.
            MainView main = (MainView) getActivity();
            if (main == null) {
                throw new RuntimeException("MainView died while trying to create DatePickerDialog");
            }

            MeetingsDatePicker meetingsDatePicker = main.meetingsDatePicker;
            if (meetingsDatePicker == null) {
                throw new RuntimeException("We don't have a date picker bar??");
            }

            Calendar providedDate = Calendar.getInstance();
            // The chosen date is copied into a fresh Calendar and split into year, zero-based
            // month and day, the form DatePickerDialog takes.
            providedDate.setTimeInMillis(meetingsDatePicker.getChosenDate().getTimeInMillis());
            int year = providedDate.get(Calendar.YEAR);
            int month = providedDate.get(Calendar.MONTH);
            int day = providedDate.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(main, this, year, month, day);
            // The same Calendar is reused after the dialog has taken its ints, reset to local
            // midnight of today. For example, at 15:42:07.300 it becomes 00:00:00.000 of the same
            // day, so today stays selectable and earlier days do not.
            providedDate.setTimeInMillis(System.currentTimeMillis());
            providedDate.set(Calendar.MILLISECOND, 0);
            providedDate.set(Calendar.SECOND, 0);
            providedDate.set(Calendar.MINUTE, 0);
            providedDate.set(Calendar.HOUR_OF_DAY, 0);
            long currentDate = providedDate.getTimeInMillis();
            dialog.getDatePicker().setMinDate(currentDate);
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            MainView main = (MainView) getActivity();
            if (main == null) {
                throw new RuntimeException("MainView died while trying in DatePickerDialog");
            }

            MeetingsDatePicker meetingsDatePicker = main.meetingsDatePicker;
            if (meetingsDatePicker == null) {
                throw new RuntimeException("We don't have a date picker bar??");
            }

            meetingsDatePicker.setChosenDate(year, month, dayOfMonth);
        }
    }

    /**
     * Drives the floating action button and its first-time hint. The mode set by onPageSelected
     * decides whether a tap opens the main, conference or call bottom sheet, or whether the button
     * stays hidden. Owner and views are held in weak references, because the handler is registered
     * as a listener on those views and on the coordinator layout; every use checks for null.
     */
    static class MainFabButtonHandler implements View.OnClickListener, ClickDetectCoordinatorLayout.Callback {

        private enum Mode {
            OpenNewIMConversation,
            OpenScheduleMeeting,
            OpenNewCall,
            Invisible
        }

        private final WeakReference<MainView> refOwner;
        private final WeakReference<FloatingActionButton> refFab;
        private final WeakReference<View> refFabHint;

        /**
         * Starts as OpenNewIMConversation and changes only in onPageSelected.
         */
        private Mode mode;
        /**
         * True only while showInner has made the hint visible. It lets dismissFirstTimeUseHint
         * write the preference just once per shown hint, and hide() resets it.
         */
        private boolean hintVisible;

        MainFabButtonHandler(MainView act, FloatingActionButton theFab, View fabHint) {
            refOwner = new WeakReference<>(act);
            refFab = new WeakReference<>(theFab);
            refFabHint = new WeakReference<>(fabHint);
            theFab.setOnClickListener(this);

            mode = Mode.OpenNewIMConversation;
        }

        @Override
        public void onActionUp(Context context) {
            Logger.get().log(Log.DEBUG, getClass().getName(), "Pointer up");
            dismissFirstTimeUseHint(context);
            MainView act = refOwner.get();
        }

        @Override
        public void onClick(View v) {
            MainView act = refOwner.get();
            if (act == null) return;
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, v.getId());

            // Resets swipe state in the conversation lists before any sheet opens, even in
            // Invisible mode.
            act.onMainPlusButtonPressed();

            // Maps the page-driven mode to a sheet kind. openBottomSheet also hides the FAB while
            // the sheet is up.
            switch (mode) {
                case OpenNewIMConversation: {
                    dismissFirstTimeUseHint(act);
                    act.openBottomSheet(BottomSheetMode.MAIN);
                    break;
                }
                case OpenScheduleMeeting: {
                    dismissFirstTimeUseHint(act);
                    act.openBottomSheet(BottomSheetMode.CONFERENCE);
                    break;
                }
                case OpenNewCall: {
                    dismissFirstTimeUseHint(act);
                    act.openBottomSheet(BottomSheetMode.CALL);
                    break;
                }
                case Invisible: {
                }
            }
        }

        private void dismissFirstTimeUseHint(Context context) {
            // No-op unless the hint is currently shown. Otherwise it stores the dismissal so that
            // showInner keeps the hint hidden on every later show.
            if (!hintVisible) return;
            Preferences.setInt(context, "mainUIDismissedFirstTimeHint", true);
            View hint = refFabHint.get();
            if (hint != null) {
                hint.setVisibility(View.GONE);
            }
        }

        public void show() {
            // Callers such as closeBottomSheet and onStart call show() without knowing the page.
            // The Invisible mode turns that call into a hide.
            if (mode == Mode.Invisible) {
                hide();
            } else {
                showInner();
            }
        }

        private void showInner() {
            FloatingActionButton fab = refFab.get();
            if (fab != null) {
                fab.show();
                View hint = refFabHint.get();
                MainView act = refOwner.get();
                if (hint != null) {
                    // The hint appears only while the activity is alive and the dismissal
                    // preference is still off. A collected activity yields hintVisible false.
                    hintVisible = act != null && !Preferences.isOn(act, "mainUIDismissedFirstTimeHint");
                    hint.setVisibility(hintVisible ? View.VISIBLE : View.GONE);
                }
            }
        }

        public void hide() {
            FloatingActionButton fab = refFab.get();
            if (fab != null) {
                fab.hide();
            }
            View hint = refFabHint.get();
            if (hint != null) {
                hint.setVisibility(View.GONE);
            }
            // Cleared so that a later pointer-up does not record a dismissal for a hint the user
            // never saw.
            hintVisible = false;
        }

        public void onPageSelected(BottomNavigationBar.Page newPage) {
            FloatingActionButton fab = refFab.get();
            // With the button gone, the mode is left unchanged.
            if (fab == null) return;

            // The conferences and account pages hide the button. The calls page opens the call
            // sheet, and every other page opens the main conversation sheet.
            if (BottomNavigationBar.isConferencesPage(newPage)) {
                mode = Mode.Invisible;
            } else if (BottomNavigationBar.isCallsPage(newPage)) {
                mode = Mode.OpenNewCall;
            } else if (BottomNavigationBar.isAccountPage(newPage)) {
                mode = Mode.Invisible;
            } else {
                mode = Mode.OpenNewIMConversation;
            }
            show();
        }

    }

    @Override
    public int getWindowWidth() {
        // Width of the window's visible display frame, computed as right minus left. A frame from
        // 0 to 1080 gives 1080.
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.right - rectangle.left;
    }

    @Override
    public void setMeetingsHeaderSize(int size) {
        // The meetings page holds either fragment type, depending on the capability when it was
        // built. Each type has its own setMeetingsHeaderSize, so the call is dispatched by type.
        if (fragments.get(BottomNavigationBar.Page.MEETINGS) instanceof MainFutureConferences) {
            MainFutureConferences meetings = (MainFutureConferences) fragments.get(BottomNavigationBar.Page.MEETINGS);
            if (meetings != null) {
                meetings.setMeetingsHeaderSize(size);
            }
        } else {
            MainConferences meetings = (MainConferences) fragments.get(BottomNavigationBar.Page.MEETINGS);
            if (meetings != null) {
                meetings.setMeetingsHeaderSize(size);
            }
        }

    }

    @Override
    public void scrollMeetingsFragmentDown(int top) {
        // Same dispatch as setMeetingsHeaderSize: the header handler asks whichever meetings
        // fragment is installed to scroll to the given top.
        if (fragments.get(BottomNavigationBar.Page.MEETINGS) instanceof MainFutureConferences) {
            MainFutureConferences meetings = (MainFutureConferences) fragments.get(BottomNavigationBar.Page.MEETINGS);
            if (meetings != null) {
                meetings.scroll(top);
            }
        } else {
            MainConferences meetings = (MainConferences) fragments.get(BottomNavigationBar.Page.MEETINGS);
            if (meetings != null) {
                meetings.scroll(top);
            }
        }
    }

    @Override
    public MeetingsHeaderHandler getMeetingsHeaderHandler() {
        return meetingsHeader;
    }

    /**
     * Kind of bottom sheet. MainBottomSheetDialog.onCreate reads it to choose a layout and its
     * button list.
     */
    private enum BottomSheetMode {
        MAIN,
        CONFERENCE,
        CALL
    }

    /**
     * Inner class because it reads the activity's phoneState and opens screens through it. setMode
     * must be called before the first show, since onCreate reads mode. finished marks that a
     * button ended the sheet, so the cancel and dismiss listeners log a cancellation only when the
     * user left without choosing.
     */
    class MainBottomSheetDialog extends BottomSheetDialog implements View.OnClickListener {

        BottomSheetMode mode;
        boolean finished;

        MainBottomSheetDialog(@NonNull Context context) {
            super(context);
            // Dialog.cancel() also leads to dismiss, so both listeners can run for one close. The
            // finished flag keeps the cancellation log to one entry. The identity check stops a
            // stale sheet from restoring the FAB or clearing the reference to a newer sheet.
            setOnCancelListener(dialog -> {
                if (!finished) {
                    finished = true;
                    Logger.get().logAction(MainBottomSheetDialog.class, Logger.USER_ACTION.CANCELLED, "dialog", null);
                }
                if (bottomSheet == MainBottomSheetDialog.this) {
                    fabHandler.show();
                    bottomSheet = null;
                }
            });

            setOnDismissListener(dialog -> {
                if (!finished) {
                    finished = true;
                    Logger.get().logAction(MainBottomSheetDialog.class, Logger.USER_ACTION.CANCELLED, "dialog", null);
                }
                if (bottomSheet == MainBottomSheetDialog.this) {
                    fabHandler.show();
                    bottomSheet = null;
                }
            });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            int layoutID;
            int[] buttonIDs;
            switch (mode) {
                case MAIN: {
                    // Orientation is read once, when the sheet is created. onConfigurationChanged
                    // cancels and re-creates the sheet so that this choice is made again.
                    layoutID = isLandscape() ? R.layout.element_bottomsheet_main_land : R.layout.element_bottomsheet_main;
                    buttonIDs = new int[]{R.id.main_join_group, R.id.main_new_chat, R.id.main_new_group, R.id.main_invite, R.id.main_archived_chats, R.id.main_blocked_chats};
                    break;
                }
                case CALL: {
                    layoutID = isLandscape() ? R.layout.element_bottomsheet_call_land : R.layout.element_bottomsheet_call;
                    buttonIDs = new int[]{R.id.main_new_call, R.id.main_invite};
                    break;
                }
                default: {
                    throw new IllegalArgumentException();
                }
            }

            // Inflated without a parent, so the window is then stretched to MATCH_PARENT in both
            // directions explicitly.
            View view = MainView.this.getLayoutInflater().inflate(layoutID, null);
            setContentView(view);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


            // Each listed button gets this dialog's click listener. Some buttons also get their
            // visibility set from the endpoint's capabilities and current counts.
            for (int buttonID : buttonIDs) {
                view.findViewById(buttonID).setOnClickListener(this);

                // In the main sheet, invite is only offered when neither archiving nor blocking is available
                if ((buttonID == R.id.main_invite) && mode == BottomSheetMode.MAIN) {
                    boolean showInvite = !phoneState.endpoint.capabilities.enable_support_archiving_of_chats &&
                                         !phoneState.endpoint.capabilities.enable_block_individual_user_ims_v1;

                    view.findViewById(buttonID).setVisibility(showInvite ? View.VISIBLE : View.GONE);
                } else if (buttonID == R.id.main_archived_chats) {
                    // Shown only when archiving is supported and at least one archived
                    // conversation exists. With the capability on and total_entries 0, the button
                    // stays GONE.
                    boolean showArchivedChats = phoneState.endpoint.capabilities.enable_support_archiving_of_chats &&
                                                phoneState.im.archived.total_entries > 0;

                    view.findViewById(buttonID).setVisibility(showArchivedChats ? View.VISIBLE : View.GONE);
                } else if (buttonID == R.id.main_blocked_chats) {
                    // Same rule for blocked chats: the capability must be on and at least one
                    // blocked entry must exist.
                    boolean showBlockedChats = phoneState.endpoint.capabilities.enable_block_individual_user_ims_v1 &&
                                               phoneState.im.blocked.total_entries > 0;

                    view.findViewById(buttonID).setVisibility(showBlockedChats ? View.VISIBLE : View.GONE);
                }
            }

            setOnShowListener(dialog -> {
                // Registered in onCreate, so it runs each time the sheet is shown, once the
                // Material sheet container exists. If that container is missing, the default
                // behaviour is left alone.
                FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<?> behaviour = BottomSheetBehavior.from(bottomSheet);
                    // Only allow two states: full open or hidden ("off screen"). Disable opening half-way.
                    behaviour.setSkipCollapsed(true);
                    // Start fully open (full screen)
                    behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }

        private boolean isLandscape() {
            // Orientation is judged from the default display's size rather than from the
            // configuration. A 2340 by 1080 display counts as landscape.
            Display display = getWindowManager().getDefaultDisplay();
            Rect appScreen = new Rect();
            display.getRectSize(appScreen);
            return appScreen.width() > appScreen.height();
        }

        public void setMode(BottomSheetMode mode) {
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            // Each branch sets finished before closeBottomSheet, so the close is not logged as a
            // cancellation. The sheet is closed and the FAB restored before the target screen
            // opens.
            int id = v.getId();
            logAction(getClass(), Logger.USER_ACTION.PRESSED, id);
            if (id == R.id.main_join_group) {
                log("Join group");
                finished = true;
                closeBottomSheet();
                switchSearch(SearchView.SearchViewMode.JOIN_GROUP);
            } else if (id == R.id.main_new_call) {
                log("New call");
                finished = true;
                closeBottomSheet();
                switchSearch(SearchView.SearchViewMode.NEW_CALL);
            } else if (id == R.id.main_new_chat) {
                log("New chat");
                finished = true;
                closeBottomSheet();
                switchSearch(SearchView.SearchViewMode.NEW_CHAT);
            } else if (id == R.id.main_new_group) {
                log("New group");
                finished = true;
                closeBottomSheet();
                switchActivity(IECAPIListener.Choice.CREATE_IM_CONVERSATION);
            } else if (id == R.id.main_invite) {
                log("New invite");
                finished = true;
                closeBottomSheet();
                switchActivity(IECAPIListener.Choice.INVITE_GUEST);

            } else if (id == R.id.main_archived_chats) {
                log("Open archived chats");
                finished = true;
                closeBottomSheet();
                switchActivity(IECAPIListener.Choice.ARCHIVED_CHATS);

            } else if (id == R.id.main_blocked_chats) {
                log("Open blocked chats");
                finished = true;
                closeBottomSheet();
                switchActivity(IECAPIListener.Choice.BLOCKED_CHATS);
            }
        }
    }

    //------------------------------------------------------------

    // Keep a map of created fragments. Once this Activity is made inactive, hide the fragments,
    // so that we don't construct them again when it becomes active again.
    private final EnumMap<BottomNavigationBar.Page, MainFragment> fragments = new EnumMap<>(BottomNavigationBar.Page.class);

    /**
     * Assigned in onCreate after the navigation bar exists. onSetPage treats a null value as
     * "onCreate not finished" and returns early.
     */
    private MeetingsHeaderHandler meetingsHeader;
    private BottomNavigationBar navigationBar;
    /**
     * Created in onCreate. bottom-sheet open and close and onStart all call into it, and those
     * paths assume it is non-null.
     */
    private MainFabButtonHandler fabHandler;

    /**
     * Fetches the account management URL and reports back through this activity's onManageURL and
     * onManageURLFailed.
     */
    private ManageConferencesUpdater<ECAPIRespManageAccount> accountUpdater;
    /**
     * Fetches the add-conference URL for the schedule button, using its own anonymous callback
     * created in onCreate.
     */
    private ManageConferencesUpdater<ECAPIRespAddConferenceUrl> newConferenceUpdater;

    private View searchLayout;
    /**
     * Shown in place of the search layout by showWaitingForNetwork while disconnected, once the
     * startup delay has passed.
     */
    private View waitingForNetwork;
    private View omnisearchTextMarker;
    private View omnisearchIcon;
    private TextView simpleTitle;
    private View dndFrame;
    private TextView dndNotice;
    private ImageView dndIcon;
    private ImageView dndIconOffline;
    private View callBanner;
    private TextView callBannerText;
    private TextView callBannerTime;
    /**
     * Holds the search or title bar. It is hidden on the future-meetings page, where the date bar
     * frame is shown instead.
     */
    private View actionBarFrame;

    /**
     * The open bottom sheet, or null. isBottomSheetOpen and the dialog's own listeners rely on
     * null meaning "no sheet".
     */
    private MainBottomSheetDialog bottomSheet;
    /**
     * Extras from onNewIntent, kept until onPostResume so they are handled once the activity is
     * resumed, then cleared so they are handled only once.
     */
    private Bundle newExtras;

    /**
     * Stays false until DELAY_SHOW_WAITING_FOR_NETWORK has passed after onCreate. After that it
     * stays true for this instance.
     */
    private boolean showWaitingForNetwork;
    /**
     * Epoch millis of the last successful review request in this instance. Starting at 0 means the
     * first eligible onResume of a new instance passes the 210-day gap check.
     */
    private long lastPromptForPlayStoreReview = 0;

    /**
     * Long-press menu over the conversation lists. Back presses and clicks on its items are routed
     * through it first.
     */
    private ContextMenu conversationsContextMenu;
    /**
     * True when makePage built the legacy meetings fragment. updateState uses it to trigger a
     * one-time swap once the future-meetings capability turns on.
     */
    private boolean createdLegacyMeetingsFragment = false;
    /**
     * Avatar picker. It is given savedInstanceState in onCreate, so its state can be restored
     * after recreation.
     */
    private AttachmentChooser avatarChooser;

    @Override
    public void onSetPage(BottomNavigationBar.Page oldPage, final BottomNavigationBar.Page newPage) {
        log("onSetPage from " + oldPage + " to " + newPage);
        if (meetingsHeader == null) return; // onCreate is not done yet

        boolean updatedMeetingsList = false;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (oldPage != null) {
            // oldPage is null on the first selection. A non-null old page without a fragment is
            // treated as fatal, because the map should hold every page.
            MainFragment oldFragment = fragments.get(oldPage);
            if (oldFragment == null) {
                throw new RuntimeException("We couldn't get fragment of oldPage = " + oldPage.name());
            }
            ft.hide(oldFragment);
        }

        // After feature flag has been released, we should
        // remove the creation of MainConferences and all that
        // code and just pull it from fragments
        if (newPage == BottomNavigationBar.Page.MEETINGS && phoneState.endpoint.capabilities.app_show_future_meetings_v1 && fragments.get(newPage) instanceof MainConferences) {
            // Capability on but the legacy fragment is installed: it is replaced by the
            // future-meetings form, which takes the date bar's current date. The new fragment uses
            // the same page-name tag, so findFragmentByTag in a recreated onCreate finds it.
            MainConferences meetings = (MainConferences) fragments.remove(newPage);
            MainFutureConferences meetingsFutures = new MainFutureConferences();
            if (meetingsDatePicker != null)
                meetingsFutures.setTimeInMillis(meetingsDatePicker.getChosenDate().getTimeInMillis());
            fragments.put(newPage, meetingsFutures);
            ft.remove(meetings);
            ft.add(R.id.placeholder_main, meetingsFutures, newPage.name());
            updatedMeetingsList = true;
        } else if (newPage == BottomNavigationBar.Page.MEETINGS && !phoneState.endpoint.capabilities.app_show_future_meetings_v1 && fragments.get(newPage) instanceof MainFutureConferences) {
            // Reverse swap when the capability is off but the future form is installed. The legacy
            // fragment needs no date.
            MainFutureConferences meetingsFutures = (MainFutureConferences) fragments.remove(newPage);
            MainConferences meetings = new MainConferences();
            fragments.put(newPage, meetings);
            ft.remove(meetingsFutures);
            ft.add(R.id.placeholder_main, meetings, newPage.name());
            updatedMeetingsList = true;
        }

        // Read after any swap, so the fragment shown is the replacement and not the one just
        // removed.
        MainFragment newFragment = fragments.get(newPage);
        if (newFragment == null) {
            throw new RuntimeException("We couldn't get fragment of newPage = " + newPage.name());
        }
        ft.show(newFragment);
        ft.commit();

        // Only leaving the calls page clears the calls count and the missed-call notification.
        // CALLS to RECENTS clears them; a CALLS to CALLS re-run does not.
        if (oldPage == BottomNavigationBar.Page.CALLS && newPage != oldPage) {
            ECAPIcommands.actionIMSearchClearCallsCount();
            MessagingService.clearMissedCallsNotificationOffThread(this);
        }
        if (fabHandler != null) {
            // The FAB mode follows the page: hidden, call sheet or main sheet.
            fabHandler.onPageSelected(newPage);
        }

        // Three header layouts: date bar alone for future meetings, a plain title for account and
        // legacy meetings, and the search bar with its marker and icon for the other pages.
        if (newPage == BottomNavigationBar.Page.MEETINGS && phoneState.endpoint.capabilities.app_show_future_meetings_v1) { // Meeting page
            actionBarFrame.setVisibility(View.GONE);
            meetingsDatePickerFrame.setVisibility(View.VISIBLE);
            if (meetingsDatePicker != null) {
                // Re-expands the header before the date bar is told its page is active, so the bar
                // starts fully visible.
                meetingsHeader.setExpanded();
                meetingsDatePicker.onSetPage(true);
            }
        } else if (wantSimpleTitleBar(newPage)) { // Account, Meetings pages
            actionBarFrame.setVisibility(View.VISIBLE);
            meetingsDatePickerFrame.setVisibility(View.GONE);
            if (meetingsDatePicker != null)
                meetingsDatePicker.onSetPage(false);
            simpleTitle.setVisibility(View.VISIBLE);
            omnisearchTextMarker.setVisibility(View.GONE);
            omnisearchIcon.setVisibility(View.GONE);
            simpleTitle.setText(ApplicationBreeze2.getStr(newPage == BottomNavigationBar.Page.ACCOUNT ? R.string.account_title : R.string.meetings_title));
        } else { // Calls, Recents, Favourites pages
            actionBarFrame.setVisibility(View.VISIBLE);
            meetingsDatePickerFrame.setVisibility(View.GONE);
            if (meetingsDatePicker != null)
                meetingsDatePicker.onSetPage(false);
            simpleTitle.setVisibility(View.GONE);
            omnisearchTextMarker.setVisibility(View.VISIBLE);
            omnisearchIcon.setVisibility(View.VISIBLE);
        }

        // The header is visible only on the meetings page. Its size is recalculated when a swap
        // installed a fragment that has not yet been given one.
        meetingsHeader.setVisible(newPage == BottomNavigationBar.Page.MEETINGS);
        if (updatedMeetingsList) {
            meetingsHeader.updateMeetingsHeaderSize();
        }

    }

    @Override
    public void onResetPage(BottomNavigationBar.Page currentPage) {
        // Resets the current page's fragment UI. On the meetings page it also re-expands the
        // header and moves the date bar back to today.
        final MainFragment fragment = fragments.get(currentPage);
        if (fragment != null) {
            fragment.resetUI();
        }

        if (currentPage == BottomNavigationBar.Page.MEETINGS) {
            meetingsHeader.setExpanded();
            if (meetingsDatePicker != null)
                meetingsDatePicker.revertToToday();
        }
    }

    // Note: We list the pages manually here so that we wisely give false results for future pages.
    private boolean wantSimpleTitleBar(BottomNavigationBar.Page newPage) {
        // Account and meetings pages show a plain title. handleClick also uses this to ignore taps
        // on the title bar there.
        switch (newPage) {
            case ACCOUNT:
            case MEETINGS:
                return true;
            case CALLS:
            case RECENTS:
            case FAVORITES:
                return false;
            default:
                return false;
        }
    }

    private MainFragment makePage(BottomNavigationBar.Page page) {
        // Builds a fresh fragment for one page. The meetings form is chosen from the capability at
        // this moment and recorded in createdLegacyMeetingsFragment. A page value without a case
        // throws.
        switch (page) {
            case ACCOUNT:
                return MainProfileFragment.newInstance();
            case MEETINGS: {
                if (phoneState.endpoint.capabilities.app_show_future_meetings_v1) {
                    createdLegacyMeetingsFragment = false;
                    MainFutureConferences meetings = new MainFutureConferences();
                    // In onCreate the date bar already exists before the fragment loop. The null
                    // check covers calls that come earlier.
                    if (meetingsDatePicker != null)
                        meetings.setTimeInMillis(meetingsDatePicker.getChosenDate().getTimeInMillis());
                    return meetings;
                } else {
                    createdLegacyMeetingsFragment = true;
                    return new MainConferences();
                }
            }
            case CALLS:
                return new MainRecentCalls();
            case RECENTS:
                return new MainIMConversationsRecents();
            case FAVORITES:
                return new MainIMConversationsFavourites();
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        // The base class stores the new state first, so every helper below reads the updated
        // phoneState. An invalid state stops after that.
        super.updateState(newPhoneState);
        if (!newPhoneState.isValid()) return;

        showWaitingForNetwork();
        updateDND();
        updateCallBanner();
        updateBadges();

        // Meetings: this will set the page again, refresh the meetings fragment and possibly swaps out meetings fragment
        if (navigationBar.getCurrentPage() == BottomNavigationBar.Page.MEETINGS && phoneState.endpoint.capabilities.app_show_future_meetings_v1 && createdLegacyMeetingsFragment) {
            // The flag is cleared first so later updates do not repeat the swap. Passing MEETINGS
            // as both old and new pages hides and re-shows the same page while onSetPage replaces
            // the legacy fragment.
            createdLegacyMeetingsFragment = false;
            onSetPage(BottomNavigationBar.Page.MEETINGS, BottomNavigationBar.Page.MEETINGS);
        }
    }

    private void setVisibility(View v, boolean visible) {
        // Calls setVisibility only when the value actually changes, which avoids needless layout
        // passes.
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    private void updateBadges() {
        // Called from updateState, which can arrive before onCreate has built the navigation bar.
        if (navigationBar == null) return; // onCreate is not done yet

        // Badge counts are long values, clamped to the int range before the cast, so 5,000,000,000
        // becomes 2,147,483,647. A negative count leaves that badge as it was.
        int missedCalls = (int) Math.min(Integer.MAX_VALUE, phoneState.im.calls.badge_count);
        if (missedCalls > -1) {
            navigationBar.hasMissedCalls(missedCalls);
        }

        int badgeMessages = (int) Math.min(Integer.MAX_VALUE, phoneState.im.all.badge_count);
        if (badgeMessages > -1) {
            navigationBar.hasUnreadMessages(badgeMessages);
        }

        int badgeMessagesFavourites = (int) Math.min(Integer.MAX_VALUE, phoneState.im.favourites.badge_count);
        if (badgeMessagesFavourites > -1) {
            navigationBar.hasUnreadMessagesFavs(badgeMessagesFavourites);
        }

        // Driven by the account plan's show_basic_lozenge flag.
        navigationBar.upgradeAvailable(phoneState.account.plan.show_basic_lozenge);
    }

    private void updateDND() {
        // The whole DND frame is hidden when the account does not support DND. When DND is
        // enabled, the notice, both icons and the end-time text are shown.
        if (!phoneState.account.dnd.supported) {
            dndFrame.setVisibility(View.GONE);
        } else {
            dndFrame.setVisibility(View.VISIBLE);
            if (phoneState.account.dnd.enabled) {
                dndNotice.setVisibility(View.VISIBLE);
                dndIcon.setVisibility(View.VISIBLE);
                dndIconOffline.setVisibility(View.VISIBLE);
                dndNotice.setText(RecentData.getDoNotDisturbFullString(phoneState.account.dnd.end));
            } else {
                dndNotice.setVisibility(View.GONE);
                dndIcon.setVisibility(View.GONE);
                dndIconOffline.setVisibility(View.GONE);
            }
        }
    }

    protected void updateCallBanner() {
        // Uses the base class helper with this screen's banner views. updateCallTimers calls it on
        // each CallTimeTracker tick while subscribed, between onStart and onStop.
        updateCallBanner(callBanner, callBannerText, callBannerTime);
    }

    @Override
    public void updateCallTimers() {
        updateCallBanner();
    }

    private void showWaitingForNetwork() {
        // The notice appears only while SIP is disconnected and the startup delay has passed.
        // INVISIBLE rather than GONE keeps the swapped views' layout space, so the bar does not
        // shift.
        if (!phoneState.setup.evsip_connected && showWaitingForNetwork) {
            searchLayout.setVisibility(View.INVISIBLE);
            waitingForNetwork.setVisibility(View.VISIBLE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            waitingForNetwork.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.MAIN;
    }

    private void handleNotificationExtras(Bundle bundle) {
        // Bundle getters return 0, an empty string or null for missing keys. A bundle without
        // notifType therefore reads as type 0.
        if (bundle == null) return;

        int notifType = bundle.getInt("notifType");
        String convId = bundle.getString("convId", "");
        long convType = bundle.getLong("convType");
        String convTitle = bundle.getString("xtraTitleHint");
        String convParticipant = bundle.getString("xcontactUserUID", null);
        long msgID = bundle.getLong("xtraConvMessageId");


        // Jump to the screen for the offered notification type.
        if (MessagingService.isSwitchToConversationId(notifType) && !convId.isEmpty()) {
            // A conversation id opens that conversation. convType is used as an index into
            // ImConversationType values, so it must be a valid ordinal.
            log("got a convId " + convId + " " + convType);
            String preDraft = bundle.getString("imConvDraftMessage", null);
            boolean backSwitchesToLauncher = bundle.getBoolean("switchTaskOnBack", false);
            switchIMConvView(convId, false, MessageTypes.ImConversationType.values()[(int) convType], convParticipant, convTitle, msgID, backSwitchesToLauncher, false, preDraft);

        } else if (notifType == NotificationId.IM.ordinal() && convParticipant != null && !convParticipant.isEmpty()) {
            // No conversation id, but a participant: the conversation is opened by participant,
            // and xautoCreateDuologue decides whether a one-to-one may be created.
            boolean autoCreate = bundle.getBoolean("xautoCreateDuologue");
            String preDraft = bundle.getString("imConvDraftMessage", null);
            boolean backSwitchesToLauncher = bundle.getBoolean("switchTaskOnBack");
            switchIMConvView("", false, null, convParticipant, convTitle, msgID, backSwitchesToLauncher, autoCreate, preDraft);

        } else if (notifType == NotificationId.IM.ordinal()) {
            // There's been a new message, so switch to the IM recents page.
            if (navigationBar != null) {
                // The page switch is skipped if the navigation bar is not built yet.
                navigationBar.setPage(BottomNavigationBar.Page.RECENTS, true);
            }

        } else if (notifType == NotificationId.CALL_MISSED.ordinal()) {
            if (navigationBar != null) {
                navigationBar.setPage(BottomNavigationBar.Page.CALLS, true);
            }

        } else if (notifType == NotificationId.CONFERENCE.ordinal()) {
            if (navigationBar != null) {
                navigationBar.setPage(BottomNavigationBar.Page.MEETINGS, true);
            }

        } else if (notifType == NotificationId.PERMISSIONS_MIC.ordinal()) {
            if (navigationBar != null) {
                navigationBar.setPage(BottomNavigationBar.Page.CALLS, true);
            }
            // Once the user pressed the notification, we'll want to ask them for mic permissions
            log("Show permissions dialog after notification");
            // The actual mic prompt waits for the delayed check in onResume, which runs only once
            // phone state is provisioned.
            shouldShowPermissionsCheck = true;



        } else {
            logw("This notification looks wrong " + convId + " " + convType);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new extras are only stored here. onPostResume handles them, so the routing runs on a
        // resumed activity.
        super.onNewIntent(intent);
        newExtras = intent.getExtras();
        AttachmentCopier.clearPullFlowAttachments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        ActionBar bar = getSupportActionBar();
        if (bar!= null) {
            bar.setElevation(0);
        }
        // Built before any fragment. Its page callback can arrive before meetingsHeader is set,
        // which onSetPage guards against.
        navigationBar = new BottomNavigationBar(this, this);

        View fabHint = findViewById(R.id.main_fab_help);
        ClickDetectCoordinatorLayout coordLayout = findViewById(R.id.main_coord_layout);
        fabHandler = new MainFabButtonHandler(this, (FloatingActionButton) findViewById(R.id.main_fab), fabHint);
        coordLayout.setCallback(fabHandler);
        fabHandler.hide(); // originally hidden, the page selected event will show it

        Window w = getWindow(); // activity window
        // The action bar container is kept out of the window's enter and exit transitions.
        excludeFromTransitions(w, w.getDecorView().findViewById(R.id.action_bar_container));
        // A stored tab past the last page is clamped to the last index. With five pages, a stored
        // 7 gives index 4.
        int page = Math.min(BottomNavigationBar.Page.values().length - 1, Preferences.getSelectedTab(this));
        BottomNavigationBar.Page pageValue = BottomNavigationBar.Page.values()[page];

        actionBarFrame = findViewById(R.id.main_action_bar_frame);
        searchLayout = findViewById(R.id.main_layout_search);
        searchLayout.setOnClickListener(this);
        waitingForNetwork = findViewById(R.id.main_waiting_for_network);
        searchLayout.setVisibility(View.VISIBLE);
        waitingForNetwork.setVisibility(View.INVISIBLE);

        accountUpdater = ManageConferencesUpdater.getAccountUpdater(this);
        // A failure is shown only while the activity is started and not finishing. The account
        // updater's failure path requires the activity to be resumed.
        newConferenceUpdater = ManageConferencesUpdater.getAddConferenceUpdater(new ManageConferencesUpdater.Callback() {
            @Override
            public void onManageURL(String url) {
                if (url != null && !url.isEmpty()) {
                    linkToWebURL(url);
                } else {
                    log("Add conference URL is empty, ignoring (maybe offline)...");
                }
            }

            @Override
            public void onManageURLFailed(ECAPIResponse lastFailure) {

                if (isStarted() && !isFinishing()) {
                    showError(lastFailure, null);
                }
            }
        });

        dndNotice = findViewById(R.id.main_dnd_notice);
        dndNotice.setVisibility(View.GONE);
        dndIcon = findViewById(R.id.main_search_dnd_icon);
        dndIcon.setVisibility(View.GONE);
        dndIconOffline = findViewById(R.id.main_search_offline_dnd_icon);
        dndIconOffline.setVisibility(View.GONE);
        dndFrame = findViewById(R.id.main_search_dnd_frame);
        dndFrame.setOnClickListener(this);

        callBanner = findViewById(R.id.main_call_banner);
        callBannerText = findViewById(R.id.main_call_banner_text);
        callBannerTime = findViewById(R.id.main_call_banner_time);
        callBanner.setVisibility(View.GONE);
        callBanner.setOnClickListener(this);
        AttachmentCopier.clearPullFlowAttachments();

        omnisearchTextMarker = findViewById(R.id.main_search_text);
        omnisearchIcon = findViewById(R.id.main_search_icon);
        simpleTitle = findViewById(R.id.main_title);

        meetingsHeader = new MeetingsHeaderHandler(this);
        startMeetingLayout = findViewById(R.id.main_meetings_start_meeting);
        meetingsDatePickerFrame = findViewById(R.id.main_meetings_date_picker_frame);

        // Created before the fragment loop, so makePage can hand its date to a new future-meetings
        // fragment.
        meetingsDatePicker = new MeetingsDatePicker(meetingsDatePickerFrame, this);
        conversationsContextMenu = new ContextMenu(getWindow().getDecorView(), this, "conversations", new String[]{"unread", "archive", "unarchive", "mute", "unmute"});
        avatarChooser = new AttachmentChooser(this, this, savedInstanceState);
        // After the startup delay, the notice is enabled and the bar is re-evaluated at once
        // against the current state.
        getTempHandler().postDelayed(() -> {
            showWaitingForNetwork = true;
            showWaitingForNetwork();
        }, DELAY_SHOW_WAITING_FOR_NETWORK);

        // Add fragments for each page, or re-use ones that already exist.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // After recreation the fragment manager restores fragments under their page-name tags.
        // Reusing them avoids duplicate fragments in placeholder_main. Every fragment starts
        // hidden, and page selection shows one.
        for (BottomNavigationBar.Page p : BottomNavigationBar.Page.values()) {
            String tag = p.name();

            MainFragment frag = ((MainFragment) getSupportFragmentManager().findFragmentByTag(tag));
            if (frag != null) {
                // fragment exists from before. Use that instead of recreating a new fragment.
                fragments.put(p, frag);
                log("Found existing fragment " + frag + " for " + p);
            } else {
                // fragment doesn't exist, create a new one
                frag = makePage(p);
                log("Created fragment " + frag + " for " + p);
                fragments.put(p, frag);
                ft.add(R.id.placeholder_main, frag, tag);
            }
            ft.hide(frag);
        }
        ft.commit();

        // Called only after every page has a fragment in the map, which onSetPage requires for
        // both the old and the new page.
        navigationBar.setPage(pageValue, false);

        // The launch intent's extras are handled on a fresh start, and on recreation only when the
        // spent flag was not saved.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(xtraSpentIntent, false)) {
            Intent intent = getIntent();
            handleNotificationExtras(intent.getExtras());
        }
    }

    private void onMainDNDPressed() {
        // Opening DND resets the swipe state of the conversation lists, as the FAB does.
        forceTrackBackOfSwipes();
    }

    private void onMainPlusButtonPressed() {
        forceTrackBackOfSwipes();
    }

    private void forceTrackBackOfSwipes() {
        // Only the favourites and recents pages hold MainIMConversationsBase fragments. A missing
        // fragment is skipped.
        BottomNavigationBar.Page[] pagesToReset = new BottomNavigationBar.Page[] { BottomNavigationBar.Page.FAVORITES, BottomNavigationBar.Page.RECENTS };
        for (BottomNavigationBar.Page page : pagesToReset) {
            MainIMConversationsBase conv = (MainIMConversationsBase) fragments.get(page);
            if (conv != null) {
                conv.startTrackBack();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the launch intent as handled, so onCreate skips it after recreation.
        outState.putBoolean(xtraSpentIntent, true);
    }

    protected static void excludeFromTransitions(Window w, View view) {
        // Excludes the view from both the enter and the exit transition of the given window.
        w.getEnterTransition().excludeTarget(view, true);
        w.getExitTransition().excludeTarget(view, true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A sheet left open when the activity was last stopped is closed. The FAB is then shown
        // according to the current page's mode.
        closeBottomSheet();

        AttachmentCopier.clearPullFlowAttachments();
        fabHandler.show();
        showWaitingForNetwork();
        meetingsHeader.updateMeetingsHeaderSize();

        // Paired with the unsubscribe in onStop, so timer ticks update the banner only while the
        // activity is started.
        CallTimeTracker.getInstance().subscribe(this);
    }

    @Override protected void onResume() {
        super.onResume();

        // The permission check runs 100 ms after resume and re-checks that the activity is still
        // resumed. The flag stays set until phone state is provisioned, so an unprovisioned resume
        // leaves it pending.
        getTempHandler().postDelayed(() -> {
            if (!isActivityResumed()) return;

            if (shouldShowPermissionsCheck) {
                if (phoneState != null && phoneState.isProvisioned()) {
                    shouldShowPermissionsCheck = false;
                    if (!hasMicPermission()) {
                        showMicConfirmation(false, true);
                    }
                }
            }
        }, 100);

        if (meetingsDatePicker != null) {
            meetingsDatePicker.onResume();
        }

        // 210 days is 210 × 86,400,000 = 18,144,000,000 ms, which is larger than the int range.
        // The L suffix keeps the product in long.
        if (phoneState.shouldPromptForPlayStoreReview()) {
            // 210 days
            if (System.currentTimeMillis() - lastPromptForPlayStoreReview >= 210L * 24 * 60 * 60 * 1000) {
                log("In-App Review: Creating ReviewManager");
                ReviewManager reviewManager;
                reviewManager = ReviewManagerFactory.create(this);

                Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        log("In-App Review: Request for review flow succeeded");
                        ReviewInfo reviewInfo = task.getResult();
                        // The timestamp is set only when the review request succeeds. A failed
                        // request lets the next resume try again.
                        lastPromptForPlayStoreReview = System.currentTimeMillis();
                        Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                        flow.addOnCompleteListener(task2 -> log("In-App Review: Review flow completed"));
                        // Records that the external review prompt was shown, using the Ecapi app
                        // banner value for it.
                        ECAPIcommands.actionAnalyticsAppPromptShown(Ecapi.ECAPIAppBanner.EXTERNAL_REVIEW.getVal());
                    } else {
                        log("In-App Review: Request for review flow failed");
                    }
                });
            }
        }
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        // Handles extras stored by onNewIntent once per intent. The field is cleared so later
        // resumes do not replay them.
        if (newExtras != null) {
            handleNotificationExtras(newExtras);
            newExtras = null;
        }
    }

    @Override
    public void innerBackPressed() {
        // If the context menu consumed the back press on a conversation page, that page leaves
        // long-click mode and refreshes. In every other case the task moves to the background, so
        // the activity and its fragments stay alive.
        if (conversationsContextMenu.onBackPressed()) {
            if (navigationBar.getCurrentPage() == BottomNavigationBar.Page.RECENTS || navigationBar.getCurrentPage() == BottomNavigationBar.Page.FAVORITES) {
                final MainIMConversationsBase convFragment = (MainIMConversationsBase) fragments.get(navigationBar.getCurrentPage());
                if (convFragment != null) {
                    convFragment.setInLongClick(false);
                    convFragment.refreshView();
                }
                return;
            } else {
                moveTaskToBack(true);
                return;
            }
        }
        moveTaskToBack(true); // Todo only move activity back-ward if we're in that fragment history.
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (meetingsDatePicker != null) {
            meetingsDatePicker.onPause();
        }
    }

    @Override protected void onStop() {
        super.onStop();

        if (navigationBar != null) {
            // The current page's ordinal is saved here and read back by onCreate to restore the
            // tab.
            Preferences.setSelectedTab(this, navigationBar.getCurrentPage().ordinal());
        }

        // Stops call timer ticks, which onStart subscribed to.
        CallTimeTracker.getInstance().unsubscribe(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        if (meetingsDatePicker != null) {
            // The date bar is told the activity is being destroyed, after the base class teardown.
            meetingsDatePicker.onDestroy();
        }

        // debugging implementation of printing the memory usage
        debugPrintMemoryUsage("onDestroy");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        debugPrintMemoryUsage("MainView");
    }

    @Override
    public void onJoinConference(long id) {
        switchCallDialConference(id);
    }

    @Override
    public void onJoinConference(String conferenceDisplayNumber) {
        switchCallDialConferenceDN(conferenceDisplayNumber, false);
    }

    @Override
    public void onOpenWebURL(String url) {
        linkToWebURL(url);
    }

    @Override
    public void imConversationShow(String convID, MessageTypes.ImConversationType type, String titleHint, long optMsgID, boolean groupNotActive) {
        // An inactive group is only logged; the conversation still opens.
        if (groupNotActive) {
            log("Ignoring group not active, just opening conversation");
        }
        switchIMConvView(convID, false, type, null, titleHint, optMsgID);
    }

    @Override public void imConversationShowInfo(String convID) {
        switchContactDetail(null, convID, false, false);
    }

    @Override public void createConvContextMenu(ArrayList<String> visibleIdentifiers) {
        // While the menu is visible, a further request is ignored, so the identifiers it was
        // opened with stay in place.
        if (conversationsContextMenu.isVisible()) return;
        conversationsContextMenu.makeVisible(visibleIdentifiers);
    }

    @Override public void dismissConvContextMenu() {
        conversationsContextMenu.makeInvisible();
    }

    @Override
    public boolean isConvContextMenuVisible() {
        return conversationsContextMenu.isVisible();
    }

    @Override
    public void onConferences(int total) {
        if (navigationBar != null) {
            // Guarded because a fragment can report before onCreate has built the bar.
            navigationBar.hasConferences(total);
        }
    }

    @Override
    public void onManageURLError(ECAPIResponse lastFailure) {
        showError(lastFailure, null);
    }

    @Override
    public void onConferenceDetails(String conferenceUID, long conferenceOccurenceID, long conferenceID) {
        switchConferenceDetails(conferenceUID, conferenceOccurenceID, conferenceID);
    }

    @Override
    public void onConferenceDetails(String conferenceID, String conferenceDN) {
        switchConferenceDetails(conferenceID, conferenceDN);
    }

    @Override protected boolean supportsMOM() { return super.supportsMOM(); }

    @Override public void onAvatarData(AvatarData avatarData) { }

    @Override public void onNonEmptyConversationList() { }

    @Override public void onSelf(String selfConversationID) {
    }

    @Override public void onCalendarConnectPressed() {
        onCalendar(true);
    }

    @Override public void showCalendarBannerDialog() {
        DialogBuilder dialogBuilder = new DialogBuilder(this, "dismiss_calendar");
        dialogBuilder.setTitle(ApplicationBreeze2.getStr(R.string.meeting_connectCalendarSettingsTip_title));
        dialogBuilder.setMessage(ApplicationBreeze2.getStr(R.string.meeting_connectCalendarSettingsTip_description));
        dialogBuilder.setPositiveButton(R.string.dialog_ok, (dialog1, which) -> dialog1.dismiss());
        dialogBuilder.create().show();
    }

    @Override
    public void onCall(NumberWrap numberWrap, boolean voiceOnly) {
        switchCallDial(numberWrap, voiceOnly, false, false);
    }

    @Override public void onContactDetailFailure(ECAPIResponse lastFailure) {
        // This just means you clicked on your own record and received an error saying that you can't go into a 1-on-1 with yourself.
        log("Unable to create conversation with self");
    }

    @Override
    public void onAccountManagement() {
        accountUpdater.getManageURL();
    }

    @Override
    public void onManageURL(String url) {
        // Callback for accountUpdater. An empty or null URL is only logged.
        if (url != null && !url.isEmpty()) {
            linkToWebURL(url);
        } else {
            log("Account management URL is empty, ignoring (maybe offline)...");
        }
    }

    @Override
    public void onManageURLFailed(ECAPIResponse lastFailure) {
        // Errors from the account updater are shown only while resumed and not finishing.
        if (isActivityResumed() && !isFinishing()) {
            showError(lastFailure, null);
        }
    }

    @Override
    public void onSendFeedback() {
        sendFeedback();
    }

    @Override
    public void onSupport() {
        linkToSupport();
    }

    @Override
    public void onCalendar(boolean fromCalendarBanner) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromCalendarBanner", fromCalendarBanner);
        switchActivity(IECAPIListener.Choice.CONNECT_CALENDAR, bundle);
    }

    @Override
    public void onCallVoicemailChangeGreeting() {
        log("Calling voicemail to change greeting");
        switchCallDialVoicemailGreeting();
    }

    @Override
    public void onInviteGuest() {
        switchActivity(IECAPIListener.Choice.INVITE_GUEST);
    }

    @Override
    public void onShowPlan() {
        switchActivity(IECAPIListener.Choice.PLAN);
    }

    @Override
    public boolean onlyAllowJPEG() {
        // Avatars are limited to JPEG files.
        return true;
    }

    private boolean hasAvatar() {
        return AvatarRegistry.getInstance().hasAvatar(phoneState.account.avatar.target_id);
    }

    @Override
    public AttachmentChooser.ChooserType getAttachmentChooserType() {
        // The avatar registry decides whether the chooser offers to change an avatar or to set a
        // new one.
        if (hasAvatar()) {
            return AttachmentChooser.ChooserType.CHANGE_AVATAR;
        }

        return AttachmentChooser.ChooserType.NEW_AVATAR;
    }

    @Override
    public void onChooseFile(Uri uri, String mimeType, String userFilename, boolean deleteTempFile) {
        // The picked file goes to the crop screen, along with its temp-file flag.
        switchCropAvatar(uri, mimeType, userFilename, deleteTempFile, null, null);
    }

    @Override
    public void onShowSetAvatar() {
        avatarChooser.openAttachmentPullMenu(hasAvatar());
    }

    @Override
    public void deleteAvatar() {
        ECAPIcommands.actionAccountUnsetAvatar();
    }

    @Override
    public void onSpeedTest() {
        switchActivity(IECAPIListener.Choice.SPEED_TEST);
    }

    @Override
    public void onSetDND() {
        switchActivity(IECAPIListener.Choice.SET_DND);
    }

    @Override
    public void onAbout() {
        switchActivity(IECAPIListener.Choice.ABOUT);
    }

    @Override
    public void onShowWallpaper() {
        switchActivity(IECAPIListener.Choice.CHAT_WALLPAPER);
    }

    @Override
    public void onDebugOptions() {
        switchActivity(IECAPIListener.Choice.DEBUG_OPTIONS);
    }

    @Override public void onLogOut() {
        DialogBuilder dialogBuilder = new DialogBuilder(this, "logout_confirm");
        dialogBuilder.setTitle(ApplicationBreeze2.getStr(R.string.account_logOut_confirmation_title));
        dialogBuilder.setMessage(ApplicationBreeze2.getStr(R.string.account_logOut_confirmation_text));
        // Sign-out runs only from the confirmation's positive button. The negative button does
        // nothing beyond closing the dialog.
        dialogBuilder.setPositiveButton(ApplicationBreeze2.getStr(R.string.account_logOut), (dialogInterface, i) -> actionSignOut());
        dialogBuilder.setNegativeButton(ApplicationBreeze2.getStr(R.string.dialog_cancel), (dialogInterface, i) -> {});
        dialogBuilder.show();
    }

    @Override
    public void onClick(View v) {
        // Screen-level views are handled first. Any other id is passed to the visible conversation
        // fragment as a context menu item, and an id that fragment also rejects is logged as
        // unknown.
        logClick(v.getId());
        if (!handleClick(v.getId())) {
            MainIMConversationsBase convFragment = null;
            if (navigationBar.getCurrentPage() == BottomNavigationBar.Page.RECENTS) {
                convFragment = (MainIMConversationsBase) fragments.get(BottomNavigationBar.Page.RECENTS);
            } else if (navigationBar.getCurrentPage() == BottomNavigationBar.Page.FAVORITES) {
                convFragment = (MainIMConversationsBase) fragments.get(BottomNavigationBar.Page.FAVORITES);
            }
            if (convFragment != null) {
                if (!convFragment.onContextItemSelected(v.getId())) {
                    loge("I don't know view " + v);
                }
            }
        }
    }

    protected boolean handleClick(int viewID) {
        // Returns true when the id was handled here. onClick falls back to the context menu only
        // on false.
        if (viewID == R.id.main_layout_search) {
            if (wantSimpleTitleBar(navigationBar.getCurrentPage())) {
                log("Ignoring click on title bar");
                return true;
            }
            log("Omnisearch");
            closeBottomSheet();
            switchSearch(SearchView.SearchViewMode.OMNISEARCH);
            // Passing 0 and 0 removes the transition animation when moving to search.
            overridePendingTransition(0, 0);
            return true;
        } else if (viewID == R.id.main_search_dnd_frame || viewID == R.id.main_dnd_notice) {
            onMainDNDPressed();
            showDNDDialog();
            return true;
        } else if (viewID == R.id.meetings_schedule) {
            newConferenceUpdater.getManageURL();
            return true;
        } else if (viewID == R.id.meetings_join) {
            switchActivity(IECAPIListener.Choice.JOIN_CONFERENCE);
            return true;
        } else if (viewID == R.id.meetings_meetNow) {
            // With a call already joined, meet-now returns to it instead of starting a second
            // conference.
            if (phoneState.getAnyCall() != null) { // If there is a call joined already
                launchCall(this);
            } else { // start a new meeting
                ECAPICommands.get().actionConferenceMeetNow();
            }
            return true;
        } else if (viewID == R.id.main_call_banner) {
            launchCall(this);
            return true;
        }
        return false;
    }

    private void openBottomSheet(BottomSheetMode mode) {
        // An open sheet of the same mode is reused. A different mode closes the old sheet and
        // builds a new one: MAIN open and CALL requested gives a new CALL sheet.
        if ((bottomSheet == null) || (bottomSheet.mode != mode)) {
            if (bottomSheet != null) {
                closeBottomSheet();
            }
            bottomSheet = new MainBottomSheetDialog(this);
        }
        bottomSheet.setMode(mode);
        bottomSheet.show();
        // The FAB is hidden while a sheet is open. The close paths show it again.
        fabHandler.hide();
    }

    private void closeBottomSheet() {
        // Dialog.hide() does not fire the dismiss listener. The reference is therefore cleared and
        // the FAB restored here.
        if (bottomSheet != null) {
            bottomSheet.hide();
            bottomSheet = null;
        }
        fabHandler.show();
    }

    private boolean isBottomSheetOpen() {
        return bottomSheet != null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The open sheet's mode is recorded, then the sheet is cancelled and cleared, so that it
        // can be rebuilt with the layout for the new orientation.
        boolean sheetOpen = false;
        BottomSheetMode mode = null;
        if (bottomSheet != null) {
            sheetOpen = true;
            mode = bottomSheet.mode;
            bottomSheet.cancel();
            bottomSheet = null;
        }
        meetingsHeader.updateMeetingsHeaderSize();
        final boolean finalSheetOpen = sheetOpen;
        final BottomSheetMode finalMode = mode;
        // Reopen the sheet for the new configuration
        new Handler().post(() -> {
            // Posted so that the sheet is reopened after the current configuration change has been
            // processed, and only if one was open.
            if (finalSheetOpen) openBottomSheet(finalMode);
        });
    }

    //------------------------------------------------------------

    public static class DNDMainDialog extends DialogFragment implements View.OnClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No-title style, so the dialog shows only the inflated DND options.
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View res = inflater.inflate(R.layout.element_dnd_set_dialog, container, false);
            // Each Delay is linked to its text view by id and labelled with a duration string
            // built from its seconds.
            Delay[] delays = Delay.values();
            for (Delay d : delays) {
                TextView view = res.findViewById(d.id);
                view.setOnClickListener(this);
                view.setText(RecentData.getDurationString(d.seconds));
            }
            res.findViewById(R.id.account_dnd_dialog_until).setOnClickListener(this);
            TextView end = res.findViewById(R.id.account_dnd_dialog_end);
            // The end option appears only while DND is active on the hosting MainView.
            end.setVisibility(getParent().getDNDActive() ? View.VISIBLE : View.GONE);
            end.setOnClickListener(this);
            return res;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (getDialog() != null) {
                // Widens the dialog window to full width once the dialog exists.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        @Override
        public void onClick(View v) {
            Logger.get().logAction(this.getClass(), Logger.USER_ACTION.PRESSED, v.getId());
            if (v.getId() == R.id.account_dnd_dialog_until) {
                log("DND until...");
                dismiss();
                getParent().onSetDND();

            } else if (v.getId() == R.id.account_dnd_dialog_end) {
                log("Turn off DND");
                dismiss();
                getParent().disableDND();

            } else {
                // A tap that matches neither fixed option is checked against each Delay id. The
                // matching one sets DND for its length and closes the dialog.
                Delay[] delays = Delay.values();
                for (Delay d : delays) {
                    if (v.getId() == d.id) {
                        log("Setting DND for " + d.seconds + " seconds");
                        getParent().setDND(d.seconds);
                        dismiss();
                    }
                }
            }
        }
        private MainView getParent() {
            // Casts the host activity, so this dialog works only when shown by MainView.
            return (MainView) getActivity();
        }

        private void log(String message) {
            Logger.get().log(Log.DEBUG, this.getClass().getName(), message);
        }
    }

    /**
     * DND durations offered by the dialog, each tied to a button id. The constructor takes minutes
     * and stores seconds, so TWO_HOURS gives 120 × 60 = 7200.
     */
    enum Delay {
        THIRTY_MINUTES(R.id.account_dnd_dialog_30m, 30),
        ONE_HOUR(R.id.account_dnd_dialog_1h, 60),
        TWO_HOURS(R.id.account_dnd_dialog_2h, 60 * 2),
        EIGHT_HOURS(R.id.account_dnd_dialog_8h, 60 * 8);

        final int id;
        final long seconds;

        Delay(int id, int minutes) {
            this.id = id;
            this.seconds = minutes * 60;
        }
    }

    private void disableDND() {
        // Passes -1 where setDND passes an end time.
        SetDND.setDND(this, ECAPIcommands, -1, null, null);
    }

    private boolean getDNDActive() {
        return phoneState.account.dnd.enabled;
    }

    private void setDND(long seconds) {
        // End time in epoch millis: now plus seconds × 1000. Thirty minutes gives now + 1,800,000
        // ms, computed in long arithmetic.
        long timestamp = System.currentTimeMillis() + seconds * 1000;
        SetDND.setDND(this, ECAPIcommands, timestamp, null, null);
    }

    private void showDNDDialog() {
        // A new dialog fragment is created on every call and shown under the tag "main".
        new DNDMainDialog().show(getSupportFragmentManager(), "main");
    }

}
