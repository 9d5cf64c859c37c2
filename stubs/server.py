#!/usr/bin/env python3
"""Stand-in for the servers AppAdvisor calls, which can't be had here: the content feed
(countries.php, toplist.php, history.php), the images, the update check with its update package,
and the MIS usage log. One HTTP server on 127.0.0.1 answers them all, from feed.json, images/
and update/ beside this file, computing each answer from the request.

The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so
requests arrive with absolute URLs; the update package is fetched directly from it. The update
check goes over HTTPS through the same proxy (https.proxyHost/https.proxyPort): the tunnel ends
here, with a certificate made at start by openssl for the update check hosts, printed (base64
DER) on the second line for the client to trust.

    python3 stubs/server.py [--port PORT] [--offer mandatory|optional] [--fail status|crc]

--offer makes the update check offer a newer mandatory or optional version; --fail makes the
package download fail (an error status, or a CRC that does not match the package).
Each accepted usage-log line and each package download is printed on standard output.
"""
import argparse
import json
import os
import ssl
import subprocess
import sys
import tempfile
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

UPDATE_HOSTS = ('www.vendor.example', 'download.service.example')
HERE = os.path.dirname(os.path.abspath(__file__))
FEED = json.load(open(os.path.join(HERE, 'feed.json')))
PACKAGE = os.path.join(HERE, 'update', 'AppAdvisorUpdate.apk')
CURRENT_VERSION = (0, 1, 2)


def element(tag, value):
    # line breaks in texts go out as the feed writes them: <br />
    return '<%s>%s</%s>' % (tag, escape(value).replace('&lt;br /&gt;', '<br />'), tag)


def app_xml(app_id):
    app = dict(FEED['apps'][app_id], id=app_id, icon='icons/%s.png' % app_id,
               market_link='market://details?id=com.example.app%s' % app_id)
    return '<app>%s</app>' % ''.join(element(k, v) for k, v in app.items())


def list_xml(query, code, historic=None):
    """A top list: today's list of the country, or the earlier list `historic`."""
    country = FEED['lists'][code]
    head = [element('language', query.get('lang', '')), element('country', code),
            element('phone', query.get('phone', '')), element('historic_list', 'true' if historic else 'false')]
    if historic:
        head += [element('history_date', historic['date']), element('history_id', historic['id'])]
    items = ''.join('<item>%s%s</item>' % (element('id', h['id']), element('date', h['date']))
                    for h in country['history'])
    apps = ''.join(app_xml(a) for a in (historic or country)['apps'])
    banner = ''
    if 'banner' in country and not historic:
        banner = '<banner>%s</banner>' % ''.join(element(k, v) for k, v in country['banner'].items())
    return '<toplist>%s<history>%s</history><apps>%s</apps>%s</toplist>' % (''.join(head), items, apps, banner)


def error_xml(text):
    return '<error>%s</error>' % escape(text)


def feed(path, query):
    if path == '/countries.php':
        return '<countries>%s</countries>' % ''.join(
            '<country>%s</country>' % ''.join(element(k, c[k]) for k in ('name', 'code', 'icon'))
            for c in FEED['countries'])
    if path == '/toplist.php':
        code = query.get('country', '').lower()
        if code not in FEED['lists']:
            return error_xml('No top list for country %s' % code)
        return list_xml(query, code)
    if path == '/history.php':
        for code, country in FEED['lists'].items():
            for historic in country['history']:
                if historic['id'] == query.get('id'):
                    return list_xml(query, code, historic)
        return error_xml('No earlier list with id %s' % query.get('id'))
    return None


def newer(version, step):
    """The version after `version` at part `step` (0 major, 1 minor, 2 revision)."""
    parts = list(version[:step]) + [version[step] + 1] + [0] * (len(version) - step - 1)
    return '.'.join(str(p) for p in parts)


class Handler(BaseHTTPRequestHandler):
    sessions = set()

    def log_message(self, *args):
        pass

    def reply(self, status, body=b'', ctype='text/plain', headers=()):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile('rb')
        self.wfile = self.connection.makefile('wb')
        self.close_connection = False

    def do_GET(self):
        url = urlsplit(self.path)
        host = url.hostname or '127.0.0.1'
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if host == 'mis.example':
            return self.mis(query)
        if host.startswith('feed'):
            xml = feed(url.path, query)
            return self.reply(200, xml.encode('utf-8'), 'text/xml') if xml else self.reply(404)
        if url.path.startswith('/images/'):
            return self.file(os.path.join(HERE, 'images', url.path[len('/images/'):]), 'image/png')
        if url.path == '/AppAdvisorServer/updateCheck':
            print('updatecheck over %s' % ('https' if isinstance(self.connection, ssl.SSLSocket) else 'http'), flush=True)
            return self.update_check()
        if url.path == '/update/AppAdvisorUpdate.apk':
            print('download %s' % url.path, flush=True)
            if self.server.options.fail == 'status':
                return self.reply(500)
            return self.file(PACKAGE, 'application/vnd.android.package-archive')
        self.reply(404)

    def file(self, path, ctype):
        path = os.path.normpath(path)
        if not path.startswith(HERE) or not os.path.isfile(path):
            return self.reply(404)
        with open(path, 'rb') as f:
            self.reply(200, f.read(), ctype)

    def update_check(self):
        """mandatoryVersion;url;optionalVersion;url;crc32;crc32, as Upgrader reads it."""
        options = self.server.options
        current = '.'.join(str(p) for p in CURRENT_VERSION)
        mandatory = newer(CURRENT_VERSION, 1) if options.offer == 'mandatory' else current
        optional = newer(CURRENT_VERSION, 2) if options.offer == 'optional' else current
        with open(PACKAGE, 'rb') as f:
            crc = zlib.crc32(f.read())
        if options.fail == 'crc':
            crc = (crc + 1) & 0xffffffff
        url = 'http://127.0.0.1:%d/update/AppAdvisorUpdate.apk' % self.server.server_port
        answer = ';'.join([mandatory, url, optional, url, str(crc), str(crc)])
        self.reply(200, answer.encode())

    def mis(self, query):
        action = query.get('action', '')
        if action == 'startup':
            session = uuid.uuid4().hex.upper()
            self.sessions.add(session)
            status = 200
            headers = [('set-cookie', 'JSESSIONID=%s; Path=/' % session)]
        else:
            cookie = self.headers.get('Cookie', '')
            status = 200 if cookie.startswith('JSESSIONID=') and cookie[11:] in self.sessions else 403
            headers = []
        if status == 200:
            print('mis action=%s userkey=%s paramkeys=%s paramvalues=%s' % (
                action, query.get('userkey'), query.get('paramkeys'), query.get('paramvalues')), flush=True)
        self.reply(status, b'', headers=headers)


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the servers AppAdvisor calls.')
    parser.add_argument('--port', type=int, default=8180)
    parser.add_argument('--offer', choices=['mandatory', 'optional'])
    parser.add_argument('--fail', choices=['status', 'crc'])
    options = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', options.port), Handler)
    server.options = options
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    with tempfile.TemporaryDirectory() as folder:
        cert, key = os.path.join(folder, 'cert.pem'), os.path.join(folder, 'key.pem')
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:prime256v1',
                        '-nodes', '-days', '2', '-subj', '/CN=AppAdvisor stand-in', '-keyout', key, '-out', cert,
                        '-addext', 'subjectAltName=' + ','.join('DNS:' + host for host in UPDATE_HOSTS)],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        server.tls.load_cert_chain(cert, key)
        certificate = ''.join(line.strip() for line in open(cert) if not line.startswith('-----'))
    print('stand-in listening on 127.0.0.1:%d' % server.server_port, flush=True)
    print('certificate %s' % certificate, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    sys.exit(main())
