/*
 * Drives an overlay menu whose views are found through composed resource names, shows a chosen
 * subset of its buttons and forwards their clicks to the supplied listener. Construction hides the
 * overlay. makeVisible shows it with the requested buttons, makeInvisible and onBackPressed hide
 * it, and makeDisabled blocks clicks until the next show or hide re-enables them.
 */
package com.torretia.breeze2.ui.helpers

import android.view.View
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.service.Logger

class ContextMenu(var view: View,
                       var onClickListener: View.OnClickListener,
                       var menuName: String,
                       var identifiers: Array<String>) : View.OnClickListener {

    private var isEnabled: Boolean = false
    private val contextMenuPrefix = "context_menu_"
    private val overlay: View
    private val buttons: HashMap<String, View?> = HashMap(identifiers.size)
    var isVisible: Boolean = false
        private set

    init {
        overlay = findViewById("overlay")
        for (id in identifiers) {
            buttons.put(id, findViewById(id))
            buttons[id]?.setOnClickListener(this)
        }
        isVisible = true
        // Marked visible first so that makeInvisible actually hides the overlay
        makeInvisible()
    }

    private fun findViewById(identifier: String): View {
        // Example: menuName "chat" and identifier "copy" give the id name
        // "context_menu_chat_copy", looked up as an "id" resource in the current context's
        // package.
        return view.findViewById(view.resources.getIdentifier(contextMenuPrefix + menuName + "_" + identifier,
                "id", ApplicationBreeze2.getCurrentContext().packageName))
    }

    fun makeInvisible() {
        if (!isVisible) {
            return
        }
        isVisible = false
        // Hiding also re-enables every button, so a menu disabled by makeDisabled accepts clicks
        // the next time it is shown.
        makeEnabled()
        overlay.visibility = View.GONE
    }

    private fun makeEnabled() {
        for (id in identifiers) {
            buttons[id]?.isEnabled = true
            isEnabled = true
        }
    }

    fun makeVisible(visibleIdentifiers: ArrayList<String>) {
        // Calls while already shown are ignored, so the set of shown buttons cannot change until
        // the menu is hidden.
        if (isVisible) {
            return
        }
        for (id in identifiers) {
            var visible = false
            // Exact string match: identifiers missing from visibleIdentifiers are set GONE, and
            // entries that are not known identifiers have no effect.
            for (visible_id in visibleIdentifiers) {
                if (visible_id.equals(id)) {
                    visible = true
                }
            }
            buttons[id]?.visibility = if(visible) View.VISIBLE else View.GONE
        }
        isVisible = true
        makeEnabled()
        overlay.visibility = View.VISIBLE
    }

    fun onBackPressed(): Boolean {
        // A true result means this back press was used to close the menu.
        if (overlay.visibility == View.VISIBLE) {
            makeInvisible()
            return true
        }
        return false
    }

    fun makeDisabled() {
        log("Disabling context menu ${menuName}...")
        for(id in identifiers) {
            buttons[id]?.isEnabled = false
        }
        // Stays disabled until makeEnabled runs through makeInvisible, or through makeVisible when
        // the menu was hidden.
        isEnabled = false
    }

    override fun onClick(v: View?) {
        // Clicks are dropped and logged at level 3 while disabled.
        if (!isEnabled) {
            log("Ignored click as menu is disabled")
            return
        }
        onClickListener.onClick(v)
    }

    private fun log(msg: String) {
        Logger.get().log(3, javaClass.name, msg)
    }
}
