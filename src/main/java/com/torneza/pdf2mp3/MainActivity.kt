/*
 * Lists the PDF files found on external storage and opens a chosen one in ReadActivity. onCreate
 * first shows WelcomeFragment, then asks Dexter for read and write storage permission. Once both
 * are granted, it starts a background scan, wires the picker button to a StorageChooser dialog,
 * and two seconds later swaps the welcome area for the list and picker. The scan thread fills the
 * parallel filename and filepath lists and posts array copies to the UI thread, which rebuilds the
 * PdfListAdapter from them. A path picked in the chooser reaches ReadActivity as the "path" extra
 * only if it contains ".pdf".
 */
package com.torneza.pdf2mp3

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.codekidlabs.storagechooser.StorageChooser
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.shashank.sony.fancytoastlib.FancyToast

import java.io.File

class MainActivity : AppCompatActivity() {
    internal lateinit var adapter: RecyclerView.Adapter<*>
    /**
     * Parallel lists: the name at an index belongs to the path at the same index. Only the scan
     * thread appends to them, and nothing removes entries.
     */
    internal var filename = ArrayList<String>()
    internal var filepath = ArrayList<String>()
    internal lateinit var layoutManager: RecyclerView.LayoutManager
    internal lateinit var np: TextView
    internal var fragmentManager = supportFragmentManager
    internal lateinit var linearLayout: LinearLayout
    internal lateinit var file_choser_layout: LinearLayout
    internal lateinit var file_pick_button: ImageButton
    internal lateinit var pdflist: RecyclerView
    /**
     * Set only on the UI thread, from snapshots of the lists above; they stay uninitialized until
     * a scan finds at least one PDF.
     */
    internal lateinit var pdfname: Array<String>
    internal lateinit var pdffilepath: Array<String>
    internal lateinit var chooser: StorageChooser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = WelcomeFragment()
        // The welcome fragment fills the fragment_welcome container, which is hidden two seconds
        // after permission is granted.
        fragmentTransaction.add(R.id.fragment_welcome, fragment)
        fragmentTransaction.commit()

        linearLayout = findViewById(R.id.fragment_welcome)
        file_choser_layout = findViewById(R.id.files_layout)
        file_pick_button = findViewById(R.id.file_picker_button)
        pdflist = findViewById(R.id.pdflist)
        np = findViewById(R.id.nopdf)

        np.visibility = View.GONE
        // INVISIBLE rather than GONE, so the list keeps its space in the layout until it is shown.
        pdflist.visibility = View.INVISIBLE
        layoutManager = LinearLayoutManager(this)
        pdflist.layoutManager = layoutManager
        pdflist.setHasFixedSize(true)



        //pdf
        val chooserTheme = StorageChooser.Theme(this)
        val scheme = chooserTheme.defaultScheme
        scheme[0] = R.color.colorAccent
        scheme[9] = R.color.colorAccent
        scheme[6] = R.color.colorPrimaryDark

        chooserTheme.setScheme(scheme)

        // the chooser library expects the framework fragment manager
        chooser = StorageChooser.Builder()
                .withActivity(this)
                .withFragmentManager(getFragmentManager())
                .setTheme(chooserTheme)
                .withMemoryBar(true)
                .allowCustomPath(true)
                .setType("file")
                .build()

        // Set the listener
        chooser.setOnSelectListener(object : StorageChooser.OnSelectListener {
            override fun onSelect(path: String) {

                if (path.contains(".pdf")) {
                    val p = Intent(this@MainActivity, ReadActivity::class.java)
                    p.putExtra("path", path)
                    startActivity(p)
                } else {
                    FancyToast.makeText(this@MainActivity, "Choose PDF Document !", FancyToast.LENGTH_LONG, FancyToast.WARNING, true).show()
                }

            }
        })
        chooser.setOnMultipleSelectListener(object : StorageChooser.OnMultipleSelectListener {
            override fun onDone(paths: ArrayList<String>) {
                // Multiple selection is never accepted; the paths are ignored and only an error
                // toast is shown.
                FancyToast.makeText(this@MainActivity, "Select Single File", FancyToast.LENGTH_LONG, FancyToast.ERROR, true).show()
            }
        })


        //permission manage
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(permissionRequestsMultiReport: MultiplePermissionsReport) {
                        // The scan starts and the picker button gets its listener only in this
                        // case; without the grant, the button does nothing.
                        if (permissionRequestsMultiReport.areAllPermissionsGranted()) {

                            val root = Environment.getExternalStorageDirectory() //path
                            // The scan walks the whole storage, so it runs on its own thread and
                            // posts each update of the list to the UI thread.
                            Thread { search_dir(root) }.start()


                            file_pick_button.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {

                                    chooser.show()

                                }
                            })

                            // With onSameThread, this callback runs on the thread that called
                            // check, here the UI thread, so the Handler posts there. The fixed
                            // delay does not wait for the scan, so the list may appear before it
                            // is filled.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    linearLayout.setVisibility(View.GONE)
                                    pdflist.setVisibility(View.VISIBLE)
                                    file_choser_layout.setVisibility(View.VISIBLE)
                                }
                            }, 2000)


                        }

                        // check for permanent denial of any permission
                        if (permissionRequestsMultiReport.isAnyPermissionPermanentlyDenied) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        // Goes straight on to the system prompt without showing a rationale.
                        token.continuePermissionRequest()
                    }
                }).
                        onSameThread().
                        check()


    }//create

    /**
     * Offers to open this app's details page in system Settings. Permissions are checked only in
     * onCreate, so a grant made there takes effect the next time the activity is created.
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permission")
        builder.setMessage("-> Storage Permission <-")
        builder.setPositiveButton("go to settings", DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, 101)
        })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        builder.show()
    }

    /**
     * Walks dir depth-first on the scan thread, recursing into each subdirectory as it meets it
     * and appending matching files to the shared lists.
     */
    internal fun search_dir(dir: File) {
        // unreadable or empty directories add nothing, but still reach the list update below
        val listFile = dir.listFiles().orEmpty()
        for (file in listFile) {
            if (file.isDirectory) {
                search_dir(file)
            } else {
                // The match is case-sensitive, so a name ending in ".PDF" is not listed.
                if (file.name.endsWith(".pdf")) {

                    // Path and name are appended together so their indices stay paired.
                    filepath.add(file.toString())
                    // only the ".pdf" ending goes, so "a.pdf.pdf" is shown as "a.pdf".
                    filename.add(file.name.removeSuffix(".pdf"))

                }
            }
        }

        // This runs at the end of every recursive call, so the adapter is rebuilt for each
        // directory. The root call's rebuild, posted last, holds the full list. The UI thread
        // gets copies, as the scan goes on adding to the lists.
        val paths = filepath.toTypedArray()
        val names = filename.toTypedArray()
        runOnUiThread {
            // The lists only grow, so once any PDF has been found, every later update takes this
            // branch; the message shows only while nothing has been found yet.
            if (names.size > 0) {
                np.visibility = View.GONE
                pdffilepath = paths
                pdfname = names
                // A new adapter is built for each update rather than notifying the old one of
                // changes.
                adapter = PdfListAdapter(pdfname, this@MainActivity, pdffilepath)
                pdflist.adapter = adapter
            } else {
                np.visibility = View.VISIBLE
                np.text = "No PDF found \n Cppy PDF to Internal Storage (fast memory)"
            }
        }
    }

}
