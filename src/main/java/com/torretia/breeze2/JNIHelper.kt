package com.torretia.breeze2

import java.io.File
import java.io.FileOutputStream

class JNIHelper {

    companion object {
        @JvmStatic
        fun loadLibrary() {
            // The two string literals never match, so only the "TorreTiaBreeze" library is loaded
            // by this branch.
            if ("release" == "wt_rt") {
                System.loadLibrary("TorreTiaBreeze_wt_rt")
            } else {
                System.loadLibrary("TorreTiaBreeze")
            }
        }

        @JvmStatic
        fun copyAssetToInternal(assetPath: String, outputFile: File) {
            // Both streams are closed by use even if the copy throws; an existing output file is
            // overwritten.
            ApplicationBreeze2.getCurrentContext().assets.open(assetPath).use { `in` ->
                FileOutputStream(outputFile).use { out ->
                    `in`.copyTo(out, 1024)
                }
            }
        }
    }
}
