// Stand-in for the gateway's vendor cloud: the cloud function "smartgateway" that the app calls
// with a "cmd" and that command's values. It answers from its input, the caller and the state of
// the gateway stand-in (../gateway.js), always as a JSON string. A caller whose deviceID is not
// this gateway's gets the offline answers for the commands that reach the gateway.
const gateway = require('../gateway');

const master = { useMasterKey: true };
const answer = (value) => JSON.stringify(value);
const success = () => answer({ result: 'success' });

async function thingOf(user) {
  return new Parse.Query('Thing').equalTo('deviceID', user.get('deviceID')).first(master);
}

// commands that reach the gateway itself
const device = {
  ping: async () => answer({ cmd: 'pong' }),
  open: async (params, user) => {
    const thing = await thingOf(user);
    if (thing) {
      const event = `Door opened by ${user.get('owner') ? 'a guest' : user.get('email')}`;
      await new Parse.Object('Log').save({ thing, event }, master);
    }
    return success();
  },
  play_ringtone: async () => success(),
  set_volume: async (params) => {
    gateway.volume = Number(params.volume);
    return success();
  },
  get_card_uid: async () => answer({ cmd: 'get_card_uid', card_uid: gateway.readCard() }),
  set_ringtone: async (params) => {
    gateway.cards.set(params.card_uid, { name: params.name, ringtone: params.ringtone });
    return success();
  },
  del_all_card: async () => {
    gateway.cards.clear();
    return success();
  },
  reset_gateway: async (params, user) => {
    const thing = await thingOf(user);
    if (thing) await thing.destroy(master);
    user.unset('deviceID');
    await user.save(null, master);
    gateway.reset();
    return success();
  },
};

// commands that the cloud answers alone
const cloud = {
  delete_all_log: async (params, user) => {
    const thing = await thingOf(user);
    if (thing) {
      const logs = await new Parse.Query('Log').equalTo('thing', thing).limit(10000).find(master);
      await Parse.Object.destroyAll(logs, master);
    }
    return success();
  },
  delete_share: async (params, user) => {
    const guests = await new Parse.Query(Parse.User).equalTo('owner', user.get('email')).limit(10000).find(master);
    await Parse.Object.destroyAll(guests, master);
    return success();
  },
  delete_user: async (params, user) => {
    if (!user.get('owner')) return answer({ result: 'fail' });
    await user.destroy(master);
    return success();
  },
};

Parse.Cloud.define('smartgateway', async (request) => {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not logged in');
  const user = await request.user.fetch(master); // the session's copy may be older than the user
  const cmd = request.params.cmd;
  if (cloud[cmd]) return cloud[cmd](request.params, user);
  if (!device[cmd]) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, `Unknown command ${cmd}`);
  if (user.get('deviceID') !== gateway.deviceId) {
    return answer(cmd === 'ping' ? { cmd: 'offline' } : { result: 'offline' });
  }
  return device[cmd](request.params, user);
});
