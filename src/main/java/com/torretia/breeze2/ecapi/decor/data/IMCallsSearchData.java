/*
 * Adapts one call-history search result for display. It builds a title from the display name or
 * the number and derives the avatar from that title. Dates, times, number type, outcome and media
 * status are exposed, with -1 codes turned into null. Index and ID are taken from the wrapped
 * response to satisfy ECAPIIMSearchResult.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIIMSearchResult;
import com.torretia.breeze2.ecapi.ECAPIRespIMCallsSearch;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.helpers.RecentData;

public class IMCallsSearchData implements ECAPIIMSearchResult {
    public String title;
    public AvatarData avatarData = new AvatarData();
    public ECAPIRespIMCallsSearch ecapiData;

    public IMCallsSearchData(ECAPIRespIMCallsSearch conv) {
        ecapiData = conv;

        // The display name is preferred. When it is null or empty, the number's display form is
        // used instead.
        if (conv.display_name != null && !conv.display_name.isEmpty()) {
            title = conv.display_name;
        } else {
            title = conv.number.display_number;
        }
        // A count above 1 formats the title through the calls_count string with the count, so the
        // avatar set below gets the formatted title and takes its fallback initial from it.
        if (conv.count > 1) {
            title = ApplicationBreeze2.getStr(R.string.calls_count, title, conv.count);
        }

        avatarData.set(ecapiData.avatar, title);
    }

    @Override
    public long getIndex() { return ecapiData.getIndex(); }
    @Override
    public long getID() { return ecapiData.getID(); }

    public String getDateString() {
        return RecentData.getPastDateString(ecapiData.time);
    }
    public String getTimeString() {
        return RecentData.getTime(ecapiData.time);
    }
    /**
     * -1 gives null. Other values must be valid ordinals of the enum they index, and the same
     * holds for outcome and media status.
     */
    public Ecapi.ECAPIContactNumberType getNumberType() {
        return (ecapiData.number.type == -1) ? null :
                Ecapi.ECAPIContactNumberType.values()[(int)ecapiData.number.type];
    }
    public MessageTypes.RecentCallOutcome getOutcome() {
        return (ecapiData.outcome == -1) ? null :
                MessageTypes.RecentCallOutcome.values()[(int)ecapiData.outcome];
    }
    public MessageTypes.RecentCallMediaStatus getMediaStatus() {
        return (ecapiData.media_status == -1) ? null :
                MessageTypes.RecentCallMediaStatus.values()[(int)ecapiData.media_status];
    }
    /**
     * A new NumberWrap is built on each call.
     */
    public NumberWrap getNumber() { return new NumberWrap(ecapiData.number); }
}
