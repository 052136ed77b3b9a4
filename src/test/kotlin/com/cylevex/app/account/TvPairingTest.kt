package com.cylevex.app.account

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.cylevex.app.standIn
import com.cylevex.app.waitForText
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** TV sign-in by QR: a phone finds the TV's pairing server and posts its session to it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvPairingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun credentialsPostedToThePairingServerSignTheTvIn() {
        rule.openSignedOutAccount()
        standIn("auth/register", "name" to "Dev Phone", "email" to "dev@example.com", "password" to "pass1234")
        val token = standIn("auth/login", "email" to "dev@example.com", "password" to "pass1234", "sid" to "phone-2", "client" to "mobile")["token"].asString

        // Five wrong codes end the pairing: the right one is then refused too.
        val (wrongIp, wrongPort, first) = openPairing()
        val wrong = if (first == "1234") "4321" else "1234"
        repeat(5) { assertEquals(403, post(wrongIp, wrongPort, wrong, token)) }
        assertNotEquals(200, runCatching { post(wrongIp, wrongPort, first, token) }.getOrDefault(-1))
        // The dialog's window is the last one holding a Close button.
        rule.onAllNodes(hasText("Close") and hasClickAction()).onLast().performClick()

        // Opened again, the dialog pairs with a new session.
        val (ip, port, code) = openPairing()
        assertEquals(200, post(ip, port, code, token))

        rule.waitForText("dev@example.com")
        rule.waitForText("Sign out")
    }

    /** Opens the QR dialog and finds its server as the phone does: the TV answers CLICKSUB_TV_HERE:<ip>:<port>:<code>. */
    private fun openPairing(): List<String> {
        rule.button("Continue with QR Code").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(fourDigits).fetchSemanticsNodes().isNotEmpty() }
        val code = rule.onAllNodes(fourDigits).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text
        return discover(code).split(':').drop(1)
    }

    private fun post(ip: String, port: String, code: String, token: String): Int {
        val conn = URL("http://$ip:$port/").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"code":"$code","token":"$token","pass":"","expires":""}""".toByteArray()) }
        return conn.responseCode
    }

    private val fourDigits = SemanticsMatcher("a 4-digit code") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d{4}")) } == true
    }

    // The listener may still be starting: ask again until it answers.
    private fun discover(code: String): String =
        (1..10).firstNotNullOf { runCatching { ask(code) }.getOrNull() }

    private fun ask(code: String): String = DatagramSocket().use { udp ->
        udp.soTimeout = 1_000
        val msg = "CLICKSUB_TV_PAIR:$code".toByteArray()
        udp.send(DatagramPacket(msg, msg.size, InetAddress.getLoopbackAddress(), 45889))
        val buf = ByteArray(256)
        val reply = DatagramPacket(buf, buf.size)
        udp.receive(reply)
        String(buf, 0, reply.length)
    }
}
