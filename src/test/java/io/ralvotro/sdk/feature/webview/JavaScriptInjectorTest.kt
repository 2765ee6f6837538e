/*
 * Runs two Robolectric tests of JavaScriptInjector against the global IMQA object, which every
 * test shares, so each one sets option.sendEvent to false and then back to true. One serves a
 * fixed page from a local HTTP server and checks that injectSession puts a script tag right after
 * the opening head tag. The other checks the JSON that the IMQANative bridge returns, with sending
 * off and on.
 */
package io.ralvotro.sdk.feature.webview

import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import io.ralvotro.sdk.core.IMQA
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JavaScriptInjectorTest {

    @Test
    fun injectsScriptAfterHead() {
        IMQA.serviceName = "shop"
        // Port 0 lets the OS pick a free port, which is read back when the URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            // A length of 0 makes HttpServer send the body chunked, without a fixed length.
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { out -> out.write("<head><b></head>".toByteArray()) }
        }
        server.start()
        IMQA.option.sendEvent = false
        val response = JavaScriptInjector.injectSession("http://127.0.0.1:${server.address.port}/", null)
        server.stop(0)
        IMQA.option.sendEvent = true
        val html = response.data.bufferedReader().readText()
        assertEquals(200, response.statusCode)
        assertTrue(html.startsWith("<head><script>window.__imqa_session_id = '${IMQA.sessionId}';"))
        assertTrue(html.contains("__imqa_service_name = 'shop';"))
        // This flag is expected only because sendEvent was set to false.
        assertTrue(html.contains("window.__imqa_deactivated = true;"))
        assertTrue(html.endsWith("</script><b></head>"))
    }

    @Test
    fun bridgeReturnsSessionJson() {
        IMQA.option.collectorURL = "https://c.test/v1"
        val webView = WebView(RuntimeEnvironment.getApplication())
        JavaScriptInjector.injectSession(webView)
        val bridge = shadowOf(webView).getJavascriptInterface("IMQANative") as JavaScriptInjector.NativeSessionBridge
        IMQA.option.sendEvent = false
        val off = bridge.getSession()
        assertTrue(off.contains("\"__imqa_collector_url\":\"https://c.test/v1\""))
        assertTrue(off.contains("\"__imqa_session_id\":\"${IMQA.sessionId}\""))
        assertTrue(off.contains("\"__imqa_deactivated\":true"))
        IMQA.option.sendEvent = true
        // With sending on, the deactivated key is left out entirely rather than set to false.
        assertFalse(bridge.getSession().contains("__imqa_deactivated"))
    }
}
