/*
 * Serializable chat message whose from and status strings are compared with the companion
 * constants to classify it as bot, user, typing or sending.
 */
package kusu.chat.escape.api.data

import java.io.Serializable
import java.util.ArrayList
import java.util.UUID

/**
 * Unless passed, each instance gets a fresh random UUID sendToken and the current epoch
 * milliseconds as date; from has no default.
 */
class ChatItem(var sendToken: String = UUID.randomUUID().toString(), var text: String? = null, var image: String? = null, var from: String, var status: String = "", var date: Long = System.currentTimeMillis(), var haveInput: Boolean = true) : Serializable {
    var buttons: ArrayList<ArrayList<ButtonItem>>? = null

    val isBot: Boolean
        get() = from == BOT

    val isUser: Boolean
        get() = from == USER

    val isTapping: Boolean
        get() = from == TYPING

    val isSending: Boolean
        get() = status == SENDING

    companion object {
        val BOT = "bot"
        val USER = "user"
        val TYPING = "typing"
        val SENDING = "sending"
    }
}
