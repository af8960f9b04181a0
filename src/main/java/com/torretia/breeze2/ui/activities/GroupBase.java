/*
 * Binds an activity to one IM conversation and keeps a cached copy of that conversation's details
 * current. onCreate takes the conversation ID from saved state, or else from the intent extras,
 * and falls back to a contact UID when no ID is present. Each updateState call subscribes to the
 * conversation and asks the cache for fresh details when the phone state's change_seq differs from
 * the last one seen. The cache listener then stores the reply in imConversationDetail. When there
 * is no ID but there is a contact UID, and a subclass allows it, a CreateDuologueWithUID helper is
 * started; its failure is reported through onAutoCreateDuologueFailed, which shows the error and
 * finishes.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;

import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.helpers.CreateDuologueWithUID;

public abstract class GroupBase
      extends BaseInner
      implements ECAPIRespCache.OnECAPICacheListener<IMConversationDetail>,
      CreateDuologueWithUID.Callback {
  private static final String bundleCONVID = "convid";
  private static final String bundleContactUserUID = "contactUserUID";
  /**
   * Empty means that no conversation is known yet; the guards in onCreate and updateState test
   * isEmpty, not null.
   */
  private String convID = "";
  private String contactUserUID = null;
  private CreateDuologueWithUID autoCreateDuologueWithUID;
  /**
   * The last change_seq for which details were requested. onCreate resets it to -1, so the first
   * updateState that finds the conversation requests details, unless change_seq is itself -1.
   */
  private long changeSeq;
  protected IMConversationDetail imConversationDetail;
  private ECAPIRespCache.CommandIMConversationDetail<IMConversationDetail>
        cacheConv =
          new ECAPIRespCache.CommandIMConversationDetail<IMConversationDetail>();

  protected GroupBase() {
    super();
    // Registering in the constructor puts the listener in place before updateState or setConvId
    // can issue the first request; onDestroy releases it.
    this.cacheConv.listenerRegister(this);
    // Starts with an empty detail, so readers get an object before the first cache reply arrives.
    this.imConversationDetail = new IMConversationDetail();
  }

  @Override
  public void updateState(StateDecorator newPhoneState) {
    super.updateState(newPhoneState);
    // No update work is done until an ID is known, or while the activity is stopped or finishing.
    if (this.convID.isEmpty()) {
      return;
    }
    if (!isStarted() || isFinishing()) {
      return;
    }
    this.subscriptionLock.subscribe(this.convID);
    ECAPIPhoneState.IM.Conversation conv = this.phoneState.getIMConversation(this.convID);
    if (conv == null) {
      return;
    }
    // Example: the stored changeSeq is -1 and the conversation reports 5, so details are requested
    // and 5 is stored. Later calls that still see 5 do nothing until the value changes.
    if (conv.change_seq != this.changeSeq) {
      this.cacheConv.makeRequest(this.convID);
      this.changeSeq = conv.change_seq;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    cleanup(this.cacheConv, this);
  }

  @Override
  public void onCacheUpdated(IMConversationDetail newData) {
    // Drops replies for any other conversation, such as a reply that arrives after setConvId has
    // switched the ID.
    if (!newData.conversation_id.equals(this.convID)) {
      loge(" got newdata with convID "
            + newData.conversation_id
            + " while expecting convID "
            + this.convID);
      return;
    }
    this.imConversationDetail = newData;
  }

  /**
   * False until a cache reply carrying conversationData with the ADMIN member flag has been
   * stored.
   */
  public boolean amIAdmin() {
    return this.imConversationDetail != null
          && this.imConversationDetail.conversationData != null
          && this.imConversationDetail.conversationData.hasMemberFlag(
                MessageTypes.ImMemberFlags.ADMIN);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state takes precedence over intent extras, and the two use different keys. A contact
    // UID is read only when the ID is empty.
    if (savedInstanceState != null) {
      this.convID = savedInstanceState.getString(bundleCONVID, "");
      if (this.convID.isEmpty()) {
        this.contactUserUID =
              savedInstanceState.getString(bundleContactUserUID, null);
      }
    } else {
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        this.convID = extras.getString("xconvID", "");
        if (this.convID.isEmpty()) {
          this.contactUserUID =
                extras.getString("xcontactUserUID", null);
        }
      }
    }
    this.changeSeq = -1;
    // Auto-creation needs an empty ID, a non-empty contact UID and allowAutoCreate returning true.
    // create is followed at once by retry, and onStart retries again.
    if (this.convID.isEmpty()
          && this.contactUserUID != null
          && !this.contactUserUID.isEmpty()
          && allowAutoCreate()) {
      this.autoCreateDuologueWithUID = new CreateDuologueWithUID(this, 1, true);
      this.autoCreateDuologueWithUID.create();
      this.autoCreateDuologueWithUID.retry();
    } else if (this.convID.isEmpty()) {
      logw("ConvID has not been set!");
      finish();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (this.autoCreateDuologueWithUID != null) {
      this.autoCreateDuologueWithUID.retry();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The conversation ID and the contact UID are saved, so a restore during creation can resume
    // it.
    outState.putString(bundleCONVID, this.convID);
    outState.putString(bundleContactUserUID, this.contactUserUID);
  }

  protected String getConvID() {
    return this.convID;
  }

  @Override
  public void setConvId(String convId) {
    log("Set conversation ID to " + convId);
    this.convID = convId;
    // Details are requested here only if the phone state already knows the conversation. Otherwise
    // the later updateState call requests them once the conversation appears.
    if (this.phoneState.getIMConversation(this.convID) != null) {
      this.cacheConv.makeRequest(this.convID);
    }
    this.subscriptionLock.subscribe(this.convID);
  }

  @Override
  public String getUserUID() {
    return this.contactUserUID;
  }

  @Override
  public void onAutoCreateDuologueFailed(ECAPIResponse resp) {
    log("Conversation creation failed");
    showError(resp, new Runnable() {
      @Override
      public void run() {
        finish();
      }
    });
  }

  /**
   * Subclasses return true to enable auto-creation. With the default, an activity started without
   * an ID finishes.
   */
  protected boolean allowAutoCreate() {
    return false;
  }
}
