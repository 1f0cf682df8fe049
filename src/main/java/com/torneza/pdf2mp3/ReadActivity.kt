/*
 * Screen that reads a chosen PDF aloud: it takes the file path from the launching intent, shows
 * the file name, and hands the path plus a chosen language index to PdfToSpeechService. The
 * convert and stop buttons start and stop that service, swap the fragment in fragment_container
 * between ProcessFragment and ArtistFragment, and toggle which controls are visible. langPosition
 * is the state shared by the spinner callback and the convert handler. The TextToSpeech engine
 * created in onCreate is only used to fill the language spinner, and is shut down in onDestroy.
 */
package com.torneza.pdf2mp3

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.io.File

class ReadActivity : AppCompatActivity(), TextToSpeech.OnInitListener, AdapterView.OnItemSelectedListener {
    internal lateinit var tts: TextToSpeech
    internal lateinit var convertButton: Button
    internal lateinit var langSpinner: Spinner
    internal lateinit var voiceSpinner: Spinner
    /**
     * Spinner index, not a locale; it stays 0 until a selection arrives and is sent to the service
     * as the raw "lang" value.
     */
    internal var langPosition = 0
    internal lateinit var pdfPath: String
    internal lateinit var pathButton: ImageButton
    internal lateinit var folderPath: TextView
    /**
     * Captured when the activity object is constructed; every fragment transaction below goes
     * through it.
     */
    internal var fm: FragmentManager = supportFragmentManager
    internal lateinit var stopButton: Button
    internal lateinit var pathLayout: LinearLayout
    internal lateinit var cardView: CardView
    internal lateinit var interstitialAd: InterstitialAd


    override fun onInit(status: Int) {
        // Runs after the engine created in onCreate finishes starting; on failure the language
        // spinner stays empty and langPosition stays 0.
        if (status == TextToSpeech.SUCCESS) {

            //lang spinner
            val lan = tts.availableLanguages
            val localeNames = ArrayList<String>()
            for (locale in lan){
                localeNames.add(locale.toString())
            }
            val localeArray = localeNames.toTypedArray<String>()

            val langAdapter = ArrayAdapter(this@ReadActivity, android.R.layout.simple_spinner_item, localeArray)
            langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            langSpinner.adapter = langAdapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_read)

        //get buttons,spinners, texts ID
        convertButton = findViewById(R.id.conert_button)
        stopButton = findViewById(R.id.stop_button)
        // Hidden until a conversion is started.
        stopButton.visibility = View.INVISIBLE

        voiceSpinner = findViewById(R.id.voice_spinner)
        langSpinner = findViewById(R.id.lang_spinner)
        pathButton = findViewById(R.id.pathbutoon)
        folderPath = findViewById(R.id.folderpath)
        pathLayout = findViewById(R.id.path_layout)
        cardView = findViewById(R.id.spinner)
        pathLayout.visibility = View.GONE


        //get path of pdf
        pdfPath = intent.getStringExtra("path")

        //initiate ad;
        interstitialAd = InterstitialAd(this@ReadActivity)
        interstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        interstitialAd.loadAd(AdRequest.Builder().build())
        // Shows the interstitial as soon as loading finishes, with no user action.
        interstitialAd.adListener = object : AdListener(){
            override fun onAdLoaded() {
                interstitialAd.show()
            }
        }

        //show the pdf name without extension
        val pFile = File(pdfPath)
        var fname = pFile.name
        // Removes the ".pdf" ending, e.g. "book.pdf" becomes "book" and "a.pdf.pdf" becomes
        // "a.pdf".
        fname = fname.removeSuffix(".pdf")
        // Appends to whatever text the layout already gives this view.
        folderPath.append(fname)

        // This button only shows a toast.
        pathButton.setOnClickListener {
            Toast.makeText(applicationContext, "Open file Manager", Toast.LENGTH_SHORT).show()
        }


        //init tts
        tts = TextToSpeech(this@ReadActivity, this@ReadActivity)

        //open Fragment
        val ids = arrayOf("female")
        //instance of Artist Fragement
        val artistFragment = ArtistFragment()
        // The first fragment is added here, unless a recreated activity got its fragment back;
        // later switches replace whatever sits in fragment_container.
        if (savedInstanceState == null) {
            val fr = fm.beginTransaction()
            fr.add(R.id.fragment_container, artistFragment)
            fr.commit()
        }
        // The fragment swap and visibility changes come before the service starts; the language
        // index sent is whatever langPosition holds at click time.
        convertButton.setOnClickListener{
            //instance of Process Fragment
            process()
            stopButton.visibility = View.VISIBLE
            pathLayout.visibility = View.VISIBLE
            cardView.visibility = View.INVISIBLE

            //start service
            val i = Intent(this@ReadActivity, PdfToSpeechService::class.java)
            i.putExtra("path", pdfPath)
            i.putExtra("lang", langPosition)
            startService(i)

        }

        // Undoes the convert step, except that pathLayout is left visible.
        stopButton.setOnClickListener{
            //instance of Artist Fragment
            artist()
            stopButton.visibility = View.INVISIBLE
            cardView.visibility = View.VISIBLE
            val i = Intent(this@ReadActivity, PdfToSpeechService::class.java)
            stopService(i)

        }

         //voice spinner
         val voiceAdapter = ArrayAdapter(this@ReadActivity, android.R.layout.simple_spinner_item, ids)
         voiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
         voiceSpinner.adapter = voiceAdapter

         langSpinner.setOnItemSelectedListener(this)

    }

    override fun onDestroy() {
        // Releases the speech engine; tts is always assigned in onCreate, so it is set by now.
        tts.shutdown()
        super.onDestroy()
    }

    private fun artist() {
        val artistFragment = ArtistFragment()
        val transaction = fm.beginTransaction()
        // Replaces whatever sits in the container with a fresh ArtistFragment instance.
        transaction.replace(R.id.fragment_container, artistFragment)
        transaction.commit()
    }

    private fun process(){
        val processFragment = ProcessFragment()
        val fra = fm.beginTransaction()
        // A fresh ProcessFragment instance replaces the current one on every convert click.
        fra.replace(R.id.fragment_container , processFragment)
        fra.commit()
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position matches the order of localeArray built in onInit.
        langPosition = position
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        // Overwrites the index with a fixed constant, which the next convert click sends to the
        // service.
        langPosition = 24342
    }
}
