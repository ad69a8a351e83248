/*
 * Reverse-geocodes a latitude/longitude. lookup turns the coordinates into fixed-point cartesian
 * form and runs NearestSearch over the IndexFile read from the address data. The entry number it
 * finds selects a tab-separated line from a per-language stream and a two-character code from the
 * index text stream. A language must be registered with addStream before lookup uses it. Every
 * stream is marked at its start and reset before each read, so all reads count from the beginning.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressLookup {

    /**
     * Buffered per-language streams keyed by the lang given to addStream, each marked at position
     * 0.
     */
    private Map<String, BufferedInputStream> streams;
    /**
     * For each language, the byte position of every newline in its stream, in file order; entry k
     * ends at offsets[k].
     */
    private Map<String, List<Integer>> lineOffsets;
    private IndexFile index;
    private Reader reader;

    public AddressLookup(RandomAccessFile addressData, InputStream indexInputStream) throws IOException, ClassNotFoundException {
        System.nanoTime();
        index = new IndexFile(addressData);
        System.nanoTime();
        streams = new HashMap<String, BufferedInputStream>();
        lineOffsets = new HashMap<String, List<Integer>>();
        reader = new BufferedReader(new InputStreamReader(indexInputStream, "UTF8"));
        // Marks the start so lookup can reset to it; the read limit is the byte count available
        // now plus one.
        reader.mark(indexInputStream.available() + 1);
    }

    /**
     * For offsets [5, 12], entry 0 is bytes 0..4 and entry 1 starts at 5 with length 7. It
     * therefore includes the previous line's newline, which trim removes. The text is split at the
     * first tab into name and detail, and a line without a tab gives an empty detail.
     */
    private AddressEntry readEntry(int index, String lang) throws IOException {
        List<Integer> offsets = lineOffsets.get(lang);
        int start;
        int len;
        if (index == 0) {
            start = 0;
            len = offsets.get(0);
        } else {
            start = offsets.get(index - 1);
            len = offsets.get(index) - start;
        }
        BufferedInputStream stream = streams.get(lang);
        stream.reset();
        stream.skip(start);
        byte[] data = new byte[len];
        stream.read(data, 0, data.length);
        String alt = new String(data, 0, data.length, "UTF-8");
        String[] split = alt.trim().split("\t", 2);
        if (split.length == 2) return new AddressEntry(split[0], split[1]);
        else if (split.length == 1) return new AddressEntry(split[0], "");
        else return new AddressEntry("", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns null when no index is loaded or when reading the entry throws. Otherwise the address
     * is the name, or name + ", " + detail when the detail is non-empty.
     */
    public LookupResult lookup(String lang, LatLng coordinates, int radiusInMeters) {
        if (index == null) {
            return null;
        }
        Integer result = null;
        // Starts at 1,000,000 and grows by the same step on each pass until NearestSearch reports
        // a hit.
        int sampleRadius = 1000000;
        // Widen the search radius until a nearest entry is found
        while (result == null) {
            double latRadians = Math.toRadians(coordinates.lat);
            double lngRadians = Math.toRadians(coordinates.lng);
            double cosLat = Math.cos(latRadians);
            double sinLat = Math.sin(latRadians);
            double cosLng = Math.cos(lngRadians);
            double sinLng = Math.sin(lngRadians);
            // Earth-centred cartesian coordinates in the index's fixed-point scale
            Point3D point = new Point3D((int) (cosLng * (2.68435455875E08 * cosLat)), (int) (sinLng * (cosLat * 2.68435455875E08)),
                    (int) (sinLat * 2.68435455875E08));
            result = new NearestSearch(this.index, point, sampleRadius).result;
            sampleRadius += 1000000;
        }
        if (result != null) {
            try {
                AddressEntry entry = readEntry(result, lang);
                char[] buffer = new char[2];
                reader.reset();
                // Each entry takes three characters in the index text, and the first two are read,
                // so entry 5 starts at character 15.
                reader.skip(result * 3);
                reader.read(buffer, 0, 2);
                String countryCode = new String(buffer, 0, 2);
                // An entry with neither name nor detail in the requested language falls back to
                // the "en" stream.
                if (isEmpty(entry.name) && isEmpty(entry.detail)) {
                    entry = readEntry(result, "en");
                }
                String address;
                if (isEmpty(entry.detail)) {
                    address = entry.name;
                    return new LookupResult(address, entry.name, countryCode);
                } else {
                    address = entry.name + ", " + entry.detail;
                    return new LookupResult(address, entry.name, countryCode);
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public void removeStream(String lang) throws IOException {
        if (streams.containsKey(lang)) {
            streams.get(lang).close();
            streams.remove(lang);
        }
    }

    /**
     * Reads the whole stream once to record newline positions and replaces any earlier stream and
     * offsets for the same lang.
     */
    public void addStream(String lang, InputStream stream) throws IOException {
        int i = 0;
        int read;
        List<Integer> lineOffsets = new ArrayList<Integer>();

        BufferedInputStream buffered = new BufferedInputStream(stream);
        buffered.mark(stream.available() + 1);
        this.streams.put(lang, buffered);

        while ((read = buffered.read()) != -1)
        {
            // Byte 10 is a newline. The offsets are byte positions, so they match skip counts even
            // for multi-byte UTF-8 text.
            if (read == 10) lineOffsets.add(i);
            i++;
        }
        this.lineOffsets.put(lang, lineOffsets);

    }

}
