#!/usr/bin/env python3
"""Stand-in for the central platform and the applications behind it (tills CA, warehouse EN,
sales management GC, back offices BO, loyalty FI), which are other programs that can't be had here.

Start: python3 stubs/platform.py <port> [stocks file]   (stocks file: stubs/stocks.json by default)

- POST /api/handshake keeps sender + instanceID -> data.address; /api/end_connection forgets it.
- POST /api/service?fct=F&target=T&targetInstance=N forwards the message to the registered
  application T N, with yourApp, yourInstance and date added, and answers with its reply.
- For an application not registered, it answers itself: BO get_stocks / update_stocks from the
  stocks file, FI idFidToUser with a new card number, CA ticket, EN ship_orders and GC bill_orders
  printed and acknowledged; anything else is an error.
"""
import itertools
import json
import os
import sys
import threading
import urllib.parse
import urllib.request
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

registered = {}
lock = threading.Lock()
cards = itertools.count(1)
stocks = {}


def form_data(handler):
    """The form field data of the request, decoded with the charset its Content-Type declares."""
    body = handler.rfile.read(int(handler.headers.get("Content-Length") or 0))
    charset = handler.headers.get_content_charset() or "utf-8"
    fields = urllib.parse.parse_qs(body.decode("ascii", "replace"), encoding=charset)
    return json.loads(fields.get("data", ["{}"])[0])


def answer_for(app, fct, instance, message):
    """What the applications that are not registered answer."""
    if app == "BO" and fct in ("get_stocks", "update_stocks"):
        return {"data": {"stocks": stocks.get(instance, [])}}
    if app == "FI" and fct == "idFidToUser":
        return {"result": "ok", "CarteFid": "FID%06d" % next(cards)}
    if (app, fct) in (("CA", "ticket"), ("EN", "ship_orders"), ("GC", "bill_orders")):
        print("%s %s received %s" % (app, instance, json.dumps(message)), flush=True)
        return {"result": "ok"}
    return {"result": "error", "error": "no application %s %s for %s" % (app, instance, fct)}


class Platform(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        message = form_data(self)
        key = (str(message.get("sender")), str(message.get("instanceID")))
        if url.path == "/api/handshake":
            address = message.get("data", {}).get("address")
            with lock:
                registered[key] = address
            print("handshake %s %s at %s, agenda %s" % (key + (address, json.dumps(message.get("data", {}).get("agenda")))), flush=True)
            return self.reply({"result": "ok", "message": "%s %s registered at %s" % (key + (address,))})
        if url.path == "/api/end_connection":
            with lock:
                gone = registered.pop(key, None)
            return self.reply({"result": "ok" if gone else "error", "message": "%s %s logged out" % key})
        if url.path != "/api/service":
            return self.reply({"result": "error", "error": "unknown api " + url.path})
        target = (query.get("target"), query.get("targetInstance"))
        with lock:
            address = registered.get(target)
        if address is None:
            return self.reply(answer_for(target[0], query.get("fct"), target[1], message))
        message.update(yourApp=target[0], yourInstance=int(target[1]), date=datetime.now().strftime("%Y-%m-%d %H:%M"))
        body = urllib.parse.urlencode({"data": json.dumps(message)}).encode()
        request = urllib.request.Request("http://%s/api/service?%s" % (address, url.query), data=body,
                                         headers={"Content-Type": "application/x-www-form-urlencoded; charset=UTF-8"})
        with urllib.request.urlopen(request) as response:
            self.reply(response.read())

    def reply(self, result):
        body = result if isinstance(result, bytes) else json.dumps(result).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    stocks_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "stocks.json")
    with open(stocks_file) as f:
        stocks = json.load(f)
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1])), Platform)
    print("platform stand-in listening on port %s" % sys.argv[1], flush=True)
    server.serve_forever()
