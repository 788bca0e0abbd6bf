#!/usr/bin/env python3
"""A stand-in for the Telegram Bot API server, for trying a bot on this machine: not the real server.

Serves POST /bot<token>/<method> on 127.0.0.1 for the methods the library calls, keeping chats,
messages, pins, polls, game scores and query answers in memory. A person plays the users:
POST /updates with one update (no update_id) queues it for getUpdates; GET /state shows the chats,
the answers given and the scores.
"""
import argparse, json, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KINDS = ("callback_query", "inline_query", "pre_checkout_query", "shipping_query")
MESSAGES = ("message", "edited_message", "channel_post", "edited_channel_post")


class ApiError(Exception):
    def __init__(self, code, description):
        super().__init__(description)
        self.code, self.description = code, description


class BotApi:
    def __init__(self):
        self.changed = threading.Condition()
        self.updates, self.next_update = [], 1
        self.chats, self.queries, self.answers, self.scores, self.users = {}, {}, [], {}, {}

    def post_update(self, update):
        with self.changed:
            update["update_id"] = self.next_update
            self.next_update += 1
            for kind, value in update.items():
                if isinstance(value, dict) and "from" in value:
                    self.users[value["from"]["id"]] = value["from"]
                if kind in MESSAGES:
                    chat = self.chats.setdefault(value["chat"]["id"], {"chat": value["chat"], "messages": {}, "pins": []})
                    chat["messages"][value["message_id"]] = value
                elif kind in KINDS:
                    self.queries[value["id"]] = kind
            self.updates.append(update)
            self.changed.notify_all()
            return update

    def state(self):
        with self.changed:
            return {"chats": [{"chat": c["chat"], "messages": list(c["messages"].values()), "pins": c["pins"]}
                              for c in self.chats.values()],
                    "answers": self.answers,
                    "scores": [{"chat_id": k[0], "message_id": k[1], "scores": v} for k, v in self.scores.items()]}

    def call(self, method, p):
        handler = getattr(self, "api_" + method, None)
        if handler is None:
            raise ApiError(404, "Not Found")
        with self.changed:
            return handler(p)

    # helpers
    def need(self, p, *fields):
        for field in fields:
            if p.get(field) is None:
                raise ApiError(400, f"Bad Request: {field} is required")

    def chat(self, p, field="chat_id"):
        self.need(p, field)
        chat_id = str(p[field])
        chat = self.chats.get(int(chat_id) if chat_id.lstrip("-").isdigit() else chat_id)
        if chat is None:
            raise ApiError(400, "Bad Request: chat not found")
        return chat

    def message(self, p, chat_field="chat_id"):
        self.need(p, "message_id")
        message = self.chat(p, chat_field)["messages"].get(p["message_id"])
        if message is None:
            raise ApiError(400, "Bad Request: message not found")
        return message

    def answer(self, method, p, kind):
        query_id = p.get(kind + "_id")
        self.need(p, kind + "_id")
        if self.queries.get(query_id) != kind:
            raise ApiError(400, "Bad Request: query is too old and response timeout expired or query ID is invalid")
        del self.queries[query_id]
        self.answers.append(dict(p, method=method))
        return True

    def live(self, p):
        message = self.message(p)
        if "location" not in message or message.get("live_stopped"):
            raise ApiError(400, "Bad Request: message can't be edited")

    def new_message(self, p, source):
        chat = self.chat(p)
        message = dict(source, message_id=max(chat["messages"], default=0) + 1, chat=chat["chat"], date=int(time.time()))
        chat["messages"][message["message_id"]] = message
        return message

    def edit(self, p, **changes):
        message = self.message(p)
        changes = {k: v for k, v in changes.items() if v is not None or k == "reply_markup"}
        if all(message.get(k) == v for k, v in changes.items()):
            raise ApiError(400, "Bad Request: message is not modified")
        for key, value in changes.items():
            if value is None:
                message.pop(key, None)
            else:
                message[key] = value
        return message

    # Bot API methods
    def api_getUpdates(self, p):
        offset = p.get("offset") or 0
        self.updates = [u for u in self.updates if u["update_id"] >= offset]
        allowed = p.get("allowed_updates") or None
        wanted = lambda: [u for u in self.updates if not allowed or any(k in allowed for k in u if k != "update_id")]
        self.changed.wait_for(wanted, timeout=p.get("timeout") or 0)
        return wanted()[:p.get("limit") or 100]

    def api_answerCallbackQuery(self, p):
        return self.answer("answerCallbackQuery", p, "callback_query")

    def api_answerInlineQuery(self, p):
        self.need(p, "results")
        return self.answer("answerInlineQuery", p, "inline_query")

    def api_answerPreCheckoutQuery(self, p):
        self.need(p, "ok")
        if not p["ok"]:
            self.need(p, "error_message")
        return self.answer("answerPreCheckoutQuery", p, "pre_checkout_query")

    def api_answerShippingQuery(self, p):
        self.need(p, "ok")
        self.need(p, "shipping_options" if p["ok"] else "error_message")
        return self.answer("answerShippingQuery", p, "shipping_query")

    def api_forwardMessage(self, p):
        source = self.message(p, "from_chat_id")
        return self.new_message(p, dict(source, forward_from_chat=self.chat(p, "from_chat_id")["chat"]))

    def api_copyMessage(self, p):
        source = dict(self.message(p, "from_chat_id"))
        for key in ("caption", "reply_markup"):
            if p.get(key) is not None:
                source[key] = p[key]
        return {"message_id": self.new_message(p, source)["message_id"]}

    def api_editMessageLiveLocation(self, p):
        self.need(p, "latitude", "longitude")
        self.live(p)
        return self.edit(p, location={"latitude": p["latitude"], "longitude": p["longitude"]},
                         reply_markup=p.get("reply_markup"))

    def api_stopMessageLiveLocation(self, p):
        self.live(p)
        return self.edit(p, live_stopped=True, reply_markup=p.get("reply_markup"))

    def api_pinChatMessage(self, p):
        self.message(p)
        pins = self.chat(p)["pins"]
        pins[:] = [i for i in pins if i != p["message_id"]] + [p["message_id"]]
        return True

    def api_unpinChatMessage(self, p):
        pins = self.chat(p)["pins"]
        unpinned = pins[-1:] if p.get("message_id") is None else [self.message(p)["message_id"]]
        pins[:] = [i for i in pins if i not in unpinned]
        return True

    def api_editMessageText(self, p):
        self.need(p, "text")
        return self.edit(p, text=p["text"], entities=p.get("entities"), reply_markup=p.get("reply_markup"))

    def api_editMessageCaption(self, p):
        return self.edit(p, caption=p.get("caption"), caption_entities=p.get("caption_entities"),
                         reply_markup=p.get("reply_markup"))

    def api_editMessageMedia(self, p):
        self.need(p, "media")
        media = p["media"]
        return self.edit(p, **{media["type"]: {"file_id": media["media"]}, "caption": media.get("caption"),
                               "reply_markup": p.get("reply_markup")})

    def api_editMessageReplyMarkup(self, p):
        return self.edit(p, reply_markup=p.get("reply_markup"))

    def api_stopPoll(self, p):
        poll = self.message(p).get("poll")
        if poll is None or poll.get("is_closed"):
            raise ApiError(400, "Bad Request: poll can't be stopped")
        poll["is_closed"] = True
        return poll

    def api_deleteMessage(self, p):
        chat, message_id = self.chat(p), self.message(p)["message_id"]
        del chat["messages"][message_id]
        chat["pins"][:] = [i for i in chat["pins"] if i != message_id]
        return True

    def api_setGameScore(self, p):
        self.need(p, "user_id", "score")
        message = self.message(p)
        scores = self.scores.setdefault((message["chat"]["id"], message["message_id"]), {})
        if p["score"] <= scores.get(p["user_id"], -1) and not p.get("force"):
            raise ApiError(400, "Bad Request: BOT_SCORE_NOT_MODIFIED")
        scores[p["user_id"]] = p["score"]
        return message

    def api_getGameHighScores(self, p):
        self.need(p, "user_id")
        message = self.message(p)
        scores = self.scores.get((message["chat"]["id"], message["message_id"]), {})
        ranked = sorted(scores.items(), key=lambda item: -item[1])
        return [{"position": n, "user": self.users.get(user, {"id": user, "is_bot": False, "first_name": str(user)}),
                 "score": score} for n, (user, score) in enumerate(ranked, 1)]


def serve(port, token):
    api = BotApi()

    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.reply(200, api.state()) if self.path == "/state" else self.reply(404, {"error": "Not Found"})

        def do_POST(self):
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            except ValueError:
                return self.reply(400, {"ok": False, "error_code": 400, "description": "Bad Request: invalid JSON"})
            if self.path == "/updates":
                return self.reply(200, {"ok": True, "result": api.post_update(body)})
            prefix, _, method = self.path.rpartition("/")
            try:
                if prefix != "/bot" + token:
                    raise ApiError(401, "Unauthorized")
                self.reply(200, {"ok": True, "result": api.call(method, body)})
            except ApiError as error:
                self.reply(error.code, {"ok": False, "error_code": error.code, "description": error.description})

    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8081)
    parser.add_argument("--token", required=True)
    arguments = parser.parse_args()
    serve(arguments.port, arguments.token)
