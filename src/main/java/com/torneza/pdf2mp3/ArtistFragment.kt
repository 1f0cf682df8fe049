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
    lateinit var h: ImageView
    lateinit var t: TextView
    var c = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_artist, container, false)
        h = view.findViewById(R.id.heratimg)
        t = view.findViewById(R.id.herattext)
        // Calendar.MONTH is zero-based, so January adds 0 to the sum of day of month and year.
        c = (Calendar.getInstance().get(Calendar.DATE) + Calendar.getInstance().get(Calendar.YEAR)) + Calendar.getInstance().get(Calendar.MONTH)
        t.text = "$c"

        h.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                h.setImageResource(R.drawable.hc)
                // Shows c + 1 without storing it, so repeated clicks keep showing the same value.
                t.text = "${c + 1}"

            }
        })
        return view
    }
}
