#!/usr/bin/env python3
"""Stand-in for the app's API server (not available here), Python 3 standard library only.

Serves the endpoints that AppRepository.kt calls (/?ct=…&ac=…, form posts or GET, answering
{"code":…, "message":…, "data":…}, code 1 = success) over the data in seed.json, kept in memory.
Signed calls are checked as HttpSignUtils signs them. Any other path serves a file from FILES_DIR,
honouring Range. Usage: server.py PORT [FILES_DIR]; PORT 0 takes a free one. Prints its address.
"""
import hashlib
import json
import os
import sys
import time
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qsl

KEY1, KEY2 = "YOUR_SIGN_KEY_1", "YOUR_SIGN_KEY_2"
PAGE = 3
DB = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8"))
DB.update(favourites=[], gift_taken=[], orders=[], installs=[], verified=[])
FILES = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else None


class Fail(Exception):
    pass


def signed(p, key, *names):
    text = "".join(p.get(n, "") for n in names) + p.get("t", "") + key
    if p.get("sign") != hashlib.md5(text.encode()).hexdigest():
        raise Fail("签名错误")


def user(p):
    found = [u for u in DB["users"] if u["uid"] and u["uid"] == p.get("uid")]
    if not found:
        raise Fail("请先登录")
    return found[0]


def signed_user(p):
    u = user(p)
    signed(p, KEY1, "uid")
    return u


def rows_of(table, u, keep=lambda x: True):
    return [x for x in DB[table] if x["uid"] == u["uid"] and keep(x)]


def page(items, p, size=PAGE):
    start = (max(int(p.get("p") or 1), 1) - 1) * size
    return items[start:start + size]


def one(items, key, value, msg):
    for item in items:
        if item[key] == value:
            return item
    raise Fail(msg)


def login(p):
    signed(p, KEY2, "user_name", "passwd")
    for u in DB["users"]:
        if u["user_name"] == p.get("user_name") and u["passwd"] and u["passwd"] == p.get("passwd"):
            return u["uid"]
    raise Fail("账号或密码错误")


def one_key(p):
    signed(p, KEY2, "token")
    phone = DB["onekey_tokens"].get(p.get("token"))
    if not phone:
        raise Fail("一键登录失败，请使用其他方式登录")
    for u in DB["users"]:
        if u["phone"] == phone:
            return u["uid"]
    uid = str(1001 + len(DB["users"]))
    DB["users"].append({"uid": uid, "user_name": phone, "passwd": "", "phone": phone, "nickname": "用户" + phone[-4:], "score": 0})
    return uid


def info(u):
    return {k: u[k] for k in ("uid", "nickname", "phone")}


def mine(u):
    return {"score": u["score"], "collect": sum(f[0] == u["uid"] for f in DB["favourites"])}


def ranking(p):
    games = [g for g in DB["games"] if p.get("type") in ("", "0", None, g["type"])]
    return page(sorted(games, key=lambda g: g["time" if p.get("t") == "2" else "hot"], reverse=True), p)


def collect(p, add):
    u = signed_user(p)
    one(DB["games"], "id", p.get("id"), "游戏不存在")
    fav = [u["uid"], p.get("id"), p.get("type")]
    if (fav in DB["favourites"]) == add:
        raise Fail("已收藏" if add else "未收藏")
    (DB["favourites"].append if add else DB["favourites"].remove)(fav)


def trade_buy(p):
    u = signed_user(p)
    goods = one(DB["trade_goods"], "id", p.get("goods_id"), "商品不存在")
    if goods["type"] != p.get("type") or goods["price"] != p.get("money"):
        raise Fail("订单信息有误")
    order = {"id": str(len(DB["trades"]) + 1), "uid": u["uid"], "type": goods["type"], "goods_id": goods["id"], "money": goods["price"], "status": "unpaid"}
    DB["trades"].append(order)
    return order


def get_gift(p):
    u = signed_user(p)
    gift = one(DB["gifts"], "id", p.get("id"), "礼包不存在")
    if [u["uid"], gift["id"]] in DB["gift_taken"]:
        raise Fail("已领取过该礼包")
    if gift["stock"] <= 0:
        raise Fail("礼包已领完")
    gift["stock"] -= 1
    DB["gift_taken"].append([u["uid"], gift["id"]])
    return {"code": "GIFT-%s-%s" % (gift["id"], u["uid"])}


def mall_buy(p):
    u = signed_user(p)
    item = one(DB["mall"], "id", p.get("id"), "商品不存在")
    one(rows_of("addresses", u), "id", p.get("address_id"), "收货地址不存在")
    num = int(p.get("num") or 0)
    if num <= 0 or num > item["stock"]:
        raise Fail("库存不足")
    if u["score"] < item["price"] * num:
        raise Fail("积分不足")
    item["stock"] -= num
    u["score"] -= item["price"] * num
    DB["orders"].append([u["uid"], item["id"], num, p.get("address_id")])
    return str(len(DB["orders"]))


def edit_passwd(p):
    u = signed_user(p)
    if u["passwd"] != p.get("oldpasswd"):
        raise Fail("原密码错误")
    set_passwd(u, p)


def set_passwd(u, p):
    if not p.get("passwd") or p.get("passwd") != p.get("repasswd"):
        raise Fail("两次输入的密码不一致")
    u["passwd"] = p["passwd"]


def first_passwd(p):
    u = user(p)
    if u["passwd"]:
        raise Fail("已设置过密码")
    set_passwd(u, p)


def sms(p):
    s = one(DB["sms"], "sessionid", p.get("sessionid"), "验证码已失效")
    if s["phone"] != p.get("phone") or s["code"] != p.get("code"):
        raise Fail("验证码错误")
    return s


def verify_code(p):
    DB["verified"].append(sms(p)["sessionid"])


def bind_phone(p):
    u = signed_user(p)
    if sms(p)["sessionid"] not in DB["verified"]:
        raise Fail("请先验证手机号")
    if any(o["phone"] == p["phone"] for o in DB["users"]):
        raise Fail("该手机号已绑定")
    u["phone"] = p["phone"]
    return info(u)


def install_finish(p):
    if not p.get("device_id"):
        raise Fail("设备ID为空")
    if p["device_id"] not in DB["installs"]:
        DB["installs"].append(p["device_id"])


ROUTES = {
    "app/login": login,
    "user/yjdl": one_key,
    "user/getUserInfo": lambda p: info(user(p)),
    "user/myInfo": lambda p: mine(user(p)),
    "app/fenlei": lambda p: DB["classify"],
    "app/fenlei_game": lambda p: page([g for g in DB["games"] if g["type"] == p.get("type")], p),
    "app/paihang": ranking,
    "app/hot_so": lambda p: [{"keyword": k} for k in DB["hot_search"]],
    "app/search_info": lambda p: [g for g in DB["games"] if p.get("keyword") and p["keyword"] in g["name"]],
    "app/game_info": lambda p: one(DB["games"], "id", p.get("id"), "游戏不存在"),
    "app/shoucang_add": lambda p: collect(p, True),
    "app/shoucang_del": lambda p: collect(p, False),
    "app/trade_my": lambda p: page(rows_of("trades", signed_user(p), lambda t: p.get("type") in ("0", t["type"])), p),
    "app/trade_buy": trade_buy,
    "app/choujiang_log": lambda p: page(rows_of("lottery", user(p)), p, int(p.get("limit") or PAGE)),
    "app/get_lb": get_gift,
    "app/mall_info": lambda p: one(DB["mall"], "id", p.get("id"), "商品不存在"),
    "app/mall_buy": mall_buy,
    "app/app_friend": lambda p: {"invite_code": "INV" + signed_user(p)["uid"], "invited": 0},
    "app/my_address": lambda p: rows_of("addresses", signed_user(p)),
    "app/install_finish": install_finish,
    "app/isupdate": lambda p: DB["update"] if DB["update"]["versionCode"] > int(p.get("versionCode") or 0) else None,
    "app/edit_passwd": edit_passwd,
    "user/setPwd": first_passwd,
    "app/verifyCode": verify_code,
    "app/bind_phone": bind_phone,
}
MESSAGES = {"app/trade_buy": "下单成功，订单待支付", "app/isupdate": "检测完成"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def handle_any(self):
        url = urlsplit(self.path)
        p = dict(parse_qsl(url.query))
        if self.command == "POST":
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
            p.update(parse_qsl(body, keep_blank_values=True))
        route = ROUTES.get("%s/%s" % (p.get("ct"), p.get("ac")))
        if url.path != "/" or route is None:
            return self.send_file(url.path)
        try:
            reply = {"code": 1, "message": MESSAGES.get("%s/%s" % (p["ct"], p["ac"]), "成功"), "data": route(p)}
        except Fail as e:
            reply = {"code": 0, "message": str(e), "data": None}
        self.send(200, json.dumps(reply, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send_file(self, path):
        name = os.path.abspath(os.path.join(FILES or "/nonexistent", path.lstrip("/")))
        if not FILES or not name.startswith(FILES + os.sep) or not os.path.isfile(name):
            return self.send(404, b"not found", "text/plain")
        data = open(name, "rb").read()
        start = int(self.headers.get("Range", "bytes=0-")[6:].split("-")[0] or 0)
        if start >= len(data) > 0:
            return self.send(416, b"", "text/plain")
        self.send(206 if start else 200, data[start:], "application/octet-stream",
                  {"Content-Range": "bytes %d-%d/%d" % (start, len(data) - 1, len(data))} if start else {})

    def send(self, status, body, kind, headers=None):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
