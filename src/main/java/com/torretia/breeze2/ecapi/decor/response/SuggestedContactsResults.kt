/*
 * Wraps each contact parsed by the superclass, together with the response's algorithm value, in
 * SuggestedContactData, and exposes the result through list and size.
 */
package com.torretia.breeze2.ecapi.decor.response

import com.torretia.breeze2.ecapi.ECAPIRespSuggestedContacts
import com.torretia.breeze2.ecapi.decor.data.SuggestedContactData

import org.json.JSONObject

public class SuggestedContactsResults : ECAPIRespSuggestedContacts()
{
    var list = ArrayList<SuggestedContactData>()

    override fun parse(jsonRoot: JSONObject)
    {
        super.parse(jsonRoot)

        val list = ArrayList<SuggestedContactData>(0)

        var contact: ECAPIRespSuggestedContacts.Contact
        for (index in 0..contacts.size - 1)
        {
            contact = contacts[index]
            list.add(SuggestedContactData(contact, algorithm))
        }

        // A fresh list replaces the old one, so parsing again never accumulates entries.
        this.list = list
    }

    val size: Int
        get()
        {
            return list.size
        }
}
