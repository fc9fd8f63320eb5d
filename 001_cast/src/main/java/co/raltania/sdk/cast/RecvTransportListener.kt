/*
 * Sends the receive transport's DTLS parameters to the signalling server over the client's socket,
 * and logs connection state changes.
 */
package co.raltania.sdk.cast

import android.util.Log

import io.socket.client.Ack

import org.json.JSONObject
import org.mediasoup.droid.RecvTransport
import org.mediasoup.droid.Transport

class RecvTransportListener(
    private val client: RaltaniaMediasoupClient,
    private val roomId: String,
    private val id: String
) : RecvTransport.Listener {

    override fun onConnect(transport: Transport, dtlsParameters: String) {
        try {
            val connReq = JSONObject().apply {
                put("roomId", roomId)
                put("transportId", id)
                put("dtlsParameters", JSONObject(dtlsParameters))
            }
            
            // The empty Ack throws away the server's reply, and a null socket means nothing is
            // sent. If dtlsParameters is not valid JSON, the JSONObject constructor throws and the
            // error is only logged.
            client.socket?.emit("connectWebRtcTransport", connReq, Ack { })
        } catch (t: Throwable) {
            Log.e(client.TAG, "Error in recv onConnect: ${t.message}", t)
        }
    }

    override fun onConnectionStateChange(transport: Transport, connectionState: String) {
        Log.d(client.TAG, "RecvTransport state: $connectionState")
    }
}
