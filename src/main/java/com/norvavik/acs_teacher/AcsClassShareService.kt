/*
 * Serves the screen as JPEG frames to the students' tablets that ask with GET /?key=<session key>,
 * advertised on the local network under the session id; reports to AcsClassShareActivity by broadcast.
 */
package com.norvavik.acs_teacher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Registers itself as the NSD listener, so the outcome of announcing the share decides between the
 * READY and FAILURE broadcasts, and onDestroy hands this same listener back to unregister.
 */
class AcsClassShareService : Service(), NsdManager.RegistrationListener {
    /**
     * Kept in a field so onDestroy can close it even when a later start step threw; closing it
     * makes accept throw, which ends the accept loop.
     */
    private var server: ServerSocket? = null
    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    /**
     * Started as soon as the service is built. Image callbacks run on its looper, so JPEG encoding
     * and writes to the students stay off the main thread. onDestroy quits it.
     */
    private val frames = HandlerThread("acs-share-frames").apply { start() }
    // The students that presented the key; each frame goes to all of them.
    private val students = CopyOnWriteArrayList<Socket>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent becomes an empty one, so every extra reads as its default. With result
        // code 0, getMediaProjection gives null, and the start ends in fail().
        val start = intent ?: Intent()
        try {
            val key = start.getStringExtra("session_key").orEmpty()
            // Port 0 lets the system pick a free port. That port then goes into both the
            // notification text and the NSD record.
            val socket = ServerSocket(0).also { server = it }
            getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("acs_class_share", "Berbagi layar", NotificationManager.IMPORTANCE_LOW))
            // Takes the first IPv4 address of the up, non-loopback interfaces, in the order
            // NetworkInterfacePriorityComparator gives. If there is no such address the value is
            // null and the notification shows it as "null".
            val address = NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .sortedWith(NetworkInterfacePriorityComparator())
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress
            val notification = Notification.Builder(this, "acs_class_share")
                .setSmallIcon(R.drawable.ic_acs_teacher)
                .setContentTitle("Berbagi layar kelas ${start.getStringExtra("class_name")}")
                .setContentText("Alamat untuk siswa: $address:${socket.localPort}")
                .build()
            // Android 14 and later require a media-projection foreground service to be running
            // before getMediaProjection is called, so this step must stay ahead of it.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            // A refused or missing consent gives null here. The throw sends that case to the catch
            // and so to fail().
            val projection = getSystemService(MediaProjectionManager::class.java).getMediaProjection(
                start.getIntExtra("result_code", 0),
                start.getParcelableExtra("result_data", Intent::class.java) ?: Intent(),
            )?.also { this.projection = it } ?: throw IllegalStateException("izin merekam layar tidak ada")
            // When the projection ends from outside, the service stops itself; onDestroy then
            // releases everything and broadcasts STOPPED.
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    stopSelf()
                }
            }, Handler(mainLooper))
            val metrics = resources.displayMetrics
            // The RGBA_8888 format is what sendFrame's pixel copy into an ARGB_8888 bitmap
            // expects. The reader holds at most 2 images at a time.
            val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2).also { this.reader = it }
            reader.setOnImageAvailableListener({ sendFrame(it) }, Handler(frames.looper))
            // AUTO_MIRROR copies the screen onto the reader's surface, so each new screen image
            // calls sendFrame.
            display = projection.createVirtualDisplay(
                "acs-share", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null,
            )
            // Each accepted client gets its own thread because serve blocks for the life of the
            // connection. accept throws once server is closed, and that breaks the loop.
            thread {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread { serve(client, key) }
                }
            }
            // The record carries the session id as its name and the server's port. Success or
            // failure comes back to the listener methods below.
            val share = NsdServiceInfo().apply {
                serviceName = start.getStringExtra("session_id")
                serviceType = "_acsshare._tcp"
                port = socket.localPort
            }
            getSystemService(NsdManager::class.java).registerService(share, NsdManager.PROTOCOL_DNS_SD, this)
        } catch (error: Exception) {
            fail("Berbagi layar gagal dimulai: ${error.message ?: error.javaClass.simpleName}.")
        }
        // The system won't recreate the service after killing it.
        return START_NOT_STICKY
    }

    // Answers one student's request and holds its connection until the student leaves.
    private fun serve(client: Socket, key: String) = runCatching {
        // use closes the socket on every path: after a 403, after the student leaves, or after a
        // failure.
        client.use {
            // ISO-8859-1 maps each byte to one char, so decoding the request line never fails on
            // its bytes.
            val input = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            // The target is the second word of the request line. For example, "GET /?key=abc
            // HTTP/1.1" gives "/?key=abc". If that word is missing the target is "/", which has no
            // key parameter, so the request gets 403.
            val target = input.readLine().orEmpty().split(" ").getOrElse(1) { "/" }
            // Skips the headers, up to the blank line or the end of the stream.
            while (!input.readLine().isNullOrEmpty()) Unit
            val output = client.getOutputStream()
            if (Uri.parse(target).getQueryParameter("key") != key) {
                output.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return@use
            }
            // This header has no Content-Length. The body is an open-ended run of parts that
            // sendFrame writes, each starting with the "--frame" boundary.
            output.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".toByteArray())
            students.add(client)
            broadcastCount()
            // Reads and drops bytes until the student closes the connection (-1) or the read
            // throws, for example after sendFrame or onDestroy closes the socket. Only then is the
            // student counted out, so each student is added and removed exactly once.
            runCatching { while (input.read() != -1) Unit }
            students.remove(client)
            broadcastCount()
        }
    }

    private fun sendFrame(reader: ImageReader) {
        // A null image means no frame is waiting, and nothing is sent.
        val image = reader.acquireNextImage() ?: return
        val jpeg = ByteArrayOutputStream()
        image.use {
            val plane = it.planes[0]
            // A row can be longer than the image is wide; the bitmap takes whole rows and is cut back.
            val rows = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, it.height, Bitmap.Config.ARGB_8888)
            rows.copyPixelsFromBuffer(plane.buffer)
            Bitmap.createBitmap(rows, 0, 0, it.width, it.height).compress(Bitmap.CompressFormat.JPEG, 70, jpeg)
        }
        // Each part is the boundary line, its headers, the JPEG bytes and a closing CRLF.
        val part = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size()}\r\n\r\n".toByteArray() +
            jpeg.toByteArray() + "\r\n".toByteArray()
        // A student whose connection fails is closed; its own thread then counts it out.
        students.forEach { student -> runCatching { student.getOutputStream().write(part) }.onFailure { student.close() } }
    }

    /**
     * READY is sent only once the share is announced on the network.
     */
    override fun onServiceRegistered(info: NsdServiceInfo) = broadcast("READY")

    override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = fail("Berbagi layar gagal diumumkan di jaringan ($errorCode).")

    override fun onServiceUnregistered(info: NsdServiceInfo) {}

    override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}

    /**
     * The size is read after serve's add or remove, so the broadcast count already includes that
     * change.
     */
    private fun broadcastCount() = broadcast("CLIENTS_CHANGED") { putExtra("connected_student_count", students.size) }

    /**
     * setPackage limits delivery to this app. The action name is the fixed prefix plus READY,
     * CLIENTS_CHANGED, FAILURE or STOPPED.
     */
    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) =
        sendBroadcast(Intent("com.norvavik.acs_teacher.action.CLASS_SHARE_$action").setPackage(packageName).apply(extras))

    private fun fail(error: String) {
        broadcast("FAILURE") { putExtra("error", error) }
        stopSelf()
    }

    override fun onDestroy() {
        // Throws when the share was never registered.
        runCatching { getSystemService(NsdManager::class.java).unregisterService(this) }
        // Closing the server ends the accept loop. Closing each student socket ends its serve
        // thread, which then counts that student out.
        server?.close()
        students.forEach { runCatching { it.close() } }
        // The display is released before the reader closes, so no more frames go to a closed
        // surface. Fields that were never set are skipped.
        display?.release()
        reader?.close()
        projection?.stop()
        frames.quitSafely()
        broadcast("STOPPED")
        super.onDestroy()
    }
}
