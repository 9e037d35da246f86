/*
 * Serializable user record of id, name and avatar strings, each defaulting empty.
 */
package kusu.chat.escape.api.data

import java.io.Serializable

class UserItem : Serializable {
    var userId: String = ""
    var name: String = ""
    var avatar: String = ""
}
