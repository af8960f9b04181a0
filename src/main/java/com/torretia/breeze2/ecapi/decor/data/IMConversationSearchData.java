/*
 * Entry for the conversation list and search. Its preview text is built once in the constructor,
 * as either a typing notice or the preview message's content after member names are resolved.
 * Entries sort by the response index, and index and id satisfy ECAPIIMSearchResult. Title, dates,
 * type, presence and the unread and archived flags are read from the response on each call.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIIMSearchResult;
import com.torretia.breeze2.ecapi.ECAPIRespIMConversationSearch;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.helpers.RecentData;

public class IMConversationSearchData extends IMConversationBaseData implements Comparable<Object>, ECAPIIMSearchResult {
    public ECAPIRespIMConversationSearch ecapiData;
    public String preview;
    public IMMessageData previewData;

    public IMConversationSearchData(ECAPIRespIMConversationSearch ecapi) {
        super(ecapi);
        ecapiData = ecapi;
        // previewData may be null. The preview is then empty, even when someone is typing.
        previewData = IMMessageData.create(ecapiBaseData.messagePreview.message, true);
        preview = preparePreview();
    }

    private String preparePreview() {
        if (previewData == null)
            return "";

        // Typing takes precedence over the message text. A duologue shows the plain typing string,
        // a typing_count above 1 (for example 3) uses the count form, and otherwise the first
        // typer's name is shown.
        if (ecapiData.typing) {
            if( ecapiData.type == MessageTypes.ImConversationType.DUOLOGUE.ordinal()) return ApplicationBreeze2.getStr(R.string.presence_typing);
            else if (ecapiData.typing_count > 1) { //if more than one member is typing
                return ApplicationBreeze2.getStr(R.string.presence_typing_n,  ecapiData.typing_count);
            } else {
                return ApplicationBreeze2.getStr(R.string.presence_typing_named, ecapiData.typing_first_name);
            }
        }

        // Names are resolved only when a member list came with the preview; otherwise getContent
        // works from the message alone.
        if (ecapiBaseData.messagePreview.member_list != null) {
            previewData.resolvePreview(ecapiBaseData.messagePreview.member_list);
        }

        return previewData.getContent();
    }


    @Override
    public String toString() {
        return super.toString() + " last_activity: " + ecapiData.last_activity;
    }

    // sort by index
    @Override
    public int compareTo(Object another) {
        // The argument must be an IMConversationSearchData, or the cast throws. The comparison
        // uses explicit branches rather than subtracting the indexes, so large gaps can't overflow
        // the int result.
        IMConversationSearchData conversation = (IMConversationSearchData)another;
        if(ecapiData.index > conversation.ecapiData.index) {
            return 1;
        } else if(ecapiData.index < conversation.ecapiData.index) {
            return -1;
        } else {
            return  0;
        }
    }

    public Ecapi.ECAPIImPresence getPresence() {
        // -1 gives null here, whereas IMMemberData falls back to UNKNOWN.
        return (ecapiData.im_presence == -1) ? null : Ecapi.ECAPIImPresence.values()[(int)ecapiData.im_presence];
    }

    @Override
    public long getIndex() {return ecapiData.index;}
    @Override
    public long getID() {return ecapiData.id;}

    /**
     * The title is localized on each call, but toString in the base class prints the raw title.
     */
    public String getTitle() { return StateDecorator.localizeName(ecapiData.title);}
    /**
     * Any negative type gives null, as convType does.
     */
    public MessageTypes.ImConversationType getConvType() { return (ecapiData.type >= 0) ?
            MessageTypes.ImConversationType.values()[(int)ecapiData.type] : null; }
    public String getDateTimeString() { return RecentData.getDateTime(ecapiData.last_activity); }
    /**
     * Both unread and archived read member flags, which have no -1 guard.
     */
    public boolean isUnread() {return hasMemberFlag(MessageTypes.ImMemberFlags.UNREAD);}
    public boolean isArchived() {return hasMemberFlag(MessageTypes.ImMemberFlags.ARCHIVED);}

    // true if the conversation is locally hidden because it is archived
    public boolean isLocallyHiddenArchived() { return ecapiData.locally_hidden_because_archived; }

}
