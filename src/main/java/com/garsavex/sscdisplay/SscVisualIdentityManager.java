package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that loads chapter and icon colour identities from the raw CSV on a background thread.
 * Lookups made before loading finishes, or after it failed, find no maps and fall back to
 * mDefaultIdentity, which may still be null.
 */
public class SscVisualIdentityManager
{
    // define default and special SSC identities
    private static final int DYNAMIC_CHAPTER_DEFAULT = -200;                        // used for not yet defined or unassigned chapter ID's
    private static final int DYNAMIC_CHAPTER_MY_GUIDE = -100;                       // special case used for user's own guides

    // define column names as in the SSC color schema .csv
    private static final String COLUMN_ID = "id";                                   // chapter ID
    private static final String COLUMN_BACK = "back";                               // background color, formatted as ARGB; 'A' is optional
    private static final String COLUMN_FRONT = "front";                             // foreground color, formatted as ARGB; 'A' is optional
    private static final String COLUMN_DESCRIPTION = "description";                 // human readable description of what this visual identity is used for
    private static final String COLUMN_ICON = "icon";                               // icon drawable name; no extension
    private static final String COLUMN_ICON_ID = "icon id";                         // icon ID

    // other CSV related definitions
    private static final String SSC_CSV_COLOR_COMPONENT_SEPARATOR = " ";            // character used to separate color components, like "255 255 0 0" for ARGB
    private static final String SSC_CSV_COLUMN_SEPARATOR = ";";                     // character used to separate columns in each CSV row
    /**
     * This order sets each column's array index and the exact header text. Reordering it means
     * reordering the CSV too.
     */
    private static final List<String> SSC_CSV_COLUMNS = Arrays.asList(COLUMN_DESCRIPTION, COLUMN_ID, COLUMN_ICON_ID, COLUMN_BACK, COLUMN_FRONT, COLUMN_ICON);
    /**
     * Joined header is "description;id;icon id;back;front;icon". The first CSV row must match it
     * exactly, or nothing is loaded.
     */
    private static final String SSC_CSV_HEADER = StringUtils.join(SSC_CSV_COLUMNS, SSC_CSV_COLUMN_SEPARATOR);
    private static final char[] ARGB = "ARGB".toCharArray();                        // used for debug logging of color format

    // define the actual SSC visual identities
    private volatile SscVisualIdentity mDefaultIdentity;                            // fallback identity when nothing more specific matches
    private volatile SscVisualIdentity mMyGuideIdentity;                            // special identity for showing my own guides
    private volatile Map<Integer, SscVisualIdentity> mIconToIdentityMap;            // mapping based on icon ID; checked first
    private volatile Map<Integer, SscVisualIdentity> mChapterToIdentityMap;         // mapping based on chapter ID; checked when no icon match exists

    private SscVisualIdentityManager() {
    }

    public static SscVisualIdentityManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    // singleton implementation without sync overhead
    private static final class LazyHolder {
        private static final SscVisualIdentityManager INSTANCE = new SscVisualIdentityManager();
    }

    public void initialize(Context context) {
        // load visual identity settings, based on .csv data
        Asyncer.doAsync(new InitializeSscVisualIdentities(context.getApplicationContext()));
    }

    /**
     * Sorts one parsed identity into the default, my-guide or chapter slot, and also into the icon
     * map. For a repeated chapter or icon ID, the later row replaces the earlier one.
     */
    private void registerChapterIdentity(SscVisualIdentity identity) {
        Integer chapterId = identity.getChapterId();
        if(chapterId == -1) {
            // ignore "chapters" without ID
        }
        else {
            // analyze type of chapter ID; it could be a "virtual" chapter, defined for specific purpose
            switch(chapterId) {
                case DYNAMIC_CHAPTER_DEFAULT:
                    // this appearance is the default for all guides, unless otherwise defined by more specific rules
                    mDefaultIdentity = identity;
                    break;
                case DYNAMIC_CHAPTER_MY_GUIDE:
                    // this is a special case of coloring, just for the authors own guides
                    mMyGuideIdentity = identity;
                    break;
                default:
                    // not a virtual chapter; assume identity is valid for an actual chapter
                    mChapterToIdentityMap.put(chapterId, identity);
                    break;
            }
        }

        // register all identities based on icon ID (includes ones with undefined chapter ID)
        final Integer iconId = identity.getIconId();
        if(iconId != -1) {
            mIconToIdentityMap.put(iconId, identity);
        }
    }

    private static SscVisualIdentity parseIdentity(String row, Context context) {
        SscVisualIdentity visualIdentity;
        // Without the negative limit, trailing empty columns would be dropped, and a row like
        // "x;5;;;;" would fail the column-count check.
        String[] columns = row.split(SSC_CSV_COLUMN_SEPARATOR, -1); // negative limit on split will add empty strings instead of ignoring multiple delimiters

        // Every row needs exactly 6 columns, including empty ones.
        if(columns.length != SSC_CSV_COLUMNS.size()) {
            TwLog.e(SscVisualIdentity.class, "Invalid column count. Expected " + SSC_CSV_COLUMNS.size() + ", got " + columns.length + ". Row: " + row);
            visualIdentity = null;
        }
        else {
            // An empty or unparsable ID becomes -1, so only an explicit 0 in both ID columns
            // counts as blank below.
            int chapterId = getInt(columns, COLUMN_ID, -1);
            int iconId = getInt(columns, COLUMN_ICON_ID, -1);

            // skip "blank" entries
            // if either icon ID or chapter ID is defined, it will be registered (either in chapter mapping, or as default identity)
            if(chapterId == 0 && iconId == 0) {
                TwLog.w(SscVisualIdentityManager.class, "Skipping identity with undefined chapterId and iconId.");
                visualIdentity = null;
            }
            // skip entries with undefined description/name
            else {
                String name = getString(columns, COLUMN_DESCRIPTION, null);
                if(TextUtils.isEmpty(name)) {
                    TwLog.w(SscVisualIdentityManager.class, "Skipping identity with undefined name.");
                    visualIdentity = null;
                }
                // skip entries with incorrect colors
                else {
                    // An empty front column means white.
                    Integer front = getRgbColor(columns, COLUMN_FRONT, Color.WHITE);
                    if(front == null) {
                        TwLog.w(SscVisualIdentityManager.class, "Skipping identity with invalid front color.");
                        visualIdentity = null;
                    }
                    else {
                        // An empty back column gives -1, which as ARGB is 0xFFFFFFFF.
                        Integer back = getRgbColor(columns, COLUMN_BACK, -1);
                        if(back == null) {
                            TwLog.w(SscVisualIdentityManager.class, "Skipping identity with invalid back color.");
                            visualIdentity = null;
                        }
                        else {
                            // icon resId falls back to an empty drawable, so it is always valid
                            final int iconResId = getIconResId(context, columns, COLUMN_ICON);

                            //noinspection ConstantConditions <-- we know that name, front and back is fine here
                            visualIdentity = new SscVisualIdentity(chapterId, iconId, name, front, back, iconResId);
                        }
                    }
                }
            }
        }

        return visualIdentity;
    }

    /**
     * Only names from SSC_CSV_COLUMNS resolve to a valid index.
     */
    private static int indexOfColumn(String columnName) {
        // returns -1 for an undefined column, which makes the array access in the caller fail
        return SSC_CSV_COLUMNS.indexOf(columnName);
    }

    private static List<String> loadRows(Context context) {
        String content = StorageHelper.inputStreamToString(context.getResources().openRawResource(R.raw.ssc_color_schema));

        // some carriage returns are mixed with newlines, just clean out these
        content = content.replace("\r", "");

        // split string to rows: remove header
        List<String> rows = new ArrayList<>(Arrays.asList(content.split("\n")));
        if(rows.isEmpty()) {
            rows = null;
            TwLog.e(SscVisualIdentityManager.class, "Empty .csv, aborting!");
        }
        else if (!(SSC_CSV_HEADER.equals(rows.get(0)))) {
            TwLog.e(SscVisualIdentityManager.class, "Invalid .csv format! Expected header: " + SSC_CSV_HEADER + ", instead got: " + rows.get(0));
            rows = null;
        }
        else {
            // clean out header; we already know that it is defined correctly
            rows.remove(0);
        }

        return rows;
    }

    @SuppressWarnings("SameParameterValue")
    private static int getInt(String[] columns, String columnName, int defaultValue) {
        // The value is already trimmed here, so " 12 " parses as 12.
        String value = getString(columns, columnName, null);
        if(value != null) {
            try {
                defaultValue = Integer.valueOf(value);
            } catch(NumberFormatException curIne) {
                TwLog.w(SscVisualIdentityManager.class, "Invalid number format for column " + columnName + " in row: " + Arrays.toString(columns), curIne);
            }
        }

        return defaultValue;
    }

    private static String getString(String[] columns, String columnName, String defaultValue) {
        // Values are trimmed. An empty or whitespace-only column logs a warning and returns
        // defaultValue.
        String value = columns[indexOfColumn(columnName)];
        if(value != null) {
            value = value.trim();
        }

        if(TextUtils.isEmpty(value)) {
            TwLog.w(SscVisualIdentityManager.class, "Empty value for column " + columnName + " in row: " + Arrays.toString(columns));
        }
        else {
            defaultValue = value;
        }

        return defaultValue;
    }

    private static Integer getRgbColor(String[] columns, String columnName, int defaultValue) {
        // Components are split on single spaces and not trimmed. A doubled or leading space yields
        // an empty component, which fails to parse and rejects the row.
        String[] componentStrings = columns[indexOfColumn(columnName)].split(SSC_CSV_COLOR_COMPONENT_SEPARATOR);
        final int componentCount = componentStrings.length;
        Integer integer;

        // support for transparent colors (use -1, which would equal '#FFFFFFFF' anyway, as default/fallback)
        if(componentCount == 1 && componentStrings[0].isEmpty()) {
            integer = defaultValue;
        }
        else if(componentCount == 3 || componentCount == 4) {
            int a, r, g, b;
            // Alpha defaults to opaque. With 3 components, each index is shifted by one into R, G,
            // B. For example, "255 0 0" gives argb(255, 255, 0, 0), and "128 255 0 0" keeps alpha
            // 128.
            int[] components = {255, 0, 0, 0};

            for(int i = 0; i < componentCount; i++) {
                try {
                    components[componentCount == 4 ? i : i + 1] = Integer.valueOf(componentStrings[i]);
                } catch(NumberFormatException curNfe) {
                    TwLog.w(SscVisualIdentityManager.class, "Invalid ARGB component " + ARGB[i] + " in row: " + Arrays.toString(columns), curNfe);
                    return null;
                }

                // reject invalid color components
                if(components[componentCount == 4 ? i : i + 1] < 0 || components[componentCount == 4 ? i : i + 1] > 255) {
                    TwLog.w(SscVisualIdentityManager.class, "ARGB component " + ARGB[i] + " is out of range! Expected [0..255], got " + components[componentCount == 4 ? i : i + 1] + ". Row: " + Arrays.toString(columns));
                    return null;
                }
            }

            a = components[0];
            r = components[1];
            g = components[2];
            b = components[3];

            integer = Color.argb(a, r, g, b);
        }
        else {
            integer = null;
            TwLog.w(SscVisualIdentityManager.class, "Invalid color format for column " + columnName + ", expected 3 (RGB) or 4 (ARGB) components, got " + componentCount + ". Row: " + Arrays.toString(columns));
        }

        return integer;
    }

    /**
     * Resolves the icon by drawable name. A missing name or an unknown drawable both yield
     * R.drawable.empty, so the result is always a usable resource ID.
     */
    private static int getIconResId(Context context, String[] columns, String columnName) {
        int transparent = R.drawable.empty; // make an empty transparent icon the default fallback to avoid null checks
        String icon = getString(columns, columnName, null);
        if (!(TextUtils.isEmpty(icon))) {
            int resId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName()); // resource type "drawable" supports PNG as well as VectorDrawable
            if (resId == 0) { // 0 is an invalid resource id: icon not found
                TwLog.w(SscVisualIdentityManager.class, "Could not find matching drawable resource for column " + columnName + ".in row: " + Arrays.toString(columns));
            }
            else {
                return resId;
            }
        }

        return transparent;
    }

    /**
     * Lookup order: my-guide match first, then icon ID, then chapter ID, then the default. The
     * icon map wins over the chapter map.
     */
    public SscVisualIdentity getIdentity(int chapterId, int iconId, int guideId) {
        SscVisualIdentity identity;
        // virtual "my guide" chapters use an ID offset of 1500000000 plus the guide ID
        if(chapterId == 1500000000 + guideId) {
            identity = (mMyGuideIdentity != null) ? mMyGuideIdentity : mDefaultIdentity;
        }
        else {
            // get by icon ID
            identity = (mIconToIdentityMap != null) ? mIconToIdentityMap.get(iconId) : null;

            // get by chapter ID, if no icon match exists
            if(identity == null) {
                identity = (mChapterToIdentityMap != null) ? mChapterToIdentityMap.get(chapterId) : null;
            }

            // we must always return the default identity, if no other matches are found
            if(identity == null) {
                identity = mDefaultIdentity;
            }
        }

        return identity;
    }

    public boolean isDefaultIdentity(SscVisualIdentity identity) {
        // Reference comparison. It holds only for the exact instance registered from the -200 row.
        return mDefaultIdentity == identity;
    }

    /**
     * Inner class, so the run writes straight into the manager's maps and identity fields.
     */
    private class InitializeSscVisualIdentities implements Runnable {
        private Context context;

        InitializeSscVisualIdentities(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            final long curStart = System.currentTimeMillis();

            // we need a valid context to be able to lookup drawables
            if(context == null) {
                TwLog.e(getClass(), "Could not initialize SSC visual identities with null context!");
            }
            else {
                // load all style definitions from .csv
                List<String> rows = loadRows(context);
                // On a missing or invalid CSV nothing is assigned, and the maps stay as they were.
                if(rows != null) {
                    int identityCount = rows.size();

                    // NOTE:   start with restrictive sizing (1:1) of map; we risk exceeding the map's capacity later because of identity collision, but minimize wasted space
                    //         we DO NOT want to keep these maps in memory uninitialized (and set up mapping as we go)
                    mChapterToIdentityMap = new ConcurrentHashMap<>(identityCount);
                    mIconToIdentityMap = new ConcurrentHashMap<>(identityCount);

                    // parse each row to create a visual identity entry
                    int successCount = 0;
                    for(String curRow : rows) {
                        SscVisualIdentity curIdentity = parseIdentity(curRow, context);
                        if(curIdentity != null) {
                            registerChapterIdentity(curIdentity);
                            successCount++;
                        }
                    }

                    // Rows have already been registered by this point. A CSV without a valid -200
                    // row still ends in this exception.
                    if (mDefaultIdentity == null) {
                        throw new IllegalStateException("You must define a default SSC visual identity with ID -200!");
                    }

                    TwLog.i(getClass(), "Loaded " + successCount + "/" + identityCount + " SSC visual identity definitions in " + (System.currentTimeMillis() - curStart) + " milliseconds.");
                }
            }
        }
    }
}
