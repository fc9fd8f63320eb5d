// Stand-in for the Raltania Cast signalling server (Socket.IO rooms for mediasoup).
module.exports = function cast(server, settings) {
};
