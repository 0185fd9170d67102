/*
 * The teacher's main screen: the classes and tablets that the API token loads from the classroom
 * server, each marked while it shares, with a button that opens the share screen.
 */
package com.norvavik.acs_teacher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The class list is drawn from rooms held in memory. Each successful load replaces rooms, and
 * onResume draws it again.
 */
class MainActivity : Activity() {
    data class Tablet(val deviceId: String, val name: String, val nis: String)

    private class Room(val id: String, val name: String, val tablets: List<Tablet>)

    private lateinit var tokenField: EditText
    private lateinit var classList: LinearLayout
    /**
     * Empty until the first successful load, so the list starts out blank.
     */
    private var rooms: List<Room> = emptyList()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 36, 32, 24)
        }
        tokenField = EditText(this).apply {
            hint = "Token API"
            setText(prefs(this@MainActivity).getString("api_token", ""))
        }
        content.addView(tokenField)
        content.addView(Button(this).apply {
            text = "Muat kelas"
            setOnClickListener { loadClasses() }
        })
        classList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(classList)
        setContentView(ScrollView(this).apply { addView(content) })
    }

    // The share screen changes a class's share flag, so the list is drawn again on return.
    override fun onResume() {
        super.onResume()
        showClasses()
    }

    private fun loadClasses() {
        val token = tokenField.text.toString().trim()
        if (token.isEmpty()) {
            Toast.makeText(this, "Token API belum diisi.", Toast.LENGTH_LONG).show()
            return
        }
        // The network call runs on a worker thread. Its result is handed back to the UI through
        // runOnUiThread.
        thread {
            // Any exception, including the one a non-2xx status raises, counts as a failed load.
            val loaded = runCatching {
                val connection = URL("${serverUrl(this)}/api/teacher/classes").openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Authorization", "Bearer $token")
                // Expects {"classes":[{"id","name","tablets":[{"deviceId","name","nis"}]}]}. A
                // missing key throws a JSONException, and that counts as a failed load.
                val classes = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }).getJSONArray("classes")
                connection.disconnect()
                List(classes.length()) { classes.getJSONObject(it) }.map { room ->
                    val tablets = room.getJSONArray("tablets")
                    // Tablets are kept in the order the two comparators give. The list shows them
                    // in that order, and share passes their device ids in the same order.
                    Room(room.getString("id"), room.getString("name"), List(tablets.length()) { tablets.getJSONObject(it) }
                        .map { Tablet(it.getString("deviceId"), it.getString("name"), it.getString("nis")) }
                        .sortedWith(TabletNisComparator(TabletNameComparator())))
                }
            }.getOrNull()
            runOnUiThread {
                if (loaded == null) {
                    Toast.makeText(this, "Kelas gagal dimuat. Periksa token dan koneksi.", Toast.LENGTH_LONG).show()
                } else {
                    // The token is saved only after a successful load.
                    prefs(this).edit().putString("api_token", token).apply()
                    rooms = loaded
                    showClasses()
                }
            }
        }
    }

    private fun showClasses() {
        // Every call rebuilds the whole list from rooms.
        classList.removeAllViews()
        for (room in rooms) {
            // The share screen sets this flag to true once its start command is sent and back to
            // false after the service stops.
            val sharing = prefs(this).getBoolean("class-action:${room.id}:share", false)
            classList.addView(TextView(this).apply {
                text = if (sharing) "${room.name} · berbagi layar aktif" else room.name
                textSize = 18f
                setPadding(0, 24, 0, 8)
            })
            room.tablets.forEach { tablet ->
                classList.addView(TextView(this).apply { text = "${tablet.name} · NIS ${tablet.nis}" })
            }
            classList.addView(Button(this).apply {
                text = "Bagikan layar"
                setOnClickListener { share(room) }
            })
        }
    }

    /**
     * Each press makes a fresh session id, plus a key from a UUID with its hyphens removed (32 hex
     * characters). The token comes from prefs, so it is the last one that loaded, not whatever is
     * in the field now.
     */
    private fun share(room: Room) {
        startActivity(Intent(this, AcsClassShareActivity::class.java)
            .putExtra(AcsClassShareActivity.EXTRA_ROOM_ID, room.id)
            .putExtra(AcsClassShareActivity.EXTRA_ROOM_NAME, room.name)
            .putExtra(AcsClassShareActivity.EXTRA_SESSION_ID, UUID.randomUUID().toString())
            .putExtra(AcsClassShareActivity.EXTRA_KEY, UUID.randomUUID().toString().replace("-", ""))
            .putExtra(AcsClassShareActivity.EXTRA_TOKEN, prefs(this).getString("api_token", ""))
            .putStringArrayListExtra(AcsClassShareActivity.EXTRA_DEVICE_IDS, ArrayList(room.tablets.map { it.deviceId })))
    }

    companion object {
        fun prefs(context: Context) = context.getSharedPreferences("acs_teacher", MODE_PRIVATE)

        // The classroom server's base address, shared by both screens.
        fun serverUrl(context: Context) = prefs(context).getString("server_url", "https://classroom.example")
    }
}
