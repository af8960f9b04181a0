/*
 * Edits a group's name, description and avatar while the user is an admin. onCacheUpdated fills
 * the two text fields from the conversation detail, but only while a field is not dirty, so server
 * updates never overwrite what the user is typing. A TextWatcher tracks dirtiness and whether Save
 * is enabled; Save sends only the dirty fields and then calls innerBackPressed. Dirty text
 * survives recreation through the saved-instance Bundle. Avatar changes go through
 * AttachmentChooser callbacks that pass the picture on to cropping or unset it.
 */
package com.torretia.breeze2.ui.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.helpers.AttachmentChooser;
import com.torretia.breeze2.ui.helpers.AvatarViews;

/**
 * Edit the group name and description
 */
public class GroupTitle extends GroupBase implements TextWatcher, View.OnClickListener, AttachmentChooser.AttachmentChooserCallback {

  @Override
  protected IECAPIListener.Choice getActivityChoice() {
    return IECAPIListener.Choice.GROUP_TITLE;
  }

  private static final String bundleSavedName = "savedName";
  private static final String bundleSavedDesc = "savedDescription";

  private EditText groupName;
  private EditText groupDesc;
  private String lastGroupName;
  private String lastGroupDesc;
  private boolean saveMenuItemEnabled;
  /**
   * Becomes true once the user changes the field. A dirty field is never replaced by cache
   * updates, and only dirty fields are sent on Save.
   */
  private boolean dirtyName;
  private boolean dirtyDesc;
  /**
   * Set just before onCacheUpdated writes a field, so the resulting afterTextChanged can tell that
   * the write came from server data rather than from the user.
   */
  private boolean settingNameFromStateUpdate;
  private boolean settingDescFromStateUpdate;
  private AvatarViews avatar;
  private ImageView avatarChooserButton;
  private AttachmentChooser avatarChooser;
  private View avatarChooserFrame;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_imconversation_title);
    groupName = findViewById(R.id.imconv_title_group_name);
    groupDesc = findViewById(R.id.imconv_title_group_description);


    String name = null;
    String desc = null;
    if (savedInstanceState != null) {
      name = savedInstanceState.getString(bundleSavedName, null);
      desc = savedInstanceState.getString(bundleSavedDesc, null);
    }
    // Restored text came from a dirty field, so it is marked dirty here. The watcher is attached
    // only afterwards, so this setText does not reach afterTextChanged.
    if (name != null) {
      groupName.setText(name);
      dirtyName = true;
    }

    if (desc != null) {
      groupDesc.setText(desc);
      dirtyDesc = true;
    }

    groupName.addTextChangedListener(this);
    groupDesc.addTextChangedListener(this);

    ActionBar actionbar = getSupportActionBar();

    Drawable drawable = getResources().getDrawable(R.drawable.ic_black_close);
    drawable.setColorFilter(getResources().getColor(R.color.opaque_bright_white), PorterDuff.Mode.SRC_ATOP);
    actionbar.setHomeAsUpIndicator(drawable);

    avatarChooserFrame = findViewById(R.id.group_edit_avatar_frame);
    avatar = new AvatarViews(avatarChooserFrame, AvatarViews.Size.LARGE, true);

    avatarChooserButton = findViewById(R.id.group_edit_avatar_button);
    avatarChooserButton.setOnClickListener(this);
    avatarChooser = new AttachmentChooser(this, this, savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Forces the soft keyboard open and focuses the name field each time the screen resumes.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    groupName.requestFocus();
  }

  @Override
  public void onCacheUpdated(IMConversationDetail newData) {
    super.onCacheUpdated(newData);
    if (!newData.conversation_id.equals(getConvID())) {
      loge("" + " got newdata with convID \"" + newData.conversation_id + "\" while expecting convID \"" + getConvID() + "\"");
      return;
    }
    if (!amIAdmin()) {
      log("Switching back to IMConvDetails as no longer admin");
      innerBackPressed();
      return;
    }

    avatar.set(newData.conversationData.avatarData);

    // The avatar button is shown only when the detail lists avatar upload as a permitted action.
    avatarChooserButton.setVisibility(newData.hasPermittedAction(MessageTypes.IM_PERMITTED_ACTION.IM_PERMITTED_ACTION_AVATAR_UPLOAD) ? View.VISIBLE : View.GONE);

    // Server values are copied only into a clean field, and only when they differ from the last
    // copy. For example, title "Team" sets lastGroupName to "Team" and raises the flag; the
    // resulting afterTextChanged sees "Team" equal to lastGroupName and clears both dirtyName and
    // the flag.
    if (!dirtyName && (lastGroupName == null || !lastGroupName.equals(newData.title))) {
      lastGroupName = newData.title;
      settingNameFromStateUpdate = true;
      groupName.setText(lastGroupName);
    }
    if (!dirtyDesc && (lastGroupDesc == null || !lastGroupDesc.equals(newData.description))) {
      lastGroupDesc = newData.description;
      settingDescFromStateUpdate = true;
      groupDesc.setText(lastGroupDesc);
    }
  }

  @Override
  public void updateState(StateDecorator newPhoneState) {
    super.updateState(newPhoneState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_save, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.menu_action_save);
    // Save is enabled only when the trimmed name is non-empty, and the result is cached in
    // saveMenuItemEnabled for afterTextChanged to compare against.
    saveMenuItemEnabled = groupName != null && !groupName.getText().toString().trim().isEmpty();
    item.setEnabled(saveMenuItemEnabled);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    logClick(item.getItemId());

    switch (item.getItemId()) {
      case R.id.menu_action_save:
        // Each field is sent only if dirty, and the title also only if it is not blank, so an
        // unchanged field causes no command. The screen is left afterwards either way.
        String name = groupName.getText().toString();
        String desc = groupDesc.getText().toString();
        // Shouldn't be possible, as the menu item is disabled....
        if (dirtyName && !name.trim().isEmpty()) {
          ECAPIcommands.actionIMSetTitle(getConvID(), name);
        }
        if (dirtyDesc) {
          ECAPIcommands.actionIMSetDescription(getConvID(), desc);
        }

        innerBackPressed();
        return true;
    }
    return false;
  }

  /**
   * Select grey over blue
   */
  private void setSelectedColour(TextView view, boolean setInverted) {
    int id = setInverted ?
        R.color.black_38 :
        R.color.starleafblue;
    view.setTextColor(getResources().getColor(id));
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

  }

  @Override
  public void afterTextChanged(Editable editable) {
    String name = groupName.getText().toString();
    String desc = groupDesc.getText().toString();

    // Enable/disable save
    if (name.trim().isEmpty() == saveMenuItemEnabled) {
      // Rebuilds the menu only when blankness disagrees with the cached state: a blank name while
      // Save is enabled, or a non-blank name while it is disabled.
      invalidateOptionsMenu();
    }

    // See if dirty
    if (editable == groupName.getEditableText()) {
      dirtyName = true;
      // Any edit marks the field dirty except the one caused by onCacheUpdated: when the flag is
      // set and the text equals lastGroupName, the field is clean again and the flag is consumed.
      if (lastGroupName != null && settingNameFromStateUpdate && lastGroupName.equals(name)) {
        dirtyName = false;
        settingNameFromStateUpdate = false;
      }
    } else if (editable == groupDesc.getEditableText()) {
      dirtyDesc = true;
      if (lastGroupDesc != null && settingDescFromStateUpdate && lastGroupDesc.equals(desc)) {
        dirtyDesc = false;
        settingDescFromStateUpdate = false;
      }
    } else {
      // Only the two fields register this watcher, so any other Editable is unexpected.
      throw new IllegalStateException();
    }
  }

  @Override
  public void onClick(View view) {
    logClick(view.getId());
    switch (view.getId()) {
      case R.id.group_edit_avatar_button:
        avatarChooser.openAttachmentPullMenu(hasAvatar());
        break;
    }
  }

  @Override
  public void onChooseFile(Uri inputUri, String mimeType, String userFilename, boolean internalFileTemp) {
    // The chosen file is passed on to cropping together with this conversation's ID and current
    // title.
    switchCropAvatar(inputUri, mimeType, userFilename, internalFileTemp, getConvID(), getConvTitle());
  }

  @Override
  public boolean onlyAllowJPEG() {
    return true;
  }

  @Override
  public AttachmentChooser.ChooserType getAttachmentChooserType() {
    // An existing profile picture selects the change variant of the chooser, otherwise the
    // new-avatar variant.
    return hasAvatar() ? AttachmentChooser.ChooserType.CHANGE_AVATAR : AttachmentChooser.ChooserType.NEW_AVATAR;
  }

  private boolean hasAvatar() {
    return avatar != null && avatar.hasAvatarProfilePicture();
  }

  @Override
  public void deleteAvatar() {
    ECAPIcommands.actionIMUnsetAvatar(getConvID());
  }

  private String getConvTitle() {
    // Returns null while no conversation detail is held yet.
    return imConversationDetail == null ?
        null :
        imConversationDetail.title;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    avatar.cleanup();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only dirty text is saved; onCreate restores it and marks it dirty again.
    if (dirtyName) {
      outState.putString(bundleSavedName, groupName.getText().toString());
    }
    if (dirtyDesc) {
      outState.putString(bundleSavedDesc, groupDesc.getText().toString());
    }
  }
}
