/*
 * Shows one country row: its localised name and, only when the adapter asks, its first letter. The
 * holder remembers the bound country's ISO code, and a tap on the name logs the press and passes
 * that code to the adapter.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PreMeetingDetailsTracker;

/* The ViewHolder of CountriesAdapter */
class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView countryName;
    private final TextView countryLetter;
    private String countryCode;
    private final CountriesAdapter parent;

    CountryViewHolder(View view, CountriesAdapter parent) {
        super(view);

        countryName = view.findViewById(R.id.pre_meeting_countries_name);
        countryLetter = view.findViewById(R.id.pre_meeting_countries_letter);

        countryName.setClickable(true);
        countryName.setOnClickListener(this);

        this.parent = parent;
    }

    public void update(PreMeetingDetailsTracker.PreMeetingCountry country, boolean showLetter) {
        countryName.setText(country.getLocalisedName());

        if (showLetter) {
            countryLetter.setText(country.getLocalisedFirstChar());
        } else {
            // Clears any letter left over from the row's previous use when the holder is recycled.
            countryLetter.setText("");
        }

        // Replaced on each bind so a tap reports the country now shown; null until the first bind.
        countryCode = country.getISO2Code();
    }

    @Override
    public void onClick(View v) {
        Logger m = Logger.get();
        m.logAction(getClass(), Logger.USER_ACTION.PRESSED, v.getId());
        parent.onClickCountry(countryCode);
    }
}
