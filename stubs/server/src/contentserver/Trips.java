// Stand-in for the app's content server: trip sync (the users' place lists) and optimizing a day of a trip.
package contentserver;

import contentserver.ContentServer.Req;
import contentserver.ContentServer.Res;
import contentserver.ContentServer.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps each user's trip rows (the five place-list tables, as the app sends them) with the server
 * time they last changed, and answers a sync with the rows changed since the client's last sync.
 */
final class Trips {

    private static final Pattern ROW_PARAM = Pattern.compile("^([a-z_]+)\\[(\\d+)\\]\\[([A-Za-z]+)\\]$");
    /** Table -> its columns; the first columns form the row's key. */
    private static final Map<String, List<String>> COLUMNS = new LinkedHashMap<>();
    private static final Map<String, Integer> KEY_SIZE = new LinkedHashMap<>();

    static {
        table("place_list", 1, "placeListId", "userId", "guideId", "typeId", "sequence", "isDeleted", "name", "color", "language");
        table("place_list_data", 2, "placeListId", "placeListDataTypeId", "value", "isDeleted");
        table("place_list_item", 1, "placeListItemId", "typeId", "isDeleted");
        table("place_list_item_data", 1, "placeListItemDataId", "placeListItemId", "placeListItemDataTypeId", "value", "isDeleted");
        table("place_list_to_place_list_item", 1, "placeListToPlaceListItemId", "placeListId", "placeListItemId", "sequence", "isDeleted");
    }

    private static void table(String name, int keySize, String... columns) {
        COLUMNS.put(name, Arrays.asList(columns));
        KEY_SIZE.put(name, keySize);
    }

    private static final int ITEM_TYPE_SEPARATOR = 3;
    private static final int DATA_LATITUDE = 2;
    private static final int DATA_LONGITUDE = 3;
    private static final int DATA_LOCATION_ID = 5;
    private static final int DATA_HOME_BASE_ID = 10;

    static final class Row {
        String table;
        final Map<String, String> columns = new LinkedHashMap<>();
        long changed;

        String get(String column) {
            return columns.get(column);
        }

        boolean deleted() {
            return "1".equals(columns.get("isDeleted"));
        }

        int sequence() {
            try {
                return Integer.parseInt(columns.getOrDefault("sequence", "0"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private final Catalogue mCatalogue;
    private final Accounts mAccounts;
    /** user id -> (table|key -> row). */
    private final Map<Long, Map<String, Row>> mRows = new LinkedHashMap<>();
    /** user id|day -> (mapping id -> sequence before the optimization). */
    private final Map<String, Map<String, String>> mUndo = new LinkedHashMap<>();
    private long mLastTime;

    Trips(Catalogue catalogue, Accounts accounts) {
        mCatalogue = catalogue;
        mAccounts = accounts;
    }

    /** Server time in seconds, never going back. */
    private long now() {
        mLastTime = Math.max(mLastTime, System.currentTimeMillis() / 1000L);
        return mLastTime;
    }

    private Map<String, Row> rowsOf(long userId) {
        return mRows.computeIfAbsent(userId, unused -> new LinkedHashMap<>());
    }

    private static String key(String table, Map<String, String> columns) {
        StringBuilder key = new StringBuilder(table);
        for (String column : COLUMNS.get(table).subList(0, KEY_SIZE.get(table))) {
            key.append('|').append(columns.get(column));
        }
        return key.toString();
    }

    synchronized Res sync(Req req) {
        Accounts.User user = mAccounts.sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in to sync your trips.");
        }
        Map<String, Map<String, String>> received = new TreeMap<>();
        for (Map.Entry<String, String> param : req.params.entrySet()) {
            Matcher matcher = ROW_PARAM.matcher(param.getKey());
            if (matcher.matches() && COLUMNS.containsKey(matcher.group(1))) {
                received.computeIfAbsent(matcher.group(1) + "#" + matcher.group(2), unused -> new LinkedHashMap<>())
                        .put(matcher.group(3), param.getValue());
            }
        }
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : received.entrySet()) {
            Row row = new Row();
            row.table = entry.getKey().substring(0, entry.getKey().indexOf('#'));
            for (String column : COLUMNS.get(row.table)) {
                if (entry.getValue().containsKey(column)) {
                    row.columns.put(column, entry.getValue().get(column));
                }
            }
            for (String column : COLUMNS.get(row.table)) {
                if (column.endsWith("Id") && column.startsWith("place") && !column.endsWith("TypeId") && !isUuid(row.get(column))) {
                    return Xml.fail(ContentServer.ERR_TRIP_SYNC_FAILED, "Trip sync failed: a " + row.table + " row has no valid " + column + ".");
                }
            }
            if (row.table.equals("place_list")) {
                row.columns.put("userId", String.valueOf(user.id));
            }
            rows.add(row);
        }
        long now = now();
        Map<String, Row> stored = rowsOf(user.id);
        for (Row row : rows) {
            row.changed = now;
            stored.put(key(row.table, row.columns), row);
        }
        long lastSynced = req.longParam("last_synced", 0);
        Xml xml = new Xml();
        for (Row row : stored.values()) {
            if (row.changed >= lastSynced) {
                Object[] attributes = new Object[row.columns.size() * 2];
                int i = 0;
                for (Map.Entry<String, String> column : row.columns.entrySet()) {
                    attributes[i++] = column.getKey();
                    attributes[i++] = column.getValue();
                }
                xml.empty(row.table, attributes);
            }
        }
        mAccounts.markSynced(user, req.uaHash(), now);
        return Xml.ok(xml, "last_synced", now);
    }

    private static boolean isUuid(String value) {
        try {
            UUID.fromString(String.valueOf(value));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A place of a day: its mapping and position (null when unknown). */
    private static final class Stop {
        Row mapping;
        double[] position;
    }

    private double[] position(Map<String, Row> rows, String itemId) {
        Double latitude = null;
        Double longitude = null;
        Integer locationId = null;
        for (Row row : rows.values()) {
            if (!row.table.equals("place_list_item_data") || row.deleted() || !itemId.equals(row.get("placeListItemId"))) {
                continue;
            }
            try {
                int type = Integer.parseInt(row.get("placeListItemDataTypeId"));
                if (type == DATA_LATITUDE) {
                    latitude = Double.parseDouble(row.get("value"));
                } else if (type == DATA_LONGITUDE) {
                    longitude = Double.parseDouble(row.get("value"));
                } else if (type == DATA_LOCATION_ID) {
                    locationId = Integer.parseInt(row.get("value"));
                }
            } catch (NumberFormatException | NullPointerException ignored) {
                // a value without a usable number
            }
        }
        if (latitude != null && longitude != null) {
            return new double[]{latitude, longitude};
        }
        Catalogue.Place place = locationId != null ? mCatalogue.places.get(locationId) : null;
        return place != null ? new double[]{place.latitude, place.longitude} : null;
    }

    private String itemData(Map<String, Row> rows, String itemId, int type) {
        for (Row row : rows.values()) {
            if (row.table.equals("place_list_item_data") && !row.deleted() && itemId.equals(row.get("placeListItemId"))
                    && String.valueOf(type).equals(row.get("placeListItemDataTypeId"))) {
                return row.get("value");
            }
        }
        return null;
    }

    private boolean isSeparator(Map<String, Row> rows, Row mapping) {
        Row item = rows.get("place_list_item|" + mapping.get("placeListItemId"));
        return item != null && String.valueOf(ITEM_TYPE_SEPARATOR).equals(item.get("typeId"));
    }

    /**
     * Reorders the places of a day (the places after its separator up to the next one): from the
     * day's home base, or else its first place, always on to the nearest place not yet visited.
     */
    synchronized Res optimize(Req req) {
        Accounts.User user = mAccounts.sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in to optimize your trip.");
        }
        Map<String, Row> rows = rowsOf(user.id);
        String day = String.valueOf(req.param("day"));
        Row separator = rows.get("place_list_to_place_list_item|" + day);
        if (separator == null || separator.deleted()) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "This day is not synced yet. Please try again.");
        }
        List<Row> mappings = new ArrayList<>();
        for (Row row : rows.values()) {
            if (row.table.equals("place_list_to_place_list_item") && !row.deleted() && separator.get("placeListId").equals(row.get("placeListId"))) {
                mappings.add(row);
            }
        }
        mappings.sort(Comparator.comparingInt(Row::sequence));
        List<Stop> stops = new ArrayList<>();
        for (int i = mappings.indexOf(separator) + 1; i < mappings.size() && !isSeparator(rows, mappings.get(i)); i++) {
            Stop stop = new Stop();
            stop.mapping = mappings.get(i);
            stop.position = position(rows, stop.mapping.get("placeListItemId"));
            stops.add(stop);
        }
        List<Stop> located = new ArrayList<>();
        List<Stop> unlocated = new ArrayList<>();
        for (Stop stop : stops) {
            (stop.position != null ? located : unlocated).add(stop);
        }
        if (located.size() < 2) {
            return Xml.fail(ContentServer.ERR_INVALID_INPUT, "There is nothing to optimize: the day needs at least two places with a position.");
        }
        double[] start = null;
        String homeBaseMappingId = itemData(rows, separator.get("placeListItemId"), DATA_HOME_BASE_ID);
        Row homeBase = homeBaseMappingId != null ? rows.get("place_list_to_place_list_item|" + homeBaseMappingId) : null;
        if (homeBase != null) {
            start = position(rows, homeBase.get("placeListItemId"));
        }
        List<Stop> order = new ArrayList<>();
        if (start == null) {
            order.add(located.remove(0));
            start = order.get(0).position;
        }
        double km = 0;
        double[] here = start;
        while (!located.isEmpty()) {
            Stop nearest = null;
            double best = Double.MAX_VALUE;
            for (Stop stop : located) {
                double distance = Catalogue.distanceKm(here[0], here[1], stop.position[0], stop.position[1]);
                if (distance < best) {
                    best = distance;
                    nearest = stop;
                }
            }
            located.remove(nearest);
            order.add(nearest);
            km += best;
            here = nearest.position;
        }
        order.addAll(unlocated);
        List<Integer> sequences = new ArrayList<>();
        for (Stop stop : stops) {
            sequences.add(stop.mapping.sequence());
        }
        sequences.sort(null);
        Map<String, String> before = new LinkedHashMap<>();
        long now = now();
        for (int i = 0; i < order.size(); i++) {
            Row mapping = order.get(i).mapping;
            before.put(mapping.get("placeListToPlaceListItemId"), mapping.get("sequence"));
            if (mapping.sequence() != sequences.get(i)) {
                mapping.columns.put("sequence", String.valueOf(sequences.get(i)));
                mapping.changed = now;
            }
        }
        mUndo.put(user.id + "|" + day, before);
        String transport = String.valueOf(req.param("transport_type"));
        double speed = transport.equals("car") ? 30 : transport.equals("bicycle") ? 15 : 4.5;
        long minutes = Math.round(km / speed * 60);
        String mode = transport.equals("car") ? "by car" : transport.equals("bicycle") ? "by bike" : "on foot";
        return Xml.okWithMessage(String.format(Locale.US, "%d places in a new order: %.1f km, about %d h %02d min %s.",
                order.size(), km, minutes / 60, minutes % 60, mode), new Xml());
    }

    synchronized Res undo(Req req) {
        Accounts.User user = mAccounts.sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in.");
        }
        Map<String, String> before = mUndo.remove(user.id + "|" + req.param("day"));
        if (before == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "There is no optimization to undo for this day.");
        }
        Map<String, Row> rows = rowsOf(user.id);
        long now = now();
        for (Map.Entry<String, String> entry : before.entrySet()) {
            Row mapping = rows.get("place_list_to_place_list_item|" + entry.getKey());
            if (mapping != null && !entry.getValue().equals(mapping.get("sequence"))) {
                mapping.columns.put("sequence", entry.getValue());
                mapping.changed = now;
            }
        }
        return Xml.okWithMessage("The day has its previous order again.", new Xml());
    }
}
