#!/usr/bin/env python3
"""Stand-in server for the hosts the app talks to (web pages, RSS and podcast feeds, the YouTube
Data API, the Twitter API). It serves the files in stubs/data/ on http://localhost:8089; each part
of the app adds its endpoints to ROUTES. Python 3 standard library only.

Run: python3 stubs/server.py [port]
"""
import os
import re
import sys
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


# (method, path pattern, function(handler, match, query) -> (status, headers, body))
ROUTES = [
    ('GET', r'/web/[\w.-]+', static),
    ('GET', r'/podcast/[\w.-]+\.xml', static),
    ('GET', r'/podcast/audio/[\w.-]+', audio),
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
