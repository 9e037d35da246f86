package kusu.chat.escape.api.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnescapeJavaScriptTest {
    @Test
    fun resolvesEscapes() {
        assertEquals("a\nb\tc\rd\be'f\"g\\h Aé", SocketUtility.unescapeJavaScript("a\\nb\\tc\\rd\\be\\'f\\\"g\\\\h\\u0020\\u0041\\u00e9"))
    }

    @Test
    fun keepsUnknownEscapesTrailingBackslashAndNull() {
        assertEquals("q/x\\", SocketUtility.unescapeJavaScript("\\q\\/x\\"))
        assertNull(SocketUtility.unescapeJavaScript(null))
    }

    @Test(expected = IllegalArgumentException::class)
    fun badUnicodeThrows() {
        SocketUtility.unescapeJavaScript("\\u12G4")
    }
}
