/*
 * Feeds a RecyclerView with the country list, marking which rows start a new initial letter so a
 * letter heading appears only on those rows. setCountries replaces the array and rebuilds a
 * parallel boolean array. Row taps come from CountryViewHolder and are passed to the parent screen
 * through a weak reference.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.torretia.breeze2.R;
import com.torretia.breeze2.service.PreMeetingDetailsTracker;

import java.lang.ref.WeakReference;

class CountriesAdapter extends CallPreMeetingOpaqueBase.Adapter<CountryViewHolder> {
    private PreMeetingDetailsTracker.PreMeetingCountry[] countries;
    private boolean[] showLetters;
    private LayoutInflater inflater;
    /**
     * A weak reference, so the adapter does not keep the screen alive; taps are dropped once the
     * screen has been collected.
     */
    private WeakReference<CallPreMeetingCountries> refParent;

    CountriesAdapter(LayoutInflater inflater, CallPreMeetingCountries parent) {
        /* Start empty until setCountries() provides the data */
        this.countries = new PreMeetingDetailsTracker.PreMeetingCountry[0];
        this.showLetters = new boolean[0];
        this.inflater = inflater;
        this.refParent = new WeakReference<>(parent);
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.element_pre_meeting_country, parent, false);
        return new CountryViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
        // Ignores positions beyond the current array, so a bind after the data shrinks does
        // nothing.
        if (position >= countries.length) return;
        holder.update(countries[position], showLetters[position]);
    }

    @Override
    public int getItemCount() {
        return countries.length;
    }

    void setCountries(@NonNull PreMeetingDetailsTracker.PreMeetingCountry[] countries) {
        this.countries = countries;

        /* These parameters are all set at once so must be rebuilt here,
         * when data is complete.
         * Assume countries are sorted by name
         */
        showLetters = new boolean[countries.length];
        if (countries.length > 0) {
            showLetters[0] = true;
        }
        for (int i = 1; i < countries.length; ++i) {
            if (!countries[i].getLocalisedFirstChar().equals(countries[i - 1].getLocalisedFirstChar())) {
                showLetters[i] = true;
            }
        }
    }

    public void onClickCountry(String iso2code) {
        CallPreMeetingCountries parent = refParent.get(); /* Lock so can't vanish under us */
        if (parent != null) parent.onClickCountry(iso2code);
    }
}
