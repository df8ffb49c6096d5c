/*
 * Handles the reply to a version check. An error, or a version equal to Config.VERSION, goes
 * straight on to fragment.checkLogin. Any other version shows its description in a confirm dialog,
 * and confirming it downloads the package, with a progress dialog, and then opens the package
 * installer through a FileProvider URI. A Back press on either dialog, or a failed download, also
 * goes on to checkLogin.
 */
package com.velnevo.wms.ui.base

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import androidx.core.content.FileProvider
import com.example.store_helper.utils.HttpUtil
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.progressDialog
import org.jetbrains.anko.uiThread

class CheckVersionUpdateListener(private val fragment: BaseFragment) : BaseFragment.HttpListener {
    // A failed version check is shown, and the login check still follows.
    override fun error(code: Double, msg: String) {
        fragment.showConfirmTip(msg)
        fragment.checkLogin()
    }
    override fun success(data: Any?) {
        // The payload is cast unchecked to a map and read by the keys "version", "desc" and "url",
        // so a payload that is not a map throws ClassCastException here.
        val versionInfo = data as Map<String, Any>
        // Config.VERSION is compared as text, so a payload value of "12" matches a VERSION of 12,
        // while a non-String value such as the number 12.0 never matches and leads to the update
        // prompt.
        if (Config.VERSION.toString().equals(versionInfo["version"]))
            fragment.checkLogin()
        else
            fragment.showConfirmCallback(versionInfo["desc"].toString(), {
                val dialog = fragment.requireActivity().progressDialog("", "下载程序", null)
                dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
                    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                        // Back (once, on release) closes the dialog and goes on to the login check.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) fragment.checkLogin()
                        // Returning false leaves the key unconsumed, so the dialog's own Back
                        // handling still runs.
                        return false
                    }
                })
                // The show call is posted back to the UI thread, so it runs after this block has
                // already started the download.
                doAsync {
                    uiThread {
                        dialog.show()
                    }
                }
                // The download is saved as ckzs.apk, and the listener below drives the progress
                // dialog.
                fragment.DownloadFileThread().setUrl(versionInfo["url"].toString())
                    .setFileName("ckzs.apk")
                    .setDownloadListener(object : HttpUtil.OnDownloadListener {
                        override fun onSuccess(saveFile: File) {
                            // The install URI is built from this fixed path under external
                            // storage, not from saveFile.
                            val dirPath = "${Environment.getExternalStorageDirectory().absolutePath}/25boy/ckzs.apk"
                            Log.d("dirPath", dirPath)
                            // When the fragment has no context, nothing is installed.
                            fragment.context?.let {
                                val apkUri = FileProvider.getUriForFile(
                                    it,
                                    "com.velnevo.test1.fileprovider",
                                    File(dirPath)
                                )
                                val installIntent = Intent(Intent.ACTION_VIEW)
                                installIntent.setDataAndType(
                                    apkUri,
                                    "application/vnd.android.package-archive"
                                )
                                // The action is replaced after the constructor has set it, and the
                                // data and type set above are kept.
                                installIntent.setAction(Intent.ACTION_INSTALL_PACKAGE)
                                // The read grant lets the installer open the content URI.
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                fragment.startActivity(installIntent)
                            }
                        }

                        override fun onProgress(progress: Int) {
                            Log.d("progress", progress.toString())
                            dialog.setProgress(progress)
                        }

                        override fun onFail() {
                            Log.d("onFail", "下载失败")
                            dialog.dismiss()
                            fragment.showConfirmTip("下载失败")
                            // After a failed download the login check still runs, as it does in
                            // error().
                            fragment.checkLogin()
                        }
                    })
                    .start()
            }, {

            }) { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) fragment.checkLogin()
                // Back triggers checkLogin, and the key is left unconsumed for the dialog.
                return@showConfirmCallback false
            }
    }
}
