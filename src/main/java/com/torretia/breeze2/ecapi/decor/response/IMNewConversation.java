/*
 * Response to creating a conversation; it is valid only when a non-empty conversation ID came
 * back, and it accepts error replies for parsing.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIRespIMNewConversation;

public class IMNewConversation extends ECAPIRespIMNewConversation {

    public final boolean isValid() {
        return !convID.isEmpty();
    }

    public String toString() {
        return "convID: "+convID;
    }

    @Override
    public boolean canParseError() {
        return true;
    }

}
