package com.norvavik.acs_teacher

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class AcsClassShareServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured from the proxy so the test can end the projection as the system would.
     */
    private var projectionCallback: IMediaProjectionCallback? = null

    // A granted consent, carrying a projection whose system side is played by this proxy.
    private fun consent(): Intent {
        val binder = Binder()
        // Answers asBinder with the binder and every other call with null. It keeps any
        // IMediaProjectionCallback it is passed, which is how the service's registerCallback
        // reaches the test.
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            args?.filterIsInstance<IMediaProjectionCallback>()?.firstOrNull()?.let { projectionCallback = it }
            if (method.name == "asBinder") binder else null
        } as IMediaProjection
        // attachInterface makes queryLocalInterface on this binder return the proxy itself.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection")
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /**
     * create followed by startCommand runs onStartCommand synchronously, before start returns.
     */
    private fun start(consent: Intent) = Robolectric.buildService(
        AcsClassShareService::class.java,
        Intent(app, AcsClassShareService::class.java).putExtra("result_code", Activity.RESULT_OK).putExtra("result_data", consent)
            .putExtra("class_name", "Kelas 7A").putExtra("session_id", "sesi-1").putExtra("session_key", "kunci-1"),
    ).create().startCommand(0, 1)

    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents
        .filter { it.action == "com.norvavik.acs_teacher.action.CLASS_SHARE_$action" && it.`package` == app.packageName }

    private fun counts() = broadcasts("CLIENTS_CHANGED").map { it.getIntExtra("connected_student_count", -1) }

    /**
     * Sends only a request line and a blank line, and leaves the socket open.
     */
    private fun request(port: Int, key: String) = Socket("127.0.0.1", port).apply { getOutputStream().write("GET /?key=$key HTTP/1.1\r\n\r\n".toByteArray()) }

    @Test
    fun servesTheScreenToStudentsWithTheKey() {
        val controller = start(consent())
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        // Runs whatever was posted to the main looper before the test checks the registration and
        // READY.
        shadowOf(Looper.getMainLooper()).idle()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val share = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(NsdServiceInfo().apply {
            serviceName = "sesi-1"
            serviceType = "_acsshare._tcp"
        }))!!
        assertEquals(1, broadcasts("READY").size)

        // A wrong key gets the 403 line, and the server then closes the connection.
        request(share.port, "salah").use { assertEquals("HTTP/1.1 403 Forbidden", it.getInputStream().bufferedReader().readLine()) }
        val student = request(share.port, "kunci-1")
        val answer = student.getInputStream().bufferedReader()
        assertEquals("HTTP/1.1 200 OK", answer.readLine())
        assertEquals("Content-Type: multipart/x-mixed-replace; boundary=frame", answer.readLine())
        // The count broadcast comes from a serve thread, so the test polls for it.
        waitUntil { counts().isNotEmpty() }
        assertEquals(listOf(1), counts())

        // Closing makes the service's read return -1, and that student is counted out (0).
        student.close()
        waitUntil { counts().size == 2 }
        assertEquals(listOf(1, 0), counts())

        // The service's callback runs on a main-looper handler, so the looper is idled before
        // checking stopSelf.
        projectionCallback!!.onStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // destroy runs onDestroy, which broadcasts STOPPED once.
        controller.destroy()
        assertEquals(1, broadcasts("STOPPED").size)
    }

    @Test
    fun aStartWithoutConsentFails() {
        // An empty consent gives no projection. The exception message reaches the FAILURE
        // broadcast, and the service stops itself.
        val controller = start(Intent())
        assertTrue(broadcasts("FAILURE").single().getStringExtra("error")!!.contains("izin merekam layar"))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
