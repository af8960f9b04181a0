/*
 * Carries the reply panel's state as a Parcelable so ReplyContextLoader can pass it between
 * screens and restore it. writeToParcel and the Parcel constructor handle the fields in one fixed
 * order, with booleans stored as single bytes.
 */
package com.torretia.breeze2.ui.helpers

import android.os.Parcel
import android.os.Parcelable

class ReplyDataParcelable : Parcelable {
    var colour: Int = 0
    var name: String = ""
    var textContent: String = ""
    var isAttachment: Boolean = false
    var attachmentPreviewPath: String = ""
    var attachmentMimeType: String = ""
    /**
     * Defaults match ReplyContextLoader's empty state: -1 indices and not composing.
     */
    var messageIndex: Long = -1
    var memberIndex: Long = -1
    var isComposing: Boolean = false

    constructor()

    /**
     * Reads must follow exactly the order used in writeToParcel; a new field has to go at the same
     * position in both.
     */
    constructor(parcel: Parcel) {
        colour = parcel.readInt()
        name = parcel.readString().toString()
        textContent = parcel.readString().toString()
        // Any nonzero byte counts as true; writeToParcel writes only 1 or 0.
        isAttachment = parcel.readByte() != 0.toByte()
        attachmentPreviewPath = parcel.readString().toString()
        attachmentMimeType = parcel.readString().toString()
        messageIndex = parcel.readLong()
        memberIndex = parcel.readLong()
        isComposing = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(colour)
        parcel.writeString(name)
        parcel.writeString(textContent)
        parcel.writeByte((if (isAttachment) 1 else 0).toByte())
        parcel.writeString(attachmentPreviewPath)
        parcel.writeString(attachmentMimeType)
        parcel.writeLong(messageIndex)
        parcel.writeLong(memberIndex)
        parcel.writeByte((if (isComposing) 1 else 0).toByte())
    }

    /**
     * Zero, as the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through a static field named CREATOR, which this named companion
     * object supplies.
     */
    companion object CREATOR : Parcelable.Creator<ReplyDataParcelable> {
        override fun createFromParcel(parcel: Parcel): ReplyDataParcelable {
            return ReplyDataParcelable(parcel)
        }

        override fun newArray(size: Int): Array<ReplyDataParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
