/*
 * Turns a PDF into speech audio files from a started Android service. onStartCommand reads the PDF
 * path and a language index from the intent and loads the document with PDFBox. It then starts one
 * worker thread for fewer than four pages, or four threads that each strip a quarter of the pages.
 * Each worker extracts its text and waits on engineReady until onInit has bound the engine and set
 * the language. It then cuts the text into chunks within the engine's input limit and queues each
 * with synthesizeToFile under a numbered name. Engine callbacks update one progress notification
 * from shared counters, and onDestroy stops the engine and closes the document.
 */
package com.torneza.pdf2mp3

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log
import android.view.View
import android.widget.Toast

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch

/**
 * The service passes itself to TextToSpeech as the init listener, so onInit below receives the
 * engine's binding result.
 */
class PdfToSpeechService : Service(), TextToSpeech.OnInitListener {

    internal lateinit var dialogBuilder: AlertDialog.Builder
    /**
     * Set in onCreate to one less than the engine's maximum input length, and used by every worker
     * as the chunk size.
     */
    internal var maxChunkLength = 0
    /**
     * Counts onStart callbacks. It is shown as the progress value while files are being created.
     */
    internal var createdCount = 0
    /**
     * Counts onDone callbacks. It is shown as the progress value while files are being saved.
     */
    internal var savedCount = 0
    internal var pdfDocument: PDDocument? = null
    internal lateinit var outputPathPrefix :String
    internal lateinit var fileName :String
    /**
     * Filled in onInit from the engine's available locales. languageIndex selects one of them
     * unless it holds the special value tested there.
     */
    internal lateinit var voices: Array<Locale>
    internal lateinit var pdfFile:File
    /**
     * Read from the "lang" intent extra. Bundle.getInt gives 0 when that extra is absent.
     */
    internal var languageIndex=0
    internal lateinit var text: String
    /**
     * Each part field holds the text one of the four worker threads extracted from its page range.
     */
    internal lateinit var textPart1: String
    internal lateinit var textPart2: String
    internal lateinit var textPart3: String
    internal lateinit var textPart4: String
    /**
     * Maximum of the progress bar. Workers raise it as they work out their chunk counts, so its
     * value can grow while synthesis is already running.
     */
    internal var totalFileCount:Int=0
    internal var tts: TextToSpeech? = null
    internal var view: View? = null
    private val channelId = "notification"
    /**
     * Every post uses this same ID, so each update replaces the one notification instead of adding
     * a new one.
     */
    private val notificationId = 1
    /** Opened once the engine is bound and its language set; the conversion threads wait for it. */
    internal val engineReady = CountDownLatch(1)

    /**
     * Runs once the engine binding set up in onCreate finishes. On success the latch opens and the
     * workers proceed. On any failure the dialog is shown and the service stops, and onDestroy
     * opens the latch instead.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val availableLanguages = tts!!.availableLanguages
            // The locale set is copied into an array so languageIndex can address it by position.
            // The order is the set's iteration order.
            voices = ArrayList(availableLanguages).toTypedArray()
            val result: Int
            // The value 24342 selects Locale.US directly instead of an entry from voices.
            if (languageIndex==24342){
                result = tts!!.setLanguage(Locale.US)
            }else{
                result = tts!!.setLanguage(voices[languageIndex])
            }
            // Only these two results count as failure. Any other result, including country or
            // variant support, opens the latch.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "Lang not support")
                showdialoge()
                stopSelf()
            } else {
                engineReady.countDown()
            }
        } else {
            Log.e("TTS", "Initialisation failed")
            showdialoge()
            stopSelf()
        }
    }

    /**
     * Shows a non-cancelable dialog whose UPDATE button opens an install page through ACTION_VIEW
     * and whose close button just dismisses it. It reuses the builder made in onCreate.
     */
    private fun showdialoge() {
        dialogBuilder.setTitle("Language Not Supported")
            .setMessage("Language Missing \n Please update Text to Speech")
            .setCancelable(false)
            .setPositiveButton("UPDATE") { dialog: DialogInterface?, which: Int ->
                val updateIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts&hl=en"))
                // started from the service, outside any activity's task
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(updateIntent)
            }
            .setNegativeButton("close") { dialog: DialogInterface, which: Int -> dialog.cancel() }
            .show()
    }

    /**
     * Construction starts binding the engine asynchronously, and onInit is called later. That is
     * why the workers must wait on engineReady and cannot use tts right away.
     */
    override fun onCreate() {
        super.onCreate()
        tts = TextToSpeech(this, this)
        // One below the engine's input limit. For example, if the limit were 4000, chunks would be
        // up to 3999 characters.
        maxChunkLength = TextToSpeech.getMaxSpeechInputLength() - 1
        dialogBuilder = AlertDialog.Builder(applicationContext)
    }

    /**
     * Only a non-null "path" extra starts a conversion. Otherwise (or with no intent, as when the
     * system restarts the sticky service) a toast is shown, but the progress listener below is
     * still attached.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getStringExtra("path") != null) {
            val filePath  = intent.getStringExtra("path")
            pdfFile = File(filePath)
            // A missing "lang" extra gives index 0, which selects the first available locale.
            languageIndex  = intent.extras!!.getInt("lang")
            // Removes the ".pdf" ending, matching case exactly. "book.pdf" gives "book".
            fileName  =pdfFile.name.removeSuffix(".pdf")
            val externalStorageDirectory = Environment.getExternalStorageDirectory()
            // For "book.pdf", outputs go to Documents/PDF2MP3/book/ with names starting "book".
            // Short files become book_0.mp3, book_1.mp3 and so on, and parted files become
            // book-1_0.mp3, book-2_0.mp3 and so on.
            outputPathPrefix = externalStorageDirectory.absolutePath + "/" + Environment.DIRECTORY_DOCUMENTS + "/PDF2MP3/" + fileName + "/" + fileName
            val folderPath = externalStorageDirectory.absolutePath + "/" + Environment.DIRECTORY_DOCUMENTS + "/PDF2MP3/" + fileName
            val folder=File(folderPath)
            // Creates the folder and any missing parents. An existing folder is left as is, and
            // the return value is ignored.
            folder.mkdirs()
            // Loading an existing document
            PDFBoxResourceLoader.init(applicationContext)
            try {
                pdfDocument = PDDocument.load(pdfFile)
            } catch (e: IOException) {
                e.printStackTrace()
                dialogBuilder.setTitle("Unable to read Easily")
                    .setMessage("Consider Moving PDF to internal Storage \n or Not Supported in this Device")
                    .setCancelable(false)
                    .setNegativeButton("close") { dialog, which ->
                        dialog.cancel()
                        this.stopSelf()
                    }
                    .show()
                // nothing to convert: the dialog's close stops the service
                return START_STICKY
            }
            // The page count alone decides between one worker and four.
            val totalPages = pdfDocument!!.numberOfPages
            if (totalPages < 4) {
                // Strips all pages in one pass with the stripper's default page range.
                val shortPdfThread =
                    Thread(
                        Runnable {
                            try {
                                // This thread loads its own document into pdfDocument, in place
                                // of the one closed here, and closes it in the finally block below.
                                pdfDocument?.close()
                                pdfDocument = PDDocument.load(pdfFile)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            try {

                                // Instantiate PDFTextStripper class
                                val pdfStripper = PDFTextStripper()
                                // Extraction runs before the wait, so it overlaps with the engine
                                // binding.
                                text  = pdfStripper.getText(pdfDocument)
                                engineReady.await()
                                val utteranceParams = HashMap<String, String>()
                                // The whole text serves as the utterance ID, so listener callbacks
                                // receive it as their utteranceId.
                                utteranceParams[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = text

                                val textLength = text.length
                                var startIndex = 0
                                var endIndex = maxChunkLength

                                // Example with maxChunkLength 3999 and 10000 characters: numChunks
                                // is 2 and extraChunk is 2002. The loop writes [0,3999) and
                                // [3999,7998), and the remainder goes to file _2, for 3 files in
                                // all.
                                val numChunks = textLength / maxChunkLength
                                val extraChunk = textLength % maxChunkLength
                                var i = 0
                                // Assigned rather than added, because only this thread runs on the
                                // short path.
                                totalFileCount=numChunks
                                while (i < numChunks) {
                                    // Extract a chunk of the text
                                    val chunk = text.substring(startIndex, endIndex)
                                    // Queues the request. The engine writes the file later and
                                    // reports it through the listener's onStart and onDone.
                                    tts!!.synthesizeToFile(chunk, utteranceParams, outputPathPrefix + "_" + i + ".mp3")
                                    startIndex = endIndex
                                    endIndex = maxChunkLength + startIndex
                                    i++
                                }

                                // Handle the remaining chunk
                                if (extraChunk != 0) {
                                    // After the loop, endIndex is one chunk past startIndex, so
                                    // this substring starts where the loop stopped. With no full
                                    // chunks it starts at 0 and takes the whole text. Empty text
                                    // produces no file at all.
                                    val chunk = text.substring(endIndex - maxChunkLength)
                                    tts!!.synthesizeToFile(chunk, utteranceParams, outputPathPrefix + "_" + i + ".mp3")
                                    totalFileCount=totalFileCount+1
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                try {
                                    pdfDocument?.close()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        })
                shortPdfThread.start()
            } else {
                // With 4 or more pages, split them into four parts
                val pages = totalPages / 4
                // The first extraPages parts each get one extra page. For 10 pages, part
                // is [3,3,2,2], so the ranges are 1–3, 4–6, 7–8 and 9–10.
                val extraPages = totalPages % 4

                // Determine the number of pages for each part
                val part = IntArray(4)
                // Example with 5 pages: pages is 1 and extraPages is 1, so part is [2,1,1,1] and
                // the ranges are 1–2, 3, 4 and 5.
                for (i in 0..3) {
                    // The condition is true for the first extraPages indices, where
                    // extraPages is between 0 and 3.
                    if (i <= extraPages - 1) {
                        part[i] = pages + 1
                    } else {
                        part[i] = pages
                    }
                }

                try {
                    // the four threads share this new load, so the first one is closed
                    pdfDocument?.close()
                    // All four workers below read this single instance, which is why each locks on
                    // it while stripping.
                    pdfDocument = PDDocument.load(pdfFile)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                val part1Thread =
                    Thread(
                        Runnable {
                            try {
                                // Instantiate PDFTextStripper class for the first part
                                val pdfStripperPart1 = PDFTextStripper()
                                // PDFTextStripper page numbers are one-based and inclusive at both
                                // ends, so part 1 covers pages 1 through part[0].
                                pdfStripperPart1.startPage = 1
                                pdfStripperPart1.endPage = part[0]
                                // one document is not safe to read from several threads
                                textPart1  = synchronized(pdfDocument!!) { pdfStripperPart1.getText(pdfDocument) }
                                // Only the text extraction is locked. Waiting and queueing happen
                                // outside the lock, so the other parts can strip meanwhile.
                                engineReady.await()
                                val utteranceParams = HashMap<String, String>()
                                utteranceParams[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = textPart1

                                val textLength = textPart1.length
                                var startIndex = 0
                                var endIndex = maxChunkLength

                                val numChunks = textLength / maxChunkLength
                                val extraChunk = textLength % maxChunkLength
                                // The chunk count is added before any file is queued, so the
                                // progress maximum includes this part before its callbacks arrive.
                                totalFileCount=totalFileCount+numChunks
                                var i = 0
                                while (i < numChunks) {
                                    // Extract a chunk of the text
                                    val chunk = textPart1.substring(startIndex, endIndex)
                                    // The "-1_" infix keeps part 1's files apart from those of the
                                    // other parts, whose chunk numbers also start at 0.
                                    tts!!.synthesizeToFile(chunk, utteranceParams, outputPathPrefix + "-1_" + i + ".mp3")
                                    startIndex = endIndex
                                    endIndex = maxChunkLength + startIndex
                                    i++
                                }

                                // Handle the remaining chunk
                                if (extraChunk != 0) {
                                    // As on the short path, endIndex minus one chunk equals the
                                    // index where the loop stopped, so this takes the rest of the
                                    // part's text.
                                    val chunk1 = textPart1.substring(endIndex - maxChunkLength)
                                    tts!!.synthesizeToFile(chunk1, utteranceParams, outputPathPrefix + "-1_" + i + ".mp3")
                                    totalFileCount=totalFileCount+1
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })
                part1Thread.start()

                val part2Thread =
                    Thread(
                        Runnable {
                            try {
                                // Instantiate PDFTextStripper class for the second part
                                val pdfStripperPart2 = PDFTextStripper()
                                // Starts on the page after part 1 and runs for part[1] pages.
                                pdfStripperPart2.startPage = part[0] + 1
                                pdfStripperPart2.endPage = part[0] + part[1]
                                textPart2 = synchronized(pdfDocument!!) { pdfStripperPart2.getText(pdfDocument) }
                                engineReady.await()
                                val utteranceParams = HashMap<String, String>()
                                utteranceParams[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = textPart2

                                val textLength = textPart2.length
                                var startIndex = 0
                                var endIndex = maxChunkLength

                                val numChunks = textLength / maxChunkLength
                                val extraChunk = textLength % maxChunkLength
                                totalFileCount=totalFileCount+numChunks
                                var i = 0
                                while (i < numChunks) {
                                    // Extract a chunk of the text
                                    val chunk = textPart2.substring(startIndex, endIndex)
                                    // The "-2_" infix marks part 2's chunk files.
                                    tts!!.synthesizeToFile(chunk, utteranceParams, outputPathPrefix + "-2_" + i + ".mp3")
                                    startIndex = endIndex
                                    endIndex = maxChunkLength + startIndex
                                    i++
                                }

                                // Handle the remaining chunk
                                if (extraChunk != 0) {
                                    val chunk1 = textPart2.substring(endIndex - maxChunkLength)
                                    tts!!.synthesizeToFile(chunk1, utteranceParams, outputPathPrefix + "-2_" + i + ".mp3")
                                    totalFileCount=totalFileCount+1
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })
                part2Thread.start()

                val part3Thread =
                    Thread(
                        Runnable {
                            try {
                                // Instantiate PDFTextStripper class for the third part
                                val pdfStripperPart3 = PDFTextStripper()
                                // Starts after the first two parts and runs for part[2] pages.
                                pdfStripperPart3.startPage = part[0] + part[1] + 1
                                pdfStripperPart3.endPage = part[2] + part[0] + part[1]
                                textPart3  = synchronized(pdfDocument!!) { pdfStripperPart3.getText(pdfDocument) }
                                engineReady.await()
                                val utteranceParams = HashMap<String, String>()
                                utteranceParams[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = textPart3

                                val textLength = textPart3.length
                                var startIndex = 0
                                var endIndex = maxChunkLength

                                val numChunks = textLength / maxChunkLength
                                val extraChunk = textLength % maxChunkLength
                                totalFileCount=totalFileCount+numChunks
                                var i = 0
                                while (i < numChunks) {
                                    // Extract a chunk of the text
                                    val chunk = textPart3.substring(startIndex, endIndex)
                                    // The "-3_" infix marks part 3's chunk files.
                                    tts!!.synthesizeToFile(chunk, utteranceParams, outputPathPrefix + "-3_" + i + ".mp3")
                                    startIndex = endIndex
                                    endIndex = maxChunkLength + startIndex
                                    i++
                                }

                                // Handle the remaining chunk
                                if (extraChunk != 0) {
                                    val chunk1 = textPart3.substring(endIndex - maxChunkLength)
                                    tts!!.synthesizeToFile(chunk1, utteranceParams, outputPathPrefix + "-3_" + i + ".mp3")
                                    totalFileCount=totalFileCount+1
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })
                part3Thread.start()

                val part4Thread =
                    Thread(
                        Runnable {
                            try {
                                // Instantiate PDFTextStripper class for the fourth part
                                val pdfStripperPart4 = PDFTextStripper()
                                // Starts after the first three parts.
                                pdfStripperPart4.startPage = part[2] + part[0] + part[1] + 1
                                // Ends at the last page, which equals the sum of all four parts,
                                // so every page is read exactly once.
                                pdfStripperPart4.endPage = totalPages
                                textPart4 = synchronized(pdfDocument!!) { pdfStripperPart4.getText(pdfDocument) }
                                engineReady.await()
                                val utteranceParams = HashMap<String, String>()
                                utteranceParams[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = textPart4

                                val textLength = textPart4.length
                                var startIndex = 0
                                var endIndex = maxChunkLength

                                val numChunks = textLength / maxChunkLength
                                val extraChunk = textLength % maxChunkLength
                                totalFileCount=totalFileCount+numChunks
                                var i = 0
                                while (i < numChunks) {
                                    // Extract a chunk of the text
                                    val chunk = textPart4.substring(startIndex, endIndex)
                                    // The "-4_" infix marks part 4's chunk files.
                                    tts!!.synthesizeToFile(chunk, utteranceParams, outputPathPrefix + "-4_" + i + ".mp3")
                                    startIndex = endIndex
                                    endIndex = maxChunkLength + startIndex
                                    i++
                                }

                                // Handle the remaining chunk
                                if (extraChunk != 0) {
                                    val chunk = textPart4.substring(endIndex - maxChunkLength)
                                    tts!!.synthesizeToFile(chunk, utteranceParams, outputPathPrefix + "-4_" + i + ".mp3")
                                    totalFileCount=totalFileCount+1
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })
                part4Thread.start()
            }
        } else {
            Toast.makeText(applicationContext, "Invalid Path", Toast.LENGTH_LONG).show()
        }
        // Set on every start command, including ones with no path. A new listener replaces the
        // previous one on the engine.
        tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                val mBuilder = NotificationCompat.Builder(
                    applicationContext,
                    channelId
                ).setSmallIcon(R.drawable.ic_sync)
                    .setContentTitle("Converting Started")
                    .setContentText("Creating Empty Files")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // The count shown is taken before the increment below, so the first file's start
                // shows 0 of totalFileCount.
                mBuilder.setProgress(
                    totalFileCount,
                    createdCount,
                    false
                ) // Update the progress as needed // The boolean parameter is used to display an indeterminate progress bar
                // notificationId is a unique int for each notification that you must define
                NotificationManagerCompat.from(applicationContext).notify(notificationId, mBuilder.build())
                createdCount=createdCount+1
            }

            // Creates the channel first, because on Android O and later a notification on a
            // channel that does not exist is not shown.
            override fun onDone(utteranceId: String) {
                notificationchannel()
                val mBuilder = NotificationCompat.Builder(
                    applicationContext,
                    channelId
                ).setSmallIcon(R.drawable.ic_sync).setContentTitle("Converting Started")
                    .setContentText("Saving Files").setPriority(NotificationCompat.PRIORITY_DEFAULT)
                mBuilder.setProgress(
                    totalFileCount,
                    savedCount,
                    false
                ) // Update the progress as needed // The boolean parameter is used to display an indeterminate progress bar
                // notificationId is a unique int for each notification that you must define
                NotificationManagerCompat.from(applicationContext).notify(notificationId, mBuilder.build())
                // As in onStart, the progress shown lags one behind the number of finished files.
                savedCount=savedCount+1
            }

            // Replaces the progress notification with an "Error" title and leaves both counters
            // unchanged.
            override fun onError(utteranceId: String) {
                notificationchannel()
                val mBuilder = NotificationCompat.Builder(
                    applicationContext,
                    channelId
                ).setSmallIcon(R.drawable.ic_sync)
                    .setContentTitle("Error")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // notificationId is a unique int for each notification that you must define
                NotificationManagerCompat.from(applicationContext).notify(notificationId, mBuilder.build())
            }

            // Creating a channel whose ID already exists does not add a second channel, so calling
            // this on every callback is harmless.
            private fun notificationchannel() {
                // Channels exist only from Android O on, so earlier versions skip this.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val name: String = "notification"
                    val description = "notification description"
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    val channel = NotificationChannel(channelId, name, importance)
                    channel.description = description
                    val notificationManager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                }
            }
        })

        // Asks the system to restart the service after it is killed. The restart comes with a null
        // intent, which takes the "Invalid Path" branch.
        return START_STICKY
    }

    /**
     * stop discards any queued utterances and shutdown releases the engine; threads still waiting
     * for the engine go on and find it shut down. The document is then closed, and a failure
     * while closing is only logged.
     */
    override fun onDestroy() {
        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
            Log.d("TAG", "tts destroyed")
        }
        // Releases any worker still waiting when init never succeeded. If the latch is already
        // open, this does nothing.
        engineReady.countDown()
        try {
            if (pdfDocument != null) {
                pdfDocument!!.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Returns null, so the service cannot be bound and runs only through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
