package com.torneza.pdf2mp3

import android.Manifest
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import java.io.File
import java.time.Duration

/**
 * The README's start: runs the app as its host does. Storage holds the folder named by -Dpdfs,
 * the user allows the storage permissions, the manifest's launcher activity starts, the welcome's
 * 2 s pass, and what the screen shows is printed. Not part of the test run (no Test in its name).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        File(System.getProperty("pdfs")).copyRecursively(Environment.getExternalStorageDirectory(), true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        awaitScan(activity)
        shadowMainLooper().idleFor(Duration.ofSeconds(2))

        val noPdf = activity.findViewById<TextView>(R.id.nopdf)
        val list = activity.findViewById<RecyclerView>(R.id.pdflist)
        println("== ${activity.title}")
        if (noPdf.visibility == View.VISIBLE) println(noPdf.text)
        if (list.visibility == View.VISIBLE) (0 until list.childCount).forEach { println((list.getChildAt(it) as TextView).text) }
    }
}
