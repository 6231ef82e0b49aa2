/*
 * Lists the exported files kept in the app's private "exports" directory, newest first, and lets
 * the user open, share or delete each one. refreshFiles reads the directory on a new background
 * thread. updateFiles hands the result to the UI thread, which replaces the list, toggles the
 * empty view and redraws all rows. Row clicks go through the holder's companion functions, which
 * catch failures and show a toast. A delete asks for confirmation and then calls refreshFiles
 * again. Open and share build content URIs through a FileProvider whose authority is the package
 * name plus ".provider".
 */
package net.selvovex.appointmentsplanner.reports.tabs.exports

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Locale
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.dialogs.YesNoDialog
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

class ExportsAdapter(private val context: Activity, private val emptyExportsView: View)
    : RecyclerView.Adapter<ExportsAdapter.ViewHolder>() {

    companion object {
        /**
         * Runs off the UI thread, and any error while reading the directory is dropped, which
         * leaves the shown list unchanged.
         */
        private fun loadFiles(adapter: ExportsAdapter) {
            try {

                val cw = ContextWrapper(adapter.context)
                val directory: File = cw.getDir("exports", Context.MODE_PRIVATE)
                val directoryFile = File(directory.toURI())

                if (directoryFile.isDirectory) {
                    if (directoryFile.listFiles() != null) {
                        // Newest export comes first, while a missing directory or an unlistable
                        // one yields an empty list instead.
                        val files = directoryFile.listFiles()!!.toList().sortedByDescending { it.lastModified() }
                        adapter.updateFiles(files)
                    }
                    else {
                        adapter.updateFiles(emptyList())
                    }

                }
                else {
                    adapter.updateFiles(emptyList())
                }
            }
            catch (e: Throwable) {
                // Nothing
            }
        }

        /**
         * Changes view visibility, so it must run on the UI thread, and it is called only from the
         * runOnUiThread block in updateFiles.
         */
        private fun updateEmptyView(adapter: ExportsAdapter) {
            if (adapter.files.isEmpty()) {
                adapter.emptyExportsView.visibility = View.VISIBLE
            }
            else {
                adapter.emptyExportsView.visibility = View.GONE
            }

            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Written only on the UI thread inside updateFiles, and read there by getItemCount and
     * onBindViewHolder.
     */
    private val files = ArrayList<File>()

    /**
     * Holds one row's views and wires them to a single file in bind, and it keeps the adapter so
     * that a delete can reload the list.
     */
    class ViewHolder(view: View, private val context: Activity, private val adapter: ExportsAdapter)
                                : RecyclerView.ViewHolder(view) {

        private val rootView = view
        private val deleteButton = view.findViewById<View>(R.id.delete_button)
        private val nameText = view.findViewById<TextView>(R.id.title)
        private val dateText = view.findViewById<TextView>(R.id.date)
        private val iconView = view.findViewById<AppCompatImageView>(R.id.icon)
        private val shareButton = view.findViewById<View>(R.id.share_button)

        companion object {
            // Any failure, such as no app able to handle the intent, shows a toast instead of
            // crashing.
            private fun onOpenClick(holder: ViewHolder, file: File, view: View) {
                try {
                    holder.openFile(file.absolutePath, file.extension.lowercase(Locale.ROOT))
                }
                catch (e: Throwable) {
                    Toast.makeText(holder.context, holder.context.getString(R.string.no_app_to_open_file), Toast.LENGTH_LONG).show()
                }

            }

            private fun onShareClick(holder: ViewHolder, file: File, view: View) {
                try {
                    holder.shareFile(file.absolutePath, file.extension.lowercase(Locale.ROOT))
                }
                catch (e: Throwable) {
                    Toast.makeText(holder.context, holder.context.getString(R.string.no_app_to_open_file), Toast.LENGTH_LONG).show()
                }
            }

            private fun onDeleteClick(holder: ViewHolder, file: File, view: View) {
                // deleteFile runs only when the user confirms the dialog.
                YesNoDialog.showMessage(holder.itemView.context, holder.itemView.context.getString(R.string.confirm_delete_export)) { view ->
                    deleteFile(file, holder, view)
                }
            }

            // A failed delete is ignored, and the list is reloaded either way, so the row
            // disappears only if the file is really gone.
            private fun deleteFile(file: File, holder: ViewHolder, view: View?) {
                try {
                    file.delete()
                }
                catch (e: Throwable) {}
                holder.adapter.refreshFiles()
            }
        }

        private fun openFile(urlString: String, extension: String) {
            // The caller lowercases the extension, so "PDF" and "pdf" map to the same MIME type,
            // and an unknown extension gives a null type.
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

            RLogger.logVerbose("mimeType: $mimeType")
            val intent = Intent(Intent.ACTION_VIEW)

            intent.setDataAndType(getFileUri(urlString), mimeType)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The read grant lets the receiving app open the content URI, which it could not read
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            context.startActivity(intent)
        }

        private fun shareFile(urlString: String, extension: String) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing file from the AppName")
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing file from the AppName with some description")
            shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(urlString))
            context.startActivity(shareIntent)
        }

        private fun getFileUri(urlString: String): Uri {

            // getUriForFile throws when no provider has this authority or the file lies outside
            // its configured paths, and the click handlers catch that.
            val fileProviderKey = context.applicationContext.packageName + ".provider"

            return FileProvider.getUriForFile(context, fileProviderKey, File(urlString))
        }

        // Rebinding replaces all three click listeners, so a recycled holder acts only on its new
        // file, and an error while binding leaves the row partly filled.
        fun bind(file: File) {
            try {
                dateText.text = context.getString(R.string.paymentDate, Utils.formatDate(file.lastModified()))
                rootView.setOnClickListener { onOpenClick(this, file, it) }
                shareButton.setOnClickListener { onShareClick(this, file, it) }
                deleteButton.setOnClickListener { onDeleteClick(this, file, it) }
                nameText.text = file.nameWithoutExtension

                // The icon is chosen by the lowercased extension, so "Report.CSV" gets the csv
                // icon, and any other extension, or none, gets the general icon.
                when (file.extension.lowercase(Locale.ROOT)) {
                    "txt" -> iconView.setImageResource(R.drawable.file_txt)
                    "html" -> iconView.setImageResource(R.drawable.file_html)
                    "csv" -> iconView.setImageResource(R.drawable.file_csv)
                    "tsv" -> iconView.setImageResource(R.drawable.file_tsv)
                    "json" -> iconView.setImageResource(R.drawable.file_json)
                    "pdf" -> iconView.setImageResource(R.drawable.file_pdf)
                    else -> iconView.setImageResource(R.drawable.file_general)
                }
            } catch (e: Throwable) { }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(context.layoutInflater
            .inflate(R.layout.item_exports, parent, false), context, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = files[position]

        holder.bind(item)
    }

    override fun getItemCount() = files.size

    fun release() {

    }

    /**
     * Each call starts a new thread, and its result reaches the list only through updateFiles.
     */
    fun refreshFiles() {
        Thread { loadFiles(this) }.start()
    }

    private fun updateFiles(list: List<File>) {
        // Replaces the whole list on the UI thread, where the rows read it, then notifies the
        // adapter.
        context.runOnUiThread {
            files.clear()
            files += list
            updateEmptyView(this)
        }
    }
}
