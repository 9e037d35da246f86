/*
 * Serializable pair of a button title and the command string it carries.
 */
package kusu.chat.escape.api.data

import java.io.Serializable

class ButtonItem : Serializable {
    var title: String = ""
    var command: String = ""
}
