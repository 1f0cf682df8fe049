// Stand-in for the FancyToast library, which no reachable registry serves: a plain toast with the
// given text. Only the members that the app calls.
package com.shashank.sony.fancytoastlib

import android.content.Context
import android.widget.Toast

object FancyToast {
    const val LENGTH_LONG = Toast.LENGTH_LONG
    const val WARNING = 1
    const val ERROR = 2

    fun makeText(context: Context, message: CharSequence, duration: Int, type: Int, androidIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
