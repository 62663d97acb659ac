#!/usr/bin/env python3
"""Stand-in for the network's TMCE server (the site's JSON API and its audio streams), for local runs.

It answers the calls the app's TmceApi makes, from the small network described in tmce_data.json:
bootstrap, summary, communicators, team and epg (task=api.v1&resource=...), and the direct tasks
api.polls, api.vote, api.applications, api.pushregister and api.pushunregister. Schedules, what is on
air, poll results and push registrations are computed or kept here at the time of each request.
Each channel's feed is /stream/<alias>: silent MP3 frames, with ICY metadata (StreamTitle) when the
player asks for it with "Icy-MetaData: 1".

    python3 stubs/tmce_server.py --port 8080      # serves on 127.0.0.1, logs each request on stdout
"""
import argparse
import json
import os
import threading
import time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "tmce_data.json"), encoding="utf-8"))
CHANNELS = {c["alias"]: c for c in DATA["channels"]}
POLLS = {p["id"]: p for p in DATA["polls"]}
LOCK = threading.Lock()
VOTES = {p["id"]: {} for p in DATA["polls"]}  # poll id -> voter token -> option id
PUSH = {}  # installation id -> registration

# One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, 1152 samples (26.1 ms).
MP3_FRAME = bytes([0xFF, 0xFB, 0x90, 0x64]) + bytes(413)
FRAMES_PER_SECOND = 44100 / 1152
META_INTERVAL = 8192
TRACK_SECONDS = 20


def showings(channel, start_day, days):
    """The channel's grid laid over `days` local days from `start_day`, as EPG programmes."""
    zone = ZoneInfo(channel["timezone"])
    result = []
    for offset in range(days):
        day = start_day + timedelta(days=offset)
        for index, slot in enumerate(DATA["grids"][channel["grid"]]):
            hour, minute = map(int, slot["start"].split(":"))
            start = datetime(day.year, day.month, day.day, hour, minute, tzinfo=zone)
            end = start + timedelta(minutes=slot["minutes"])
            result.append({
                "schedule_id": int(day.strftime("%y%m%d")) * 100 + index,
                "program_id": slot["program_id"], "title": slot["title"], "subtitle": None,
                "presenter": slot.get("presenter"),
                "starts_at": start.strftime("%Y-%m-%dT%H:%M:%S"), "ends_at": end.strftime("%Y-%m-%dT%H:%M:%S"),
                "starts_at_utc": start.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"),
                "ends_at_utc": end.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"),
                "replay_url": None, "_start": start, "_end": end,
            })
    return result


def public(programme):
    return {k: v for k, v in programme.items() if not k.startswith("_")}


def current_track(channel, at=None):
    tracks = channel["tracks"]
    return tracks[int((at or time.time()) // TRACK_SECONDS) % len(tracks)]


def poll_json(poll, voter):
    votes = VOTES[poll["id"]]
    seeded = {int(k): v for k, v in poll.get("seed_votes", {}).items()}
    counts = {o["id"]: seeded.get(o["id"], 0) for o in poll["options"]}
    for option in votes.values():
        counts[option] += 1
    total = sum(counts.values())
    selected = votes.get(voter)
    visible = poll["results"] == "always" or (poll["results"] == "after_vote" and selected is not None)
    return {
        "id": poll["id"], "title": poll["title"], "alias": poll["alias"], "question": poll["question"],
        "description": poll.get("description"), "language": poll["language"],
        "starts_at": poll["starts_at"], "ends_at": poll["ends_at"], "open": poll["open"],
        "results_visible": visible, "total_votes": total if visible else None, "selected_option_id": selected,
        "options": [{
            "id": o["id"], "title": o["title"],
            "votes": counts[o["id"]] if visible else None,
            "percentage": round(100.0 * counts[o["id"]] / total, 1) if visible and total else (0.0 if visible else None),
        } for o in poll["options"]],
    }


def communicator_json(person):
    return {k: v for k, v in person.items() if k != "channels"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        print("%s %s" % (self.log_date_time_string(), fmt % args), flush=True)

    def origin(self):
        return "http://%s" % (self.headers.get("Host") or "127.0.0.1")

    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def ok(self, data):
        self.reply(200, {"success": True, "data": data})

    def fail(self, status, code, message):
        self.reply(status, {"success": False, "message": message, "error": {"code": code, "message": message}})

    def channel_json(self, channel):
        fields = ("id", "title", "alias", "type", "slogan", "image", "language", "country_code", "region_code",
                  "locality", "network_role", "latitude", "longitude", "fallback_channel_id")
        item = {k: channel.get(k) for k in fields}
        item["feeds"] = [{"url": "%s/stream/%s" % (self.origin(), channel["alias"]), "type": "audio",
                          "format": "mp3", "primary": True, "available": True, "fallback_order": 0}]
        return item

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith("/stream/"):
            return self.stream(url.path[len("/stream/"):])
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        task = query.get("task", "")
        resource = query.get("resource", "") if task == "api.v1" else task[len("api."):]
        channel = CHANNELS.get(query.get("channel", ""))
        if resource == "bootstrap":
            return self.ok({
                "channels": [self.channel_json(c) for c in DATA["channels"]],
                "communicators": [communicator_json(p) for p in DATA["communicators"]],
                "application": dict(DATA["application"], territorial_routing=DATA["routing"]),
            })
        if resource == "team":
            return self.ok([communicator_json(p) for p in DATA["team"]])
        if resource == "applications":
            release = DATA["release"]
            offered = (query.get("package_name") == release["package_name"]
                       and query.get("platform", release["platform"]) == release["platform"])
            item = {k: v for k, v in release.items() if k != "download_path"}
            item["download_url"] = "%s/%s" % (self.origin(), release["download_path"])
            return self.ok([item] if offered else [])
        if resource in ("summary", "communicators", "epg", "polls") and channel is None:
            return self.ok_false("unknown channel")
        if resource == "summary":
            now = datetime.now(timezone.utc)
            zone = ZoneInfo(channel["timezone"])
            today = now.astimezone(zone).date()
            items = [p for p in showings(channel, today - timedelta(days=1), 3) if p["_end"] > now]
            program = lambda p: p and {"title": p["title"], "presenter": p["presenter"],
                                       "starts_at": p["starts_at"], "ends_at": p["ends_at"]}
            current = next((p for p in items if p["_start"] <= now), None)
            upcoming = next((p for p in items if p["_start"] > now), None)
            return self.ok({"channels": [{
                "alias": channel["alias"], "title": channel["title"],
                "programming": {"current": program(current), "next": program(upcoming)},
                "live": {"now_playing": current_track(channel), "next_track": current_track(channel, time.time() + TRACK_SECONDS),
                         "status": "online", "stale": False},
            }]})
        if resource == "communicators":
            return self.ok([communicator_json(p) for p in DATA["communicators"] if channel["alias"] in p["channels"]])
        if resource == "epg":
            days = max(1, min(14, int(query.get("days", "1"))))
            today = datetime.now(ZoneInfo(channel["timezone"])).date()
            return self.ok({"channels": [{
                "alias": channel["alias"], "title": channel["title"], "timezone": channel["timezone"],
                "programmes": [public(p) for p in showings(channel, today, days)],
            }]})
        if resource == "polls":
            voter = self.headers.get("X-TMCE-Voter")
            with LOCK:
                return self.ok([poll_json(p, voter) for p in DATA["polls"]])
        self.fail(404, "not_found", "unknown call")

    def ok_false(self, message):
        self.reply(200, {"success": False, "message": message})

    def do_POST(self):
        query = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.fail(400, "invalid_json", "the body is not JSON")
        task = query.get("task", "")
        if task == "api.vote":
            return self.vote(body)
        if task == "api.pushregister":
            if not body.get("installation_id") or not body.get("fcm_token"):
                return self.fail(400, "missing_fields", "installation_id and fcm_token are required")
            with LOCK:
                PUSH[body["installation_id"]] = dict(body, registered_at=datetime.now(timezone.utc).isoformat())
                print("push registrations: %d" % len(PUSH), flush=True)
            return self.ok({"installation_id": body["installation_id"], "registered": True})
        if task == "api.pushunregister":
            with LOCK:
                removed = PUSH.pop(body.get("installation_id"), None) is not None
                print("push registrations: %d" % len(PUSH), flush=True)
            return self.ok({"installation_id": body.get("installation_id"), "removed": removed})
        self.fail(404, "not_found", "unknown call")

    def vote(self, body):
        voter = self.headers.get("X-TMCE-Voter")
        poll = POLLS.get(body.get("poll_id"))
        if not voter:
            return self.fail(400, "voter_token_required", "a voter token is required")
        if poll is None:
            return self.fail(404, "poll_not_found", "no such poll")
        if not poll["open"]:
            return self.fail(409, "poll_closed", "this poll is closed")
        if body.get("option_id") not in {o["id"] for o in poll["options"]}:
            return self.fail(422, "invalid_option", "no such option")
        with LOCK:
            votes = VOTES[poll["id"]]
            accepted = voter not in votes
            if accepted:
                votes[voter] = body["option_id"]
            return self.ok({"accepted": accepted, "status": "recorded" if accepted else "already_voted",
                            "selected_option_id": votes[voter], "poll": poll_json(poll, voter)})

    def stream(self, alias):
        channel = CHANNELS.get(alias)
        if channel is None:
            return self.fail(404, "not_found", "no such stream")
        icy = self.headers.get("Icy-MetaData") == "1"
        # Lowercase header names, as a radio server sends them (players look up "icy-metaint").
        self.wfile.write(b"HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\n")
        self.wfile.write(("icy-name: %s\r\nicy-genre: Radio\r\n" % channel["title"]).encode("utf-8"))
        if icy:
            self.wfile.write(b"icy-metaint: %d\r\n" % META_INTERVAL)
        self.wfile.write(b"\r\n")
        self.log_request(200)
        started, sent, until_meta = time.time(), 0, META_INTERVAL
        try:
            while True:
                # a few seconds at once, then in real time
                ahead = (time.time() - started + 4) * FRAMES_PER_SECOND * len(MP3_FRAME)
                if sent >= ahead:
                    time.sleep(0.1)
                    continue
                chunk = MP3_FRAME * 8
                while chunk:
                    part, chunk = chunk[:until_meta], chunk[until_meta:]
                    self.wfile.write(part)
                    sent += len(part)
                    until_meta -= len(part)
                    if until_meta == 0:
                        until_meta = META_INTERVAL
                        if icy:
                            title = ("StreamTitle='%s';" % current_track(channel).replace("'", "")).encode("utf-8")
                            blocks = (len(title) + 15) // 16
                            self.wfile.write(bytes([blocks]) + title.ljust(blocks * 16, b"\0"))
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError):
            pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--host", default="127.0.0.1")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print("TMCE stand-in on http://%s:%d/" % (args.host, server.server_address[1]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
