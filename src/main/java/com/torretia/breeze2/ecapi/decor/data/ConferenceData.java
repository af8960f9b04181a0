/*
 * Wraps one scheduled conference from the phone state and formats its start and end times once, in
 * the constructor. Its numeric mode, type, state and flags become MessageTypes enums, with -1
 * meaning absent and reported as null or false. The visible field and the state together decide
 * whether the conference can be joined or has started. getColor maps a ConfColor to an entry of
 * ColorProvider.joinConference.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.helpers.ColorProvider;
import com.torretia.breeze2.ui.helpers.RecentData;

public class ConferenceData {

    public ECAPIPhoneState.ScheduledConferences.Conference ecapiData; // source of the data

    // from start_time
    public String dateTime = "";
    // from end_time
    public String endTime = "";
    /**
     * The constructor doesn't set this, so it stays false unless a caller sets it.
     */
    public boolean isHeader;

    public ConferenceData(ECAPIPhoneState.ScheduledConferences.Conference ecapi) {
        ecapiData = ecapi;
        dateTime = RecentData.getTime(ecapi.start_time);
        endTime = RecentData.getTime(ecapi.end_time);
    }

    /**
     * Joinable covers the SOON, NOW and NOW_QUIET states, but only when visible. A hidden
     * conference in state NOW is neither joinable nor started.
     */
    public boolean isJoinable() {
        return ecapiData.visible && (ecapiData.state == MessageTypes.ScheduledConfState.SOON.ordinal() ||
                ecapiData.state == MessageTypes.ScheduledConfState.NOW.ordinal() ||
                ecapiData.state == MessageTypes.ScheduledConfState.NOW_QUIET.ordinal());
    }

    public boolean isStarted() {
        return ecapiData.visible && (ecapiData.state == MessageTypes.ScheduledConfState.NOW.ordinal() ||
                ecapiData.state == MessageTypes.ScheduledConfState.NOW_QUIET.ordinal());
    }

    // datetime coloring
    public enum ConfColor {
        NONE, TODAY, SOON, NOW
    }

    /**
     * NOW has no colour of its own and reuses the SOON entry, so only indexes 0 to 2 of
     * joinConference are read.
     */
    public static int getColor(ConfColor color) {
        int cloudColor = -1;
        switch (color) {
            case NONE:
                cloudColor = ColorProvider.joinConference[ConfColor.NONE.ordinal()];
                break;
            case TODAY:
                cloudColor = ColorProvider.joinConference[ConfColor.TODAY.ordinal()];
                break;
            case SOON:
            case NOW:
                cloudColor = ColorProvider.joinConference[ConfColor.SOON.ordinal()];
                break;
        }
        return cloudColor;
    }

    /**
     * Any value other than -1 must be a valid ordinal, or indexing values() throws
     * ArrayIndexOutOfBoundsException; the same holds for type and state below.
     */
    public MessageTypes.ScheduledConfMode getConferenceMode() {
        return (ecapiData.mode == -1) ? null :
                MessageTypes.ScheduledConfMode.values()[(int)ecapiData.mode];
    }

    public MessageTypes.ScheduledConfType getConferenceType() {
        return (ecapiData.type == -1) ? null : MessageTypes.ScheduledConfType.values()[(int)ecapiData.type];
    }

    public MessageTypes.ScheduledConfState getConferenceState() {
        return (ecapiData.state == -1) ? null : MessageTypes.ScheduledConfState.values()[(int)ecapiData.state];
    }

    /**
     * Every bit of value must be set. With flags 0b0110, a flag value of 0b0010 gives true and
     * 0b0011 gives false. A flags value of -1 means flags are absent, so the answer is false
     * rather than all bits set.
     */
    public boolean hasFlag(MessageTypes.ScheduledConfFlags value) {
        if (ecapiData.flags == -1) {
            return false;
        } else {
            return (ecapiData.flags & value.getVal()) == value.getVal();
        }
    }
}
