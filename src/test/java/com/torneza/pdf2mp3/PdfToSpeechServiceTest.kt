/*
 * Runs PdfToSpeechService with TtsEngineShadow as the engine, whose synthesizeToFile writes the
 * given text into the file. Each output mp3 therefore holds readable text that can be compared
 * with PDFBox's own extraction of the same pages. start() builds and starts the service, then
 * idles the looper for BIND_MILLIS so the engine's onInit arrives; convert() adds the path and
 * lang extras. Writing happens on the service's own threads, so written() polls with waitFor
 * before reading any file.
 */
package com.torneza.pdf2mp3

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.speech.tts.TextToSpeech
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.torneza.pdf2mp3.host.TtsEngineShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PdfToSpeechServiceTest {
    private val storage = Environment.getExternalStorageDirectory()
    /**
     * Output folder that the tests expect for a PDF named Book.pdf; output names are built from
     * "Book" with a suffix.
     */
    private val out = File(storage, "Documents/PDF2MP3/Book")
    /**
     * Chunk size one below the engine's input limit, used to derive the expected chunks with
     * chunked().
     */
    private val chunk = TextToSpeech.getMaxSpeechInputLength() - 1

    /**
     * Makes Locale.US available before each test; unsupportedLanguageOffersTheEngineUpdateAndStops
     * resets this list.
     */
    @Before
    fun installEnglish() = ShadowTextToSpeech.addLanguageAvailability(Locale.US)

    /**
     * startCommand(0, 1) delivers the intent with no flags and start id 1.
     */
    private fun start(intent: Intent): PdfToSpeechService {
        val service = Robolectric.buildService(PdfToSpeechService::class.java, intent).create().startCommand(0, 1).get()
        shadowMainLooper().idleFor(Duration.ofMillis(TtsEngineShadow.BIND_MILLIS))
        return service
    }

    private fun convert(pdf: File) = start(Intent().putExtra("path", pdf.path).putExtra("lang", 24342))

    /**
     * PDFTextStripper pages are 1-based and inclusive; the defaults extract the whole document.
     */
    private fun text(pdf: File, first: Int = 1, last: Int = Int.MAX_VALUE) = PDDocument.load(pdf).use {
        PDFTextStripper().apply { startPage = first; endPage = last }.getText(it)
    }

    /** The texts of prefix_0.mp3, prefix_1.mp3, ... once the expected count of them is written. */
    private fun written(prefix: String, count: Int): List<String> {
        val files = (0 until count).map { File(out, "${prefix}_$it.mp3") }
        // A file counts as complete once it exists and ends in a newline, which is stripped before
        // comparing.
        waitFor { files.all { it.exists() && it.readText().endsWith("\n") } }
        return files.map { it.readText().removeSuffix("\n") }
    }

    @Test
    fun shortPdfIsWrittenInChunksBelowTheEngineLimit() {
        val line = "The quick brown fox jumps over the lazy dog, again and again and again. "
        val pdf = makePdf(File(storage, "Book.pdf"), List(100) { "$it $line" })
        convert(pdf)
        val expected = text(pdf).chunked(chunk)
        assertTrue(expected.size > 1)
        assertEquals(expected, written("Book", expected.size))
        assertEquals(expected.size, out.list()!!.size)
    }

    @Test
    fun longPdfIsWrittenInFourPageRanges() {
        val pdf = makePdf(File(storage, "Book.pdf"), *Array(5) { listOf("Page ${it + 1} says ${"word ".repeat(it + 1)}") })
        convert(pdf)
        // 5 pages give the ranges 1-2, 3, 4 and 5
        val ranges = listOf(1 to 2, 3 to 3, 4 to 4, 5 to 5)
        // Range k, counted from 1, must produce exactly one file, Book-k_0.mp3, holding that
        // range's text.
        ranges.forEachIndexed { k, (first, last) ->
            assertEquals(listOf(text(pdf, first, last)), written("Book-${k + 1}", 1))
        }
        // Joining the ranges must give the whole text, so the ranges cover every page with no gap
        // or overlap.
        assertEquals(text(pdf), ranges.joinToString("") { (first, last) -> text(pdf, first, last) })
        assertEquals(4, out.list()!!.size)
    }

    @Test
    fun utterancesUpdateOneProgressNotification() {
        val service = convert(makePdf(File(storage, "Book.pdf"), listOf("Hello")))
        written("Book", 1)
        val listener = shadowOf(service.tts).utteranceProgressListener
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun shown(): Notification = notifications.allNotifications.single()

        listener.onStart("u")
        assertEquals("Creating Empty Files", shown().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(1, shown().extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        listener.onDone("u")
        assertEquals("Saving Files", shown().extras.getString(Notification.EXTRA_TEXT))
        listener.onError("u")
        assertEquals("Error", shown().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun shortPdfWaitsForTheEngineToBind() {
        val pdf = makePdf(File(storage, "Book.pdf"), listOf("Hello"))
        Robolectric.buildService(PdfToSpeechService::class.java, Intent().putExtra("path", pdf.path).putExtra("lang", 24342)).create().startCommand(0, 1)
        Thread.sleep(1000) // the text is read while the engine still binds
        shadowMainLooper().idleFor(Duration.ofMillis(TtsEngineShadow.BIND_MILLIS))
        assertEquals(listOf(text(pdf)), written("Book", 1))
    }

    @Test
    fun missingPathShowsInvalidPath() {
        start(Intent())
        assertEquals("Invalid Path", ShadowToast.getTextOfLatestToast())
        // the system restarts the sticky service with no intent
        val restarted: Service = Robolectric.buildService(PdfToSpeechService::class.java).create().get()
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1)
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun unsupportedLanguageOffersTheEngineUpdateAndStops() {
        ShadowTextToSpeech.reset()
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        val service = convert(makePdf(File(storage, "Book.pdf"), listOf("Hello")))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Language Not Supported", shadowOf(dialog).title)
        assertTrue(shadowOf(service).isStoppedBySelf)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowMainLooper().idle()
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.contains("id=com.google.android.tts"))
    }

    @Test
    fun unreadablePdfShowsItsDialogUntilClosed() {
        val bad = File(storage, "Bad.pdf").apply { writeText("not a pdf") }
        val service = convert(bad)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Unable to read Easily", shadowOf(dialog).title)
        assertFalse(shadowOf(service).isStoppedBySelf)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowMainLooper().idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
