#!/usr/bin/env python3
"""Stand-in for the game's rank server, which can't be had here.

It keeps the scores the app submits, in memory while it runs, and lists them back:
  POST insert.php  form: country, name, height, callid; a callid already kept is not kept again.
  GET  rank.php?page=N&type=top|recent&country=C  JSON array of {"name", "height"} of that
       country's scores, top: highest first, recent: newest first, ten to a page.
It listens on 127.0.0.1 only: python3 stubs/rank_server.py [PORT], 8765 by default. The app
reaches it through the JVM's proxy setting, so requests carry absolute URIs.
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE = 10
scores = []
lock = threading.Lock()


def field(form, key):
    return form.get(key, [""])[0]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if urlsplit(self.path).path != "/insert.php":
            return self.answer(404, "not found")
        length = int(self.headers.get("Content-Length", 0))
        form = parse_qs(self.rfile.read(length).decode(), keep_blank_values=True)
        try:
            height = float(field(form, "height"))
        except ValueError:
            return self.answer(400, "bad height")
        score = {"name": field(form, "name"), "height": height,
                 "country": field(form, "country"), "callid": field(form, "callid")}
        with lock:
            if all(kept["callid"] != score["callid"] for kept in scores):
                scores.append(score)
        self.answer(200, "ok")

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/rank.php":
            return self.answer(404, "not found")
        query = parse_qs(url.query)
        try:
            page = int(field(query, "page") or 0)
        except ValueError:
            return self.answer(400, "bad page")
        with lock:
            rows = [s for s in scores if s["country"] == field(query, "country")]
        if field(query, "type") == "top":
            rows.sort(key=lambda s: -s["height"])
        else:
            rows.reverse()
        listed = [{"name": s["name"], "height": s["height"]} for s in rows[page * PAGE:(page + 1) * PAGE]]
        self.answer(200, json.dumps(listed), "application/json")

    def answer(self, status, text, kind="text/plain"):
        data = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("rank server stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
