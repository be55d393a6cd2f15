// Part of the stand-in for the app's content server (stubs/server); see StubServer.java.
package stubserver;

import static stubserver.StubServer.esc;
import static stubserver.StubServer.json;
import static stubserver.StubServer.obj;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;

/** Generated media (images, audio, lyrics, update package), online parameters and web pages. */
final class Pages {
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> SITE = Map.of("contact", "联系我们", "release", "版本说明",
            "pray", "代祷", "service", "用户协议", "privacy", "隐私政策", "copyright", "版权声明", "abouta", "关于赞播");

    private final Catalogue cat;
    private final Accounts acc;

    Pages(Catalogue cat, Accounts acc) {
        this.cat = cat;
        this.acc = acc;
    }

    /** One second of a sine tone, 8 kHz mono; 8-bit, or 16-bit for the HQ link. Pitch follows the id. */
    static byte[] wav(String id, boolean hq) {
        return CACHE.computeIfAbsent("wav" + id + hq, k -> {
            int rate = 8000, bytes = hq ? 2 : 1, n = rate;
            double freq = 220 * Math.pow(2, Math.floorMod(id.hashCode(), 12) / 12.0);
            ByteBuffer b = ByteBuffer.allocate(44 + n * bytes).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * bytes)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(rate).putInt(rate * bytes).putShort((short) bytes).putShort((short) (8 * bytes))
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * bytes);
            for (int i = 0; i < n; i++) {
                double v = Math.sin(2 * Math.PI * freq * i / rate) * Math.min(1, (n - i) / 800.0) * 0.6;
                if (hq) {
                    b.putShort((short) (v * 32767));
                } else {
                    b.put((byte) (128 + v * 127));
                }
            }
            return b.array();
        });
    }

    /** A 64x64 PNG whose colours follow the path, so each cover looks different. */
    static byte[] png(String key) {
        return CACHE.computeIfAbsent("png" + key, k -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            float hue = Math.floorMod(key.hashCode(), 360) / 360f;
            g.setColor(Color.getHSBColor(hue, 0.5f, 0.8f));
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.getHSBColor(hue, 0.3f, 0.95f));
            g.fillOval(16, 16, 32, 32);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** The update package named by the online parameters: a small zip, built once. */
    private byte[] apk() {
        return CACHE.computeIfAbsent("apk", k -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("assets/stub.txt"));
                zip.write(("stand-in update package, version " + cat.config.get("manualversion")).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Raw bytes(String type, byte[] b) {
        return b == null ? null : new Raw(200, type, b);
    }

    /** The id in a path such as "/audio/12.wav" or "/video/3.html". */
    private static String id(Req q, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(q.path);
        return m.matches() ? m.group(1) : "";
    }

    void register(Map<String, Function<Req, Object>> r) {
        r.put("/img/", q -> bytes("image/png", png(q.path)));
        r.put("/logos/", q -> bytes("image/png", png(q.path)));
        r.put("/avatar/", q -> {
            Accounts.User u = acc.users.get(parse(id(q, "/avatar/(\\d+)\\.jpg")));
            return bytes("image/jpeg", u == null ? null : u.avatar);
        });
        r.put("/cover/", q -> {
            Catalogue.Box b = cat.boxes.get(parse(id(q, "/cover/(\\d+)\\.jpg")));
            return bytes("image/jpeg", b == null ? null : b.cover);
        });
        r.put("/audio/", q -> {
            String id = id(q, "/audio/(\\d+)\\.wav");
            return cat.songs.containsKey(id) ? bytes("audio/wav", wav(id, "hq".equals(q.p("q")))) : null;
        });
        r.put("/lrc/", q -> {
            String lrc = cat.lrc(id(q, "/lrc/(\\d+)\\.lrc"));
            return lrc == null ? null : bytes("text/plain;charset=utf-8", lrc.getBytes(StandardCharsets.UTF_8));
        });
        r.put("/apk/", q -> bytes("application/vnd.android.package-archive", apk()));
        r.put("/version_android.json", q -> {
            Map<String, Object> host = obj();
            Map<String, Object> m = obj("host", host, "apkurl", "https://songs.example/apk/zanplayer-"
                    + cat.config.get("manualversion") + ".apk", "apkMd5", md5(apk()),
                    "showUpdateOnLaunch", Boolean.parseBoolean(cat.config.get("showUpdateOnLaunch")));
            cat.config.forEach((k, v) -> {
                if (k.startsWith("host.")) {
                    host.put(k.substring(5), v);
                } else if (!m.containsKey(k)) {
                    m.put(k, v);
                }
            });
            return m;
        });
        r.put("/site/", q -> {
            String name = id(q, "/site/(\\w+)\\.html");
            return SITE.containsKey(name) ? Raw.html(SITE.get(name), "<p>赞播（演示服务器）" + SITE.get(name)
                    + "页面。本页由替身服务器生成，内容仅供测试。</p><p><a href=\"/site/contact.html\">联系我们</a></p>") : null;
        });
        r.put("/help/", q -> Raw.html("帮助", "<ol><li>登录：账号密码，或手机号加短信验证码。</li>"
                + "<li>收藏：在歌曲、专辑、歌手、歌单页点收藏。</li><li>歌单：播放器里点“加入歌单”。</li></ol>"));
        r.put("/about/android", q -> Raw.html("关于赞播", "<p>Android 版 " + esc(cat.config.get("manualversion")) + "</p>"));
        r.put("/user/register", this::registerPage);
        r.put("/user/forgot", q -> Raw.html("找回密码", "<p>请在 App 中使用手机号和短信验证码登录，"
                + "然后在“设置 → 修改密码 → 短信验证”中重设密码。</p>"));
        r.put("/video/", q -> entityPage("v", id(q, "/video/(\\d+)\\.html")));
        r.put("/course/player/", q -> entityPage("v", q.p("v")));
        r.put("/tab/", q -> entityPage("tb", id(q, "/tab/(\\d+)/full\\.html")));
        r.put("/sustain-h5/", q -> Raw.html("支持我们", "<p>对象：" + esc(q.p("o")) + " / " + esc(q.p("b"))
                + " / " + esc(q.p("a")) + "，版本 " + esc(q.p("v")) + "。</p><p>本演示服务器不收款，支付总是未完成。</p>"));
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Share links on any host: /s{song} /al{album} /ar{singer} /b{box} /v{video} /tb{sheet} /c. */
    Object share(Req q) {
        if ("/c".equals(q.path)) {
            return Raw.html("赞播", "<p>赞播：赞美诗歌播放器。曲库共 " + cat.songs.size() + " 首歌曲、"
                    + cat.albums.size() + " 张专辑。</p>");
        }
        Matcher m = Pattern.compile("/(s|al|ar|b|v|tb)(\\d+)").matcher(q.path);
        return m.matches() ? entityPage(m.group(1), m.group(2)) : null;
    }

    private Object entityPage(String kind, String id) {
        Map<String, String> row;
        switch (kind) {
            case "s":
                row = cat.songs.get(id);
                return row == null ? null : Raw.html(row.get("title"), "<p>" + esc(cat.singers.get(row.get("singer")).get("name"))
                        + "</p><audio controls src=\"" + Catalogue.ASSETS + "/audio/" + id + ".wav\"></audio><pre>"
                        + esc(row.get("lyrics").replace("/", "\n")) + "</pre>");
            case "al":
                row = cat.albums.get(id);
                return row == null ? null : Raw.html(row.get("title"), "<p>" + esc(row.get("info")) + "</p>");
            case "ar":
                row = cat.singers.get(id);
                return row == null ? null : Raw.html(row.get("name"), "<p>" + esc(row.get("detail")) + "</p>");
            case "b":
                Catalogue.Box b = cat.boxes.get(parse(id));
                return b == null || !b.pub ? null : Raw.html(b.name, "<p>" + esc(b.intro) + "</p><p>" + b.songs.size() + " 首歌曲</p>");
            case "v":
                row = cat.videos.get(id);
                return row == null ? null : Raw.html(row.get("title"), "<p>" + esc(cat.singers.get(row.get("singer")).get("name"))
                        + " · " + row.get("duration") + "</p><img src=\"" + Catalogue.pic("video", id) + "\" width=\"320\">");
            default:
                row = cat.sheets.get(id);
                return row == null ? null : Raw.html(row.get("name"), "<p>" + esc(row.get("songbook")) + " · " + esc(row.get("tags"))
                        + "</p><img src=\"" + Catalogue.pic("sheet", id) + "\" width=\"320\">");
        }
    }

    /** Sign-up page for the app's WebView; on success it hands the LoginResponse to the JS bridge
     *  handler onLoginSuccess. */
    private Object registerPage(Req q) {
        String note = "";
        if ("POST".equals(q.method)) {
            Map<String, Object> reply = acc.reg(q.p("username"), q.p("password"));
            if ("0".equals(reply.get("mErrNo"))) {
                return Raw.html("注册成功", "<p>欢迎，" + esc(q.p("username")) + "！</p><script>var r=" + json(reply)
                        + ";function send(){if(window.WebViewJavascriptBridge){WebViewJavascriptBridge.callHandler("
                        + "'onLoginSuccess',JSON.stringify(r),function(){});}else{document.addEventListener("
                        + "'WebViewJavascriptBridgeReady',send,false);}}send();</script>");
            }
            note = "<p style=\"color:red\">注册失败（错误 " + reply.get("mErrNo") + "）：用户名 1-14 位字母、数字、汉字或下划线，"
                    + "未被占用；密码 6-14 位。</p>";
        }
        return Raw.html("注册", note + "<form method=\"post\" action=\"/user/register\"><p>用户名 <input name=\"username\"></p>"
                + "<p>密码 <input name=\"password\" type=\"password\"></p><p><button type=\"submit\">注册</button></p></form>");
    }
}
