"""Stand-in for the vehicle-tracking site: GET / signs in, /api/my/alerts serves a JSON file's alerts."""
import http.cookies, http.server, json, secrets, urllib.parse

ALERTS = "stubs/alerts.json"
tokens = set()


class Site(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path == "/":
            token = secrets.token_hex(16)
            tokens.add(token)
            return self.answer(200, b"<h1>Signed in</h1>", ("Set-Cookie", "session=" + token))
        session = http.cookies.SimpleCookie(self.headers.get("Cookie", "")).get("session")
        if not session or session.value not in tokens:
            return self.answer(401, b"")
        query = dict(urllib.parse.parse_qsl(url.query))
        with open(ALERTS) as f:  # read on every request, so alerts added while it runs are served
            alerts = [a for a in json.load(f) if a["status"] == query.get("status")
                      and a["id"] > int(query.get("sinceId", 0))]
        self.answer(200, json.dumps({"alerts": sorted(alerts, key=lambda a: a["id"])}).encode())

    def answer(self, code, body, *headers):
        self.send_response(code)
        for header in headers:
            self.send_header(*header)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.ThreadingHTTPServer(("localhost", 8080), Site).serve_forever()
