/*
 * The start, no test (surefire's default run leaves it out): shows MainActivity's classes from the
 * stand-in for the token given as -Dtoken, and prints the screen's texts.
 */
package com.norvavik.acs_teacher

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ClassroomServer().use { server ->
            texts(loadClasses(server, System.getProperty("token").orEmpty())).forEach(::println)
            ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
        }
    }
}

// Opens MainActivity on the stand-in, types the token, presses "Muat kelas" and waits for the answer.
fun loadClasses(server: ClassroomServer, token: String): Activity {
    MainActivity.prefs(RuntimeEnvironment.getApplication()).edit().putString("server_url", server.url).commit()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    views(activity).filterIsInstance<EditText>().single().setText(token)
    button(activity, "Muat kelas").performClick()
    waitUntil { ShadowToast.getLatestToast() != null || texts(activity).contains("Bagikan layar") }
    return activity
}

fun views(activity: Activity): List<View> {
    fun walk(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
    return walk(activity.findViewById(android.R.id.content))
}

fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

fun button(activity: Activity, label: String) = views(activity).filterIsInstance<Button>().first { it.text == label }

// Polls with a bound, running what the worker threads posted to the main thread between polls.
fun waitUntil(condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
}
