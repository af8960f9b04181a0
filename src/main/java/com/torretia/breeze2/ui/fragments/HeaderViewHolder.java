/*
 * Holds the country header row of the pre-meeting numbers list. construct inflates the row layout,
 * setCountry shows the country text, and a press on the country button is logged and then passed
 * to the owning PreMeetingNumbersAdapter.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;

class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener
{
   private TextView country;
   private PreMeetingNumbersAdapter parent;
   
   public static HeaderViewHolder construct(ViewGroup root, LayoutInflater inflater, PreMeetingNumbersAdapter parent)
   {
      // Inflated against root for its layout parameters but not attached; attaching is left to the
      // caller.
      final View view = inflater.inflate(R.layout.element_pre_meeting_numbers_header, root, false /*attachToRoot*/);
      return new HeaderViewHolder(view, parent);
   }
   
   private HeaderViewHolder(View view, PreMeetingNumbersAdapter parent)
   {
      super(view);
      country = (TextView)view.findViewById(R.id.pre_meeting_dial_numbers_country);
      this.parent = parent;
      
      // This holder is the click listener for the country button only.
      view.findViewById(R.id.pre_meeting_dial_numbers_country_button).setOnClickListener(this);
   }
   
   public void setCountry(String c)
   {
      country.setText(c);
   }
   
   @Override
   public void onClick(View v)
   {
      // Logs the press under this holder's class before handing it to the adapter.
      Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, v.getId());
      parent.onCountryButton();
   }
   
}
