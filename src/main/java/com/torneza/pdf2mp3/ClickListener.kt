/*
 * Callback that passes a clicked view and its list position onward.
 */
package com.torneza.pdf2mp3

import android.view.View

interface ClickListener {
    fun onClick(view: View, position: Int)
}
