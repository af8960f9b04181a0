/*
 * A list row for one PSTN dial-in number. It shows the number's user string and, when the row is
 * tapped, asks its adapter to dial the stored E.164 string. construct is the creation path and
 * inflates the row layout.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespConferenceDialInfo;
import com.torretia.breeze2.service.Logger;

class NumberViewHolder extends BaseViewHolder implements View.OnClickListener {
  private final TextView numberView;
  private PreMeetingNumbersAdapter parent;
  private String dialString;

  public static NumberViewHolder construct(ViewGroup parent,
      LayoutInflater inflater, PreMeetingNumbersAdapter _parent) {
    View view = inflater.inflate(R.layout.element_pre_meeting_numbers_number, parent, false);
    return new NumberViewHolder(view, _parent);
  }

  private NumberViewHolder(View itemView, PreMeetingNumbersAdapter _parent) {
    super(itemView);
    numberView = itemView.findViewById(R.id.pre_meeting_numbers_dial_number);
    parent = _parent;
    itemView.setOnClickListener(this);
  }

  public void update(ECAPIRespConferenceDialInfo.PSTNNumber number) {
    numberView.setText(number.userString);
    // Kept for the click handler, because the displayed text and the dialled string are separate
    // fields.
    dialString = number.e164;
  }

  @Override
  public void onClick(View view) {
    Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED,
        R.id.pre_meeting_numbers_dial_number, ApplicationBreeze2.getCurrentContext(), dialString);
    // The adapter appends a dial pause and the meeting number before passing this on.
    parent.dial(dialString);
  }
}
