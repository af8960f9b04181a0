/*
 * Shows a country list that PreMeetingDetailsTracker sorts for choosing which country's dial-in
 * numbers to show. A spinner shows until the tracker has countries. Picking a country records it
 * as the override and returns the parent to the numbers screen, and the back button returns there
 * too.
 */
package com.torretia.breeze2.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.PreMeetingDetailsTracker;
import com.torretia.breeze2.ui.activities.InCall;

public class CallPreMeetingCountries extends CallPreMeetingOpaqueBase<CountriesAdapter> {
    private LinearLayout header;

    @Override
    protected View inflate(LayoutInflater inflater, ViewGroup container) {
        View form = inflater.inflate(R.layout.fragment_call_pre_meeting_countries, container, false);
        header = form.findViewById(R.id.pre_meeting_countries_header);
        return form;
    }

    @Override
    protected CountriesAdapter makeAdapter(LayoutInflater localInflater) {
        return new CountriesAdapter(localInflater, this);
    }

    @Override
    protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        // A null result means the country list is not available yet, so the spinner stays up until
        // a later update.
        PreMeetingDetailsTracker.PreMeetingCountry[] sortedCountries = PreMeetingDetailsTracker.get().generateSortedCountries();
        if (sortedCountries != null) {
            setRecyclerVisible();
            adapter.setCountries(sortedCountries);
        } else {
            setSpinnerVisible();
        }
    }

    @Override
    protected void showContactStrings(ECAPIPhoneState.Calls.Call call, String string) {

    }

    @Override
    public void onStart() {
        super.onStart();
        getFrame().findViewById(R.id.pre_meeting_countries_back).setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getFrame().findViewById(R.id.pre_meeting_countries_back).setOnClickListener(this);
    }

    @Override
    protected boolean innerOnClick(int id) {
        if (id == R.id.pre_meeting_countries_back) {
            // Switches back to numbers, then still passes the ID to the base class's handling.
            getParent().setPreMeetingMode(InCall.PreMeetingMode.NUMBERS);
        }
        return super.innerOnClick(id);
    }

    public void onClickCountry(String countryCode) {
        // Clicks that arrive after the fragment has stopped are dropped.
        if (!isStarted()) return;
        // The override is stored in the tracker before the switch, so the numbers screen can read
        // it from there.
        PreMeetingDetailsTracker.get().setOverrideCountry(countryCode);
        getParent().setPreMeetingMode(InCall.PreMeetingMode.NUMBERS);
    }

    @Override
    public void onWindowInsets(WindowInsets w) {
        super.onWindowInsets(w);
        // Only horizontal padding follows the system insets. Top and bottom stay at zero.
        header.setPadding(w.getSystemWindowInsetLeft(), 0, w.getSystemWindowInsetRight(), 0);
    }
}
