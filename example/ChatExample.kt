// The library's example: an app's part, run against a chat server (the stand-in, stubs/ChatServer.kt).
// mvn -q test -Dtest=ChatExample -Dchat.server=http://127.0.0.1:8811 -Dchat.user=alice "-Dchat.say=Hello there|What now"
package example

import java.util.ArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kusu.chat.escape.api.data.ButtonItem
import kusu.chat.escape.api.data.ChatItem
import kusu.chat.escape.api.data.InitMessageItem
import kusu.chat.escape.api.listeners.UpdateListsListener
import kusu.chat.escape.api.network.SocketUtility
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keeps SocketUtility.messages and buttons as an app's lists, and prints each callback. */
class ChatApp : UpdateListsListener {
    /**
     * A blocking queue lets await wait, with a timeout, for a callback that call records, whatever
     * thread call runs on.
     */
    private val calls = LinkedBlockingQueue<String>()

    /**
     * Each record is the name, a space, then what it carried. With nothing carried it ends in a
     * space, such as "showBar ". await matches only the text before that first space.
     */
    private fun call(name: String, what: String = "") {
        println("$name $what")
        calls += "$name $what"
    }

    /** Waits for the next call of one of these names, and gives it with what it carried. */
    fun await(vararg names: String): String {
        while (true) {
            // poll gives null once 20 seconds pass with nothing queued. That becomes a failure
            // naming the awaited calls, such as "no [connected]".
            val call = calls.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no ${names.toList()}")
            // Calls whose name is not asked for are taken off the queue and lost. A caller must
            // therefore await callbacks in the order they arrive.
            if (call.substringBefore(' ') in names) return call
        }
    }

    override fun showBar() = call("showBar")

    override fun hideBar() = call("hideBar")

    override fun showTapping() = call("showTapping")

    override fun hideTapping() = call("hideTapping")

    override fun addAllMessages(historyItem: InitMessageItem) {
        // Clearing before addAll makes a second history load replace the list rather than append
        // to it.
        SocketUtility.messages.apply { clear(); addAll(historyItem.messages) }
        // A history with null buttons leaves the list empty.
        SocketUtility.buttons.apply { clear(); addAll(historyItem.buttons ?: arrayListOf()) }
        // For an empty history with no buttons, items gives "[]" and rows gives "". The record is
        // then "addAllMessages carol [] ", with a trailing space.
        call("addAllMessages", "${historyItem.userId} ${items(historyItem.messages)} ${rows(SocketUtility.buttons)}")
    }

    /**
     * getOrNull makes a position outside the list record "[]" instead of throwing.
     */
    override fun notifyChangeMessage(position: Int) =
        call("notifyChangeMessage", "$position ${items(listOfNotNull(SocketUtility.messages.getOrNull(position)))}")

    override fun notifyInsertMessage(item: ChatItem) {
        // The item is appended to the same list that SocketUtility.messages names, so callers
        // reading it see the insert.
        SocketUtility.messages.add(item)
        call("notifyInsertMessage", items(listOf(item)))
    }

    override fun notifyInsertButtons(buttons: ArrayList<ArrayList<ButtonItem>>) {
        SocketUtility.buttons.apply { clear(); addAll(buttons) }
        call("notifyInsertButtons", rows(buttons))
    }

    override fun notifyDeleteButtons() {
        SocketUtility.buttons.clear()
        call("notifyDeleteButtons")
    }

    override fun connected() = call("connected")

    override fun disconnected() = call("disconnected")

    /**
     * Each item appears as "from: text (status)". An empty status gives "user: hi ()".
     */
    fun items(items: List<ChatItem>) = items.joinToString(prefix = "[", postfix = "]") { "${it.from}: ${it.text} (${it.status})" }

    /**
     * Each row is bracketed, each button is written title=command, and rows are joined by ", ".
     * One row with Yes and "/yes" gives "[Yes=/yes]".
     */
    fun rows(rows: List<List<ButtonItem>>) = rows.joinToString { row -> row.joinToString(prefix = "[", postfix = "]") { "${it.title}=${it.command}" } }
}

@RunWith(RobolectricTestRunner::class)
class ChatExample {
    @Test
    fun chat() {
        val app = ChatApp()
        SocketUtility.connect(System.getProperty("chat.user", "alice"), app)
        try {
            // If the connection fails first, the test returns without failing.
            if (app.await("addAllMessages", "disconnected").startsWith("disconnected")) return
            // Each text waits for its reply's buttons before the next is sent, so answers don't
            // interleave. "Hello there|What now" sends two messages.
            for (text in System.getProperty("chat.say", "Hello there").split('|')) {
                SocketUtility.sendMessage(text)
                app.await("notifyInsertButtons")
            }
            // This presses the first button of the first row, if there is one, sending both its
            // title and its command.
            SocketUtility.buttons.firstOrNull()?.firstOrNull()?.let {
                SocketUtility.sendMessage(it.title, it.command)
                app.await("notifyInsertButtons")
            }
            SocketUtility.updateIfInited()
            app.await("addAllMessages")
            println("messages: ${app.items(SocketUtility.messages)}")
            println("buttons: ${app.rows(SocketUtility.buttons)}")
        } finally {
            // This runs even after an AssertionError from await, so the connection never outlives
            // the test.
            SocketUtility.disconnect()
        }
    }
}
