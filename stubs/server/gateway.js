// Stand-in for the doorbell gateway itself (a device, not rebuilt): its state, and its answers on
// the local network on 127.0.0.1. It takes the Wi-Fi credentials that the app's ESP-touch
// replacement sends to port 7001 and answers with its bssid; once it has them, it answers the
// app's search on port 5000 ("wfe-gateway", ssid, key) with its device id. Its device id is the
// setting GATEWAY_DEVICE_ID (a fresh one by default), written to .run/gateway-id like the label on
// the device; the card at its reader is the uid written in .run/card (none when missing or empty).
const crypto = require('crypto');
const dgram = require('dgram');
const fs = require('fs');
const path = require('path');

const NO_CARD = '0000000000000000';
const deviceId = process.env.GATEWAY_DEVICE_ID || crypto.randomBytes(6).toString('hex');

const gateway = {
  deviceId,
  bssid: deviceId.padStart(12, '0').slice(-12).match(/../g).join(':'),
  wifi: null,
  volume: 10,
  cards: new Map(),
  cardFile: null,

  readCard() {
    try {
      return fs.readFileSync(this.cardFile, 'utf8').trim() || NO_CARD;
    } catch (e) {
      return NO_CARD;
    }
  },

  reset() {
    this.wifi = null;
    this.cards.clear();
  },

  start(host, runDir) {
    this.cardFile = path.join(runDir, 'card');
    fs.writeFileSync(path.join(runDir, 'gateway-id'), this.deviceId);
    const provisioning = dgram.createSocket('udp4');
    provisioning.on('message', (msg, from) => {
      const [ssid, , password] = msg.toString('utf8').split('\n');
      this.wifi = { ssid, password };
      provisioning.send(this.bssid, from.port, from.address);
    });
    provisioning.bind(7001, host);

    const search = dgram.createSocket('udp4');
    search.on('message', (msg, from) => {
      const lines = msg.toString('utf8').split('\r\n');
      const value = (key) => (lines.find((l) => l.startsWith(key + ':')) || '').slice(key.length + 1);
      if (lines[0] !== 'wfe-gateway' || !this.wifi) return;
      if (value('ssid') !== this.wifi.ssid || value('key') !== this.wifi.password) return;
      search.send(JSON.stringify({ cmd: 'get_device_id', device_id: this.deviceId }), from.port, from.address);
    });
    search.bind(5000, host);
  },
};

module.exports = gateway;
