/*
 * Group detail screen built on GroupBase. It shows the group title, avatar, favourite star and a
 * member list fragment, and offers opening the chat, joining or starting a meeting, muting, adding
 * members, and, for admins only, editing the title and privacy. onCreate builds the toolbar, reads
 * the title, mode and fromMessages flag, and creates the fragment, the star toggler, the meeting
 * dialog and three external-user dialogs. Each matching cache reply refreshes the title, star,
 * avatar, member list and admin-only controls through onCacheUpdated. Adding members opens a
 * search activity; its SEARCH result can open an external-user dialog, whose positive click sends
 * the add or invite request.
 */
package com.torretia.breeze2.ui.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespIMAddMember;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.fragments.IMMembersScroller;
import com.torretia.breeze2.ui.helpers.AddExternalUserAddHelper;
import com.torretia.breeze2.ui.helpers.AddExternalUserInviteHelper;
import com.torretia.breeze2.ui.helpers.AddExternalUserInvitedHelper;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.CallMeetDialog;
import com.torretia.breeze2.ui.helpers.InviteExternalUserToGroupHelper;
import com.torretia.breeze2.ui.helpers.PostSubscriptionAction;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;
import com.torretia.breeze2.ui.helpers.animation.FABToggler;

public class GroupDetail
      extends GroupBase
      implements
      IMMembersScroller.OnFragmentIMConvMemberAction,
      View.OnClickListener,
      BaseActivity.ActivityResultCallback,
      AddExternalUserAddHelper.OnPositiveClickListener,
      AddExternalUserInviteHelper.OnPositiveClickListener,
      InviteExternalUserToGroupHelper.Listener {
  public static final String xtraTITLE = "xtitle";
  public static final String xtraMODE = "xmode";
  public static final String xtraFromMessages = "xFromMessages";
  /**
   * These boolean flags come back in the search result data. onActivityResult checks them in the
   * order add, invite, invited, and opens only the first one that is true.
   */
  public static final String xtraExternalAddUserBool =
        "XtraExternalAddUserBool";
  public static final String xtraExternalInviteUserBool =
        "XtraExternalInviteUserBool";
  public static final String xtraExternalInvitedUserBool =
        "XtraExternalInvitedUserBool";
  /**
   * Keys for saved instance state, separate from the intent extra keys above.
   */
  private static final String bundleTITLE = "title";
  private static final String bundleMODE = "mode";
  private static final String bundleFromMessages = "fromMessages";
  /**
   * Right toolbar inset in dp, converted to pixels in updateAdminFlag. The larger value is used
   * while the title edit button is visible.
   */
  private static final int TOOLBAR_RIGHT_OFFSET = 20;
  private static final int TOOLBAR_RIGHT_OFFSET_ADMIN = 80;
  private CollapsingToolbarLayout collapsingToolbar;
  private AvatarData avatarData;
  private AvatarViews avatarViews;
  private IMMembersScroller fragmentIMMembers;
  private FABToggler fabToggler;
  private CallMeetDialog meetDialog;
  /**
   * Holds an EditMode ordinal. A missing extra or bundle entry reads as 0, which is NONE.
   */
  private int profileMode;
  /**
   * When true, opening the chat goes back through innerBackPressed instead of starting a new
   * conversation view.
   */
  private boolean fromMessages;
  private View titleEditButton;
  private Toolbar toolbar;
  private AddExternalUserAddHelper addExternalUserDialog;
  private AddExternalUserInviteHelper inviteExternalUserDialog;
  private AddExternalUserInvitedHelper invitedExternalUserDialog;

  @Override
  public void onClick(View v) {
    int id = v.getId();
    logClick(id);

    if (id == R.id.imconv_detail_title_edit) {
      editTitle();
    } else if (id == R.id.imconv_detail_star) {
      toggleStar();
    } else if (id == R.id.immessages_call_dialog_overlay) {
      this.meetDialog.makeDialogsInvisible();
    } else if (id == R.id.immessages_meet_now) {
      joinMeeting(true);
      this.meetDialog.makeDialogsInvisible();
    } else if (id == R.id.avatar_backdrop
          || id == R.id.avatar_icon
          || id == R.id.avatar_online_status
          || id == R.id.avatar_profile_picture
          || id == R.id.avatar_text) {
      String requestID = this.avatarViews.getLoadedTarget();
      if (requestID != null) {
        switchDisplayAvatar(requestID, true);
      }
    } else {
      loge("I don't know view " + v);
    }
  }

  @Override
  public void onOpenChat() {
    if (this.fromMessages) {
      super.innerBackPressed();
    } else {
      switchIMConvView(getConvID(),
            false,
            MessageTypes.ImConversationType.GROUP,
            null,
            getConvTitle(),
            -1);
    }
  }

  private String getConvTitle() {
    // May return null, which is then passed on as the title to switchIMConvView and
    // switchSearchForResult.
    return this.imConversationDetail == null
          ? null
          : this.imConversationDetail.title;
  }

  @Override
  public void onMeet() {
    joinMeeting(false);
  }

  private void joinMeeting(boolean startNow) {
    if (this.imConversationDetail == null
          || this.imConversationDetail.conversationData == null) {
      log("No IMConversationDetail or conversation data when trying to join meeting");
      return;
    }
    // A conference whose dn is non-empty is dialled by its id. Otherwise startNow sends meet-now
    // and opens the chat, and without startNow the meeting dialog is shown. Example: onMeet with
    // no conference shows the dialog, and its meet-now button calls back here with startNow set to
    // true.
    if (this.imConversationDetail.conversationData.ecapiData.conference != null
          && !this.imConversationDetail.conversationData.ecapiData.conference
          .dn.isEmpty()) {
      log("Joining existing meeting");
      switchCallDialConference(this.imConversationDetail.conversationData.ecapiData.conference.id);
    } else if (startNow) {
      log("Starting new meeting");
      ECAPIcommands.actionIMMeetNow(getConvID());
      if (this.fromMessages) {
        super.innerBackPressed();
      } else {
        switchIMConvView(getConvID(),
              false,
              MessageTypes.ImConversationType.GROUP,
              null,
              getConvTitle(),
              -1);
      }
    } else {
      this.meetDialog.makeMeetingDialogVisible();
    }
  }

  @Override
  public void setMute(boolean mute) {
    ECAPIcommands.actionIMSetMuted(getConvID(), mute);
  }

  @Override
  public void choosePrivacy() {
    // Non-admins are ignored without any message, and editTitle applies the same rule.
    if (amIAdmin()) {
      switchIMConvPrivacy(getConvID());
    }
  }

  private void editTitle() {
    if (amIAdmin()) {
      switchIMConvTitle(getConvID());
    }
  }

  private void toggleStar() {
    // Both calls read isSet before the flip, so the command and the icon receive the same new
    // value without waiting for the server.
    ECAPIcommands.actionIMFavorite(getConvID(), !this.fabToggler.isSet());
    this.fabToggler.setState(!this.fabToggler.isSet(), true);
  }

  @Override
  public void onAddMembers() {
    onAddMembers(false);
  }

  private void onAddMembers(boolean createNew) {
    // The member fragment fills the contact selection before search opens. createNew picks the
    // commit-group mode used by the create flow instead of add-to-group.
    this.fragmentIMMembers.populateContactSelection();
    switchSearchForResult(createNew
          ? SearchView.SearchViewMode.ADD_MEMBERS_COMMIT_GROUP
          : SearchView.SearchViewMode.ADD_MEMBER_TO_GROUP, getConvID(), getConvTitle());
  }

  private boolean isPublic() {
    return this.imConversationDetail != null
          && this.imConversationDetail.hasFlag(MessageTypes.ImConversationFlags.PUBLIC);
  }

  @Override
  protected IECAPIListener.Choice getActivityChoice() {
    return IECAPIListener.Choice.GROUP_DETAIL;
  }

  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);

    // Only search results are handled, so the request code must equal the SEARCH ordinal used to
    // start the search.
    if (requestCode != IECAPIListener.Choice.SEARCH.ordinal()) {
      log("Activity request code is not Choice.SEARCH; requestCode = "
            + requestCode);
      return;
    }

    if (resultCode != RESULT_OK) {
      log("Activity result code is not RESULT_OK; resultCode = " + resultCode);
      return;
    }

    if (resultData == null) {
      log("Activity result data is null");
      return;
    }

    if (resultData.getBooleanExtra(xtraExternalAddUserBool, false)) {
      this.addExternalUserDialog.showDialog(resultData);
    } else if (resultData.getBooleanExtra(xtraExternalInviteUserBool, false)) {
      this.inviteExternalUserDialog.showDialog(resultData);
    } else if (resultData.getBooleanExtra(xtraExternalInvitedUserBool, false)) {
      this.invitedExternalUserDialog.showDialog(resultData);
    }
  }

  @Override
  public void onAddUserPositiveClick(final String user_uid,
                                     final String user_name,
                                     final String email) {
    ECAPIcommands.requestIMMemberAddGlobal(getConvID(), user_uid,
          new SimpleECAPIResponseHandler<ECAPIRespIMAddMember>(
                new SimpleECAPIResponseHandler.Callback<ECAPIRespIMAddMember>() {
                  @Override
                  public void onSuccess(ECAPIRespIMAddMember response) {
                    // A code of -1 maps to GENERIC; any other code is used as an index into the
                    // enum's declaration order. For example, 2 selects the third constant, so the
                    // code must lie within the enum's range.
                    Ecapi.ECAPIAddToGroupError error =
                          (response.im_error_code != -1)
                                ? Ecapi.ECAPIAddToGroupError.values()[(int)response.im_error_code]
                                : Ecapi.ECAPIAddToGroupError.GENERIC;
                    // SUCCESS shows nothing. Three known failures get their own texts, and every
                    // other constant, GENERIC included, gets the generic add-failed message.
                    switch (error) {
                      case SUCCESS:
                        break;
                      case NOT_FEDERATED:
                        // Only this message puts the entered email into the title.
                        GroupDetail.this.showError(new ErrorText(
                              ApplicationBreeze2.getStr(R.string.group_addExternal_disabled_title,
                                    email),
                              ApplicationBreeze2.getStr(R.string.group_addExternal_disabled_description)),
                              response, null);
                        break;
                      case MAX_ACTIVE_MEMBER_COUNT_REACHED:
                        GroupDetail.this.showError(new ErrorText(
                              ApplicationBreeze2.getStr(R.string.group_maxActiveMemberCountReached_title),
                              ApplicationBreeze2.getStr(R.string.group_maxActiveMemberCountReached_noCount_description)),
                              response, null);
                        break;
                      case MAX_MEMBER_COUNT_REACHED:
                        GroupDetail.this.showError(new ErrorText(
                              ApplicationBreeze2.getStr(R.string.group_maxHistoricMemberCountReached_title),
                              ApplicationBreeze2.getStr(R.string.group_maxHistoricMemberCountReached_description)),
                              response, null);
                        break;
                      default:
                        GroupDetail.this.showError(new ErrorText(
                              ApplicationBreeze2.getStr(R.string.group_addMemberFailed_title),
                              ApplicationBreeze2.getStr(R.string.group_addMemberFailed_text)),
                              response, null);
                        break;
                    }
                  }

                  @Override
                  public void onError(ECAPIRespIMAddMember errorObject) {
                    // A null error object is only logged, and no error is shown.
                    if (errorObject == null) {
                      GroupDetail.this.log("No object on response to send_feedback");
                      return;
                    }
                    GroupDetail.this.log("Add member to group returned error: "
                          + errorObject.error_code
                          + ": "
                          + errorObject.error_message);
                    GroupDetail.this.showError(errorObject, null);
                  }
                }));
  }

  @Override
  public void onInviteUserPositiveClick(String email, String convID) {
    // Without a conversation ID the invite is sent directly, and failures return to
    // onInviteFailed. With an ID, the conversation is registered under PostSubscriptionAction's
    // INVITE action type.
    if (convID == null || convID.isEmpty()) {
      InviteExternalUserToGroupHelper.INSTANCE.sendInvite(email, this);
    } else {
      PostSubscriptionAction.ActionType.INVITE.addConv(convID);
    }
  }

  @Override
  public void onInviteFailed(ECAPIResponse errorObject) {
    showError(errorObject, null);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // GroupBase.onCreate runs first, so getConvID is set before the UI below uses it.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_imconversation_detail);
    setSupportActionBar((Toolbar)findViewById(R.id.imconv_detail_toolbar));
    this.toolbar = findViewById(R.id.imconv_detail_toolbar);
    setSupportActionBar(this.toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_back_white_outline_24dp);
    this.toolbar.setNavigationIcon(icon);
    getSupportActionBar().setTitle("");
    this.collapsingToolbar = findViewById(R.id.imconv_detail_collapsing_layout);
    this.collapsingToolbar.setTitle("");
    this.titleEditButton = findViewById(R.id.imconv_detail_title_edit);
    if (Build.VERSION.SDK_INT >= 26) {
      this.titleEditButton.setTooltipText(ApplicationBreeze2.getStr(R.string.group_edit_title));
    }
    // Needs titleEditButton and toolbar to be assigned first. The member fragment does not exist
    // yet, so only the button and the insets change here.
    updateAdminFlag();

    String title = null;
    // As in GroupBase, saved state takes precedence over the intent extras.
    if (savedInstanceState != null) {
      this.profileMode =
            savedInstanceState.getInt(bundleMODE);
      title = savedInstanceState.getString(bundleTITLE);
      this.fromMessages =
            savedInstanceState.getBoolean(bundleFromMessages);
    } else {
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        title = extras.getString(xtraTITLE);
        this.profileMode =
              extras.getInt(xtraMODE);
        this.fromMessages =
              extras.getBoolean(xtraFromMessages);
      }
    }

    this.avatarViews =
          new AvatarViews(findViewById(R.id.imconv_main_content),
                AvatarViews.Size.LARGE);
    this.avatarData = new AvatarData();
    this.avatarViews.setOnClickListener(this);
    // Hides the online status indicator on this screen.
    findViewById(R.id.avatar_online_status).setVisibility(View.GONE);

    if (title != null && !title.isEmpty()) {
      this.collapsingToolbar.setTitle(title);
    }

    addFragments();
    // Passes the detail held so far. Before the first cache reply this is the empty one that
    // GroupBase created.
    if (this.imConversationDetail != null) {
      this.fragmentIMMembers.onDetailUpdated(this.imConversationDetail);
    }

    this.fabToggler = new FABToggler(this,
          (ImageView)findViewById(R.id.imconv_detail_star),
          R.drawable.ic_white_star_border,
          R.drawable.ic_white_star);

    this.meetDialog = new CallMeetDialog(getWindow().getDecorView());
    // All meeting overlays start hidden; onClick and innerBackPressed close them again.
    this.meetDialog.makeDialogsInvisible();

    // In create mode the member search opens at once in commit-group mode.
    if (this.profileMode == EditMode.CREATE_ADD_MEMBERS.ordinal()) {
      onAddMembers(true);
    }

    // The add and invite helpers report positive clicks to this activity; the invited helper is
    // given no listener.
    View view =
          findViewById(R.id.imconv_detail_add_external_user_dialog);
    this.addExternalUserDialog =
          new AddExternalUserAddHelper(view, this);
    this.addExternalUserDialog.setupDialog();

    view = findViewById(R.id.imconv_detail_invite_external_user_dialog);
    this.inviteExternalUserDialog =
          new AddExternalUserInviteHelper(view, this);
    this.inviteExternalUserDialog.setupDialog();

    view = findViewById(R.id.imconv_detail_invited_external_user_dialog);
    this.invitedExternalUserDialog =
          new AddExternalUserInvitedHelper(view);
    this.invitedExternalUserDialog.setupDialog();
  }

  @Override
  public String getTopic() {
    // Falls back to an empty string when no detail is held.
    if (this.imConversationDetail != null) {
      return this.imConversationDetail.description;
    } else {
      return "";
    }
  }

  @Override
  public void openLink(String scheme, final String fullURL) {
    // The URL is redacted before logging.
    log("Open link: " + Logger.redact(fullURL));
    super.linkToWebURL(fullURL);
  }

  void addFragments() {
    this.fragmentIMMembers = new IMMembersScroller();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // replace swaps out any fragment in the placeholder; the commit is applied asynchronously.
    transaction.replace(R.id.placeholder_imconv_members, this.fragmentIMMembers);
    transaction.commit();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.fragmentIMMembers = null;
    if (this.avatarViews != null) {
      this.avatarViews.cleanup();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(bundleMODE, this.profileMode);
    // The shown title is saved so onCreate can display it again before the first cache reply
    // arrives.
    outState.putString(bundleTITLE, this.collapsingToolbar != null
          ? this.collapsingToolbar.getTitle().toString()
          : "");
    outState.putBoolean(bundleFromMessages, this.fromMessages);
  }

  @Override
  public void onCacheUpdated(final IMConversationDetail newData) {
    // GroupBase stores the detail only when the ID matches, and the same check is repeated here so
    // the UI ignores other conversations.
    super.onCacheUpdated(newData);
    if (!newData.conversation_id.equals(getConvID())) {
      loge(" got newdata with convID "
            + newData.conversation_id
            + " while expecting convID "
            + getConvID());
      return;
    }
    if (this.collapsingToolbar != null) {
      this.collapsingToolbar.setTitle(newData.title);
    }
    // A cache reply can only switch the star on; a reply that is not a favourite leaves the star
    // as it is.
    if (newData != null && newData.isFavorite() && this.fabToggler != null) {
      this.fabToggler.setState(true, false);
    }
    this.avatarData = newData.conversationData.avatarData;
    this.avatarViews.set(this.avatarData);
    // Passes the whole detail to the member list fragment.
    this.fragmentIMMembers.onDetailUpdated(newData);
    updateAdminFlag(); // Ok, we have a member list, so, let's try and
    // show title edit
  }

  /**
   * Pushes the admin state to the fragment, shows or hides the title edit button, and keeps the
   * left inset while resetting the right one. Example: at density 2.0, an admin gets 80 dp, which
   * is 160 px; others get 20 dp, which is 40 px.
   */
  private void updateAdminFlag() {
    boolean admin = amIAdmin();
    if (this.fragmentIMMembers != null) {
      this.fragmentIMMembers.setAdmin(admin);
    }
    this.titleEditButton.setVisibility(admin
          ? View.VISIBLE
          : View.GONE);
    int left = this.toolbar.getContentInsetLeft();
    log("Insets are: "
          + left
          + " , "
          + this.toolbar.getContentInsetRight());
    int right = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
          admin
                ? TOOLBAR_RIGHT_OFFSET_ADMIN
                : TOOLBAR_RIGHT_OFFSET,
          getResources().getDisplayMetrics());
    log("Right inset will be: " + right);
    this.toolbar.setContentInsetsRelative(left, right);
  }

  /**
   * Compares against the member index that the detail marks as the current user.
   */
  boolean isMe(long index) {
    return this.imConversationDetail != null
          && this.imConversationDetail.self_index == index;
  }

  @Override
  public void innerBackPressed() {
    // The first open overlay that consumes the back press stops the chain. Only when none is open
    // does normal back handling run.
    if (this.meetDialog.onBackPressed()) {
      return;
    }
    if (this.addExternalUserDialog.onBackPressed()) {
      return;
    }
    if (this.inviteExternalUserDialog.onBackPressed()) {
      return;
    }
    if (this.invitedExternalUserDialog.onBackPressed()) {
      return;
    }
    super.innerBackPressed();
  }

  /**
   * Passed as an int ordinal through xtraMODE and saved state, so reordering the constants changes
   * the meaning of stored values.
   */
  public enum EditMode {
    NONE, CREATE_ADD_MEMBERS
  }

}
