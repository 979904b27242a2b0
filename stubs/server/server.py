#!/usr/bin/env python3
"""Server stand-in: replaces the broadcaster's servers, which can't be had here (app server app2.do and
its .jsp/.do pages, stream CDN, image host, the city open-data API, the audio-ad server, the IP lookup and
the two log collectors). Every answer is computed from the data files (data/*.json, which a user can edit)
and from what the app posts; media are made on the fly (HLS of MPEG-TS with silent AAC, plus a solid
H.264 picture for TV; MP3 of silence; PNG of one colour).

  python3 server.py --data DATA_DIR --certs CERT_DIR [--state DIR] [--addr 127.0.0.1]
      listens on ADDR ports 80 (http), 443 (https), 8088 (https or http, told by the first byte) and
      17001 (the ad server's test port, http), routes by Host and path, prints READY.
      --state keeps put data, posted comments and the request record across restarts.
  python3 server.py --write-hosts FILE [--addr A]   writes the JVM hosts file (hosts.txt names -> A).

Control, on any host (the tests use http://stub.local): GET /__stub/requests[?field=value...&since=N]
(the recorded requests: seq, kind, method, scheme, host, path, params, body, status), POST /__stub/reset,
GET /__stub/data, GET or PUT /__stub/data/NAME (a data file's JSON), GET /__stub/ping.
"""
import argparse, email.parser, hashlib, html, ipaddress, json, math, os, re, socket, ssl, struct
import threading, time, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SEOUL = timezone(timedelta(hours=9))
SEG = 2.0                      # HLS segment length, seconds
APP_LATENCY = 0.03             # seconds an app server answer takes, as over a phone's network
MEDIA_EXT = ('.m3u8', '.mp3', '.aac', '.png', '.jpg', '.jpeg', '.gif')
CHANNEL_NAMES = {'CH_A': 'FM', 'CH_E': 'eFM', 'CH_B': 'TV'}
PAGE_URLS = {'CH_A': 'http://m.radio.example/fm/programesView.do?programId=',
             'CH_B': 'http://m.broadcaster.example/tv/programesView.do?programId=',
             'CH_E': 'http://m.station.example/efm/onair.do?programId='}


def now():
    return datetime.now(SEOUL)


def digits(s):
    return re.sub(r'\D', '', s or '')


# ---------------------------------------------------------------------------------------------- media
def bits_writer():
    out = []

    def put(value, n):
        out.extend((value >> (n - 1 - i)) & 1 for i in range(n))

    def ue(v):
        n = (v + 1).bit_length()
        put(0, n - 1)
        put(v + 1, n)
    return out, put, ue


def rbsp_bytes(bits, trailing=True):
    if trailing:
        bits.append(1)
    while len(bits) % 8:
        bits.append(0)
    return bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


def nal(kind, ref, rbsp):
    out, zeros = bytearray(), 0
    for b in rbsp:                              # emulation prevention
        if zeros >= 2 and b <= 3:
            out.append(3)
            zeros = 0
        out.append(b)
        zeros = zeros + 1 if b == 0 else 0
    return b'\x00\x00\x00\x01' + bytes([(ref << 5) | kind]) + bytes(out)


VW, VH, FPS = 128, 80, 10                       # coded picture, shown cropped to 128x72


def h264_headers():
    b, put, ue = bits_writer()
    put(66, 8); put(0xC0, 8); put(30, 8); ue(0)         # Baseline, level 3.0, sps 0
    ue(0); ue(2); ue(1); put(0, 1)                      # max frame_num 16, poc type 2, 1 ref
    ue(VW // 16 - 1); ue(VH // 16 - 1); put(1, 1); put(1, 1)
    put(1, 1); ue(0); ue(0); ue(0); ue(4); put(0, 1)    # crop 4*2 rows at the bottom, no VUI
    sps = nal(7, 3, rbsp_bytes(b))
    b, put, ue = bits_writer()
    ue(0); ue(0); put(0, 1); put(0, 1); ue(0); ue(0); ue(0); put(0, 1); put(0, 2)
    ue(0); ue(0); ue(0)                                 # qp/qs/chroma offsets se(0)
    put(1, 1); put(0, 1); put(0, 1)                     # deblocking control present
    return sps + nal(8, 3, rbsp_bytes(b))


_idr_cache = {}


def h264_idr(colour, band, idr_id):
    key = (colour, band, idr_id)
    if key not in _idr_cache:
        b, put, ue = bits_writer()
        ue(0); ue(7); ue(0); put(0, 4); ue(idr_id)      # I slice, frame_num 0
        put(0, 1); put(0, 1); b.append(1); ue(1)        # ref marking, qp delta 0, no deblocking
        y, u, v = colour
        for mb in range((VW // 16) * (VH // 16)):
            ue(25)                                      # I_PCM
            while len(b) % 8:
                b.append(0)
            luma = min(235, y + 70) if mb // (VW // 16) == band else y
            for val, n in ((luma, 256), (u, 64), (v, 64)):
                for _ in range(n):
                    put(val, 8)
        _idr_cache[key] = nal(5, 3, rbsp_bytes(b))
    return _idr_cache[key]


def h264_p_skip(frame_num):
    b, put, ue = bits_writer()
    ue(0); ue(5); ue(0); put(frame_num % 16, 4)         # P slice
    put(0, 1); put(0, 1); put(0, 1); b.append(1); ue(1)  # no override/reorder/mmco, qp 0, no deblock
    ue((VW // 16) * (VH // 16))                         # every macroblock skipped
    return nal(1, 2, rbsp_bytes(b))


AAC_RATE = 44100


def adts_silence(frames):
    raw = b'\x00\x00\x00\x07'                          # mono SCE, no bands, END
    n = 7 + len(raw)
    head = (0xFFF << 44) | (1 << 40) | (1 << 38) | (4 << 34) | (1 << 30) | (n << 13) | (0x7FF << 2)
    return (head.to_bytes(7, 'big') + raw) * frames


def mp3_silence(seconds):
    frame = b'\xff\xfb\x18\xc4' + bytes(140)           # MPEG-1 layer III, 32 kbit/s, 32 kHz, mono
    return frame * max(1, round(seconds * 32000 / 1152))


def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for byte in data:
        crc ^= byte << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc.to_bytes(4, 'big')


def ts_packets(pid, payload, cc, pcr=None, rai=False):
    out, pos, first = [], 0, True
    while first or pos < len(payload):
        flags = (0x40 if first and rai else 0) | (0x10 if first and pcr is not None else 0)
        af = bytes([flags]) + (((pcr << 15) | (0x3F << 9)).to_bytes(6, 'big') if flags & 0x10 else b'') if flags else None
        room = 184 - (1 + len(af) if af is not None else 0)
        n = min(room, len(payload) - pos)
        if room > n:
            af = (af + b'\xff' * (room - n)) if af is not None else (b'' if room - n == 1 else b'\x00' + b'\xff' * (room - n - 2))
        head = bytes([0x47, (0x40 if first else 0) | pid >> 8, pid & 0xFF, (0x30 if af is not None else 0x10) | cc])
        out.append(head + (bytes([len(af)]) + af if af is not None else b'') + payload[pos:pos + n])
        pos, cc, first = pos + n, (cc + 1) & 15, False
    return out, cc


def pes(stream_id, data, pts):
    p = (pts + 9000) & 0x1FFFFFFFF
    ts = bytes([0x21 | ((p >> 29) & 0x0E)]) + (((p >> 14) & 0xFFFE) | 1).to_bytes(2, 'big') + (((p << 1) & 0xFFFE) | 1).to_bytes(2, 'big')
    length = 8 + len(data)
    return b'\x00\x00\x01' + bytes([stream_id]) + (length if length < 65536 else 0).to_bytes(2, 'big') + b'\x84\x80\x05' + ts + data


def ts_segment(start, dur, video, colour, band, idr_id):
    apid, vpid, pmt = 0x101, 0x100, 0x1000
    pcr_pid = vpid if video else apid
    streams = (bytes([0x1B, 0xE1, 0x00, 0xF0, 0x00]) if video else b'') + bytes([0x0F, 0xE1, 0x01, 0xF0, 0x00])
    pmt_sec = bytes([0x02, 0xB0, 13 + len(streams), 0, 1, 0xC1, 0, 0, 0xE0 | pcr_pid >> 8, pcr_pid & 0xFF, 0xF0, 0]) + streams
    out = []
    for pid, sec in ((0, bytes([0, 0xB0, 0x0D, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | pmt >> 8, pmt & 0xFF])), (pmt, pmt_sec)):
        out += ts_packets(pid, b'\x00' + sec + crc32_mpeg(sec) + b'\xff' * (183 - len(sec) - 4), 0)[0]
    events = []
    spf = 1024 / AAC_RATE
    f0, f1 = math.ceil(start / spf - 1e-9), math.ceil((start + dur) / spf - 1e-9)
    for g in range(f0, f1, 4):
        pts = round(g * spf * 90000)
        events.append((pts, apid, pes(0xC0, adts_silence(min(4, f1 - g)), pts), False))
    if video:
        v0, v1 = round(start * FPS), round((start + dur) * FPS)
        for k in range(v0, v1):
            au = b'\x00\x00\x00\x01\x09\xf0' + (h264_headers() + h264_idr(colour, band, idr_id) if k == v0 else h264_p_skip(k - v0))
            events.append((k * 90000 // FPS, vpid, pes(0xE0, au, k * 90000 // FPS), k == v0))
    cc = {}
    for pts, pid, data, key in sorted(events, key=lambda e: (e[0], e[1])):
        pkts, cc[pid] = ts_packets(pid, data, cc.get(pid, 0), pts & 0x1FFFFFFFF if pid == pcr_pid else None, key)
        out += pkts
    return b''.join(out)


def png(w, h, rgb):
    dark = bytes(max(0, c - 60) for c in rgb)
    rows = []
    for y in range(h):
        edge = y < 4 or y >= h - 4
        rows.append(b'\x00' + (dark * w if edge else dark * 4 + bytes(rgb) * (w - 8) + dark * 4))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


def colour_of(key):
    d = hashlib.md5(key.encode()).digest()
    return tuple(60 + d[i] % 160 for i in range(3))


# ---------------------------------------------------------------------------------------------- store
class Store:
    def __init__(self, data_dir, state_dir):
        self.data_dir, self.state_dir = data_dir, state_dir
        self.lock = threading.RLock()
        self.records, self.counters, self.login_failures = [], {}, {}
        self.seq0 = int(time.time() // SEG) - 100
        if state_dir and os.path.exists(os.path.join(state_dir, 'requests.jsonl')):
            with open(os.path.join(state_dir, 'requests.jsonl'), encoding='utf-8') as f:
                self.records = [json.loads(line) for line in f if line.strip()]
        self.reload()

    def overlay(self, name):
        return os.path.join(self.state_dir, 'data', name + '.json') if self.state_dir else None

    def reload(self):
        files = {}
        for fn in sorted(os.listdir(self.data_dir)):
            if fn.endswith('.json'):
                name = fn[:-5]
                path = self.overlay(name)
                path = path if path and os.path.exists(path) else os.path.join(self.data_dir, fn)
                with open(path, encoding='utf-8') as f:
                    files[name] = json.load(f)
        if self.state_dir and os.path.isdir(os.path.join(self.state_dir, 'data')):
            for fn in os.listdir(os.path.join(self.state_dir, 'data')):
                if fn[:-5] not in files and fn.endswith('.json'):
                    with open(os.path.join(self.state_dir, 'data', fn), encoding='utf-8') as f:
                        files[fn[:-5]] = json.load(f)
        self.files = files
        self.index_media()

    def index_media(self):
        index = {}

        def walk(o, ctx):
            if isinstance(o, dict):
                ctx = dict(ctx, **{k: o[k] for k in ('seconds', 'video', 'live') if k in o})
                for v in o.values():
                    walk(v, ctx)
            elif isinstance(o, list):
                for v in o:
                    walk(v, ctx)
            elif isinstance(o, str) and o.startswith(('http://', 'https://')):
                u = urlsplit(o)
                if u.path.lower().endswith(MEDIA_EXT):
                    index[((u.hostname or '').lower(), u.path)] = ctx
        walk(self.files, {})
        self.media = index

    def get(self, name, key=None, default=None):
        data = self.files.get(name, {})
        return data if key is None else data.get(key, default)

    def lst(self, name, key):
        value = self.get(name, key)
        return value if isinstance(value, list) else []

    def put(self, name, text):
        obj = json.loads(text)
        with self.lock:
            self.files[name] = obj
            self.save(name)
            self.index_media()

    def save(self, name):
        path = self.overlay(name)
        if path:
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'w', encoding='utf-8') as f:
                json.dump(self.files[name], f, ensure_ascii=False, indent=1)

    def reset(self):
        with self.lock:
            self.records, self.counters, self.login_failures = [], {}, {}
            if self.state_dir:
                for fn in os.listdir(self.state_dir) if os.path.isdir(self.state_dir) else []:
                    path = os.path.join(self.state_dir, fn)
                    if fn == 'data':
                        for x in os.listdir(path):
                            os.remove(os.path.join(path, x))
                    elif fn == 'requests.jsonl':
                        os.remove(path)
            self.reload()

    def record(self, rec):
        with self.lock:
            rec['seq'] = len(self.records) + 1
            self.records.append(rec)
            if self.state_dir:
                os.makedirs(self.state_dir, exist_ok=True)
                with open(os.path.join(self.state_dir, 'requests.jsonl'), 'a', encoding='utf-8') as f:
                    f.write(json.dumps(rec, ensure_ascii=False) + '\n')

    def count(self, name):
        with self.lock:
            self.counters[name] = self.counters.get(name, 0) + 1
            return self.counters[name] - 1


# ---------------------------------------------------------------------------------------------- routes
def js(obj, status=200):
    return status, 'application/json;charset=UTF-8', json.dumps(obj, ensure_ascii=False).encode()


def text(body, ctype='text/plain;charset=UTF-8', status=200):
    return status, ctype, body.encode() if isinstance(body, str) else body


def page(title, body, status=200):
    return text('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
                '<title>%s</title></head><body><h1>%s</h1>%s</body></html>' % (html.escape(title), html.escape(title), body),
                'text/html;charset=UTF-8', status)


NOT_FOUND = (404, 'text/plain;charset=UTF-8', b'not found')


class App:
    """The routes. Each returns (status, content type, body) and sets self.kind for the record."""

    def __init__(self, store):
        self.s = store

    # -- schedule and programmes
    def programme(self, pid):
        p = self.s.get('programmes', pid)
        return p if isinstance(p, dict) else {}

    def slots(self, channel, day):
        return sorted((x for x in self.s.lst('schedule', channel) if str(day) in x['days']), key=lambda x: x['start'])

    def broad(self, slot, date):
        p = self.programme(slot['programId'])
        return {'broadID': slot['programId'], 'broadTitle': p.get('title', ''), 'broadStartTime': slot['start'],
                'broadEndTime': slot['end'], 'broadImageUrl': p.get('image', ''),
                'broadNoticeYn': 'Y' if p.get('notice') else 'N', 'broadNotice': p.get('notice', ''),
                'broadNoticeEng': p.get('noticeEng', ''), 'bbsUseYn': p.get('bbsUseYn', 'N'),
                'photoUseYn': p.get('photoUseYn', 'N'), 'onDt': date, 'playListYn': p.get('playListYn', 'N'),
                'shareText': '%s %s%s' % (p.get('title', ''), PAGE_URLS.get(p.get('channel'), ''), slot['programId'])}

    def CBG001S(self, q):
        if not self.s.lst('schedule', q.get('channel')):
            return js({})
        today = now().date()
        monday = today - timedelta(days=today.weekday())
        week = {}
        for i in range(7):
            date = (monday + timedelta(days=i)).strftime('%Y%m%d')
            week[date] = [self.broad(x, date) for x in self.slots(q['channel'], i + 1)]
        return js(week)

    def programmes_of(self, channel):
        return [(pid, p) for pid, p in self.s.get('programmes').items() if isinstance(p, dict) and p.get('channel') == channel]

    def CUB001S(self, q):
        return js([{'programTitle': p.get('title', ''), 'programId': pid, 'programTableId': p.get('tableId', ''),
                    'channel': p['channel']} for pid, p in self.programmes_of(q.get('channel')) if self.s.lst('replays', pid)])

    def CUB002S(self, q):
        pid, p = q.get('programId', ''), self.programme(q.get('programId', ''))
        if q.get('channel') and p.get('channel') != q.get('channel') or q.get('programTableId') not in (None, '', p.get('tableId')):
            return js([])
        return js([{'programTitle': r['title'], 'programDate': r['date'], 'programReaplyUrl': r['url']}
                   for r in self.s.lst('replays', pid)])

    def CUC002S(self, q):
        p = self.programme(q.get('programId', ''))
        songs = self.s.lst('playlists', q.get('programId', '')) if p.get('channel') == q.get('channel', p.get('channel')) else []
        return js({'playList': [dict({'songTitle': x['title']}, **({'songUrl': x['url']} if x.get('url') else {})) for x in songs]})

    def podcast_programs(self, channel):
        return [x for x in self.s.lst('podcasts', 'programs') if channel in (None, x.get('channel'))]

    def CUC003S(self, q):
        return js({'programList': [{'programTitle': x['title'], 'programId': x['programId']} for x in self.podcast_programs(q.get('channel'))]})

    def CUC004S(self, q):
        eps = next((x.get('episodes', []) for x in self.podcast_programs(q.get('channel')) if x['programId'] == q.get('programId')), [])
        return js({'programList': [{'podTitle': e['title'], 'podDownUrl': e['url'], 'podDate': e['date'],
                                    'fileName': urlsplit(e['url']).path.rsplit('/', 1)[-1]} for e in eps]})

    def CUU002S(self, q):
        p = self.programme(q.get('programId', ''))
        albums = self.s.lst('photos', q.get('programId', '')) if p.get('channel') == q.get('channel', p.get('channel')) else []
        return js({'photoList': [{'photoTitle': a['title'], 'photoRegDt': a['date'], 'thumUrl': (a.get('images') or [''])[0],
                                  'imageUrlList': [{'photoUrl': u} for u in a.get('images', [])]} for a in albums]})

    def CFF001S(self, q):
        line = int(q.get('line') or 5)
        return js([{'title': html.escape(n['title'], quote=False).replace('"', '&quot;'), 'regDate': n.get('date', '')} for n in self.s.lst('news', 'news')[:line]])

    def CEE001S(self, q):
        return js(self.s.lst('traffic', 'traffic'))

    # -- members and comments
    def member(self, uid):
        return next((m for m in self.s.lst('members', 'members') if m.get('userId') == uid), None)

    def block_of(self, uid):
        today = now().strftime('%Y%m%d')
        return next((b for b in self.s.lst('blocked', 'blocked') if b.get('userId') == uid
                     and digits(b.get('startDate')) <= today <= (digits(b.get('endDate')) or '99999999')), None)

    def CUL001P(self, q):
        uid, pw = q.get('userId', ''), q.get('userPw', '')
        m = self.member(uid)
        limit = self.s.get('members', 'failLimit', 5)
        with self.s.lock:
            if m and (m.get('locked') or self.s.login_failures.get(uid, 0) >= limit):
                return js({'resultYn': 'F'})
            if m and m.get('password') in (pw, unquote_plus(pw)):
                self.s.login_failures.pop(uid, None)
                return js({'resultYn': 'Y', 'userId': uid, 'userNick': m.get('userNick', '')})
            if m:
                self.s.login_failures[uid] = self.s.login_failures.get(uid, 0) + 1
        return js({'resultYn': 'N'})

    def CHB001S(self, q):
        b = self.block_of(q.get('userId', ''))
        if not b:
            return js({'block': 'false', 'userId': q.get('userId', '')})
        return js({'block': 'true', 'userId': b['userId'], 'reson': b.get('reson', ''), 'startDate': b.get('startDate', ''),
                   'endDate': b.get('endDate', ''), 'userClass': b.get('userClass', ''), 'blockCount': b.get('blockCount', 1)})

    def comments_of(self, q):
        rows = [c for c in self.s.lst('comments', 'comments') if c.get('channel') == q.get('channel')
                and c.get('programId') == q.get('programId')]
        return sorted(rows, key=lambda c: digits(c.get('regTime')), reverse=True)

    def CUD001S(self, q):
        line, page_no = max(1, int(q.get('line') or 5)), max(1, int(q.get('pageNum') or 1))
        return js(self.comments_of(q)[(page_no - 1) * line:page_no * line])

    def CUD002S(self, q):
        since = digits(q.get('recentDate'))
        return js([c for c in self.comments_of(q) if digits(c.get('regTime')) > since])

    def CUD001I(self, q):
        uid, text_ = q.get('userId', ''), q.get('contents', '')
        why = ('not a member' if not self.member(uid) else 'blocked' if self.block_of(uid)
               else 'empty or too long' if not 0 < len(text_.strip()) < 350
               else 'unknown channel' if q.get('channel') not in CHANNEL_NAMES else 'no programme' if not q.get('programId') else '')
        if why:
            return js({'insertYn': 'N', 'reason': why})
        with self.s.lock:
            self.s.files.setdefault('comments', {}).setdefault('comments', []).append(
                {'channel': q['channel'], 'programId': q['programId'], 'userId': uid,
                 'userNick': q.get('userNick') or self.member(uid).get('userNick', ''), 'contents': text_,
                 'regTime': now().strftime('%Y-%m-%d %H:%M:%S')})
            self.s.save('comments')
        return js({'insertYn': 'Y'})

    def report(self, q):
        return js({'resultYn': 'Y'})
    CUU001I = CUU002I = CUU003I = report

    def member_basic(self, q):
        ok = all(q.get(k) for k in ('area', 'birth', 'sex'))
        return js({'resultYn': 'Y' if ok else 'N'})

    # -- streams
    def CHA001S(self, q):
        chans = self.s.get('streams', 'channels', {})
        out = {k + '_LIVE': (chans.get(k, {}).get('urls') or [''])[0] for k in ('FM', 'EFM', 'TV')}
        pid = self.s.get('streams', 'timedProgram', '')
        slot = next((x for ch in self.s.get('schedule') for x in self.slots(ch, now().isoweekday())
                     if isinstance(x, dict) and x.get('programId') == pid), {}) if pid else {}
        out.update({pid + '_STR_ON_DATE': slot.get('start', ''), pid + '_END_ON_DATE': slot.get('end', '')} if pid else {})
        out['NEW_PLAYER'] = self.s.get('streams', 'newPlayer', 'Y')
        return js(out)

    # -- open data (city API): /KEY/json|xml/SERVICE/START/END/
    def open_rows(self, service):
        if service == 'AccInfo':
            return self.s.lst('accidents', 'rows')
        channel = {'ListTBSFMProgramInfo': 'CH_A', 'ListTBSTVProgramInfo': 'CH_B'}.get(service)
        if not channel:
            return None
        rows = []
        for seq, (pid, p) in enumerate(self.programmes_of(channel), 1):
            first = next((x for d in range(1, 8) for x in self.slots(channel, d) if x['programId'] == pid), {})
            start, end = digits(first.get('start')) or '0000', digits(first.get('end')) or '0000'
            minutes = ((int(end[:2]) * 60 + int(end[2:]) - int(start[:2]) * 60 - int(start[2:])) % 1440) or 1440
            rows.append({'SCHEDULE_SEQ': seq, 'CHANNEL_CODE': channel, 'CHANNEL_NAME': CHANNEL_NAMES[channel],
                         'PROGRAM_ID': pid, 'PROGRAM_NAME': p.get('title', ''), 'PROGRAM_TYPE': 'TV' if channel == 'CH_B' else 'RADIO',
                         'PROGRAM_MC': p.get('mc', ''), 'PROGRAM_URL': PAGE_URLS[channel] + pid, 'EPISODE_SUBJECT': '',
                         'DISPLAY_NAME': p.get('title', ''), 'ON_TIME': start,
                         'ON_DATE': ','.join('MON TUE WED THU FRI SAT SUN'.split()[int(d) - 1] for d in first.get('days', '')),
                         'VIEW_TIME': '%s~%s' % (start, end), 'RUNTIME': minutes, 'AUDIO_TYPE': 'STEREO',
                         'PROGRAM_DESCRIPTION': p.get('notice', '')})
        return rows

    def open_data(self, path):
        m = re.match(r'^/([^/]+)/(json|xml)/([^/]+)/(\d+)/(\d+)', path)
        if not m:
            return NOT_FOUND
        kind, service, first, last = m.group(2), m.group(3), int(m.group(4)), int(m.group(5))
        rows = self.open_rows(service)
        result = ({'CODE': 'ERROR-310', 'MESSAGE': 'No such service'} if rows is None
                  else {'CODE': 'INFO-200', 'MESSAGE': 'No data'} if not rows[first - 1:last]
                  else {'CODE': 'INFO-000', 'MESSAGE': 'OK'})
        body = {'list_total_count': len(rows or []), 'RESULT': result, 'row': (rows or [])[max(0, first - 1):last]}
        if kind == 'json':
            return js({service: body} if result['CODE'] == 'INFO-000' else {'RESULT': result})
        x = ['<?xml version="1.0" encoding="UTF-8"?>', '<%s>' % service, '<list_total_count>%d</list_total_count>' % body['list_total_count'],
             '<RESULT><CODE>%s</CODE><MESSAGE>%s</MESSAGE></RESULT>' % (result['CODE'], result['MESSAGE'])]
        for r in body['row']:
            x.append('<row>' + ''.join('<%s>%s</%s>' % (k, html.escape(str(v)), k) for k, v in r.items()) + '</row>')
        return text('\n'.join(x + ['</%s>' % service]), 'text/xml;charset=UTF-8')

    # -- audio ads (VAST), tracking, companion
    def vast(self, q, base):
        product, fill, pos = q.get('product_type', 'dilo'), q.get('fill_type', 'single'), q.get('ad_position', 'pre')
        drs = int(q.get('drs') or 0) if fill != 'single_any' else 0
        ads = [a for a in self.s.lst('ads', 'ads') if pos in a.get('positions', ['pre', 'mid', 'post'])
               and (product != 'dilo_plus_only' or a.get('companion'))]
        n = self.s.count('ads')
        ads = ads[n % len(ads):] + ads[:n % len(ads)] if ads else []
        chosen, total = [], 0
        for a in ads:
            if drs and total + a.get('seconds', 0) > drs:
                continue
            chosen.append(a)
            total += a.get('seconds', 0)
            if fill != 'multi':
                break
        req = 'R%d' % (n + 1)

        def hms(s):
            return '%02d:%02d:%02d' % (s // 3600, s // 60 % 60, s % 60)

        def esc(s):
            return html.escape(str(s))
        x = ['<?xml version="1.0" encoding="UTF-8"?>', '<VAST version="3.0">']
        for seq, a in enumerate(chosen, 1):
            tr = lambda ev: esc('%s/tr/%s?ad=%s&req=%s' % (base, ev, a['id'], req))
            comp = a.get('companion') if product != 'dilo' else None
            secs, skip = int(a.get('seconds', 5)), int(a.get('skipAfter', 0))
            x += ['<Ad id="%s" sequence="%d" adType="%s"><InLine>' % (esc(a['id']), seq, 'hybrid' if comp else 'audio'),
                  '<AdSystem version="1.0">stub-adserver</AdSystem><AdTitle>%s</AdTitle>' % esc(a.get('title', '')),
                  '<Advertiser id="%s">%s</Advertiser><AdServingId>%s-%s</AdServingId>' % (esc(a['id']), esc(a.get('advertiser', '')), req, esc(a['id'])),
                  '<Impression>%s</Impression><Error>%s</Error><Creatives><Creative id="%s-c" sequence="1">' % (tr('impression'), tr('error'), esc(a['id'])),
                  '<Linear%s><Duration>%s</Duration><TrackingEvents>' % (' skipoffset="%s"' % hms(skip) if skip else '', hms(secs))]
            x += ['<Tracking event="%s">%s</Tracking>' % (ev, tr(ev)) for ev in ('start', 'firstQuartile', 'midpoint', 'thirdQuartile', 'complete', 'skip')]
            x += ['<Tracking event="progress" offset="%s">%s</Tracking></TrackingEvents>' % (hms(max(1, secs // 2)), tr('progress')),
                  '<MediaFiles><MediaFile id="%s-audio" delivery="progressive" type="audio/mpeg" width="0" height="0">%s</MediaFile></MediaFiles></Linear></Creative>' % (esc(a['id']), esc(a['audio']))]
            if comp:
                x += ['<Creative id="%s-comp" sequence="1"><CompanionAds required="all">' % esc(a['id']),
                      '<Companion id="%s-comp" width="%s" height="%s" renderingMode="concurrent">' % (esc(a['id']), comp.get('width', 320), comp.get('height', 100)),
                      '<IFrameResource>%s</IFrameResource>' % esc('%s/companion/%s.html?req=%s' % (base, a['id'], req)),
                      '<CompanionClickThrough>%s</CompanionClickThrough></Companion></CompanionAds></Creative>' % tr('clk')]
            x.append('</Creatives></InLine></Ad>')
        return text('\n'.join(x + ['</VAST>']), 'application/xml;charset=UTF-8')

    def ad_by_id(self, ad_id):
        return next((a for a in self.s.lst('ads', 'ads') if a.get('id') == ad_id), None)

    def companion(self, ad_id, q, base):
        a = self.ad_by_id(ad_id)
        if not a or not a.get('companion'):
            return NOT_FOUND
        link = '%s/tr/clk?ad=%s&req=%s' % (base, quote(ad_id), quote(q.get('req', '')))
        pixel = '%s/tr/com?ad=%s&req=%s' % (base, quote(ad_id), quote(q.get('req', '')))
        return text('<!DOCTYPE html><html><body style="margin:0"><a href="%s"><img src="%s" width="100%%" alt="%s"></a>'
                    '<img src="%s" width="1" height="1" alt=""></body></html>'
                    % (html.escape(link), html.escape(a['companion'].get('image', '')), html.escape(a.get('title', '')), html.escape(pixel)),
                    'text/html;charset=UTF-8')

    def tracking(self, event, q):
        a = self.ad_by_id(q.get('ad'))
        if event == 'clk' and a and a.get('companion', {}).get('landing'):
            return 302, 'text/plain', b'', {'Location': a['companion']['landing']}
        return (200, 'text/plain', b'') if a else NOT_FOUND

    def geo(self, ip):
        for r in self.s.lst('geoip', 'ranges'):
            try:
                if ipaddress.ip_address(ip) in ipaddress.ip_network(r['net']):
                    return js({'result': True, 'ip': ip, 'country_code': r.get('country_code', ''),
                               'country_name': {'ko': r.get('ko', ''), 'en': r.get('en', '')}})
            except ValueError:
                pass
        return js({'result': False, 'ip': ip})

    # -- web pages
    def web_page(self, path, q):
        fixed = self.s.get('pages', path)
        if isinstance(fixed, dict):
            return page(fixed.get('title', ''), '<p>%s</p>' % html.escape(fixed.get('text', '')))
        if path in ('/news/newsAppList.do', '/news/main.do'):
            return page('News', '<ul>%s</ul>' % ''.join('<li>%s <small>%s</small></li>' % (html.escape(n['title']), html.escape(n.get('date', '')))
                                                       for n in self.s.lst('news', 'news')))
        if path == '/news/getAppReport.do':
            if q.get('title') or q.get('contents'):
                return page('Report received', '<p>%s</p>' % html.escape(q.get('title', '')))
            return page('Send a report', '<form method="post" enctype="multipart/form-data"><input name="title">'
                        '<textarea name="contents"></textarea><input type="file" name="file"><button>Send</button></form>')
        if path == '/app/member/memberInfo.do':
            m = self.member(q.get('userId', ''))
            return page('Member', '<p>%s (%s)</p>' % (html.escape(m['userId']), html.escape(m.get('userNick', '')))) if m \
                else page('Member', '<p>No such member</p>', 404)
        if path.endswith(('/programesView.do', '/onair.do')):
            p = self.programme(q.get('programId', ''))
            if p:
                return page(p.get('title', ''), '<p>%s</p><p>%s</p>' % (html.escape(p.get('mc', '')), html.escape(p.get('notice', ''))))
            ch = {'fm': 'CH_A', 'tv': 'CH_B', 'efm': 'CH_E'}.get(path.strip('/').split('/')[0], 'CH_A')
            return page(CHANNEL_NAMES[ch], '<ul>%s</ul>' % ''.join('<li><a href="?programId=%s">%s</a></li>' % (pid, html.escape(p.get('title', '')))
                                                                for pid, p in self.programmes_of(ch)))
        return None

    # -- media named by the data
    def media(self, host, path):
        info = self.s.media.get((host, path))
        low = path.lower()
        if info is not None:
            if low.endswith('.m3u8'):
                return self.playlist(path, info)
            if low.endswith('.mp3'):
                return 200, 'audio/mpeg', mp3_silence(info.get('seconds', 10))
            if low.endswith('.aac'):
                return 200, 'audio/aac', adts_silence(max(1, round(info.get('seconds', 10) * AAC_RATE / 1024)))
            return 200, 'image/png', png(320, 180, colour_of(host + path))
        m = re.match(r'^(.*/)([^/]+)-(\d+)\.ts$', path)
        info = m and self.s.media.get((host, m.group(1) + m.group(2) + '.m3u8'))
        if not info:
            return None
        n, seg = int(m.group(3)), self.segments(info)
        if info.get('live') and not 0 <= n <= seg or not info.get('live') and not 0 <= n < seg:
            return NOT_FOUND
        start = n * SEG
        dur = SEG if info.get('live') else min(SEG, info.get('seconds', 10) - start)
        y, u, v = colour_of(host + m.group(1) + m.group(2))
        colour = (16 + y * 219 // 255, u, v)
        return 200, 'video/mp2t', ts_segment(start, dur, info.get('video'), colour, n % (VH // 16), n % 2)

    def segments(self, info):
        if info.get('live'):
            return int(time.time() // SEG) - self.s.seq0
        return max(1, math.ceil(info.get('seconds', 10) / SEG))

    def playlist(self, path, info):
        stem = path.rsplit('/', 1)[-1][:-5]
        n = self.segments(info)
        x = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:%d' % math.ceil(SEG)]
        if info.get('live'):
            x.append('#EXT-X-MEDIA-SEQUENCE:%d' % (n - 5))
            segs = [(i, SEG) for i in range(n - 5, n + 1)]
        else:
            x += ['#EXT-X-PLAYLIST-TYPE:VOD', '#EXT-X-MEDIA-SEQUENCE:0']
            segs = [(i, min(SEG, info.get('seconds', 10) - i * SEG)) for i in range(n)]
        for i, d in segs:
            x += ['#EXTINF:%.3f,' % d, '%s-%d.ts' % (stem, i)]
        return text('\n'.join(x + ([] if info.get('live') else ['#EXT-X-ENDLIST'])) + '\n', 'application/vnd.apple.mpegurl')

    # -- dispatch
    def route(self, r):
        host, path, q = r['host'], r['path'], r['params']
        base = '%s://%s' % (r['scheme'], r['hostport'])
        self.kind = 'app'
        if path.endswith('/app2.do'):
            handler = getattr(self, q.get('reqId', '') or 'none', None)
            if q.get('method') != 'appController' or not re.match(r'^C[A-Z]{2}\d{3}[A-Z]$', q.get('reqId', '')) or not handler:
                return js({'resultYn': 'N', 'reason': 'unknown method or reqId'}, 400)
            return handler(q)
        if path.endswith('/CHA001S.jsp'):
            return self.CHA001S(q)
        if path.endswith('/CUD001I.jsp'):
            return self.CUD001I(q)
        if path.endswith('/memberBasicInfo.do'):
            return self.member_basic(q)
        if host == 'openapi.seoul.go.kr':
            self.kind = 'openapi'
            return self.open_data(path)
        self.kind = 'ad'
        if path == '/audio/ads':
            return self.vast(q, base)
        if path.startswith('/tr/'):
            self.kind = 'tracking'
            return self.tracking(path[4:], q)
        if path.startswith('/companion/') and path.endswith('.html'):
            return self.companion(path[11:-5], q, base)
        if path.startswith('/optout/'):
            return page('Ad settings', '<p>Personalised audio ads are off for this device.</p>')
        if host == 'api.ip.pe.kr' and path == '/json':
            self.kind = 'ip'
            return self.geo(r['client'])
        self.kind = 'log'
        if path == '/wlo/Logging':
            return text('OK')
        if host == 'nlog.example':
            return js({'result': 'success'})
        self.kind = 'media'
        found = self.media(host, path)
        if found:
            return found
        self.kind = 'page'
        return self.web_page(path, q) or NOT_FOUND


def weblog_fields(raw_query):
    parts = raw_query[5:].split('%7C%0B') if raw_query.startswith('d=001') else raw_query.split('%7C')
    return dict((p.split('=', 1) + [''])[:2] for p in parts if p) if raw_query else {}


def control(store, method, path, q, body):
    name = path[len('/__stub/'):]
    if name == 'ping':
        return js({'ok': True})
    if name == 'requests':
        since = int(q.get('since') or 0)
        flt = {k: v for k, v in q.items() if k != 'since'}
        with store.lock:
            rows = [r for r in store.records if r['seq'] > since and all(
                str(r.get(k, r['params'].get(k))) == v for k, v in flt.items())]
        return js(rows)
    if name == 'reset' and method == 'POST':
        store.reset()
        return js({'ok': True})
    if name == 'data':
        return js(sorted(store.files))
    m = re.match(r'^data/([A-Za-z0-9_-]+)(\.json)?$', name)
    if m and method in ('PUT', 'POST'):
        try:
            store.put(m.group(1), body.decode('utf-8'))
        except ValueError as e:
            return js({'ok': False, 'error': str(e)}, 400)
        return js({'ok': True})
    if m and m.group(1) in store.files:
        return js(store.files[m.group(1)])
    return NOT_FOUND


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'stub'
    timeout = 30

    def log_message(self, *args):
        pass

    def read_body(self):
        if 'chunked' in (self.headers.get('Transfer-Encoding') or '').lower():
            out = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                out += self.rfile.read(size)
                self.rfile.readline()
                if not size:
                    return out
        n = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(n) if n else b''

    def do_GET(self):
        store = self.server.store
        u = urlsplit(self.path)
        hostport = self.headers.get('Host') or '%s:%d' % self.server.server_address
        host = re.sub(r':\d+$', '', hostport).lower()
        body = self.read_body()
        params = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True, errors='replace').items()}
        ctype = self.headers.get('Content-Type') or ''
        if 'x-www-form-urlencoded' in ctype:
            params.update({k: v[-1] for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()})
        elif 'json' in ctype:
            try:
                doc = json.loads(body.decode('utf-8', 'replace'))
                for d in doc if isinstance(doc, list) else [doc]:      # an array (NLogger's batch) merges its objects
                    params.update({k: v if isinstance(v, str) else json.dumps(v, ensure_ascii=False) for k, v in d.items()})
            except (ValueError, AttributeError):
                pass
        elif ctype.startswith('multipart/form-data'):
            msg = email.parser.BytesParser().parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
            for part in msg.get_payload() if msg.is_multipart() else []:
                if part.get_param('name', header='content-disposition'):
                    data = part.get_payload(decode=True) or b''
                    params[part.get_param('name', header='content-disposition')] = \
                        data.decode('utf-8', 'replace') if not part.get_filename() else 'file:%s:%d' % (part.get_filename(), len(data))
        scheme = 'https' if isinstance(self.connection, ssl.SSLSocket) else 'http'
        path = unquote(u.path)
        app = App(store)
        req = {'scheme': scheme, 'host': host, 'hostport': hostport, 'path': path, 'params': params,
               'client': self.client_address[0]}
        try:
            result = control(store, self.command, path, params, body) if path.startswith('/__stub/') else app.route(req)
        except Exception as e:                       # e.g. a data file that lacks a key: say so, keep serving
            result = js({'error': '%s: %s' % (type(e).__name__, e)}, 500)
        if not path.startswith('/__stub/'):
            if app.kind == 'log' and path == '/wlo/Logging':
                params = dict(params, **{k: unquote_plus(v) for k, v in weblog_fields(u.query).items()})
            rec = {'time': now().isoformat(timespec='seconds'), 'kind': app.kind, 'method': self.command, 'scheme': scheme,
                   'host': host, 'port': self.server.server_address[1], 'path': path, 'params': params,
                   'body': body[:4096].decode('utf-8', 'replace') if body and 'multipart' not in ctype else '',
                   'status': result[0]}
            if 'reqId' in params:
                rec['reqId'] = params['reqId']
            store.record(rec)
            if app.kind == 'app':
                time.sleep(APP_LATENCY)
        self.reply(*result)

    do_POST = do_PUT = do_DELETE = do_HEAD = do_GET

    def reply(self, status, ctype, data, headers=None):
        rng = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range') or '')
        if rng and status == 200 and not ctype.startswith(('application/json', 'text/')) and data:
            first = int(rng.group(1) or 0) if rng.group(1) else max(0, len(data) - int(rng.group(2) or 0))
            last = min(len(data) - 1, int(rng.group(2))) if rng.group(1) and rng.group(2) else len(data) - 1
            if first >= len(data):
                status, data, headers = 416, b'', {'Content-Range': 'bytes */%d' % len(data)}
            else:
                headers = {'Content-Range': 'bytes %d-%d/%d' % (first, last, len(data))}
                status, data = 206, data[first:last + 1]
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('Cache-Control', 'no-cache')
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True
    request_queue_size = 64

    def __init__(self, addr, store, tls, context):
        self.store, self.tls, self.context = store, tls, context
        super().__init__(addr, Handler)

    def handle_error(self, request, client_address):
        pass                                         # a client that went away; route errors answer 500

    def finish_request(self, request, client_address):
        conn = request
        if self.tls != 'no':                         # 'yes': TLS only; 'peek': TLS when the first byte is 0x16
            try:
                request.settimeout(15)
                if self.tls == 'yes' or request.recv(1, socket.MSG_PEEK) == b'\x16':
                    conn = self.context.wrap_socket(request, server_side=True)
            except (OSError, ssl.SSLError):
                return
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            if conn is not request:
                conn.close()


def host_names():
    with open(os.path.join(HERE, 'hosts.txt'), encoding='utf-8') as f:
        return [line.strip() for line in f if line.strip() and not line.startswith('#')]


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--data', default=os.path.join(HERE, 'data'))
    ap.add_argument('--certs')
    ap.add_argument('--state')
    ap.add_argument('--addr', default='127.0.0.1')
    ap.add_argument('--write-hosts', metavar='FILE')
    a = ap.parse_args()
    if a.write_hosts:
        with open(a.write_hosts, 'w') as f:
            f.write(''.join('%s %s\n' % (a.addr, h) for h in host_names()))
        return
    if not a.certs:
        ap.error('--certs is needed to serve https')
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(a.certs, 'server.pem'), os.path.join(a.certs, 'server.key'))
    store = Store(a.data, a.state)
    try:
        servers = [Server((a.addr, port), store, tls, context) for port, tls in ((80, 'no'), (443, 'yes'), (8088, 'peek'), (17001, 'no'))]
    except OSError as e:
        ap.exit(1, 'server stand-in: cannot listen on %s: %s (another one running? try --addr 127.0.0.2)\n' % (a.addr, e))
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print('READY', flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
