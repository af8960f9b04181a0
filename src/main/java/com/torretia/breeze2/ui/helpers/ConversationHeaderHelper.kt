/*
 * Fills a conversation header (avatar, title and an optional description line) from an
 * IMConversationDetail, and clears it again. The helper holds nullable references to the three
 * views. updateDetails writes into whichever views are still set. onRecycle blanks the views and
 * drops the references, so later updateDetails calls change nothing on screen. One-to-one
 * conversations take their text from the other party, chosen by the avatar's contact type, while
 * groups use the conversation title and a public or private intro string.
 */
package com.torretia.breeze2.ui.helpers

import android.view.View
import android.widget.TextView
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPIRespContactBase
import com.torretia.breeze2.ecapi.decor.data.AvatarData
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail
import com.torretia.breeze2.ecapi.exports.Ecapi
import com.torretia.breeze2.ecapi.exports.MessageTypes

class ConversationHeaderHelper(private var avatarViews: AvatarViews?, private var titleView: TextView?, private var descriptionView: TextView?) {
    /**
     * Blanks and hides the views before releasing them, so reused views do not keep the previous
     * conversation's avatar or text.
     */
    fun onRecycle() {
        avatarViews?.setVisible(false)
        titleView?.text = ""
        descriptionView?.text = ""
        descriptionView?.visibility = View.GONE


        // From here on every ?. call in updateDetails does nothing, because the views are gone.
        avatarViews = null
        descriptionView = null
        titleView = null
    }

    fun updateDetails(imConversationDetail: IMConversationDetail) {
        val avatarData = AvatarData()
        // The type that AvatarData holds after this call decides which one-to-one branch below
        // builds the title and description.
        avatarData.set(imConversationDetail.avatar, imConversationDetail.title)

        // avatars
        avatarViews?.set(avatarData)
        avatarViews?.setVisible(true)

        // title and intro
        var title = ""
        var description: String

        if (imConversationDetail.isDuologue()) {
            // one to one message
            when (avatarData.type) {
                // For users in a cross-org conversation, the address is shown, with the org name
                // added when it is known. In a same-org conversation, only the org name is shown,
                // through the sameOrg string.
                MessageTypes.ContactEntityType.USER, MessageTypes.ContactEntityType.USER_DISABLED_OR_DELETED -> {
                    title = imConversationDetail.other.name
                    description = if (imConversationDetail.has_cross_org_members) {
                        // cross org
                        if (imConversationDetail.other.org_name.isNotEmpty()) {
                            // shared with org
                            ApplicationBreeze2.getStr(
                                    R.string.messages_interst_intro_user_remoteOrg,
                                    imConversationDetail.other.display_address,
                                    imConversationDetail.other.org_name
                            )
                        } else {
                            // shared without org
                            imConversationDetail.other.display_address
                        }
                    } else {
                        ApplicationBreeze2.getStr(R.string.messages_interst_intro_user_sameOrg,
                                imConversationDetail.other.org_name
                        )
                    }
                }
                MessageTypes.ContactEntityType.PERSONAL_CONTACT -> {
                    title = imConversationDetail.other.name
                    description = ApplicationBreeze2.getStr(R.string.messages_interst_intro_contactPersonal)

                }
                MessageTypes.ContactEntityType.DIRECTORY -> {
                    title = imConversationDetail.other.name
                    description = ApplicationBreeze2.getStr(R.string.messages_interst_intro_contactDirectory,
                            imConversationDetail.other.org_name)
                }
                MessageTypes.ContactEntityType.ROOM -> {
                    title = imConversationDetail.other.name
                    description = ApplicationBreeze2.getStr(R.string.messages_interst_intro_roomSystem)
                }
                MessageTypes.ContactEntityType.CONFERENCE -> {
                    title = imConversationDetail.other.name
                    description = ApplicationBreeze2.getStr(R.string.messages_interst_intro_meeting)
                }
                MessageTypes.ContactEntityType.PSTN -> {
                    // get number display
                    val numbers = imConversationDetail.other.numbers
                    // Only the first number is used. With no usable number, the title falls back
                    // to the display address and the description stays empty.
                    if (numbers != null && (numbers.size > 0) && (numbers[0] != null)) {
                        val n: ECAPIRespContactBase.Number = numbers[0]
                        val num = n.display_number
                        // n.type is used as an index into the enum's declaration order, so it must
                        // lie between zero and the entry count minus one, or values() indexing
                        // throws.
                        val type = Ecapi.ECAPIContactNumberType.values()[n.type.toInt()]
                        val typeStr: String
                        when (type) {
                            Ecapi.ECAPIContactNumberType.HOME -> {
                                typeStr = ApplicationBreeze2.getStr(R.string.contact_number_home)
                            }
                            Ecapi.ECAPIContactNumberType.MOBILE -> {
                                typeStr = ApplicationBreeze2.getStr(R.string.contact_number_mobile)
                            }
                            Ecapi.ECAPIContactNumberType.WORK -> {
                                typeStr = ApplicationBreeze2.getStr(R.string.contact_number_work)
                            }
                            // Cloud and unknown numbers show the number's own label, if it has
                            // one, instead of a fixed type word.
                            Ecapi.ECAPIContactNumberType.CLOUD, Ecapi.ECAPIContactNumberType.UNKNOWN -> {
                                typeStr = if (n.label != null && (n.label.length > 0)) n.label else ""
                            }
                            else -> typeStr = ""
                        }
                        // For example, a MOBILE number gives its display number as the title and
                        // the mobile string as the description.
                        description = typeStr
                        title = num
                    } else {
                        description = ""

                        title = imConversationDetail.other.display_address
                    }
                }
                // These types have no description, only the display address as the title.
                MessageTypes.ContactEntityType.USER_ANONYMOUS_ORG, MessageTypes.ContactEntityType.OTHER, MessageTypes.ContactEntityType.UNKNOWN -> {
                    description = ""

                    title = imConversationDetail.other.display_address
                }
                else -> description = ""
            }
        } else {
            // group
            title = imConversationDetail.title
            // A non-empty group description is inserted into the public or private template. A
            // null or empty description selects the template without it.
            description = if ((imConversationDetail.description != null) && (imConversationDetail.description.length > 0)) {
                // group has description
                if (imConversationDetail.isPublic()) {
                    ApplicationBreeze2.getStr(R.string.messages_interst_intro_group_public_withDescription,
                            imConversationDetail.description
                    )
                } else {
                    // private group
                    ApplicationBreeze2.getStr(R.string.messages_interst_intro_group_private_withDescription,
                            imConversationDetail.description
                    )
                }
            } else {
                // no description available
                if (imConversationDetail.isPublic()) {
                    ApplicationBreeze2.getStr(R.string.messages_interst_intro_group_public)
                } else {
                    ApplicationBreeze2.getStr(R.string.messages_interst_intro_group_private)
                }
            }
        }

        titleView?.text = title

        // An empty description, such as a cloud number without a label, hides the view. Any old
        // text stays in the view but is not shown.
        if (description.isEmpty()) {
            descriptionView?.visibility = View.GONE
        } else {
            descriptionView?.text = description
            descriptionView?.visibility = View.VISIBLE
        }
    }

}
