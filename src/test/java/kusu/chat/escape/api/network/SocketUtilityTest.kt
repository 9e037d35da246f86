/*
 * Drives SocketUtility end to end against a fresh ChatServer on the chat.server port, with one
 * ChatApp recording the callbacks. Each test awaits callbacks in the order it expects them, since
 * await drops any it skips. connect expects showBar, then connected, addAllMessages and hideBar.
 * After each test, SocketUtility disconnects before the server stops.
 */
package kusu.chat.escape.api.network

import example.ChatApp
import java.net.URI
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class SocketUtilityTest {
    private val port = URI(System.getProperty("chat.server")).port
    private lateinit var server: ChatServer
    private val app = ChatApp()

    @Before
    fun start() {
        server = ChatServer(port).start()
    }

    @After
    fun stop() {
        SocketUtility.disconnect()
        server.stop()
    }

    private fun connect(userId: String): String {
        SocketUtility.connect(userId, app)
        app.await("showBar")
        return loaded()
    }

    private fun loaded(): String {
        app.await("connected")
        // hideBar is awaited only after addAllMessages. Awaiting it first would discard the
        // history record.
        return app.await("addAllMessages").also { app.await("hideBar") }
    }

    private fun say(text: String) {
        SocketUtility.sendMessage(text)
        // The buttons are the last callback of a reply, so once they arrive the whole answer has
        // been handled.
        app.await("notifyInsertButtons")
    }

    @Test
    fun connectLoadsTheUsersEarlierChat() {
        assertEquals("addAllMessages carol [] ", connect("carol"))
        say("hi")
        // Reconnecting the same user reloads both stored items. It also reloads the buttons from
        // the last reply, where "hi" became a single button.
        assertEquals("addAllMessages carol [user: hi (), bot: You said: \"hi\" ()] [hi=hi]", connect("carol"))
        assertEquals(2, SocketUtility.messages.size)
    }

    @Test
    fun typedMessageIsInsertedAsSendingThenMarkedReceived() {
        connect("dave")
        SocketUtility.sendMessage("hello")
        assertEquals("notifyInsertMessage [user: hello (sending)]", app.await("notifyInsertMessage"))
        app.await("notifyDeleteButtons")
        val sent = SocketUtility.messages[0]
        // After the server's messageReceived, the same first item is expected to be changed in
        // place with an empty status.
        assertEquals("notifyChangeMessage 0 [user: hello ()]", app.await("notifyChangeMessage"))
        assertFalse(sent.isSending)
        assertEquals(sent.sendToken, server.received.last()["sendToken"])
    }

    @Test
    fun botAnswerShowsTypingThenItsItemAndButtonsDecodedExactly() {
        connect("erin")
        // Quotes, plus, percent, backslash and Cyrillic all pass through the stub's escaping, so
        // the client's decoding must return them unchanged.
        val text = "Say \"hi\" + привет 100% \\o/"
        SocketUtility.sendMessage(text)
        app.await("notifyChangeMessage")
        app.await("showTapping")
        app.await("hideTapping")
        app.await("notifyDeleteButtons")
        assertEquals("notifyInsertMessage [bot: You said: \"$text\" ()]", app.await("notifyInsertMessage"))
        // The stub makes one button per whitespace-separated word of the text, with the word as
        // both title and command.
        assertEquals("notifyInsertButtons [Say=Say, \"hi\"=\"hi\", +=+, привет=привет, 100%=100%, \\o/=\\o/]",
            app.await("notifyInsertButtons"))
        assertTrue(SocketUtility.messages.last().isBot)
    }

    @Test
    fun pressedButtonSendsItsCommand() {
        connect("frank")
        say("pick one")
        // "pick one" gives the buttons "pick" and "one", so [0][1] is "one".
        val button = SocketUtility.buttons[0][1]
        SocketUtility.sendMessage(button.title, button.command)
        assertEquals("notifyInsertMessage [user: one (sending)]", app.await("notifyInsertMessage"))
        app.await("showTapping")
        assertEquals("notifyInsertMessage [bot: You chose: one ()]", app.await("notifyInsertMessage"))
        assertEquals("one", server.received.last()["command"])
    }

    @Test
    fun switchingUserClearsTheListsAndLoadsTheOtherChat() {
        connect("gina")
        say("hi there")
        SocketUtility.connect("hank", app)
        // The lists are expected to be empty as soon as connect returns, before the other user's
        // history arrives.
        assertTrue(SocketUtility.messages.isEmpty() && SocketUtility.buttons.isEmpty())
        assertEquals("addAllMessages hank [] ", app.await("addAllMessages"))
    }

    @Test
    fun updateIfInitedReloadsOnlyAfterConnect() {
        connect("ivan")
        say("again")
        SocketUtility.updateIfInited()
        // While connected, updateIfInited is expected to drop the connection and then reload the
        // chat.
        app.await("disconnected")
        assertEquals("addAllMessages ivan [user: again (), bot: You said: \"again\" ()] [again=again]", loaded())
        SocketUtility.disconnect()
        server.received.clear()
        SocketUtility.updateIfInited()
        // After disconnect, the server should get nothing within two seconds.
        assertNull(server.received.poll(2, TimeUnit.SECONDS))
    }

    @Test
    fun missingOrDroppedServerHidesTheBarAndDisconnects() {
        // With the server down, connect is expected to show and then hide the bar and report the
        // disconnect.
        server.stop()
        SocketUtility.connect("judy", app)
        app.await("showBar")
        app.await("hideBar")
        app.await("disconnected")
        // start() makes a new server on the same port, and the client is expected to reconnect and
        // reload by itself.
        start()
        loaded()
        server.stop()
        app.await("hideBar")
        app.await("disconnected")
        // The client reconnects by itself; disconnecting while it retries would stop its later reconnects
        start()
        loaded()
    }
}
