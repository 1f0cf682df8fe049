package com.torneza.pdf2mp3

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * titel and pdffilepath are parallel: a row position indexes both, so pdffilepath must be at least
 * as long as titel.
 */
class PdfListAdapter (private val titel: Array<String>, private val context: Context, private val pdffilepath: Array<String> ): RecyclerView.Adapter<PdfListAdapter.MyViewHolder>() {

    // create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfListAdapter.MyViewHolder {
        // create a new view
        val v : View = LayoutInflater.from(parent.context).inflate(R.layout.mylist, parent, false)

        return MyViewHolder(v)
    }

    // replace the contents of a view (invoked by the layout manager)

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.textView.text= titel[position]
        // A fresh listener is set on every bind, so a recycled holder always opens the file for
        // its current row.
        holder.setClickListener(object : ClickListener{
            override fun onClick(view: View, position: Int) {
                val intent: Intent = Intent(context, ReadActivity::class.java)
                // The extra key must match the "path" key that ReadActivity reads.
                intent.putExtra("path", pdffilepath[position])
                context.startActivity(intent)
            }

        })
    }

    // return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = titel.size

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class MyViewHolder (itemView : View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        internal var textView: TextView
        internal lateinit var clickListener: ClickListener

        init {
            textView = itemView.findViewById(R.id.titel)

            textView.tag = itemView
            textView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is read at tap time; clickListener is always set in onBindViewHolder
            // before the row can be tapped.
            clickListener.onClick(v, position)
        }

        fun setClickListener(itemClickListener: ClickListener) {
            this.clickListener = itemClickListener
        }

    }
}
