// Stand-in for the device's text-to-speech engine, which belongs to the host (Robolectric) and is
// not rebuilt here. It extends Robolectric's ShadowTextToSpeech (whose synthesizeToFile writes the
// text into the file, and whose setLanguage answers from addLanguageAvailability) with what a bound
// engine does and that shadow lacks: onInit(SUCCESS) arrives on the main looper a moment after
// construction, and getAvailableLanguages answers with the languages installed through
// ShadowTextToSpeech.addLanguageAvailability. Registered for every run in robolectric.properties.
package com.torneza.pdf2mp3.host

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@Implements(TextToSpeech::class)
class TtsEngineShadow : ShadowTextToSpeech() {

    @Implementation
    override fun initTts(): Int {
        Handler(Looper.getMainLooper()).postDelayed({ onInitListener?.onInit(TextToSpeech.SUCCESS) }, BIND_MILLIS)
        return super.initTts()
    }

    @Implementation
    protected fun getAvailableLanguages(): Set<Locale> =
        LinkedHashSet(ReflectionHelpers.getStaticField<Set<Locale>>(ShadowTextToSpeech::class.java, "languageAvailabilities"))

    companion object {
        /** How long the engine takes to bind before it calls onInit. */
        const val BIND_MILLIS = 100L
    }
}
