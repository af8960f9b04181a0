/*
 * Hosts the archived conversations list. onCreate sets up a ContextMenu over the window's decor
 * view and either reuses a restored MainIMConversationsArchived fragment or adds a new one. The
 * fragment then calls back through the listener methods to open conversations and contact details
 * and to show or hide the menu. Clicks go to the fragment's context-item handling first and only
 * then to the toolbar back button. Back presses close an open menu before anything else.
 * updateState closes the screen as soon as the archived total reaches zero.
 */
package com.torretia.breeze2.ui.activities

import android.os.Bundle
import android.view.View
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.decor.NumberWrap
import com.torretia.breeze2.ecapi.decor.StateDecorator
import com.torretia.breeze2.ecapi.exports.MessageTypes
import com.torretia.breeze2.ui.fragments.MainIMConversationsArchived
import com.torretia.breeze2.ui.fragments.MainIMConversationsBase
import com.torretia.breeze2.ui.helpers.ContextMenu

/**
 * This class is the activity/screen that displays the archived chats.
 */
class ArchivedChats : BaseInner(), MainIMConversationsBase.OnFragmentInteractionListener, View.OnClickListener {

    private lateinit var contextMenu: ContextMenu

    override fun getActivityChoice(): IECAPIListener.Choice = IECAPIListener.Choice.ARCHIVED_CHATS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_archived_chats)

        val decor = window.decorView
        // The menu covers the whole window and is given five action identifiers;
        // createConvContextMenu later chooses which of them are visible.
        contextMenu = ContextMenu(decor, this, "conversations", arrayOf("unread", "archive", "unarchive", "mute", "unmute"))

        // The fragment is created before the transaction so onClick and innerBackPressed can use
        // it; a recreated activity reuses the restored fragment.
        val restored = supportFragmentManager.findFragmentById(R.id.archived_chats_fragment_holder) as? MainIMConversationsArchived
        if (restored != null) {
            conversationFragment = restored
            // Returning here skips the add transaction, so a restored activity never puts a second
            // fragment into the holder.
            return
        }
        conversationFragment = MainIMConversationsArchived()
        supportFragmentManager.beginTransaction().let {
            it.add(R.id.archived_chats_fragment_holder, conversationFragment)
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

        // Once no archived entries remain, the screen closes itself; a null state has already
        // returned without reaching the base class.
        if (newPhoneState.im.archived.total_entries == 0L) {
            finish()
        }
    }

    override fun onClick(view: View) {
        val id = view.id

        logClick(id)

        // A context-menu action id is consumed by the fragment here and never reaches the toolbar
        // check below.
        if (this@ArchivedChats.conversationFragment.onContextItemSelected(id)) {
            return
        }

        when (id) {
            R.id.archived_chats_toolbar_back -> onBackPressed()
        }
    }

    override fun innerBackPressed() {
        // If this press closed the open menu, the list is refreshed and the activity stays; only
        // otherwise does the base back handling run.
        if (contextMenu.onBackPressed()) {
            conversationFragment.refreshView()
            return
        }

        super.innerBackPressed()
    }

    override fun imConversationShow(convID: String?, convType: MessageTypes.ImConversationType?,
                                    titleHint: String?, convMessageId: Long, groupNotActive: Boolean) {
        if (groupNotActive) {
            log("Ignoring group not active, just opening conversation")
        }
        switchIMConvView(convID, false, convType, null,  titleHint, convMessageId)
    }

    override fun imConversationShowInfo(convID: String?) {
        switchContactDetail(null, convID, false, false )
    }

    override fun createConvContextMenu(visibleIdentifiers: ArrayList<String>) {
        // An already visible menu is left untouched, so a second request does not change its
        // visible items.
        if (contextMenu.isVisible) {
            return
        }
        contextMenu.makeVisible(visibleIdentifiers)
    }

    override fun dismissConvContextMenu() {
        contextMenu.makeInvisible()
    }

    override fun isConvContextMenuVisible(): Boolean {
        return contextMenu.isVisible
    }

    private lateinit var conversationFragment: MainIMConversationsArchived
}
