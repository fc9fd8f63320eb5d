/*
 * Runs one client session against a signaling server over Socket.IO: connect opens the socket, and
 * each join loads a fresh mediasoup Device from the server's RTP capabilities, then creates a send
 * transport for broadcasters and a receive transport. Remote producers, whether announced by
 * newProducer or listed in the join reply, wait in pendingProducers until the receive transport
 * exists; each is then consumed, mapped to its peer and resumed on the server. Local microphone
 * and camera capture run on their own threads and publish through the send transport, while a
 * timer polls both transports' stats for ping and speaking state. The shared isDisposed flag lets
 * leaveRoom stop in-flight setup, and once it is set, broadcasts, role changes and server-music
 * calls are refused.
 */
package co.raltania.sdk.cast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import co.raltania.sdk.RaltaniaBase
import co.raltania.sdk.auth.RaltaniaAuth

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject
import org.mediasoup.droid.Consumer
import org.mediasoup.droid.Device
import org.mediasoup.droid.Logger
import org.mediasoup.droid.MediasoupClient
import org.mediasoup.droid.Producer
import org.mediasoup.droid.RecvTransport
import org.mediasoup.droid.SendTransport
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Built per session from a context, an optional EGL context and the listener that receives joins,
 * errors, tracks, speaker changes and room messages. Construction only builds the audio device
 * module and the peer connection factory; nothing touches the network until connect.
 */
class RaltaniaMediasoupClient(
    private val context: Context,
    private val eglContext: EglBase.Context?,
    internal val listener: RaltaniaCast.CastEventListener
) {
    companion object {
        /**
         * Process-wide flag, so the MediasoupClient and PeerConnectionFactory global
         * initialization runs only for the first instance created, and later instances skip it.
         */
        private var isWebRtcInitialized = false
    }

    internal val TAG = "RaltaniaMediasoupClient"
    /**
     * Set once by leaveRoom and never reset. The capture threads, sendRoomBroadcast,
     * setClientRole, isConnected and the server-music calls read it to stop or refuse work after
     * teardown.
     */
    private val isDisposed = AtomicBoolean(false)
    /**
     * leaveLock wraps the whole teardown, and consumeLock serializes recvTransport.consume between
     * the socket ack and its delayed retry on the main thread.
     */
    private val leaveLock = Any()
    private val consumeLock = Any()

    internal var socket: Socket? = null
    private var device: Device? = null
    private var sendTransport: SendTransport? = null
    private var recvTransport: RecvTransport? = null

    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var localAudioProducer: Producer? = null

    /**
     * Live consumers keyed by consumer id. producerClosed removes the ones whose producerId
     * matches, and a rejoin closes and clears all of them.
     */
    private val consumersMap = ConcurrentHashMap<String, Consumer>()

    /**
     * Producer ids that arrived before the receive transport existed. joinRoom adds the ids listed
     * in its reply, and createRecvTransport drains the list into consume.
     */
    private val pendingProducers = mutableListOf<String>()
    /**
     * These tables tie remote media back to the peer that produced it. producerToPeerMap is filled
     * from newProducer and the join reply, and handleNewConsumer derives the track id, consumer
     * id, mid and SSRC entries from it. The stats poller reads them to decide who is speaking.
     */
    private val producerToPeerMap = ConcurrentHashMap<String, String>()
    private val trackIdToPeerMap = ConcurrentHashMap<String, String>()
    private val ssrcToPeerMap = ConcurrentHashMap<Long, String>()
    private val midToPeerMap = ConcurrentHashMap<String, String>()
    private val consumerIdToPeerMap = ConcurrentHashMap<String, String>()
    /**
     * Decides whether a new producer is consumed at once or queued. It becomes true right after
     * the receive transport is created and false again at the start of each rejoin.
     */
    private var isRecvTransportReady = false

    private var statsTimer: Timer? = null

    private val audioDeviceManager = RaltaniaAudioDeviceManager(context)

    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var audioMixer: RaltaniaAudioMixer? = null

    /**
     * Set by connect. recordCall goes into the join request, isBroadcaster decides whether a join
     * creates a send transport and is changed again by setClientRole, and currentRoomId is the
     * room used by broadcasts, role changes and server music.
     */
    private var recordCall: Boolean = true
    private var isBroadcaster: Boolean = true
    private var currentRoomId: String = ""

    // ── Last measured round-trip time in ms, returned synchronously ──
    @Volatile
    private var currentPingMs: Long = 45L

    /**
     * Global WebRTC setup happens once per process. Every instance then builds its own audio
     * device module and factory, which its leaveRoom disposes.
     */
    init {
        val appCtx = context.applicationContext
        if (!isWebRtcInitialized) {
            MediasoupClient.initialize(appCtx)
            Logger.setLogLevel(Logger.LogLevel.LOG_DEBUG)
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appCtx)
                    .setEnableInternalTracer(true)
                    .createInitializationOptions()
            )
            isWebRtcInitialized = true
        }
        val options = PeerConnectionFactory.Options()

        // Hardware echo cancellation and noise suppression are requested only when the device
        // reports support. The samples-ready callback passes each captured microphone buffer, with
        // its sample rate and channel count, to the mixer while the mixer is playing and not
        // paused; with no mixer, or one that is stopped or paused, the callback does nothing.
        val adm = JavaAudioDeviceModule.builder(appCtx)
            .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
            .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
            .setSamplesReadyCallback(object : JavaAudioDeviceModule.SamplesReadyCallback {
                override fun onWebRtcAudioRecordSamplesReady(audioSamples: JavaAudioDeviceModule.AudioSamples) {
                    audioMixer?.let { mixer ->
                        if (mixer.isPlaying && !mixer.isPaused) {
                            mixer.mixIntoBuffer(
                                audioSamples.getData(),
                                audioSamples.getSampleRate(),
                                audioSamples.getChannelCount()
                            )
                        }
                    }
                }
            })
            .createAudioDeviceModule()
        audioDeviceModule = adm

        // The factory is built on the audio module configured above, so audio sources created from
        // it use that module and its samples callback.
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory()
    }

    /**
     * Returns the last value written by the stats poller without blocking. It reads 45 until the
     * first round-trip sample arrives, and every later value is clamped to 15..999.
     */
    fun getCurrentPing(): Long {
        return currentPingMs
    }

    /**
     * Stores the session settings, builds the socket, registers every event handler and only then
     * calls connect, so no early event is missed. Exceptions during setup go to onError; join
     * failures are reported later from the joinRoom ack.
     */
    fun connect(roomId: String, token: String, record: Boolean = true, isBroadcaster: Boolean = true) {
        this.currentRoomId = roomId
        this.recordCall = record
        this.isBroadcaster = isBroadcaster

        try {
            // Websocket transport only, with up to 30 reconnection attempts. Socket.IO waits
            // between 1000 ms and the 4000 ms ceiling between attempts, and each connection
            // attempt times out after 10 s.
            val opts = IO.Options()
            opts.transports = arrayOf("websocket")
            opts.reconnection = true
            opts.reconnectionAttempts = 30
            opts.reconnectionDelay = 1000
            opts.reconnectionDelayMax = 4000
            opts.timeout = 10000

            val serverUrl = RaltaniaBase.getCastBaseUrl()

            socket = IO.socket(serverUrl, opts)
            Log.d(TAG, "Connecting to Raltania Cast WebRTC Server at: $serverUrl for Room: $roomId")

            // Captured by the handlers below. connect sets it before joining and disconnect clears
            // it, so each fresh connection, including an automatic reconnect, triggers one
            // joinRoom.
            var isRoomJoined = false

            socket?.on("connect") {
                Log.d(TAG, "Socket connected, joining room: $roomId")
                // Prevent joining the room twice
                if (!isRoomJoined) {
                    isRoomJoined = true
                    joinRoom(roomId, token)
                }
            }

            // If already connected, trigger join explicitly (safety fallback)
            if (socket?.connected() == true) {
                if (!isRoomJoined) {
                    Log.d(TAG, "Socket already connected, joining room: $roomId")
                    isRoomJoined = true
                    joinRoom(roomId, token)
                }
            }

            socket?.on("disconnect") {
                Log.d(TAG, "Socket disconnected")
                isRoomJoined = false
            }

            socket?.on("newProducer") { args ->
                try {
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    val producerId = data.optString("producerId", "")
                    if (producerId.isEmpty()) return@on
                    // The peer id falls back from peerId to userId to uid: for {producerId: "p1",
                    // userId: "u7"} the map gets p1 → u7. A producer with no peer id is still
                    // consumed, but it gets no map entry.
                    val peerId = data.optString("peerId").ifEmpty {
                        data.optString("userId").ifEmpty {
                            data.optString("uid", "")
                        }
                    }
                    if (peerId.isNotEmpty()) {
                        producerToPeerMap[producerId] = peerId
                    }
                    Log.d(TAG, ">>> RECEIVED newProducer event! Producer ID: $producerId, Peer ID: $peerId")

                    // Before the receive transport exists the id is queued instead, and
                    // createRecvTransport consumes the queue right after creating the transport.
                    if (isRecvTransportReady) {
                        Log.d(TAG, "RecvTransport is ready, consuming immediately.")
                        consume(roomId, producerId)
                    } else {
                        Log.d(TAG, "RecvTransport NOT ready yet, adding to pending list.")
                        pendingProducers.add(producerId)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "Error in newProducer event: ${e.message}")
                }
            }

            // Reports the peer as not speaking, closes the producer's consumers and drops the
            // producer→peer mapping.
            socket?.on("producerClosed") { args ->
                try {
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    val producerId = data.optString("producerId", "")
                    val peerId = data.optString("peerId", "")
                    Log.d(TAG, ">>> RECEIVED producerClosed event! Producer ID: $producerId, Peer ID: $peerId")
                    if (peerId.isNotEmpty()) {
                        listener.onActiveSpeaker(peerId, false)
                    }
                    // filter returns a separate list, so removing from consumersMap does not
                    // disturb the iteration. Close failures are swallowed, so every matching
                    // consumer is still removed.
                    consumersMap.values.filter { it.producerId == producerId }.forEach { consumer ->
                        runCatching { consumer.close() }
                        consumersMap.remove(consumer.id)
                    }
                    if (producerId.isNotEmpty()) {
                        producerToPeerMap.remove(producerId)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "Error in producerClosed event: ${e.message}")
                }
            }

            socket?.on("peerLeft") { args ->
                try {
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    Log.d(TAG, ">>> RECEIVED peerLeft event! Data: $data")
                    listener.onPeerLeft(data)
                } catch (e: Throwable) {
                    Log.e(TAG, "Error in peerLeft event: ${e.message}")
                }
            }

            // Gift event listener
            var lastGiftEventHash = 0
            // The last gift hash and its time are shared by the giftEvent and broadcastToRoom
            // handlers, so the duplicate window spans both channels.
            var lastGiftEventTime = 0L

            socket?.on("giftEvent") { args ->
                try {
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    val hash = data.toString().hashCode()
                    val now = System.currentTimeMillis()
                    // A payload whose string form hashes like the previous one and arrives within
                    // 1200 ms is dropped. Two identical gifts at t=0 and t=900 yield one
                    // onMessage, and at t=0 and t=1500 they yield two. Only the latest hash is
                    // kept, so A, B, A in quick succession all pass.
                    if (hash == lastGiftEventHash && (now - lastGiftEventTime) < 1200) {
                        return@on
                    }
                    lastGiftEventHash = hash
                    lastGiftEventTime = now

                    Log.d(TAG, ">>> RECEIVED giftEvent via RaltaniaCast! Data: $data")
                    listener.onMessage("GIFT", data.toString())
                } catch (e: Throwable) {
                    Log.e(TAG, "Error in giftEvent: ${e.message}")
                }
            }

            // Generic broadcastToRoom listener
            socket?.on("broadcastToRoom") { args ->
                try {
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    // A missing event name defaults to GIFT, and the payload is the nested data
                    // object when present, otherwise the whole message. Only the GIFT and
                    // giftEvent names, in any case, go through the shared duplicate window; other
                    // events are forwarded every time.
                    val event = data.optString("event", "GIFT")
                    val payload = data.optJSONObject("data") ?: data

                    val payloadStr = payload.toString()
                    val hash = payloadStr.hashCode()
                    val now = System.currentTimeMillis()
                    if (event.equals("GIFT", ignoreCase = true) || event.equals("giftEvent", ignoreCase = true)) {
                        if (hash == lastGiftEventHash && (now - lastGiftEventTime) < 1200) {
                            return@on
                        }
                        lastGiftEventHash = hash
                        lastGiftEventTime = now
                    }

                    Log.d(TAG, ">>> RECEIVED broadcastToRoom event=$event via RaltaniaCast! Payload: $payload")
                    listener.onMessage(event, payloadStr)
                } catch (e: Throwable) {
                    Log.e(TAG, "Error in broadcastToRoom: ${e.message}")
                }
            }

            // Called after every handler is attached, so the first connect event already finds its
            // handler.
            socket?.connect()

        } catch (e: Exception) {
            listener.onError("Socket IO Error: ${e.message}")
        }
    }

    private fun joinRoom(roomId: String, token: String) {
        val currentUser = RaltaniaAuth.getInstance().currentUser
        // The signed-in user's uid, if any, is sent as both uid and peerId at the top level. The
        // metrics object carries them only when that uid is non-empty.
        val myUid = currentUser?.uid ?: ""

        val connectReq = JSONObject()
        connectReq.put("roomId", roomId)
        connectReq.put("token", token)
        connectReq.put("record", recordCall)
        connectReq.put("uid", myUid)
        connectReq.put("peerId", myUid)
        val metrics = JSONObject()
        if (myUid.isNotEmpty()) {
            metrics.put("uid", myUid)
            metrics.put("peerId", myUid)
        }
        connectReq.put("metrics", metrics)

        // The ack runs on the socket's thread. A reply that is not a JSON object, or one that has
        // an error field, is reported through onError and ends the join.
        socket?.emit("joinRoom", connectReq, object : Ack {
            override fun call(vararg args: Any?) {
                try {
                    val response = args.getOrNull(0) as? JSONObject
                    if (response == null) {
                        val errMsg = if (args.isNotEmpty()) args[0]?.toString() ?: "Empty response" else "No response from server"
                        Log.e(TAG, "joinRoom response error: $errMsg")
                        listener.onError("Join Room Error: $errMsg")
                        return
                    }
                    if (response.has("error")) {
                        val errMsg = response.optString("error", "Unknown error")
                        Log.e(TAG, "joinRoom server error: $errMsg")
                        listener.onError("Join Room Error: $errMsg")
                        return
                    }

                    // A reconnect joins again on this client, so the previous join's producers,
                    // transports, consumers, local media and device are released before they are
                    // replaced.
                    runCatching { localAudioProducer?.close() }
                    runCatching { localVideoProducer?.close() }
                    runCatching { sendTransport?.close() }
                    runCatching { recvTransport?.close() }
                    consumersMap.values.forEach { runCatching { it.close() } }
                    consumersMap.clear()
                    isRecvTransportReady = false
                    cleanupCapturerQuietly()
                    runCatching { localVideoTrack?.dispose() }
                    runCatching { localAudioTrack?.dispose() }
                    runCatching { localAudioSource?.dispose() }
                    runCatching { device?.dispose() }
                    localAudioProducer = null
                    localVideoProducer = null
                    sendTransport = null
                    recvTransport = null
                    localVideoTrack = null
                    localAudioTrack = null
                    localAudioSource = null

                    // A new Device is made for each join and loaded with the server's RTP
                    // capabilities string. When none are returned, the join continues with an
                    // unloaded device.
                    device = Device()
                    val rtpCapabilitiesStr = response.optString("rtpCapabilities", "")
                    if (rtpCapabilitiesStr.isNotEmpty()) {
                        device?.load(rtpCapabilitiesStr, null)
                        Log.d(TAG, "Device loaded with RTP capabilities")
                    } else {
                        Log.w(TAG, "No rtpCapabilities returned in joinRoom")
                    }

                    // Only broadcasters get a send transport here; a listener can get one later
                    // through setClientRole.
                    if (isBroadcaster) {
                        createSendTransport(roomId)
                    }
                    
                    val producers = response.optJSONArray("producers")
                    if (producers != null) {
                        Log.d(TAG, "Found ${producers.length()} existing producers in the room.")
                        for (i in 0 until producers.length()) {
                            val prodObj = producers.optJSONObject(i) ?: continue
                            // Existing producers accept either producerId or id, plus the same
                            // peer id fallback as newProducer. They are always queued, never
                            // consumed directly, because the receive transport is only requested
                            // below.
                            val prodId = prodObj.optString("producerId").ifEmpty {
                                prodObj.optString("id", "")
                            }
                            val peerId = prodObj.optString("peerId").ifEmpty {
                                prodObj.optString("userId").ifEmpty {
                                    prodObj.optString("uid", "")
                                }
                            }
                            if (peerId.isNotEmpty()) {
                                producerToPeerMap[prodId] = peerId
                            }
                            pendingProducers.add(prodId)
                        }
                    } else {
                        Log.d(TAG, "No existing producers found in the room.")
                    }

                    // Requested after the queue is filled, so its ack drains every producer listed
                    // above. onJoined and stats polling start before either transport ack arrives.
                    createRecvTransport(roomId)

                    val sessionData = JSONObject()
                    sessionData.put("status", "success")
                    sessionData.put("roomId", roomId)
                    listener.onJoined(sessionData)

                    startStatsPolling()

                } catch (e: Throwable) {
                    Log.e(TAG, "Device Load Error: ${e.message}", e)
                    listener.onError("Device Load Error: ${e.message}")
                }
            }
        })
    }

    /**
     * Asks the server for transport parameters. From the ack it builds the local send transport
     * with a SendTransportListener bound to this client, the room and the transport id, then
     * starts audio, and video as well when an EGL context was supplied.
     */
    private fun createSendTransport(roomId: String) {
        val req = JSONObject()
        req.put("roomId", roomId)

        socket?.emit("createWebRtcTransport", req, object : Ack {
            override fun call(vararg args: Any?) {
                try {
                    val data = args.getOrNull(0) as? JSONObject
                    if (data == null) {
                        val errMsg = if (args.isNotEmpty()) args[0]?.toString() ?: "Empty response" else "No response from server"
                        Log.e(TAG, "createSendTransport response error: $errMsg")
                        listener.onError("Create send transport failed: $errMsg")
                        return
                    }
                    if (data.has("error")) {
                        val errMsg = data.optString("error", "Unknown server error")
                        Log.e(TAG, "createSendTransport server error: $errMsg")
                        listener.onError("Create send transport error: $errMsg")
                        return
                    }

                    // Both reply shapes are accepted: parameters nested under params, or the reply
                    // itself when it carries an id at the top level. For {id: "t1", iceParameters:
                    // {...}} the top-level object is used.
                    val params = data.optJSONObject("params") ?: if (data.has("id")) data else null
                    if (params == null) {
                        val errMsg = "Missing params in createWebRtcTransport response: $data"
                        Log.e(TAG, errMsg)
                        listener.onError(errMsg)
                        return
                    }

                    val id = params.optString("id", "")
                    // ICE and DTLS values are passed on as JSON text, and a missing value becomes
                    // an empty string.
                    val iceParameters = params.opt("iceParameters")?.toString() ?: ""
                    val iceCandidates = params.opt("iceCandidates")?.toString() ?: ""
                    val dtlsParameters = params.opt("dtlsParameters")?.toString() ?: ""

                    if (id.isEmpty()) {
                        val errMsg = "Empty transport id received from server"
                        Log.e(TAG, errMsg)
                        listener.onError(errMsg)
                        return
                    }

                    sendTransport = device?.createSendTransport(SendTransportListener(this@RaltaniaMediasoupClient, roomId, id), id, iceParameters, iceCandidates, dtlsParameters)

                    // produceAudio and produceVideo each start their own thread, so this ack
                    // returns without waiting for capture.
                    produceAudio(roomId)

                    if (eglContext != null) {
                        produceVideo(roomId)
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "Fatal error in createSendTransport: ${t.message}", t)
                    listener.onError("Create send transport failed: ${t.message}")
                }
            }
        })
    }

    /**
     * Runs on a new thread after a 1 s pause. It prefers Camera2 when supported, picks the first
     * front-facing camera or else the first one listed, and reports onError when the device has no
     * camera at all.
     */
    private fun produceVideo(roomId: String) {
        Thread {
            try { Thread.sleep(1000) } catch (_: Exception) {}

            try {
                if (isDisposed.get()) return@Thread

                val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
                    Camera2Enumerator(context)
                } else {
                    Camera1Enumerator(false)
                }

                val deviceNames = enumerator.deviceNames
                // Find front camera
                var cameraDeviceName: String? = null
                for (name in deviceNames) {
                    if (enumerator.isFrontFacing(name)) {
                        cameraDeviceName = name
                        break
                    }
                }

                // Fallback to whatever is available
                if (cameraDeviceName == null && deviceNames.isNotEmpty()) {
                    cameraDeviceName = deviceNames[0]
                }

                if (cameraDeviceName == null) {
                    Log.e(TAG, "No camera device found!")
                    listener.onError("No camera device found on this device.")
                    return@Thread
                }

                // isDisposed is rechecked between slow steps so that a leaveRoom during setup ends
                // the thread. Once a capturer exists, cleanupCapturerQuietly releases whatever was
                // already built.
                if (isDisposed.get()) return@Thread

                Log.d(TAG, "Creating camera capturer for: $cameraDeviceName")
                videoCapturer = enumerator.createCapturer(cameraDeviceName, null)

                videoSource = peerConnectionFactory?.createVideoSource(false)
                if (isDisposed.get()) { cleanupCapturerQuietly(); return@Thread }

                // Capture thread shares the provided EGL context, or a newly created one
                val sharedEglCtx = eglContext ?: EglBase.create().eglBaseContext
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", sharedEglCtx)
                if (isDisposed.get()) { cleanupCapturerQuietly(); return@Thread }

                // The capturer delivers frames into the video source through that source's
                // capturer observer.
                videoCapturer?.initialize(surfaceTextureHelper, context, videoSource?.capturerObserver)

                // Start camera capture, retrying up to three times
                for (attempt in 0..2) {
                    if (isDisposed.get()) { cleanupCapturerQuietly(); return@Thread }
                    try {
                        // Requests 640x480 at 30 fps. After a failure on attempt 1 or 2 the thread
                        // sleeps 1 s; a failure on attempt 3 is rethrown to the outer catch, which
                        // logs it and releases the capturer without calling onError.
                        videoCapturer?.startCapture(640, 480, 30)
                        Log.d(TAG, "Camera capture started successfully on attempt ${attempt + 1}")
                        break
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start camera capture (attempt ${attempt + 1}): ${e.message}")
                        if (attempt < 2) {
                            try { Thread.sleep(1000) } catch (_: Exception) {}
                        } else {
                            throw e
                        }
                    }
                }

                if (isDisposed.get()) { cleanupCapturerQuietly(); return@Thread }

                localVideoTrack = peerConnectionFactory?.createVideoTrack("ARDAMSv0", videoSource)
                localVideoTrack?.setEnabled(true)

                // If sendTransport is null at this point, no producer is created, but the local
                // track is still reported below.
                localVideoProducer = sendTransport?.produce(
                    { producer -> Log.d(TAG, "Producing video: ${producer.id}") },
                    localVideoTrack, null, null, null
                )

                if (isDisposed.get()) { cleanupCapturerQuietly(); return@Thread }

                // The local preview is reported under the peer id local, the same id used for
                // local speaker updates.
                localVideoTrack?.let { listener.onVideoTrack(it, "local") }

            } catch (t: Throwable) {
                Log.e(TAG, "Error producing video: ${t.message}", t)
                cleanupCapturerQuietly()
            }
        }.start()
    }

    /**
     * Camera pipeline state, written by the produceVideo thread and cleared by
     * cleanupCapturerQuietly and the teardown paths.
     */
    var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    var localVideoTrack: VideoTrack? = null
    private var localVideoProducer: Producer? = null

    /**
     * Builds the microphone source and track on a new thread, with echo cancellation, gain
     * control, high-pass filter and noise suppression constraints, then publishes the track on the
     * send transport. If leaveRoom ran meanwhile, the objects made so far are disposed and the
     * thread exits; errors are only logged.
     */
    private fun produceAudio(roomId: String) {
        Thread {
            try {
                if (isDisposed.get()) return@Thread
                val factory = peerConnectionFactory
                if (factory == null) {
                    Log.w(TAG, "peerConnectionFactory is null, cannot produce audio")
                    return@Thread
                }

                val constraints = MediaConstraints()
                constraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                constraints.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                constraints.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
                constraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))

                if (isDisposed.get()) return@Thread
                localAudioSource = factory.createAudioSource(constraints)
                if (isDisposed.get()) {
                    runCatching { localAudioSource?.dispose() }
                    localAudioSource = null
                    return@Thread
                }

                localAudioTrack = factory.createAudioTrack("ARDAMSa0", localAudioSource)
                localAudioTrack?.setEnabled(true)

                if (isDisposed.get()) {
                    runCatching { localAudioTrack?.dispose() }
                    localAudioTrack = null
                    return@Thread
                }

                // With a null sendTransport no producer is made and the track stays local only.
                localAudioProducer = sendTransport?.produce(
                    { producer -> Log.d(TAG, "Producing audio: ${producer.id}") },
                    localAudioTrack, null, null, null
                )

                Log.d(TAG, "Audio producer successfully retained: ${localAudioProducer?.id}")

            } catch (t: Throwable) {
                Log.e(TAG, "Error producing audio: ${t.message}", t)
            }
        }.start()
    }

    /**
     * Emits only while the socket is connected and a room is set. The server receives roomId,
     * event and data, the same shape the broadcastToRoom handler unpacks.
     */
    fun sendRoomBroadcast(event: String, data: JSONObject) {
        if (isDisposed.get()) return
        try {
            if (socket?.connected() == true && currentRoomId.isNotEmpty()) {
                val payload = JSONObject()
                payload.put("roomId", currentRoomId)
                payload.put("event", event)
                payload.put("data", data)
                socket?.emit("broadcastToRoom", payload)
                Log.d(TAG, "📡 [RaltaniaCast] Emitted room broadcast: event='$event' roomId='$currentRoomId'")
            } else {
                Log.w(TAG, "Cannot send broadcast: socket connected=${socket?.connected()}, roomId='$currentRoomId'")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending room broadcast: ${e.message}")
        }
    }

    /**
     * The role is sent to the server first. A broadcaster creates the send transport if missing,
     * produces audio if no track exists, or re-enables the existing track. Any other role tears
     * down local audio, the camera and the send transport, each step isolated in runCatching.
     */
    fun setClientRole(role: RaltaniaCast.CastRole) {
        if (isDisposed.get()) return
        Log.d(TAG, "setClientRole called with role: ${role.getRole()}")
        val req = JSONObject()
        req.put("roomId", currentRoomId)
        req.put("role", role.getRole())
        socket?.emit("setClientRole", req)
        
        // A broadcaster with no send transport gets one, and that transport in turn starts audio
        // and video. With a transport but no track, only audio is produced again; otherwise the
        // existing track is re-enabled.
        if (role == RaltaniaCast.CastRole.BROADCASTER) {
            this.isBroadcaster = true
            if (sendTransport == null) {
                createSendTransport(currentRoomId)
            } else if (localAudioTrack == null) {
                produceAudio(currentRoomId)
            } else {
                localAudioTrack?.setEnabled(true)
            }
        } else {
            this.isBroadcaster = false
            runCatching {
                localAudioProducer?.close()
                localAudioProducer = null
            }
            runCatching {
                localAudioTrack?.setEnabled(false)
                localAudioTrack?.dispose()
                localAudioTrack = null
            }
            runCatching {
                localAudioSource?.dispose()
                localAudioSource = null
            }
            runCatching {
                localVideoProducer?.close()
                localVideoProducer = null
            }
            cleanupCapturerQuietly()
            runCatching {
                localVideoTrack?.setEnabled(false)
                localVideoTrack?.dispose()
                localVideoTrack = null
            }
            runCatching {
                sendTransport?.close()
                sendTransport = null
            }
            // The poller reports local speaking only while a send transport exists. This explicit
            // false clears the local indicator, which would otherwise keep its last value.
            listener.onActiveSpeaker("local", false)
        }
    }

    /**
     * Delegates to setClientRole with BROADCASTER, which uses the room stored by connect.
     */
    fun startBroadcastingAudio(roomId: String = "") {
        setClientRole(RaltaniaCast.CastRole.BROADCASTER)
    }

    /**
     * False after leaveRoom whatever the socket reports, and false before connect has created a
     * socket.
     */
    fun isConnected(): Boolean {
        return !isDisposed.get() && socket?.connected() == true
    }

    /**
     * Handles the request and reply like createSendTransport, but builds a receive transport with
     * a RecvTransportListener. Only after it exists is isRecvTransportReady set. The queued ids
     * are copied and the queue is emptied before consuming, so each queued id is handed to consume
     * once.
     */
    private fun createRecvTransport(roomId: String) {
        val req = JSONObject()
        req.put("roomId", roomId)

        socket?.emit("createWebRtcTransport", req, object : Ack {
            override fun call(vararg args: Any?) {
                try {
                    val data = args.getOrNull(0) as? JSONObject
                    if (data == null) {
                        val errMsg = if (args.isNotEmpty()) args[0]?.toString() ?: "Empty response" else "No response from server"
                        Log.e(TAG, "createRecvTransport response error: $errMsg")
                        listener.onError("Create recv transport failed: $errMsg")
                        return
                    }
                    if (data.has("error")) {
                        val errMsg = data.optString("error", "Unknown server error")
                        Log.e(TAG, "createRecvTransport server error: $errMsg")
                        listener.onError("Create recv transport error: $errMsg")
                        return
                    }

                    val params = data.optJSONObject("params") ?: if (data.has("id")) data else null
                    if (params == null) {
                        val errMsg = "Missing params in createWebRtcTransport response for recv: $data"
                        Log.e(TAG, errMsg)
                        listener.onError(errMsg)
                        return
                    }

                    val id = params.optString("id", "")
                    val iceParameters = params.opt("iceParameters")?.toString() ?: ""
                    val iceCandidates = params.opt("iceCandidates")?.toString() ?: ""
                    val dtlsParameters = params.opt("dtlsParameters")?.toString() ?: ""

                    if (id.isEmpty()) {
                        val errMsg = "Empty transport id received for recv transport"
                        Log.e(TAG, errMsg)
                        listener.onError(errMsg)
                        return
                    }

                    recvTransport = device?.createRecvTransport(RecvTransportListener(this@RaltaniaMediasoupClient, roomId, id), id, iceParameters, iceCandidates, dtlsParameters)
                    isRecvTransportReady = true
                    val values = pendingProducers.toList()
                    pendingProducers.clear()
                    for (pId in values) {
                        consume(roomId, pId)
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "Fatal error in createRecvTransport: ${t.message}", t)
                    listener.onError("Create recv transport failed: ${t.message}")
                }
            }
        })
    }

    /**
     * Sends the receive transport id, the producer id and the device's RTP capabilities (an empty
     * JSON object when there is no device). From the reply's id, kind and rtpParameters it creates
     * the local consumer.
     */
    private fun consume(roomId: String, producerId: String) {
        val req = JSONObject()
        req.put("roomId", roomId)
        req.put("transportId", recvTransport?.id ?: "")
        req.put("producerId", producerId)
        val deviceRtpCapabilities = device?.rtpCapabilities ?: "{}"
        req.put("rtpCapabilities", JSONObject(deviceRtpCapabilities))

        socket?.emit("consume", req, object : Ack {
            override fun call(vararg args: Any?) {
                try {
                    val data = args.getOrNull(0) as? JSONObject
                    if (data == null) {
                        val errMsg = if (args.isNotEmpty()) args[0]?.toString() ?: "Empty response" else "No response from server"
                        Log.e(TAG, "consume error: $errMsg")
                        listener.onError("Consume failed: $errMsg")
                        return
                    }
                    if (data.has("error")) {
                        val errMsg = data.optString("error", "Unknown error")
                        Log.e(TAG, "Consume error: $errMsg")
                        listener.onError("Consume error: $errMsg")
                        return
                    }

                    val id = data.optString("id", "")
                    val kind = data.optString("kind", "")
                    // Missing rtpParameters become an empty object. The object is kept for peer
                    // mapping, and its string form is what the transport consumes.
                    val rtpParametersObj = data.optJSONObject("rtpParameters") ?: JSONObject()
                    val rtpParametersStr = rtpParametersObj.toString()

                    Log.d(TAG, "Consuming remote track... id=$id, kind=$kind")

                    var consumer: Consumer? = null
                    val consumerListener = Consumer.Listener { consumerObj ->
                        Log.d(TAG, "Consumer transport closed: ${consumerObj.id}")
                    }

                    try {
                        // Serialized with the delayed retry on consumeLock. A null or closed
                        // transport leaves consumer null, which also leads to the retry below.
                        synchronized(consumeLock) {
                            val transport = recvTransport
                            if (transport != null && !transport.isClosed) {
                                consumer = transport.consume(consumerListener, id, producerId, kind, rtpParametersStr)
                            } else {
                                Log.w(TAG, "recvTransport is null or closed, cannot consume producer $producerId")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to consume remote track $producerId ($kind): ${e.message}", e)
                        consumer = null
                    }

                    if (consumer != null) {
                        // consumer is a var written inside the synchronized lambda, so the
                        // compiler cannot smart-cast it, and !! follows the null check.
                        handleNewConsumer(roomId, producerId, consumer!!, kind, rtpParametersObj)
                    } else {
                        Log.w(TAG, "Initial consume failed for producer $producerId ($kind), scheduling safe retry in 250ms...")
                        // One retry, 250 ms later on the main thread, with the same parameters. If
                        // it fails too, the producer stays unconsumed and no error reaches the
                        // listener.
                        Handler(Looper.getMainLooper()).postDelayed({
                            var retryConsumer: Consumer? = null
                            try {
                                synchronized(consumeLock) {
                                    val transport = recvTransport
                                    if (transport != null && !transport.isClosed) {
                                        retryConsumer = transport.consume(consumerListener, id, producerId, kind, rtpParametersStr)
                                    }
                                }
                            } catch (retryEx: Exception) {
                                Log.e(TAG, "Retry consume failed for producer $producerId ($kind): ${retryEx.message}")
                                retryConsumer = null
                            }

                            if (retryConsumer != null) {
                                handleNewConsumer(roomId, producerId, retryConsumer!!, kind, rtpParametersObj)
                            }
                        }, 250)
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "Fatal error in consume: ${t.message}", t)
                    listener.onError("Consume failed: ${t.message}")
                }
            }
        })
    }

    /**
     * Registers the consumer and records which peer its track, consumer id, mid and SSRCs belong
     * to, then enables the track and asks the server to resume the consumer. Kinds other than
     * audio or video are registered but neither enabled nor resumed.
     */
    private fun handleNewConsumer(roomId: String, producerId: String, consumer: Consumer, kind: String, rtpParametersObj: JSONObject) {
        consumersMap[consumer.id] = consumer
        val track = consumer.track

        // ── Map the remote track to the producer's peer so speaker levels can be attributed ──
        val peerId = producerToPeerMap[producerId] ?: ""
        if (peerId.isNotEmpty()) {
            trackIdToPeerMap[track.id()] = peerId
            consumerIdToPeerMap[consumer.id] = peerId

            // Register mid and SSRC identifiers for volume tracking
            val midStr = rtpParametersObj.optString("mid", "")
            if (midStr.isNotEmpty()) {
                midToPeerMap[midStr] = peerId
            }
            val encodings = rtpParametersObj.optJSONArray("encodings")
            if (encodings != null) {
                for (j in 0 until encodings.length()) {
                    val enc = encodings.optJSONObject(j)
                    // ssrc defaults to -1 when absent, and only positive values are stored: for
                    // encodings [{ssrc: 1111}, {}] only 1111 is mapped.
                    val ssrc = enc?.optLong("ssrc", -1L) ?: -1L
                    if (ssrc > 0L) {
                        ssrcToPeerMap[ssrc] = peerId
                    }
                }
            }
            Log.d(TAG, "Mapped Track ${track.id()} to Peer $peerId (Producer $producerId, Mid $midStr)")
        }

        if (kind == "audio") {
            track.setEnabled(true)
            // audioDeviceManager.start() is called once for every audio consumer that arrives.
            audioDeviceManager.start()

            val resumeReq = JSONObject()
            resumeReq.put("roomId", roomId)
            resumeReq.put("consumerId", consumer.id)
            socket?.emit("resumeConsumer", resumeReq, object : Ack {
                override fun call(vararg args: Any?) {
                    Log.d(TAG, "Consumer RESUMED successfully on server!")
                }
            })
        } else if (kind == "video") {
            Log.d(TAG, "Remote video track received, adding sink...")
            track.setEnabled(true)
            val videoTrack = track as? VideoTrack
            if (videoTrack != null) {
                // Video with no known peer is reported under the id remote.
                val trackPeerId = if (peerId.isNotEmpty()) peerId else "remote"
                listener.onVideoTrack(videoTrack, trackPeerId)
            } else {
                Log.e(TAG, "Failed to cast remote track to VideoTrack!")
            }

            val resumeReq = JSONObject()
            resumeReq.put("roomId", roomId)
            resumeReq.put("consumerId", consumer.id)
            socket?.emit("resumeConsumer", resumeReq, object : Ack {
                override fun call(vararg args: Any?) {
                    Log.d(TAG, "Video Consumer RESUMED successfully on server!")
                }
            })
        }
    }

    /**
     * On the timer thread, first after 1 s and then every 200 ms, reads stats from both
     * transports. Each pass updates currentPingMs and reports local and per-peer speaking through
     * onActiveSpeaker, which comes to about five reports per second for each source.
     */
    private fun startStatsPolling() {
        // A reconnect joins again and polls again, so the previous join's timer is cancelled.
        statsTimer?.cancel()
        statsTimer = Timer()
        statsTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    // 1. Polling local send stats for ping & local speaking activity
                    val sendStatsStr = sendTransport?.getStats()
                    if (sendStatsStr != null) {
                        val statsArr = JSONArray(sendStatsStr)
                        var isSenderSpeaking = false
                        for (i in 0 until statsArr.length()) {
                            val stat = statsArr.optJSONObject(i) ?: continue
                            val type = stat.optString("type", "")

                            // Detect local speaking via media-source audio level
                            if (type == "media-source" && stat.has("audioLevel")) {
                                val audioLevel = stat.optDouble("audioLevel", 0.0)
                                // Voice activity threshold
                                if (audioLevel > 0.045) {
                                    isSenderSpeaking = true
                                }
                            }

                            if (type == "candidate-pair" || type == "remote-inbound-rtp") {
                                // Prefers currentRoundTripTime, then roundTripTime, both in
                                // seconds, and clamps the result in ms to 15..999. 0.082 s gives
                                // 82, 0.009 s gives 15 and 1.4 s gives 999; zero or missing values
                                // leave the ping unchanged.
                                val rtt = stat.optDouble("currentRoundTripTime", stat.optDouble("roundTripTime", 0.0))
                                if (rtt > 0) {
                                    currentPingMs = (rtt * 1000).toLong().coerceIn(15, 999)
                                }
                            }
                        }
                        // Emit active speaker state for local user
                        listener.onActiveSpeaker("local", isSenderSpeaking)
                    }

                    // 2. Polling remote recv stats for latency and remote speaking activity
                    val recvStatsStr = recvTransport?.getStats()
                    if (recvStatsStr != null) {
                        val statsArr = JSONArray(recvStatsStr)
                        for (i in 0 until statsArr.length()) {
                            val stat = statsArr.optJSONObject(i) ?: continue
                            val type = stat.optString("type", "")

                            if (type == "candidate-pair" || type == "remote-inbound-rtp") {
                                val rtt = stat.optDouble("currentRoundTripTime", stat.optDouble("roundTripTime", 0.0))
                                if (rtt > 0) {
                                    currentPingMs = (rtt * 1000).toLong().coerceIn(15, 999)
                                }
                            }

                            // Detect remote speaker level on peers via inbound-rtp
                            if (type == "inbound-rtp" && stat.has("audioLevel")) {
                                val audioLevel = stat.optDouble("audioLevel", 0.0)
                                val isRemoteSpeaking = audioLevel > 0.045

                                val ssrc = stat.optLong("ssrc", -1L)
                                val mid = stat.optString("mid", "")
                                val tid = stat.optString("trackIdentifier").ifEmpty { stat.optString("trackId", "") }

                                // Attribution tries the SSRC, then the mid, then the track
                                // identifier, and finally, when exactly one producer is known,
                                // that producer's peer. A stat that matches none of these is not
                                // reported.
                                val peerId = (if (ssrc > 0L) ssrcToPeerMap[ssrc] else null)
                                    ?: (if (mid.isNotEmpty()) midToPeerMap[mid] else null)
                                    ?: (if (tid.isNotEmpty()) trackIdToPeerMap[tid] else null)
                                    ?: (if (producerToPeerMap.size == 1) producerToPeerMap.values.firstOrNull() else null)

                                if (!peerId.isNullOrEmpty()) {
                                    listener.onActiveSpeaker(peerId, isRemoteSpeaking)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Ignore occasional polling failures
                }
            }
        }, 1000, 200)
    }

    /**
     * Disables the track and pauses the audio producer, or re-enables and resumes both. With no
     * track or producer yet, nothing happens, and a later produceAudio creates an enabled track
     * whatever was set here.
     */
    fun muteAudio(muted: Boolean) {
        localAudioTrack?.setEnabled(!muted)
        if (muted) {
            try { localAudioProducer?.pause() } catch (e: Exception) {}
        } else {
            try { localAudioProducer?.resume() } catch (e: Exception) {}
        }
    }

    /**
     * Delegates the speakerphone routing to the audio device manager.
     */
    fun setSpeakerphoneOn(isOn: Boolean) {
        audioDeviceManager.setSpeakerphoneOn(isOn)
    }

    fun leaveRoom() {
        // compareAndSet lets only the first call run the teardown; later calls return at once.
        // isDisposed stays true afterwards, so the disposed checks elsewhere keep refusing work.
        if (!isDisposed.compareAndSet(false, true)) {
            Log.d(TAG, "leaveRoom already executed or in progress, skipping")
            return
        }

        synchronized(leaveLock) {
            runCatching { audioDeviceManager.stop() }.onFailure { Log.e(TAG, "Error stopping audioDeviceManager: ${it.message}") }
            
            runCatching { statsTimer?.cancel(); statsTimer = null }

            runCatching {
                // Handlers are removed before disconnecting, so no socket event handler runs
                // against the objects being released below.
                socket?.off()
                socket?.disconnect()
                socket = null
            }

            // Empties all peer lookup tables and the pending queue.
            consumersMap.clear()
            producerToPeerMap.clear()
            trackIdToPeerMap.clear()
            ssrcToPeerMap.clear()
            midToPeerMap.clear()
            consumerIdToPeerMap.clear()
            pendingProducers.clear()

            // Producers are closed before their transports, and every track and source before the
            // audio module and the factory are released, the factory last. Each step is isolated,
            // so one failure does not stop the rest.
            runCatching { localAudioProducer?.close() }
            localAudioProducer = null

            runCatching { localVideoProducer?.close() }
            localVideoProducer = null

            runCatching { sendTransport?.close() }
            sendTransport = null

            runCatching { recvTransport?.close() }
            recvTransport = null

            cleanupCapturerQuietly()

            runCatching {
                localAudioTrack?.setEnabled(false)
                localAudioTrack?.dispose()
            }
            localAudioTrack = null

            runCatching { localAudioSource?.dispose() }
            localAudioSource = null

            runCatching {
                localVideoTrack?.setEnabled(false)
                localVideoTrack?.dispose()
            }
            localVideoTrack = null

            runCatching {
                // The mixer is stopped and dropped here, so a later mixing call creates a fresh
                // one.
                audioMixer?.stop()
                audioMixer = null
            }

            runCatching { audioDeviceModule?.release() }
            audioDeviceModule = null

            runCatching { device?.dispose() }
            device = null

            runCatching { peerConnectionFactory?.dispose() }.onFailure { Log.e(TAG, "Error disposing peer connection factory: ${it.message}") }
            peerConnectionFactory = null
        }
    }

    /**
     * Asks the server to play the URL into the room. The callback gets (true, producerId) only
     * when the reply has success set to true; otherwise it gets false with the reply's error text,
     * or a default message when no reply object came back. Before connecting or after leaveRoom it
     * fails at once without emitting.
     */
    fun startServerMusic(audioUrl: String, loop: Boolean = false, callback: ((Boolean, String?) -> Unit)? = null) {
        if (isDisposed.get() || socket?.connected() != true) {
            callback?.invoke(false, "Not connected to room")
            return
        }
        val req = JSONObject()
        req.put("roomId", currentRoomId)
        req.put("audioUrl", audioUrl)
        req.put("loop", loop)

        socket?.emit("startServerAudio", req, object : Ack {
            override fun call(vararg args: Any?) {
                try {
                    val response = args.getOrNull(0) as? JSONObject
                    if (response != null && response.optBoolean("success", false)) {
                        val producerId = response.optString("producerId")
                        callback?.invoke(true, producerId)
                    } else {
                        val err = response?.optString("error") ?: "Failed to start server audio"
                        callback?.invoke(false, err)
                    }
                } catch (e: Exception) {
                    callback?.invoke(false, e.message)
                }
            }
        })
    }

    /**
     * The callback gets true for any acknowledgement, whatever it contains, and false at once when
     * not connected or already disposed.
     */
    fun stopServerMusic(callback: ((Boolean) -> Unit)? = null) {
        if (isDisposed.get() || socket?.connected() != true) {
            callback?.invoke(false)
            return
        }
        val req = JSONObject()
        req.put("roomId", currentRoomId)

        socket?.emit("stopServerAudio", req, object : Ack {
            override fun call(vararg args: Any?) {
                callback?.invoke(true)
            }
        })
    }

    // Local Audio Mixer
    fun startAudioMixing(filePath: String, loopback: Boolean = true, cycle: Int = 1): Boolean {
        // The mixer is created lazily and then kept, and its start result is returned. While it
        // plays, the samples-ready callback from init feeds microphone buffers to it.
        if (audioMixer == null) {
            audioMixer = RaltaniaAudioMixer(context.applicationContext)
        }
        return audioMixer?.start(filePath, loopback, cycle) ?: false
    }

    fun stopAudioMixing() {
        audioMixer?.stop()
    }

    fun pauseAudioMixing() {
        audioMixer?.pause()
    }

    fun resumeAudioMixing() {
        audioMixer?.resume()
    }

    /**
     * Maps a volume of 0..100 to 0.0..1.0: 50 becomes 0.5f, 150 is clamped to 100 and becomes
     * 1.0f, and -5 becomes 0f. Nothing happens before a mixer exists.
     */
    fun setAudioMixingPublishVolume(volume: Int) {
        audioMixer?.setPublishVolume(volume.coerceIn(0, 100) / 100f)
    }

    /**
     * Uses the same 0..100 to 0.0..1.0 mapping for the playout side.
     */
    fun setAudioMixingPlayoutVolume(volume: Int) {
        audioMixer?.setPlayoutVolume(volume.coerceIn(0, 100) / 100f)
    }

    fun isAudioMixingPlaying(): Boolean {
        return audioMixer?.isPlaying ?: false
    }

    /**
     * Reads 0 while no mixer has been created.
     */
    fun getAudioMixingDuration(): Long {
        return audioMixer?.duration ?: 0L
    }

    fun getAudioMixingCurrentPosition(): Long {
        return audioMixer?.getCurrentPosition() ?: 0L
    }

    fun setAudioMixerListener(listener: RaltaniaAudioMixer.OnAudioMixerListener?) {
        // Creates the mixer if needed, so a listener can be attached before mixing starts.
        if (audioMixer == null) {
            audioMixer = RaltaniaAudioMixer(context.applicationContext)
        }
        audioMixer?.setListener(listener)
    }

    /**
     * Stops capture before disposing the capturer, then disposes the source and the texture
     * helper. Each step is isolated and every field is nulled, so a repeated call from
     * produceVideo, joinRoom, setClientRole or leaveRoom finds nothing left to release.
     */
    private fun cleanupCapturerQuietly() {
        runCatching { videoCapturer?.stopCapture() }
        runCatching { videoCapturer?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { surfaceTextureHelper?.dispose() }
        videoCapturer = null
        videoSource = null
        surfaceTextureHelper = null
    }

}
