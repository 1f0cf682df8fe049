// Stand-in for the StorageChooser library, which no reachable registry serves. show() opens a
// dialog over the activity listing storage's folders and files: tapping a folder opens it, tapping
// a file hands its path to OnSelectListener; long-pressing files marks several, and "Done" hands
// their paths to OnMultipleSelectListener. Only the members that the app calls.
package com.codekidlabs.storagechooser

import android.app.Activity
import android.app.AlertDialog
import android.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.os.Environment
import java.io.File

class StorageChooser private constructor(private val activity: Activity) {
    private var onSelectListener: OnSelectListener? = null
    private var onMultipleSelectListener: OnMultipleSelectListener? = null

    interface OnSelectListener {
        fun onSelect(path: String)
    }

    interface OnMultipleSelectListener {
        fun onDone(paths: ArrayList<String>)
    }

    /** Colour resources of the chooser's parts; this stand-in draws with the dialog's own. */
    class Theme(context: Context) {
        val defaultScheme: IntArray
            get() = IntArray(10) { android.R.color.darker_gray }

        fun setScheme(scheme: IntArray) {}
    }

    class Builder {
        private var activity: Activity? = null

        fun withActivity(activity: Activity) = apply { this.activity = activity }
        fun withFragmentManager(fragmentManager: FragmentManager) = this
        fun setTheme(theme: Theme) = this
        fun withMemoryBar(memoryBar: Boolean) = this
        fun allowCustomPath(customPath: Boolean) = this
        fun setType(type: String) = this
        fun build() = StorageChooser(activity!!)
    }

    fun setOnSelectListener(listener: OnSelectListener) {
        onSelectListener = listener
    }

    fun setOnMultipleSelectListener(listener: OnMultipleSelectListener) {
        onMultipleSelectListener = listener
    }

    fun show() = open(Environment.getExternalStorageDirectory())

    private fun open(dir: File) {
        val files = dir.listFiles()?.sortedBy { it.name } ?: emptyList()
        val marked = ArrayList<String>()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(dir.path)
            .setItems(files.map { if (it.isDirectory) it.name + "/" else it.name }.toTypedArray()) { _, which ->
                if (files[which].isDirectory) open(files[which]) else onSelectListener?.onSelect(files[which].path)
            }
            .setPositiveButton("Done") { _, _ -> if (marked.isNotEmpty()) onMultipleSelectListener?.onDone(marked) }
            .setNegativeButton("Cancel", null)
            .show()
        dialog.listView.setOnItemLongClickListener { _, row, which, _ ->
            val path = files[which].path
            if (!files[which].isDirectory) {
                if (!marked.remove(path)) marked.add(path)
                row.setBackgroundColor(if (path in marked) Color.LTGRAY else Color.TRANSPARENT)
            }
            true
        }
    }
}
