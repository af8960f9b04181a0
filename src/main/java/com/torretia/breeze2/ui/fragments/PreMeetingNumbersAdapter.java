/*
 * Adapts a dial-in number list as a header row, one row per number and a footer row. For example,
 * three numbers give a count of 5: position 0 is the header, 1 to 3 are numbers[0] to numbers[2],
 * and 4 is the footer. Dial and country requests go to the fragment through a weak reference, so
 * the adapter does not keep it alive; once it is gone, requests are dropped.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torretia.breeze2.ecapi.ECAPIRespConferenceDialInfo;

import java.lang.ref.WeakReference;

class PreMeetingNumbersAdapter extends CallPreMeetingOpaqueBase.Adapter<BaseViewHolder> {
  private LayoutInflater inflater;
  /**
   * Starts empty, so before setNumbers the list holds only the header and footer.
   */
  private ECAPIRespConferenceDialInfo.PSTNNumber[] numbers = new ECAPIRespConferenceDialInfo.PSTNNumber[0];
  private WeakReference<CallPreMeetingNumbers> parent;
  private String country;
  private String meetingDN;
  private String meetingDNFormatted;

  PreMeetingNumbersAdapter(LayoutInflater _inflater, CallPreMeetingNumbers frag) {
    inflater = _inflater;
    parent = new WeakReference<>(frag);
  }

  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Reverses getItemViewType, which returns enum ordinals.
    CallPreMeetingNumbers.ViewType view = CallPreMeetingNumbers.ViewType.values()[viewType];
    switch (view) {
    case HEADER:
      return HeaderViewHolder.construct(parent, inflater, this);
    case FOOTER:
      return FooterViewHolder.construct(parent, inflater);
    case NUMBER:
      return NumberViewHolder.construct(parent, inflater, this);
    }
    // Unknown type
    return null;
  }

  @Override
  public void onBindViewHolder(BaseViewHolder holder, int position) {
    // The casts rely on getItemViewType using the same position-to-type mapping.
    if(position == 0) {
      ((HeaderViewHolder)holder).setCountry(country);
      return;
    }
    int numberPos = position - 1;
    if(numberPos < numbers.length) {
      ((NumberViewHolder)holder).update(numbers[numberPos]);
    }
    else {
      ((FooterViewHolder)holder).setMeetingDN(meetingDNFormatted);
    }
  }

  @Override
  public int getItemCount() {
    // The two extra items are the header and the footer.
    return numbers.length + 2;
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return CallPreMeetingNumbers.ViewType.HEADER.ordinal();
    }
    if((position - 1) == numbers.length) {
      return CallPreMeetingNumbers.ViewType.FOOTER.ordinal();
    }
    return CallPreMeetingNumbers.ViewType.NUMBER.ordinal();
  }

  public void setNumbers(ECAPIRespConferenceDialInfo.PSTNNumber[] _numbers, String _country,
      String _meetingDN, String _meetingDNFormatted) {
    numbers = _numbers;
    country = _country;
    meetingDN = _meetingDN;
    meetingDNFormatted = _meetingDNFormatted;
    // A full refresh, because the new array's length and every row may differ.
    notifyDataSetChanged();
  }

  public void dial(String dialString) {
    CallPreMeetingNumbers p = parent.get();
    // The fragment may already be gone; the dial request is then dropped.
    if(p == null) { return; }
    // The comma is a dial pause before the meeting number
    p.dial(dialString + "," + meetingDN);
  }

  public void onCountryButton() {
    CallPreMeetingNumbers p = parent.get();
    if(p == null) { return; }
    p.onCountryButton();
  }
}
