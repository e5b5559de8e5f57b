// Stand-in for the StreetPass sync server that Sync.kt calls (preference "api"). It keeps its state
// in memory and serves only the routes the app uses, on loopback at the port given:
//   node stubs/sync-server.js 8787
const http = require('http');

let generation = 0;
const names = new Map();     // installationId -> displayName
const queues = new Map();    // installationId -> encounters waiting for that installation
const counters = new Map();  // pair -> encounters numbered so far
const cooldowns = new Set(); // pair + hour bucket already met
const QUEUE_LIMIT = 12;
const HOUR = 3600000;

const queue = (id) => queues.get(id) || (queues.set(id, []), queues.get(id));

function encounter(body) {
  const source = body.sourceInstallationId, target = body.targetInstallationId;
  const detected = Date.parse(body.detectedAt);
  if (!source || !target || Number.isNaN(detected)) throw { code: 400, message: 'bad encounter' };
  if (body.generation !== generation) throw { code: 409, message: 'generation ' + generation };
  const pair = [source, target].sort().join('|');
  const bucket = pair + '@' + Math.floor(detected / HOUR);
  if (cooldowns.has(bucket)) return { status: 'cooldown' };
  if (queue(source).length >= QUEUE_LIMIT || queue(target).length >= QUEUE_LIMIT) return { status: 'full' };
  cooldowns.add(bucket);
  counters.set(pair, (counters.get(pair) || 0) + 1);
  const stored = { sourceInstallationId: source, targetInstallationId: target, encounterNumber: counters.get(pair),
    detectedAt: body.detectedAt, observerContext: body.observerContext ?? null, rssi: body.rssi };
  queue(source).push(stored);
  queue(target).push(stored);
  return { status: 'accepted', encounterNumber: stored.encounterNumber };
}

function inbox(id) {
  const known = { [id]: names.get(id) || '' };
  const pending = queue(id).map(({ targetInstallationId, ...e }) => {
    const remote = e.sourceInstallationId === id ? targetInstallationId : e.sourceInstallationId;
    known[remote] = names.get(remote) || '';
    return { ...e, remoteInstallationId: remote };
  });
  return { count: pending.length, names: known, pending };
}

function route(method, path, body) {
  let m;
  if (method === 'POST' && path === '/api/devices/register') {
    if (!body.installationId) throw { code: 400, message: 'installationId missing' };
    names.set(body.installationId, body.displayName || '');
    return { generation };
  }
  if (method === 'POST' && path === '/api/encounters') return encounter(body);
  if (method === 'POST' && (m = path.match(/^\/api\/encounters\/([^/]+)\/clear$/))) {
    queues.set(decodeURIComponent(m[1]), []);
    return { count: 0 };
  }
  if (method === 'GET' && (m = path.match(/^\/api\/encounters\/([^/]+)$/))) return inbox(decodeURIComponent(m[1]));
  if (method === 'POST' && path === '/api/test/reset') {
    generation += 1;
    queues.clear(); counters.clear(); cooldowns.clear();
    return { generation };
  }
  throw { code: 404, message: 'no route ' + method + ' ' + path };
}

http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    let code = 200, answer;
    try {
      let body = {};
      if (req.method === 'POST') {
        try { body = JSON.parse(text); } catch { throw { code: 400, message: 'body is not JSON' }; }
      }
      answer = route(req.method, new URL(req.url, 'http://localhost').pathname, body);
    } catch (e) {
      if (!e.code) console.error(e);
      code = e.code || 500; answer = { error: e.message };
    }
    res.writeHead(code, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
}).listen(Number(process.argv[2] || 8787), '127.0.0.1', function () {
  console.log('sync server on http://127.0.0.1:' + this.address().port);
});
