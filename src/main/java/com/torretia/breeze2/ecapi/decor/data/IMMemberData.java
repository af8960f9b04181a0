/*
 * Wraps one conversation member with its avatar from the member's name. It tests flag bits,
 * reports presence, and scores importance from presence and role flags for ranking. It also tells
 * whether two members would be drawn differently.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ecapi.ECAPIRespIMMembers;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.MessageTypes;

public class IMMemberData {
    public ECAPIRespIMMembers.IMMember ecapiData;
    public AvatarData avatarData = new AvatarData();

    public IMMemberData(ECAPIRespIMMembers.IMMember ecpData) {
        ecapiData = ecpData;
        this.avatarData.set(ecpData.ecapiAvatar, ecpData.name);
    }

    public final boolean hasFlag(MessageTypes.ImMemberFlags flag) {
        return (ecapiData.flags & flag.getVal()) == flag.getVal();
    }

    /**
     * The weights are powers of two, so each trait outranks any mix of the lower ones: active 16,
     * active and from another org 8 more, creator 4, admin 2, self 1. For example, an active admin
     * from another org scores 16 + 8 + 2 = 26, while any inactive member scores at most 7.
     */
    public final int importance() {
        //presence flags
        int res = 0;
        if (this.hasFlag(MessageTypes.ImMemberFlags.ACTIVE)) {
            res += 16;
        }

        if (this.hasFlag(MessageTypes.ImMemberFlags.ACTIVE) && this.ecapiData.from_another_org) {
            res += 8;
        }
        // Role flags
        if (this.hasFlag(MessageTypes.ImMemberFlags.CREATOR))
            res += 4;
        if (this.hasFlag(MessageTypes.ImMemberFlags.ADMIN))
            res += 2;
        // logged in User
        if (this.hasFlag(MessageTypes.ImMemberFlags.SELF))
            res += 1;

        return res;
    }



    @Override
    public String toString() {
        // super.toString is Object's, so the output is the class name and hash code followed by
        // the index in brackets.
        return super.toString()+ "[" + ecapiData.index + "]";
    }

    /**
     * -1 maps to UNKNOWN instead of null, so callers always get a value.
     */
    public Ecapi.ECAPIImPresence getPresence() {
        return (ecapiData.im_presence != -1) ? Ecapi.ECAPIImPresence.values()[(int) ecapiData.im_presence]
                : Ecapi.ECAPIImPresence.UNKNOWN;
    }

    /**
     * Compares the active and active-at-commit flags, address, email, avatar and name. Presence,
     * index and other flags don't count, and the avatar comparison ignores target_id. This
     * member's address, email and name must be non-null.
     */
    public boolean isDifferentRendering(IMMemberData b) {
        return (this.hasFlag(MessageTypes.ImMemberFlags.ACTIVE) != b.hasFlag(MessageTypes.ImMemberFlags.ACTIVE)
                || this.hasFlag(MessageTypes.ImMemberFlags.ACTIVE_AT_COMMIT) != b.hasFlag(MessageTypes.ImMemberFlags.ACTIVE_AT_COMMIT)
                || !this.ecapiData.display_address.equals(b.ecapiData.display_address)
                || !this.ecapiData.email.equals(b.ecapiData.email)
                || !this.avatarData.equals(b.avatarData)
                || !this.ecapiData.name.equals(b.ecapiData.name)
        );
    }
}
