/*
 * Drives AcsClassShareActivity under Robolectric with fixed extras. It answers the screen-capture
 * consent through the shadow activity and imitates the service's broadcasts. It then checks the
 * service extras, the commands recorded by the local ClassroomServer, the status texts, the share
 * flag in prefs and the start button's state.
 */
package com.norvavik.acs_teacher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AcsClassShareActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ClassroomServer()
    /**
     * Points server_url at the local server before any activity opens. The same prefs are used
     * later to check the share flag.
     */
    private val prefs = MainActivity.prefs(app).apply { edit().putString("server_url", server.url).commit() }
    private lateinit var activity: Activity
    /**
     * These are getters, so each use looks the view up in the activity currently open.
     */
    private val startButton get() = button(activity, "Mulai berbagi layar")
    private val status get() = texts(activity)[0]

    /**
     * with brings the EXTRA_ constants into scope. The device ids are passed in the order given.
     */
    private fun open(roomName: String, vararg deviceIds: String) = with(AcsClassShareActivity) {
        activity = Robolectric.buildActivity(AcsClassShareActivity::class.java, Intent(app, AcsClassShareActivity::class.java)
            .putExtra(EXTRA_ROOM_ID, "kelas-8b").putExtra(EXTRA_ROOM_NAME, roomName).putExtra(EXTRA_SESSION_ID, "sesi-1")
            .putExtra(EXTRA_KEY, "kunci-1").putExtra(EXTRA_TOKEN, server.token).putStringArrayListExtra(EXTRA_DEVICE_IDS, arrayListOf(*deviceIds))).setup().get()
    }

    /**
     * Clicks start, then delivers the result for the intent the activity started for a result,
     * which is the consent request.
     */
    private fun answerConsent(resultCode: Int, data: Intent?) {
        startButton.performClick()
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, resultCode, data) }
    }

    // Sent as AcsClassShareService sends it.
    private fun broadcast(action: String, count: Int = 0) {
        app.sendBroadcast(Intent("com.norvavik.acs_teacher.action.CLASS_SHARE_$action").setPackage(app.packageName).putExtra("connected_student_count", count))
        // Idling runs the activity's receiver before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sharesTheClassUntilTheServiceStops() = server.use {
        val room = "Kelas 8B \"Unggulan\""
        open(room, "tab-8b-02", "tab-8b-01")
        answerConsent(Activity.RESULT_CANCELED, null)
        assertEquals("Izin berbagi layar tidak diberikan.", ShadowToast.getTextOfLatestToast())
        assertTrue(startButton.isEnabled)

        val consent = Intent()
        answerConsent(Activity.RESULT_OK, consent)
        val service = shadowOf(app).nextStartedService
        assertEquals(AcsClassShareService::class.java.name, service.component?.className)
        assertEquals(
            listOf(Activity.RESULT_OK, consent, room, "sesi-1", "kunci-1"),
            listOf("result_code", "result_data", "class_name", "session_id", "session_key").map { service.extras?.get(it) },
        )
        assertFalse(startButton.isEnabled)

        broadcast("READY")
        waitUntil { status.startsWith("Permintaan dikirim") }
        // Matches ClassroomServer's record format: method, path, Authorization header, then body.
        val command = "POST /api/teacher/classes/kelas-8b/command Bearer ${server.token} "
        // The start and end commands share this part: the device ids in the order given and the
        // session id as sessionToken.
        val ids = """"deviceIds":["tab-8b-02","tab-8b-01"],"classCast":{"sessionToken":"sesi-1""""
        assertEquals(listOf(command + """{"type":"START_ACS_CLASS_SHARE",$ids,"className":"Kelas 8B \"Unggulan\"","key":"kunci-1"}}"""), server.requests)
        assertEquals("Permintaan dikirim untuk kelas $room. Tutup layar ini untuk mengakhiri sesi.", status)
        assertTrue(prefs.getBoolean("class-action:kelas-8b:share", false))

        broadcast("CLIENTS_CHANGED", 3)
        assertEquals("Siswa tersambung: 3", texts(activity)[1])

        broadcast("STOPPED")
        waitUntil { server.requests.size == 2 }
        assertEquals(command + """{"type":"END_ACS_CLASS_SHARE",$ids}}""", server.requests[1])
        assertFalse(prefs.getBoolean("class-action:kelas-8b:share", true))
        assertTrue(startButton.isEnabled)
    }

    @Test
    fun aRefusedStartStopsTheService() = server.use {
        // The test expects the server to refuse this start command. The refusal should show the
        // failure text, stop the service and enable the button again.
        open("Kelas 8B", "tab-8b-01", "tab-7a-01")
        answerConsent(Activity.RESULT_OK, Intent())
        broadcast("READY")
        waitUntil { status == "Perintah ACS gagal dikirim." }
        assertEquals("Perintah ACS gagal dikirim.", status)
        assertEquals(AcsClassShareService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertTrue(startButton.isEnabled)
    }
}
