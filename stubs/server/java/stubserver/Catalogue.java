// Part of the stand-in for the app's content server (stubs/server); see StubServer.java.
package stubserver;

import static stubserver.StubServer.FAIL;
import static stubserver.StubServer.OK;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.slice;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** The read-only catalogue (singers, albums, songs, videos, sheets, radio, banners, columns,
 *  filters) and the boxes, which users can add to; answers the catalogue paths. */
final class Catalogue {
    static final String ASSETS = "https://assets.example";
    private static final String[] KINDS = {"album", "song", "artist", "box", "tab", "video"};

    final Map<String, String> config = new LinkedHashMap<>();
    final Map<String, Map<String, String>> singers, albums, songs, videos, sheets, channels;
    final List<Map<String, String>> banners, columns, filters;
    final Map<Integer, Box> boxes = Collections.synchronizedMap(new LinkedHashMap<>());
    final AtomicInteger nextBoxId = new AtomicInteger(100);

    /** A box (playlist): editorial when owner is 0, else a user's. */
    static final class Box {
        final int id;
        final int owner;
        volatile String name, intro, type, addTime;
        volatile boolean pub;
        volatile int hits;
        volatile byte[] cover;
        volatile int coverVersion;
        final AtomicInteger favs = new AtomicInteger();
        final List<String> songs = Collections.synchronizedList(new ArrayList<>());

        Box(int id, int owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }

        String cover() {
            return cover == null ? ASSETS + "/img/box/" + id + ".png"
                    : "https://accounts.example/cover/" + id + ".jpg?v=" + coverVersion;
        }
    }

    Catalogue(Map<String, List<Map<String, String>>> data) {
        for (Map<String, String> r : data.get("config")) {
            config.put(r.get("key"), r.get("value"));
        }
        singers = byId(data.get("singers"));
        albums = byId(data.get("albums"));
        songs = byId(data.get("songs"));
        videos = byId(data.get("videos"));
        sheets = byId(data.get("sheets"));
        channels = byId(data.get("channels"));
        banners = data.get("banners");
        columns = data.get("columns");
        filters = data.get("filters");
        for (Map<String, String> r : data.get("boxes")) {
            Box b = new Box(Integer.parseInt(r.get("id")), Integer.parseInt(r.get("owner")), r.get("name"));
            b.intro = r.get("intro");
            b.type = r.get("type");
            b.pub = "1".equals(r.get("public"));
            b.hits = Integer.parseInt(r.get("hits"));
            b.addTime = "2024-01-0" + (b.id % 9 + 1) + " 08:00:00";
            b.songs.addAll(split(r.get("songs")));
            boxes.put(b.id, b);
        }
    }

    private static Map<String, Map<String, String>> byId(List<Map<String, String>> rows) {
        Map<String, Map<String, String>> m = new LinkedHashMap<>();
        for (Map<String, String> r : rows) {
            m.put(r.get("id"), r);
        }
        return m;
    }

    static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    static String pic(String kind, Object id) {
        return ASSETS + "/img/" + kind + "/" + id + ".png";
    }

    static int num(Map<String, String> row, String key) {
        return Integer.parseInt(row.get(key));
    }

    // ---- item shapes (key names as the app's parsers read them) ------------------------------

    Map<String, Object> songItem(Map<String, String> s) {
        Map<String, String> a = albums.get(s.get("album")), r = singers.get(s.get("singer"));
        return obj("mSongId", num(s, "id"), "mTitle", s.get("title"), "mAlias", s.get("alias"),
                "mAuthor", r.get("name"), "mAuthorId", r.get("id"), "mAlbum", a.get("title"),
                "mAlbumTitle", a.get("title"), "mAlbumId", num(a, "id"), "mPicBig", pic("album", a.get("id")),
                "mPicSmall", pic("album", a.get("id")), "mHits", s.get("hits"), "mSongVideoId", s.get("video"),
                "mFeat", "");
    }

    Map<String, Object> albumItem(Map<String, String> a) {
        Map<String, String> r = singers.get(a.get("singer"));
        return obj("mAlbumId", num(a, "id"), "mTitle", a.get("title"), "mAuthor", r.get("name"),
                "mArtistId", num(r, "id"), "mArtistTingUid", r.get("id"), "mPicSmall", pic("album", a.get("id")),
                "mPicBig", pic("album", a.get("id")), "mSongsTotal", songsOf("album", a.get("id")).size(),
                "mIssue", a.get("date"));
    }

    Map<String, Object> singerItem(Map<String, String> r) {
        String id = r.get("id");
        return obj("mTingUid", num(r, "id"), "mArtistId", num(r, "id"), "mName", r.get("name"),
                "mAvatarSmall", pic("singer", id), "mAvatarMiddle", pic("singer", id),
                "mAlbumTotal", albumsOf(id).size(), "mAlbumsTotal", albumsOf(id).size(),
                "mSongsTotal", songsOf("singer", id).size(), "mVideosTotal", videosOf(id).size());
    }

    Map<String, Object> videoItem(Map<String, String> v) {
        String author = singers.get(v.get("singer")).get("name"), cover = pic("video", v.get("id"));
        Map<String, Object> m = obj("mVideoId", num(v, "id"), "videoId", num(v, "id"), "mTitle", v.get("title"),
                "videoName", v.get("title"), "mAuthor", author, "artistName", author, "mPicBig", cover,
                "videoCover", cover, "mVideoHits", v.get("hits"), "videoHits", v.get("hits"),
                "mDuration", v.get("duration"), "duration", v.get("duration"));
        if (!v.get("course").isEmpty()) {
            m.put("courseId", v.get("course"));
        }
        return m;
    }

    Map<String, Object> sheetItem(Map<String, String> t) {
        return obj("mTabId", num(t, "id"), "mTabName", t.get("name"), "mTitle", t.get("name"),
                "mTags", t.get("tags"), "mSongbook", t.get("songbook"),
                "mArtistName", singers.get(t.get("singer")).get("name"));
    }

    /** BoxModel (Gson) plus addTime; songList only when asked for. */
    Map<String, Object> boxItem(Box b, boolean withSongs) {
        Map<String, Object> m = obj("boxId", b.id, "boxName", b.name, "boxCover", b.cover(), "boxIntro", b.intro,
                "songNum", b.songs.size(), "boxHits", String.valueOf(b.hits), "boxStatus", b.pub,
                "addTime", b.addTime);
        if (withSongs) {
            List<Object> list = new ArrayList<>();
            for (String id : new ArrayList<>(b.songs)) {
                list.add(songModel(songs.get(id)));
            }
            m.put("songList", list);
        }
        return m;
    }

    /** model.SongModel field names (Gson). */
    Map<String, Object> songModel(Map<String, String> s) {
        Map<String, String> a = albums.get(s.get("album")), r = singers.get(s.get("singer"));
        return obj("songId", num(s, "id"), "songName", s.get("title"), "artistId", num(r, "id"),
                "artistName", r.get("name"), "artistCover", pic("singer", r.get("id")), "singer", r.get("name"),
                "albumId", num(a, "id"), "albumName", a.get("title"), "albumCover", pic("album", a.get("id")),
                "issueDate", a.get("date"));
    }

    List<Map<String, String>> songsOf(String field, String id) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> s : songs.values()) {
            if (s.get(field).equals(id)) {
                out.add(s);
            }
        }
        return out;
    }

    List<Map<String, String>> albumsOf(String singer) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> a : albums.values()) {
            if (a.get("singer").equals(singer)) {
                out.add(a);
            }
        }
        return out;
    }

    List<Map<String, String>> videosOf(String singer) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> v : videos.values()) {
            if (v.get("singer").equals(singer)) {
                out.add(v);
            }
        }
        return out;
    }

    /** Boxes the user may see: public ones and the user's own. */
    List<Box> visibleBoxes(Accounts.User u) {
        List<Box> out = new ArrayList<>();
        synchronized (boxes) {
            for (Box b : boxes.values()) {
                if (b.pub || (u != null && b.owner == u.uid)) {
                    out.add(b);
                }
            }
        }
        return out;
    }

    /** The box of the day, which the app asks for as box 0: a public editorial box picked by today's date. */
    Box boxOfDay() {
        List<Box> pub = new ArrayList<>();
        for (Box b : visibleBoxes(null)) {
            if (b.owner == 0) {
                pub.add(b);
            }
        }
        return pub.isEmpty() ? null : pub.get((int) (LocalDate.now().toEpochDay() % pub.size()));
    }

    static Map<String, Object> page(List<?> items, int total, int offset) {
        return obj("mErrorCode", OK, "mTotalCount", total, "mNum", total, "mNextOffset", offset + items.size(),
                "mHasMore", offset + items.size() < total, "mItems", items);
    }

    private static <T> List<Object> map(List<T> rows, Function<T, Object> f) {
        List<Object> out = new ArrayList<>();
        for (T r : rows) {
            out.add(f.apply(r));
        }
        return out;
    }

    // ---- routes --------------------------------------------------------------------------------

    void register(Map<String, Function<StubServer.Req, Object>> r) {
        r.put("/album/info", this::albumInfo);
        r.put("/artist/ArtistInfo", q -> {
            Map<String, String> s = singers.get(q.p("uid"));
            if (s == null) {
                return StubServer.code(FAIL);
            }
            Map<String, Object> m = singerItem(s);
            m.putAll(obj("mErrorCode", OK, "mFollowers", s.get("followers"), "mImageMiddle", pic("singer", s.get("id")),
                    "mHits", s.get("hits"), "mDetail", s.get("detail"), "mSustain", "1".equals(s.get("sustain"))));
            return m;
        });
        r.put("/artist/SongList", q -> {
            List<Map<String, String>> all = songsOf("singer", q.p("uid"));
            return list(all, q, 50, s -> {
                Map<String, Object> m = songItem(s);
                m.put("mSongOrder", String.valueOf(all.indexOf(s) + 1)); // the singer page reads it
                return m;
            });
        });
        r.put("/artist/AlbumList", q -> list(albumsOf(q.p("uid")), q, 18, this::albumItem));
        r.put("/artist/VideoList", q -> list(videosOf(q.p("artistid")), q, 20, this::videoItem));
        r.put("/song/info", this::songInfo);
        r.put("/song/detail", q -> {
            Map<String, String> s = songs.get(q.p("id"));
            if (s == null) {
                return StubServer.code(FAIL);
            }
            Map<String, Object> m = songModel(s);
            List<Object> in = new ArrayList<>();
            for (Box b : visibleBoxes(null)) {
                if (b.songs.contains(s.get("id"))) {
                    in.add(boxItem(b, false));
                }
            }
            m.put("boxes", in);
            m.put("mErrorCode", OK);
            return m;
        });
        for (String kind : KINDS) {
            r.put("/" + kind + "/getfilter", q -> getFilter(kind));
            r.put("/" + kind + ("box".equals(kind) ? "/boxlist" : "/filterlist"), q -> filterList(kind, q));
        }
        r.put("/search/", this::search);
        r.put("/search/recommendkeywords", this::keywords);
        r.put("/radio/categories", q -> obj("mErrorCode", OK, "mItems", List.of(
                obj("mTitle", "频道电台", "mCid", 1, "mItems", map(new ArrayList<>(channels.values()),
                        c -> obj("mName", c.get("name"), "mThumb", pic("channel", c.get("id")), "mChannelId", c.get("id")))),
                obj("mTitle", "歌手电台", "mCid", 3, "mItems", map(new ArrayList<>(singers.values()),
                        s -> obj("mName", s.get("name"), "mAvatar", pic("singer", s.get("id")), "mArtistId", s.get("id")))))));
        r.put("/radio/ChannelSong", q -> {
            Map<String, String> c = channels.get(q.p("channelid"));
            List<Map<String, String>> list = new ArrayList<>();
            for (String id : c == null ? List.<String>of() : split(c.get("songs"))) {
                list.add(songs.get(id));
            }
            return list(list, q, 200, this::radioSong);
        });
        r.put("/radio/ArtistChannelSong", q -> list(songsOf("singer", q.p("artistid")), q, 200, this::radioSong));
        r.put("/plaza/banner", q -> obj("mErrorCode", OK, "items", map(banners, b -> obj("type",
                Integer.parseInt(b.get("type")), "link", b.get("link"), "name", b.get("name"),
                "picUrl", ASSETS + "/img/" + b.get("pic") + ".png"))));
        r.put("/column/info", this::column);
    }

    private Object radioSong(Map<String, String> s) {
        Map<String, Object> m = songItem(s);
        m.put("mSongId", s.get("id"));
        m.put("mSongTitle", s.get("title"));
        return m;
    }

    /** offset/limit paging over rows. */
    private <T> Map<String, Object> list(List<T> rows, StubServer.Req q, int defLimit, Function<T, Object> f) {
        int offset = Math.max(0, q.i("offset", 0));
        return page(map(slice(rows, offset, Math.max(1, q.i("limit", defLimit))), f), rows.size(), offset);
    }

    private Object albumInfo(StubServer.Req q) {
        Map<String, String> a = albums.get(q.p("album_id"));
        if (a == null) {
            return StubServer.code(FAIL);
        }
        Map<String, String> r = singers.get(a.get("singer"));
        List<Map<String, String>> all = songsOf("album", a.get("id"));
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            Map<String, Object> m = songItem(all.get(i));
            m.put("mSongOrder", String.valueOf(i + 1));
            items.add(m);
        }
        int offset = Math.max(0, q.i("offset", 0));
        Map<String, Object> m = page(slice(items, offset, Math.max(1, q.i("limit", items.size()))), items.size(), offset);
        m.putAll(obj("mAlbumId", a.get("id"), "mTitle", a.get("title"), "mAlbumType", a.get("type"),
                "mAlbumLang", a.get("lang"), "mAlbumGenre", a.get("genre"), "mInfo", a.get("info"),
                "mAlbumHits", a.get("hits"), "mArtistTingUid", r.get("id"), "mAuthor", r.get("name"),
                "mDetail", a.get("info"), "mPicBig", pic("album", a.get("id")), "mAuthorPic", pic("singer", r.get("id")),
                "mSongsTotal", all.size(), "mArtistVideosTotal", videosOf(r.get("id")).size(),
                "mAlbumFavs", num(a, "favs"), "mSustain", "1".equals(a.get("sustain")), "mPublishTime", a.get("date"),
                "mNoDown", "1".equals(a.get("nodown")) ? 1 : 0, "mBuyLink", a.get("buylink")));
        return m;
    }

    private Object songInfo(StubServer.Req q) {
        Map<String, String> s = songs.get(q.p("song_id"));
        if (s == null) {
            return StubServer.code(FAIL);
        }
        String id = s.get("id"), file = ASSETS + "/audio/" + id + ".wav", hq = file + "?q=hq";
        Map<String, Object> m = songItem(s);
        m.putAll(obj("mErrorCode", OK, "mLrcLink", ASSETS + "/lrc/" + id + ".lrc", "mText", s.get("lyrics").replace("/", "\n"),
                "mNoDown", "1".equals(s.get("nodown")) ? 1 : 0, "mBuyLink", s.get("buylink"), "mvideoId", s.get("video"),
                "mSustain", "1".equals(s.get("sustain")),
                "mSongUrls", List.of(obj("mFileLink", file, "mHQDownLink", hq, "mSQDownLink", "", "fileLink", file,
                        "auditionUrl", file, "fileBitrate", "64", "fileExt", "wav", "fileSize", Pages.wav(id, false).length))));
        return m;
    }

    /** LRC text for a song: tags, then one line every four seconds. */
    String lrc(String id) {
        Map<String, String> s = songs.get(id);
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("[ti:" + s.get("title") + "]\n[ar:" + singers.get(s.get("singer")).get("name")
                + "]\n[al:" + albums.get(s.get("album")).get("title") + "]\n");
        int t = 1;
        for (String line : s.get("lyrics").split("/")) {
            sb.append(String.format("[%02d:%02d.00]%s\n", t / 60, t % 60, line));
            t += 4;
        }
        return sb.toString();
    }

    // ---- filters -------------------------------------------------------------------------------

    private Object getFilter(String kind) {
        List<Object> items = new ArrayList<>();
        for (Map<String, String> f : filters) {
            if (!f.get("kind").equals(kind)) {
                continue;
            }
            String cat = f.get("category");
            if ("*".equals(f.get("id"))) {
                for (char c = 'A'; c <= 'Z'; c++) {
                    items.add(obj("category", cat, "id", c - 'A' + 1, "name", String.valueOf(c)));
                }
            } else {
                items.add(obj("category", cat, "id", Integer.parseInt(f.get("id")),
                        "name", "sort".equals(cat) ? obj("name", f.get("name")) : f.get("name")));
            }
        }
        return obj("mErrorCode", OK, "mItems", items);
    }

    /** Rows of a kind with the attributes filters and sorting read. */
    private List<Map<String, String>> rows(String kind) {
        switch (kind) {
            case "album": return new ArrayList<>(albums.values());
            case "song": return new ArrayList<>(songs.values());
            case "artist": return new ArrayList<>(singers.values());
            case "tab": return new ArrayList<>(sheets.values());
            case "video": return new ArrayList<>(videos.values());
            default:
                List<Map<String, String>> out = new ArrayList<>();
                for (Box b : visibleBoxes(null)) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("id", String.valueOf(b.id));
                    m.put("type", b.type == null ? "" : b.type);
                    m.put("hits", String.valueOf(b.hits));
                    out.add(m);
                }
                return out;
        }
    }

    private Object filterList(String kind, StubServer.Req q) {
        Set<String> cats = new LinkedHashSet<>();
        for (Map<String, String> f : filters) {
            if (f.get("kind").equals(kind)) {
                cats.add(f.get("category"));
            }
        }
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> row : rows(kind)) {
            boolean ok = true;
            for (String c : cats) {
                String v = q.p(c);
                if (v.isEmpty() || "0".equals(v) || "sort".equals(c)) {
                    continue;
                }
                String want = "initial".equals(c) && v.matches("\\d+") ? String.valueOf((char) ('A' + Integer.parseInt(v) - 1)) : v;
                ok &= want.equalsIgnoreCase(String.valueOf(row.get(c)));
            }
            if (ok) {
                hits.add(row);
            }
        }
        String sort = q.p("sort");
        if ("1".equals(sort)) {
            hits.sort(Comparator.comparingInt((Map<String, String> m) -> m.get("hits") == null ? 0 : num(m, "hits")).reversed());
        } else if ("2".equals(sort)) {
            hits.sort(Comparator.comparing((Map<String, String> m) -> m.getOrDefault("date", "")).thenComparingInt(m -> num(m, "id")).reversed());
        }
        int size = Math.max(1, q.i("size", 15)), pageNo = Math.max(1, q.i("page", 1));
        List<Object> items = map(slice(hits, (pageNo - 1) * size, size), row -> item(kind, row.get("id")));
        return page(items, hits.size(), (pageNo - 1) * size);
    }

    private Object item(String kind, String id) {
        switch (kind) {
            case "album": return albumItem(albums.get(id));
            case "song": return songItem(songs.get(id));
            case "artist": return singerItem(singers.get(id));
            case "tab": return sheetItem(sheets.get(id));
            case "video": return videoItem(videos.get(id));
            default: return boxItem(boxes.get(Integer.parseInt(id)), false);
        }
    }

    // ---- search --------------------------------------------------------------------------------

    private static boolean has(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }

    private Object search(StubServer.Req q) {
        String type = q.path.substring("/search/".length()), kw = q.p("q").toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        if (!kw.isEmpty()) {
            switch (type) {
                case "song":
                case "lyric":
                    for (Map<String, String> s : songs.values()) {
                        Map<String, Object> m = songItem(s);
                        if ("song".equals(type) && (has(s.get("title"), kw) || has(s.get("alias"), kw)
                                || has((String) m.get("mAuthor"), kw) || has((String) m.get("mAlbumTitle"), kw))) {
                            found.add(m);
                        } else if ("lyric".equals(type)) {
                            for (String line : s.get("lyrics").split("/")) {
                                if (has(line, kw)) {
                                    m.put("mText", line);
                                    found.add(m);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case "album":
                    for (Map<String, String> a : albums.values()) {
                        if (has(a.get("title"), kw) || has(singers.get(a.get("singer")).get("name"), kw)) {
                            found.add(albumItem(a));
                        }
                    }
                    break;
                case "singer":
                    for (Map<String, String> s : singers.values()) {
                        if (has(s.get("name"), kw)) {
                            found.add(singerItem(s));
                        }
                    }
                    break;
                case "sheet":
                    for (Map<String, String> t : sheets.values()) {
                        if (has(t.get("name"), kw) || has(t.get("tags"), kw) || has(t.get("songbook"), kw)
                                || has(singers.get(t.get("singer")).get("name"), kw)) {
                            found.add(sheetItem(t));
                        }
                    }
                    break;
                case "video":
                    for (Map<String, String> v : videos.values()) {
                        if (has(v.get("title"), kw) || has(singers.get(v.get("singer")).get("name"), kw)) {
                            found.add(videoItem(v));
                        }
                    }
                    break;
                default:
                    return null;
            }
        }
        int size = Math.max(1, q.i("page_size", 14)), pageNo = Math.max(1, q.i("page_no", 1));
        List<Object> items = slice(found, (pageNo - 1) * size, size);
        Map<String, Object> m = page(items, found.size(), (pageNo - 1) * size);
        m.put("mRnNum", items.size());
        return m;
    }

    private Object keywords(StubServer.Req q) {
        String kw = q.p("q").toLowerCase(Locale.ROOT);
        Set<String> titles = new LinkedHashSet<>();
        if (!kw.isEmpty()) {
            for (Map<String, Map<String, String>> m : List.of(songs, albums, sheets, videos)) {
                for (Map<String, String> row : m.values()) {
                    String t = row.containsKey("title") ? row.get("title") : row.get("name");
                    if (has(t, kw)) {
                        titles.add(t);
                    }
                }
            }
            for (Map<String, String> s : singers.values()) {
                if (has(s.get("name"), kw)) {
                    titles.add(s.get("name"));
                }
            }
        }
        int size = Math.max(1, q.i("page_size", 20)), pageNo = Math.max(1, q.i("page_no", 1));
        return page(map(slice(new ArrayList<>(titles), (pageNo - 1) * size, size), t -> obj("title", t)),
                titles.size(), (pageNo - 1) * size);
    }

    // ---- library columns -------------------------------------------------------------------------

    private Object column(StubServer.Req q) {
        Map<String, String> c = null;
        for (Map<String, String> row : columns) {
            if (row.get("id").equals(q.p("column_id"))) {
                c = row;
            }
        }
        int type = c == null ? 0 : num(c, "showType");
        if (c == null || q.i("show_type", type) != type) {
            return obj("mErrorCode", FAIL, "mItems", List.of());
        }
        String kind = new String[]{"", "album", "song", "artist", "box", "tab", "video"}[type];
        List<Object> items = new ArrayList<>();
        for (String id : split(c.get("ids"))) {
            if (type != 4 || boxes.containsKey(Integer.parseInt(id)) && boxes.get(Integer.parseInt(id)).pub) {
                items.add(item(kind, id));
            }
        }
        int offset = Math.max(0, q.i("offset", 0));
        Map<String, Object> m = page(slice(items, offset, Math.max(1, q.i("limit", items.size()))), items.size(), offset);
        m.put("mTitle", c.get("title"));
        m.put("mShowType", type);
        return m;
    }
}
