/*
 * Lets a group admin switch a conversation between public and private using two radio-style
 * images. Both images start off until onCacheUpdated delivers the conversation's detail, which
 * then turns on the matching one. A click sends the new setting, calls innerBackPressed and
 * updates the images locally. Updates for another conversation ID are logged and ignored, and
 * losing admin rights triggers innerBackPressed.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;

public class GroupPrivacy extends GroupBase implements View.OnClickListener {

  @Override
  protected IECAPIListener.Choice getActivityChoice() {
    return IECAPIListener.Choice.GROUP_PRIVACY;
  }

  private ImageView imagePrivate;
  private ImageView imagePublic;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_imconversation_privacy);
    imagePrivate = findViewById(R.id.imconv_privacy_image_private);
    imagePrivate.setOnClickListener(this);
    imagePublic = findViewById(R.id.imconv_privacy_image_public);
    imagePublic.setOnClickListener(this);

    // Neither option shows as selected until cache data says which one applies.
    setEnabled(imagePublic, false);
    setEnabled(imagePrivate, false);
  }

  @Override
  public void onClick(View view) {
    logClick(view.getId());
    switch (view.getId()) {
      case R.id.imconv_privacy_image_private:
      case R.id.imconv_privacy_layout_private:
        handleClick(false);
        break;
      case R.id.imconv_privacy_image_public:
      case R.id.imconv_privacy_layout_public:
        handleClick(true);
        break;
      default:
        log("Unknown click id: "+view.getId());
    }
  }

  private void handleClick(boolean makePublic){
    // With no conversation ID yet there is nothing to change, so the click is dropped.
    if(getConvID().isEmpty()) {
      return;
    }
    ECAPIcommands.actionIMSetPublic(getConvID(), makePublic);
    innerBackPressed();
    // Set control status
    setControls(makePublic);
  }

  @Override
  public void onCacheUpdated(IMConversationDetail newData) {
    super.onCacheUpdated(newData);
    if (!newData.conversation_id.equals(getConvID())) {
      loge(" got newdata with convID " + newData.conversation_id + " while expecting convID " + getConvID());
      return;
    }
    if (!amIAdmin()) {
      log("Switching back to IMConvDetails as no longer admin");
      innerBackPressed();
      return;
    }
    setControls(newData.isPublic());
  }

  private void setControls(boolean isPublic){
    // Exactly one image is on: isPublic true turns the public image on and the private one off,
    // and false does the reverse.
    setEnabled(imagePublic, isPublic);
    setEnabled(imagePrivate, !isPublic);
  }

  private void setEnabled(ImageView image, boolean enabled){
    int id = enabled ?
        R.drawable.radio_button_on :
        R.drawable.radio_button_off;

    image.setImageDrawable(getResources().getDrawable(id));
  }
}
