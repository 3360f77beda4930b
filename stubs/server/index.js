// Local Parse server for the app (README.md): parse-server on PostgreSQL, on 127.0.0.1 only, with
// the stand-ins for the gateway (gateway.js), its vendor cloud (cloud/main.js) and mail (mail.js).
const path = require('path');
const { ParseServer } = require('parse-server');
const gateway = require('./gateway');
const mail = require('./mail');

const run = process.env.RUN_DIR || path.join(__dirname, '..', '..', '.run');
const port = Number(process.env.PARSE_PORT || 1337);
const url = `http://127.0.0.1:${port}/parse`;

gateway.start('127.0.0.1', run);
process.on('SIGTERM', () => process.exit(0)); // the gateway's sockets would keep the process alive

ParseServer.startApp({
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:54329/doorbell',
  appId: 'YOUR_PARSE_APPLICATION_ID',
  masterKey: process.env.MASTER_KEY || 'local-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  appName: 'Smart Doorbell',
  serverURL: url,
  publicServerURL: url,
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  verifyUserEmails: true,
  preventLoginWithUnverifiedEmail: false,
  emailAdapter: mail(path.join(run, 'mail.txt')),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
}).then(() => console.log(`parse-server on ${url}, gateway ${gateway.deviceId}`));
