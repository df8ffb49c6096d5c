// Stand-in for Anko commons (org.jetbrains.anko): editText / find / textColor, written from this app's callers.
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Runs [init] on [view], then adds it full width to this ViewManager (a ViewGroup). */
internal fun <V : View> ViewManager.addTo(view: V, init: V.() -> Unit): V {
    view.init()
    addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return view
}

internal val ViewManager.viewContext get() = (this as View).context

fun ViewManager.editText(init: EditText.() -> Unit): EditText = addTo(EditText(viewContext), init)

inline fun <reified T : View> View.find(id: Int): T = findViewById<T>(id) as T

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
