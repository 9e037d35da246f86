/*
 * Checks two data types. ChatAction.isTyping must be true only for the exact type "setTyping", so
 * a different case or a trailing space gives false. A ChatItem holding button rows must also
 * survive Java serialization with its sendToken, button commands and status flags intact.
 */
package kusu.chat.escape.api.data

import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DataItemsTest {
    @Test
    fun onlyExactSetTypingIsTyping() {
        val gson = Gson()
        assertTrue(gson.fromJson("""{"type":"setTyping"}""", ChatAction::class.java).isTyping)
        assertFalse(gson.fromJson("""{"type":"SetTyping"}""", ChatAction::class.java).isTyping)
        assertFalse(gson.fromJson("""{"type":"setTyping "}""", ChatAction::class.java).isTyping)
    }

    @Test
    fun chatItemWithButtonRowsSurvivesSerialization() {
        val item = ChatItem(text = "pick", from = ChatItem.USER, status = ChatItem.SENDING)
        item.buttons = arrayListOf(arrayListOf(ButtonItem().apply { title = "Yes"; command = "/yes" }))
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(item) }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as ChatItem
        assertEquals(item.sendToken, copy.sendToken)
        assertEquals("/yes", copy.buttons!![0][0].command)
        // The flags come from from = USER and status = SENDING. The test also requires the bot and
        // tapping flags to stay false.
        assertTrue(copy.isUser && copy.isSending && !copy.isBot && !copy.isTapping)
    }
}
