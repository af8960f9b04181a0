/*
 * Footer row of the pre-meeting dial-number list, showing the meeting ID inside a localised
 * string; construct inflates its layout and wraps it.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;

class FooterViewHolder extends BaseViewHolder {
  public static FooterViewHolder construct(ViewGroup parent, LayoutInflater inflater) {
    View view = inflater.inflate(R.layout.element_pre_meeting_numbers_footer, parent, false);
    return new FooterViewHolder(view);
  }

  public FooterViewHolder(View v) {
    super(v);
    meetingText = v.findViewById(R.id.pre_meeting_dial_numbers_dn);
  }

  /**
   * The dial number is placed into the meetings_meetingID string resource as its format argument.
   */
  public void setMeetingDN(String dn) {
    meetingText.setText(ApplicationBreeze2.getStr(R.string.meetings_meetingID,
      dn));
  }

  private TextView meetingText;
}
