/*
 * Holds the avatar drawn for a contact, room or conference: initials, a colour, an entity type and
 * a target id. It is filled either by copying another instance or from an ECAPIRespAvatar response
 * plus a title. The type drives isRoom, isConference and isOther, and isValid stays false until a
 * type has been set. Equality and hash use initials, colour and type, but not target_id.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ecapi.ECAPIRespAvatar;
import com.torretia.breeze2.ecapi.exports.MessageTypes;

import java.util.Objects;

public class AvatarData {
    public String initials = "";
    public int iconColor;
    public MessageTypes.ContactEntityType type = null;
    public String target_id = "";

    public void set(AvatarData value) {
        initials = value.initials;
        iconColor = value.iconColor;
        type = value.type;
        target_id = value.target_id;
    }

    /**
     * When the response has no initials, the first character of title is used; for example, title
     * "Sales" gives "S". title must not be null, and an empty title leaves initials as the
     * response gave them. A type of -1 keeps the previous type; any other value indexes
     * ContactEntityType by ordinal.
     */
    public void set(ECAPIRespAvatar ecapiAvatar, String title) {
        iconColor = (int) ecapiAvatar.colour;
        initials = ecapiAvatar.initials;
        if ((initials == null || initials.isEmpty()) && !title.isEmpty()) {
            initials = title.substring(0, 1);
        }
        if (ecapiAvatar.type != -1)
            type = MessageTypes.ContactEntityType.values()[(int) ecapiAvatar.type];
        target_id = ecapiAvatar.target_id;
    }

    public boolean isRoom() {
        return type == MessageTypes.ContactEntityType.ROOM;
    }
    public boolean isConference() {
        return type == MessageTypes.ContactEntityType.CONFERENCE;
    }
    public boolean isOther() {
        return type == MessageTypes.ContactEntityType.OTHER;
    }

    /**
     * target_id is left out, so avatars for different targets that have the same initials, colour
     * and type compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AvatarData that = (AvatarData) o;
        if (iconColor != that.iconColor) return false;
        if (!Objects.equals(initials, that.initials))
            return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(initials, iconColor, type);
    }

    public boolean isValid() {
        return type != null;
    }
}
