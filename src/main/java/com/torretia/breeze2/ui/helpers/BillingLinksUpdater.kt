package com.torretia.breeze2.ui.helpers

import com.torretia.breeze2.ecapi.ECAPIRespCache
import com.torretia.breeze2.ecapi.ECAPIRespManageBilling
import com.torretia.breeze2.ecapi.ECAPIRespStringBase
import com.torretia.breeze2.ecapi.ECAPIRespUpgradeBilling
import com.torretia.breeze2.ecapi.ECAPIResponse

/**
 * Provides a pair of helpers for getting the ECAPI resp Billing URL's from the ECAPICache.
 * These have been grouped together due to their similarity, and implement the interface
 * OnECAPICacheListener<T extends ECAPIRespStringBase> to encapsulate a bit further.
 */
class BillingLinksUpdater<T : ECAPIRespStringBase>(own: Callback, command: ECAPIRespCache.CommandGetLink<T>)
                                                                        : ECAPIRespCache.OnECAPICacheListener<T> {

    /**
     * Set only by getURL, so cache updates that other users of the same command trigger are not
     * forwarded to the owner.
     */
    private var pendingRequest = false
    private val owner: Callback = own
    private val cacheBillingLink: ECAPIRespCache.CommandGetLink<T> = command

    init {
        // Registered once, in the constructor; there is no matching unregister here.
        cacheBillingLink.listenerRegister(this)
    }


    /**
     * This is the only way to request anything from outside.
     */
    fun getURL() {
        pendingRequest = true
        refresh()
    }


    private fun refresh() {
        cacheBillingLink.makeRequest()
    }


    /**
     * Exactly one callback per pending request: failure for an error, a null string or an empty
     * string, success otherwise.
     */
    override fun onCacheUpdated(newData: T) {
        // even if we are not pending, we still need to reset waiting
        if (pendingRequest) {
            if (newData.hasError()) {
                owner.onURLFailure(newData as ECAPIResponse)
            }
            else if (newData.stringValue != null) {
                if (newData.stringValue.length > 0) {
                    owner.onURLSuccess(newData.stringValue)
                }
                else {
                    owner.onURLFailure(newData as ECAPIResponse)
                }
            }
            else {
                owner.onURLFailure(newData as ECAPIResponse)
            }
        }
        // Cleared on every update, so a later cache update without a new getURL call is ignored.
        pendingRequest = false
    }


    interface Callback {
        fun onURLSuccess(url: String?)
        fun onURLFailure(error_resp: ECAPIResponse?)
    }

    companion object {
        fun getManageBillingUpdater(owner: Callback): BillingLinksUpdater<ECAPIRespManageBilling> {
            // Each call builds a new updater with its own command instance and registration.
            return BillingLinksUpdater(owner, ECAPIRespCache.CommandManageBillingLink<ECAPIRespManageBilling>())
        }

        fun getUpgradeBillingUpdater(owner: Callback): BillingLinksUpdater<ECAPIRespUpgradeBilling> {
            return BillingLinksUpdater(owner, ECAPIRespCache.CommandUpgradeBillingLink<ECAPIRespUpgradeBilling>())
        }
    }
}
