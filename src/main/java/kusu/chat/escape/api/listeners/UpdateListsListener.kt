/*
 * Callbacks for chat list updates: showing and hiding the bar and tapping indicator, loading full
 * history, inserting or changing messages by position, inserting or removing buttons, and
 * connection state.
 */
package kusu.chat.escape.api.listeners

import java.util.ArrayList

import kusu.chat.escape.api.data.ButtonItem
import kusu.chat.escape.api.data.ChatItem
import kusu.chat.escape.api.data.InitMessageItem

interface UpdateListsListener {

    fun showBar()

    fun hideBar()

    fun showTapping()

    fun hideTapping()

    fun addAllMessages(historyItem: InitMessageItem)

    fun notifyChangeMessage(position: Int)

    fun notifyInsertMessage(item: ChatItem)

    fun notifyInsertButtons(buttons: ArrayList<ArrayList<ButtonItem>>)

    fun notifyDeleteButtons()

    fun connected()

    fun disconnected()

}
