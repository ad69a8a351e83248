/*
 * Generates the library's sample data into the directory named by the first argument. Every output
 * path goes through file, which creates missing folders, and binary files are opened through plain
 * or encrypted. The grid, block files and word lists are encrypted. The lower-casing table and the
 * kd-tree geocoder are plain, and the geocoder's text files list places in the same leaf order as
 * its points. Each language's words come from a Random with a fixed per-language seed, so repeated
 * runs produce the same lists.
 */
import com.elnevia.CipherParams;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes the sample data set of the offline three-word-address library (com.elnevia) in the
 * formats its readers expect: a grid around the three guides' cities (Vienna, Paris, Rome), made-up
 * words for each app language, and a reverse geocoder of 22 towns there.
 *
 * Run from the project root after a compile:
 *   java -cp target/classes scripts/elnevia/GenData.java src/main/assets/elnevia
 */
public class GenData {
    /**
     * Index l into this array is also the row of LETTERS, the name column 3 + l of PLACES, the
     * column 1 + l of COUNTRIES and part of the word-list seed, so all of them must keep the same
     * order.
     */
    static final String[] LANGUAGES = {"en", "de", "fr", "it", "es", "ru"};
    /** Per language: consonants, vowels, final letters (words are 2-3 syllables, some with a final letter). */
    static final String[][] LETTERS = {
            {"bdfgklmnprstvwz", "aeiouy", "dklmnprst"},
            {"bdfghklmnprstwz", "aeiouäöü", "lnrst"},
            {"bcdfgjlmnprstv", "aeiouéè", "lnrst"},
            {"bcdfglmnprstvz", "aeiou", ""},
            {"bcdfgjlmnprstñ", "aeiouáó", "lnrsz"},
            {"бвгдзклмнпрстх", "аеиоуя", "йклмнрст"},
    };
    /** Sounds mistaken for each other: each pair of letters costs less to substitute. */
    static final String PAIRS = "bpdtgkvfzsбпдтгквфзс";
    /** Word indices run from 0 to 2499: the first range of CoordinateConverter is 2500^3 squares. */
    static final int WORDS = 2500;
    /**
     * 2500^3 = 15,625,000,000 exceeds the int range; the 2500L literal makes the whole product
     * long.
     */
    static final long SQUARES = 2500L * 2500 * 2500;
    /**
     * Latitude and longitude of the three grid centres; each matches a city row in PLACES.
     */
    static final double[][] AREAS = {{48.2082, 16.3738}, {48.8566, 2.3522}, {41.9028, 12.4964}};
    /** lat, lng, country code, then name per language, in LANGUAGES order. */
    static final String[][] PLACES = {
            {"48.2082", "16.3738", "AT", "Vienna", "Wien", "Vienne", "Vienna", "Viena", "Вена"},
            {"48.2047", "15.6256", "AT", "Sankt Pölten", "Sankt Pölten", "Sankt Pölten", "Sankt Pölten", "Sankt Pölten", "Санкт-Пёльтен"},
            {"47.8151", "16.2465", "AT", "Wiener Neustadt", "Wiener Neustadt", "Wiener Neustadt", "Wiener Neustadt", "Wiener Neustadt", "Винер-Нойштадт"},
            {"48.4102", "15.6031", "AT", "Krems an der Donau", "Krems an der Donau", "Krems an der Donau", "Krems an der Donau", "Krems an der Donau", "Кремс-ан-дер-Донау"},
            {"47.8456", "16.5233", "AT", "Eisenstadt", "Eisenstadt", "Eisenstadt", "Eisenstadt", "Eisenstadt", "Айзенштадт"},
            {"48.1486", "17.1077", "SK", "Bratislava", "Bratislava", "Bratislava", "Bratislava", "Bratislava", "Братислава"},
            {"49.1951", "16.6068", "CZ", "Brno", "Brünn", "Brno", "Brno", "Brno", "Брно"},
            {"47.6875", "17.6504", "HU", "Győr", "Győr", "Győr", "Győr", "Győr", "Дьёр"},
            {"48.8566", "2.3522", "FR", "Paris", "Paris", "Paris", "Parigi", "París", "Париж"},
            {"48.8049", "2.1204", "FR", "Versailles", "Versailles", "Versailles", "Versailles", "Versalles", "Версаль"},
            {"48.9362", "2.3574", "FR", "Saint-Denis", "Saint-Denis", "Saint-Denis", "Saint-Denis", "Saint-Denis", "Сен-Дени"},
            {"48.9601", "2.8788", "FR", "Meaux", "Meaux", "Meaux", "Meaux", "Meaux", "Мо"},
            {"48.5421", "2.6554", "FR", "Melun", "Melun", "Melun", "Melun", "Melun", "Мелён"},
            {"49.0507", "2.1008", "FR", "Pontoise", "Pontoise", "Pontoise", "Pontoise", "Pontoise", "Понтуаз"},
            {"49.4295", "2.0807", "FR", "Beauvais", "Beauvais", "Beauvais", "Beauvais", "Beauvais", "Бове"},
            {"41.9028", "12.4964", "IT", "Rome", "Rom", "Rome", "Roma", "Roma", "Рим"},
            {"41.7350", "12.2900", "IT", "Ostia", "Ostia", "Ostie", "Ostia", "Ostia", "Остия"},
            {"41.9630", "12.7981", "IT", "Tivoli", "Tivoli", "Tivoli", "Tivoli", "Tívoli", "Тиволи"},
            {"41.8090", "12.6800", "IT", "Frascati", "Frascati", "Frascati", "Frascati", "Frascati", "Фраскати"},
            {"42.0930", "11.7960", "IT", "Civitavecchia", "Civitavecchia", "Civitavecchia", "Civitavecchia", "Civitavecchia", "Чивитавеккья"},
            {"42.4207", "12.1077", "IT", "Viterbo", "Viterbo", "Viterbo", "Viterbo", "Viterbo", "Витербо"},
            {"41.4676", "12.9036", "IT", "Latina", "Latina", "Latina", "Latina", "Latina", "Латина"},
    };
    /** Country code, then its name per language. */
    static final String[][] COUNTRIES = {
            {"AT", "Austria", "Österreich", "Autriche", "Austria", "Austria", "Австрия"},
            {"SK", "Slovakia", "Slowakei", "Slovaquie", "Slovacchia", "Eslovaquia", "Словакия"},
            {"CZ", "Czechia", "Tschechien", "Tchéquie", "Cechia", "Chequia", "Чехия"},
            {"HU", "Hungary", "Ungarn", "Hongrie", "Ungheria", "Hungría", "Венгрия"},
            {"FR", "France", "Frankreich", "France", "Francia", "Francia", "Франция"},
            {"IT", "Italy", "Italien", "Italie", "Italia", "Italia", "Италия"},
    };

    /**
     * Output directory; main sets it before any call to file.
     */
    static File root;

    /**
     * Throws ArrayIndexOutOfBoundsException when no output directory argument is given.
     */
    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        writeGrid();
        for (int l = 0; l < LANGUAGES.length; l++) {
            writeWordList(l);
        }
        // One 16-bit entry per UTF-16 char code, 65536 in all, where entry c is
        // Character.toLowerCase of char c, so a reader can index the table directly by char code.
        try (DataOutputStream out = plain("normalisation/ntable.bin")) {
            for (int c = 0; c < 65536; c++) {
                out.writeShort(Character.toLowerCase((char) c));
            }
        }
        writeGeocoder();
        Files.write(file("version.txt").toPath(), "2.3.0\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Width units spanned by one cell of a grid row. Rows are 1/24 degree tall, (row + 0.5) / 24 -
     * 90 is the row's centre latitude, and the equator's 1546 units shrink with its cosine, never
     * below 1. Vienna's row 3316 is centred at 48.1875 degrees, giving floor(1546 * 0.66670) =
     * 1030.
     */
    static int cellWidth(int row) {
        return (int) Math.max(1, Math.floor(1546.0 * Math.cos(((row + 0.5) / 24.0 - 90) / 180 * Math.PI)));
    }

    /** One block of runs: a near-square of cells around each area, together as close to 2500^3 squares as whole cells allow. */
    static void writeGrid() throws Exception {
        List<short[]> runs = new ArrayList<>();
        // Budget in width units of 1546 squares each: 15,625,000,000 / 1546 = 10,106,727.
        long budget = SQUARES / 1546;
        for (int a = 0; a < AREAS.length; a++) {
            // Splits what is left evenly over the remaining areas, so an earlier area's leftover
            // passes on to later ones; Vienna gets 10,106,727 / 3 = 3,368,909.
            long share = budget / (AREAS.length - a), used = 0;
            // Cells are 1/24 degree, and adding 90 and 180 makes rows and columns non-negative;
            // Vienna lands in row 3316, column 4712.
            int row0 = (int) Math.floor((AREAS[a][0] + 90) * 24), col0 = (int) Math.floor((AREAS[a][1] + 180) * 24);
            // Side of a square of cells whose total width fits the share, sized from the centre
            // row: sqrt(3,368,909 / 1030) = 57.19, so 57.
            int side = (int) Math.sqrt((double) share / cellWidth(row0));
            // Rows start side / 2 rows south of the centre and go north. Rows past side continue
            // while the share still pays for at least one cell, so the last run is usually short.
            for (int r = row0 - side / 2; ; r++) {
                // Cell width varies by row, so the count is capped both by side and by what the
                // remaining share can pay for in this row.
                int count = (int) Math.min(side, (share - used) / cellWidth(r));
                // Ends the area once the rest of its share is narrower than one cell of this row.
                if (count == 0) break;
                // A run is start column, row and cell count; these areas' rows and columns fit in
                // a short.
                runs.add(new short[]{(short) (col0 - side / 2), (short) r, (short) count});
                used += (long) count * cellWidth(r);
            }
            // Only what was actually used leaves the budget, so the next share includes this
            // area's leftover.
            budget -= used;
        }
        try (DataOutputStream out = encrypted("att/master.w3w")) {
            out.writeUTF("elnevia sample grid: Vienna, Paris, Rome");
            out.writeShort(1);
            out.writeInt(runs.size());
            out.writeShort(0);
            // Fields are written as separate arrays: every run's start column, then every run's
            // row, then every count, not one run at a time.
            for (int field = 0; field < 3; field++) {
                for (short[] run : runs) out.writeShort(run[field]);
            }
        }
        // English gets no block file here; every other language gets one made only of zero shorts.
        for (String language : LANGUAGES) {
            if (language.equals("en")) continue;
            try (DataOutputStream out = encrypted("att/" + language + ".blocks")) {
                for (int i = 0; i < 627; i++) out.writeShort(0);
            }
        }
    }

    /**
     * Builds WORDS distinct made-up words for language l and writes them with a sorted search
     * index and the confusable-letter table.
     */
    static void writeWordList(int l) throws Exception {
        String consonants = LETTERS[l][0], vowels = LETTERS[l][1], endings = LETTERS[l][2];
        // Fixed seed per language, so each run gives the same list.
        Random random = new Random(298511 + l);
        Set<String> words = new LinkedHashSet<>();
        // The set drops duplicates, so drawing continues until 2500 distinct words exist;
        // insertion order becomes each word's index.
        while (words.size() < WORDS) {
            StringBuilder word = new StringBuilder();
            // One word in four gets three consonant-vowel syllables, the rest two.
            for (int s = random.nextInt(4) == 0 ? 3 : 2; s > 0; s--) {
                word.append(consonants.charAt(random.nextInt(consonants.length()))).append(vowels.charAt(random.nextInt(vowels.length())));
            }
            // One word in three gets a final letter, unless the language's final-letter set is
            // empty, in which case none do.
            if (!endings.isEmpty() && random.nextInt(3) == 0) word.append(endings.charAt(random.nextInt(endings.length())));
            words.add(word.toString());
        }
        List<String> list = new ArrayList<>(words);
        // TreeSet orders the letters by char code, so alphabet positions keep char order.
        TreeSet<Character> letters = new TreeSet<>();
        for (String w : list) for (char c : w.toCharArray()) letters.add(c);
        String alphabet = letters.stream().map(String::valueOf).reduce("", String::concat);
        byte[][] keys = new byte[WORDS][];
        Integer[] order = new Integer[WORDS];
        for (int i = 0; i < WORDS; i++) {
            String w = list.get(i);
            keys[i] = new byte[w.length()];
            // Each letter becomes its alphabet position as a byte, so sorting these keys orders
            // the words by char code.
            for (int j = 0; j < w.length(); j++) keys[i][j] = (byte) alphabet.indexOf(w.charAt(j));
            order[i] = i;
        }
        // Unsigned comparison goes byte by byte and puts a key that is a prefix of another first,
        // e.g. ba before bad.
        Arrays.sort(order, (a, b) -> Arrays.compareUnsigned(keys[a], keys[b]));
        try (DataOutputStream out = encrypted("wordlists/" + LANGUAGES[l] + ".wordlist_java")) {
            byte[][] strings = new byte[WORDS][];
            for (int i = 0; i < WORDS; i++) strings[i] = list.get(i).getBytes(StandardCharsets.UTF_8);
            // Words in index order as UTF-8, so entry i is the word at index i.
            writeTable(out, strings);
            out.writeInt(alphabet.length());
            // Alphabet as UTF-16 chars, two bytes each, after its char count.
            out.writeChars(alphabet);
            byte[][] sorted = new byte[WORDS][];
            for (int k = 0; k < WORDS; k++) sorted[k] = keys[order[k]];
            writeTable(out, sorted);
            // order[k] is the word index of the k-th sorted key, mapping sorted positions back to
            // indices.
            for (int k = 0; k < WORDS; k++) out.writeInt(order[k]);
            // For each sorted key, the length of the prefix it shares with the previous key; the
            // first key has no predecessor and gets 0, and ba followed by bad gives 2.
            for (int k = 0; k < WORDS; k++) {
                int shared = 0;
                while (k > 0 && shared < Math.min(sorted[k].length, sorted[k - 1].length) && sorted[k][shared] == sorted[k - 1][shared]) shared++;
                out.writeInt(shared);
            }
            out.writeInt(0);
            // PAIRS.length() equals the number of ordered pairs that follow: its 10 letter pairs
            // are each written both ways, giving 20 pairs of two chars.
            out.writeInt(PAIRS.length());
            for (int p = 0; p < PAIRS.length(); p += 2) {
                out.writeChar(PAIRS.charAt(p));
                out.writeChar(PAIRS.charAt(p + 1));
                out.writeChar(PAIRS.charAt(p + 1));
                out.writeChar(PAIRS.charAt(p));
            }
        }
    }

    /**
     * Layout: entry count, total byte length, then entries + 1 end offsets starting at 0, so entry
     * i spans offsets i to i + 1, then all bytes joined. Entries ab and c give 2, 3, 0, 2, 3 and
     * abc.
     */
    static void writeTable(DataOutputStream out, byte[][] entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        out.writeInt(entries.length);
        out.writeInt(Arrays.stream(entries).mapToInt(e -> e.length).sum());
        out.writeInt(0);
        for (byte[] entry : entries) {
            data.write(entry);
            out.writeInt(data.size());
        }
        out.write(data.toByteArray());
    }

    /** kd-tree over the places (preorder splits, points in leaf order), then country codes and names in that order. */
    static void writeGeocoder() throws Exception {
        // Smallest power of two at or above the place count: highestOneBit(21) * 2 = 32 leaf slots
        // for 22 places.
        int leaves = Integer.highestOneBit(PLACES.length - 1) * 2;
        List<Integer> splits = new ArrayList<>();
        List<String[]> ordered = new ArrayList<>();
        // Places are copied into a new list because build sorts its input in place.
        build(new ArrayList<>(Arrays.asList(PLACES)), 0, leaves, splits, ordered);
        try (DataOutputStream out = plain("reversegeocode/kd_tree_low_memory.data")) {
            // Header: leaf count, split count (one per inner node, leaves - 1 = 31 here), and
            // point value count (x, y and z per place, 66 here).
            out.writeInt(leaves);
            out.writeInt(splits.size());
            out.writeInt(3 * ordered.size());
            for (int split : splits) out.writeInt(split);
            for (String[] place : ordered) for (int axis = 0; axis < 3; axis++) out.writeInt(coordinate(place, axis));
        }
        StringBuilder countries = new StringBuilder();
        // Text files use the same leaf order as the points, so line i describes point i.
        for (String[] place : ordered) countries.append(place[2]).append('\n');
        Files.write(file("reversegeocode/cities10000.countries.txt").toPath(), countries.toString().getBytes(StandardCharsets.UTF_8));
        for (int l = 0; l < LANGUAGES.length; l++) {
            StringBuilder cities = new StringBuilder();
            for (String[] place : ordered) {
                // Country names are looked up by code; get throws if a place's code has no row in
                // COUNTRIES.
                String country = Arrays.stream(COUNTRIES).filter(c -> c[0].equals(place[2])).findFirst().get()[1 + l];
                cities.append(place[3 + l]).append('\t').append(country).append('\n');
            }
            Files.write(file("reversegeocode/" + LANGUAGES[l] + ".cities.txt").toPath(), cities.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a full binary tree with slots leaves in preorder, so each node records its split
     * before its left and right subtrees. The left half is filled first, so a subtree never holds
     * more places than slots, each leaf holds at most one place, and filled leaves come first in
     * leaf order. With 22 places and 32 slots, the root sends 16 left and 6 right.
     */
    static void build(List<String[]> places, int depth, int slots, List<Integer> splits, List<String[]> ordered) {
        if (slots == 1) {
            ordered.addAll(places);
            return;
        }
        // Axes cycle x, y, z with depth.
        int axis = depth % 3;
        places.sort((a, b) -> Integer.compare(coordinate(a, axis), coordinate(b, axis)));
        int left = Math.min(places.size(), slots / 2);
        // The split value is the largest coordinate on the left along this axis, or 0 when the
        // left side is empty.
        splits.add(left == 0 ? 0 : coordinate(places.get(left - 1), axis));
        build(new ArrayList<>(places.subList(0, left)), depth + 1, slots / 2, splits, ordered);
        build(new ArrayList<>(places.subList(left, places.size())), depth + 1, slots / 2, splits, ordered);
    }

    /** Earth-centred x, y or z in the geocoder's fixed-point units. */
    static int coordinate(String[] place, int axis) {
        // Unit-sphere position from latitude and longitude in degrees, scaled and truncated toward
        // zero, so every value stays within plus or minus 268,435,455.
        double lat = Math.toRadians(Double.parseDouble(place[0])), lng = Math.toRadians(Double.parseDouble(place[1]));
        double v = axis == 0 ? Math.cos(lng) * Math.cos(lat) : axis == 1 ? Math.sin(lng) * Math.cos(lat) : Math.sin(lat);
        return (int) (v * 268435455.875);
    }

    /**
     * Resolves path under root and creates missing parent folders so the file can be opened.
     */
    static File file(String path) {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * Unbuffered, unencrypted stream; the caller must close it.
     */
    static DataOutputStream plain(String path) throws IOException {
        return new DataOutputStream(new FileOutputStream(file(path)));
    }

    /** AES/CBC/PKCS5 with the library's key (CipherParams), as the readers decrypt. */
    static DataOutputStream encrypted(String path) throws Exception {
        // A new Cipher for each call, since the returned stream keeps using it until closed.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CipherParams.KEY, "AES"), new IvParameterSpec(CipherParams.IV));
        // CipherOutputStream writes the final padded block only on close, so the file is complete
        // only once the caller closes the returned stream.
        OutputStream out = new javax.crypto.CipherOutputStream(new FileOutputStream(file(path)), cipher);
        return new DataOutputStream(out);
    }
}
