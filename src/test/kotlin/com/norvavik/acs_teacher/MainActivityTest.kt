/*
 * Loads classes through MainActivity's screen against the local ClassroomServer. An empty token
 * gives the toast and sends nothing, and the server's token fills the list, with the pre-set share
 * flag showing on Kelas 8B. The first share button then opens AcsClassShareActivity with Kelas
 * 7A's id, name, token and device ids.
 */
package com.norvavik.acs_teacher

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun loadsTheClassesAndOpensTheShareScreen() = ClassroomServer().use { server ->
        MainActivity.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("class-action:kelas-8b:share", true).commit()
        // The empty token stops loadClasses at its toast, before any request.
        loadClasses(server, "")
        assertEquals("Token API belum diisi.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()

        val activity = loadClasses(server, server.token)
        // The empty token sent nothing.
        assertEquals(listOf("GET /api/teacher/classes Bearer ${server.token} "), server.requests)
        // The texts run in view order: the token field, the load button, then for each class its
        // title, its tablets and its share button.
        assertEquals(
            listOf(
                server.token, "Muat kelas",
                "Kelas 7A", "Budi · NIS 2024012", "budi · NIS 2024013", "Citra · NIS 2024011", "Bagikan layar",
                "Kelas 8B \"Unggulan\" · berbagi layar aktif", "Dewi · NIS 2023021", "Eko · NIS 2023022", "Bagikan layar",
            ),
            texts(activity),
        )

        // The first "Bagikan layar" button belongs to Kelas 7A, the first class in the list.
        button(activity, "Bagikan layar").performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(AcsClassShareActivity::class.java.name, share.component?.className)
        with(AcsClassShareActivity) {
            assertEquals(
                listOf("kelas-7a", "Kelas 7A", server.token, listOf("tab-7a-02", "tab-7a-03", "tab-7a-01")),
                listOf(EXTRA_ROOM_ID, EXTRA_ROOM_NAME, EXTRA_TOKEN, EXTRA_DEVICE_IDS).map { share.extras?.get(it) },
            )
            // The session id and key are random on each press, so they are only checked for being
            // non-empty.
            assertNotEquals("", share.getStringExtra(EXTRA_SESSION_ID).orEmpty())
            assertNotEquals("", share.getStringExtra(EXTRA_KEY).orEmpty())
        }
    }
}
