/*
 * Collects room, session, key, token and device ids from the launching intent, builds a simple
 * vertical screen, and asks the platform for screen-capture consent when the start button is
 * pressed. A granted consent is passed to AcsClassShareService, which is started as a foreground
 * service. Broadcasts with four class-share actions reach a receiver registered at runtime, which
 * updates the screen and sends HTTP commands. On the ready action, a worker thread posts a start
 * command, and once it is accepted, a later stop, failure or destroy posts a matching end command.
 * The flags started, commandSent and closed are shared between the UI thread and the worker
 * threads.
 */
package com.norvavik.acs_teacher

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class AcsClassShareActivity : Activity() {
    private lateinit var roomId: String
    private lateinit var roomName: String
    private lateinit var sessionId: String
    private lateinit var key: String
    private lateinit var apiToken: String
    /**
     * Filled from the intent in onCreate; when it is empty, both commands carry "deviceIds":[].
     */
    private var deviceIds: List<String> = emptyList()
    private lateinit var status: TextView
    private lateinit var startButton: Button
    private lateinit var connectionCount: TextView
    /**
     * True from the capture grant until the service is stopped or reports a stop or failure; the
     * ready action is only acted on while it is true.
     */
    private var started = false
    /**
     * Written by the start thread when the server accepts and read on the UI thread, hence
     * volatile. sendEndCommand clears it so the end command goes out only once per accepted start.
     */
    @Volatile
    private var commandSent = false
    /**
     * Set first thing in onDestroy so a worker thread still in flight can tell that the screen is
     * gone.
     */
    @Volatile
    private var closed = false
    /**
     * Lets onDestroy skip unregistering when onCreate never reached registration.
     */
    private var shareReceiverRegistered = false
    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch the views
     * directly. It handles all four actions.
     */
    private val shareReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.norvavik.acs_teacher.action.CLASS_SHARE_CLIENTS_CHANGED" -> {
                    // A broadcast without the count extra shows 0.
                    connectionCount.text = "Siswa tersambung: ${intent.getIntExtra("connected_student_count", 0)}"
                }
                "com.norvavik.acs_teacher.action.CLASS_SHARE_STOPPED" -> {
                    // A stop re-enables the button and clears this room's share flag, then ends
                    // the session remotely only if a start command had been accepted.
                    started = false
                    startButton.isEnabled = true
                    getSharedPreferences("acs_teacher", MODE_PRIVATE)
                        .edit()
                        .putBoolean("class-action:$roomId:share", false)
                        .apply()
                    if (commandSent) sendEndCommand()
                }
                "com.norvavik.acs_teacher.action.CLASS_SHARE_FAILURE" -> {
                    val error = intent.getStringExtra("error")
                    // Shows the broadcast's error text, or a fixed message when the extra is
                    // absent.
                    status.text = error ?: "Layanan berbagi gagal dimulai."
                    started = false
                    startButton.isEnabled = true
                    getSharedPreferences("acs_teacher", MODE_PRIVATE)
                        .edit()
                        .putBoolean("class-action:$roomId:share", false)
                        .apply()
                    if (commandSent) sendEndCommand()
                }
                "com.norvavik.acs_teacher.action.CLASS_SHARE_READY" -> {
                    // A ready action is ignored unless this screen granted capture and has not
                    // been destroyed.
                    if (started && !closed) submitStartCommand()
                }
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Missing extras become empty strings, so every lateinit field is set before any click or
        // broadcast can use it.
        roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        roomName = intent.getStringExtra(EXTRA_ROOM_NAME).orEmpty()
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
        key = intent.getStringExtra(EXTRA_KEY).orEmpty()
        apiToken = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
        deviceIds = intent.getStringArrayListExtra(EXTRA_DEVICE_IDS).orEmpty()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 36, 32, 24)
        }
        status = TextView(this).apply {
            text = "ACS · Bagikan layar kelas $roomName\n\nAndroid akan meminta izin untuk membagikan layar perangkat Guru. Siswa menerima tampilan saja dan diminta satu kali untuk bergabung."
            textSize = 18f
        }
        content.addView(status)
        connectionCount = TextView(this).apply {
            text = "Siswa tersambung: 0"
            textSize = 15f
            setPadding(0, 12, 0, 12)
        }
        content.addView(connectionCount)
        startButton = Button(this).apply {
            text = "Mulai berbagi layar"
            setOnClickListener { requestCapture() }
        }
        content.addView(startButton)
        content.addView(Button(this).apply {
            text = "Tutup"
            setOnClickListener { finish() }
        })
        setContentView(content)
        // One filter carries all four actions so a single receiver covers the service's lifecycle.
        val shareFilter = IntentFilter("com.norvavik.acs_teacher.action.CLASS_SHARE_FAILURE").apply {
            addAction("com.norvavik.acs_teacher.action.CLASS_SHARE_READY")
            addAction("com.norvavik.acs_teacher.action.CLASS_SHARE_STOPPED")
            addAction("com.norvavik.acs_teacher.action.CLASS_SHARE_CLIENTS_CHANGED")
        }
        // From API 33 the flag is required for runtime receivers; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(shareReceiver, shareFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(shareReceiver, shareFilter)
        }
        shareReceiverRegistered = true
    }

    private fun requestCapture() {
        val manager = getSystemService(MediaProjectionManager::class.java)
        // From API 34 the consent request is built with a config for the default display.
        val capture = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            manager.createScreenCaptureIntent()
        }
        // The answer comes back through onActivityResult, matched by REQUEST_CAPTURE.
        startActivityForResult(capture, REQUEST_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_CAPTURE) return
        // A denial or missing data leaves started false and the button enabled, so the user can
        // try again.
        if (resultCode != Activity.RESULT_OK || data == null) {
            Toast.makeText(this, "Izin berbagi layar tidak diberikan.", Toast.LENGTH_LONG).show()
            return
        }
        try {
            // started is set before the service starts so its ready broadcast passes the check in
            // the receiver. If the start throws, both changes are rolled back.
            started = true
            startButton.isEnabled = false
            val service = Intent(this, AcsClassShareService::class.java)
                .putExtra("result_code", resultCode)
                .putExtra("result_data", data)
                .putExtra("class_name", roomName)
                .putExtra("session_id", sessionId)
                .putExtra("session_key", key)
            startForegroundService(service)
            status.text = "Menyiapkan layanan video…"
        } catch (error: Exception) {
            started = false
            startButton.isEnabled = true
            Toast.makeText(
                this,
                "Layanan berbagi tidak dapat dimulai (${error.javaClass.simpleName}).",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun submitStartCommand() {
        thread {
            // Each id is escaped and quoted, so ids t1 and t2 become "t1","t2".
            val list = deviceIds.joinToString(",") { "\"${json(it)}\"" }
            val body = """{"type":"START_ACS_CLASS_SHARE","deviceIds":[${list}],"classCast":{"sessionToken":"$sessionId","className":"${json(roomName)}","key":"$key"}}"""
            // Any exception, such as a timeout, refused connection or I/O error, counts as not
            // accepted.
            val accepted = runCatching {
                val connection = URL("${MainActivity.serverUrl(this)}/api/teacher/classes/$roomId/command").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Authorization", "Bearer $apiToken")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // For a non-2xx status the body is read from the error stream. Acceptance rests
                // only on the body containing the exact text "ok":true, whatever the status code.
                val text = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
                connection.disconnect()
                text.contains("\"ok\":true")
            }.getOrDefault(false)
            // commandSent is set before closed is checked, so if onDestroy has already run, the
            // branch below still ends the session.
            if (accepted) commandSent = true
            if (accepted) {
                getSharedPreferences("acs_teacher", MODE_PRIVATE)
                    .edit()
                    .putBoolean("class-action:$roomId:share", true)
                    .apply()
            }
            // The screen was closed while the request was in flight: end the session right away.
            if (accepted && closed) {
                sendEndCommand()
                return@thread
            }
            // View updates must run on the UI thread, and they are skipped if the screen closed in
            // the meantime.
            runOnUiThread {
                if (closed) return@runOnUiThread
                // started can be cleared by a stop or failure broadcast while the request is in
                // flight. An accepted command with no running share is then ended at once.
                if (accepted && started) {
                    status.text = "Permintaan dikirim untuk kelas $roomName. Tutup layar ini untuk mengakhiri sesi."
                    Toast.makeText(this, "Tablet siswa akan meminta konfirmasi.", Toast.LENGTH_LONG).show()
                } else if (accepted) {
                    sendEndCommand()
                } else {
                    // When the command is rejected, the capture service is stopped and the button
                    // re-enabled.
                    stopShareService()
                    startButton.isEnabled = true
                    status.text = "Perintah ACS gagal dikirim."
                    Toast.makeText(this, "Perintah ke tablet gagal dikirim. Periksa koneksi dan coba lagi.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun stopShareService() {
        stopService(Intent(this, AcsClassShareService::class.java))
        started = false
    }

    @Synchronized
    private fun sendEndCommand() {
        // Checked and cleared under a lock, so a second call from the receiver, onDestroy or the
        // start thread does not resend.
        if (!commandSent) return
        commandSent = false
        thread {
            // Uses shorter 5-second timeouts and ignores every failure; nothing reports the
            // outcome.
            runCatching {
                val list = deviceIds.joinToString(",") { "\"${json(it)}\"" }
                val connection = URL("${MainActivity.serverUrl(this)}/api/teacher/classes/$roomId/command").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("Authorization", "Bearer $apiToken")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use {
                    it.write("""{"type":"END_ACS_CLASS_SHARE","deviceIds":[${list}],"classCast":{"sessionToken":"$sessionId"}}""".toByteArray(Charsets.UTF_8))
                }
                // Reading the response code makes HttpURLConnection send the request and wait for
                // the reply; the body is never read.
                connection.responseCode
                connection.disconnect()
            }
        }
    }

    override fun onDestroy() {
        // Set before anything else so the start thread's checks see it.
        closed = true
        // The per-room flag is cleared only when a share was started or a start command was
        // accepted.
        if (started || commandSent) getSharedPreferences("acs_teacher", MODE_PRIVATE)
            .edit()
            .putBoolean("class-action:$roomId:share", false)
            .apply()
        if (started) stopShareService()
        if (commandSent) sendEndCommand()
        // runCatching absorbs the exception unregisterReceiver throws if the receiver is no longer
        // registered.
        if (shareReceiverRegistered) runCatching { unregisterReceiver(shareReceiver) }
        super.onDestroy()
    }

    // Escapes backslashes and quotes for use inside a JSON string literal.
    private fun json(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Intent extra keys that callers must use to pass session details to this activity.
     */
    companion object {
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_ROOM_NAME = "room_name"
        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_KEY = "session_key"
        const val EXTRA_TOKEN = "api_token"
        const val EXTRA_DEVICE_IDS = "device_ids"
        // Tags the capture consent request so onActivityResult can match its answer.
        private const val REQUEST_CAPTURE = 9301
    }
}
