// Stand-in for the Raltania Cast signalling server: Socket.IO rooms in which peers join, make WebRTC
// transports, produce and consume (mediasoup signalling), change role, message each other and start
// server music. No media flows through it: it keeps each room's state and tells the peers.
const { Server } = require('socket.io');
const { randomUUID, randomBytes } = require('crypto');

const OPUS = { kind: 'audio', mimeType: 'audio/opus', preferredPayloadType: 100, clockRate: 48000, channels: 2 };
const VP8 = { kind: 'video', mimeType: 'video/VP8', preferredPayloadType: 101, clockRate: 90000 };
// The room router's RTP capabilities: the codecs its media can be sent in.
const RTP_CAPABILITIES = { codecs: [OPUS, VP8], headerExtensions: [] };

const reply = (ack, value) => { if (typeof ack === 'function') ack(value); };
const fingerprint = () => randomBytes(32).toString('hex').toUpperCase().match(/../g).join(':');
const announce = (p) => ({ producerId: p.id, peerId: p.peerId, kind: p.kind });

module.exports = function cast(server, settings) {
    const io = new Server(server);
    const rooms = new Map(); // roomId -> { peers: Map<socketId, peer>, producers: Map<id, producer>, music }

    // Drops a producer from its room and tells `to` (the other peers, or everyone) that it closed.
    const closeProducer = (room, producer, to) => {
        room.producers.delete(producer.id);
        to.emit('producerClosed', { producerId: producer.id, peerId: producer.peerId });
    };

    io.on('connection', (socket) => {
        let roomId = null;
        let peer = null;
        const transports = new Set();
        const consumers = new Map();
        const room = () => rooms.get(roomId);
        const closeOwnProducers = (to) => {
            for (const p of [...room().producers.values()]) if (p.socketId === socket.id) closeProducer(room(), p, to);
        };

        socket.on('joinRoom', (req, ack) => {
            if (!req || !req.roomId || !req.token) return reply(ack, { error: 'roomId and token are required' });
            roomId = req.roomId;
            if (!room()) rooms.set(roomId, { peers: new Map(), producers: new Map(), music: null });
            // A signed-out peer sends an empty uid: its socket id names it then.
            peer = { peerId: req.peerId || req.uid || socket.id };
            room().peers.set(socket.id, peer);
            socket.join(roomId);
            reply(ack, { rtpCapabilities: RTP_CAPABILITIES, producers: [...room().producers.values()].map(announce) });
        });

        socket.on('createWebRtcTransport', (req, ack) => {
            if (!room()) return reply(ack, { error: 'Not in a room' });
            const id = randomUUID();
            transports.add(id);
            // No media endpoint here, so no ICE candidates.
            reply(ack, { params: {
                id,
                iceParameters: { usernameFragment: randomBytes(8).toString('hex'), password: randomBytes(16).toString('hex'), iceLite: true },
                iceCandidates: [],
                dtlsParameters: { role: 'auto', fingerprints: [{ algorithm: 'sha-256', value: fingerprint() }] },
            } });
        });

        socket.on('connectWebRtcTransport', (req, ack) => {
            if (!req || !transports.has(req.transportId) || !req.dtlsParameters) return reply(ack, { error: 'Unknown transport or no dtlsParameters' });
            reply(ack, { connected: true });
        });

        socket.on('produce', (req, ack) => {
            if (!room() || !req || !transports.has(req.transportId)) return reply(ack, { error: 'Unknown transport' });
            const producer = { id: randomUUID(), kind: req.kind, rtpParameters: req.rtpParameters, peerId: peer.peerId, socketId: socket.id };
            room().producers.set(producer.id, producer);
            socket.to(roomId).emit('newProducer', announce(producer));
            reply(ack, { id: producer.id });
        });

        socket.on('consume', (req, ack) => {
            const producer = room() && req && room().producers.get(req.producerId);
            if (!producer || !transports.has(req.transportId)) return reply(ack, { error: 'Unknown producer or transport' });
            const mime = String(producer.rtpParameters?.codecs?.[0]?.mimeType).toLowerCase();
            if (!(req.rtpCapabilities?.codecs || []).some((c) => String(c.mimeType).toLowerCase() === mime)) {
                return reply(ack, { error: `Cannot consume ${mime}` });
            }
            const id = randomUUID();
            consumers.set(id, { producerId: producer.id, paused: true });
            reply(ack, { id, producerId: producer.id, kind: producer.kind, rtpParameters: producer.rtpParameters });
        });

        socket.on('resumeConsumer', (req, ack) => {
            const consumer = req && consumers.get(req.consumerId);
            if (!consumer) return reply(ack, { error: 'Unknown consumer' });
            consumer.paused = false;
            reply(ack, { resumed: true });
        });

        // Leaving the broadcaster role closes the peer's producers.
        socket.on('setClientRole', (req, ack) => {
            if (!room() || !req) return reply(ack, { error: 'Not in a room' });
            if (req.role !== 'broadcaster') closeOwnProducers(socket.to(roomId));
            reply(ack, { role: req.role });
        });

        // Relayed to the other peers; a GIFT also goes out as giftEvent with its data.
        socket.on('broadcastToRoom', (msg) => {
            if (!room() || !msg) return;
            socket.to(roomId).emit('broadcastToRoom', msg);
            if (String(msg.event).toUpperCase() === 'GIFT') socket.to(roomId).emit('giftEvent', msg.data ?? msg);
        });

        const stopMusic = () => {
            if (room().music) closeProducer(room(), room().music, io.to(roomId));
            room().music = null;
        };

        // Server music is a producer of the room itself, announced to every peer; one at a time.
        socket.on('startServerAudio', (req, ack) => {
            if (!room()) return reply(ack, { success: false, error: 'Not in a room' });
            if (!req || !req.audioUrl) return reply(ack, { success: false, error: 'audioUrl is required' });
            stopMusic();
            const ssrc = randomBytes(4).readUInt32BE() >>> 1 || 1;
            const music = { id: randomUUID(), kind: 'audio', peerId: 'server-music', audioUrl: req.audioUrl, loop: !!req.loop,
                rtpParameters: { mid: 'music', codecs: [OPUS], encodings: [{ ssrc }] } };
            room().music = music;
            room().producers.set(music.id, music);
            io.to(roomId).emit('newProducer', announce(music));
            reply(ack, { success: true, producerId: music.id });
        });

        socket.on('stopServerAudio', (req, ack) => {
            if (!room()) return reply(ack, { success: false, error: 'Not in a room' });
            stopMusic();
            reply(ack, { success: true });
        });

        socket.on('disconnect', () => {
            if (!room()) return;
            closeOwnProducers(io.to(roomId));
            room().peers.delete(socket.id);
            io.to(roomId).emit('peerLeft', { peerId: peer.peerId });
            if (room().peers.size === 0) rooms.delete(roomId);
        });
    });
};
