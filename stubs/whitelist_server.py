#!/usr/bin/env python3
"""Stand-in for the app's whitelist server, which can't be had here.

Serves on port 8888: POST /service/student/api/whiteurllist answers
{"result": "0", "data": [...]} with the entries given on the command line
(none given: an empty list); any other path answers 404.
Usage: python3 stubs/whitelist_server.py market.example [more entries ...]
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ENTRIES = sys.argv[1:]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path != "/service/student/api/whiteurllist":
            self.send_error(404)
            return
        body = json.dumps({"result": "0", "data": ENTRIES}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", 8888), Handler).serve_forever()
