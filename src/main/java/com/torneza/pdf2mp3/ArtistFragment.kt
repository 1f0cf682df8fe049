/*
 * Shows a heart image and a number built from today's calendar fields; a click swaps the heart
 * drawable and shows that number plus one.
 */
package com.torneza.pdf2mp3

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.util.Calendar

class ArtistFragment : Fragment() {
    lateinit var heartImage: ImageView
    lateinit var heartText: TextView
    /**
     * Recomputed on every onCreateView; nothing stores it.
     */
    var heartCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_artist, container, false)
        heartImage = view.findViewById(R.id.heratimg)
        heartText = view.findViewById(R.id.herattext)
        // Day of month plus year plus month; Calendar.MONTH counts from zero, so January adds 0,
        // and each getInstance call reads the clock again.
        heartCount = (Calendar.getInstance().get(Calendar.DATE) + Calendar.getInstance().get(Calendar.YEAR)) + Calendar.getInstance().get(Calendar.MONTH)
        heartText.text = "$heartCount"

        heartImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                heartImage.setImageResource(R.drawable.hc)
                // Shows heartCount + 1 without storing it, so repeated clicks keep showing the same value.
                heartText.text = "${heartCount + 1}"

            }
        })
        return view
    }
}
