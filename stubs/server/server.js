// Stand-in for the Raltania servers, which can't be had here: the payments backend (backend.js) and
// the Cast signalling server (cast.js), in one Node.js program on 127.0.0.1.
// The port comes from RALTANIA_STUB_PORT, else from the settings file; the settings file is
// RALTANIA_STUB_SETTINGS, else settings.json beside this file.
const http = require('http');
const path = require('path');
const fs = require('fs');

const settingsPath = process.env.RALTANIA_STUB_SETTINGS || path.join(__dirname, 'settings.json');
const settings = JSON.parse(fs.readFileSync(settingsPath, 'utf8'));
const port = Number(process.env.RALTANIA_STUB_PORT || settings.port);

const backend = require('./backend')(settings);
const server = http.createServer(backend);
require('./cast')(server, settings);

server.listen(port, '127.0.0.1', () => {
    console.log(`Raltania stand-in server on http://127.0.0.1:${server.address().port}/`);
});
