/*
 * Welcome fragment that inflates fragment_welcome and starts one animation on each of its three
 * images while the view is created. wel_pdf gets ot, wel_mp3 gets in, and wel_sys gets te. The
 * animations are started before the view is returned and attached.
 */
package com.torneza.pdf2mp3

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView

class WelcomeFragment : Fragment (){
    internal lateinit var pdfImage:ImageView
    internal lateinit var sysImage:ImageView
    internal lateinit var mp3Image:ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_welcome, container, false)

        pdfImage = view.findViewById(R.id.wel_pdf)
        sysImage = view.findViewById(R.id.wel_sys)
        mp3Image = view.findViewById(R.id.wel_mp3)


        val ot = AnimationUtils.loadAnimation(context, R.anim.ot)
        pdfImage.startAnimation(ot)

        // Backticks are needed because in is a Kotlin keyword.
        val `in` = AnimationUtils.loadAnimation(context, R.anim.`in`)
        mp3Image.startAnimation(`in`)

        val te = AnimationUtils.loadAnimation(context, R.anim.te)
        sysImage.startAnimation(te)

        return view
    }
}
