/*
 * Stand-in for the classroom server, which can't be had here (it commands the students' tablets).
 * Serves the token and classes of stubs/classroom.json on 127.0.0.1, on a port that the system picks.
 */
package com.norvavik.acs_teacher

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ClassroomServer : AutoCloseable {
    private val data = JSONObject(File("stubs/classroom.json").readText())
    val token: String = data.getString("token")
    private val classes = data.getJSONArray("classes")
    // Every request as "METHOD path Authorization body", in order.
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/teacher/classes") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader().use { it.readText() }
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        requests.add("${exchange.requestMethod} $path $authorization $body")
        val classId = Regex("/api/teacher/classes/([^/]+)/command").matchEntire(path)?.groupValues?.last()
        val (status, answer) = when {
            authorization != "Bearer $token" -> 401 to refusal("unknown token")
            exchange.requestMethod == "GET" && path == "/api/teacher/classes" -> 200 to JSONObject().put("classes", classes)
            exchange.requestMethod == "POST" && classId != null -> runCatching { command(classId, JSONObject(body)) }.getOrElse { 400 to refusal("malformed command") }
            else -> 404 to refusal("no such resource")
        }
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun command(classId: String, command: JSONObject): Pair<Int, JSONObject> {
        val room = objects(classes).find { it.getString("id") == classId } ?: return 404 to refusal("no such class")
        val tablets = objects(room.getJSONArray("tablets")).map { it.getString("deviceId") }
        val deviceIds = command.getJSONArray("deviceIds").let { ids -> List(ids.length()) { ids.getString(it) } }
        return when {
            command.getString("type") !in setOf("START_ACS_CLASS_SHARE", "END_ACS_CLASS_SHARE") -> 400 to refusal("unknown command type")
            !tablets.containsAll(deviceIds) -> 400 to refusal("a device is not in this class")
            else -> 200 to JSONObject().put("ok", true)
        }
    }

    private fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }

    private fun refusal(error: String) = JSONObject().put("ok", false).put("error", error)

    override fun close() = server.stop(0)
}
