// Stand-in for Anko design (org.jetbrains.anko.design): textInputEditText, written from this app's callers.
package org.jetbrains.anko.design

import android.view.ViewManager
import com.google.android.material.textfield.TextInputEditText
import org.jetbrains.anko.addTo
import org.jetbrains.anko.viewContext

fun ViewManager.textInputEditText(): TextInputEditText = textInputEditText {}

fun ViewManager.textInputEditText(init: TextInputEditText.() -> Unit): TextInputEditText =
    addTo(TextInputEditText(viewContext), init)
