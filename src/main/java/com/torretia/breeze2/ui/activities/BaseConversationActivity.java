/*
 * Shows one messaging conversation as an abstract activity that subclasses complete: it hosts the
 * message list fragment, a compose box with animated send and attach buttons, footers explaining
 * why sending is blocked, and two context menus for messages and attachments. A conversation ID
 * arrives through processBundle and is subscribed at once. Once the phone state reports the
 * conversation as known, updateStateInner asks cacheConvCommand for the detail. onCacheUpdated
 * then stores it and drives the fragment, the spinner, the footer, the menu and the member
 * updater, which reports back through onIMMembersUpdated. Drafts are saved by a delayed job and on
 * stop, and restored from the detail once per activity. Attachments are saved to shared storage on
 * a worker thread after a permission check.
 */
package com.torretia.breeze2.ui.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.config.WallpaperConfig;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIRespNotifications;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.IMConversationDetailData;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.data.IMMessageData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.ECAPINotificationHandler;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.notifications.aggregates.AttachmentUploadFailure;
import com.torretia.breeze2.ui.fragments.IMMembersScroller;
import com.torretia.breeze2.ui.fragments.IMMessagesScroller;
import com.torretia.breeze2.ui.fragments.MainIMSearchBase;
import com.torretia.breeze2.ui.helpers.AttachmentChooser;
import com.torretia.breeze2.ui.helpers.AttachmentCopier;
import com.torretia.breeze2.ui.helpers.ContextMenu;
import com.torretia.breeze2.ui.helpers.EditTextNoPaste;
import com.torretia.breeze2.ui.helpers.ForwardMessageHelper;
import com.torretia.breeze2.ui.helpers.IMMembersUpdater;
import com.torretia.breeze2.ui.helpers.RecentData;
import com.torretia.breeze2.ui.helpers.RecyclerViewScrollListener;
import com.torretia.breeze2.ui.helpers.ReplyContextLoader;
import com.torretia.breeze2.ui.helpers.ReplyDataParcelable;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;
import com.torretia.breeze2.ui.helpers.animation.HorizontalMarginAnimation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Activity that hosts IM conversations
 */
public abstract class BaseConversationActivity extends BaseInner implements
        ECAPIRespCache.OnECAPICacheListener<IMConversationDetail>,
        IMMessagesScroller.OnFragmentInteractionListener,
        View.OnClickListener, TextWatcher,
        ECAPINotificationHandler.AttachmentUploadForbiddenListener, WallpaperConfig.Callback,
        AttachmentChooser.AttachmentChooserCallback, ForwardMessageHelper.Callback,
        IMMembersUpdater.IMMembersUpdateListener {

    /**
     * Created in the constructor with this activity as listener; it fetches members per
     * conversation, reports through onIMMembersUpdated, answers getMemberData lookups and is
     * released in onDestroy.
     */
    private final IMMembersUpdater imMembersUpdater;
    /**
     * Registered in the constructor, so every makeRequest(convID) result arrives in onCacheUpdated
     * for the whole life of the activity; it is detached by cleanup in onDestroy.
     */
    private final ECAPIRespCache.CommandIMConversationDetail<IMConversationDetail> cacheConvCommand;

    // Maximum message length, in code points
    public static final int MAX_CODE_POINTS = 4000;

    static final String TEL_PREFIX = "tel:";

    /**
     * Permission string checked and requested by checkDownloadPermissions on every API level,
     * because the pre-29 save path registers its file with DownloadManager without showing a
     * notification.
     */
    static final String DOWNLOAD_WITHOUT_NOTIFICATION = "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION";

    /**
     * Compose box; text is read through getText(), which trims it, and both this TextWatcher and
     * the Enter-key listener from onCreate are attached to it.
     */
    private EditTextNoPaste editText;
    private TextView addedByPortrait;
    private TextView addedByLandscape;
    /**
     * Portrait and landscape variants of the pending-acceptance banner; handlePendingAcceptance
     * shows at most one of them, picked by the current orientation.
     */
    private View pendingAcceptanceViewPort;
    private View pendingAcceptanceViewLand;
    private ImageView attachButton;
    private View separator;
    private FrameLayout replyCancelButton;
    /**
     * Holds the message being replied to; isComposing() decides between a reply send and a plain
     * send, and supplies the reply index saved with drafts.
     */
    private ReplyContextLoader replyContextLoader;
    private TextView tooLongWarning;
    /**
     * Footer holding the compose row; its visibility is owned by ButtonSwitchAnimator, which hides
     * it until a detail with no disabled reason arrives.
     */
    private View footerView;
    private View sendBox;
    private TextView notActiveMemberText;
    private Button rejoinButton;
    private View notFederatedView;
    private View notTorreTiaView;
    private Button crossOrgInviteButton;
    private View unblockConvButtonLayout;
    private TextView notFederatedText;
    private View notActiveMemberView;
    private View spinner;

    // The spinner is held back for DELAYED_SPINNER_TIME after it is first requested
    private boolean setSpinnerTimeout;
    /**
     * Stays -1 until showSpinnerSoon first runs; shouldShowSpinner only applies the hold-back
     * window when this is above zero.
     */
    private long delayedSpinnerStartTime = -1;
    private static final int DELAYED_SPINNER_TIME = 500; // ms
    /**
     * Empty means no conversation: onSaveInstanceState then saves nothing, updateStateInner
     * returns early, and checkNoConvID rejects it unless allowNoConvID() says otherwise.
     */
    protected String convID = "";
    private Menu menu;
    private IMMessagesScroller IMMessagesScroller;
    /**
     * -1 means no jump is pending; it is only read from intent extras, never from saved state, and
     * the fragment resets it through clearJumpToMessageIndex once it has scrolled.
     */
    private long jumpToMessageId = -1;
    private IMMessagesScrollHandler messagesScrollHandler;
    /**
     * False until the box holds passed-in text, a restored draft or typed text; while false, each
     * onCacheUpdated tries restoreDraft, and once true, server drafts no longer overwrite the box.
     */
    private boolean hasInitialisedText;
    private boolean scheduledSaveDraftJob;
    /**
     * Text handed in through extras; onStart applies it once and nulls it, and onSaveInstanceState
     * writes it back only while it is still pending.
     */
    private String passedInMessageText;
    private ContextMenu fakeContextMenu;
    private ContextMenu attachmentMenu;
    private FrameLayout mainFrame;
    private ButtonSwitchAnimator buttonAnimator;
    private long lastKnownActivity;
    /**
     * Starts false, so the first detail showing an active member also differs from it; each flip
     * invalidates the options menu so the call item is rebuilt.
     */
    private boolean wasActiveMember;

    @Override
    protected boolean wantIgnoreConversation() {
        return true;
    }

    private Handler delayedAnimationHandler;
    /**
     * Null until the first onCacheUpdated; the predicates below give fixed answers until then, for
     * example canSend and isActiveMember answer true, isFederated answers false.
     */
    private IMConversationDetail imConversationDetail;

    private View parentLayout;
    /**
     * Becomes true the first time phone state knows convID and never returns to false; updateState
     * passes its previous value so the detail is requested exactly on that flip.
     */
    private boolean wasKnown;
    private MessageTypes.ImConversationType convType;
    // Title to show until the conversation detail arrives
    private String convHintTitle;
    private AttachmentChooser attachmentChooser;

    /**
     * The cache command and member updater exist before onCreate runs, so a detail or member reply
     * can never arrive without a registered listener.
     */
    public BaseConversationActivity() {
        super();
        cacheConvCommand = new ECAPIRespCache.CommandIMConversationDetail<>();
        cacheConvCommand.listenerRegister(this);
        imMembersUpdater = new IMMembersUpdater(this);
    }

    @Override
    public boolean onAttachmentUploadFailure(ECAPIRespNotifications.ECAPINotification notification,
                                             AttachmentUploadFailure.Failure reason) {
        // Failures for other conversations return false and produce no toast here; true signals
        // that this conversation showed the failure title for the given reason.
        if (!notification.attachment.conversation.conversation_id.equals(convID)) {
            return false;
        }
        log("Upload failed (" + reason + ") in this conversation");
        Toast.makeText(this, AttachmentUploadFailure.getTitle(reason, this), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Cancel an in-progress upload or download.
     *
     * @param dataIndex data index of the attachment to cancel
     * @param upload    true to cancel an upload, false to cancel a download
     */
    @Override
    public void cancelAttachment(long dataIndex, boolean upload) {
        // The flag picks the command: true cancels an upload in progress, false cancels a
        // download, both scoped to the current convID.
        if (upload) {
            ECAPIcommands.actionAttachmentUploadCancel(convID, dataIndex);
        } else
            ECAPIcommands.actionAttachmentDownloadCancel(convID, dataIndex);
    }

    /**
     * Request a download for this attachment.
     *
     * @param dataIndex data index of the attachment to download
     */
    @Override
    public void startAttachmentDownload(long dataIndex) {
        ECAPIcommands.actionAttachmentDownload(convID, dataIndex);
    }

    @Override
    public void showAttachmentFailureDialog(long dataIndex) {
        log("Show attachment failure dialog");

        // Populate dialog
        AttachmentFailureDialog dialog = new AttachmentFailureDialog(dataIndex, this);
        dialog.show();
    }

    /**
     * @return the index of the message we should jump to when layout is complete
     */
    @Override
    public long getJumpToMessageIndex() {
        return jumpToMessageId;
    }

    /**
     * Set to -1 to say a messages jump has been completed.
     */
    @Override
    public void clearJumpToMessageIndex() {
        jumpToMessageId = -1;
    }

    @Override
    public IMMemberData getMemberData(long memberIndex) {
        // Looks up the member in the updater's data for the current conversation; it can return
        // null while members are still being fetched.
        return imMembersUpdater.getMemberData(convID, memberIndex);
    }

    @Override
    public String getConvID() {
        return convID;
    }

    private Uri getContentURI(String attachmentPath) {
        // FileProvider.getUriForFile needs this authority to match a provider declared by the app
        // and the path to lie under one of its configured roots, otherwise it throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(this, "com.torretia.breeze2", new File(attachmentPath));

    }

    @Override
    public void innerBackPressed() {
        // A menu returns true when it consumed back by hiding itself; because of the
        // short-circuit, the attachment menu is only asked when the message menu did not consume
        // it.
        if (fakeContextMenu.onBackPressed() ||
                attachmentMenu.onBackPressed()) {
            if (IMMessagesScroller != null) {
                // The list is redrawn after a menu closes so any selection highlight is cleared.
                IMMessagesScroller.refreshView();
            }
            // Pressing back just hides it
        } else {
            // Only when neither menu was open does back reach the base class.
            super.innerBackPressed();
        }
    }

    /**
     * True scrolls toward the newest messages; it does nothing before the fragment exists.
     */
    private void handleClickJump(boolean down) {
        if (IMMessagesScroller == null) return;
        IMMessagesScroller.scrollRequest(down);
    }

    /**
     * Sends the trimmed text: blank input is ignored, and input over MAX_CODE_POINTS is ignored
     * while the text stays in the box, so the too-long warning remains visible.
     */
    private void handleClickFab() {
        if (editText == null) return;
        String text = getText();
        if (text.isEmpty()) return;

        // Check we can send it
        int numChars = text.codePointCount(0, text.length());
        if (numChars > MAX_CODE_POINTS) {
            // Not permitted
            return;
        }
        // Clearing first fires afterTextChanged synchronously, which sends typing=false and
        // schedules a draft save; stopSaveDraftJob at the end removes that scheduled save.
        editText.setText("");
        // A pending reply is sent with its message index and then cleared, so the next message is
        // a plain send.
        if (replyContextLoader.isComposing()) {
            ECAPIcommands.actionSendIMReply(convID, text, replyContextLoader.getMessageIndex());
            replyContextLoader.clear();
        } else {
            ECAPIcommands.actionSendIM(convID, text);
        }
        // The pending draft job is dropped; without this it could later store the empty box as a
        // cleared draft after the message has already gone.
        stopSaveDraftJob();
    }

    /**
     * These predicates read the latest detail; before it arrives they give fixed answers so the UI
     * can render: not pending, not admin, able to send and join, not federated.
     */
    private boolean isPendingAcceptance() {
        return imConversationDetail != null ? imConversationDetail.isPendingAcceptance() : false;
    }

    private boolean isAdmin() {
        // Admin requires a detail with conversation data, an active membership and the ADMIN
        // member flag; a member who left never counts as admin.
        return imConversationDetail != null && imConversationDetail.conversationData != null &&
                isActiveMember() &&
                imConversationDetail.conversationData.hasMemberFlag(MessageTypes.ImMemberFlags.ADMIN);
    }

    private boolean canSend() {
        return imConversationDetail != null ? imConversationDetail.isIMCapable() : true;
    }

    private boolean canJoin() {
        return imConversationDetail != null ? imConversationDetail.isJoinConversationCapable() : true;
    }

    private boolean isFederated() {
        return imConversationDetail != null && imConversationDetail.isFederated();
    }

    private boolean isMyOrgFederated() {
        return imConversationDetail != null && imConversationDetail.isMyOrgFederated();
    }

    private boolean isOtherOrgFederated() {
        return imConversationDetail != null && imConversationDetail.isOtherOrgFederated();
    }

    private boolean isAdminDisabledSend() {
        return imConversationDetail != null && imConversationDetail.isAdminDisabledSend();
    }

    protected boolean isActiveMember() {
        // A null detail counts as active, so the send box is not hidden during loading.
        return imConversationDetail == null ? true : imConversationDetail.conversationData.isActive;
    }

    protected boolean canShowInviteButton() {
        // Before the detail arrives both invite checks answer true; handleInviteButtonState only
        // runs from a detail, so these defaults are not seen there.
        return imConversationDetail == null ? true : imConversationDetail.showCrossOrgInvite();
    }

    protected boolean isInviteSent() {
        return imConversationDetail == null ? true : imConversationDetail.isCrossOrgInviteSent();
    }

    /**
     * Set the conversation ID and subscribe to it.
     *
     * @param convid
     */
    public void setConvId(String convid) {
        // Subscribing straight away matters because getConvDetail cannot request the detail until
        // phone state knows the subscribed conversation.
        convID = convid;
        subscriptionLock.subscribe(convid);
    }

    public void setConvId(String convid, MessageTypes.ImConversationType type) {
        convID = convid;
        // The type is recorded here as well; onCreateOptionsMenu switches on it, and
        // onIMMembersUpdated may later correct it from the detail.
        convType = type;
        subscriptionLock.subscribe(convid);
    }

    private ForwardMessageHelper forwardMessageHelper;

    /**
     * Called to set the convID when forwarding a message to a new location.
     *
     * @param convid  new conversation
     * @param srcConv conversation being forwarded from
     * @param index   message index being forwarded
     */
    public void setConvIdThenForward(String srcConv, String convid, long index) {
        // Used when the activity opens to forward a message; the helper is built with the source
        // conversation and index and is destroyed through messagesScrollHandler.onDestroy.
        convID = convid;
        subscriptionLock.subscribe(convid);
        forwardMessageHelper = new ForwardMessageHelper(this);
        forwardMessageHelper.setup(srcConv, convid, index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below assumes this layout, and each listener is wired here once per
        // activity instance.
        setContentView(R.layout.activity_immessages);

        parentLayout = findViewById(R.id.immessages_parent_layout);
        pendingAcceptanceViewPort = findViewById(R.id.immessages_external_group_banner_portrait);
        addedByPortrait = findViewById(R.id.external_group_banner_port_added_by);
        findViewById(R.id.external_group_banner_port_start).setOnClickListener(this);
        findViewById(R.id.external_group_banner_port_leave).setOnClickListener(this);
        pendingAcceptanceViewLand = findViewById(R.id.immessages_external_group_banner_landscape);
        addedByLandscape = findViewById(R.id.external_group_banner_land_added_by);
        findViewById(R.id.external_group_banner_land_start).setOnClickListener(this);
        findViewById(R.id.external_group_banner_land_leave).setOnClickListener(this);

        sendBox = findViewById(R.id.immessages_send_box);
        sendView = findViewById(R.id.immessages_send);
        sendView.setOnClickListener(this);
        attachButton = findViewById(R.id.immessages_attach);
        attachButton.setOnClickListener(this);
        // Both buttons are made visible here; ButtonSwitchAnimator later measures them and
        // collapses whichever one the current mode hides.
        attachButton.setVisibility(View.VISIBLE);
        separator = findViewById(R.id.immessages_separator);
        separator.setVisibility(View.VISIBLE);
        View replyContextView = findViewById(R.id.immessages_reply_target);
        replyContextLoader = new ReplyContextLoader(replyContextView);
        // The reply loader receives results for the attachment-post request, keyed by that
        // choice's ordinal.
        registerActivityResultCallback(IECAPIListener.Choice.ATTACHMENT_POST.ordinal(), replyContextLoader);
        replyCancelButton = findViewById(R.id.immessages_reply_cancel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            replyCancelButton.setTooltipText(ApplicationBreeze2.getStr(R.string.dialog_cancel));
        }
        editText = findViewById(R.id.immessages_edittext);
        editText.addTextChangedListener(this);
        sendView.setVisibility(View.VISIBLE);
        tooLongWarning = findViewById(R.id.immessages_send_too_long);
        // The warning starts hidden and is toggled by setTooLongWarning on every send-button
        // update.
        tooLongWarning.setVisibility(View.GONE);

        footerView = findViewById(R.id.immessages_send_footer);
        View scrollFade = findViewById(R.id.immessages_jump_buttons);
        findViewById(R.id.immessages_jump_down).setOnClickListener(this);
        View unreadFrame = findViewById(R.id.immessages_jump_unread_count_frame);
        TextView unreadText = findViewById(R.id.immessages_jump_unread_count_number);

        // footerView is passed as both the view to move and the view to measure, so the offsets
        // use the footer's own height.
        messagesScrollHandler = new IMMessagesScrollHandler(footerView, footerView, scrollFade,
                unreadFrame, unreadText);
        // The handler removes itself after its first layout callback, so it records the footer
        // height only once.
        parentLayout.addOnLayoutChangeListener(messagesScrollHandler);

        notActiveMemberView = findViewById(R.id.immessages_not_active_member);
        notActiveMemberText = findViewById(R.id.immessages_not_active_member_message);
        notFederatedView = findViewById(R.id.immessages_not_federated);
        notFederatedText = findViewById(R.id.immessages_not_federated_text);
        rejoinButton = findViewById(R.id.immessages_not_active_member_join);
        notTorreTiaView = findViewById(R.id.immessages_not_torretia);
        crossOrgInviteButton = findViewById(R.id.immessages_not_torretia_invite);
        notTorreTiaView.setVisibility(View.GONE);
        crossOrgInviteButton.setVisibility(View.GONE);
        unblockConvButtonLayout = findViewById(R.id.immessages_unblock_button_layout);
        unblockConvButtonLayout.setVisibility(View.GONE);
        spinner = findViewById(R.id.immessages_spinner);
        spinner.setVisibility(View.GONE);
        View toolbarBack = findViewById(R.id.immessages_toolbar_back);
        toolbarBack.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            toolbarBack.setTooltipText(ApplicationBreeze2.getStr(R.string.dialog_back));
        }

        View content = getWindow().getDecorView();

        // Option names for the two menus; createFakeContextMenu and createAttachmentMenu later
        // choose which of them are enabled.
        String fakeOptions[] = new String[]{"download", "reply", "forward", "copy"};
        fakeContextMenu = new ContextMenu(content, this, "text", fakeOptions);

        content = getWindow().getDecorView();
        String attachOptions[] = new String[]{"download", "reply", "forward", "share", "save"};

        attachmentMenu = new ContextMenu(content, this, "attachment", attachOptions);

        buttonAnimator = new ButtonSwitchAnimator();
        // The footer starts hidden; it only shows after a detail with reason NONE is followed by a
        // setMode call.
        buttonAnimator.onFooterInvisible();

        delayedAnimationHandler = new Handler();
        mainFrame = (FrameLayout) findViewById(R.id.immessages_main_frame);
        // Wallpaper changes are delivered to onWallpaperChange until onDestroy removes this
        // callback.
        WallpaperConfig.get().addCallback(this);

        // The chooser receives the saved state so a pick in progress can survive re-creation.
        attachmentChooser = new AttachmentChooser(this, this,
                savedInstanceState);

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Soft-keyboard and virtual-key events return false, so the on-screen Enter keeps
                // its normal editing behaviour and only a hardware keyboard sends.
                if ((event.getFlags() & (KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_VIRTUAL_HARD_KEY)) != 0) {
                    // Only recognise events from physical keys.
                    return false;
                }
                // Enter with no Shift modifier sends; Shift+Enter falls through to false and is
                // handled by the text field as usual.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && ((event.getModifiers() & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON)) == 0)) {
                    // Consuming ACTION_DOWN stops the field from inserting a newline, and sending
                    // only on ACTION_UP means one key press sends once.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) return true;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        Logger.get().logAction(getClass(), Logger.SIMPLE_USER_ACTION.PRESSED_KEY, "enter on text entry box");
                        handleClickFab();
                        return true;
                    }
                }

                return false;
            }
        });

        addFragments();
        setupPermissionsCallbacks();
        // Must follow addFragments, which assigns the fragment field; called earlier, the scroll
        // handler would keep a null callback.
        messagesScrollHandler.setCallback(IMMessagesScroller);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        // Runs the state check with oldKnown false, so a conversation that phone state already
        // knows has its detail requested straight away.
        updateStateInner(false);
    }

    @Override
    public void onWallpaperChange(Ecapi.ECAPIChatWallpaper msg) {

        // NONE clears the background and the other handled value tiles a drawable; any value not
        // listed leaves the background as it was.
        switch (msg) {
            case NONE:
                mainFrame.setBackground(null);
                break;
            case TORRETIA:
                setTiledBackground(mainFrame);
                break;
        }

    }

    private void setTiledBackground(FrameLayout mainFrame) {
        // The bitmap is decoded again on every wallpaper change and wrapped so it repeats in both
        // directions instead of stretching.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.torretia_grey);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        mainFrame.setBackground(drawable);
    }

    void addFragments() {
        // Display the fragment as the main content.
        IMMessagesScroller = new IMMessagesScroller();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the placeholder before adding the new list.
        fragmentTransaction.replace(R.id.placeholder_immessages, IMMessagesScroller);
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the cache command and member updater first stops late replies from reaching a
        // destroyed activity.
        cleanup(cacheConvCommand, this);
        imMembersUpdater.cleanup();
        parentLayout.removeOnLayoutChangeListener(messagesScrollHandler);
        messagesScrollHandler.onDestroy();
        // Nulled after onDestroy, so updateJumpButtonCount's null check skips late unread-count
        // updates.
        messagesScrollHandler = null;
        WallpaperConfig.get().removeCallback(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_immessages, menu);
        MenuItem item = menu.findItem(R.id.menu_action_call);
        // The call item stays hidden until both the conversation ID and its detail are known;
        // handleFooterView invalidates the menu when membership flips, which runs this again.
        if (convID == null || convID.isEmpty() || imConversationDetail == null) {
            // No conv id, don't display the icon at all.
            // Likewise, don't display if we don't know the state of the conversation yet.
            item.setVisible(false);
            return super.onCreateOptionsMenu(menu);
        } else {
            item.setVisible(true);

            // Groups and channels show a meeting item only while MEET_NOW is permitted; a duologue
            // keeps the plain call item; other types keep the menu's default icon and stay
            // visible.
            switch (convType) {
                case GROUP:
                case CHANNEL:
                    // For GROUP and CHANNEL show the Meet menu item.
                    item.setIcon(R.drawable.ic_white_custom_meeting);
                    item.setTitle(ApplicationBreeze2.getStr(R.string.messages_meetMenu_title));
                    // Only allow the menu item if meeting now is permitted.
                    item.setVisible(imConversationDetail != null &&
                            imConversationDetail.hasPermittedAction(MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_MEET_NOW));
                    break;
                case DUOLOGUE:
                    item.setVisible(true);
                    break;
            }
            // The menu is kept only once the detail is known, so handleIsAdmin returns early until
            // then.
            this.menu = menu;
            return super.onCreateOptionsMenu(menu);
        }
    }


    /**
     * Make a request for the conversation detail and messages.  Before we can do this we need to
     * subscribe to convID, but this may not be known so wait for updateState as well.
     */
    private void getConvDetail() {
        log("getConvDetail");
        // Subscribes and schedules the spinner in every case; when phone state does not know the
        // conversation yet, nothing is requested, and updateState calls back here once wasKnown
        // flips.
        boolean isKnown = phoneState.isIMConversationKnown(convID);
        subscriptionLock.subscribe(convID);
        showSpinnerSoon();
        if (isKnown) {
            // Members and detail are requested together; onIMMembersUpdated only accepts a full
            // member list once the detail is available for comparison.
            imMembersUpdater.refresh(convID);
            cacheConvCommand.makeRequest(convID);
        } else {
            log("Waiting for subscription");
        }
    }

    /**
     * @param isSaved false if we're loading once-only data from extras
     * @param bundle
     * @return false if did not process bundle correctly
     */
    protected boolean processBundle(Bundle bundle, boolean isSaved) {
        log("Trying to load from bundle(saved=" + "\"" + isSaved + "\"" + "" + "):\n" +
                Logger.dumpBundleRedacted(bundle));
        // Returning false tells the caller the bundle was not usable; a saved bundle with an empty
        // xconvID means nothing was saved, so the intent extras should be tried next.
        if (bundle == null) return false;
        String tmpID = bundle.getString("xconvID", "");
        if (isSaved && tmpID.isEmpty()) {
            log("No saved data, trying the intent extras instead...");
            return false;
        }
        String sourceConvID = bundle.getString(xtraSrcConvId, "");
        long sourceIndex = bundle.getLong(xtraSrcIndex, -1);
        // Forwarding needs both a source conversation and a non-negative index; for example source
        // "abc" with index 7 forwards, while the default index -1 opens the conversation normally.
        boolean forwarding = !sourceConvID.isEmpty() && sourceIndex > -1;

        if (forwarding) setConvIdThenForward(sourceConvID, tmpID, sourceIndex);
        else setConvId(tmpID);

        // Subclass and type data are read before the ID check, so the check sees any convID change
        // made there.
        innerProcessBundle(bundle, isSaved);
        if (!checkNoConvID(bundle)) {
            return false;
        }

        // The detail is only requested once the bundle has produced an acceptable conversation ID.
        getConvDetail();
        return true;
    }

    /**
     * @param bundle unused
     * @return false if there is no conversation ID and none is allowed
     */
    protected boolean checkNoConvID(Bundle bundle) {
        if (convID.isEmpty() && !allowNoConvID()) {
            log("No conversation ID");
            return false;
        }
        return true;
    }

    protected void innerProcessBundle(Bundle bundle, boolean isSaved) {
        // The type travels as an enum ordinal, so writer and reader must use the same enum order;
        // a missing key reads 0 and gives the first type, and an ordinal out of range throws.
        int convTypeId = bundle.getInt(xtraConvType);
        convType = MessageTypes.ImConversationType.values()[convTypeId];
        convHintTitle = bundle.getString(xtraConvTitleHint, null);
        // Saved state never carries a jump, so a re-created activity does not scroll to the same
        // message again.
        if (!isSaved) jumpToMessageId = bundle.getLong(xtraJumpToMessageId);
        passedInMessageText = bundle.getString(xtraMessage);
        log("Conversation " + convID + " type " + convType);
    }

    protected boolean processBundleNoConvID() {
        log("No conversation ID");
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no conversation nothing extra is saved, so on restore processBundle sees an empty
        // xconvID and falls back to the intent extras.
        if (convID.isEmpty()) {
            log("Saving instance state but no conversation ID, will recreate");
            return;
        }
        // Save conversation ID and type
        outState.putInt(xtraConvType, convType.ordinal());
        outState.putString("xconvID", convID);
        // Also add the conv name for the to-be-created title bar.
        // Prefer the IMConvDetail title if already available.
        outState.putString(xtraConvTitleHint, imConversationDetail != null ? imConversationDetail.title : convHintTitle);
        if (passedInMessageText != null) {
            outState.putString(xtraMessage, passedInMessageText);
        }
    }

    @Override
    public void updateState(StateDecorator newData) {
        super.updateState(newData);
        // The old value is captured before the flip so updateStateInner sees false on the update
        // where the conversation first becomes known, and requests the detail then.
        boolean oldKnown = wasKnown;
        if (!convID.isEmpty()) {
            if (phoneState.isIMConversationKnown(convID)) {
                // When we flip this we get the initial conversation detail
                wasKnown = true;
            }
        }

        updateStateInner(oldKnown);
    }

    protected void updateStateInner(boolean oldKnown) {
        updateSpinner();
        // The spinner is re-evaluated on every state update, even without a conversation ID.
        if (convID.isEmpty()) return;
        long seq = phoneState.getIMConversationChangeSeq(convID);
        // -1 from phone state means it has no record of the conversation yet, so nothing can be
        // requested.
        if (seq == -1) {
            log("Conversation " + convID + " not known yet");
            return;
        }
        if (!oldKnown) {
            getConvDetail();
        } else if (imConversationDetail == null || seq > imConversationDetail.change_seq) {
            log("Refresh conversation in updateState (" + (imConversationDetail != null ? imConversationDetail.change_seq : -1) + " -> " + seq + ")");
            imMembersUpdater.refresh(convID);
            cacheConvCommand.makeRequest(convID);
        }
    }

    private boolean saveToDeviceNeedWriteStorage;
    private boolean saveToDeviceNeedDownloadWithoutNotification;
    private SaveAttachment pendingSaveAttachment;

    private void restoreDraft(IMConversationDetail conv) {
        String suffix = "";
        // A null argument means restore from the stored detail; the suffix only marks in the logs
        // that the call came from onCacheUpdated.
        if (conv == null) {
            conv = imConversationDetail;
        } else suffix = " in onCacheUpdated()";

        IMConversationDetailData convDecor = new IMConversationDetailData(conv);
        // Restore the reply but first check we know about the message
        if (convDecor.isDraftReply()) {
            // When the message list returns null for the draft reply's origin, the server draft is
            // cleared and the method returns without setting hasInitialisedText, so the next
            // detail update tries again.
            if (IMMessagesScroller.getMemberData(convDecor.getDraftReplyOrigin()) == null) {
                // Draft reply to an unknown message; clear it server side
                ECAPIcommands.actionIMClearDraft(convID);
                return;
            }
            log("Restoring reply context" + suffix);
            replyContextLoader.loadReplyDraft(convDecor, IMMessagesScroller.getMemberData(convDecor.getDraftReplyOrigin()));
        }
        // Draft text is applied only to an empty box, so anything already typed or passed in is
        // never overwritten.
        if (!convDecor.getDraftMessage().isEmpty() && editText.getText().length() == 0) {
            log("Restoring text" + suffix);
            editText.setText(convDecor.getDraftMessage());
            editText.requestFocus();
            hackShowKeyboard();
        }
        // Set even when there was no draft, so later detail updates stop trying to restore.
        hasInitialisedText = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register listeners for "attachment upload not allowed" messages
        ECAPINotificationHandler.setAttachmentUploadForbiddenListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Unconditionally hide the keyboard on resume
        hideKeyboard();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without valid phone state, neither passed-in text nor draft handling runs.
        if (phoneState == null || !phoneState.isValid()) return;

        // Restore text
        if (passedInMessageText != null) {
            log("Setting message text from passed in content");
            editText.setText(passedInMessageText);
            hasInitialisedText = true;
            passedInMessageText = null;
            scheduleSaveDraftJob();
            editText.requestFocus();
            hackShowKeyboard();
        } else if (editText.getText().toString().isEmpty()) {
            log("Waiting to initialise text");
            hasInitialisedText = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Re-run on rotation so the banner matching the new orientation is shown.
        handlePendingAcceptance(isPendingAcceptance());
    }

    protected MessageTypes.ImConversationType getConvType() {
        return convType;
    }

    protected boolean convPermittedAction(MessageTypes.IM_PERMITTED_ACTION action) {
        return this.imConversationDetail != null && this.imConversationDetail.hasPermittedAction(action);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ECAPINotificationHandler.clearAttachmentUploadForbiddenListener(this);

        // Ensure we clear the "user is typing" notification from members
        ECAPIcommands.actionIMSetTyping(convID, false);

        // Hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        hideKeyboard();
    }

    @Override
    protected View getKeyboardView() {
        return editText;
    }

    private void stopSaveDraftJob() {
        // removeCallbacks drops every pending post of this one Runnable from the temp handler.
        scheduledSaveDraftJob = false;
        getTempHandler().removeCallbacks(saveDraftJob);
    }

    private void scheduleSaveDraftJob() {
        if (scheduledSaveDraftJob) {
            return;
        }

        log("Scheduling save text job");
        // Each call posts saveDraftJob SAVE_TEXT_DELAY ms ahead on the temp handler;
        // stopSaveDraftJob removes any that are still pending.
        getTempHandler().postDelayed(saveDraftJob, SAVE_TEXT_DELAY);
    }

    static final int SAVE_TEXT_DELAY = 5000;
    final private Runnable saveDraftJob = new Runnable() {
        @Override
        public void run() {
            // A job that fires while the activity is paused or finishing does nothing; onStop
            // saves the draft anyway.
            if (!isActivityResumed()) return;
            if (isFinishing()) return;

            scheduledSaveDraftJob = false;
            saveDraft();
        }
    };

    private void saveDraft() {
        // Empty text clears the server draft instead of saving an empty one; otherwise the draft
        // carries the reply index, or -1 when no reply is being composed.
        if (editText == null) return;
        if (convID == null || convID.isEmpty()) return;
        log("Saving text");
        String enteredText = editText.getText().toString();
        if (enteredText.isEmpty()) {
            ECAPIcommands.actionIMClearDraft(convID);
        } else {
            long replyIndex = replyContextLoader.isComposing() ? replyContextLoader.getMessageIndex() : -1;
            ECAPIcommands.actionIMSaveDraft(convID, enteredText, null, replyIndex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any pending delayed save is removed, then the draft is saved right away, so leaving the
        // screen always stores the current text.
        stopSaveDraftJob();
        // Always save the draft on stop
        saveDraft();
    }

    protected String getConvTitle() {
        return imConversationDetail != null ? imConversationDetail.title : null;
    }

    /**
     * @param newData
     * @return true when the full member list has been handled
     */
    @Override
    public boolean onIMMembersUpdated(IMMembers newData) {
        log("onIMMembersUpdated");
        // False is returned until both the detail and a complete list exist; with member_count 10
        // and 8 members received, the list is incomplete and rejected.
        if (imConversationDetail != null && newData != null) {
            if (newData.data.size() < imConversationDetail.member_count) {
                // Incomplete member list
                return false;
            }
        } else {
            return false;
        }

        // The detail is treated as the authority on type; subclasses react to a change through
        // onConvTypeChanged.
        if (imConversationDetail.conversationData.convType != convType) {
            log("Conversation type changed from " + convType + " to " + imConversationDetail.conversationData.convType);
            convType = imConversationDetail.conversationData.convType;
            onConvTypeChanged();
        }
        // The fragment only receives members while the activity is started.
        if (IMMessagesScroller != null && isStarted()) {

            IMMessagesScroller.onMembersUpdated(imConversationDetail, newData);
        }
        return true;
    }

    protected void onConvTypeChanged() {
    }

    protected boolean isMeetingDuologue() {
        return imConversationDetail != null && imConversationDetail.isMeetingDuologue();
    }

    @Override
    public void onCacheUpdated(IMConversationDetail conversationDetail) {
        // An update without conversation data is logged and ignored, leaving the previous detail
        // in place.
        if (conversationDetail == null || conversationDetail.conversationData == null) {
            loge("got null data for convID! " + convID);
            return;
        }
        log("IMConversationDetail: " + conversationDetail +
                " local_start: " + conversationDetail.conversationData.ecapiData.start + " " +
                (conversationDetail.conversationData.ecapiData.conference != null ?
                        conversationDetail.conversationData.ecapiData.conference.dn : ""));
        // The fragment is updated first, and the draft is restored from the incoming detail before
        // it replaces the stored one.
        if (IMMessagesScroller != null)
            IMMessagesScroller.onConversationUpdate(conversationDetail);
        if (editText != null && !hasInitialisedText) restoreDraft(conversationDetail);

        this.imConversationDetail = conversationDetail;
        // The spinner is re-checked now that a detail exists; it stays up while the message range
        // is still empty.
        updateSpinner();

        lastKnownActivity = this.imConversationDetail.last_activity;

        // Update the footer depending on why the conversation is disabled, if it is.
        Ecapi.ECAPIConversationDisabledReason reason = conversationDetail.getDisabledReason();
        // The footer is rebuilt from the disabled reason on every update, so a conversation that
        // becomes writable again gets its send box back.
        handleFooterView(reason);
        handleIsAdmin(isAdmin());

        // The member updater gets the detail only after it has been stored, since
        // onIMMembersUpdated compares against imConversationDetail.
        imMembersUpdater.onConversationDetail(conversationDetail);
        // Runs last because the attach button depends on the permitted actions of the new detail.
        setSendViewVisibility();
    }

    @Override
    public RecyclerViewScrollListener.IScroll getScrollListener() {
        return messagesScrollHandler;
    }

    @Override
    public void onMessageClick(long dataIndex) {
        // Tapping a message while typing removes focus and hides the keyboard.
        if (editText != null && editText.hasFocus()) {
            editText.clearFocus();
            hideKeyboard();
        }
    }

    @Override
    public void requestMember(long memberIndex) {
        imMembersUpdater.requestMember(convID, memberIndex);
    }

    @Override
    public void onMemberDetail(long memberIndex) {
        // Missing member data or member record is only logged; the contact screen opens only when
        // the member's user_uid is available.
        if (imMembersUpdater == null) return;
        IMMemberData memberData = imMembersUpdater.getMemberData(convID, memberIndex);
        if (memberData == null) {
            logw("Couldn't find member with index " + memberIndex + "  in convID " + convID);
            return;
        }
        if (memberData.ecapiData == null) {
            logw("null ecapi Data for member with index " + memberIndex + "  in convID " + convID);
            return;
        }
        switchContactDetail(memberData.ecapiData.user_uid, "", false, false);
    }

    @Override
    public void onClick(View v) {
        logClick(v.getId());
        // Clicks that handleClick does not claim are offered to the fragment's context-menu
        // handling, which redraws the list when it consumes one; anything left is logged as
        // unknown.
        if (handleClick(v.getId())) return;
        if (IMMessagesScroller != null && IMMessagesScroller.onContextItemSelected(v.getId())) {
            IMMessagesScroller.refreshView();
            return;
        }
        loge("I don't know view " + v);
    }

    /**
     * Returns true when it consumed the click; the method is protected so subclasses can add their
     * own view IDs before falling back to it.
     */
    protected boolean handleClick(int viewID) {
        if (viewID == R.id.immessages_jump_down) {
            handleClickJump(true);
            return true;
        }
        if (viewID == R.id.immessages_send) {
            handleClickFab();
            return true;
        }
        if (viewID == R.id.immessages_not_active_member_join) {
            ECAPIcommands.requestIMJoinConversation(convID, SimpleECAPIResponseHandler.nullResponseHandler);
            return true;
        }
        if (viewID == R.id.immessages_not_torretia_invite) {
            ECAPIcommands.actionIMDuologueInvite(convID);
            return true;
        }
        if (viewID == R.id.immessages_unblock_button) {
            ECAPIcommands.actionIMUnblockConversation(convID);
            return true;
        }
        if (viewID == R.id.immessages_attach) {
            hideKeyboard();
            // Devices with any camera get the pull-up chooser, which can include capture; others
            // go straight to picking a file.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                attachmentChooser.openAttachmentPullMenu(false);
            } else {
                attachmentChooser.pullAttachmentFile();
            }
            return true;
        }
        if (viewID == R.id.immessages_call_banner) {
            launchCall(this);
            return true;
        }
        if (viewID == R.id.immessages_toolbar_back) {
            onBackPressed();
            return true;
        }
        if (viewID == R.id.immessages_reply_cancel) {
            replyContextLoader.clear();
            return true;
        }
        // Both orientation variants of the banner share the same accept and reject commands.
        if (viewID == R.id.external_group_banner_port_start || viewID == R.id.external_group_banner_land_start) {
            ECAPIcommands.actionIMAcceptAddition(convID);
            return true;
        }
        if (viewID == R.id.external_group_banner_port_leave || viewID == R.id.external_group_banner_land_leave) {
            ECAPIcommands.actionIMRejectAddition(convID);
            return true;
        }
        return false;
    }

    private void handleIsAdmin(boolean newIsAdmin) {
        if (menu == null) {
            return;
        }
        if (convType == MessageTypes.ImConversationType.DUOLOGUE) {

        }
    }

    private void handleFooterView(Ecapi.ECAPIConversationDisabledReason reason) {
        if (notActiveMemberView == null) {
            return;
        }

        // Re-checked on every update so the call item can appear or disappear when membership
        // changes.
        if (isActiveMember() != wasActiveMember) {
            wasActiveMember = isActiveMember();
            invalidateOptionsMenu();
        }

        // Every branch starts from the same baseline, so views from the previous reason never
        // linger.
        setSendBoxDefaults();
        log("handleFooterView(), conversation disabled reason = " + reason.name());
        switch (reason) {
            // NONE only marks the footer as about to show; the next setMode, which onCacheUpdated
            // triggers through setSendViewVisibility, makes it visible and snaps the buttons.
            case NONE:
                buttonAnimator.onFooterVisible();
                break;
            case INVITEABLE:
                buttonAnimator.onFooterInvisible();
                handleInviteButtonState();
                break;
            case PENDING_GROUP_ACCEPTANCE:
                // The pending banner hides the send box itself, and the footer visibility is left
                // unchanged here.
                handlePendingAcceptance(true);
                break;
            case UNFEDERATED:
                buttonAnimator.onFooterInvisible();
                handleFederationMessages();
                break;
            case MESSAGING_DISABLED:
                buttonAnimator.onFooterInvisible();
                handleMessagingDisabled();
                break;
            case INACTIVE:
                buttonAnimator.onFooterInvisible();
                handleNotActiveMember();
                break;
            case YOU_BLOCKED_THEM:
                // With the per-user blocking capability on, an unblock button replaces the footer;
                // with it off, control falls through to default and only the send box is hidden.
                if (phoneState.endpoint.capabilities.enable_block_individual_user_ims_v1) {
                    buttonAnimator.onFooterInvisible();
                    unblockConvButtonLayout.setVisibility(View.VISIBLE);
                    break;
                }
            default:
                sendBox.setVisibility(View.GONE);
        }
    }

    private void setSendBoxDefaults() {
        // Reset the footer views to their defaults
        sendBox.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);
        notActiveMemberView.setVisibility(View.GONE);
        rejoinButton.setVisibility(View.GONE);
        notFederatedView.setVisibility(View.GONE);
        notTorreTiaView.setVisibility(View.GONE);
        crossOrgInviteButton.setVisibility(View.GONE);
        unblockConvButtonLayout.setVisibility(View.GONE);
        pendingAcceptanceViewLand.setVisibility(View.GONE);
        pendingAcceptanceViewPort.setVisibility(View.GONE);
    }

    private void handleInviteButtonState() {
        notTorreTiaView.setVisibility(View.VISIBLE);
        // The explanation shows in any case, but the invite button only appears when the cross-org
        // invite capability is enabled.
        if (!phoneState.endpoint.capabilities.enable_cross_org_invites_v1) {
            // Flag not turned on, so no invites available
            crossOrgInviteButton.setVisibility(View.GONE);
            return;
        }

        crossOrgInviteButton.setVisibility(View.VISIBLE);

        // A sent invite turns the button into an inert grey label that cannot be clicked or
        // focused; otherwise it is shown as the active invite button.
        if (isInviteSent()) {
            crossOrgInviteButton.setText(R.string.messages_inviteSent_description);
            crossOrgInviteButton.setTextColor(getColor(R.color.black_26));
            crossOrgInviteButton.setBackgroundColor(getColor(R.color.black_12));
            crossOrgInviteButton.setElevation(0f);
            crossOrgInviteButton.setClickable(false);
            crossOrgInviteButton.setFocusable(false);
        } else {
            crossOrgInviteButton.setText(R.string.messages_invite_button);
            crossOrgInviteButton.setTextColor(getColor(R.color.opaque_bright_white));
            crossOrgInviteButton.setBackgroundColor(getColor(R.color.starleafblue));
            crossOrgInviteButton.setClickable(true);
            crossOrgInviteButton.setFocusable(true);
        }
    }

    private void handlePendingAcceptance(boolean isPendingAcceptance) {
        // False hides both banners and leaves the send box alone.
        if (!isPendingAcceptance) {
            pendingAcceptanceViewPort.setVisibility(View.GONE);
            pendingAcceptanceViewLand.setVisibility(View.GONE);
            return;
        }

        sendBox.setVisibility(View.GONE);

        String addedByString = null;
        // An added_by_index of -1 means no adder is known; the adder line only appears when that
        // member has both a non-empty name and email, otherwise it is hidden.
        if (imConversationDetail.self.added_by_index != -1) {
            IMMemberData addedByMember = getMemberData(imConversationDetail.self.added_by_index);
            boolean addedByMemberFound = ((addedByMember != null) &&
                    addedByMember.ecapiData != null &&
                    !addedByMember.ecapiData.name.isEmpty() &&
                    !addedByMember.ecapiData.email.isEmpty());

            if (addedByMemberFound) {
                addedByString = ApplicationBreeze2.getStr(
                        R.string.group_addedToExternalWarning_originator_description,
                        addedByMember.ecapiData.name,
                        addedByMember.ecapiData.email);
            }
        }

        int orientation = getResources().getConfiguration().orientation;
        // Portrait shows the portrait banner; every other orientation value uses the landscape
        // banner.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pendingAcceptanceViewPort.setVisibility(View.VISIBLE);
            if (addedByString != null) {
                addedByPortrait.setText(addedByString);
                addedByPortrait.setVisibility(View.VISIBLE);
            } else {
                addedByPortrait.setVisibility(View.GONE);
            }
            pendingAcceptanceViewLand.setVisibility(View.GONE);
        } else {
            pendingAcceptanceViewPort.setVisibility(View.GONE);
            pendingAcceptanceViewLand.setVisibility(View.VISIBLE);
            if (addedByString != null) {
                addedByLandscape.setText(addedByString);
                addedByLandscape.setVisibility(View.VISIBLE);
            } else {
                addedByLandscape.setVisibility(View.GONE);
            }
        }
    }

    private void handleFederationMessages() {
        notFederatedView.setVisibility(View.VISIBLE);

        // A duologue always gets the remote-user text; for groups a revoked own-org federation is
        // reported before the other organisation's.
        if (getConvType() == MessageTypes.ImConversationType.DUOLOGUE) {
            notFederatedText.setText(R.string.messages_remoteUser_noMessaging);
            return;
        }

        if (!isMyOrgFederated()) {
            notFederatedText.setText(R.string.group_accessToExternalGroupsRevoked_description);
        } else if (!isOtherOrgFederated()) {
            // The host organisation's name is inserted when present; a null or empty name uses the
            // variant without it.
            if (imConversationDetail.host_org_name != null && !imConversationDetail.host_org_name.isEmpty()) {
                String desc = ApplicationBreeze2.getStr(R.string.group_accessToGroupForExternalMembersRevoked_description, imConversationDetail.host_org_name);
                notFederatedText.setText(desc);
            } else {
                notFederatedText.setText(R.string.group_accessToGroupForExternalMembersRevoked_noOrgName_description);
            }
        }
    }

    private void handleMessagingDisabled() {
        notActiveMemberView.setVisibility(View.VISIBLE);
        notActiveMemberText.setVisibility(View.VISIBLE);

        // Guest organisations get a different reason text than other accounts.
        if (phoneState.account.org.guest) {
            notActiveMemberText.setText(ApplicationBreeze2.getStr(R.string.messages_messagingDisabled_domainBlacklisted_text));
        } else {
            notActiveMemberText.setText(ApplicationBreeze2.getStr(R.string.messages_messagingDisabled_text));
        }
    }

    private void handleNotActiveMember() {
        boolean isPublic = imConversationDetail.hasFlag(MessageTypes.ImConversationFlags.PUBLIC);
        boolean canJoin = canJoin();
        log("Not an active member, public = " + isPublic + "; canJoin = " + canJoin);

        // Are we now able to rejoin?
        if (isPublic && canJoin) {
            notActiveMemberText.setVisibility(View.GONE);
            rejoinButton.setVisibility(View.VISIBLE);
            rejoinButton.setText(ApplicationBreeze2.getStr(R.string.messages_rejoin_button));
        } else {
            notActiveMemberText.setVisibility(View.VISIBLE);
            rejoinButton.setVisibility(View.GONE);
            if (imConversationDetail.hosted_in_another_org) {
                notActiveMemberText.setText(ApplicationBreeze2.getStr(R.string.messages_rejoin_external_group));
            } else {
                notActiveMemberText.setText(ApplicationBreeze2.getStr(R.string.messages_rejoin_private_group));
            }
        }
        notActiveMemberView.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        log("Text changed");
        // Typing is reported from the raw length, so spaces alone count as typing even though
        // getText() would treat them as blank.
        ECAPIcommands.actionIMSetTyping(convID, s.length() > 0);

        // Get rid of animation glitch by delaying it
        delayedAnimationHandler.removeCallbacksAndMessages(null);
        delayedAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSendViewVisibility();
            }
        }, ANTI_BOUNCE_DELAY);
        scheduleSaveDraftJob();
        // Becomes true as soon as any non-blank text appears and then stays true, so a later
        // server draft will not replace what the user typed.
        if (hasInitialisedText || getText().isEmpty() == false) hasInitialisedText = true;
    }

    /**
     * 100 ms delay used by afterTextChanged before re-checking which footer button to show.
     */
    public static final int ANTI_BOUNCE_DELAY = 100;
    /**
     * Assigned in onCreate; ButtonSwitchAnimator measures it and animates its width, alpha and
     * margins.
     */
    private View sendView;

    private void setSendViewVisibility() {
        final String str = getText();
        // Non-blank text always shows send; blank text shows attach when uploads are permitted,
        // otherwise neither button, and text of only spaces counts as blank.
        boolean normallyVisible = !str.isEmpty();
        ButtonSwitchAnimatorMode displayed = canUploadAttachments() ?
                (normallyVisible ? ButtonSwitchAnimatorMode.SEND_VISIBLE : ButtonSwitchAnimatorMode.ATTACH_VISIBLE) :
                (normallyVisible ? ButtonSwitchAnimatorMode.SEND_VISIBLE : ButtonSwitchAnimatorMode.NONE_VISIBLE);
        buttonAnimator.setMode(displayed);
        // The length warning is refreshed with the same trimmed text as the button choice.
        setTooLongWarning(getText(), tooLongWarning);
    }

    private boolean canUploadAttachments() {
        // Uploading needs the ATTACHMENT_UPLOAD permitted action in the current detail; with no
        // detail it is never allowed.
        return this.imConversationDetail != null &&
                this.imConversationDetail.hasPermittedAction(MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_ATTACHMENT_UPLOAD);
    }

    static void setTooLongWarning(String input, TextView warningText) {
        // With 4001 code points the excess is 1 and the singular text is shown; with 4003 the
        // excess is 3 and it goes into the plural text.
        int len = input.codePointCount(0, input.length());
        if (len > MAX_CODE_POINTS) {
            warningText.setVisibility(View.VISIBLE);

            // Discover how many characters we need to chop out to comply
            int excess = len - MAX_CODE_POINTS;
            if (excess == 1) {
                warningText.setText(ApplicationBreeze2.getStr(R.string.messages_send_too_long));
            } else {
                warningText.setText(ApplicationBreeze2.getStr(R.string.messages_send_too_long_plural, excess));
            }
        } else {
            warningText.setVisibility(View.GONE);
        }
    }

    private String getText() {
        if (editText == null) return "";
        // Trimming means leading and trailing whitespace is never sent and blank input counts as
        // empty.
        return editText.getText().toString().trim();
    }

    @Override
    public void createFakeContextMenu(ArrayList<String> enableList) {
        // A menu that is already open is left alone, so a second request cannot change its enabled
        // options.
        if (fakeContextMenu.isVisible()) return;
        fakeContextMenu.makeVisible(enableList);
    }

    @Override
    public void createAttachmentMenu(ArrayList<String> enableList) {
        if (attachmentMenu.isVisible()) return;
        attachmentMenu.makeVisible(enableList);
    }

    @Override
    public void dismissContextMenu() {
        fakeContextMenu.makeInvisible();
        attachmentMenu.makeInvisible();
    }

    /* Disables both context menus
     *
     */
    @Override
    public void disableContextMenu() {
        fakeContextMenu.makeDisabled();
        attachmentMenu.makeDisabled();
    }

    @Override
    public void showSpinnerSoon() {
        updateSpinner();

        // Only the first request records the start time and posts a recheck; later requests just
        // re-evaluate.
        if (setSpinnerTimeout) return;
        setSpinnerTimeout = true;
        delayedSpinnerStartTime = System.currentTimeMillis();
        // The recheck is posted at DELAYED_SPINNER_TIME + 1 ms so it lands after the strict
        // less-than window in shouldShowSpinner has passed; started at time t, it runs at t+501
        // and shows the spinner if still waiting.
        getTempHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSpinner();
            }
        }, DELAYED_SPINNER_TIME + 1);
    }

    @Override
    public void updateSpinner() {
        if (spinner != null && shouldShowSpinner()) {
            spinner.setVisibility(View.VISIBLE);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // While waiting, the action bar shows the hinted title with a connecting subtitle,
                // or only the connecting text when no hint is known.
                if (convHintTitle != null) {
                    actionBar.setTitle(StateDecorator.localizeName(convHintTitle));
                    actionBar.setSubtitle(ApplicationBreeze2.getStr(R.string.messages_connecting));
                } else {
                    actionBar.setTitle(ApplicationBreeze2.getStr(R.string.messages_connecting));
                }
            }
        } else if (spinner != null) {
            log("Not showing spinner");
            spinner.setVisibility(View.GONE);
        }
    }

    private boolean shouldShowSpinner() {
        if (IMMessagesScroller == null)
            return false;

        // The hold-back applies only while connected: requested 200 ms ago it returns false, while
        // at 600 ms, or when not connected at all, it falls through to
        // shouldEventuallyShowSpinner.
        if (phoneState.setup.evsip_connected && delayedSpinnerStartTime > 0) {
            if (System.currentTimeMillis() - delayedSpinnerStartTime < DELAYED_SPINNER_TIME) {
                log("Not showing spinner (wait for timeout)");
                return false;
            }
        }

        return shouldEventuallyShowSpinner();
    }

    protected boolean shouldEventuallyShowSpinner() {
        // With no detail yet, the spinner shows only while phone state still does not know the
        // subscribed conversation; otherwise it waits for the detail without one.
        if (imConversationDetail == null) {
            if (phoneState != null && !phoneState.isIMConversationKnown(convID)) {
                log("Rendering spinner because waiting for subscription");
                return true;
            }
            return false;
        } else if (imConversationDetail.messages.start == -1) {
            log("Rendering spinner because message range is empty");
            return true;
        }
        return false;
    }

    @Override
    public boolean isMessageContextMenuVisible() {
        return fakeContextMenu.isVisible();
    }

    @Override
    public boolean isAttachmentContextMenuVisible() {
        return attachmentMenu.isVisible();
    }

    //
    // Unread messages
    //
    @Override
    public void updateJumpButtonCount(int unreadMessageCount) {
        log("Jump button count is now " + unreadMessageCount);
        // The null check covers calls after onDestroy, when the handler has been released.
        if (messagesScrollHandler != null)
            messagesScrollHandler.setUnreadCount(unreadMessageCount);
    }

    //
    // Fragment communication
    //
    @Override
    public void setUpReply(String convID, IMMessageData message, Bitmap thumb) {

        // Got here with a message that we need to reply to
        // if conversation ID is wrong WTF
        if (!convID.equals(this.convID)) {
            loge("fragment and activity convID do not agree, mine: " + this.convID + ";  other: " + convID);
            replyContextLoader.clear();
            return;
        }

        if (message == null) {
            log("Message data is null");
            replyContextLoader.clear();
            return;
        }

        replyContextLoader.setUpReply(message, thumb);
        editText.requestFocus();
        hackShowKeyboard();
        // Save the draft together with its reply context
        stopSaveDraftJob();
        saveDraft();
    }

    @Override
    public void setUpForwarding(String convID, long messageIndex) {

        // Wrong conversation WTF
        if (!convID.equals(this.convID)) {
            loge("fragment and activity convID do not agree, mine: " + this.convID + ";  other: " + convID);
            return;
        }

        // message index is greater than the message range index in this conversation WTF
        if (messageIndex > imConversationDetail.messages.start + imConversationDetail.messages.count - 1) {
            loge("message index is greater than maximum possible index of conv = " + this.convID);
            return;
        }

        switchForwardMessage(convID, messageIndex);
    }

    @Override
    public void forwardingFailed() {
    }


    @Override
    public void openAttachment(String path, String mimeType) {
        log("Open attachment " + Logger.redact(path) + " of type " + mimeType + " on build " + Build.VERSION.SDK_INT);

        // Attachments are only opened from a resumed activity, so a late callback cannot start
        // another app from the background.
        if (!isActivityResumed()) {
            log("Already paused, not opening attachment");
            return;
        }

        Uri contentURI = getContentURI(path);

        Intent errorOnly = new Intent();
        errorOnly.setAction(Intent.ACTION_VIEW);
        // The read grant lets the viewing app open the FileProvider URI, and normalizeMimeType
        // lowercases the type and drops its parameters so type matching works.
        errorOnly.setDataAndType(contentURI, Intent.normalizeMimeType(mimeType));
        errorOnly.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Devices with no app for the type get a toast instead of a crash.
        try {
            startActivity(errorOnly);
        } catch (android.content.ActivityNotFoundException ane) {
            // devices with no app for the mime type
            log("Unable to open app for " + Logger.redact(path) + " of type " + mimeType);
            Toast.makeText(this, ApplicationBreeze2.getStr(R.string.attachments_unhandledFileType_text), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void shareAttachment(String path, String mimeType) {
        log("Share attachment " + Logger.redact(path) + " of type " + mimeType + " on build " + Build.VERSION.SDK_INT);

        if (!isActivityResumed()) {
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri contentURI = getContentURI(path);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in ClipData as well as EXTRA_STREAM lets the read grant reach the app
        // picked in the chooser.
        shareIntent.setClipData(ClipData.newRawUri(null, contentURI));
        shareIntent.setTypeAndNormalize(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentURI);

        try {
            startActivity(Intent.createChooser(shareIntent, null));
        } catch (ActivityNotFoundException ane) {
            log("Unable to share " + Logger.redact(path) + " of type " + mimeType);
            Toast.makeText(this, ApplicationBreeze2.getStr(R.string.attachments_unhandledFileType_text), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onChooseFile(Uri uri, String mimeType, String preferredFilename, boolean deleteTempFile) {
        ReplyDataParcelable replyData = null;
        // A pending reply is moved into the attachment post and cleared here, and the server draft
        // is cleared because the post takes its place.
        if (replyContextLoader.isComposing()) {
            replyData = replyContextLoader.getReplyDataParcelable();
            replyContextLoader.clear();
        }
        // Clear the stashed draft
        ECAPIcommands.actionIMClearDraft(convID);
        switchAttachmentPost(uri, mimeType, preferredFilename, convID, deleteTempFile, replyData);
    }

    @Override
    public AttachmentChooser.ChooserType getAttachmentChooserType() {
        return AttachmentChooser.ChooserType.SELECT_ATTACHMENT;
    }

    protected IMConversationDetail getIMConversationDetail() {
        return imConversationDetail;
    }

    @Override
    public void imConversationSetReadIndex(String convID, long messageIndex) {
        // if conversation ID is wrong WTF
        if (!convID.equals(this.convID)) {
            loge("fragment and activity convID do not agree, mine:" + this.convID + "  other:" + convID);
            return;
        }

        ECAPIcommands.actionIMSetReadIndex(convID, messageIndex);
    }

    @Override
    public void deleteAvatar() {
        // Not supported on this screen: any call throws.
        throw new IllegalStateException();
    }

    /**
     * Watches the message list's scrolling to show or hide the jump-to-bottom button and its
     * unread badge, and measures the footer height after the first layout.
     */
    public class IMMessagesScrollHandler implements RecyclerViewScrollListener.IScroll, View.OnLayoutChangeListener {

        /**
         * Per-view margin state: the view to move, the view whose height bounds it, and the
         * current vertical offset.
         */
        private class Offsets {
            View viewToMove, viewToMeasure;
            int minMarginY;
            int marginY;
            boolean unlocked;

            Offsets(View main, View toMeasure) {
                viewToMove = main;
                viewToMeasure = toMeasure;
            }

            /**
             * Returns the offset to zero and the lock flag to false; resetMargin pairs this with
             * zero margins.
             */
            void reset() {
                marginY = 0;
                unlocked = false;
            }

            int updateOffset(int dy) {
                int maxMarginY;
                marginY -= dy;

                maxMarginY = -minMarginY;
                if (marginY > 0) marginY = 0;
                else if (marginY < maxMarginY) marginY = maxMarginY;

                return maxMarginY;
            }

            /**
             * Replaces only the top and bottom margins and zeroes left and right; the moved view
             * must sit in a FrameLayout, or the cast fails.
             */
            void setMargin(int top, int bottom) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) viewToMove.getLayoutParams();
                p.setMargins(0, top, 0, bottom);
                viewToMove.setLayoutParams(p);
                viewToMove.invalidate();
            }
        }

        /**
         * The fragment, which learns whenever the jump button changes visibility.
         */
        private IMMembersScroller.ScrollButtonVisibleCallback callback;

        private final View scrollJumpButton;
        private final View unreadFrame;
        private final TextView unreadText;

        private Offsets footer;
        private boolean wasVisible;
        /**
         * The previous extent, kept so a change of extent without any scrolling can be told apart
         * from a real scroll.
         */
        private int previousScrollExtent;

        IMMessagesScrollHandler(View footerMoveMe, View footerMeasureMe, View scrollButton,
                                View unreadFrame, TextView unreadText) {
            this.footer = new Offsets(footerMoveMe, footerMeasureMe);
            this.scrollJumpButton = scrollButton;
            this.unreadFrame = unreadFrame;
            this.unreadText = unreadText;

            scrollButton.setVisibility(View.GONE);
            unreadFrame.setVisibility(View.GONE);
        }

        public void setCallback(IMMembersScroller.ScrollButtonVisibleCallback cb) {
            callback = cb;
        }

        public void onDestroy() {

            // The forwarding helper is destroyed here, as part of the activity's onDestroy through
            // this handler.
            if (BaseConversationActivity.this.forwardMessageHelper != null) {
                BaseConversationActivity.this.forwardMessageHelper.onDestroy();
            }
            footer = null;
            callback = null;
        }

        public void setUnreadCount(int newCount) {
            // Counts of zero or less hide the badge; positive counts are formatted by
            // MainIMSearchBase.formatCount.
            if (newCount > 0) {
                unreadText.setText(MainIMSearchBase.formatCount(newCount));
                unreadFrame.setVisibility(View.VISIBLE);
            } else {
                unreadFrame.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScroll(int dy, int offsetFromBottom, int scrollExtent, boolean lastVisIndexChanged, boolean atBottom) {
            // Far enough from the bottom to offer the jump button, except in a private group we've left
            boolean maybeShow = offsetFromBottom > scrollExtent + 250 // arbitrary fudge
                    && (imConversationDetail == null || !imConversationDetail.isLeftPrivateGroup());
            int scrollExtentDelta = scrollExtent - previousScrollExtent;
            boolean extentShrankNoScroll = dy == 0 && !lastVisIndexChanged && scrollExtentDelta < 0;
            boolean extentGrewNoScroll = dy == 0 && !lastVisIndexChanged && scrollExtentDelta > 0;
            boolean scrolledUp = dy < 0;
            boolean scrolledDown = dy > 0;

            boolean show = maybeShow;
            // When the far-away test disagrees with the current state, the scroll direction
            // decides: scrolling up shows, scrolling down hides, a shrinking extent keeps the old
            // state and a growing one hides.
            if (wasVisible != maybeShow) {
                // A change of state follows the scroll direction
                if (scrolledUp) {
                    show = true;
                } else if (scrolledDown) {
                    show = false;
                } else if (extentShrankNoScroll) {
                    show = wasVisible;
                } else if (extentGrewNoScroll) {
                    show = false;
                }
            }
            // Reaching the bottom always hides the button, whatever the checks above decided.
            if (atBottom) show = false;

            scrollJumpButton.setVisibility(show ? View.VISIBLE : View.GONE);
            // On each change of state the unread badge is hidden and the fragment is told;
            // updateJumpButtonCount can show the badge again afterwards.
            if (show != wasVisible) {
                // We're changing state, hide the unread count
                unreadFrame.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onSetButtonVisible(show);
                }
            }
            wasVisible = show;
            previousScrollExtent = scrollExtent;
        }

        @Override
        public void onScrollStateChanged(int newState) {

        }

        @Override
        public void onFirstVisUpdated(int first, int last) {

        }

        void resetMargin() {
            footer.reset();
            footer.setMargin(0, 0);
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            // The footer's measured height is recorded once, and the listener then unregisters
            // itself so later layouts do not overwrite it.
            footer.minMarginY = footer.viewToMeasure.getMeasuredHeight();
            v.removeOnLayoutChangeListener(this);
        }
    }

    /**
     * Small dialog for a failed upload: its buttons cancel or retry the upload, and closing it
     * without a choice is logged as a dismissal or cancellation.
     */
    private class AttachmentFailureDialog implements View.OnClickListener, DialogInterface.OnDismissListener,
            DialogInterface.OnCancelListener {
        static final String DIALOG = "messages_attachment_failure";
        /**
         * Set when a button was used, so the dismiss that follows is not logged as the user
         * closing the dialog.
         */
        boolean finished;
        final long dataIndex;
        final AlertDialog dialog;

        AttachmentFailureDialog(long dataIndex, Context context) {
            this.dataIndex = dataIndex;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The layout is inflated without a parent because the dialog builder supplies the
            // container.
            View view = getLayoutInflater().inflate(R.layout.element_attachment_failure_dialog, null);
            builder.setView(view);
            dialog = builder.create();
            view.findViewById(R.id.attach_error_delete).setOnClickListener(this);
            view.findViewById(R.id.attach_error_retry).setOnClickListener(this);
            dialog.setOnDismissListener(this);
            dialog.setOnCancelListener(this);
        }

        public void show() {
            dialog.show();
        }

        @Override
        public void onClick(View v) {
            logClick(v.getId());
            int id = v.getId();
            if (id == R.id.attach_error_delete) {
                log("Delete");
                ECAPIcommands.actionAttachmentUploadCancel(convID, dataIndex);
                finished = true;
                dialog.dismiss();
            } else if (id == R.id.attach_error_retry) {
                log("Retry");
                ECAPIcommands.actionAttachmentUploadRetry(convID, dataIndex);
                finished = true;
                dialog.dismiss();
            }
        }

        private void logClick(int id) {
            Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, id, BaseConversationActivity.this, DIALOG);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (finished) return;
            Logger.get().logAction(getClass(), Logger.USER_ACTION.DISMISSED, "dialog", DIALOG);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (finished) return;
            Logger.get().logAction(getClass(), Logger.USER_ACTION.CANCELLED, "dialog", DIALOG);
        }
    }

    /**
     * Animates between the send and attach buttons in the footer
     */
    private class ButtonSwitchAnimator implements Animation.AnimationListener {
        /**
         * Length in ms of each width, margin and alpha animation.
         */
        final int DURATION = 200;
        private boolean calledSetup;
        /**
         * Set by onFooterVisible; the next setMode then shows the footer and snaps straight to the
         * requested mode instead of animating.
         */
        private boolean footerJustVisible;
        private boolean footerVisible;
        private int oneDP;
        private int origAttachLayoutLeft;
        private int origAttachLayoutRight;
        private int origSendLayoutLeft;
        private int origSendLayoutRight;
        private int origWidth;
        /**
         * Null while the footer is hidden; animatingTarget is non-null only while an animation
         * runs, and animatingNextTarget holds at most one queued target, the latest requested.
         */
        private ButtonSwitchAnimatorMode current = null;
        private ButtonSwitchAnimatorMode animatingTarget = null;
        private ButtonSwitchAnimatorMode animatingNextTarget = null;
        private Animation runningSend = null;
        private Animation runningAttach = null;

        private ButtonSwitchAnimator() {
        }

        private void setup() {
            if (calledSetup) return;
            // Measuring runs once; both buttons are made visible first so their layout parameters
            // and widths are real.
            calledSetup = true;
            sendView.setVisibility(View.VISIBLE);
            attachButton.setVisibility(View.VISIBLE);
            sendView.measure(10000, 10000);
            // The send button's width is used as the full width of both buttons, and a collapsed
            // button is shrunk to one dp.
            origWidth = sendView.getMeasuredWidth();
            LinearLayout.LayoutParams sendParams = (LinearLayout.LayoutParams) sendView.getLayoutParams();
            origSendLayoutLeft = sendParams.leftMargin;
            origSendLayoutRight = sendParams.rightMargin;
            LinearLayout.LayoutParams attachParams = (LinearLayout.LayoutParams) attachButton.getLayoutParams();
            origAttachLayoutLeft = attachParams.leftMargin;
            origAttachLayoutRight = attachParams.rightMargin;
            oneDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                    sendView.getResources().getDisplayMetrics());
            log("Originally measured sendView width: " + origWidth);
        }

        void forceMode(ButtonSwitchAnimatorMode target) {
            footerJustVisible = false;
            log("forceMode(" + target + ")");
            // Snapping only happens when nothing is animating; otherwise the request goes through
            // setMode, where it is queued or ignored.
            if (runningSend == null && runningAttach == null) {
                switch (target) {
                    case NONE_VISIBLE:
                        makeNoneVisibleNow();
                        break;
                    case ATTACH_VISIBLE:
                        makeAttachVisibleNow();
                        break;
                    case SEND_VISIBLE:
                        makeSendVisibleNow();
                        break;
                }
                return;
            }
            log("forceMode() should not be called with an animation already running");
            setMode(target);
        }

        private void makeNoneVisibleNow() {
            // Both buttons become transparent and collapse to one dp with no margins.
            current = ButtonSwitchAnimatorMode.NONE_VISIBLE;
            sendView.setAlpha(0f);
            attachButton.setAlpha(0f);
            LinearLayout.LayoutParams sendParams = (LinearLayout.LayoutParams) sendView.getLayoutParams();
            sendParams.width = oneDP;
            sendParams.leftMargin = 0;
            sendParams.rightMargin = 0;
            LinearLayout.LayoutParams attachParams = (LinearLayout.LayoutParams) attachButton.getLayoutParams();
            attachParams.width = oneDP;
            attachParams.leftMargin = 0;
            attachParams.rightMargin = 0;
            sendView.requestLayout();
            attachButton.requestLayout();
        }

        private void makeAttachVisibleNow() {
            current = ButtonSwitchAnimatorMode.ATTACH_VISIBLE;
            sendView.setAlpha(0f);
            attachButton.setAlpha(1f);
            LinearLayout.LayoutParams sendParams = (LinearLayout.LayoutParams) sendView.getLayoutParams();
            sendParams.width = oneDP;
            sendParams.leftMargin = 0;
            sendParams.rightMargin = 0;
            ((LinearLayout.LayoutParams) attachButton.getLayoutParams()).width = origWidth;
            sendView.requestLayout();
            attachButton.requestLayout();
        }

        private void makeSendVisibleNow() {
            current = ButtonSwitchAnimatorMode.SEND_VISIBLE;
            sendView.setAlpha(1f);
            attachButton.setAlpha(0f);
            LinearLayout.LayoutParams sendParams = (LinearLayout.LayoutParams) sendView.getLayoutParams();
            sendParams.width = origWidth;
            sendParams.leftMargin = origSendLayoutLeft;
            sendParams.rightMargin = origSendLayoutRight;
            LinearLayout.LayoutParams attachParams = (LinearLayout.LayoutParams) attachButton.getLayoutParams();
            attachParams.width = oneDP;
            attachParams.leftMargin = 0;
            attachParams.rightMargin = 0;
            sendView.requestLayout();
            attachButton.requestLayout();
        }

        /**
         * The footer view is always hidden; only when it was visible are animations cancelled and
         * the mode cleared, so the next show starts from a snap.
         */
        private void onFooterInvisible() {
            footerView.setVisibility(View.GONE);
            if (!footerVisible) return;
            log("onFooterInvisible");
            if (runningAttach != null) runningAttach.cancel();
            if (runningSend != null) runningSend.cancel();
            footerVisible = false;
            current = null;
        }

        private void onFooterVisible() {
            if (footerVisible) return;
            log("onFooterVisible");
            footerJustVisible = true;
        }

        public void setMode(ButtonSwitchAnimatorMode target) {
            log("Mode should be " + target);
            // The first mode after the footer becomes visible is applied without animation, after
            // measuring the buttons once in setup.
            if (footerJustVisible) {
                footerView.setVisibility(View.VISIBLE);
                setup();
                forceMode(target);
                footerVisible = true;
                footerJustVisible = false;
                return;
            }
            // Asking for the mode already shown while another animation runs queues it as the next
            // target; for example, at ATTACH and animating to SEND, a request for ATTACH animates
            // back once SEND finishes.
            if (current == target) {
                log("Already in " + target);
                if (animatingTarget == null) return;
                if (animatingNextTarget == current) return;
                animatingNextTarget = target;
                return;
            }
            // Repeated requests for the running target are ignored, and requests while the footer
            // is hidden are dropped.
            if (target == animatingTarget) return;
            if (!footerVisible) return;
            // Only one animation runs at a time; a new target waits in animatingNextTarget,
            // replacing any earlier one.
            if (animatingTarget != null) {
                // Run it once the current animation has finished
                animatingNextTarget = target;
            } else {
                animateNow(target);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
            log("Start animation");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Animations that match neither running field are ignored; once both sides have ended,
            // the pending target is committed.
            if (runningSend == animation) {
                runningSend = null;
            } else if (runningAttach == animation) {
                runningAttach = null;
            } else {
                return;
            }
            if (runningAttach == null && runningSend == null) {
                onAnimationsFinished();
            }
        }

        private void animateNow(ButtonSwitchAnimatorMode target) {
            // Only buttons that change are animated: for NONE only the visible one shrinks, and
            // moving to ATTACH or SEND grows that button and shrinks the other only if it was
            // showing.
            animatingTarget = target;
            log("Animating from " + current + " to " + target);
            switch (target) {
                case NONE_VISIBLE:
                    if (current == ButtonSwitchAnimatorMode.SEND_VISIBLE) animateSendInvisible();
                    if (current == ButtonSwitchAnimatorMode.ATTACH_VISIBLE) animateAttachInvisible();
                    break;
                case ATTACH_VISIBLE:
                    animateAttachVisible();
                    if (current == ButtonSwitchAnimatorMode.SEND_VISIBLE) animateSendInvisible();
                    break;
                case SEND_VISIBLE:
                    animateSendVisible();
                    if (current == ButtonSwitchAnimatorMode.ATTACH_VISIBLE) animateAttachInvisible();
                    break;
            }
        }

        private void animateSendVisible() {
            // Each animation runs between the collapsed one-dp state and the measured width,
            // fading alpha and moving both side margins together.
            runningSend = new HorizontalMarginAnimation(sendView, oneDP, origWidth, 0f, 1f,
                    0, origSendLayoutLeft, 0, origSendLayoutRight);
            runningSend.setDuration(DURATION);
            runningSend.setAnimationListener(this);
            sendView.startAnimation(runningSend);
        }

        private void animateAttachInvisible() {
            runningAttach = new HorizontalMarginAnimation(attachButton, origWidth, oneDP, 1f, 0f,
                    origAttachLayoutLeft, 0, origAttachLayoutRight, 0);
            runningAttach.setDuration(DURATION);
            runningAttach.setAnimationListener(this);
            attachButton.startAnimation(runningAttach);
        }

        private void animateSendInvisible() {
            runningSend = new HorizontalMarginAnimation(sendView, origWidth, oneDP, 1f, 0f,
                    origSendLayoutLeft, 0, origSendLayoutRight, 0);
            runningSend.setDuration(DURATION);
            runningSend.setAnimationListener(this);
            sendView.startAnimation(runningSend);
        }

        private void animateAttachVisible() {
            runningAttach = new HorizontalMarginAnimation(attachButton, oneDP, origWidth, 0f, 1f,
                    0, origAttachLayoutLeft, 0, origAttachLayoutRight);
            runningAttach.setDuration(DURATION);
            runningAttach.setAnimationListener(this);
            attachButton.startAnimation(runningAttach);
        }

        private void onAnimationsFinished() {
            log("Animations finished, current is " + current + " will be " + animatingTarget +
                    " next " + animatingNextTarget);
            // The target becomes current; a queued target equal to it is dropped, and any other
            // queued target starts animating at once.
            current = animatingTarget;
            animatingTarget = null;
            if (animatingNextTarget == current) {
                animatingNextTarget = null;
            } else if (animatingNextTarget != null) {
                log("Starting deferred animation");
                ButtonSwitchAnimatorMode next = animatingNextTarget;
                animatingNextTarget = null;
                animateNow(next);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * The three footer button layouts: neither button, send only, or attach only.
     */
    enum ButtonSwitchAnimatorMode {
        NONE_VISIBLE, SEND_VISIBLE, ATTACH_VISIBLE
    }

    /**
     * Keys for intent extras and saved state; the conversation type is stored as an enum ordinal,
     * and the conversation ID itself uses the separate literal key "xconvID".
     */
    public static final String xtraConvType = "convType";
    public static final String xtraSrcConvId = "xtraSrcConvId";
    public static final String xtraSrcIndex = "xtraSrcIndex";
    public static final String xtraMessage = "imConvDraftMessage";
    public static final String xtraJumpToMessageId = "jumpToMessageId";
    public static final String xtraConvTitleHint = "convTitleHint";


    /**
     * @return true if this activity may run without a conversation ID
     */
    protected boolean allowNoConvID() {
        // Subclasses return true to accept an empty conversation ID in checkNoConvID.
        return false;
    }

    @Override
    public boolean onlyAllowJPEG() {
        return false;
    }

    /**
     * Save an attachment to the device's shared storage
     *
     * @param path         local path of the attachment
     * @param mimeType     MIME type of the attachment
     * @param declaredSize size of the attachment
     */
    @Override
    public void saveAttachmentToDevice(final String path, final String mimeType,
                                       final long declaredSize) {
        log("Save attachment to disk from " + Logger.redact(path) + " (" + mimeType + ")");
        // The request is stored before the check so the permission callback can start it after the
        // user answers.
        pendingSaveAttachment = new SaveAttachment(path, mimeType, declaredSize);

        if (!checkDownloadPermissions(true)) {
            // Save is triggered from permissions callback
            return;
        } else {
            // We have permissions-- no callback will come, so just start it now
            pendingSaveAttachment.start();
            pendingSaveAttachment = null;
        }
    }

    private boolean checkDownloadPermissions(boolean prompt) {
        // Write storage permission isn't requested from API 29
        if (Build.VERSION.SDK_INT >= 29) {
            saveToDeviceNeedWriteStorage = false;
        } else {
            saveToDeviceNeedWriteStorage = (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED);
        }
        saveToDeviceNeedDownloadWithoutNotification = (ContextCompat.checkSelfPermission(this,
                DOWNLOAD_WITHOUT_NOTIFICATION)
                != PackageManager.PERMISSION_GRANTED);
        // True only when nothing is missing; with prompt false a missing permission just returns
        // false without asking.
        if (!saveToDeviceNeedWriteStorage && !saveToDeviceNeedDownloadWithoutNotification) {
            return true;
        }
        if (!prompt) {
            return false;
        }
        // Only the missing permissions are requested; the last branch cannot be reached because
        // the all-granted case already returned.
        final String permissions[];
        if (saveToDeviceNeedWriteStorage && saveToDeviceNeedDownloadWithoutNotification) {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, DOWNLOAD_WITHOUT_NOTIFICATION
            };
            log("Requesting permission to download to external storage and not notify");
        } else if (saveToDeviceNeedWriteStorage && !saveToDeviceNeedDownloadWithoutNotification) {
            log("Requesting permission to download to external storage");
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else if (!saveToDeviceNeedWriteStorage && saveToDeviceNeedDownloadWithoutNotification) {
            log("Requesting permission to not notify on adding download");
            permissions = new String[]{
                    DOWNLOAD_WITHOUT_NOTIFICATION
            };
        } else {
            // Not happening
            return false;
        }
        // Request code 1 matches the callback registered in setupPermissionsCallbacks; the method
        // returns false so the caller waits for that callback.
        safeRequestPermissions(permissions, 1);
        return false;
    }

    private void setupPermissionsCallbacks() {
        registerPermissionsCallback(1, new BaseActivity.PermissionsCallback() {
            @Override
            public void onPermissions(Map<String, Boolean> result) {
                // A permission absent from the result map reads as null, which is not TRUE, so it
                // stays marked as needed.
                if (result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == Boolean.TRUE) {
                    saveToDeviceNeedWriteStorage = false;
                }
                if (result.get(DOWNLOAD_WITHOUT_NOTIFICATION) == Boolean.TRUE) {
                    saveToDeviceNeedDownloadWithoutNotification = false;
                }
                // The save starts only when a request is waiting and both permissions are now
                // held; otherwise the waiting request is dropped and must be started again.
                if ((pendingSaveAttachment == null) ||
                        saveToDeviceNeedWriteStorage ||
                        saveToDeviceNeedDownloadWithoutNotification) {
                    // Not allowed
                    log("No save or no permissions");
                    pendingSaveAttachment = null;
                    return;
                }

                log("Starting save");
                pendingSaveAttachment.start();
                pendingSaveAttachment = null;
            }
        });
    }

    /**
     * Target collection for a saved attachment, picked from the MIME type prefix.
     */
    private enum SaveAttachmentType {
        IMAGE, AUDIO, VIDEO, DOWNLOAD
    }

    /**
     * Copies one attachment into shared storage; start() runs it on a new thread, and results are
     * posted through getTempHandler for the UI.
     */
    private class SaveAttachment implements Runnable {
        final String attachmentPath;
        final String attachmentMimeType;
        final long attachmentSize;

        SaveAttachment(final String path, final String mimeType, final long size) {
            attachmentPath = path;
            attachmentMimeType = mimeType;
            attachmentSize = size;
        }

        @Override
        public void run() {
            // API 29 and later insert a MediaStore entry; older versions write a file under
            // Downloads and register it with DownloadManager.
            if (Build.VERSION.SDK_INT >= 29) storeMediaStore();
            else {
                storeAndAddDownload();
            }
        }

        private void storeMediaStore() {
            ContentValues cv = new ContentValues();
            // The display name is the last path segment passed through AttachmentCopier's
            // preferred naming, so the stored file is not named by the local cache path.
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, AttachmentCopier.getPreferredStoreFilename(
                    attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1),
                    attachmentMimeType));
            cv.put(MediaStore.MediaColumns.MIME_TYPE, attachmentMimeType);
            // IS_PENDING 1 keeps the new entry hidden from other apps until its data is written
            // and the flag is cleared.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection;
            switch (getSaveAttachmentType(attachmentMimeType)) {
                case IMAGE:
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    collection = MediaStore.Images.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                case VIDEO:
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                    collection = MediaStore.Video.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                case AUDIO:
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
                    collection = MediaStore.Audio.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                case DOWNLOAD:
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    collection = MediaStore.Downloads.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                default:
                    collection = null;
                    break;
            }

            Uri downloadUri = getContentResolver().insert(collection, cv);
            // A failed insert or copy stops here; writeTo has already reported the failure.
            if (!writeTo(downloadUri)) {
                return;
            }
            cv.clear();
            // Clearing IS_PENDING publishes the finished entry to other apps.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Now this download is for real
            getContentResolver().update(downloadUri, cv, null, null);
            log("Finished updating metadata");
            succeedDownload();
        }

        private SaveAttachmentType getSaveAttachmentType(String mimeType) {
            // Matching is by case-sensitive prefix: "image/png" goes to pictures,
            // "application/pdf" falls back to downloads.
            if (mimeType.startsWith("image/")) return SaveAttachmentType.IMAGE;
            if (mimeType.startsWith("video/")) return SaveAttachmentType.VIDEO;
            if (mimeType.startsWith("audio/")) return SaveAttachmentType.AUDIO;
            return SaveAttachmentType.DOWNLOAD;
        }

        private boolean writeTo(Uri downloadUri) {

            // A null URI means the MediaStore insert failed; it is reported as a general failure,
            // not as a full disk.
            if (downloadUri == null) {
                log("Cannot create URI to download to...");
                failDownload(false,
                        null);
                return false;
            }
            try (OutputStream os =
                         getContentResolver().openOutputStream(downloadUri)) {
                copyTo(os);
                log("Copied data");
            } catch (FileNotFoundException ex) {
                failDownload(true, ex);
                return false;
            } catch (IOException ex) {
                failDownload(false, ex);
                return false;
            } catch (InsufficientDiskSpaceException ex) {
                failDownload(true, (IOException) ex.getCause());
                return false;
            }
            log("Finished writing data");
            return true;
        }

        private void storeAndAddDownload() {
            // The mkdirs result is ignored; a directory that already exists is fine, and a failure
            // surfaces later when the file cannot be written.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            String filename = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
            filename = AttachmentCopier.getPreferredStoreFilename(filename, attachmentMimeType);
            File outFile = null;
            try {
                outFile = makeFilename(dir, filename);
                // A null name means no free candidate was found, which is reported like a full
                // disk.
                if (outFile == null) {
                    throw new InsufficientDiskSpaceException(new IOException("Cannot create file"));
                }
                try (OutputStream os = new FileOutputStream(outFile)) {
                    copyTo(os);
                }
                log("Copied successfully from " + Logger.redact(attachmentPath) + " " +
                        "(" + attachmentMimeType + ") to " +
                        Logger.redact(outFile));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // showNotification is false, so the completed download is added silently, which is
                // why DOWNLOAD_WITHOUT_NOTIFICATION is requested beforehand.
                dm.addCompletedDownload(filename, filename, true, attachmentMimeType,
                        outFile.toString(), attachmentSize, false);
                succeedDownload();
            } catch (InsufficientDiskSpaceException ex) {
                // Clean up partial file in this case
                if (outFile != null) //noinspection ResultOfMethodCallIgnored
                    outFile.delete();
                failDownload(true, (IOException) ex.getCause());
            } catch (IOException ex) {
                // Clean up partial file in this case
                if (outFile != null) //noinspection ResultOfMethodCallIgnored
                    outFile.delete();
                failDownload(false, ex);
            }
        }

        private void succeedDownload() {
            // UI work is posted to getTempHandler instead of running on the worker thread that did
            // the copy.
            getTempHandler().post(new Runnable() {
                @Override
                public void run() {
                    dismissContextMenu();
                    IMMessagesScroller.refreshView();

                    Snackbar snackbar = Snackbar.make(parentLayout,
                            ApplicationBreeze2.getStr(
                                    R.string.menu_saveToDevice_confirmation_mobile),
                            Snackbar.LENGTH_SHORT);
                    snackbar.setAction(ApplicationBreeze2.getStr(R.string.menu_open), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.get().logAction(BaseConversationActivity.this.getClass(),
                                    Logger.USER_ACTION.PRESSED,
                                    "messages_save_to_device_snackbar_open", "snackbar");
                            logClick(R.string.menu_open);
                            // The snackbar's Open action opens the original attachment path, not
                            // the copy just saved.
                            openAttachment(attachmentPath, attachmentMimeType);
                        }
                    });

                    snackbar.show();
                }
            });

        }

        /**
         * Wraps an IOException raised while writing, so callers can report it as a full disk
         * rather than a read error.
         */
        private class InsufficientDiskSpaceException extends Exception {
            InsufficientDiskSpaceException(IOException e) {
                super(e);
            }
        }

        private void copyTo(OutputStream fos)
                throws IOException, InsufficientDiskSpaceException {
            // Exactly attachmentSize bytes are copied in 64 KiB blocks; with a size of 150000 the
            // reads return 65536, 65536 and 18928, and the loop then stops.
            try (FileInputStream fis = new FileInputStream(attachmentPath)) {
                final int blockSize = 65536;
                for (long total = 0; total < attachmentSize; ) {
                    byte[] buffer = new byte[blockSize];
                    int done = fis.read(buffer, 0, buffer.length);
                    // A read that ends before the declared size throws, so a truncated source is
                    // never saved as complete; a declared size of 0 copies nothing.
                    if (done <= 0) throw new IOException("Short read: " + done);
                    try {
                        fos.write(buffer, 0, done);
                    } catch (IOException e) {
                        // Any write failure is wrapped so it is reported as lack of storage,
                        // unlike read failures.
                        throw new InsufficientDiskSpaceException(e);
                    }
                    total += done;
                }
            }
        }

        private void failDownload(final boolean diskFull, IOException e) {
            log("Saving file " + Logger.redact(attachmentPath) +
                    " to device failed: " + e);
            getTempHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The context menu is always dismissed, but the list refresh and the toast
                    // only happen while the activity is resumed.
                    dismissContextMenu();
                    if (!isActivityResumed()) return;

                    IMMessagesScroller.refreshView();
                    String toast;
                    // A full disk names the attachment's size in the message; any other failure
                    // shows a generic internal-error text.
                    if (diskFull) {
                        toast = ApplicationBreeze2.getStr(R.string.attachments_notEnoughDeviceStorage_text,
                                RecentData.getAttachmentSizeString(attachmentSize));
                    } else {
                        toast = ApplicationBreeze2.getStr(R.string.login_error_internal_error_title);
                    }
                    Toast.makeText(BaseConversationActivity.this,
                            toast, Toast.LENGTH_SHORT).show();
                }
            });

        }

        private File makeFilename(File dir, String filename) {
            // The plain name is tried first, then numbered names: if "photo.jpg" exists it tries
            // "photo(1).jpg", then "photo(2).jpg", and so on.
            for (int count = 0; count < Integer.MAX_VALUE; ++count) {
                String candidate = filename;
                File result;
                if (count == 0) {
                    result = new File(dir, candidate);
                } else {
                    String suffix = "";
                    // The split is at the first dot, so "a.tar.gz" becomes "a(1).tar.gz", and a
                    // name with no dot such as "notes" becomes "notes(1)".
                    int dot = candidate.indexOf('.');
                    if (dot >= 0) {
                        suffix = candidate.substring(dot);
                        candidate = candidate.substring(0, dot);
                    }
                    candidate += "(" + count + ")" + suffix;
                    result = new File(dir, candidate);
                }
                if (!result.exists()) return result;
                log("File \"" + Logger.redact(result) + "\" already exists");
            }
            // Null is returned only if every count up to Integer.MAX_VALUE is already taken.
            return null;
        }

        public void start() {
            // Don't run in UI thread
            new Thread(this).start();
        }
    }
}
