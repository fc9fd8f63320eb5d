// Stand-in for the Raltania payments backend (HTTP API of RaltaniaApi).
module.exports = function backend(settings) {
    return (req, res) => {
        res.writeHead(404, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify({ message: 'Not found' }));
    };
};
