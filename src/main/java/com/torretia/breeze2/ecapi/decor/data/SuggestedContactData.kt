/*
 * Builds display strings and an avatar for a suggested contact.
 */
package com.torretia.breeze2.ecapi.decor.data

import com.torretia.breeze2.ecapi.ECAPIRespSuggestedContacts

class SuggestedContactData (
        var ecapiData: ECAPIRespSuggestedContacts.Contact,
        var algorithm: String) {

    /**
     * With a non-empty first name, title is the full name and subtitle the email; otherwise title
     * is the email and subtitle is null.
     */
    val title : String get() {
        if (ecapiData.first_name!=null && ecapiData.first_name.length > 0) {
            return ecapiData.first_name + " " + ecapiData.last_name
        }
        return ecapiData.email
    }
    val subtitle: String? get() {
        if (ecapiData.first_name!=null && ecapiData.first_name.length > 0) {
            return ecapiData.email
        }
        return null
    }
    var avatarData = AvatarData()

    init {
        // Runs once, so replacing ecapiData later leaves the avatar unchanged.
        avatarData.set(ecapiData.avatar, ecapiData.first_name)
    }
}
