/*
 * Serializable initial payload carrying a user id, its list of chat messages and optional nested
 * button lists.
 */
package kusu.chat.escape.api.data

import java.io.Serializable
import java.util.ArrayList

class InitMessageItem : Serializable {
    var userId: String = ""
    var messages: ArrayList<ChatItem> = arrayListOf()
    val haveInput: Boolean = true
    var buttons: ArrayList<ArrayList<ButtonItem>>? = null
}
