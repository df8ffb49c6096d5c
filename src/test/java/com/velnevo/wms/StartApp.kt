package com.velnevo.wms

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The start: `mvn -B test -Dtest=StartApp`. Starts the app as the manifest names it and prints the first screen. */
class StartApp : AppTest() {
    @Test fun start() {
        var top: Activity = launch(MainActivity::class.java).get()
        started(top).let { top = Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get() }
        idle()
        println("activity: " + top.javaClass.name)
        println("title: " + ((top as? AppCompatActivity)?.supportActionBar?.title ?: top.title))
        println("texts: " + texts(top.window.decorView).filter { it.isNotBlank() })
        dialog()?.let { println("dialog: " + shadowOf(it).message) }
    }
}
