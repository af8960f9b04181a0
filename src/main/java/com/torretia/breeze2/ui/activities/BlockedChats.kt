/*
 * Hosts the blocked conversations list by reusing a restored MainIMConversationsBlocked fragment
 * or adding a new one. It answers the fragment's listener calls by opening the conversation or
 * contact detail screens. There is no context menu here: the menu callbacks do nothing and report
 * the menu as hidden. updateState closes the screen once the blocked total reaches zero.
 */
package com.torretia.breeze2.ui.activities

import android.os.Bundle
import android.view.View
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.decor.NumberWrap
import com.torretia.breeze2.ecapi.decor.StateDecorator
import com.torretia.breeze2.ecapi.exports.MessageTypes
import com.torretia.breeze2.ui.fragments.MainIMConversationsBase
import com.torretia.breeze2.ui.fragments.MainIMConversationsBlocked

/**
 * This class is the activity/screen that displays the list of blocked chat conversations.
 */
class BlockedChats : BaseInner(), MainIMConversationsBase.OnFragmentInteractionListener {

    override fun getActivityChoice(): IECAPIListener.Choice = IECAPIListener.Choice.BLOCKED_CHATS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_blocked_chats)

        // A recreated activity reuses the restored fragment.
        val restored = supportFragmentManager.findFragmentById(R.id.blocked_chats_fragment_holder) as? MainIMConversationsBlocked
        if (restored != null) {
            conversationFragment = restored
            // Skipping the transaction on recreation keeps the holder from getting a second
            // fragment.
            return
        }
        conversationFragment = MainIMConversationsBlocked()
        supportFragmentManager.beginTransaction().let {
            it.add(R.id.blocked_chats_fragment_holder, conversationFragment)
            it.commit()
        }
    }

    override fun onCall(number: NumberWrap?, audioOnly: Boolean) {
        // Purposefully empty
    }

    override fun onNonEmptyConversationList() {
        // Purposefully empty
    }

    override fun updateState(newPhoneState: StateDecorator?) {
        newPhoneState ?: return
        super.updateState(newPhoneState)

        // The screen closes as soon as the blocked list is empty; a null state returns before the
        // base class sees it.
        if (newPhoneState.im.blocked.total_entries == 0L) {
            finish()
        }
    }

    /**
     * Only the toolbar back id does anything here; every other id is logged and ignored.
     */
    fun onClick(view: View) {
        val id = view.id

        logClick(id)
        when (id) {
            R.id.blocked_chats_toolbar_back -> onBackPressed()
        }
    }

    override fun imConversationShow(convID: String?, convType: MessageTypes.ImConversationType?,
                                    titleHint: String?, convMessageId: Long, groupNotActive: Boolean) {
        // groupNotActive plays no part here, and the conversation always opens the same way.
        switchIMConvView(convID, false, convType, null, titleHint, convMessageId)
    }

    override fun imConversationShowInfo(convID: String?) {
        switchContactDetail(null, convID, false, false )
    }

    override fun createConvContextMenu(visibleIdentifiers: ArrayList<String>?) {
        // intentionally empty
    }

    override fun dismissConvContextMenu() {
        // intentionally empty
    }

    override fun isConvContextMenuVisible(): Boolean {
        // Always false, which matches the empty create and dismiss menu callbacks above.
        return false
    }

    private lateinit var conversationFragment: MainIMConversationsBlocked
}
