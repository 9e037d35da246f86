/*
 * Serializable user action; isTyping is true only when type equals "setTyping".
 */
package kusu.chat.escape.api.data

import java.io.Serializable

class ChatAction : Serializable {
    val userId: String = ""
    val type: String = ""

    val isTyping: Boolean
        get() = type == "setTyping"
}
