package com.torneza.pdf2mp3

import android.view.View
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import java.io.File

/** Writes a PDF with one page for each entry of pages, each page's lines as its text. */
fun makePdf(file: File, vararg pages: List<String>): File {
    PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
    file.parentFile.mkdirs()
    PDDocument().use { doc ->
        for (lines in pages) {
            val page = PDPage()
            doc.addPage(page)
            PDPageContentStream(doc, page).use { text ->
                text.beginText()
                text.setFont(PDType1Font.HELVETICA, 6f)
                text.newLineAtOffset(20f, 770f)
                for (line in lines) {
                    text.showText(line)
                    text.newLineAtOffset(0f, -7f)
                }
                text.endText()
            }
        }
        doc.save(file)
    }
    return file
}

/** Waits, up to 10 s, for the app's own threads to make done() true. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
}

/** Waits for MainActivity's storage scan, which runs on its own thread, and shows what it posted. */
fun awaitScan(activity: MainActivity) {
    fun scanning() = Thread.getAllStackTraces().values.any { trace -> trace.any { it.methodName.startsWith("search_dir") } }
    waitFor {
        shadowMainLooper().idle()
        (activity.np.visibility == View.VISIBLE || activity.pdflist.adapter != null) && !scanning()
    }
    shadowMainLooper().idle()
}
