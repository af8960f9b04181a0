/*
 * Shows recent calls in a list by plugging the CALLS search type into the shared IM search base
 * through a sequence getter, an empty view, a fetcher and an adapter. Each row's ViewHolder fills
 * itself from an IMCallsSearchData entry and picks a direction icon and a location line from the
 * call's outcome, media status and number type. Taps go from the holder to the adapter, then the
 * fragment, then mListener. The call button starts a call with the row's number and audio-only
 * flag. Any other tap on the card opens conversation info for the row's duologue ID.
 */
package com.torretia.breeze2.ui.fragments;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.IMCallsSearchData;
import com.torretia.breeze2.ecapi.decor.response.IMCallsSearchResultsCache;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.PresenceIcon;

/**
 * Recent calls list
 */
public class MainRecentCalls extends MainIMSearchBase {

  public MainRecentCalls() {
    // Sets the search type to CALLS for the base class; makeFetcher and the adapter's
    // getSearchType use the same value.
    super(SLEnums.IMSearchType.CALLS);

  }

  @Override
  protected long getSearchSequence(ECAPIPhoneState.IM im) {
    // Reads the sequence from the calls part of the IM state, so only calls searches are tracked
    // here.
    return im.calls.search_sequence;
  }

  @Override
  protected View findEmptyView() {
    return getView().findViewById(R.id.calls_empty_view);
  }

  @Override
  protected ECAPIRespCache.CommandIMSearchLists makeFetcher() {
    return new ECAPIRespCache.CommandIMSearchLists<IMCallsSearchResultsCache>(
        SLEnums.IMSearchType.CALLS, IMCallsSearchResultsCache.factory);
  }

  @Override
  protected ConversationsAdapter makeConversationsAdapter() {
    return new MainRecentCalls.ConversationsAdapter(this);
  }

  /**
   * With no listener attached, the call request is dropped.
   */
  private void onCall(NumberWrap number, boolean audioOnly) {
    if (mListener != null) { mListener.onCall(number, audioOnly); }
  }

  static class ConversationsAdapter extends ConversationsAdapterBase<
      ConversationsAdapter.ViewHolder,
      IMCallsSearchData, IMCallsSearchResultsCache> {

    /**
     * Back-reference used to route both click paths to the fragment's listener; each path checks
     * it for null first.
     */
    MainRecentCalls owner;

    ConversationsAdapter(MainRecentCalls own) {
      super(own, IMCallsSearchResultsCache.factory);
      owner = own;
    }

    @Override public ConversationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      View view = inflater.inflate(R.layout.element_recent_call, parent, false);
      return new ViewHolder(view, this);
    }

    public void onClickMessages(String convID) {
      if (owner != null && owner.mListener != null) {
        owner.mListener.imConversationShowInfo(convID);
      }
    }

    @Override protected SLEnums.IMSearchType getSearchType() {
      return SLEnums.IMSearchType.CALLS;
    }

    @Override public void onViewRecycled(ViewHolder holder) {
      super.onViewRecycled(holder);
      // Lets the holder's avatar views clean up before the row is bound to another entry.
      holder.onRecycled();
    }

    private void onCall(NumberWrap number, boolean audioOnly) {
      if (owner != null) { owner.onCall(number, audioOnly); }
    }

    public static class ViewHolder extends ViewHolderBase<IMCallsSearchData>
        implements View.OnClickListener {

      /**
       * These four fields are copied from the last bound entry by updateFromData, so the click
       * handler can act without the data object.
       */
      String convID;
      long recentID;
      NumberWrap number;
      boolean audio;

      @Override
      public void onClick(View v) {
        // The press is logged before the adapter null check, so taps that are then ignored are
        // still logged.
        Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED,
            v.getId(), ApplicationBreeze2.getCurrentContext(), recentID);

        if (null == adapter) { return; }
        // Only the call button and the card have this holder as their click listener, so any other
        // ID here means the card.
        if (v.getId() == R.id.recent_call_button) {
          log(Log.DEBUG, "Call button clicked");
          adapter.onCall(number, audio);
        }
        else {
          adapter.onClickMessages(convID);
        }
      }

      ConversationsAdapter adapter;

      AvatarViews avatarViews;
      TextView title, location, date, time;
      ImageView icon;
      Drawable unreadBackgroundMissedCalls;
      Drawable unreadBackgroundNormal;
      View cardView;
      View spinner;
      PresenceIcon presenceIcon;
      ImageView callButton;

      public ViewHolder(View v, ConversationsAdapter recentAdapter) {
        super(v);

        adapter = recentAdapter;

        avatarViews = new AvatarViews(v, AvatarViews.Size.LIST);
        title = v.findViewById(R.id.recent_title);
        location = v.findViewById(R.id.recent_location);
        date = v.findViewById(R.id.recent_date);
        time = v.findViewById(R.id.recent_time);
        icon = v.findViewById(R.id.recent_icon);
        // Cleared so that a new holder shows no date until updateFromData sets one.
        date.setText("");

        unreadBackgroundMissedCalls = v.getResources().getDrawable(R.drawable.count_bubble_red);
        unreadBackgroundNormal = v.getResources().getDrawable(R.drawable.count_bubble_blue);

        cardView = v.findViewById(R.id.recent_card);
        cardView.setOnClickListener(this);

        spinner = v.findViewById(R.id.recent_spinner);

        ImageView presenceIconView = v.findViewById(R.id.recent_online_status);
        presenceIcon = new PresenceIcon(presenceIconView, false);

        callButton = v.findViewById(R.id.recent_call_button);
        callButton.setOnClickListener(this);
      }

      @Override
      public void updateFromData(IMCallsSearchData cd) {
        recentID = cd.getID();
        convID = cd.ecapiData.duologue_id;

        // Reverses setSpinner, because a reused holder may still be showing the spinner instead of
        // the card.
        cardView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);

        title.setText(StateDecorator.localizeName(cd.title));

        avatarViews.set(cd.avatarData);

        date.setText(cd.getDateString());
        time.setText(cd.getTimeString());

        // Any media status other than AUDIO_ONLY counts as video, which selects the video icons
        // and makes the button request a video call.
        audio = (cd.getMediaStatus() == MessageTypes.RecentCallMediaStatus.AUDIO_ONLY);
        number = cd.getNumber();

        // getLocationText reads the audio field, so this call must come after audio is set above.
        location.setText(getLocationText(cd, number));

        // Answered incoming calls get incoming icons, unanswered incoming calls get missed icons,
        // and all three outgoing outcomes share the outgoing icons. For example,
        // INCOMING_UNANSWERED with audio true gives ic_list_missed_voice. Any other outcome
        // throws, so binding fails instead of showing no icon.
        int missedIconRes = 0;
        switch (cd.getOutcome()) {
          case INCOMING_ANSWERED_HERE:
          case INCOMING_ANSWERED_ELSEWHERE:
            missedIconRes = audio ? R.drawable.ic_list_incoming_voice : R.drawable.ic_list_incoming_video;
            break;
          case INCOMING_UNANSWERED:
            missedIconRes = audio ? R.drawable.ic_list_missed_voice : R.drawable.ic_list_missed_video;
            break;
          case OUTGOING_ANSWERED:
          case OUTGOING_UNANSWERED:
          case OUTGOING_NOT_CONNECTED:
            missedIconRes = audio ? R.drawable.ic_list_outgoing_voice : R.drawable.ic_list_outgoing_video;
            break;
          default:
            throw new IllegalStateException("Unknown outcome " + cd.getOutcome());
        }
        icon.setImageDrawable(icon.getResources().getDrawable(missedIconRes));

        // The button icon matches the call type that adapter.onCall will request with the same
        // audio flag.
        int callIconRes = audio ?  R.drawable.ic_black_call: R.drawable.ic_black_video_cam;
        callButton.setImageDrawable(callButton.getResources().getDrawable(callIconRes));
      }

      private String getLocationText(IMCallsSearchData cd, NumberWrap number) {
        // Conference entries get the meeting label whatever their number type.
        if (cd.avatarData.isConference()) {
          return ApplicationBreeze2.getStr(R.string.calls_internal_meeting);
        }
        switch (cd.getNumberType()) {
          case CLOUD:
          case UNKNOWN:
            // For cloud or unknown numbers, a non-empty label from the raw data wins. A null or
            // empty label falls back to the unknown voice or video string, chosen by the audio
            // field.
            if ((cd.ecapiData.number.label != null) && !cd.ecapiData.number.label.isEmpty()) {
              return cd.ecapiData.number.label;
            }
            else {
              return audio ? ApplicationBreeze2.getStr(R.string.calls_unknown_voice)
                  : ApplicationBreeze2.getStr(R.string.calls_unknown_video);
            }
          case INTERNAL:
            return audio ? ApplicationBreeze2.getStr(R.string.calls_internal_voice)
                : ApplicationBreeze2.getStr(R.string.calls_internal_video);
          case MOBILE:
            return ApplicationBreeze2.getStr(R.string.contact_number_mobile);
          case HOME:
            return ApplicationBreeze2.getStr(R.string.contact_number_home);
          case WORK:
            return ApplicationBreeze2.getStr(R.string.contact_number_work);
        }
        // Reached only for a number type that none of the cases returns for.
        throw new IllegalStateException("Unknown number type " + cd.getNumberType());
      }

      @Override
      public void setSpinner() {
        // Loading state: the card is hidden until updateFromData makes it visible again.
        cardView.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
      }

      private void log(int prio, String message) {
        Logger.get().log(prio, getClass().getName(), message);
      }

      public void onRecycled() {
        avatarViews.cleanup();
      }
    }
  }
}
