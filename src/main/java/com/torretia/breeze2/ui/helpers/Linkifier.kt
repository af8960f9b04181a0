/*
 * Turns plain or styled text in a TextView into clickable links, and tracks which link is under
 * the user's finger. The two setText methods put the text in the view and let Linkify find links.
 * They then swap each URLSpan it made for a MyURLSpan, after trimming a stray parenthesis. As the
 * View.OnTouchListener, onTouch maps a touch to a text offset, marks the MyURLSpan there as
 * pressed and reports its URLs to the OnLinkClicked listener. The pressed flag on each span is
 * state that onTouch sets and clears, and that updateDrawState reads when the view is redrawn.
 */
package com.torretia.breeze2.ui.helpers

import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.service.Logger

/**
 * The listener, underlineLink and linkColor are handed to every MyURLSpan created here. linkColor
 * is passed to ApplicationBreeze2.getColori at draw time, the same call that takes
 * R.color.transparent.
 */
class Linkifier(var listener: OnLinkClicked, var underlineLink: Boolean, var linkColor: Int) : View.OnTouchListener {

    fun setTextWithLinks(textView: TextView, textBody: String) {

        // When the view already shows this exact string, the existing spans and pressed states are
        // kept and nothing is rebuilt.
        if (textView.text.toString() == textBody) {
            return
        }

        textView.text = textBody

        // addLinks returns true only when it found at least one link, and then the view's text
        // holds URLSpans, so the cast below is only reached in that case.
        if (Linkify.addLinks(textView, Linkify.ALL)) {

            val myCopy = textView.text as Spannable
            for (urlSpan in myCopy.getSpans(0, textBody.length, URLSpan::class.java)) {
                val originalStart = myCopy.getSpanStart(urlSpan)
                val originalEnd = myCopy.getSpanEnd(urlSpan)
                var newURL = urlSpan.url
                // The visible text under the span, which becomes the MyURLSpan's originalURL,
                // while newURL becomes its url.
                var newText = textBody.substring(originalStart, originalEnd)
                var newStart = originalStart
                var newEnd = originalEnd

                // Try to fix some bad cases
                if (newText.startsWith("(")) {
                    // e.g. a url wrapped in parentheses
                    newStart++
                    newText = textBody.substring(newStart, newEnd)
                }

                if (newText.endsWith(")")) {
                    // e.g. a url followed by a closing parenthesis
                    if (newURL.endsWith(")")) {
                        newEnd--
                        newText = textBody.substring(newStart, newEnd)
                        newURL = newURL.substring(0, newURL.length - 1)
                    }
                }

                val myURLSpan = MyURLSpan(newURL, newText, underlineLink, linkColor, this)

                // The old URLSpan is removed so that each link range carries a single span that
                // onTouch and onClick can find.
                myCopy.removeSpan(urlSpan)

                // The new span covers the trimmed range, so a leading "(" or trailing ")" is left
                // outside the clickable area.
                myCopy.setSpan(myURLSpan, newStart, newEnd, 0)

            }
        }

    }

    // This is the same as setTextWithLinks but takes the text as a Spannable instead,
    // so quote spans and other rich text stuff is carried through.
    fun setTextWithLinksSpannable(textView: TextView, textBody: Spannable) {

        // Unlike setTextWithLinks, there is no equality shortcut, so every call resets the text
        // and rebuilds all link spans.
        textView.text = textBody

        if (Linkify.addLinks(textView, Linkify.ALL)) {

            val myCopy = textView.text as Spannable
            for (urlSpan in myCopy.getSpans(0, textBody.length, URLSpan::class.java)) {
                val originalStart = myCopy.getSpanStart(urlSpan)
                val originalEnd = myCopy.getSpanEnd(urlSpan)
                var newURL = urlSpan.url
                // Offsets come from the view's text but are applied to textBody, so both are
                // expected to have the same characters.
                var newText = textBody.subSequence(originalStart, originalEnd).toString()
                var newStart = originalStart
                var newEnd = originalEnd

                // Try to fix some bad cases
                if (newText.startsWith("(")) {
                    // e.g. a url wrapped in parentheses
                    newStart++
                    newText = textBody.subSequence(newStart, newEnd).toString()
                }

                if (newText.endsWith(")")) {
                    // e.g. a url followed by a closing parenthesis
                    if (newURL.endsWith(")")) {
                        newEnd--
                        newText = textBody.subSequence(newStart, newEnd).toString()
                        newURL = newURL.substring(0, newURL.length - 1)
                    }
                }

                val myURLSpan = MyURLSpan(newURL, newText, underlineLink, linkColor, this)

                myCopy.removeSpan(urlSpan)

                myCopy.setSpan(myURLSpan, newStart, newEnd, 0)

            }
        }

    }

    /**
     * Always returns false, so the touch is never consumed here and the view's own handling still
     * runs.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        if (v != null && event != null) {

            val widget = v as TextView
            val text = widget.text
            val layout: Layout? = widget.layout

            var line: Int
            var off: Int

            if (layout != null) {
                // The y coordinate picks the line, then x picks the character offset within that
                // line.
                line = layout.getLineForVertical(event.y.toInt())
                off = layout.getOffsetForHorizontal(line, event.x)
            } else {
                log("Text changed during touch event, ignoring presses")
                // -1 marks "no position", which makes the link lookup below skip and the clicked
                // links get cleared.
                line = -1
                off = -1
            }

            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_CANCEL) {
                // Clear a long click flag left over from an earlier gesture.
                if (listener.inLongClick) {
                    listener.setInLongClickFalse()
                }
            }

            if (text is Spannable) {

                val spanText = text as Spannable

                Selection.removeSelection(spanText)

                // Every pressed flag is cleared first, so at most the one span set below is drawn
                // as pressed.
                if (event.action == MotionEvent.ACTION_DOWN
                        || event.action == MotionEvent.ACTION_MOVE
                        || event.action == MotionEvent.ACTION_UP
                        || event.action == MotionEvent.ACTION_CANCEL) {
                    clearLinkPressedStates(widget)
                }

                if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                    // The offset can equal text.length, for example at the end of the last line,
                    // which is not inside any character.
                    if (line != -1 && off < text.length) {

                        // A zero-width range at off returns the spans that contain that character.
                        val links = spanText.getSpans(off, off, MyURLSpan::class.java)

                        if (links.isNotEmpty()) {
                            if (links.size != 1) {
                                log("Overlapping links, impossible? links length = " + links.size)
                            }
                            val link = links[0]
                            listener.setClickedLinkOriginal(link.originalURL)
                            listener.setClickedLinkSafe(link.url)
                            link.setPressed(true)
                            widget.invalidate()
                            // Returning here keeps the clicked links just reported; every other
                            // path falls through and sets them to null.
                            return false
                        }
                    }
                }
            }

            // Reached on ACTION_UP, on a touch away from any link, or with non-Spannable text, so
            // the listener never holds a stale link after the finger lifts.
            listener.setClickedLinkOriginal(null)
            listener.setClickedLinkSafe(null)

        }

        return false
    }

    private fun clearLinkPressedStates(textView: TextView) {
        // The cast relies on the caller, which only calls this after checking that the text is
        // Spannable.
        val spanText = textView.text as Spannable
        val myLinks = spanText.getSpans(0, spanText.length, MyURLSpan::class.java)
        for (link in myLinks) {
            link.setPressed(false)
        }
        textView.invalidate()
    }

    /**
     * inLongClick is read by both onTouch and onClick. The two setClickedLink methods receive the
     * link under the finger, or null once there is none.
     */
    interface OnLinkClicked {
        val inLongClick: Boolean
        val viewBodyColor: Int
        val viewSelectedBodyColor: Int
        val extraLoggingData: String
        fun setClickedLinkSafe(safeLink: String?)
        fun setClickedLinkOriginal(originalLink: String?)
        fun setInLongClickFalse()
        fun onLinkClicked(originalURL: String, safeURL: String)
    }

    /**
     * url is the trimmed link target, and originalURL is the link text as shown in the view.
     */
    class MyURLSpan(url: String, originalURL: String, private var underlineLink: Boolean, private var linkColor: Int, var owner: Linkifier) : URLSpan(url) {
        private var pressed: Boolean = false
        val originalURL: String

        init {
            this.originalURL = originalURL
        }

        override fun onClick(widget: View) {

            // A click that ends a long press is swallowed, and the flag is reset so the next click
            // opens normally.
            if (owner.listener.inLongClick) {
                owner.log("onClick() after long click")
                owner.listener.setInLongClickFalse()
                return
            }

            Logger.get().logAction(owner.listener.javaClass, Logger.USER_ACTION.PRESSED_A_LINK_ON, widget.id, ApplicationBreeze2.getCurrentContext(), owner.listener.extraLoggingData)

            owner.log("Opening URL")
            owner.listener.onLinkClicked(originalURL, url)
        }

        fun setPressed(`val`: Boolean) {
            pressed = `val`
        }

        /**
         * When the body and selected colours are equal, the background is transparent whatever the
         * pressed state. Otherwise a pressed link takes the selected colour, so pressing shows as
         * a background change only when the two colours differ.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = underlineLink
            ds.color = ApplicationBreeze2.getColori(linkColor)
            if (owner.listener.viewBodyColor == owner.listener.viewSelectedBodyColor) {
                ds.bgColor = ApplicationBreeze2.getColori(R.color.transparent)
            } else {
                // Highlight the link background while it is pressed
                ds.bgColor = if (pressed) owner.listener.viewSelectedBodyColor else owner.listener.viewBodyColor
            }
        }
    }

    fun log(string: String) {
        // Every message goes out at level 3 under the "Linkifier" tag.
        Logger.get().log(3, "Linkifier", string)
    }
}
