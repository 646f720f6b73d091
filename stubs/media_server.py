#!/usr/bin/env python3
"""Stand-in for the app's media server and RSS feed, which can't be had on this machine.

    python3 stubs/media_server.py CATALOG_JSON [PORT]

Serves on 127.0.0.1 (port 8080 unless given) what MainActivity and RssWidget call, computed from
the catalog: a JSON array of entries, each with "id", "kind" (category, actor, folder or file),
"parent" (the id of the entry above; none for a category), the fields MainActivity.ListItem reads
(arabicName, englishName, photo as Base64, extension, fileType, order, duration; each may be
missing) and, for a file, "path" relative to the catalog's folder. The feed is rss.xml beside it.

    GET /media/actors                the categories
    GET /media/actors/{id}           the actors of category {id}
    GET /media/actors/{id}/folders   the folders of actor {id}
    GET /media/folders/{id}/files    the files of folder {id}
    GET /media/stream/{id}           the bytes of file {id}
    GET /rss                         the feed
Anything else, or an id of another kind, is 404.
"""
import json
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = ("id", "arabicName", "englishName", "photo", "extension", "fileType", "order", "duration")
CHILD_KIND = {"category": "actor", "actor": "folder", "folder": "file"}


class Catalog:
    def __init__(self, path):
        self.folder = os.path.dirname(os.path.abspath(path))
        with open(path, encoding="utf-8") as f:
            self.entries = json.load(f)
        self.by_id = {e["id"]: e for e in self.entries}

    def children(self, parent_id, kind):
        """The entries of that kind under parent_id, or None when parent_id is not such a parent."""
        if parent_id is None:
            kind_above = None
        else:
            parent = self.by_id.get(parent_id)
            if parent is None or CHILD_KIND.get(parent["kind"]) != kind:
                return None
            kind_above = parent_id
        return [{k: e[k] for k in FIELDS if k in e}
                for e in self.entries if e["kind"] == kind and e.get("parent") == kind_above]

    def file_path(self, file_id):
        entry = self.by_id.get(file_id)
        if entry is None or entry["kind"] != "file" or "path" not in entry:
            return None
        return os.path.join(self.folder, entry["path"])


def handler_for(catalog):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            parts = self.path.split("?")[0].strip("/").split("/")
            if parts == ["rss"]:
                return self.send_file(os.path.join(catalog.folder, "rss.xml"))
            if parts[:1] != ["media"]:
                return self.send_error(404)
            p = parts[1:]
            if p == ["actors"]:
                return self.send_list(catalog.children(None, "category"))
            if len(p) == 2 and p[0] == "actors":
                return self.send_list(catalog.children(p[1], "actor"))
            if len(p) == 3 and p[0] == "actors" and p[2] == "folders":
                return self.send_list(catalog.children(p[1], "folder"))
            if len(p) == 3 and p[0] == "folders" and p[2] == "files":
                return self.send_list(catalog.children(p[1], "file"))
            if len(p) == 2 and p[0] == "stream":
                return self.send_file(catalog.file_path(p[1]))
            self.send_error(404)

        def send_list(self, items):
            if items is None:
                return self.send_error(404)
            self.send_body(json.dumps(items, ensure_ascii=False).encode("utf-8"),
                           "application/json; charset=utf-8")

        def send_file(self, path):
            if path is None or not os.path.isfile(path):
                return self.send_error(404)
            with open(path, "rb") as f:
                data = f.read()
            self.send_body(data, mimetypes.guess_type(path)[0] or "application/octet-stream")

        def send_body(self, data, content_type):
            self.send_response(200)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    if len(sys.argv) not in (2, 3):
        sys.exit(__doc__)
    port = int(sys.argv[2]) if len(sys.argv) == 3 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), handler_for(Catalog(sys.argv[1])))
    print(f"serving {sys.argv[1]} on http://127.0.0.1:{port}/media and /rss", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
