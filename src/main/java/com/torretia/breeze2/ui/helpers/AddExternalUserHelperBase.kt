/*
 * Base for small overlay dialogs. setupDialog wires the positive button, and the negative one
 * unless getOnlyOneButton is true, so each runs the subclass action and then fades the dialog out.
 * showDialog fills the view from an intent and fades it in over 100 ms, and onBackPressed fades
 * out a visible dialog. showDialog must run before any dismissal, because dismissDialog reads the
 * lateinit animator that showDialog sets.
 */
package com.torretia.breeze2.ui.helpers

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View

abstract class AddExternalUserHelperBase(var view: View) {
    fun setupDialog() {
        view.findViewById<View>(getPositiveButtonID()).setOnClickListener {
            onPositiveButtonClicked()
            dismissDialog()
        }
        if (!getOnlyOneButton()) {
            view.findViewById<View>(getNegativeButtonID()).setOnClickListener {
                onNegativeButtonClicked()
                dismissDialog()
            }
        }
    }

    fun showDialog(data: Intent) {
        fillInDetails(data)
        // Alpha is set to zero before the view becomes visible, so it never flashes at full
        // opacity.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 100
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            view.alpha = value
        }
        animator.start()
    }

    private fun dismissDialog() {
        var startingAlpha = 1f
        // Example: dismissing while a fade-in is at 0.4 starts the fade-out from 0.4 and runs it
        // for 40 ms, keeping the same fade speed.
        if (animator.isRunning) {
            animator.cancel()
            startingAlpha = view.alpha
        }
        animator = ValueAnimator.ofFloat(startingAlpha, 0f)
        animator.duration = (startingAlpha * 100).toLong()
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            view.alpha = value
            if (value == 0f) {
                // GONE is set only when the animated value reaches exactly 0, at the end of the
                // fade.
                view.visibility = View.GONE
            }
        }
        animator.start()
    }

    open fun onBackPressed(): Boolean {
        if (view.visibility == View.VISIBLE) {
            dismissDialog()
            // True tells the caller this back press was used.
            return true
        }
        return false
    }

    abstract fun getOnlyOneButton(): Boolean
    abstract fun getPositiveButtonID(): Int
    abstract fun getNegativeButtonID(): Int
    abstract fun fillInDetails(data: Intent)
    abstract fun onPositiveButtonClicked()
    abstract fun onNegativeButtonClicked()

    private lateinit var animator: ValueAnimator

    /**
     * Intent extra keys read by the fillInDetails implementations.
     */
    companion object {
        const val xtraExternalUserUid = "XtraExternalUserUid"
        const val xtraExternalUserName = "XtraExternalUserName"
        const val xtraExternalUserEmail = "XtraExternalUserEmail"
        const val xtraExternalUserOrgName = "XtraExternalUserOrgName"
        const val xtraExternalConvId = "XtraExternalConvId"
    }
}
