// Stand-in for the app's content server: the catalogue, the downloads (guide and facilities databases), images, maps and pages.
package contentserver;

import contentserver.ContentServer.Req;
import contentserver.ContentServer.Res;
import contentserver.ContentServer.Xml;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Reads the data folder at start: the catalogue tables (*.tsv), the settings (config.properties)
 * and the guide content (sql/*.sql), which it loads into one SQLite file per guide in a temporary
 * folder. Downloads are copies of those files, fitted to the language and the buyer.
 */
final class Catalogue {

    /** Tables of a guide database whose rows carry a language. */
    private static final String[] LANGUAGE_TABLES = {"LocationLanguage", "LocationFacts", "LocationChapters",
            "CategoryLocationMapping", "FlatLocationHierarchy", "GuideMetaData", "LocationType", "LocationTypeGroup"};
    private static final String BASE_URL_PLACEHOLDER = "${BASE_URL}";
    /** Map components a city map consists of; their names carry the identifiers the app looks for. */
    private static final String[] MAP_COMPONENTS = {"skm", "txg", "ngi", "ngi.dat"};

    static final class Guide {
        int id;
        Map<String, String> row;
        double latitude;
        double longitude;
        String name;

        String get(String column) {
            return row.getOrDefault(column, "");
        }

        boolean isPremium() {
            return "1".equals(get("product_type"));
        }
    }

    static final class Place {
        int id;
        int guideId;
        String name;
        String typeName;
        double latitude;
        double longitude;
        boolean hasImage;
        int score;
        String author;
    }

    private final Path mDataDir;
    private final Path mTempDir;
    final Properties config = new Properties();
    final Map<Integer, Guide> guides = new LinkedHashMap<>();
    final Map<Integer, Place> places = new LinkedHashMap<>();
    final List<Map<String, String>> packages;
    final List<Map<String, String>> coupons;
    final List<Map<String, String>> pushNotifications;
    private final List<Map<String, String>> mTours;
    private final List<Map<String, String>> mAffiliates;
    private final List<Map<String, String>> mAuthors;
    private final List<Map<String, String>> mAirports;
    private final List<Map<String, String>> mBlog;
    private final List<Map<String, String>> mProductDescriptions;
    /** Last change of the data, in ms (Last-Modified of the downloads). */
    final long dataModified;
    private final Map<String, byte[]> mImageCache = new ConcurrentHashMap<>();
    /** The HTML of each place's chapter, the page its url names. */
    private final Map<Integer, String> mChapterPages = new ConcurrentHashMap<>();

    Catalogue(Path dataDir) throws IOException {
        mDataDir = dataDir;
        try (java.io.Reader reader = Files.newBufferedReader(dataDir.resolve("config.properties"), StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        for (Map<String, String> row : tsv("guides.tsv")) {
            Guide guide = new Guide();
            guide.id = Integer.parseInt(row.get("guide_id"));
            guide.row = row;
            guide.name = row.get("name");
            guides.put(guide.id, guide);
        }
        packages = tsv("packages.tsv");
        coupons = tsv("coupons.tsv");
        pushNotifications = tsv("push_notifications.tsv");
        mTours = tsv("tours.tsv");
        mAffiliates = tsv("affiliates.tsv");
        mAuthors = tsv("authors.tsv");
        mAirports = tsv("airports.tsv");
        mBlog = tsv("blog.tsv");
        mProductDescriptions = tsv("product_descriptions.tsv");
        try (Stream<Path> files = Files.walk(dataDir)) {
            dataModified = files.mapToLong(file -> file.toFile().lastModified()).max().orElse(0L) / 1000L * 1000L;
        }
        mTempDir = Files.createTempDirectory("contentserver");
        try {
            buildBaseDatabases();
        } catch (SQLException e) {
            throw new IOException("Could not build the guide databases", e);
        }
    }

    void close() {
        try (Stream<Path> files = Files.walk(mTempDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException ignored) {
            // the temporary folder stays
        }
    }

    String setting(String key, String defaultValue) {
        return config.getProperty(key, defaultValue);
    }

    /** Rows of a tab-separated file: '#' lines are comments, the first other line names the columns. */
    List<Map<String, String>> tsv(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(mDataDir.resolve(name), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return Collections.unmodifiableList(rows);
    }

    // ---------------------------------------------------------------------------------------------
    // SQLite

    private static Connection connect(Path file) throws SQLException {
        Connection connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
        connection.setAutoCommit(false);
        return connection;
    }

    private String sqlText(String name) throws IOException {
        return new String(Files.readAllBytes(mDataDir.resolve("sql").resolve(name)), StandardCharsets.UTF_8);
    }

    /** Runs the statements of an SQL text: one or more lines each, ending with ';'; "--" lines are comments. */
    private static void runScript(Connection connection, String script) throws SQLException {
        StringBuilder statement = new StringBuilder();
        try (Statement sql = connection.createStatement()) {
            for (String line : script.split("\n")) {
                if (line.trim().startsWith("--") || (statement.length() == 0 && line.trim().isEmpty())) {
                    continue;
                }
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    sql.execute(statement.toString());
                    statement.setLength(0);
                }
            }
        }
    }

    private Path baseGuideFile(int guideId) {
        return mTempDir.resolve("guide_" + guideId + ".sqlite");
    }

    private void buildBaseDatabases() throws IOException, SQLException {
        String guideSchema = sqlText("guide_schema.sql");
        String common = sqlText("guide_common.sql");
        for (Guide guide : guides.values()) {
            try (Connection connection = connect(baseGuideFile(guide.id))) {
                runScript(connection, guideSchema);
                runScript(connection, common.replace("${GUIDE_ID}", String.valueOf(guide.id)));
                runScript(connection, sqlText("guide_" + guide.id + ".sql"));
                deflateChapters(connection);
                connection.commit();
                try (PreparedStatement query = connection.prepareStatement(
                        "SELECT l.locationId, l.latitude, l.longitude, l.hasImage, l.score, l.mediaSourceAuthor, ll.name, ll.categorySubName "
                                + "FROM Location l JOIN LocationLanguage ll ON ll.locationId = l.locationId AND ll.guideId = l.guideId "
                                + "WHERE l.guideId = ? AND l.locationId < 1000000000 AND ll.language = 'en'")) {
                    query.setInt(1, guide.id);
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) {
                            Place place = new Place();
                            place.id = rows.getInt(1);
                            place.guideId = guide.id;
                            place.latitude = rows.getDouble(2);
                            place.longitude = rows.getDouble(3);
                            place.hasImage = rows.getInt(4) == 1;
                            place.score = rows.getInt(5);
                            place.author = rows.getString(6);
                            place.name = rows.getString(7);
                            place.typeName = rows.getString(8);
                            if (place.id == guide.id) {
                                guide.latitude = place.latitude;
                                guide.longitude = place.longitude;
                            }
                            places.put(place.id, place);
                        }
                    }
                }
            }
        }
        try (Connection connection = connect(mTempDir.resolve("facilities.sqlite"))) {
            runScript(connection, sqlText("facilities_schema.sql"));
            runScript(connection, sqlText("facilities.sql"));
            connection.commit();
        }
    }

    /** Chapters go out as the app's chapter reader takes them: base64 of the deflated (zlib) HTML. */
    private void deflateChapters(Connection connection) throws SQLException, IOException {
        Map<Long, String> chapters = new LinkedHashMap<>();
        try (Statement sql = connection.createStatement();
             ResultSet rows = sql.executeQuery("SELECT rowid, locationId, chapter FROM LocationChapters")) {
            while (rows.next()) {
                chapters.put(rows.getLong(1), rows.getString(3));
                mChapterPages.put(rows.getInt(2), rows.getString(3));
            }
        }
        try (PreparedStatement update = connection.prepareStatement("UPDATE LocationChapters SET chapter = ? WHERE rowid = ?")) {
            for (Map.Entry<Long, String> chapter : chapters.entrySet()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes)) {
                    deflater.write(chapter.getValue().getBytes(StandardCharsets.UTF_8));
                }
                update.setString(1, Base64.getEncoder().encodeToString(bytes.toByteArray()));
                update.setLong(2, chapter.getKey());
                update.executeUpdate();
            }
        }
    }

    /** The places (not the guide's own location) of a guide, best first. */
    List<Place> placesOf(int guideId) {
        return places.values().stream()
                .filter(place -> place.guideId == guideId && place.id != guideId)
                .sorted(Comparator.comparingInt((Place place) -> place.score).reversed())
                .collect(Collectors.toList());
    }

    /** The guide a location id belongs to: a guide id or one of its places; null if unknown. */
    Guide guideOf(int locationId) {
        Guide guide = guides.get(locationId);
        if (guide == null && places.containsKey(locationId)) {
            guide = guides.get(places.get(locationId).guideId);
        }
        return guide;
    }

    private static void setLanguage(Connection connection, String[] tables, String language) throws SQLException {
        for (String table : tables) {
            try (PreparedStatement update = connection.prepareStatement("UPDATE " + table + " SET language = ? WHERE language = 'en'")) {
                update.setString(1, language);
                update.executeUpdate();
            }
        }
    }

    /**
     * The guide database for download: the guide's content in the language asked for (English texts
     * where there are no others), with the preview restriction unless the guide is the buyer's, and
     * the reviews users have added.
     */
    Res guideDownload(Req req, boolean purchased) throws IOException, SQLException {
        Guide guide = guides.get(req.intPart(1));
        if (guide == null) {
            return Res.status(404);
        }
        boolean restricted = guide.isPremium() && !purchased;
        Path file = Files.createTempFile(mTempDir, "download", ".sqlite");
        try {
            Files.copy(baseGuideFile(guide.id), file, StandardCopyOption.REPLACE_EXISTING);
            try (Connection connection = connect(file)) {
                setLanguage(connection, LANGUAGE_TABLES, req.lang());
                try (PreparedStatement update = connection.prepareStatement("UPDATE LocationMedia SET mediaUrl = replace(mediaUrl, ?, ?)")) {
                    update.setString(1, BASE_URL_PLACEHOLDER);
                    update.setString(2, req.baseUrl);
                    update.executeUpdate();
                }
                try (PreparedStatement update = connection.prepareStatement("UPDATE LocationChapters SET url = replace(url, ?, ?)")) {
                    update.setString(1, BASE_URL_PLACEHOLDER);
                    update.setString(2, req.baseUrl);
                    update.executeUpdate();
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO GuideLanguage (guideId, language, name, productType, lastDownloadedGuide) VALUES (?, ?, ?, ?, ?)")) {
                    insert.setInt(1, guide.id);
                    insert.setString(2, req.lang());
                    insert.setString(3, guide.name);
                    insert.setString(4, guide.isPremium() ? "PREMIUM" : "MINI");
                    insert.setLong(5, System.currentTimeMillis() / 1000L);
                    insert.executeUpdate();
                }
                if (restricted) {
                    String[][] metaData = {{"pgr_restriction_mode", "by_position_in_poi_list"},
                            {"pgr_restricted_poi_list_display_mode", "visible"}, {"pgr_is_guide_restricted_remote", "1"},
                            {"pgr_restricted_introduction_text_character_count", setting("preview_text_character_count", "300")},
                            {"pgr_restricted_essentials_text_character_count", setting("preview_text_character_count", "300")}};
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO GuideMetaData (guideId, language, key, value) VALUES (?, ?, ?, ?)")) {
                        for (String[] entry : metaData) {
                            insert.setInt(1, guide.id);
                            insert.setString(2, req.lang());
                            insert.setString(3, entry[0]);
                            insert.setString(4, entry[1]);
                            insert.executeUpdate();
                        }
                    }
                } else {
                    try (Statement update = connection.createStatement()) {
                        update.executeUpdate("UPDATE Location SET isPreviewRestrictable = 0");
                    }
                }
                for (Accounts.Review review : reviewsSource.reviewsOf(guide.id)) {
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO LocationReviews "
                            + "(reviewId, locationId, guideId, authorId, authorName, creationTime, reviewText) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                        insert.setLong(1, review.id);
                        insert.setInt(2, review.locationId);
                        insert.setInt(3, guide.id);
                        insert.setLong(4, review.userId);
                        insert.setString(5, review.authorName);
                        insert.setString(6, review.creationTime);
                        insert.setString(7, review.text);
                        insert.executeUpdate();
                    }
                }
                connection.commit();
            }
            Res res = Res.bytes("application/x-sqlite3", Files.readAllBytes(file));
            res.headers.put("Content-Disposition", "attachment; filename=guidedata_" + guide.id + ".sqlite");
            return res;
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** Where guide downloads get the users' reviews from (set by Accounts). */
    Accounts reviewsSource;

    /** The facilities database of a guide ("near me now"); 304 when unchanged since If-Modified-Since. */
    Res facilitiesDownload(Req req) throws IOException, SQLException {
        Guide guide = guides.get(req.intPart(1));
        if (guide == null) {
            return Res.status(404);
        }
        if (notModifiedSince(req, dataModified)) {
            return Res.status(304);
        }
        Path file = Files.createTempFile(mTempDir, "facilities", ".sqlite");
        try {
            Files.copy(mTempDir.resolve("facilities.sqlite"), file, StandardCopyOption.REPLACE_EXISTING);
            try (Connection connection = connect(file)) {
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM Facility WHERE guideId <> ?")) {
                    delete.setInt(1, guide.id);
                    delete.executeUpdate();
                }
                setLanguage(connection, new String[]{"FacilityType", "FacilityGroup"}, req.lang());
                connection.commit();
            }
            Res res = Res.bytes("application/x-sqlite3", Files.readAllBytes(file));
            res.headers.put("Last-Modified", ContentServer.formatHttpDate(dataModified));
            return res;
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static boolean notModifiedSince(Req req, long lastModified) {
        Date since = ContentServer.parseHttpDate(req.header("If-Modified-Since"));
        return since != null && since.getTime() >= lastModified;
    }

    // ---------------------------------------------------------------------------------------------
    // Catalogue answers

    Xml guideList(Req req) {
        Xml xml = new Xml();
        for (Guide guide : guides.values()) {
            int count = placesOf(guide.id).size();
            xml.empty("list", "guide_id", guide.id, "location_id", guide.id, "name", guide.name,
                    "common_name", guide.get("common_name"), "iapp_id", guide.get("iapp_id"),
                    "product_type", guide.get("product_type"), "location_type_id", guide.get("location_type_id"),
                    "latitude", guide.latitude, "longitude", guide.longitude, "price", guide.get("price"),
                    "currency", guide.get("currency"), "content_partner_product_id", guide.get("content_partner_product_id"),
                    "cover_media_id", guide.get("cover_media_id"), "number_of_locations", count,
                    "communicated_number_of_locations", count, "keywords", guide.get("keywords"),
                    "bookshelf_image_url", req.baseUrl + "/guide_cover_image/" + guide.id + "?format=300x200",
                    "major_update", guide.get("major_update"), "main_publisher_id", guide.get("main_publisher_id"),
                    "country_code", guide.get("country_code"));
        }
        return xml;
    }

    Xml packageList(Req req) {
        Xml xml = new Xml();
        for (Map<String, String> deal : packages) {
            xml.open("list", "coupon_id", deal.get("coupon_id"), "type_id", deal.get("type_id"),
                    "product_title", deal.get("product_title"), "product_subtitle", deal.get("product_subtitle"),
                    "product_description", deal.get("product_description"), "product_button_title", deal.get("product_button_title"),
                    "common_name", deal.get("common_name"), "iapp_id", deal.get("iapp_id"), "price", deal.get("price"),
                    "currency", deal.get("currency"), "discount", emptyToNull(deal.get("discount")),
                    "content_partner_product_id", deal.get("content_partner_product_id"),
                    "uses_per_client", deal.get("uses_per_client"), "cover_media_id", deal.get("cover_media_id"),
                    "cover_media_author", deal.get("cover_media_author"));
            appendProductDescription(xml, 0, "value");
            xml.close("list");
        }
        return xml;
    }

    private void appendProductDescription(Xml xml, int guideId, String type) {
        List<Map<String, String>> items = mProductDescriptions.stream()
                .filter(row -> row.get("type").equals(type)
                        && (row.get("guide_id").equals(String.valueOf(guideId)) || row.get("guide_id").equals("0")))
                .collect(Collectors.toList());
        if (items.isEmpty()) {
            return;
        }
        xml.open("product_description", "type", type, "intro", items.get(0).get("intro"));
        for (Map<String, String> item : items) {
            xml.empty("description_item", "icon", item.get("icon"), "publisher_ids", item.get("publisher_ids"), "text", item.get("text"));
        }
        xml.close("product_description");
    }

    Res guideInfo(Req req) {
        Guide guide = guides.get(req.intPart(1));
        if (guide == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown guide.");
        }
        ZoneId zone = ZoneId.of(guide.get("timezone"));
        String[] sun = sunriseSunset(guide.latitude, guide.longitude, zone, LocalDate.now(zone));
        Xml xml = new Xml();
        placesOf(guide.id).stream().limit(5).forEach(place ->
                xml.empty("location", "location_id", place.id, "location_name", place.name, "location_type", place.typeName));
        appendProductDescription(xml, guide.id, "free");
        appendProductDescription(xml, guide.id, "value");
        return Xml.ok(xml, "cover_media_id", guide.get("cover_media_id"), "cover_media_author", guide.get("cover_media_author"),
                "sunrise", sun[0], "sunset", sun[1], "timezone_id", guide.get("timezone"));
    }

    /**
     * Local times (HH:mm) of sunrise and sunset at a place on a date (the usual almanac formula,
     * zenith 90.833°); "" when the sun does not rise or set.
     */
    static String[] sunriseSunset(double latitude, double longitude, ZoneId zone, LocalDate date) {
        String[] times = new String[2];
        for (int i = 0; i < 2; i++) {
            boolean rising = i == 0;
            double lngHour = longitude / 15.0;
            double t = date.getDayOfYear() + ((rising ? 6 : 18) - lngHour) / 24.0;
            double m = 0.9856 * t - 3.289;
            double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
            double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
            ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15.0;
            double sinDec = 0.39782 * sin(l);
            double cosDec = Math.cos(Math.asin(sinDec));
            double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * sin(latitude)) / (cosDec * Math.cos(Math.toRadians(latitude)));
            if (cosH > 1 || cosH < -1) {
                times[i] = "";
                continue;
            }
            double h = (rising ? 360 - Math.toDegrees(Math.acos(cosH)) : Math.toDegrees(Math.acos(cosH))) / 15.0;
            double ut = normalize(h + ra - 0.06571 * t - 6.622 - lngHour, 24);
            ZonedDateTime utc = date.atStartOfDay(ZoneId.of("UTC")).plusSeconds(Math.round(ut * 3600));
            ZonedDateTime local = utc.withZoneSameInstant(zone);
            times[i] = String.format(Locale.US, "%02d:%02d", local.getHour(), local.getMinute());
        }
        return times;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double value, double range) {
        return ((value % range) + range) % range;
    }

    Res contentSourceInfo(Req req) {
        String id = req.param("content_source_id");
        for (Map<String, String> author : mAuthors) {
            if (author.get("content_source_id").equals(id)) {
                return Xml.ok("title", author.get("title"), "description", author.get("description"));
            }
        }
        return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown content source.");
    }

    /**
     * Bookable tours and affiliate offers of a place or guide. With flags=force_hotels, a guide also
     * gets the booking offers of all its hotels.
     */
    Res locationDetails(Req req) throws IOException {
        int locationId = req.intPart(1);
        Guide guide = guideOf(locationId);
        if (guide == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown location.");
        }
        Xml xml = new Xml();
        List<Map<String, String>> tours = mTours.stream()
                .filter(tour -> tour.get("location_id").equals(String.valueOf(locationId))).collect(Collectors.toList());
        if (!tours.isEmpty()) {
            xml.open("tours", "offset", setting("tours_offset", "2"), "repeat", setting("tours_repeat", "4"));
            for (Map<String, String> tour : tours) {
                double price = Double.parseDouble(tour.get("price_number"));
                xml.empty("list", "name", tour.get("name"), "id", tour.get("id"),
                        "price", String.format(Locale.US, "€%.2f", price), "price_number", String.format(Locale.US, "%.2f", price),
                        "image", req.baseUrl + "/ext_image?url=" + URLEncoder.encode("tour:" + tour.get("id"), "UTF-8") + "&format=600x400",
                        "url", req.baseUrl + "/" + req.lang() + "/tours/" + tour.get("id"),
                        "description", tour.get("description"), "provider_id", tour.get("provider_id"), "rating", tour.get("rating"));
            }
            xml.close("tours");
        }
        boolean forceHotels = String.valueOf(req.param("flags")).contains("force_hotels");
        for (Map<String, String> affiliate : mAffiliates) {
            int placeId = Integer.parseInt(affiliate.get("location_id"));
            boolean own = placeId == locationId;
            boolean hotelOfGuide = forceHotels && locationId == guide.id && places.containsKey(placeId)
                    && places.get(placeId).guideId == guide.id && affiliate.get("affiliate_id").equals("1");
            if (own || hotelOfGuide) {
                xml.empty("affiliate", "affiliate_id", affiliate.get("affiliate_id"),
                        "url", req.baseUrl + "/" + req.lang() + "/affiliate/" + affiliate.get("affiliate_id") + "/" + placeId + affiliate.get("link_query"),
                        "rating", affiliate.get("rating"), "review_text", affiliate.get("review_text"),
                        "from_price", emptyToNull(affiliate.get("from_price")), "from_price_currency", emptyToNull(affiliate.get("from_price_currency")));
            }
        }
        return Xml.ok(xml);
    }

    Res imageInfo(Req req) {
        Place place = places.get(req.intPart(1));
        if (place == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown location.");
        }
        return Xml.ok("author", place.author != null ? place.author : "");
    }

    /**
     * A flight from the airport nearest to the user to the guide's airport; the price grows with the
     * distance and is given in the currency asked for. Nothing when the user's position is unknown or
     * the user is already there.
     */
    Res flightBookingInfo(Req req) {
        Guide guide = guideOf(req.intParam("location_id", 0));
        if (guide == null || req.param("latitude") == null || req.param("longitude") == null) {
            return Xml.ok();
        }
        Map<String, String> destination = null;
        Map<String, String> origin = null;
        double nearest = Double.MAX_VALUE;
        double latitude = req.doubleParam("latitude", 0);
        double longitude = req.doubleParam("longitude", 0);
        for (Map<String, String> airport : mAirports) {
            if (airport.get("guide_id").equals(String.valueOf(guide.id))) {
                destination = airport;
            }
            double distance = distanceKm(latitude, longitude, Double.parseDouble(airport.get("latitude")), Double.parseDouble(airport.get("longitude")));
            if (distance < nearest) {
                nearest = distance;
                origin = airport;
            }
        }
        if (destination == null || origin == null || origin == destination) {
            return Xml.ok();
        }
        double km = distanceKm(Double.parseDouble(origin.get("latitude")), Double.parseDouble(origin.get("longitude")),
                Double.parseDouble(destination.get("latitude")), Double.parseDouble(destination.get("longitude")));
        String currency = req.param("currency") != null ? req.param("currency").toUpperCase(Locale.US) : "EUR";
        Double rate = exchangeRates().get(currency);
        if (rate == null) {
            currency = "EUR";
            rate = 1.0;
        }
        double price = Math.round((49 + 0.09 * km) * rate);
        String url = req.baseUrl + "/" + req.lang() + "/flights?from=" + origin.get("code") + "&to=" + destination.get("code")
                + "&price=" + (long) price + "&currency=" + currency;
        Xml xml = new Xml().empty("flight_booking_info", "url", url, "provider", "skyscanner", "price", String.format(Locale.US, "%.2f", price),
                "currency", currency, "route_label", origin.get("name") + " (" + origin.get("code") + ") → " + destination.get("name")
                        + " (" + destination.get("code") + ") from %s");
        return Xml.ok(xml);
    }

    Map<String, Double> exchangeRates() {
        Map<String, Double> rates = new LinkedHashMap<>();
        for (String entry : setting("exchange_rates_EUR", "EUR:1").split(";")) {
            String[] pair = entry.split(":");
            if (pair.length == 2) {
                rates.put(pair[0].trim(), Double.parseDouble(pair[1].trim()));
            }
        }
        return rates;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------------------------------------
    // Images

    /**
     * A placeholder image (a plain colour picked from the image's id) in the size of the format asked
     * for; 304 when the client's copy is not older than the images, 404 for unknown locations.
     */
    Res image(Req req) throws IOException {
        String kind = req.part(0);
        String key;
        switch (kind) {
            case "ext_image":
                if (req.param("url") == null) {
                    return Res.status(404);
                }
                key = "ext:" + req.param("url");
                break;
            case "guide_cover_image":
                if (!guides.containsKey(req.intPart(1))) {
                    return Res.status(404);
                }
                key = "cover:" + req.intPart(1);
                break;
            case "location_image":
                Place place = places.get(req.intPart(1));
                if (place == null || !place.hasImage) {
                    return Res.status(404);
                }
                key = "location:" + place.id;
                break;
            default:
                if (req.intPart(1) < 0) {
                    return Res.status(404);
                }
                key = "media:" + req.intPart(1);
        }
        long lastModified = Long.parseLong(setting("images_last_modified", "0")) * 1000L;
        if (notModifiedSince(req, lastModified)) {
            return Res.status(304);
        }
        String format = req.param("format");
        byte[] bytes = mImageCache.computeIfAbsent(key + "@" + format, unused -> placeholderJpeg(key, format));
        Res res = Res.bytes("image/jpeg", bytes);
        res.headers.put("Last-Modified", ContentServer.formatHttpDate(lastModified));
        return res;
    }

    private static byte[] placeholderJpeg(String key, String format) {
        int width = 1200;
        int height = 800;
        if (format != null) {
            String[] size = format.split("x");
            try {
                width = Integer.parseInt(size[0]);
                height = size.length > 1 ? Integer.parseInt(size[1]) : width;
            } catch (NumberFormatException ignored) {
                // full size
            }
        }
        width = Math.max(1, Math.min(width, 2000));
        height = Math.max(1, Math.min(height, 2000));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        float hue = (key.hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.45f, 0.75f);
        int[] row = new int[width];
        Arrays.fill(row, rgb);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Offline maps: one map per guide, made of small plain component files and a tar of meta data.

    private String mapComponent(Guide guide, String component) {
        return "GARSAVEX STAND-IN MAP\nlocation_id=" + guide.id + "\nname=" + guide.name + "\ncomponent=" + component
                + "\nversion=" + setting("map_version", "1") + "\ncenter=" + guide.latitude + "," + guide.longitude + "\n"
                + placesOf(guide.id).stream().map(place -> "place=" + place.id + "," + place.latitude + "," + place.longitude + "," + place.name)
                .collect(Collectors.joining("\n")) + "\n";
    }

    private List<String> mapFileNames(Guide guide) {
        List<String> names = new ArrayList<>();
        for (String component : MAP_COMPONENTS) {
            names.add(guide.id + "." + component);
        }
        if (!"4".equals(guide.get("location_type_id"))) {
            names.add(guide.id + "-overview.skm");
        }
        return names;
    }

    Res availableMaps(Req req) {
        Guide guide = guideOf(req.intPart(1));
        if (guide == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "No map for this location.");
        }
        long size = 0;
        for (String name : mapFileNames(guide)) {
            size += mapComponent(guide, name.substring(name.indexOf('.') + 1)).getBytes(StandardCharsets.UTF_8).length;
        }
        Xml xml = new Xml().empty("map", "location_id", guide.id, "name", guide.name, "version", setting("map_version", "1"),
                "file_size", size, "last_generated", dataModified);
        return Xml.ok(xml);
    }

    Res mapBlueprint(Req req) {
        Guide guide = guideOf(req.intPart(1));
        if (guide == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "No map for this location.");
        }
        String metaVersion = setting("map_meta_version", "1");
        Xml xml = new Xml();
        for (String name : mapFileNames(guide)) {
            xml.empty("file", "url", req.baseUrl + "/maps/" + guide.id + "/" + name);
        }
        return Xml.ok(xml, "meta_url", req.baseUrl + "/maps/meta/" + metaVersion + ".tar", "meta_version", metaVersion);
    }

    /** /maps/meta/{version}.tar or /maps/{guideId}/{file}. */
    Res mapFile(Req req) throws IOException {
        if ("meta".equals(req.part(1))) {
            Map<String, String> entries = new LinkedHashMap<>();
            entries.put("version.txt", setting("map_meta_version", "1") + "\n");
            entries.put("maps.txt", guides.values().stream().map(guide -> guide.id + "\t" + guide.name)
                    .collect(Collectors.joining("\n")) + "\n");
            return Res.bytes("application/x-tar", tar(entries));
        }
        Guide guide = guides.get(req.intPart(1));
        String name = req.part(2);
        if (guide == null || name == null || !mapFileNames(guide).contains(name)) {
            return Res.status(404);
        }
        return Res.bytes("application/octet-stream", mapComponent(guide, name.substring(name.indexOf('.') + 1)).getBytes(StandardCharsets.UTF_8));
    }

    /** A ustar archive of plain files. */
    static byte[] tar(Map<String, String> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> file : files.entrySet()) {
            byte[] content = file.getValue().getBytes(StandardCharsets.UTF_8);
            byte[] header = new byte[512];
            putTarField(header, 0, 100, file.getKey());
            putTarField(header, 100, 8, "0000644");
            putTarField(header, 108, 8, "0000000");
            putTarField(header, 116, 8, "0000000");
            putTarField(header, 124, 12, String.format("%011o", content.length));
            putTarField(header, 136, 12, String.format("%011o", System.currentTimeMillis() / 1000L));
            Arrays.fill(header, 148, 156, (byte) ' ');
            header[156] = '0';
            putTarField(header, 257, 6, "ustar");
            putTarField(header, 263, 2, "00");
            int checksum = 0;
            for (byte b : header) {
                checksum += b & 0xff;
            }
            putTarField(header, 148, 8, String.format("%06o", checksum) + "\0 ");
            out.write(header);
            out.write(content);
            out.write(new byte[(512 - content.length % 512) % 512]);
        }
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    private static void putTarField(byte[] header, int offset, int length, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, offset, Math.min(bytes.length, length));
    }

    // ---------------------------------------------------------------------------------------------
    // Pages and files

    String page(String name, Req req) throws IOException {
        return new String(Files.readAllBytes(mDataDir.resolve("pages").resolve(name)), StandardCharsets.UTF_8)
                .replace(BASE_URL_PLACEHOLDER, req.baseUrl);
    }

    String invalidClientIds() throws IOException {
        return new String(Files.readAllBytes(mDataDir.resolve("invalid_user_client_ids.txt")), StandardCharsets.UTF_8);
    }

    /** The blog as RSS 2.0. */
    String rss(Req req) throws IOException {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        Xml xml = new Xml();
        xml.open("rss", "version", "2.0").open("channel")
                .element("title", "Garsavex travel blog").element("link", req.baseUrl + "/blog/")
                .element("description", "Travel tips from the Garsavex editors").element("language", "en");
        for (Map<String, String> post : mBlog) {
            String date;
            try {
                date = out.format(in.parse(post.get("date")));
            } catch (java.text.ParseException e) {
                throw new IOException("Bad date in blog.tsv: " + post.get("date"), e);
            }
            xml.open("item").element("title", post.get("title")).element("link", req.baseUrl + post.get("path"))
                    .element("description", post.get("description")).element("pubDate", date)
                    .element("guid", req.baseUrl + post.get("path")).close("item");
        }
        xml.close("channel").close("rss");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml;
    }

    String blogPage(Req req) {
        String path = "/" + req.path;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Garsavex travel blog</title></head><body>");
        for (Map<String, String> post : mBlog) {
            if (path.equals("/blog") || path.equals(post.get("path"))) {
                html.append("<h2><a href=\"").append(post.get("path")).append("\">").append(Xml.escape(post.get("title")))
                        .append("</a></h2><p>").append(post.get("date")).append("</p><p>").append(Xml.escape(post.get("description"))).append("</p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    Res tourPage(Req req) {
        for (Map<String, String> tour : mTours) {
            if (tour.get("id").equals(req.part(1))) {
                return Res.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + Xml.escape(tour.get("name"))
                        + "</title></head><body><h1>" + Xml.escape(tour.get("name")) + "</h1><p>" + Xml.escape(tour.get("description"))
                        + "</p><p>From €" + tour.get("price_number") + " · rating " + tour.get("rating") + "</p></body></html>");
            }
        }
        return Res.status(404);
    }

    /** A chapter's page online: the place's chapter HTML. */
    Res chapterPage(Req req) {
        Place place = places.get(req.intPart(1));
        String chapter = mChapterPages.get(req.intPart(1));
        if (place == null || chapter == null) {
            return Res.status(404);
        }
        return Res.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + Xml.escape(place.name) + "</title></head><body>"
                + chapter + "</body></html>");
    }

    Res affiliatePage(Req req) {
        Place place = places.get(req.intPart(2));
        if (place == null) {
            return Res.status(404);
        }
        String partner = new String[]{"", "Booking", "Yelp", "Quandoo"}[Math.max(0, Math.min(3, req.intPart(1)))];
        String stay = req.param("checkin") == null ? "" : "<p>Check-in " + Xml.escape(req.param("checkin")) + ", check-out "
                + Xml.escape(String.valueOf(req.param("checkout"))) + ", prices in " + Xml.escape(String.valueOf(req.param("currency")))
                + " (" + Xml.escape(String.valueOf(req.param("label"))) + ")</p>";
        return Res.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + Xml.escape(place.name) + "</title></head><body><h1>"
                + Xml.escape(place.name) + "</h1><p>" + partner + " offer for " + Xml.escape(place.typeName) + " " + Xml.escape(place.name) + "</p>"
                + stay + "</body></html>");
    }

    String flightsPage(Req req) {
        return "<!DOCTYPE html><html><head><title>Flights</title></head><body><h1>Flights " + Xml.escape(String.valueOf(req.param("from")))
                + " → " + Xml.escape(String.valueOf(req.param("to"))) + "</h1><p>From " + Xml.escape(String.valueOf(req.param("price"))) + " "
                + Xml.escape(String.valueOf(req.param("currency"))) + "</p></body></html>";
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
