/*
 * Handles the send transport's callbacks by signalling the server over the client's socket.
 * onConnect sends the DTLS parameters and does not wait for a reply. onProduce sends a produce
 * request and blocks its calling thread until the server acknowledges or five seconds pass, then
 * returns the producer id from the reply. Failures are logged and passed to the client's listener,
 * and the returned id stays empty.
 */
package co.raltania.sdk.cast

import android.util.Log

import co.raltania.sdk.auth.RaltaniaAuth

import io.socket.client.Ack

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.mediasoup.droid.SendTransport
import org.mediasoup.droid.Transport

class SendTransportListener(
    private val client: RaltaniaMediasoupClient,
    private val roomId: String,
    private val id: String
) : SendTransport.Listener {

    override fun onConnect(transport: Transport, dtlsParameters: String) {
        try {
            val connReq = JSONObject().apply {
                put("roomId", roomId)
                put("transportId", id)
                put("dtlsParameters", JSONObject(dtlsParameters))
            }
            
            // As in onConnect of the receive listener, the empty Ack ignores the reply, and a null
            // socket sends nothing.
            client.socket?.emit("connectWebRtcTransport", connReq, Ack { })
        } catch (t: Throwable) {
            Log.e(client.TAG, "Error in onConnect: ${t.message}", t)
        }
    }

    override fun onProduce(
        transport: Transport, 
        kind: String, 
        rtpParameters: String, 
        appData: String?
    ): String {
        // The acknowledgement runs on another thread, and the latch lets this callback wait for
        // it. Because countDown happens before await returns, the write to producerId is visible
        // here.
        val latch = CountDownLatch(1)
        var producerId = ""

        try {
            // UID of the signed-in user, or empty when there is none
            val myUid = RaltaniaAuth.getInstance().currentUser?.uid ?: ""
            
            val prodReq = JSONObject().apply {
                put("roomId", roomId)
                put("transportId", id)
                put("kind", kind)
                put("peerId", myUid)
                // The same user id is sent as both peerId and uid. With no signed-in user, both
                // are empty strings.
                put("uid", myUid)
                put("rtpParameters", JSONObject(rtpParameters))
            }
            
            client.socket?.emit("produce", prodReq, Ack { args ->
                try {
                    val res = args.getOrNull(0) as? JSONObject
                    if (res != null && !res.has("error")) {
                        producerId = res.optString("id")
                    } else {
                        // If the first argument is missing or is not a JSONObject, res is null and
                        // the fallback message is used.
                        val errorMsg = res?.optString("error") ?: "Produce failed (empty/invalid response)"
                        Log.e(client.TAG, "Produce error: $errorMsg")
                        client.listener.onError("Produce error: $errorMsg")
                    }
                } catch (t: Throwable) {
                    Log.e(client.TAG, "Produce Ack Error: ${t.message}", t)
                    client.listener.onError("Produce Ack Error: ${t.message}")
                } finally {
                    latch.countDown()
                }
            })
            
            try {
                // The result of await is not checked. After a timeout or interrupt, producerId
                // stays empty unless the ack has already set it.
                latch.await(5, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                Log.e(client.TAG, "Produce wait interrupted")
            }
        } catch (t: Throwable) {
            Log.e(client.TAG, "Error initiating produce: ${t.message}", t)
            client.listener.onError("Produce initialization error: ${t.message}")
        }
        
        Log.d(client.TAG, "Produced $kind with ID: $producerId")
        return producerId
    }

    override fun onProduceData(
        transport: Transport,
        sctpStreamParameters: String,
        label: String,
        protocol: String,
        appData: String?
    ): String {
        Log.d(client.TAG, "SendTransport onProduceData called (Not implemented)")
        // No request is sent for data producers, so the returned id is always empty.
        return ""
    }

    override fun onConnectionStateChange(transport: Transport, connectionState: String) {
        Log.d(client.TAG, "SendTransport state: $connectionState")
    }
}
