/*
 * Gives pages in a WebView the IMQA session values by two routes. The first overload downloads the
 * page itself and returns it with a script placed after the literal "<head>" tag that sets window
 * globals. The second registers a bridge so page scripts can call IMQANative.getSession() and
 * receive the same values, plus the collector URL, as JSON from getSessionInfoJson. Both routes
 * read the IMQA state at call time.
 */
package io.ralvotro.sdk.feature.webview

import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.RequiresApi
import io.ralvotro.sdk.core.IMQA
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object JavaScriptInjector {

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @JvmStatic
    fun injectSession(url: String, webView: WebView?): WebResourceResponse {
        // Script placed right after <head> that exposes the session info to the page
        val headScript = "<script>" +
                "window.__imqa_session_id = '" + IMQA.sessionId + "';" +
                " window.__imqa_service_name = '" + IMQA.serviceName + "';" +
                " window.__imqa_service_version = '" + IMQA.serviceVersion + "';" +
                " window.__imqa_service_key = '" + IMQA.serviceKey + "';" +
                " window.__imqa_shared_session = " + IMQA.sharedSession + ";" +
                " " + (if (!IMQA.option.shouldSendEvent()) "window.__imqa_deactivated = true;" else "") +
                "</script>"

        // The request runs on the calling thread, with up to 5000 ms each for connecting and
        // reading; a failure throws rather than returning a response.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.connect()

        // Only the exact text "<head>" is matched, so a tag with attributes such as <head
        // lang="en"> is left as it is and gets no script.
        val html = connection.inputStream.bufferedReader().use(BufferedReader::readText)
            .replace("<head>", "<head>$headScript")

        Log.d("CustomerWebViewClient", "html:$html")

        val headers = mapOf("Content-Type" to "text/html; charset=utf-8")
        return WebResourceResponse("text/html", "utf-8", HttpURLConnection.HTTP_OK, "OK", headers, ByteArrayInputStream(html.toByteArray()))
    }

    fun injectSession(webView: WebView) {
        // Below API 17 no bridge is added, so getSession is unavailable to the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(NativeSessionBridge(webView), "IMQANative")
        }
    }

    fun getSessionInfoJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("__imqa_session_id", IMQA.sessionId)
        jsonObject.put("__imqa_service_name", IMQA.serviceName)
        jsonObject.put("__imqa_service_version", IMQA.serviceVersion)
        jsonObject.put("__imqa_service_key", IMQA.serviceKey)
        jsonObject.put("__imqa_shared_session", IMQA.sharedSession)
        jsonObject.put("__imqa_collector_url", IMQA.option.collectorURL)
        if (!IMQA.option.shouldSendEvent()) jsonObject.put("__imqa_deactivated", true)
        return jsonObject.toString().replace("\\/","/")
    }

    // Exposed to page scripts as "IMQANative"
    class NativeSessionBridge(webView: WebView) {

        @JavascriptInterface
        fun getSession(): String {
            val result = getSessionInfoJson()
            Log.d("CustomWebViewClient", "getSession : $result")
            return result
        }
    }
}
