/*
 * Parcelable record of live flag, original uri and mime type, stored in a Bundle under one fixed
 * key. The cast converter reads it from a media item's metadata extras to choose stream type,
 * content id and mime type.
 */
package de.briritra.ardplayer.lib.impl.exoplayer.cast

import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

internal data class ArdMediaItemExtra(
    val isLive: Boolean,
    val originalUri: String,
    val mimeType: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order isLive as 0/1, originalUri, mimeType must match the reads in Creator.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (isLive) 1 else 0)
        out.writeString(originalUri)
        out.writeString(mimeType)
    }

    class Creator: Parcelable.Creator<ArdMediaItemExtra> {
        /**
         * A null string in the parcel throws NullPointerException through the !! operator.
         */
        override fun createFromParcel(parcel: Parcel): ArdMediaItemExtra = ArdMediaItemExtra(
            parcel.readInt() != 0,
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<ArdMediaItemExtra?> = arrayOfNulls(size)
    }

    companion object {
        private const val KEY = "ARD_MEDIA_ITEM_EXTRA"

        /**
         * Replaces any extra already stored under KEY.
         */
        fun updateBundle(bundle: Bundle, extra: ArdMediaItemExtra) {
            bundle.remove(KEY)
            bundle.putParcelable(KEY, extra)
        }

        /**
         * Returns null when the bundle is null or has no entry; API 33 and above use the typed
         * getter.
         */
        fun fromBundle(bundle: Bundle?): ArdMediaItemExtra? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle?.getParcelable(KEY, ArdMediaItemExtra::class.java)
            } else {
                bundle?.getParcelable(KEY)
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ArdMediaItemExtra> = Creator()
    }
}
