// 替身服务：代替 App 调用的三个服务端（公司代码查询、平台登录、各公司站点），不是真服务。
// Stand-in for the three servers the app calls — not the real services. Every answer is computed
// from the request and stubs/companies.json. Run from the repo root (JDK 17, no libraries):
//   java stubs/StubServer.java <keystore.jks> <password>
// Listens on https://127.0.0.1:443 and dispatches on the Host header.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import javax.net.ssl.*;

public class StubServer {
    static final SecureRandom RND = new SecureRandom();
    static final Path DATA = Path.of("stubs/companies.json"), APK = Path.of("stubs/package.apk");
    static final Pattern HANG = Pattern.compile("/chat/call/(\\d{1,18})/hang"), SHORT = Pattern.compile("/s/([A-Za-z0-9]+)");
    static final Deque<Long> finds = new ArrayDeque<>();          // 查码时刻（限流：60 s 内最多 20 次）
    static final Map<String, String> nonces = new HashMap<>();    // 发出未用的 nonce → n
    static final Map<String, Site> sites = new HashMap<>();       // 公司站 host → 状态
    static final AtomicLong nextId = new AtomicLong(1001);        // 来电 id

    // 一个公司站：会话、当前来电、短码、被挂断的 id
    static class Site {
        final Set<String> sids = new HashSet<>();
        final Map<String, Long> shorts = new HashMap<>();
        final List<Object> hung = new ArrayList<>();
        Map<String, Object> ring;
        long id() { return ring == null ? 0 : (Long) ring.get("id"); }
    }

    public static void main(String[] a) throws Exception {
        char[] pw = a[1].toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(a[0]), pw), pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool());   // 长轮询不挡别的请求
        s.createContext("/", StubServer::handle);
        s.start();
        System.out.println("stub server: https://127.0.0.1:443");
    }

    static void handle(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String m = x.getRequestMethod(), path = x.getRequestURI().getRawPath();
            byte[] in = x.getRequestBody().readAllBytes();
            if (host.equals("app.enter-service.example")) enter(x, m, path);
            else if (host.equals("platform.example") || host.equals("www.platform.example")) platform(x, m, path, in, host);
            else if (host.endsWith(".platform.example")) site(x, m, path, in, host);
            else json(x, 404, obj("error", "unknown host " + host));
        } catch (IllegalArgumentException e) {
            try { json(x, 400, obj("error", "请求格式不对")); } catch (IOException ignored) {}
        } catch (Exception e) {
            e.printStackTrace();
            try { json(x, 500, obj("error", "服务出错了")); } catch (IOException ignored) {}
        } finally { x.close(); }
    }

    // app.enter-service.example：公司代码 → 网址或状态
    static void enter(HttpExchange x, String m, String path) throws IOException {
        if (!m.equals("GET") || !path.equals("/enter/find")) { json(x, 404, obj("ok", false)); return; }
        long now = System.currentTimeMillis();
        synchronized (finds) {
            while (!finds.isEmpty() && now - finds.peekFirst() >= 60_000) finds.pollFirst();
            if (finds.size() >= 20) { json(x, 429, obj("ok", false, "state", "limit")); return; }
            finds.addLast(now);
        }
        Object c = companies().get(query(x).getOrDefault("code", ""));
        Map<?, ?> co = c instanceof Map<?, ?> mm ? mm : Map.of();
        if (co.get("url") != null) json(x, 200, obj("ok", true, "url", co.get("url")));
        else json(x, 200, obj("ok", false, "state", co.get("state") != null ? co.get("state") : "none"));
    }

    // platform.example：第三方登录的 nonce 与登录
    static void platform(HttpExchange x, String m, String path, byte[] in, String host) throws IOException {
        if (m.equals("POST") && path.equals("/account/app/nonce")) {
            String nonce = hex(32), n = hex(8);
            synchronized (nonces) { nonces.put(nonce, n); }
            json(x, 200, obj("nonce", nonce, "n", n, "ready", obj("google", true, "wechat", true),
                "google", obj("web", "stub-client.apps.example")));
        } else if (m.equals("POST") && path.equals("/account/app/login")) {
            Map<?, ?> b = body(in);
            String nonce = str(b.get("nonce")), n = str(b.get("n"));
            if (str(b.get("token")).isEmpty() && str(b.get("code")).isEmpty()) { json(x, 400, obj("error", "没拿到登录凭据，请再试一次")); return; }
            boolean fresh;
            synchronized (nonces) { fresh = n.equals(nonces.get(nonce)) && nonces.remove(nonce) != null; }
            if (!fresh) { json(x, 401, obj("error", "登录已过期，请再试一次")); return; }
            List<Object> systems = new ArrayList<>();
            companies().forEach((k, v) -> {
                if (v instanceof Map<?, ?> co && co.get("url") != null)
                    systems.add(obj("name", str(co.get("name")), "url", str(co.get("url")).replaceAll("/+$", "") + "/login/enter?t=" + hex(16)));
            });
            json(x, 200, obj("systems", systems));
        } else if (m.equals("GET")) page(x, 200, host, path, "");
        else json(x, 404, obj("error", "没有这个接口"));
    }

    // <code>.platform.example：公司站
    static void site(HttpExchange x, String m, String path, byte[] in, String host) throws Exception {
        Site s;
        synchronized (sites) { s = sites.computeIfAbsent(host, h -> new Site()); }
        boolean signed = signedIn(x, s);
        Matcher mt;
        if (m.equals("GET") && (path.equals("/login") || path.startsWith("/login/"))) {
            String sid = hex(16);
            synchronized (s) { s.sids.add(sid); }
            x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
            page(x, 200, host, path, "<p>sid=" + sid + "</p>");
        } else if (m.equals("POST") && path.equals("/app/call/bg")) {
            if (!signed) { json(x, 401, obj("error", "not signed in")); return; }
            Map<?, ?> b = body(in);
            long have = num(b.get("have")), end = System.currentTimeMillis() + Math.max(0, Math.min(60, num(b.get("wait")))) * 1000;
            Object ring;
            synchronized (s) {
                for (long left; s.id() == have && (left = end - System.currentTimeMillis()) > 0; ) s.wait(left);
                ring = s.ring;
            }
            json(x, 200, obj("ring", ring));
        } else if (m.equals("POST") && (mt = HANG.matcher(path)).matches()) {
            long id = Long.parseLong(mt.group(1));
            boolean ok;
            synchronized (s) {
                if (ok = s.ring != null && s.id() == id) { s.hung.add(id); s.ring = null; s.notifyAll(); }
            }
            json(x, ok ? 200 : 404, obj("ok", ok));
        } else if (m.equals("GET") && (mt = SHORT.matcher(path)).matches()) {
            Long id;
            synchronized (s) { id = s.shorts.get(mt.group(1)); }
            if (id != null) redirect(x, "/chat/call/" + id); else page(x, 404, host, path, "<p>not found</p>");
        } else if (m.equals("GET") && path.equals("/desktop/phone/download")) {
            if (!signed) { redirect(x, "/login"); return; }
            send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(APK));
        } else if (m.equals("POST") && path.equals("/stub/ring")) {   // 别的成员打来电话
            Map<?, ?> b = body(in);
            long id = nextId.getAndIncrement();
            String url = "/chat/call/" + id, kind = "video".equals(b.get("kind")) ? "video" : "voice";
            synchronized (s) {
                if (Boolean.TRUE.equals(b.get("short"))) { String c = letters(8); s.shorts.put(c, id); url = "/s/" + c; }
                s.ring = obj("id", id, "url", url, "who", str(b.get("who")), "kind", kind);
                s.notifyAll();
            }
            json(x, 200, obj("id", id, "url", url));
        } else if (m.equals("POST") && path.equals("/stub/ring/end")) {
            boolean had;
            synchronized (s) { had = s.ring != null; s.ring = null; s.notifyAll(); }
            json(x, 200, obj("ok", had));
        } else if (m.equals("GET") && path.equals("/stub/ring")) {
            synchronized (s) { json(x, 200, obj("ring", s.ring, "hung", new ArrayList<>(s.hung))); }
        } else if (m.equals("GET")) page(x, 200, host, path, "");
        else json(x, 404, obj("ok", false));
    }

    // ---- 小工具 ----
    static boolean signedIn(HttpExchange x, Site s) {
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String t = c.trim();
                if (t.startsWith("sid=")) synchronized (s) { if (s.sids.contains(t.substring(4))) return true; }
            }
        return false;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> companies() throws IOException { return (Map<String, Object>) Json.parse(Files.readString(DATA)); }

    static Map<?, ?> body(byte[] in) {
        String t = new String(in, StandardCharsets.UTF_8);
        Object v = t.isBlank() ? Map.of() : Json.parse(t);
        if (v instanceof Map<?, ?> m) return m;
        throw new IllegalArgumentException("body is not an object");
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object v) { return v == null ? "" : v.toString(); }
    static long num(Object v) {
        if (v instanceof Number n) return n.longValue();
        try { return Long.parseLong(str(v)); } catch (NumberFormatException e) { return 0; }
    }
    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }
    static String letters(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(abc.charAt(RND.nextInt(abc.length())));
        return b.toString();
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }
    static void json(HttpExchange x, int code, Object v) throws IOException {
        send(x, code, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
    }
    static void page(HttpExchange x, int code, String host, String path, String more) throws IOException {
        String t = (host + " " + path).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        send(x, code, "text/html; charset=utf-8", ("<!doctype html><title>" + t + "</title><p>" + t + "</p>" + more).getBytes(StandardCharsets.UTF_8));
    }
    static void redirect(HttpExchange x, String to) throws IOException {
        x.getResponseHeaders().set("Location", to);
        send(x, 302, "text/plain; charset=utf-8", ("moved to " + to).getBytes(StandardCharsets.UTF_8));
    }

    // 极简 JSON：对象、数组、字符串（含转义）、数字、true/false/null
    static class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json p = new Json(s);
            Object v = p.value();
            p.ws();
            if (p.i < s.length()) throw p.bad();
            return v;
        }
        IllegalArgumentException bad() { return new IllegalArgumentException("bad json at " + i); }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        char peek() { ws(); if (i >= s.length()) throw bad(); return s.charAt(i); }
        boolean more(char end) { char c = peek(); i++; if (c == ',') return true; if (c == end) return false; throw bad(); }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do { String k = string(); if (peek() != ':') throw bad(); i++; m.put(k, value()); } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (more(']'));
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
            if (!n.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) throw bad();
            return Double.parseDouble(n);
        }

        String string() {
            if (peek() != '"') throw bad();
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw bad();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw bad();
                char e = s.charAt(i++);
                int k = "nrtbf\"\\/".indexOf(e);
                if (k >= 0) b.append("\n\r\t\b\f\"\\/".charAt(k));
                else if (e == 'u' && i + 4 <= s.length()) { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else throw bad();
            }
        }

        static String write(Object v) {
            if (v instanceof String t) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : t.toCharArray()) {
                    int k = "\"\\\n\r\t".indexOf(c);
                    b.append(k >= 0 ? "\\" + "\"\\nrt".charAt(k) : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return b.append('"').toString();
            }
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, e) -> j.add(write(String.valueOf(k)) + ":" + write(e)));
                return j.toString();
            }
            if (v instanceof Collection<?> l) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                l.forEach(e -> j.add(write(e)));
                return j.toString();
            }
            return String.valueOf(v);   // 数字、true/false、null
        }
    }
}
