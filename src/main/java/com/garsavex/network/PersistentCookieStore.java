/*
 * Implements Apache HttpClient's CookieStore with an in-memory map mirrored to a private
 * SharedPreferences file. The constructor loads all stored entries once, dropping those that fail
 * to decode or have already expired. After that, each change updates the map and the preferences
 * together, so reads never touch storage. encode writes a cookie as a fixed sequence of fields in
 * Base64 text, and decode reads the same sequence back. The public methods are synchronized on the
 * store.
 */
package com.garsavex.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garsavex.helpers.TwLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Cookie store that keeps the cookies (and so the server session) in the app's shared preferences,
 * so they survive app restarts. One preference entry per cookie, keyed by name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFERENCES_NAME = "com.garsavex.network.PersistentCookieStore";

    private final SharedPreferences mPreferences;
    /**
     * Keyed by keyOf, so a cookie with the same name, domain and path replaces the earlier one.
     * LinkedHashMap keeps the order in which keys were first added, and getCookies returns cookies
     * in that order.
     */
    private final Map<String, Cookie> mCookies = new LinkedHashMap<>();

    public PersistentCookieStore(final Context context) {
        // The application context is used so that the store does not hold on to a shorter-lived
        // context such as an activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Load the stored cookies, dropping the ones that cannot be read or have expired meanwhile.
        final Date now = new Date();
        final SharedPreferences.Editor editor = mPreferences.edit();
        for (final Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            // String.valueOf sends any non-string value into decode instead of failing with a
            // ClassCastException.
            final Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie == null || cookie.isExpired(now)) {
                editor.remove(entry.getKey());
            } else {
                mCookies.put(entry.getKey(), cookie);
            }
        }
        // All removals found while loading are committed in one asynchronous apply.
        editor.apply();
    }

    @Override
    public synchronized void addCookie(final Cookie cookie) {
        if (cookie == null) {
            return;
        }

        // Example: a cookie named "sid" with a null domain and path "/" gets the key "sid|null|/",
        // because string concatenation renders null as "null".
        final String key = keyOf(cookie);
        // An expired cookie is how a server deletes one.
        if (cookie.isExpired(new Date())) {
            mCookies.remove(key);
            mPreferences.edit().remove(key).apply();
        } else {
            mCookies.put(key, cookie);
            // apply saves in the background, so each add returns without waiting for disk.
            mPreferences.edit().putString(key, encode(cookie)).apply();
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // Returns a copy, so callers can iterate it while other threads add or clear cookies.
        return new ArrayList<>(mCookies.values());
    }

    @Override
    public synchronized boolean clearExpired(final Date date) {
        boolean removed = false;
        final SharedPreferences.Editor editor = mPreferences.edit();
        // Entries are deleted through the iterator; removing them through the map during the loop
        // would throw ConcurrentModificationException.
        for (final Iterator<Map.Entry<String, Cookie>> iterator = mCookies.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<String, Cookie> entry = iterator.next();
            if (entry.getValue().isExpired(date)) {
                iterator.remove();
                editor.remove(entry.getKey());
                removed = true;
            }
        }
        editor.apply();
        // True only when at least one cookie was removed, although the editor is applied in either
        // case.
        return removed;
    }

    @Override
    public synchronized void clear() {
        mCookies.clear();
        mPreferences.edit().clear().apply();
    }

    private static String keyOf(final Cookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private static String encode(final Cookie cookie) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final DataOutputStream out = new DataOutputStream(bytes);
            // The field order must match decode exactly. Null value, domain and path are written
            // as empty strings because writeUTF cannot take null. A string over 65535 encoded
            // bytes makes writeUTF throw, and that surfaces as the IllegalStateException below.
            out.writeUTF(cookie.getName());
            out.writeUTF(nonNull(cookie.getValue()));
            out.writeUTF(nonNull(cookie.getDomain()));
            out.writeUTF(nonNull(cookie.getPath()));
            // -1 marks a cookie with no expiry date; decode only sets an expiry for values of 0 or
            // more.
            out.writeLong(cookie.getExpiryDate() != null ? cookie.getExpiryDate().getTime() : -1L);
            out.writeBoolean(cookie.isSecure());
            out.writeInt(cookie.getVersion());
            out.close();
        } catch (final IOException e) {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
        // NO_WRAP keeps the text on one line, and decode uses the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static Cookie decode(final String encoded) {
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            // Name and value are read first because BasicClientCookie needs them in its
            // constructor.
            final BasicClientCookie cookie = new BasicClientCookie(in.readUTF(), in.readUTF());
            final String domain = in.readUTF();
            final String path = in.readUTF();
            final long expiry = in.readLong();
            cookie.setSecure(in.readBoolean());
            cookie.setVersion(in.readInt());
            // An empty string is what encode wrote for a null domain or path, so in that case
            // nothing is set and the field stays null.
            if (!domain.isEmpty()) {
                cookie.setDomain(domain);
                cookie.setAttribute(ClientCookie.DOMAIN_ATTR, domain);
            }
            if (!path.isEmpty()) {
                cookie.setPath(path);
                cookie.setAttribute(ClientCookie.PATH_ATTR, path);
            }
            if (expiry >= 0) {
                cookie.setExpiryDate(new Date(expiry));
            }
            return cookie;
        } catch (final IOException | IllegalArgumentException e) {
            TwLog.w(PersistentCookieStore.class, "Dropping unreadable stored cookie", e);
            return null;
        }
    }

    private static String nonNull(final String value) {
        return value != null ? value : "";
    }
}
