/*
 * Finds the launcher activity through the package manager, builds it with Robolectric and walks
 * the window's view tree depth first, printing what it shows; nothing is asserted.
 */
package com.game.box

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part only: starts the activity of the package's launch intent through the manifest's
 * Application, then prints what the first screen shows. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test when the manifest declares no launcher activity, since the package
        // manager then returns null.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // asSubclass throws if the named class is not an Activity, and the launch intent is passed
        // on so the activity sees it.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).setup().get()
        println("Application: ${context.javaClass.name}; activity: ${activity.javaClass.name}")
        println("Title: ${activity.title}")
        printViews(activity.window.decorView)
    }

    private fun printViews(view: View) {
        // A WebView is a ViewGroup rather than a TextView, so its children are still walked below;
        // buttons are TextViews and print with their enabled state.
        if (view is android.webkit.WebView) println("WebView loading: ${shadowOf(view).lastLoadedUrl}")
        else if (view is TextView && view.text.isNotEmpty()) println("${view.javaClass.simpleName} \"${view.text}\" enabled=${view.isEnabled}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}
