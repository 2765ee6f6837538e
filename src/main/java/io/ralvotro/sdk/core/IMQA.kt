package io.ralvotro.sdk.core

import java.util.UUID

// The SDK's session state, set by the app and read by JavaScriptInjector.
object IMQA {
    /**
     * Generated once when the object is first used, so every page shares one id.
     */
    val sessionId: String = UUID.randomUUID().toString()
    var serviceName = ""
    var serviceVersion = ""
    var serviceKey = ""
    var sharedSession = false
    val option = Option()

    class Option {
        var collectorURL = ""
        var sendEvent = true

        fun shouldSendEvent() = sendEvent
    }
}
