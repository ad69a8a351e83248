// Stand-in for the app's content server: a small HTTP server that answers the app's API calls from the data it ships with.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * The app's content API server, in one process and in memory: catalogue, downloads, images, maps,
 * accounts, purchases, trips and the pages the app opens. Start it with {@link #start(int)} (tests)
 * or {@link #main(String[])}; the state lives as long as the object.
 */
public final class ContentServer {

    /** The port the app's default base URL names (res/values/network.xml). */
    public static final int DEFAULT_PORT = 8765;
    static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList("en", "de", "fr", "it", "es", "ru"));

    // Error codes the app interprets (see the app's API responses), and the stand-in's own ones.
    static final int ERR_RETRY_LATER = 1;
    static final int ERR_INVALID_CODE = 1002;
    static final int ERR_INVALID_INPUT = 1003;
    static final int ERR_INVALID_PASSWORD = 1004;
    static final int ERR_SESSION_INVALID = 1001;
    static final int ERR_EMAIL_NOT_CONFIRMED = 1006;
    static final int ERR_SIGN_IN = 1007;
    static final int ERR_SOCIAL_IDENTITY_UNKNOWN = 1008;
    static final int ERR_DEVICE_LIMIT = 1009;
    static final int ERR_INVALID_EMAIL = 1010;
    static final int ERR_EMAIL_REGISTERED = 1011;
    static final int ERR_NO_COUPON = 1012;
    static final int ERR_WRONG_OLD_PASSWORD = 1013;
    static final int ERR_PURCHASE_NOT_VERIFIED = 1014;
    static final int ERR_INVALID_MOBILE_SALE = 1016;
    static final int ERR_TRIP_SYNC_FAILED = 1018;
    static final int ERR_NOT_FOUND = 1020;

    private final HttpServer mHttpServer;
    private final ExecutorService mExecutor;
    private final Catalogue mCatalogue;
    private final Accounts mAccounts;
    private final Trips mTrips;
    private final long mStartupTime = System.currentTimeMillis();

    private ContentServer(int port, Path dataDir) throws IOException {
        mCatalogue = new Catalogue(dataDir);
        mAccounts = new Accounts(mCatalogue);
        mTrips = new Trips(mCatalogue, mAccounts);
        mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        mHttpServer.setExecutor(mExecutor);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.start();
    }

    /** Starts the server on 127.0.0.1 with the data in stubs/server/data (or -Dcontentserver.data). */
    public static ContentServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static ContentServer start(int port, Path dataDir) throws IOException {
        return new ContentServer(port, dataDir);
    }

    /** Usage: ContentServer [port] [data dir]. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataDir = args.length > 1 ? Paths.get(args[1]) : defaultDataDir();
        ContentServer server = start(port, dataDir);
        System.out.println("Content server stand-in listening on " + server.getBaseUrl() + " (data: " + dataDir.toAbsolutePath() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    private static Path defaultDataDir() {
        String property = System.getProperty("contentserver.data");
        Path dir = property != null ? Paths.get(property) : Paths.get("stubs", "server", "data");
        if (!Files.isDirectory(dir)) {
            throw new IllegalStateException("No data directory at " + dir.toAbsolutePath() + " (set -Dcontentserver.data)");
        }
        return dir;
    }

    public void stop() {
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
        mCatalogue.close();
    }

    public int getPort() {
        return mHttpServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The code of the last e-mail sent to the address (sign-up, password reset, e-mail change), or null. */
    public String getLastMailedCode(String email) {
        return mAccounts.lastMailedCode(email);
    }

    /** The e-mails sent so far, oldest first, as "to | subject | body" lines. */
    public List<String> getSentMails() {
        return mAccounts.sentMails();
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    /** One request: path without language, its parts, parameters (query and form body) and headers. */
    static final class Req {
        String method;
        String path;
        String[] parts;
        String lang;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        HttpExchange exchange;
        String baseUrl;
        final List<String> setCookies = new ArrayList<>();

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() || value.equals("null") ? null : value;
        }

        long longParam(String name, long defaultValue) {
            try {
                String value = param(name);
                return value == null ? defaultValue : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        int intParam(String name, int defaultValue) {
            return (int) longParam(name, defaultValue);
        }

        double doubleParam(String name, double defaultValue) {
            try {
                String value = param(name);
                return value == null ? defaultValue : Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        String uaHash() {
            String ua = param("ua_hash");
            return ua != null ? ua : "";
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The id (parts after the method) at the index, e.g. 1 for get_guide_info/{id}. */
        String part(int index) {
            return index < parts.length ? parts[index] : null;
        }

        int intPart(int index) {
            try {
                String value = part(index);
                return value == null ? -1 : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        String lang() {
            return lang != null ? lang : "en";
        }
    }

    /** An answer: status, content type, body, extra headers. */
    static final class Res {
        int status = 200;
        String contentType = "text/xml; charset=utf-8";
        byte[] body = new byte[0];
        boolean compressible;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Res xml(String xml) {
            Res res = new Res();
            res.body = xml.getBytes(StandardCharsets.UTF_8);
            res.compressible = true;
            return res;
        }

        static Res bytes(String contentType, byte[] body) {
            Res res = new Res();
            res.contentType = contentType;
            res.body = body;
            return res;
        }

        static Res text(String contentType, String text) {
            Res res = bytes(contentType, text.getBytes(StandardCharsets.UTF_8));
            res.compressible = false;
            return res;
        }

        static Res status(int status) {
            Res res = new Res();
            res.status = status;
            res.contentType = "text/plain; charset=utf-8";
            return res;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Res res;
        Req req = new Req();
        try {
            req.exchange = exchange;
            req.method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            req.baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            parseParams(exchange.getRequestURI().getRawQuery(), req.params);
            if ("POST".equals(req.method)) {
                parseParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), req.params);
            }
            String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookieHeader != null) {
                for (String cookie : cookieHeader.split(";")) {
                    int eq = cookie.indexOf('=');
                    if (eq > 0) {
                        req.cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
                    }
                }
            }
            List<String> parts = new ArrayList<>();
            for (String part : exchange.getRequestURI().getPath().split("/")) {
                if (!part.isEmpty()) {
                    parts.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            if (!parts.isEmpty() && LANGUAGES.contains(parts.get(0))) {
                req.lang = parts.remove(0);
            }
            req.parts = parts.toArray(new String[0]);
            req.path = String.join("/", parts);
            res = route(req);
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            System.err.println("Content server: " + exchange.getRequestURI() + " failed: " + trace);
            res = Res.status(500);
            res.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, req, res);
    }

    private Res route(Req req) throws Exception {
        String first = req.part(0);
        if (first == null) {
            return Res.text("text/plain; charset=utf-8", "Garsavex content server stand-in\n");
        }
        switch (first) {
            // catalogue
            case "get_server_config": return Xml.ok(mAccounts.serverConfig(req));
            case "search_guides": return Xml.ok(mCatalogue.guideList(req));
            case "search_packages": return Xml.ok(mCatalogue.packageList(req));
            case "get_guide_info": return mCatalogue.guideInfo(req);
            case "get_content_source_info": return mCatalogue.contentSourceInfo(req);
            case "get_location_details": return mCatalogue.locationDetails(req);
            case "get_image_info": return mCatalogue.imageInfo(req);
            case "get_flight_booking_info": return mCatalogue.flightBookingInfo(req);
            // downloads, images, maps
            case "guide_download": return mCatalogue.guideDownload(req, mAccounts.hasGuide(req, req.intPart(1)));
            case "get_near_me_now": return mCatalogue.facilitiesDownload(req);
            case "image":
            case "location_image":
            case "guide_cover_image":
            case "ext_image": return mCatalogue.image(req);
            case "available_maps": return mCatalogue.availableMaps(req);
            case "skobbler_map_blueprint": return mCatalogue.mapBlueprint(req);
            case "maps": return mCatalogue.mapFile(req);
            // accounts
            case "user_mgmt": return mAccounts.userManagement(req);
            case "register_device": return mAccounts.registerDevice(req);
            case "set_upsell_intent": return mAccounts.setUpsellIntent(req);
            case "get_push_notification_details": return mAccounts.pushNotificationDetails(req);
            case "developer_options": return mAccounts.developerOptions(req, mStartupTime);
            // purchases
            case "coupon": return mAccounts.coupon(req);
            case "create_coupon": return mAccounts.createCoupon(req);
            case "add_mobile_sale": return mAccounts.addMobileSale(req);
            case "link_mobile_sale": return mAccounts.linkMobileSale(req);
            case "get_mobile_sales": return mAccounts.getMobileSales(req);
            case "restore_purchases": return mAccounts.restorePurchases(req);
            // content
            case "add_review": return mAccounts.addReview(req);
            case "content_feedback": return mAccounts.contentFeedback(req);
            case "tripcloud":
                switch (String.valueOf(req.part(1))) {
                    case "sync_trips": return mTrips.sync(req);
                    case "optimize_trip": return mTrips.optimize(req);
                    case "optimize_trip_undo": return mTrips.undo(req);
                    case "transfer_mobile_sales": return mAccounts.transferMobileSales(req);
                    default: return Res.status(404);
                }
            // pages and files
            case "about_us": return Res.text("text/html; charset=utf-8", mCatalogue.page("about_us.html", req));
            case "app": return "whats-new".equals(req.part(1)) ? Res.text("text/html; charset=utf-8", mCatalogue.page("whats_new.html", req)) : Res.status(404);
            case "help": return Res.text("text/html; charset=utf-8", mCatalogue.page("help.html", req));
            case "rss.xml": return Res.text("application/rss+xml; charset=utf-8", mCatalogue.rss(req));
            case "blog": return Res.text("text/html; charset=utf-8", mCatalogue.blogPage(req));
            case "chapter": return mCatalogue.chapterPage(req);
            case "tours": return mCatalogue.tourPage(req);
            case "affiliate": return mCatalogue.affiliatePage(req);
            case "flights": return Res.text("text/html; charset=utf-8", mCatalogue.flightsPage(req));
            case "invalid_user_client_ids.txt": return Res.text("text/plain; charset=utf-8", mCatalogue.invalidClientIds());
            case "confirm_email_change": return mAccounts.confirmEmailChange(req);
            case "mail": return Res.text("text/plain; charset=utf-8", String.join("\n", mAccounts.sentMails()) + "\n");
            default: return Res.status(404);
        }
    }

    private static void send(HttpExchange exchange, Req req, Res res) throws IOException {
        byte[] body = res.body;
        for (Map.Entry<String, String> header : res.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        for (String cookie : req.setCookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        if (res.status == 304) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", res.contentType);
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (res.compressible && acceptEncoding != null && acceptEncoding.contains("gzip")) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
                gzip.write(body);
            }
            body = compressed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(res.status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static void parseParams(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** HTTP dates: RFC 1123, also with the device's zone names the app sends (e.g. "CET"). */
    static Date parseHttpDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : new String[]{"EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss Z"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text.trim());
            } catch (java.text.ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    static String formatHttpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    // ---------------------------------------------------------------------------------------------
    // XML

    /** A small XML writer for the API's answers: the response envelope and its elements. */
    static final class Xml {
        private final StringBuilder mText = new StringBuilder();

        /** Opens an element: attributes as name, value pairs; null values are left out. */
        Xml open(String name, Object... attributes) {
            mText.append('<').append(name);
            appendAttributes(attributes);
            mText.append('>');
            return this;
        }

        Xml empty(String name, Object... attributes) {
            mText.append('<').append(name);
            appendAttributes(attributes);
            mText.append("/>");
            return this;
        }

        Xml close(String name) {
            mText.append("</").append(name).append('>');
            return this;
        }

        Xml append(Xml other) {
            mText.append(other.mText);
            return this;
        }

        Xml element(String name, String text) {
            mText.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
            return this;
        }

        private void appendAttributes(Object[] attributes) {
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                if (attributes[i + 1] != null) {
                    mText.append(' ').append(attributes[i]).append("=\"").append(escape(String.valueOf(attributes[i + 1]))).append('"');
                }
            }
        }

        @Override
        public String toString() {
            return mText.toString();
        }

        static String escape(String text) {
            StringBuilder out = new StringBuilder(text.length());
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '<': out.append("&lt;"); break;
                    case '>': out.append("&gt;"); break;
                    case '&': out.append("&amp;"); break;
                    case '"': out.append("&quot;"); break;
                    case '\n': out.append("&#10;"); break;
                    default: out.append(c);
                }
            }
            return out.toString();
        }

        /** The OK envelope around the given inner elements. */
        static Res ok(Xml inner, Object... responseAttributes) {
            return envelope("OK", 0, null, inner, responseAttributes);
        }

        static Res ok(Object... responseAttributes) {
            return envelope("OK", 0, null, new Xml(), responseAttributes);
        }

        /** OK with a message for the user. */
        static Res okWithMessage(String userMessage, Xml inner, Object... responseAttributes) {
            return envelope("OK", 0, userMessage, inner, responseAttributes);
        }

        static Res fail(int errorCode, String userMessage) {
            return envelope("FAIL", errorCode, userMessage, new Xml());
        }

        static Res fail(int errorCode, String userMessage, Xml inner, Object... responseAttributes) {
            return envelope("FAIL", errorCode, userMessage, inner, responseAttributes);
        }

        private static Res envelope(String status, int errorCode, String userMessage, Xml inner, Object... responseAttributes) {
            Object[] attributes = new Object[8 + responseAttributes.length];
            attributes[0] = "status";
            attributes[1] = status;
            attributes[2] = "err_code";
            attributes[3] = errorCode;
            attributes[4] = "message";
            attributes[5] = userMessage != null ? userMessage : "";
            attributes[6] = "user_message";
            attributes[7] = userMessage != null ? userMessage : "";
            System.arraycopy(responseAttributes, 0, attributes, 8, responseAttributes.length);
            Xml xml = new Xml();
            xml.mText.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            xml.open("response", attributes);
            xml.mText.append(inner.mText);
            xml.close("response");
            return Res.xml(xml.toString());
        }
    }
}
