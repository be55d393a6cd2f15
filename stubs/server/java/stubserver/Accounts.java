// Part of the stand-in for the app's content server (stubs/server); see StubServer.java.
package stubserver;

import static stubserver.StubServer.BOX_FULL;
import static stubserver.StubServer.EXISTS;
import static stubserver.StubServer.FAIL;
import static stubserver.StubServer.FORMAT;
import static stubserver.StubServer.NO_PHONE;
import static stubserver.StubServer.OK;
import static stubserver.StubServer.code;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.slice;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Users, sessions, SMS codes, profile changes, favourites, likes, boxes and payment. */
final class Accounts {
    static final int MAX_BOXES = 20, MAX_BOX_SONGS = 100;
    private static final long SMS_TTL_MS = 5 * 60 * 1000;

    static final class User {
        final int uid;
        volatile String username, phone, password, email, nickname, status, fans;
        volatile byte[] avatar;
        volatile int avatarVersion;
        /** Newest last; lists are answered newest first. */
        final Set<String> favSongs = set(), favAlbums = set(), favSingers = set(), favBoxes = set(), likes = set();
        final Map<String, String> favBoxTime = new ConcurrentHashMap<>();

        User(int uid) {
            this.uid = uid;
        }

        private static Set<String> set() {
            return Collections.synchronizedSet(new LinkedHashSet<>());
        }

        String avatar() {
            return avatar == null ? Catalogue.pic("avatar", uid)
                    : "https://accounts.example/avatar/" + uid + ".jpg?v=" + avatarVersion;
        }
    }

    private final Catalogue cat;
    final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> ptokens = new ConcurrentHashMap<>();
    /** phone -> {code, send_type, expiry millis} */
    private final Map<String, String[]> sms = new ConcurrentHashMap<>();
    final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    Accounts(Catalogue cat, List<Map<String, String>> rows) {
        this.cat = cat;
        for (Map<String, String> r : rows) {
            User u = new User(Integer.parseInt(r.get("uid")));
            u.username = r.get("username");
            u.phone = r.get("phone");
            u.password = r.get("password");
            u.email = r.get("email");
            u.nickname = r.get("nickname");
            u.status = r.get("status");
            u.fans = r.get("fans");
            users.put(u.uid, u);
        }
    }

    User session(String bduss) {
        return bduss == null || bduss.isEmpty() ? null : sessions.get(bduss);
    }

    String smsCode(String phone) {
        String[] c = sms.get(phone);
        return c == null ? null : c[0];
    }

    private User find(String account) {
        for (User u : users.values()) {
            if (!account.isEmpty() && (account.equalsIgnoreCase(u.username) || account.equals(u.phone)
                    || account.equalsIgnoreCase(u.email))) {
                return u;
            }
        }
        return null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static boolean isPhone(String p) {
        return p.matches("1\\d{10}");
    }

    /** Checks and uses up an SMS code sent to phone for the given purpose. */
    private boolean takeCode(String phone, String type, String code) {
        String[] c = sms.get(phone);
        boolean ok = c != null && c[0].equals(code) && c[1].equals(type) && Long.parseLong(c[2]) > System.currentTimeMillis();
        if (ok) {
            sms.remove(phone);
        }
        return ok;
    }

    private Map<String, Object> loginReply(User u) {
        String bduss = hex(24), ptoken = hex(16);
        sessions.put(bduss, u);
        ptokens.put(bduss, ptoken);
        return obj("mErrNo", "0", "mNeedVcode", "0", "mVcodeStr", "", "mWeakpass", "0", "mUid", String.valueOf(u.uid),
                "mUname", u.username, "mEmail", u.email, "mBduss", bduss, "mPtoken", ptoken, "mStoken", hex(16));
    }

    private static Map<String, Object> loginError(String errNo, String msg) {
        return obj("mErrNo", errNo, "mErrMsg", msg);
    }

    /** The login password arrives as Base64 of its bytes (LoginHelper); plain text is taken too. */
    private static boolean passwordMatches(User u, String sent) {
        if (u.password.equals(sent)) {
            return true;
        }
        try {
            return u.password.equals(new String(Base64.getMimeDecoder().decode(sent), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    void register(Map<String, Function<StubServer.Req, Object>> r) {
        r.put("/user/login", q -> {
            User u = find(q.p("username"));
            if (q.p("username").isEmpty() || q.p("password").isEmpty()) {
                return loginError("1", "account or password missing");
            } else if (u == null) {
                return loginError("2", "no such account");
            } else if (!passwordMatches(u, q.p("password"))) {
                return loginError("4", "wrong password");
            }
            return "forbidden".equals(u.status) ? loginError("16", "account disabled") : loginReply(u);
        });
        r.put("/user/loginphone", q -> {
            String phone = q.p("username");
            User u = find(phone);
            if (!isPhone(phone) || q.p("password").isEmpty()) {
                return loginError("1", "phone or code missing");
            } else if (u == null || !phone.equals(u.phone)) {
                return loginError("2", "phone not registered");
            } else if (!takeCode(phone, "login", q.p("password"))) {
                return loginError("4", "wrong or expired SMS code");
            }
            return "forbidden".equals(u.status) ? loginError("16", "account disabled") : loginReply(u);
        });
        r.put("/user/logout", q -> {
            String bduss = q.p("bduss");
            if (session(bduss) == null) {
                return loginError("1", "not logged in");
            } else if (!q.p("ptoken").isEmpty() && !q.p("ptoken").equals(ptokens.get(bduss))) {
                return loginError("3", "ptoken invalid");
            }
            User u = sessions.remove(bduss);
            ptokens.remove(bduss);
            return obj("mErrNo", "0", "mUid", String.valueOf(u.uid), "mUname", u.username, "mBduss", "");
        });
        r.put("/user/reg", q -> {
            String pw = q.p("password");
            try {
                pw = new String(Base64.getMimeDecoder().decode(pw), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // taken as plain text
            }
            return reg(q.p("username"), pw);
        });
        r.put("/user/activate", q -> {
            User u = session(q.p("bduss"));
            if (u == null || q.p("unick").isEmpty()) {
                return obj("mErrNo", FAIL);
            } else if (q.p("unick").length() > 12) {
                return obj("mErrNo", "22006");
            }
            u.nickname = q.p("unick");
            return obj("mErrNo", OK);
        });
        r.put("/user/sendcode", this::sendCode);
        r.put("/user/username", q -> {
            String name = q.p("username");
            if (q.user == null) {
                return code(FAIL);
            } else if (!name.matches("[\\w\\p{IsHan}]{2,14}")) {
                return code(FORMAT);
            } else if (find(name) != null && find(name) != q.user) {
                return code(EXISTS);
            }
            q.user.username = name;
            return code(OK);
        });
        r.put("/user/password", q -> {
            if (q.user == null || !q.user.password.equals(q.p("oldpassword"))) {
                return code(FAIL);
            }
            return setPassword(q.user, q.p("newpassword"));
        });
        r.put("/user/passwordphone", q -> {
            if (q.user == null || q.user.phone.isEmpty() || !takeCode(q.user.phone, "resetpw", q.p("code"))) {
                return code(FAIL);
            }
            return setPassword(q.user, q.p("newpassword"));
        });
        r.put("/user/email", q -> {
            String email = q.p("email");
            if (q.user == null || !q.user.password.equals(q.p("password"))) {
                return code(FAIL);
            } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return code(FORMAT);
            } else if (find(email) != null && find(email) != q.user) {
                return code(EXISTS);
            }
            q.user.email = email;
            return code(OK);
        });
        r.put("/user/phone", q -> {
            String phone = q.p("phone");
            if (q.user == null) {
                return code(FAIL);
            } else if (!isPhone(phone)) {
                return code(FORMAT);
            } else if (find(phone) != null && find(phone) != q.user) {
                return code(EXISTS);
            } else if (!takeCode(phone, "register", q.p("password"))) {
                return code(FAIL);
            }
            q.user.phone = phone;
            return code(OK);
        });
        Function<StubServer.Req, Object> wechat = q -> obj("mErrNo", "16", "mResponseNo", 307,
                "mErrMsg", "sign-in through WeChat is not available on this server");
        r.put("/user/wechatlogin", wechat);
        r.put("/user/wechatreg", wechat);
        r.put("/user/wechatbind", wechat);
        r.put("/profile/baseInfo", q -> {
            User u = q.user;
            if (u == null) {
                return code(FAIL);
            }
            return obj("mErrorCode", OK, "mUid", String.valueOf(u.uid), "mUserName", u.username,
                    "mAvatarBig", u.avatar(), "mArtistNum", u.favSingers.size(), "mEmail", u.email,
                    "mNickName", u.nickname, "mPhone", u.phone, "mFansNum", Integer.parseInt(u.fans),
                    "mBoxNum", ownBoxes(u).size(), "mBindWechat", u.username.startsWith("wx_"));
        });
        r.put("/profile/feedback", q -> {
            if (q.p("content").isEmpty()) {
                return code(FAIL);
            }
            String entry = now() + " uid=" + (q.user == null ? "-" : q.user.uid) + " name=" + q.p("name")
                    + " email=" + q.p("email") + " content=" + q.p("content");
            feedback.add(entry);
            System.out.println("[stub] feedback: " + entry);
            return code(OK);
        });
        r.put("/api/avatar", q -> {
            byte[] img = q.files.get("avatar");
            if (q.user == null || img == null || img.length == 0) {
                return code(FAIL);
            }
            q.user.avatar = img;
            q.user.avatarVersion++;
            return obj("mErrorCode", OK, "mAvatarBig", q.user.avatar());
        });
        r.put("/api/box", q -> {
            Catalogue.Box b = cat.boxes.get(q.i("boxid", -1));
            if (q.user == null || b == null || b.owner != q.user.uid) {
                return code(FAIL);
            } else if (q.p("name").isEmpty() || q.p("name").length() > 40) {
                return code(FORMAT);
            }
            b.name = q.p("name");
            b.intro = q.p("intro");
            b.pub = !"0".equals(q.p("status"));
            byte[] cover = q.files.get("cover");
            if (cover != null && cover.length > 0) {
                b.cover = cover;
                b.coverVersion++;
            }
            return code(OK);
        });
        registerBoxes(r);
        registerFavourites(r);
        r.put("/wxPay/", q -> {
            int fee = q.i("total_fee", 0);
            if (q.p("out_trade_no").isEmpty() || fee <= 0) {
                return obj("mErrorCode", FORMAT, "paid", false, "message", "out_trade_no and a positive total_fee are required");
            }
            return obj("mErrorCode", FAIL, "paid", false, "tradeState", "NOTPAY", "outTradeNo", q.p("out_trade_no"),
                    "totalFee", fee, "message", "payment is not available on this server; the order stays unpaid");
        });
    }

    /** Registers an account: a LoginResponse-shaped reply, mErrNo as LoginConstants maps it. */
    Map<String, Object> reg(String name, String pw) {
        String err = name.isEmpty() ? "10" : name.length() > 14 ? "11" : !name.matches("[\\w\\p{IsHan}]+") ? "12"
                : find(name) != null ? "14" : pw.isEmpty() ? "20" : pw.length() < 6 || pw.length() > 14 ? "21" : null;
        return err != null ? loginError(err, "registration refused") : loginReply(newUser(name, pw, ""));
    }

    private User newUser(String name, String password, String phone) {
        synchronized (users) {
            User u = new User(users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1);
            u.username = name;
            u.password = password;
            u.phone = phone;
            u.email = "";
            u.nickname = name;
            u.status = "ok";
            u.fans = "0";
            users.put(u.uid, u);
            return u;
        }
    }

    private static Object setPassword(User u, String pw) {
        if (pw.length() < 6 || pw.length() > 14) {
            return code(FORMAT);
        }
        u.password = pw;
        return code(OK);
    }

    private Object sendCode(StubServer.Req q) {
        String phone = q.p("phone"), type = q.p("send_type");
        User owner = find(phone);
        if (!isPhone(phone)) {
            return code(FORMAT);
        } else if (("login".equals(type) || "resetpw".equals(type)) && owner == null) {
            return code(NO_PHONE);
        } else if ("register".equals(type) && owner != null) {
            return code(EXISTS);
        } else if (!List.of("login", "resetpw", "register").contains(type)) {
            return code(StubServer.SEND_FAILED);
        }
        String c = String.format("%06d", random.nextInt(1_000_000));
        sms.put(phone, new String[]{c, type, String.valueOf(System.currentTimeMillis() + SMS_TTL_MS)});
        System.out.println("[stub] SMS to " + phone + ": your " + type + " code is " + c);
        return code(OK);
    }

    // ---- boxes ---------------------------------------------------------------------------------

    List<Catalogue.Box> ownBoxes(User u) {
        List<Catalogue.Box> out = new ArrayList<>();
        synchronized (cat.boxes) {
            for (Catalogue.Box b : cat.boxes.values()) {
                if (b.owner == u.uid) {
                    out.add(b);
                }
            }
        }
        Collections.reverse(out);
        return out;
    }

    private Catalogue.Box box(StubServer.Req q) {
        return cat.boxes.get(q.i("boxid", q.i("id", -1)));
    }

    private void registerBoxes(Map<String, Function<StubServer.Req, Object>> r) {
        r.put("/box/userbox", q -> {
            if (q.user == null) {
                return obj("mErrorCode", FAIL, "mItems", List.of());
            }
            List<Catalogue.Box> own = ownBoxes(q.user);
            int offset = Math.max(0, q.i("offset", 0));
            List<Object> items = new ArrayList<>();
            for (Catalogue.Box b : slice(own, offset, q.i("limit", own.size()))) {
                items.add(cat.boxItem(b, true));
            }
            return Catalogue.page(items, own.size(), offset);
        });
        r.put("/box/userboxinfo", q -> {
            Catalogue.Box b = box(q);
            if (b == null || !b.pub && (q.user == null || q.user.uid != b.owner)) {
                return code(FAIL);
            }
            Map<String, Object> m = cat.boxItem(b, true);
            m.put("mErrorCode", OK);
            return m;
        });
        r.put("/box/asalbum", q -> {
            Catalogue.Box b = "0".equals(q.p("id")) ? cat.boxOfDay() : box(q);
            if (b == null || !b.pub && (q.user == null || q.user.uid != b.owner)) {
                return code(FAIL);
            }
            b.hits++;
            List<Object> items = new ArrayList<>();
            int order = 0;
            for (String id : new ArrayList<>(b.songs)) {
                Map<String, Object> m = cat.songItem(cat.songs.get(id));
                m.put("mSongOrder", String.valueOf(++order));
                items.add(m);
            }
            int offset = Math.max(0, q.i("offset", 0));
            User owner = users.get(b.owner);
            Map<String, Object> m = Catalogue.page(slice(items, offset, Math.max(1, q.i("limit", items.size()))),
                    items.size(), offset);
            m.putAll(obj("mAlbumId", String.valueOf(b.id), "mTitle", b.name, "mHits", String.valueOf(b.hits),
                    "mArtistTingUid", String.valueOf(b.owner), "mIsPublic", b.pub,
                    "mAuthor", owner == null ? "编辑推荐" : owner.nickname, "mInfo", b.intro, "mPicBig", b.cover(),
                    "mAuthorCover", owner == null ? Catalogue.pic("avatar", 0) : owner.avatar(),
                    "mSongsTotal", String.valueOf(items.size()),
                    "mFavStatus", q.user != null && q.user.favBoxes.contains(String.valueOf(b.id)), "mFavs", b.favs.get()));
            return m;
        });
        r.put("/box/delbox", q -> deleteBox(q.user, box(q)));
        r.put("/box/boxm", this::boxSongs);
        r.put("/box/songlist", q -> {
            Catalogue.Box b = box(q);
            if (q.user == null || b == null) {
                return code(FAIL);
            } else if ("del".equals(q.p("action"))) {
                // Own box: delete it; someone else's: drop it from the favourites.
                return b.owner == q.user.uid ? deleteBox(q.user, b) : favToggle(q.user.favBoxes, String.valueOf(b.id), true, b);
            }
            List<Object> list = new ArrayList<>();
            for (String id : new ArrayList<>(b.songs)) {
                list.add(cat.songModel(cat.songs.get(id)));
            }
            return obj("mErrorCode", OK, "mItems", list);
        });
    }

    private Object deleteBox(User u, Catalogue.Box b) {
        if (u == null || b == null || b.owner != u.uid) {
            return code(FAIL);
        }
        cat.boxes.remove(b.id);
        for (User other : users.values()) {
            other.favBoxes.remove(String.valueOf(b.id));
        }
        return code(OK);
    }

    /** /box/boxm: create a box (name), add songs (boxId, songIds) or remove them (action=cancel). */
    private Object boxSongs(StubServer.Req q) {
        User u = q.user;
        List<String> ids = new ArrayList<>();
        for (String id : q.ids("songIds")) {
            if (cat.songs.containsKey(id)) {
                ids.add(id);
            }
        }
        if (u == null) {
            return code(FAIL);
        }
        Catalogue.Box b;
        if (q.p("boxId").isEmpty()) {
            String name = q.p("name");
            if (name.isEmpty() || name.length() > 40) {
                return code(FORMAT);
            }
            List<Catalogue.Box> own = ownBoxes(u);
            for (Catalogue.Box o : own) {
                if (o.name.equals(name)) {
                    return code(EXISTS);
                }
            }
            if (own.size() >= MAX_BOXES || ids.size() > MAX_BOX_SONGS) {
                return code(BOX_FULL);
            }
            b = new Catalogue.Box(cat.nextBoxId.getAndIncrement(), u.uid, name);
            b.intro = "";
            b.type = "";
            b.pub = true;
            b.addTime = now();
            b.songs.addAll(ids);
            cat.boxes.put(b.id, b);
            return obj("mErrorCode", OK, "boxId", b.id);
        }
        b = cat.boxes.get(q.i("boxId", -1));
        if (b == null || b.owner != u.uid || ids.isEmpty()) {
            return code(FAIL);
        }
        synchronized (b.songs) {
            if ("cancel".equals(q.p("action"))) {
                return code(b.songs.removeAll(ids) ? OK : FAIL);
            }
            ids.removeAll(b.songs);
            if (ids.isEmpty()) {
                return code(EXISTS);
            } else if (b.songs.size() + ids.size() > MAX_BOX_SONGS) {
                return code(BOX_FULL);
            }
            b.songs.addAll(ids);
        }
        return obj("mErrorCode", OK, "songNum", b.songs.size());
    }

    // ---- favourites and likes --------------------------------------------------------------------

    private Object favToggle(Set<String> set, String id, boolean cancel, Catalogue.Box box) {
        if (cancel) {
            if (set.remove(id) && box != null) {
                box.favs.decrementAndGet();
            }
        } else if (set.add(id) && box != null) {
            box.favs.incrementAndGet();
        }
        return code(OK);
    }

    /** Page of a favourites set, newest first; page numbers start at 1. */
    private static List<String> pageOf(Set<String> set, StubServer.Req q) {
        List<String> all;
        synchronized (set) {
            all = new ArrayList<>(set);
        }
        Collections.reverse(all);
        if (q.p("page").isEmpty() && q.p("limit").isEmpty()) {
            return all;
        }
        int limit = Math.max(1, q.i("limit", 20));
        return slice(all, (Math.max(1, q.i("page", 1)) - 1) * limit, limit);
    }

    private void registerFavourites(Map<String, Function<StubServer.Req, Object>> r) {
        String[][] kinds = {{"song", "songs", "songId"}, {"album", "albums", "albumId"},
                {"artist", "artists", "artistId"}, {"box", "boxes", "boxId"}};
        for (String[] k : kinds) {
            r.put("/fav/" + k[0], q -> {
                String id = q.p(k[2]);
                Catalogue.Box box = "box".equals(k[0]) ? cat.boxes.get(q.i(k[2], -1)) : null;
                boolean known = "song".equals(k[0]) ? cat.songs.containsKey(id) : "album".equals(k[0])
                        ? cat.albums.containsKey(id) : "artist".equals(k[0]) ? cat.singers.containsKey(id)
                        : box != null && q.user != null && (box.pub || box.owner == q.user.uid);
                if (q.user == null || !known) {
                    return code(FAIL);
                }
                if ("box".equals(k[0])) {
                    q.user.favBoxTime.putIfAbsent(id, now());
                }
                return favToggle(favSet(q.user, k[0]), id, "cancel".equals(q.p("action")), box);
            });
            r.put("/fav/" + k[1], q -> {
                if (q.user == null) {
                    return obj("mErrorCode", FAIL, "mItems", List.of());
                }
                Set<String> set = favSet(q.user, k[0]);
                List<Object> items = new ArrayList<>();
                for (String id : pageOf(set, q)) {
                    Object item = favItem(q.user, k[0], id);
                    if (item != null) {
                        items.add(item);
                    }
                }
                return obj("mErrorCode", OK, "mTotalCount", set.size(), "mItems", items);
            });
        }
        r.put("/show/song", q -> {
            if (q.user == null || !cat.songs.containsKey(q.p("songId"))) {
                return code(FAIL);
            }
            return favToggle(q.user.likes, q.p("songId"), "cancel".equals(q.p("action")), null);
        });
        r.put("/show/songs", q -> {
            if (q.user == null) {
                return obj("mErrorCode", FAIL, "mItems", List.of());
            }
            List<Object> items = new ArrayList<>();
            for (String id : pageOf(q.user.likes, q)) {
                items.add(favItem(q.user, "song", id));
            }
            return obj("mErrorCode", OK, "mTotalCount", q.user.likes.size(), "mItems", items);
        });
    }

    private static Set<String> favSet(User u, String kind) {
        switch (kind) {
            case "song": return u.favSongs;
            case "album": return u.favAlbums;
            case "artist": return u.favSingers;
            default: return u.favBoxes;
        }
    }

    private Object favItem(User u, String kind, String id) {
        switch (kind) {
            case "song": {
                Map<String, Object> m = cat.songItem(cat.songs.get(id));
                m.put("mArtist", m.get("mAuthor"));
                m.put("mBigThumbnail", m.get("mPicBig"));
                return m;
            }
            case "album": {
                Map<String, String> a = cat.albums.get(id), s = cat.singers.get(a.get("singer"));
                return obj("mAlbumId", id, "mAlbum", a.get("title"), "mArtistUid", s.get("id"), "mArtist", s.get("name"),
                        "mBigThumbnail", Catalogue.pic("album", id));
            }
            case "artist": {
                Map<String, String> s = cat.singers.get(id);
                return obj("mArtistId", id, "mArtist", s.get("name"), "mBigThumbnail", Catalogue.pic("singer", id),
                        "mInfo", s.get("detail"), "mAlbumTotal", cat.albumsOf(id).size());
            }
            default: {
                Catalogue.Box b = cat.boxes.get(Integer.parseInt(id));
                if (b == null) {
                    return null;
                }
                Map<String, Object> m = cat.boxItem(b, false);
                m.put("addTime", u.favBoxTime.getOrDefault(id, b.addTime));
                return m;
            }
        }
    }
}
