/*
 * Receives the broadcast choice from BroadcastDialog, which casts its hosting activity to this
 * type, so that activity must implement it.
 */
package com.torretia.breeze2.ui.dialog

interface OnBroadcastSelectedListener {
    /**
     * Called when the admins-only option gets checked.
     */
    fun onBroadcastSelected()
    /**
     * Called for any other checked option, including all-members.
     */
    fun onNonBroadcastSelected()
}
