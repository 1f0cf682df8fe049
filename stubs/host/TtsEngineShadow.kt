// Stand-in for the device's text-to-speech engine, which belongs to the host (Robolectric) and is
// not rebuilt here. It extends Robolectric's ShadowTextToSpeech (whose synthesizeToFile writes the
// text into the file, and whose setLanguage answers from addLanguageAvailability) with what a bound
// engine does and that shadow lacks: onInit(SUCCESS) arrives on the main looper a moment after
// construction, synthesizeToFile fails (ERROR, no file) until then and after shutdown, and
// getAvailableLanguages answers with the languages installed through
// ShadowTextToSpeech.addLanguageAvailability. Registered for every run in robolectric.properties.
package com.torneza.pdf2mp3.host

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale

@Implements(TextToSpeech::class)
class TtsEngineShadow : ShadowTextToSpeech() {
    @Volatile private var bound = false

    @Implementation
    override fun initTts(): Int {
        Handler(Looper.getMainLooper()).postDelayed({
            bound = true
            onInitListener?.onInit(TextToSpeech.SUCCESS)
        }, BIND_MILLIS)
        return super.initTts()
    }

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String?): Int =
        if (bound && !isShutdown) super.synthesizeToFile(text, params, file, utteranceId) else TextToSpeech.ERROR

    @Implementation
    protected fun getAvailableLanguages(): Set<Locale> =
        LinkedHashSet(ReflectionHelpers.getStaticField<Set<Locale>>(ShadowTextToSpeech::class.java, "languageAvailabilities"))

    companion object {
        /** How long the engine takes to bind before it calls onInit. */
        const val BIND_MILLIS = 100L
    }
}
