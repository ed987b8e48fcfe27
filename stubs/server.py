#!/usr/bin/env python3
"""Stand-in server for the hosts the app talks to (web pages, RSS and podcast feeds, the YouTube
Data API, the Twitter API). It serves the files in stubs/data/ on http://localhost:8089; each part
of the app adds its endpoints to ROUTES. Python 3 standard library only.

Run: python3 stubs/server.py [port]
"""
import html
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
TYPES = {'.html': 'text/html; charset=utf-8', '.xml': 'application/rss+xml; charset=utf-8',
         '.json': 'application/json; charset=utf-8', '.mp3': 'audio/mpeg', '.png': 'image/png',
         '.jpg': 'image/jpeg'}


def read_data(path):
    """The bytes of a file under stubs/data/, None when there is none."""
    full = os.path.normpath(os.path.join(DATA, path))
    if not full.startswith(DATA + os.sep) or not os.path.isfile(full):
        return None
    with open(full, 'rb') as f:
        return f.read()


def static(handler, match, query):
    """GET /web/<file> and the like: a file of stubs/data/ as it is."""
    path = match.group(0).lstrip('/')
    body = read_data(path)
    if body is None:
        return 404, {}, b'not found'
    return 200, {'Content-Type': TYPES.get(os.path.splitext(path)[1], 'application/octet-stream')}, body


def twitter_token(handler, match, query):
    """POST /oauth2/token: the application-only bearer token, whatever the keys."""
    length = int(handler.headers.get('Content-Length') or 0)
    handler.rfile.read(length)
    return 200, {'Content-Type': 'application/json'}, b'{"token_type":"bearer","access_token":"stand-in-token"}'


def twitter_statuses(handler, match, query):
    """GET /1.1/statuses/user_timeline.json and /1.1/lists/statuses.json: a page of the account's (or its
    list's) statuses from stubs/data/twitter/, newest first, honouring count, since_id and max_id.
    The account 'rate_limited' answers 429 with rate-limit headers; an unknown one 404."""
    if match.group(1) == 'statuses/user_timeline':
        name = query.get('screen_name', '')
        path = 'twitter/user_timeline/%s.json' % name
    else:
        name = query.get('owner_screen_name', '')
        path = 'twitter/lists/%s/%s.json' % (name, query.get('slug', ''))
    if name == 'rate_limited':
        reset = int(time.time()) + 900
        return 429, {'Content-Type': 'application/json', 'X-Rate-Limit-Limit': '900', 'X-Rate-Limit-Remaining': '0',
                     'X-Rate-Limit-Reset': str(reset)}, b'{"errors":[{"code":88,"message":"Rate limit exceeded"}]}'
    body = read_data(path)
    if body is None:
        return 404, {'Content-Type': 'application/json'}, \
            b'{"errors":[{"code":34,"message":"Sorry, that page does not exist."}]}'
    statuses = sorted(json.loads(body), key=lambda st: st['id'], reverse=True)
    if 'since_id' in query:
        statuses = [st for st in statuses if st['id'] > int(query['since_id'])]
    if 'max_id' in query:
        statuses = [st for st in statuses if st['id'] <= int(query['max_id'])]
    count = min(int(query.get('count', 20)), 200)
    return 200, {'Content-Type': 'application/json'}, json.dumps(statuses[:count]).encode('utf-8')


def twitter_follow(handler, match, query):
    """GET /intent/follow?screen_name=S: the follow page a browser would show."""
    text = 'Follow @%s' % html.escape(query.get('screen_name', ''))
    return 200, {'Content-Type': 'text/html; charset=utf-8'}, text.encode('utf-8')


def audio(handler, match, query):
    """GET /podcast/audio/<file>: the file, or the part a Range header asks for (206)."""
    status, headers, body = static(handler, match, query)
    found = re.fullmatch(r'bytes=(\d+)-(\d*)', handler.headers.get('Range', ''))
    if status == 200 and found:
        start, total = int(found.group(1)), len(body)
        end = min(int(found.group(2)), total - 1) if found.group(2) else total - 1
        headers['Content-Range'] = 'bytes %d-%d/%d' % (start, end, total)
        return 206, headers, body[start:end + 1]
    return status, headers, body


def json_answer(status, obj):
    return status, {'Content-Type': TYPES['.json']}, json.dumps(obj).encode('utf-8')


def youtube_error(status, message, reason):
    return json_answer(status, {'error': {'code': status, 'message': message, 'errors': [{'reason': reason}]}})


def youtube_list(kind, items, query):
    """One page of items: maxResults of them from the offset the pageToken names (p<offset>)."""
    token = query.get('pageToken', '')
    if token and not re.fullmatch(r'p\d+', token):
        return youtube_error(400, 'invalid page token', 'invalidPageToken')
    start = int(token[1:]) if token else 0
    try:
        size = min(max(int(query.get('maxResults', '5')), 0), 50)
    except ValueError:
        size = 5
    page = items[start:start + size]
    answer = {'kind': kind, 'pageInfo': {'totalResults': len(items), 'resultsPerPage': size}, 'items': page}
    if start + size < len(items):
        answer['nextPageToken'] = 'p%d' % (start + size)
    return json_answer(200, answer)


def youtube_api(handler, match, query):
    """GET /youtube/v3/{channels,playlistItems,search}: the YouTube Data API v3 stand-in."""
    if not query.get('key'):
        return youtube_error(403, 'missing API key', 'forbidden')
    endpoint = match.group(1)
    if endpoint == 'channels':
        items = []
        for cid in query.get('id', '').split(','):
            body = read_data('youtube/channels/%s.json' % cid) if cid else None
            if body is not None:
                items.append(json.loads(body))
        return json_answer(200, {'kind': 'youtube#channelListResponse',
                                 'pageInfo': {'totalResults': len(items), 'resultsPerPage': len(items)}, 'items': items})
    if endpoint == 'playlistItems':
        body = read_data('youtube/playlistItems/%s.json' % query.get('playlistId', ''))
        if body is None:
            return youtube_error(404, 'playlist not found', 'playlistNotFound')
        return youtube_list('youtube#playlistItemListResponse', json.loads(body)['items'], query)
    body = read_data('youtube/search/%s.json' % query.get('channelId', ''))
    return youtube_list('youtube#searchListResponse', json.loads(body)['items'] if body else [], query)


def youtube_thumb(handler, match, query):
    """GET /youtube/thumbs/<videoId>.png: one small placeholder image for every video."""
    return 200, {'Content-Type': TYPES['.png']}, read_data('youtube/thumb.png')


# (method, path pattern, function(handler, match, query) -> (status, headers, body))
ROUTES = [
    ('GET', r'/web/[\w.-]+', static),
    ('GET', r'/rss/[\w.-]+\.xml', static),
    ('GET', r'/rss/page/[\w.-]+\.html', static),
    ('GET', r'/media/[\w.-]+', static),
    ('POST', r'/oauth2/token', twitter_token),
    ('GET', r'/1\.1/(statuses/user_timeline|lists/statuses)\.json', twitter_statuses),
    ('GET', r'/intent/follow', twitter_follow),
    ('GET', r'/podcast/[\w.-]+\.xml', static),
    ('GET', r'/podcast/audio/[\w.-]+', audio),
    ('GET', r'/youtube/v3/(channels|playlistItems|search)', youtube_api),
    ('GET', r'/youtube/thumbs/[\w.-]+\.png', youtube_thumb),
]


class Handler(BaseHTTPRequestHandler):
    def dispatch(self, method):
        url = urlparse(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        for route_method, pattern, func in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if route_method == method and match:
                status, headers, body = func(self, match, query)
                break
        else:
            status, headers, body = 404, {}, b'not found'
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if method != 'HEAD':
            self.wfile.write(body)

    def do_GET(self):
        self.dispatch('GET')

    def do_POST(self):
        self.dispatch('POST')

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
