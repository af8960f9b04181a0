/*
 * Lists the dial-in phone numbers for the meeting, which PreMeetingDetailsTracker looks up for its
 * default country's locale. The list starts empty, which shows a spinner. updateCallUI replaces it
 * once the tracker has numbers for that country, and passes the conference DN along. onStart asks
 * ECAPICommands to make sure the dial-in info exists. Clicks return to the main pre-meeting
 * screen, hang up, or open the country list, and dial forwards a number to the parent activity.
 */
package com.torretia.breeze2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespConferenceDialInfo;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.PreMeetingDetailsTracker;
import com.torretia.breeze2.ui.activities.InCall;

import java.util.Locale;

public class CallPreMeetingNumbers extends CallPreMeetingOpaqueBase<PreMeetingNumbersAdapter> {
    private View closeSpacer;
    enum ViewType {
        HEADER,
        FOOTER,
        NUMBER
    }

    private View hangupFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        // Starts with an empty list, which shows the spinner until updateCallUI has numbers.
        updateNumbers(new ECAPIRespConferenceDialInfo.PSTNNumber[] {}, "", "", "");
        closeSpacer = layout.findViewById(R.id.pre_meeting_invisible_close_spacer);
        hangupFrame = layout.findViewById(R.id.incall_button_hangup);
        return layout;
    }

    @Override
    protected View inflate(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_call_pre_meeting_numbers, container, false);
    }

    @Override
    protected PreMeetingNumbersAdapter makeAdapter(LayoutInflater localInflater) {
        return new PreMeetingNumbersAdapter(localInflater, this);
    }

    private void updateNumbers(ECAPIRespConferenceDialInfo.PSTNNumber[] pstnNumbers, String countryName, String meetingDN, String meetingDNFormatted) {
        // An empty array is treated the same as not loaded yet: the spinner is shown instead of an
        // empty list.
        if (pstnNumbers.length == 0) {
            setSpinnerVisible();
        } else {
            setRecyclerVisible();
            adapter.setNumbers(pstnNumbers, countryName, meetingDN, meetingDNFormatted);
        }
    }

    @Override
    protected void updateCallUI(ECAPIPhoneState.Calls.Call call, StateDecorator phoneState) {
        log("updateCallUI");
        PreMeetingDetailsTracker tracker = PreMeetingDetailsTracker.get();
        // Falls through to the spinner in three cases: the tracker is not valid, it has no default
        // country locale, or it has no numbers for that locale. The conference DN is passed either
        // way.
        if (tracker.isValid()) {
            Locale locale = tracker.getDefaultCountryLocale();
            if (locale != null) {
                // The country is named in the device's language, for example Locale.GERMANY shows
                // as "Germany" on an English device.
                String countryName = locale.getDisplayCountry(Locale.getDefault());
                ECAPIRespConferenceDialInfo.PSTNNumber[] pstnNumbers = tracker.getNumbers(locale);
                if (pstnNumbers != null) {
                    updateNumbers(pstnNumbers, countryName, call.conference_dn, call.conference_dn_formatted);
                    return;
                }
            }
        }
        updateNumbers(new ECAPIRespConferenceDialInfo.PSTNNumber[] {}, "", call.conference_dn, call.conference_dn_formatted);
    }

    void dial(String shortNumber) {
        // Hands the number to the parent activity to dial.
        getParent().dialPSTNExternal(shortNumber);
    }

    @Override
    public void onStart() {
        super.onStart();
        getFrame().findViewById(R.id.pre_meeting_main_button).setOnClickListener(this);
        // The hangup frame is looked up in this fragment's own layout in onCreateView and wired
        // here. onStop clears it again.
        hangupFrame.setOnClickListener(this);

        // Requested on every start, so dial-in info is fetched or confirmed whenever the screen
        // appears.
        ECAPICommands.get().actionConferenceEnsureDialInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listeners are cleared, so clicks after stop do nothing.
        getFrame().findViewById(R.id.pre_meeting_main_button).setOnClickListener(null);
        hangupFrame.setOnClickListener(null);
    }

    @Override
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    protected boolean innerOnClick(int id) {
        switch(id) {
            case R.id.pre_meeting_main_button:
                // Returns the parent activity to the main pre-meeting screen.
                getParent().setPreMeetingMode(InCall.PreMeetingMode.MAIN);
                return true;
            case R.id.incall_button_hangup:
                hangupPreMeeting();
                return true;
            default:
                return super.innerOnClick(id);
        }
    }

    public void onCountryButton() {
        // Ignored when not started. Otherwise it switches the parent to the country list.
        if (!isStarted()) return;
        getParent().setPreMeetingMode(InCall.PreMeetingMode.COUNTRIES);
    }

    @Override
    public void onWindowInsets(WindowInsets w) {
        super.onWindowInsets(w);

        int leftInsets = w.getSystemWindowInsetLeft();
        int rightInsets = w.getSystemWindowInsetRight();

        LinearLayout.LayoutParams llparam = (LinearLayout.LayoutParams) hangupFrame.getLayoutParams();
        // Unlike the main screen, the margins here are set to the insets alone, with no base
        // margin added.
        llparam.leftMargin = leftInsets;
        llparam.rightMargin = rightInsets;
        hangupFrame.setLayoutParams(llparam);

        LinearLayout.LayoutParams spacerParam = (LinearLayout.LayoutParams) closeSpacer.getLayoutParams();
        spacerParam.leftMargin = leftInsets;
        spacerParam.rightMargin = rightInsets;
        closeSpacer.setLayoutParams(spacerParam);
    }

    @Override
    protected void showContactStrings(ECAPIPhoneState.Calls.Call call, String string) {

    }
}
