/*
 * Drives MainActivity against a simulated external storage and checks the welcome, the PDF list,
 * the empty notice, the permission dialog and the activities that taps start. Each test first
 * writes its files with makePdf or writeText, then calls start(), which grants or withholds both
 * storage permissions before setup, waits for the background scan with awaitScan and idles the
 * looper past the welcome's 2 s. Rows are read back as the RecyclerView's laid-out children, so
 * only rows that the list has bound are seen.
 */
package com.torneza.pdf2mp3

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Environment
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import android.support.v7.app.AlertDialog as SupportAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Root of the simulated external storage; every file a test writes goes under it, and the scan
     * and the picker read from it.
     */
    private val storage = Environment.getExternalStorageDirectory()

    /**
     * Permissions are granted before setup so the activity already holds them when it checks. The
     * scan wait runs only when they are granted, since a refused start has no scan to wait for.
     */
    private fun start(granted: Boolean): MainActivity {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (granted) awaitScan(activity)
        // Lets the welcome's delayed steps run, so the list or the notice is showing before any
        // assertion.
        shadowMainLooper().idleFor(Duration.ofSeconds(2))
        return activity
    }

    /**
     * Casts each child to TextView, so this breaks with a ClassCastException if a row's layout has
     * any other root view.
     */
    private fun rows(activity: MainActivity): List<TextView> {
        val list = activity.findViewById<RecyclerView>(R.id.pdflist)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /**
     * Stops after create and start so that no frame is drawn and the three welcome animations are
     * still attached. The storage request goes through Dexter, which starts its own
     * DexterActivity, and the test reads that started intent.
     */
    @Test
    fun startShowsAnimatedWelcomeAndAsksDexterForStorage() {
        // the images animate from the start; a drawn frame ends the animations at once here
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().get()
        for (id in intArrayOf(R.id.wel_pdf, R.id.wel_sys, R.id.wel_mp3)) {
            assertNotNull(activity.findViewById<ImageView>(id).animation)
        }
        val ask = shadowOf(activity).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, ask.component!!.className)
    }

    /**
     * Alpha sits at the root and Beta two folders deep, so the scan must recurse; the text file
     * must be skipped. Row text is the file name without ".pdf", compared as a set because row
     * order is not checked.
     */
    @Test
    fun listsEveryPdfOnStorageAfterTheWelcome() {
        makePdf(File(storage, "Alpha.pdf"), listOf("a"))
        makePdf(File(storage, "books/deep/Beta.pdf"), listOf("b"))
        File(storage, "books/notes.txt").writeText("no pdf")
        val activity = start(granted = true)
        assertEquals(setOf("Alpha", "Beta"), rows(activity).map { it.text.toString() }.toSet())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_welcome).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.files_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nopdf).visibility)
    }

    @Test
    fun emptyStorageShowsNoPdfFound() {
        File(storage, "notes.txt").writeText("no pdf")
        val noPdf = start(granted = true).findViewById<TextView>(R.id.nopdf)
        assertEquals(View.VISIBLE, noPdf.visibility)
        assertTrue(noPdf.text.startsWith("No PDF found"))
    }

    @Test
    fun permanentRefusalOffersThisAppsSettings() {
        makePdf(File(storage, "Alpha.pdf"), listOf("a"))
        val activity = start(granted = false)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        dexter.onRequestPermissionsResult(42, storagePermissions, intArrayOf(-1, -1))
        shadowMainLooper().idle()

        // The dialog is the support AlertDialog, so its title is found through appcompat's
        // alertTitle id and not the platform one.
        val dialog = ShadowDialog.getLatestDialog() as SupportAlertDialog
        assertEquals("Need Permission", dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowMainLooper().idle()
        // The positive button must open this app's details settings for a result under request
        // code 101, and no rows may be listed.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:" + activity.packageName, settings.intent.dataString)
        assertEquals(101, settings.requestCode)
        assertEquals(0, rows(activity).size)
    }

    @Test
    fun tappingARowOpensThatPdf() {
        val paths = listOf("a", "b", "c").associateWith { makePdf(File(storage, "$it.pdf"), listOf(it)).path }
        val activity = start(granted = true)
        for (row in rows(activity).let { listOf(it.first(), it.last()) }) {
            row.performClick()
            val read = shadowOf(activity).nextStartedActivity
            assertEquals(ReadActivity::class.java.name, read.component!!.className)
            assertEquals(paths[row.text.toString()], read.getStringExtra("path"))
        }
    }

    @Test
    fun pickerOpensAChosenPdfAndRefusesOthers() {
        val pdf = makePdf(File(storage, "docs/Gamma.pdf"), listOf("g"))
        File(storage, "docs/notes.txt").writeText("no pdf")
        val activity = start(granted = true)
        fun choose(): AlertDialog {
            activity.findViewById<View>(R.id.file_picker_button).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // docs/
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        shadowOf(choose()).clickOnItem(0)
        assertEquals(pdf.path, shadowOf(activity).nextStartedActivity.getStringExtra("path"))

        // The text file must be refused with a toast, and no activity may start.
        shadowOf(choose()).clickOnItem(1)
        assertEquals("Choose PDF Document !", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        val docs = choose()
        // Idling lays out the list rows so that getChildAt returns them. Long-pressing both rows
        // marks two paths, and "Done" hands both to the multi-select listener, which must answer
        // "Select Single File".
        shadowMainLooper().idle()
        docs.listView.run { (0..1).forEach { onItemLongClickListener.onItemLongClick(this, getChildAt(it), it, 0) } }
        docs.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowMainLooper().idle()
        assertEquals("Select Single File", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
