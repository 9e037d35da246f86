// Stand-in for the chat server that SocketUtility talks to, which can't be had here: a small
// socket.io server on 127.0.0.1 that keeps each user's chat in memory and answers every message.
package stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.Gson
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

class ChatServer(port: Int) {
    private val gson = Gson()
    private val chats = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private val lastButtons = mutableMapOf<String, List<List<Map<String, String>>>>()
    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        this.port = port
        socketConfig.isReuseAddress = true
    })

    /** Each connection ("event" to "connect") and each event with what it carried, in order. */
    val received = LinkedBlockingQueue<Map<Any?, Any?>>()

    init {
        server.addConnectListener { received += mapOf("event" to "connect") }
        on("init") { client, userId, _ ->
            send(client, "init", mapOf("userId" to userId, "name" to userId, "avatar" to ""))
        }
        on("getMessages") { client, userId, _ ->
            send(client, "getMessages", mapOf("userId" to userId, "messages" to chats[userId].orEmpty(),
                "haveInput" to true, "buttons" to lastButtons[userId]))
        }
        on("message") { client, userId, data ->
            val text = data["text"] as String?
            val command = data["command"] as String?
            val chat = chats.getOrPut(userId) { mutableListOf() }
            chat += item(data["sendToken"] as String, text, "user")
            send(client, "messageReceived", mapOf("sendToken" to data["sendToken"]))
            val answer: String
            val buttons: List<List<Map<String, String>>>
            if (command == null) {
                send(client, "setTyping", mapOf("userId" to userId))
                answer = "You said: \"$text\""
                buttons = listOf(text.orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }
                    .map { mapOf("title" to it, "command" to it) })
            } else {
                send(client, "action", mapOf("userId" to userId, "type" to "setTyping"))
                answer = "You chose: $command"
                buttons = listOf()
            }
            chat += item(UUID.randomUUID().toString(), answer, "bot")
            lastButtons[userId] = buttons
            send(client, "message", mapOf("text" to answer, "haveInput" to true, "buttons" to buttons))
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop()

    private fun on(event: String, handle: (SocketIOClient, String, Map<*, *>) -> Unit) =
        server.addEventListener(event, Map::class.java) { client, data, _ ->
            received += HashMap<Any?, Any?>(data).apply { put("event", event) }
            synchronized(chats) { handle(client, data["userId"] as String, data) }
        }

    private fun item(sendToken: String, text: String?, from: String) = mapOf("sendToken" to sendToken,
        "text" to text, "from" to from, "status" to "", "date" to System.currentTimeMillis(), "haveInput" to true)

    // The client URL-decodes, turns %u into \u, unescapes JavaScript and URL-decodes again
    private fun send(client: SocketIOClient, event: String, payload: Map<String, Any?>) {
        val escaped = gson.toJson(payload).map {
            when {
                it < '\u0080' && it.isLetterOrDigit() -> "$it"
                it < '\u0080' -> "%%%02X".format(it.code)
                else -> "%%u%04X".format(it.code)
            }
        }.joinToString("")
        client.sendEvent(event, URLEncoder.encode(escaped, "UTF-8"))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            ChatServer(args.firstOrNull()?.toInt() ?: 8811).start()
        }
    }
}
