/*
 * Opens ReadActivity on Book.pdf at the storage root, with French and German installed in the
 * engine, and checks the screen, the convert/stop cycle and recreation. open() idles the looper
 * for BIND_MILLIS so that the engine's onInit, and the language list that depends on it, arrive
 * before any view is read. The convert test passes the service intent that the activity started to
 * a service built by hand, then checks that stopping restores the screen and that destroying the
 * service releases the engine and the PDF.
 */
package com.torneza.pdf2mp3

import android.content.Intent
import android.os.Environment
import android.support.v7.widget.CardView
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.torneza.pdf2mp3.host.TtsEngineShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReadActivityTest {
    /**
     * Only its name is needed for the first test; the convert test writes the file before opening.
     */
    private val pdf = File(Environment.getExternalStorageDirectory(), "Book.pdf")

    @Before
    fun installLanguages() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
    }

    private fun open(): ReadActivity {
        val intent = Intent().putExtra("path", pdf.path)
        val activity = Robolectric.buildActivity(ReadActivity::class.java, intent).setup().get()
        shadowMainLooper().idleFor(Duration.ofMillis(TtsEngineShadow.BIND_MILLIS))
        return activity
    }

    /**
     * Spinner items as strings, e.g. a Locale gives "fr_FR".
     */
    private fun items(spinner: Spinner) = (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }

    @Test
    fun readScreenShowsNameArtistVoicesLanguagesAndAd() {
        val activity = open()
        assertEquals("Book", activity.findViewById<TextView>(R.id.folderpath).text.toString())
        val now = Calendar.getInstance()
        val day = now.get(Calendar.DATE) + now.get(Calendar.YEAR) + now.get(Calendar.MONTH)
        val number = activity.findViewById<TextView>(R.id.herattext)
        assertEquals("$day", number.text)
        val heart = activity.findViewById<ImageView>(R.id.heratimg)
        heart.performClick()
        assertEquals(R.drawable.hc, shadowOf(heart.drawable).createdFromResId)
        assertEquals("${day + 1}", number.text)

        assertEquals(listOf("female"), items(activity.findViewById(R.id.voice_spinner)))
        assertEquals(setOf("fr_FR", "de_DE"), items(activity.findViewById(R.id.lang_spinner)).toSet())
        activity.findViewById<View>(R.id.pathbutoon).performClick()
        assertEquals("Open file Manager", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.contains("shown") })
    }

    @Test
    fun convertStartsTheServiceAndStopBringsTheArtistBack() {
        makePdf(pdf, listOf("Hello"))
        val activity = open()
        val languages = activity.findViewById<Spinner>(R.id.lang_spinner)
        languages.setSelection(1, false)
        shadowMainLooper().idle()
        val stop = activity.findViewById<View>(R.id.stop_button)
        val card = activity.findViewById<CardView>(R.id.spinner)

        activity.findViewById<View>(R.id.conert_button).performClick()
        shadowMainLooper().idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ProcessFragment)
        assertEquals(View.VISIBLE, stop.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.path_layout).visibility)
        assertEquals(View.INVISIBLE, card.visibility)
        val started = shadowOf(activity).nextStartedService
        assertEquals(pdf.path, started.getStringExtra("path"))
        assertEquals(1, started.getIntExtra("lang", -1))

        // the host starts the service from that intent; its engine then binds
        val service = Robolectric.buildService(PdfToSpeechService::class.java, started).create().startCommand(0, 1)
        shadowMainLooper().idleFor(Duration.ofMillis(TtsEngineShadow.BIND_MILLIS))
        // The engine's language must be the selected spinner item, and waitFor holds until
        // synthesis has begun, before stop is pressed.
        val engine = shadowOf(service.get().tts)
        assertEquals(languages.getItemAtPosition(1), engine.currentLanguage.toString())
        waitFor { engine.lastSynthesizeToFile != null }

        // Stop must bring back ArtistFragment, hide the stop button, show the card again and stop
        // the service. Destroying the service must stop and shut down its engine and close its PDF
        // document.
        stop.performClick()
        shadowMainLooper().idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ArtistFragment)
        assertEquals(View.INVISIBLE, stop.visibility)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(PdfToSpeechService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(engine.isStopped && engine.isShutdown)
        assertTrue(service.get().pdfDocument!!.document.isClosed)
    }

    @Test
    fun turningTheScreenKeepsOneFragmentAndShutsTheOldEngineDown() {
        val screen = Robolectric.buildActivity(ReadActivity::class.java, Intent().putExtra("path", pdf.path)).setup()
        val engine = shadowOf(screen.get().tts)
        screen.recreate()
        assertTrue(engine.isShutdown)
        assertEquals(1, screen.get().supportFragmentManager.fragments.size)
    }
}
