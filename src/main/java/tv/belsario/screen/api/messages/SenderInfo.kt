/*
 * Holds a sender's friendly name, device id, device type and session id.
 */
package tv.belsario.screen.api.messages

data class SenderInfo(
    val friendlyName: String,
    val deviceId: String,
    val deviceType: String,
    val sessionId: String
)
