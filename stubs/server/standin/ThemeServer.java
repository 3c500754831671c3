// Stand-in for the theme server: a small loopback HTTP server (JDK com.sun.net.httpserver only)
// that serves the app's theme list, images, theme files, uploader records, ratings, likes, remote
// config and Telegram-like preview pages, and really handles the app's POSTs (register, rate,
// likes, report, download counter, download stats) by changing the stored state in its working dir.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * Stand-in for the theme server.
 *
 * <pre>
 *   ThemeServer s = ThemeServer.start();  // 127.0.0.1, free port, fresh temp working dir
 *   s.url();                              // "http://127.0.0.1:PORT/"
 *   s.dir();                              // working dir (files the server serves and writes)
 *   s.stop();
 * </pre>
 *
 * The shipped data is standin/data/seed.txt, read from the class path or, failing that, from the
 * folder stubs/server/standin/data (looked up from the current directory upwards), or from the
 * folder named by the system property themes.standin.data. Theme dates are ages in the seed and
 * are turned into epoch seconds at start, so the list is always recent.
 *
 * All state lives in memory, guarded by this object's monitor, and every change is written at
 * once to the working dir (see writeAll / the write* methods): the five theme list copies,
 * logs/ratings/*.rate.txt, logs/likes/*.likes.txt, votes.json, likes.json, tokens.json, and the
 * append-only logs reports.txt, stats.txt and counter.txt (one JSON object per line).
 */
public final class ThemeServer {

    /** The same list is served (and written) under each of these paths. */
    static final List<String> LIST_PATHS = Collections.unmodifiableList(Arrays.asList(
            "Themes-D.xml", "backups/Themes-D.xml", "Themes.xml", "logs/Themes-D.xml",
            "telegram/backups/Themes-D.xml"));

    static final String SEED_RESOURCE = "data/seed.txt";
    static final String DATA_PROPERTY = "themes.standin.data";

    static final int FULL_W = 360, FULL_H = 640, THUMB_W = 90, THUMB_H = 160, TG_IMG = 160;

    static final String CT_XML = "text/xml; charset=UTF-8";
    static final String CT_TEXT = "text/plain; charset=UTF-8";
    static final String CT_JSON = "application/json; charset=UTF-8";
    static final String CT_HTML = "text/html; charset=UTF-8";
    static final String CT_JPEG = "image/jpeg";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dir;
    private final String url;
    private final long startSeconds;

    // ---- state (guarded by this) ----
    private final List<ThemeRec> themes = new ArrayList<ThemeRec>();          // newest first
    private final Map<String, ThemeRec> byTitle = new HashMap<String, ThemeRec>();
    private final Map<String, List<String>> uploaders = new LinkedHashMap<String, List<String>>();
    private final Map<String, TgPage> tgPages = new LinkedHashMap<String, TgPage>();
    private final Map<String, Object> config = new LinkedHashMap<String, Object>();
    private final Map<String, Map<String, Object>> tokens = new TreeMap<String, Map<String, Object>>();
    private final Map<String, byte[]> imageCache = new HashMap<String, byte[]>();

    /** One theme of the list plus its rating and like state. */
    static final class ThemeRec {
        final String title, user, version, wp, cat;
        final long date;          // epoch seconds
        final boolean isNew;
        int total, today;
        final int baseVoteSum, baseVotes, baseLikes;   // shipped aggregates (anonymous)
        final Map<String, Integer> deviceVotes = new TreeMap<String, Integer>();
        final Set<String> likers = new TreeSet<String>();

        ThemeRec(String title, long date, boolean isNew, String version, String wp, String cat,
                int total, int today, int baseVoteSum, int baseVotes, int baseLikes) {
            this.title = title;
            this.user = title.substring(0, title.indexOf('.'));
            this.date = date;
            this.isNew = isNew;
            this.version = version;
            this.wp = wp;
            this.cat = cat;
            this.total = total;
            this.today = today;
            this.baseVoteSum = baseVoteSum;
            this.baseVotes = baseVotes;
            this.baseLikes = baseLikes;
        }

        boolean hasWallpaper() {
            return "1".equals(wp);
        }

        int votes() {
            return baseVotes + deviceVotes.size();
        }

        /** "avg:votes" with the average to two decimals, e.g. "4.60:25"; "0.00:0" without votes. */
        String rate() {
            int sum = baseVoteSum;
            for (int v : deviceVotes.values()) {
                sum += v;
            }
            int n = votes();
            double avg = n == 0 ? 0.0 : (double) sum / n;
            return String.format(Locale.ROOT, "%.2f:%d", avg, n);
        }

        int likes() {
            return baseLikes + likers.size();
        }
    }

    /** A Telegram-like preview page at tg/NAME. */
    static final class TgPage {
        final String name, kind, title, description;
        final int members;

        TgPage(String name, String kind, String title, String description, int members) {
            this.name = name;
            this.kind = kind;
            this.title = title;
            this.description = description;
            this.members = members;
        }

        boolean isChannel() {
            return "channel".equals(kind);
        }
    }

    /** A response: status, content type, body and extra headers. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, Object value) {
            return text(status, CT_JSON, Json.write(value));
        }

        static Reply notFound() {
            return text(404, CT_TEXT, "404 Not Found\n");
        }

        static Reply badMethod(String allow) {
            Reply r = text(405, CT_TEXT, "405 Method Not Allowed\n");
            r.headers.put("Allow", allow);
            return r;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Start / stop
    // ------------------------------------------------------------------------------------------

    public static ThemeServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0 = any free port). */
    public static ThemeServer start(int port) throws IOException {
        return new ThemeServer(port);
    }

    private ThemeServer(int port) throws IOException {
        startSeconds = System.currentTimeMillis() / 1000L;
        String seed = readSeed();
        dir = Files.createTempDirectory("theme-server-standin-");
        deleteOnExit(dir);
        Files.write(dir.resolve("seed.txt"), seed.getBytes(StandardCharsets.UTF_8));
        loadSeed(seed);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        synchronized (this) {
            writeAll();
        }
        final AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "theme-server-standin-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    public String url() {
        return url;
    }

    public Path dir() {
        return dir;
    }

    private boolean stopped;

    /** Stops serving (again is a no-op). The working dir is kept for reading until the JVM exits. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** Starts the server (optional argument: port) and prints its URL and working dir. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ThemeServer s = start(port);
        System.out.println(s.url());
        System.out.println("working dir: " + s.dir());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------
    // Seed
    // ------------------------------------------------------------------------------------------

    private static String readSeed() throws IOException {
        String prop = System.getProperty(DATA_PROPERTY);
        if (prop != null && !prop.isEmpty()) {
            Path p = Paths.get(prop);
            if (Files.isDirectory(p)) {
                p = p.resolve("seed.txt");
            }
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        }
        InputStream in = ThemeServer.class.getResourceAsStream(SEED_RESOURCE);
        if (in != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
        Path d = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        for (; d != null; d = d.getParent()) {
            for (String rel : new String[] {"stubs/server/standin/data/seed.txt", "standin/data/seed.txt"}) {
                Path p = d.resolve(rel);
                if (Files.isRegularFile(p)) {
                    return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                }
            }
        }
        throw new IOException("theme server stand-in: cannot find standin/data/seed.txt on the class path,"
                + " under stubs/server/ from the current directory up, or in -D" + DATA_PROPERTY);
    }

    private void loadSeed(String seed) {
        String section = "";
        int lineNo = 0;
        List<ThemeRec> list = new ArrayList<ThemeRec>();
        final Map<String, Integer> ages = new HashMap<String, Integer>();
        for (String raw : seed.split("\r?\n")) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            try {
                if (section.equals("config")) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        throw new IllegalArgumentException("expected key = value");
                    }
                    config.put(line.substring(0, eq).trim(), Json.parse(line.substring(eq + 1).trim()));
                    continue;
                }
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                if (section.equals("themes")) {
                    ThemeRec t = parseTheme(f);
                    if (byTitle.put(t.title, t) != null) {
                        throw new IllegalArgumentException("duplicate title " + t.title);
                    }
                    ages.put(t.title, Integer.parseInt(f[1]));
                    list.add(t);
                } else if (section.equals("uploaders")) {
                    List<String> lines = new ArrayList<String>();
                    for (int i = 1; i < f.length && i <= 3; i++) {
                        if (!f[i].isEmpty()) {
                            lines.add(f[i]);
                        }
                    }
                    if (f[0].isEmpty() || lines.isEmpty()) {
                        throw new IllegalArgumentException("uploader needs a name and a first line");
                    }
                    uploaders.put(f[0], lines);
                } else if (section.equals("tg")) {
                    int members = f.length > 4 && !f[4].isEmpty() ? Integer.parseInt(f[4]) : 0;
                    if (!f[1].equals("user") && !f[1].equals("channel")) {
                        throw new IllegalArgumentException("kind must be user or channel");
                    }
                    tgPages.put(f[0], new TgPage(f[0], f[1], f[2], f[3], members));
                } else {
                    throw new IllegalArgumentException("line outside a known section");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed.txt line " + lineNo + ": " + e.getMessage(), e);
            }
        }
        // Newest first.
        Collections.sort(list, new Comparator<ThemeRec>() {
            @Override
            public int compare(ThemeRec a, ThemeRec b) {
                return Long.compare(b.date, a.date);
            }
        });
        themes.addAll(list);
        // Every theme's uploader has a record, and every alias in the records has a page.
        for (ThemeRec t : themes) {
            if (!uploaders.containsKey(t.user)) {
                throw new IllegalArgumentException("seed.txt: no uploader record for " + t.user);
            }
        }
        for (List<String> lines : uploaders.values()) {
            for (int i = 1; i < lines.size(); i++) {
                String alias = lines.get(i).substring(lines.get(i).indexOf(':') + 1);
                if (!tgPages.containsKey(alias)) {
                    throw new IllegalArgumentException("seed.txt: no [tg] page for " + alias);
                }
            }
        }
    }

    private ThemeRec parseTheme(String[] f) {
        if (f.length != 10) {
            throw new IllegalArgumentException("a theme needs 10 fields, got " + f.length);
        }
        String title = f[0];
        if (title.indexOf('.') < 1 || title.indexOf('.') != title.lastIndexOf('.')
                || title.endsWith(".") || !title.matches("[A-Za-z0-9.]+")) {
            throw new IllegalArgumentException("title must be user.Name (letters and digits): " + title);
        }
        long hours = Long.parseLong(f[1]);
        long date = startSeconds - hours * 3600L;
        if (date < 0 || date > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("date does not fit an int");
        }
        if (!f[2].equals("N") && !f[2].equals("U")) {
            throw new IllegalArgumentException("flag must be N or U");
        }
        if (!f[3].matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("version must be dotted ints");
        }
        if (!f[4].equals("0") && !f[4].equals("1")) {
            throw new IllegalArgumentException("wp must be 0 or 1");
        }
        String[] cats = f[5].split(",", -1);
        if (cats.length > 3) {
            throw new IllegalArgumentException("at most 3 categories");
        }
        for (String c : cats) {
            int id = Integer.parseInt(c);
            if (id < 1 || id > 24) {
                throw new IllegalArgumentException("category out of 1..24: " + c);
            }
        }
        String[] rate = f[8].split(":");
        double avg = Double.parseDouble(rate[0]);
        int votes = Integer.parseInt(rate[1]);
        long sum = Math.round(avg * votes);
        if (Math.abs(avg * votes - sum) > 0.001 || (votes > 0 && (sum < votes || sum > 5L * votes))
                || (votes == 0 && sum != 0)) {
            throw new IllegalArgumentException("rate " + f[8] + " is not a mean of " + votes + " votes of 1..5");
        }
        return new ThemeRec(title, date, f[2].equals("N"), f[3], f[4], f[5],
                Integer.parseInt(f[6]), Integer.parseInt(f[7]), (int) sum, votes, Integer.parseInt(f[9]));
    }

    // ------------------------------------------------------------------------------------------
    // Writing state to the working dir (callers hold the monitor)
    // ------------------------------------------------------------------------------------------

    private void writeAll() throws IOException {
        writeList();
        for (ThemeRec t : themes) {
            writeRate(t);
            writeLikes(t);
        }
        for (Map.Entry<String, List<String>> e : uploaders.entrySet()) {
            write("uploads/themers/" + e.getKey() + ".txt", join(e.getValue(), "\n") + "\n");
        }
        String cfg = Json.writePretty(config);
        write("data/config/newconfig.json", cfg);
        write("data/config/default.json", cfg);
        writeVotes();
        writeLikesJson();
        write("tokens.json", Json.writePretty(tokens));
        for (String log : new String[] {"reports.txt", "stats.txt", "counter.txt"}) {
            write(log, "");
        }
    }

    private void writeList() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<themes>\n");
        for (ThemeRec t : themes) {
            sb.append("  <theme>");
            el(sb, "title", t.title);
            el(sb, "date", t.date + (t.isNew ? "N" : ""));
            el(sb, "version", t.version);
            el(sb, "wp", t.wp);
            el(sb, "cat", t.cat);
            el(sb, "total", Integer.toString(t.total));
            el(sb, "today", Integer.toString(t.today));
            el(sb, "rate", t.rate());
            sb.append("</theme>\n");
        }
        sb.append("</themes>\n");
        String xml = sb.toString();
        for (String p : LIST_PATHS) {
            write(p, xml);
        }
    }

    private static void el(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>').append(xmlEscape(text)).append("</").append(name).append('>');
    }

    private void writeRate(ThemeRec t) throws IOException {
        write("logs/ratings/" + t.title + ".rate.txt", t.rate() + "\n");
    }

    private void writeLikes(ThemeRec t) throws IOException {
        write("logs/likes/" + t.title + ".likes.txt", t.likes() + "\n");
    }

    private void writeVotes() throws IOException {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        for (ThemeRec t : themes) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("shippedVotes", t.baseVotes);
            m.put("shippedSum", t.baseVoteSum);
            m.put("devices", new LinkedHashMap<String, Object>(t.deviceVotes));
            m.put("rate", t.rate());
            all.put(t.title, m);
        }
        write("votes.json", Json.writePretty(all));
    }

    private void writeLikesJson() throws IOException {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        for (ThemeRec t : themes) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("shippedLikes", t.baseLikes);
            m.put("devices", new ArrayList<Object>(t.likers));
            m.put("likes", t.likes());
            all.put(t.title, m);
        }
        write("likes.json", Json.writePretty(all));
    }

    private void write(String rel, String content) throws IOException {
        Path p = dir.resolve(rel);
        Files.createDirectories(p.getParent());
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
    }

    private void appendLine(String rel, Object jsonLine) throws IOException {
        Path p = dir.resolve(rel);
        Files.write(p, (Json.write(jsonLine) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            Reply r;
            try {
                r = route(ex);
            } catch (Exception e) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("success", 0);
                m.put("error", true);
                m.put("message", "stand-in error: " + e);
                r = Reply.json(500, m);
            }
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", r.type);
            for (Map.Entry<String, String> e : r.headers.entrySet()) {
                h.set(e.getKey(), e.getValue());
            }
            if ("HEAD".equals(ex.getRequestMethod())) {
                // Same status and headers as GET, no body.
                h.set("Content-Length", Integer.toString(r.body.length));
                ex.sendResponseHeaders(r.status, -1);
            } else {
                ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
                OutputStream os = ex.getResponseBody();
                os.write(r.body);
                os.close();
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path == null || !path.startsWith("/")) {
            return Reply.notFound();
        }
        // Repeated slashes collapse, as on a usual web server.
        path = path.replaceAll("/{2,}", "/").substring(1);
        if (path.contains("..") || path.contains("\\")) {
            return Reply.notFound();
        }

        // POST routes.
        if (path.equals("gcm/register.php") || path.equals("logs/rating.php") || path.equals("logs/likes.php")
                || path.equals("report/report.php") || path.equals("logs/counter.php")
                || path.equals("logs/details.php")) {
            if (!method.equals("POST")) {
                return Reply.badMethod("POST");
            }
            Map<String, String> form = parseForm(readBody(ex));
            String referer = ex.getRequestHeaders().getFirst("Referer");
            synchronized (this) {
                if (path.equals("gcm/register.php")) {
                    return register(form);
                } else if (path.equals("logs/rating.php")) {
                    return rate(form, referer);
                } else if (path.equals("logs/likes.php")) {
                    return like(form, referer);
                } else if (path.equals("report/report.php")) {
                    return report(form);
                } else if (path.equals("logs/counter.php")) {
                    return counter(form, referer);
                } else {
                    return details(form);
                }
            }
        }

        // GET / HEAD routes: decide whether the path is one, then check the method.
        boolean known = LIST_PATHS.contains(path) || path.startsWith("data/") || path.startsWith("themes/")
                || path.startsWith("uploads/themers/") || path.startsWith("logs/ratings/")
                || path.startsWith("logs/likes/") || path.startsWith("tg/");
        if (!known) {
            return Reply.notFound();
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return Reply.badMethod("GET, HEAD");
        }
        synchronized (this) {
            if (LIST_PATHS.contains(path)) {
                return file(path, CT_XML);
            }
            if (path.startsWith("data/")) {
                return file(path, path.endsWith(".json") ? CT_JSON : path.endsWith(".xml") ? CT_XML : CT_TEXT);
            }
            if (path.startsWith("uploads/themers/")) {
                return flatFile(path, "uploads/themers/", ".txt");
            }
            if (path.startsWith("logs/ratings/")) {
                return flatFile(path, "logs/ratings/", ".rate.txt");
            }
            if (path.startsWith("logs/likes/")) {
                return flatFile(path, "logs/likes/", ".likes.txt");
            }
            if (path.startsWith("themes/thumbs/")) {
                return themeImage(path.substring("themes/thumbs/".length()), true);
            }
            if (path.startsWith("themes/")) {
                String name = path.substring("themes/".length());
                if (name.endsWith(".attheme")) {
                    return themeFile(name.substring(0, name.length() - ".attheme".length()), false);
                }
                if (name.endsWith(".xml")) {
                    return themeFile(name.substring(0, name.length() - ".xml".length()), true);
                }
                return themeImage(name, false);
            }
            if (path.startsWith("tg/img/")) {
                String name = path.substring("tg/img/".length());
                if (!name.endsWith(".jpg") || !tgPages.containsKey(name.substring(0, name.length() - 4))) {
                    return Reply.notFound();
                }
                return jpeg("tg:" + name, TG_IMG, TG_IMG);
            }
            return tgPage(path.substring("tg/".length()));
        }
    }

    /** A file of the working dir. */
    private Reply file(String rel, String type) throws IOException {
        Path p = dir.resolve(rel).normalize();
        if (!p.startsWith(dir) || !Files.isRegularFile(p)) {
            return Reply.notFound();
        }
        return new Reply(200, type, Files.readAllBytes(p));
    }

    /** A file directly in folder prefix whose name ends with suffix. */
    private Reply flatFile(String path, String prefix, String suffix) throws IOException {
        String name = path.substring(prefix.length());
        if (name.contains("/") || !name.endsWith(suffix) || name.length() == suffix.length()) {
            return Reply.notFound();
        }
        return file(path, CT_TEXT);
    }

    // ------------------------------------------------------------------------------------------
    // Images and theme files
    // ------------------------------------------------------------------------------------------

    /**
     * name is TITLE_KIND.jpg. Full kinds: main, chat, contacts, wallpaper. Thumbnail kinds:
     * the same with _thumb, plus wallpaper_bak_thumb (the app's wallpaper tab thumbnail).
     */
    private Reply themeImage(String name, boolean thumb) throws IOException {
        if (!name.endsWith(".jpg") || name.contains("/")) {
            return Reply.notFound();
        }
        String stem = name.substring(0, name.length() - 4);
        int us = stem.indexOf('_');
        if (us < 0) {
            return Reply.notFound();
        }
        ThemeRec t = byTitle.get(stem.substring(0, us));
        String kind = stem.substring(us + 1);
        if (thumb) {
            if (kind.equals("wallpaper_bak_thumb")) {
                kind = "wallpaper";
            } else if (kind.endsWith("_thumb")) {
                kind = kind.substring(0, kind.length() - "_thumb".length());
            } else {
                return Reply.notFound();
            }
        }
        if (t == null || !Arrays.asList("main", "chat", "contacts", "wallpaper").contains(kind)) {
            return Reply.notFound();
        }
        if (kind.equals("wallpaper") && !t.hasWallpaper()) {
            return Reply.notFound();
        }
        return thumb ? jpeg(t.title + "_" + kind, THUMB_W, THUMB_H) : jpeg(t.title + "_" + kind, FULL_W, FULL_H);
    }

    /** A solid-colour JPEG whose colour comes from key (cached). */
    private Reply jpeg(String key, int w, int h) throws IOException {
        String cacheKey = key + "@" + w + "x" + h;
        byte[] bytes = imageCache.get(cacheKey);
        if (bytes == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            Arrays.fill(px, colourOf(key) & 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, "jpg", out)) {
                throw new IOException("no JPEG writer");
            }
            bytes = out.toByteArray();
            imageCache.put(cacheKey, bytes);
        }
        return new Reply(200, CT_JPEG, bytes);
    }

    /** An opaque colour derived from key: hue from its hash, mid saturation and brightness. */
    static int colourOf(String key) {
        int hsh = key.hashCode() * 0x9E3779B1;
        float hue = ((hsh >>> 8) & 0xFFFF) / 65536f;
        float sat = 0.35f + ((hsh & 0xFF) / 255f) * 0.5f;
        float bri = 0.3f + (((hsh >>> 24) & 0xFF) / 255f) * 0.6f;
        return Color.HSBtoRGB(hue, sat, bri) | 0xFF000000;
    }

    private static final String[] THEME_KEYS = {
        "actionBarDefault", "actionBarDefaultIcon", "actionBarDefaultTitle", "actionBarDefaultSubtitle",
        "windowBackgroundWhite", "windowBackgroundWhiteBlackText", "windowBackgroundGray",
        "chats_name", "chats_message", "chats_date", "chats_unreadCounter", "chats_actionBackground",
        "chat_wallpaper", "chat_inBubble", "chat_outBubble", "chat_messageTextIn", "chat_messageTextOut",
        "chat_inTimeText", "chat_outTimeText", "avatar_backgroundBlue",
    };

    /** The theme's colours, in THEME_KEYS order, derived from its title. */
    private static int[] themeColours(String title) {
        int primary = colourOf(title + "#primary");
        int accent = colourOf(title + "#accent");
        boolean dark = (title.hashCode() & 1) == 0;
        int bg = dark ? 0xFF121212 : 0xFFFFFFFF;
        int text = dark ? 0xFFEEEEEE : 0xFF222222;
        int grey = dark ? 0xFF8A8A8A : 0xFF8E8E93;
        int wall = colourOf(title + "_wallpaper");
        int inBubble = dark ? 0xFF262626 : 0xFFF1F1F1;
        int outBubble = (accent & 0x00FFFFFF) | 0xFF000000;
        return new int[] {
            primary, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFDDDDDD,
            bg, text, dark ? 0xFF0A0A0A : 0xFFF0F0F0,
            text, grey, grey, accent, accent,
            wall, inBubble, outBubble, text, 0xFFFFFFFF,
            grey, 0xFFE0E0E0, accent,
        };
    }

    /** themes/TITLE.attheme ("key=int" lines) or themes/TITLE.xml (a map of ints). */
    private Reply themeFile(String title, boolean xml) {
        ThemeRec t = byTitle.get(title);
        if (t == null) {
            return Reply.notFound();
        }
        int[] colours = themeColours(title);
        StringBuilder sb = new StringBuilder();
        if (xml) {
            sb.append("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
            sb.append("    <string name=\"themeName\">").append(xmlEscape(title)).append("</string>\n");
            sb.append("    <string name=\"themeVersion\">").append(xmlEscape(t.version)).append("</string>\n");
            for (int i = 0; i < THEME_KEYS.length; i++) {
                sb.append("    <int name=\"").append(THEME_KEYS[i]).append("\" value=\"").append(colours[i]).append("\" />\n");
            }
            sb.append("</map>\n");
            return Reply.text(200, CT_XML, sb.toString());
        }
        for (int i = 0; i < THEME_KEYS.length; i++) {
            sb.append(THEME_KEYS[i]).append('=').append(colours[i]).append('\n');
        }
        Reply r = Reply.text(200, "application/octet-stream", sb.toString());
        r.headers.put("Content-Disposition", "attachment; filename=\"" + title + ".attheme\"");
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // Preview pages
    // ------------------------------------------------------------------------------------------

    private Reply tgPage(String name) {
        TgPage p = tgPages.get(name);
        if (p == null) {
            return Reply.notFound();
        }
        String img = url + "tg/img/" + p.name + ".jpg";
        String extra = p.isChannel() ? groupThousands(p.members) + " members" : "@" + p.name;
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n");
        sb.append("<title>Telegram: Contact @").append(htmlEscape(p.name)).append("</title>\n");
        sb.append("<meta property=\"og:title\" content=\"").append(htmlEscape(p.title)).append("\">\n");
        sb.append("<meta property=\"og:image\" content=\"").append(htmlEscape(img)).append("\">\n");
        sb.append("<meta property=\"og:site_name\" content=\"Telegram\">\n");
        sb.append("<meta property=\"og:description\" content=\"").append(htmlEscape(p.description)).append("\">\n");
        sb.append("</head>\n<body>\n<div class=\"tgme_page\">\n");
        sb.append("<div class=\"tgme_page_photo\"><img class=\"tgme_page_photo_image\" src=\"").append(htmlEscape(img)).append("\"></div>\n");
        sb.append("<div class=\"tgme_page_title\"><span dir=\"auto\">").append(htmlEscape(p.title)).append("</span></div>\n");
        sb.append("<div class=\"tgme_page_extra\">").append(htmlEscape(extra)).append("</div>\n");
        sb.append("<div class=\"tgme_page_description\">").append(htmlEscape(p.description)).append("</div>\n");
        sb.append("</div>\n</body>\n</html>\n");
        return Reply.text(200, CT_HTML, sb.toString());
    }

    /** 1234 gives "1 234", as Telegram's pages show counts. */
    static String groupThousands(int n) {
        String s = Integer.toString(n);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) {
                sb.append(' ');
            }
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // POST handlers (called holding the monitor)
    // ------------------------------------------------------------------------------------------

    /**
     * gcm/register.php: deviceID, token (required), version, pkg, model, hash. Stores the token
     * per device in tokens.json. Always 200 with {"error":bool,"success":int,"message":str},
     * which is what the app's register callbacks parse in onSuccess.
     */
    private Reply register(Map<String, String> form) throws IOException {
        List<String> missing = missing(form, "deviceID", "token");
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (!missing.isEmpty()) {
            out.put("error", true);
            out.put("success", 0);
            out.put("message", "Required field(s) missing: " + join(missing, ", "));
            return Reply.json(200, out);
        }
        String device = form.get("deviceID");
        Map<String, Object> old = tokens.get(device);
        // A new registration from the same device replaces the token and the fields it sends,
        // keeping earlier fields it leaves out (the app has callers that do not send pkg).
        Map<String, Object> rec = old == null ? new LinkedHashMap<String, Object>()
                : new LinkedHashMap<String, Object>(old);
        rec.put("token", form.get("token"));
        for (String k : new String[] {"version", "pkg", "model", "hash"}) {
            if (form.containsKey(k)) {
                rec.put(k, form.get(k));
            }
        }
        rec.put("time", System.currentTimeMillis() / 1000L);
        tokens.put(device, rec);
        write("tokens.json", Json.writePretty(tokens));
        out.put("error", false);
        out.put("success", 1);
        out.put("message", old == null ? "Token stored" : "Token updated");
        return Reply.json(200, out);
    }

    /**
     * logs/rating.php: json={"T":"TITLE.rate","ID":device,"R":"1".."5"}, Referer "TITLE:device".
     * One vote per device (a new one replaces it; "0" withdraws it). Rewrites
     * logs/ratings/TITLE.rate.txt, the list's rate and votes.json.
     */
    private Reply rate(Map<String, String> form, String referer) throws IOException {
        Map<String, Object> json = jsonField(form);
        if (json == null) {
            return fail(400, "missing or bad json field");
        }
        ThemeRec t = themeFromKey(json.get("T"), ".rate");
        if (t == null) {
            return fail(404, "unknown theme " + json.get("T"));
        }
        String device = deviceOf(json, referer);
        if (device == null) {
            return fail(400, "missing ID");
        }
        Integer r = asInt(json.get("R"));
        if (r == null || r < 0 || r > 5) {
            return fail(400, "R must be 1..5 (0 withdraws the vote)");
        }
        if (r == 0) {
            t.deviceVotes.remove(device);
        } else {
            t.deviceVotes.put(device, r);
        }
        writeRate(t);
        writeList();
        writeVotes();
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("success", 1);
        out.put("theme", t.title);
        out.put("rate", t.rate());
        return Reply.json(200, out);
    }

    /**
     * logs/likes.php: json={"T":"TITLE.likes","ID":device,"L":true|false}. A per-device like set;
     * rewrites logs/likes/TITLE.likes.txt and likes.json.
     */
    private Reply like(Map<String, String> form, String referer) throws IOException {
        Map<String, Object> json = jsonField(form);
        if (json == null) {
            return fail(400, "missing or bad json field");
        }
        ThemeRec t = themeFromKey(json.get("T"), ".likes");
        if (t == null) {
            return fail(404, "unknown theme " + json.get("T"));
        }
        String device = deviceOf(json, referer);
        if (device == null) {
            return fail(400, "missing ID");
        }
        Object l = json.get("L");
        Boolean like = l instanceof Boolean ? (Boolean) l
                : "true".equals(l) ? Boolean.TRUE : "false".equals(l) ? Boolean.FALSE : null;
        if (like == null) {
            return fail(400, "L must be true or false");
        }
        if (like) {
            t.likers.add(device);
        } else {
            t.likers.remove(device);
        }
        writeLikes(t);
        writeLikesJson();
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("success", 1);
        out.put("theme", t.title);
        out.put("likes", t.likes());
        return Reply.json(200, out);
    }

    static final String[] REPORT_FIELDS = {"title", "reportId", "report", "msg", "id", "packageName", "ver",
        "model", "aVer", "E0", "E1", "hashcode"};

    /**
     * report/report.php: appends the report as one JSON line to reports.txt. Always 200 with
     * {"success":"1","reason":"ok"}, or {"success":"0","reason":...} without title or a valid
     * reportId (an int >= 0; the app's -1 means nothing was chosen).
     */
    private Reply report(Map<String, String> form) throws IOException {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        List<String> missing = missing(form, "title", "reportId");
        Integer id = asInt(form.get("reportId"));
        if (missing.isEmpty() && (id == null || id < 0)) {
            missing.add("reportId (not a reason index)");
        }
        if (!missing.isEmpty()) {
            out.put("success", "0");
            out.put("reason", "missing " + join(missing, ", "));
            return Reply.json(200, out);
        }
        Map<String, Object> line = new LinkedHashMap<String, Object>();
        line.put("time", System.currentTimeMillis() / 1000L);
        for (String k : REPORT_FIELDS) {
            if (form.containsKey(k)) {
                line.put(k, form.get(k));
            }
        }
        appendLine("reports.txt", line);
        out.put("success", "1");
        out.put("reason", "ok");
        return Reply.json(200, out);
    }

    /**
     * logs/counter.php: json={"CC":country,"theme":"TITLE.attheme"} (or TITLE.xml), Referer
     * "TITLE:device". Adds one to the theme's total and today in the list; logs to counter.txt.
     */
    private Reply counter(Map<String, String> form, String referer) throws IOException {
        Map<String, Object> json = jsonField(form);
        if (json == null) {
            return fail(400, "missing or bad json field");
        }
        Object theme = json.get("theme");
        ThemeRec t = null;
        if (theme instanceof String) {
            String s = (String) theme;
            if (s.endsWith(".attheme")) {
                s = s.substring(0, s.length() - ".attheme".length());
            } else if (s.endsWith(".xml")) {
                s = s.substring(0, s.length() - ".xml".length());
            }
            t = byTitle.get(s);
        }
        if (t == null) {
            return fail(404, "unknown theme " + theme);
        }
        t.total++;
        t.today++;
        writeList();
        Map<String, Object> line = new LinkedHashMap<String, Object>();
        line.put("time", System.currentTimeMillis() / 1000L);
        line.put("theme", t.title);
        line.put("CC", json.get("CC") == null ? "" : String.valueOf(json.get("CC")));
        line.put("referer", referer == null ? "" : referer);
        appendLine("counter.txt", line);
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("success", 1);
        out.put("theme", t.title);
        out.put("total", t.total);
        out.put("today", t.today);
        return Reply.json(200, out);
    }

    static final String[] DETAIL_FIELDS = {"theme", "ver", "id", "pkg", "mod", "cc", "hash", "cert"};

    /** logs/details.php: appends the fields as one JSON line to stats.txt. */
    private Reply details(Map<String, String> form) throws IOException {
        if (!missing(form, "theme").isEmpty()) {
            return fail(400, "missing theme");
        }
        Map<String, Object> line = new LinkedHashMap<String, Object>();
        line.put("time", System.currentTimeMillis() / 1000L);
        for (String k : DETAIL_FIELDS) {
            if (form.containsKey(k)) {
                line.put(k, form.get(k));
            }
        }
        appendLine("stats.txt", line);
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("success", 1);
        out.put("message", "ok");
        return Reply.json(200, out);
    }

    private static Reply fail(int status, String message) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("success", 0);
        out.put("message", message);
        return Reply.json(status, out);
    }

    private ThemeRec themeFromKey(Object key, String suffix) {
        if (!(key instanceof String) || !((String) key).endsWith(suffix)) {
            return null;
        }
        String s = (String) key;
        return byTitle.get(s.substring(0, s.length() - suffix.length()));
    }

    /** The json ID, else the device part of a "TITLE:device" Referer. */
    private static String deviceOf(Map<String, Object> json, String referer) {
        Object id = json.get("ID");
        if (id != null && !String.valueOf(id).isEmpty()) {
            return String.valueOf(id);
        }
        if (referer != null && referer.indexOf(':') >= 0) {
            String d = referer.substring(referer.lastIndexOf(':') + 1);
            return d.isEmpty() ? null : d;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonField(Map<String, String> form) {
        String s = form.get("json");
        if (s == null) {
            return null;
        }
        try {
            Object o = Json.parse(s);
            return o instanceof Map ? (Map<String, Object>) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer asInt(Object o) {
        if (o instanceof Long) {
            return ((Long) o).intValue();
        }
        if (o instanceof String) {
            try {
                return Integer.parseInt(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static List<String> missing(Map<String, String> form, String... keys) {
        List<String> out = new ArrayList<String>();
        for (String k : keys) {
            String v = form.get(k);
            if (v == null || v.trim().isEmpty()) {
                out.add(k);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** application/x-www-form-urlencoded; the last of repeated keys wins. */
    static Map<String, String> parseForm(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) {
            return form;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                // a malformed %-escape: skip the pair
            }
        }
        return form;
    }

    static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(p);
        }
        return sb.toString();
    }

    static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String htmlEscape(String s) {
        return xmlEscape(s).replace("'", "&#39;");
    }

    private static void deleteOnExit(final Path root) {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                            Files.delete(f);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                            Files.delete(d);
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException ignored) {
                    // best effort
                }
            }
        }));
    }

    // ------------------------------------------------------------------------------------------
    // Minimal JSON (objects, arrays, strings, numbers as Long/Double, booleans, null)
    // ------------------------------------------------------------------------------------------

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            j.ws();
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) {
                throw j.error("trailing text");
            }
            return v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                ws();
                if (i < s.length() && s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') {
                        throw error("expected key");
                    }
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    m.put(k, value());
                    ws();
                    if (i < s.length() && s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                ws();
                if (i < s.length() && s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    ws();
                    l.add(value());
                    ws();
                    if (i < s.length() && s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            // Numbers are read as any run of the characters +-0123456789.eE, which is looser than
            // standard JSON. The run is then parsed by Java's own number parsers, so "+1", ".5",
            // "1." and "007" are all accepted, while standard JSON rejects each of them.
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw error("unexpected character '" + c + "'");
            }
            try {
                // An integer that matches here but is outside the long range makes Long.parseLong
                // throw, so it ends as a "bad number" error. Standard JSON sets no range on
                // numbers.
                if (num.matches("-?\\d+")) {
                    return Long.parseLong(num);
                }
                return Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw error("bad number " + num);
            }
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw error("expected '" + c + "'");
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                // Raw control characters inside a string, such as a literal newline, are kept as
                // they are, where standard JSON requires them to be escaped.
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (i >= s.length()) {
                    throw error("bad escape");
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw error("bad \\u escape");
                        }
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    // Any escape letter not listed above is kept as that letter, so "\x" reads as
                    // "x", where standard JSON accepts only the listed escapes and rejects the
                    // rest.
                    default: sb.append(e); break;   // \" \\ \/
                }
            }
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o, -1, 0);
            return sb.toString();
        }

        static String writePretty(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o, 2, 0);
            return sb.append('\n').toString();
        }

        private static void newline(StringBuilder sb, int indent, int depth) {
            if (indent >= 0) {
                sb.append('\n');
                for (int k = 0; k < indent * depth; k++) {
                    sb.append(' ');
                }
            }
        }

        private static void write(StringBuilder sb, Object o, int indent, int depth) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) o;
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    newline(sb, indent, depth + 1);
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(indent >= 0 ? ": " : ":");
                    write(sb, e.getValue(), indent, depth + 1);
                }
                if (!m.isEmpty()) {
                    newline(sb, indent, depth);
                }
                sb.append('}');
            } else if (o instanceof List) {
                List<?> l = (List<?>) o;
                sb.append('[');
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) {
                        sb.append(indent >= 0 ? ", " : ",");
                    }
                    write(sb, l.get(k), indent, depth + 1);
                }
                sb.append(']');
            } else if (o instanceof Boolean || o instanceof Number) {
                sb.append(o);
            } else {
                quote(sb, o.toString());
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
