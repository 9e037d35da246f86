/*
 * Keeps one Socket.IO connection to the chat server and turns its events into calls on an
 * UpdateListsListener. connect() resets per-user state, registers every handler and opens the
 * socket. Once connected, the code emits INIT; that reply stores the user and emits GET_MESSAGES,
 * whose reply passes the history to the listener. Every incoming payload is decoded in three
 * steps: URL-decode, turn %u escapes into JavaScript escapes and resolve them, then URL-decode
 * again. It is then parsed as JSON and mapped with Gson. The handlers share the listener,
 * isInited, isConnected and the messages list.
 */
package kusu.chat.escape.api.network

import android.util.Log
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import java.net.URLDecoder
import kusu.chat.escape.api.data.ButtonItem
import kusu.chat.escape.api.data.ChatAction
import kusu.chat.escape.api.data.ChatItem
import kusu.chat.escape.api.data.InitMessageItem
import kusu.chat.escape.api.data.UserItem
import kusu.chat.escape.api.listeners.UpdateListsListener
import org.json.JSONObject

object SocketUtility {

    const val TAG = "ExcM CHAT"

    /**
     * Event names used both for emitting and for registering handlers; SEND_MESSAGE also carries
     * the bot's replies back.
     */
    const val SEND_MESSAGE = "message"
    const val INIT = "init"
    const val GET_MESSAGES = "getMessages"
    const val MESSAGE_RECEIVED = "messageReceived"
    const val SET_TYPING = "setTyping"
    const val ACTION = "action"

    private val gson = Gson()
    private lateinit var mSocket: Socket
    /**
     * Sent as "userId" with every emit, and replaced by setUserId on each connect().
     */
    private var userId = "12345"

    /**
     * onMessageReceived searches this list by sendToken.
     */
    var messages = arrayListOf<ChatItem>()
    var buttons = arrayListOf<ArrayList<ButtonItem>>()

    init {
        // The server address comes from the "chat.server" system property, with a fallback when it
        // is unset.
        mSocket = IO.socket(System.getProperty("chat.server", "http://203.0.113.10:8811"))
    }

    /**
     * Clears the user and both lists so nothing from the previous user remains.
     */
    private fun setUserId(userId: String) {
        this.userId = userId
        user = null
        messages.clear()
        buttons.clear()
    }

    fun connect(userId: String, listener: UpdateListsListener) {
        // Removes the handlers of any earlier call first, so the on() calls below do not register
        // each handler twice.
        disconnect()
        setUserId(userId)

        this@SocketUtility.listener = listener
        isInited = true
        // Resetting isConnected lets the next EVENT_CONNECT run the body of onConnect.
        isConnected = false
        // The bar is hidden again by onDisconnect, onConnectError or onGetMessages.
        listener.showBar()
        mSocket.apply {
            on(Socket.EVENT_CONNECT, onConnect)
            on(Socket.EVENT_DISCONNECT, onDisconnect)
            on(Socket.EVENT_CONNECT_ERROR, onConnectError)
            on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)

            on(INIT, onInit)
            on(GET_MESSAGES, onGetMessages)
            on(SEND_MESSAGE, onSendMessage)
            on(SET_TYPING, onTyping)
            on(ACTION, onAction)
            on(MESSAGE_RECEIVED, onMessageReceived)
            connect()
        }
    }

    /**
     * off() can find each handler because every handler is a field holding a single listener
     * instance.
     */
    fun disconnect() {
        isInited = false
        mSocket.apply {
            disconnect()

            off(Socket.EVENT_CONNECT, onConnect)
            off(Socket.EVENT_DISCONNECT, onDisconnect)
            off(Socket.EVENT_CONNECT_ERROR, onConnectError)
            off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)

            off(INIT, onInit)
            off(GET_MESSAGES, onGetMessages)
            off(SEND_MESSAGE, onSendMessage)
            off(SET_TYPING, onTyping)
            off(ACTION, onAction)
            off(MESSAGE_RECEIVED, onMessageReceived)
        }
    }

    private val onConnect = Emitter.Listener {
        // The guard makes repeated connect events act once, until onDisconnect clears the flag.
        if (!isConnected) {
            Log.i(TAG, "connected")
            isConnected = true
            listener?.connected()
            init()
        }
    }
    private val onDisconnect = Emitter.Listener {
        Log.i(TAG, "diconnected")
        isConnected = false
        listener?.hideBar()
        listener?.disconnected()
    }
    /**
     * Timeouts also land here, and isConnected is left unchanged.
     */
    private val onConnectError = Emitter.Listener {
        Log.e(TAG, "Error connecting")
        listener?.hideBar()
        listener?.disconnected()
    }

    // Payloads arrive URL-encoded with JavaScript-style %uXXXX escapes
    private val onInit = Emitter.Listener { args ->
        val data = URLDecoder.decode(args[0] as String, "UTF-8")
        val escaped = data.replace("%u", "\\u")
        val unescaped = unescapeJavaScript(escaped)
        val json = URLDecoder.decode(unescaped, "UTF-8")
        val initData = JSONObject(json)
        Log.i(TAG, "init $initData")
        // After the user is stored, the history is requested, and that reply is handled by
        // onGetMessages.
        user = gson.fromJson(initData.toString(), UserItem::class.java)
        getInitMessages()
    }
    private val onSendMessage = Emitter.Listener { args ->
        val data = URLDecoder.decode(args[0] as String, "UTF-8")
        val escaped = data.replace("%u", "\\u")
        val unescaped = unescapeJavaScript(escaped)
        val json = URLDecoder.decode(unescaped, "UTF-8")
        val getData = JSONObject(json)

        Log.i(TAG, "sendMessage  $getData")

        listener?.hideTapping()

        val messageAnswer = gson.fromJson(getData.toString(), ChatItem::class.java)
        // The reply is copied into a new item marked as from the bot; its buttons are passed on
        // separately below.
        val message = ChatItem(
            text = messageAnswer.text,
            image = messageAnswer.image,
            from = ChatItem.BOT,
            haveInput = messageAnswer.haveInput
        )

        // Old buttons are removed before the message is added, and the new buttons come after it.
        listener?.notifyDeleteButtons()
        listener?.notifyInsertMessage(message)
        listener?.notifyInsertButtons(messageAnswer.buttons ?: arrayListOf())
    }
    private val onMessageReceived = Emitter.Listener { args ->
        val data = URLDecoder.decode(args[0] as String, "UTF-8")
        val escaped = data.replace("%u", "\\u")
        val unescaped = unescapeJavaScript(escaped)
        val json = URLDecoder.decode(unescaped, "UTF-8")
        val loadedData = JSONObject(json)
        Log.i(TAG, "messageReceived  $loadedData")

        clearButtons()
        // sendToken links this confirmation to the item that sendMessage inserted.
        val sendToken = if (loadedData.has("sendToken")) loadedData.get("sendToken") else null
        if (sendToken != null) {
            val index = messages.indexOfFirst { it.sendToken == sendToken }
            val message = messages.getOrNull(index)
            // An empty status clears the SENDING mark set by sendMessage.
            message?.status = ""
            listener?.notifyChangeMessage(index)
        }
    }
    private val onTyping = Emitter.Listener { args ->
        val data = URLDecoder.decode(args[0] as String, "UTF-8")
        val escaped = data.replace("%u", "\\u")
        val unescaped = unescapeJavaScript(escaped)
        val json = URLDecoder.decode(unescaped, "UTF-8")
        val loadedData = JSONObject(json)
        Log.i(TAG, "showTapping  $loadedData")
        // Apart from logging, the payload is not used; any typing event shows the indicator.
        listener?.showTapping()
    }
    private val onAction = Emitter.Listener { args ->
        val data = URLDecoder.decode(args[0] as String, "UTF-8")
        val escaped = data.replace("%u", "\\u")
        val unescaped = unescapeJavaScript(escaped)
        val json = URLDecoder.decode(unescaped, "UTF-8")
        val loadedData = JSONObject(json)
        Log.i(TAG, "onAction  $loadedData")

        val action = gson.fromJson(loadedData.toString(), ChatAction::class.java)
        // Only the isTyping flag is acted on; other action fields are ignored.
        if (action.isTyping) {
            listener?.showTapping()
        }
    }
    private val onGetMessages = Emitter.Listener { args ->
        val data = URLDecoder.decode(args[0] as String, "UTF-8")
        val escaped = data.replace("%u", "\\u")
        val unescaped = unescapeJavaScript(escaped)
        val json = URLDecoder.decode(unescaped, "UTF-8")
        val initData = JSONObject(json)
        Log.i(TAG, "getMessages $initData")
        val initMessages = gson.fromJson(initData.toString(), InitMessageItem::class.java)
        listener?.addAllMessages(initMessages)
        listener?.hideBar()
    }

    // Resolves JavaScript escape sequences such as \n, \' and \uXXXX
    fun unescapeJavaScript(str: String?): String? {
        if (str == null) {
            return null
        }
        val writer = StringBuffer(str.length)
        val sz = str.length
        var i = 0
        val unicode = StringBuffer(4)
        var isInUnicode = false
        var hadSlash = false

        while (i < sz) {
            val ch = str[i]
            if (isInUnicode) {
                // Exactly four characters are collected. If the string ends before four are read,
                // the partial escape is dropped.
                unicode.append(ch)
                if (unicode.length == 4) {
                    try {
                        // Example: "0041" parses to 65, which is appended as 'A'. Non-hex digits
                        // throw IllegalArgumentException, and that exception leaves the event
                        // handler.
                        val value = Integer.parseInt(unicode.toString(), 16)
                        writer.append(value.toChar())
                        unicode.setLength(0)
                        isInUnicode = false
                        hadSlash = false
                    } catch (nfe: NumberFormatException) {
                        throw IllegalArgumentException(
                            "Unable to parse unicode value: $unicode cause: $nfe"
                        )
                    }

                }
            } else if (hadSlash) {
                hadSlash = false
                when (ch) {
                    '\\' -> writer.append('\\')
                    '\'' -> writer.append('\'')
                    '\"' -> writer.append('"')
                    'r' -> writer.append('\r')
                    'n' -> writer.append('\n')
                    'b' -> writer.append('\b')
                    't' -> writer.append('\t')
                    'u' -> isInUnicode = true

                    else -> writer.append(ch)
                }
            } else if (ch == '\\') {
                hadSlash = true
            } else {
                writer.append(ch)
            }
            i++
        }

        // A lone backslash at the end is kept as written.
        if (hadSlash) {
            writer.append('\\')
        }

        return writer.toString()
    }



    /**
     * Set by connect() and cleared by disconnect(); updateIfInited acts only while it is true.
     */
    private var isInited = false

    private var isConnected = false

    /**
     * Set from the INIT reply and cleared by setUserId.
     */
    private var user: UserItem? = null


    fun sendMessage(text: String, command: String? = null) {
        // The item is shown at once with status SENDING; the messageReceived event later clears
        // that status by matching sendToken.
        val message = ChatItem(
            text = text,
            from = ChatItem.USER,
            status = ChatItem.SENDING
        )

        listener?.notifyInsertMessage(message)
        listener?.notifyDeleteButtons()

        // The message's own sendToken is sent so the server's confirmation can name this item.
        mSocket.emit(
            SEND_MESSAGE, JSONObject(mapOf(
                "userId" to userId,
                "text" to message.text,
                "command" to command,
                "sendToken" to message.sendToken
            ))
        )
    }

    internal fun clearButtons() {
        listener?.notifyDeleteButtons()
    }

    internal fun init() {
        listener?.showBar()
        mSocket.emit(
            INIT, JSONObject(mapOf("userId" to userId))
        )
    }

    internal fun getInitMessages() {
        listener?.showBar()
        mSocket.emit(
            GET_MESSAGES, JSONObject(mapOf("userId" to userId))
        )
    }

    /**
     * Restarts the connection but keeps the handlers, so onConnect fires again and repeats the
     * INIT and GET_MESSAGES sequence.
     */
    fun updateIfInited() {
        if (isInited) {
            mSocket.disconnect()
            mSocket.connect()
        }
    }

    /**
     * Every call on it uses "?.", so events that arrive while it is null update no UI.
     */
    private var listener: UpdateListsListener? = null
}
