// Stand-in for the app's content server: accounts, sessions and devices, purchases and coupons, and what users send in.
package contentserver;

import contentserver.ContentServer.Req;
import contentserver.ContentServer.Res;
import contentserver.ContentServer.Xml;

import java.security.SecureRandom;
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
import java.util.regex.Pattern;

/**
 * The users, their sessions (a cookie) and devices, the mobile sales and coupons, the upsell
 * intents, registered devices, push notifications, reviews and feedback. Everything is in memory.
 */
final class Accounts {

    /**
     * Name of the cookie that holds the session token: startSession sets it, sessionUser looks it
     * up and endSession clears it.
     */
    static final String SESSION_COOKIE = "gsession";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * 24 hours in milliseconds. validCode refuses any code older than this, but an expired code is
     * never removed from mCodes; it is only refused.
     */
    private static final long CODE_LIFETIME_MILLIS = 24L * 3600L * 1000L;
    /** Parameters every API request carries; content feedback treats the others as the changed items. */
    private static final Set<String> COMMON_PARAMS = new HashSet<>(Arrays.asList("app_identifier", "market_id", "ua_hash",
            "install_id", "platform_id", "partner_id", "debug", "location_id", "guide_id", "email"));

    /**
     * An account. The id comes from mNextUserId. email is null for a social account that signed in
     * with a token only, and password stays null until sign-up or a reset sets it; getUserData
     * reports has_password from it.
     */
    static final class User {
        long id;
        String email;
        String username;
        String password;
        /**
         * The default provider marks e-mail and password accounts. Only these are signed in by
         * password, and only these get reset e-mails.
         */
        String provider = "garsavex";
        /** Social sign-in: provider and the identity (e-mail or token) it was first seen with. */
        String identity;
        boolean confirmed;
        boolean newsletter;
        /**
         * Keyed by ua hash. Insertion order keeps the order in which devices were first admitted,
         * which is the order appendDevices lists them in.
         */
        final Map<String, Device> devices = new LinkedHashMap<>();
    }

    /**
     * A device linked to an account. deactivate_device clears active; sessionUser then gives no
     * user on that device until admitDevice activates it again.
     */
    static final class Device {
        String uaHash;
        String model;
        boolean active = true;
        /**
         * Set only by markSynced; it stays 0 for a device that never synced.
         */
        long lastSyncedSeconds;
    }

    /** A code sent by e-mail (or handed out at sign-in): what it is for and for whom. */
    static final class Code {
        /**
         * Twelve lowercase hex characters (randomHex(6)). This is also the key of the code in
         * mCodes.
         */
        String code;
        /**
         * One of "signup", "reset", "social", "device" or "email_change", as created in this file;
         * validCode can demand a kind.
         */
        String kind;
        /**
         * 0 when the code has no user yet, as for the "social" code of an unknown identity.
         */
        long userId;
        String email;
        String provider;
        String identity;
        /**
         * Set when the Code is built; validCode compares its age with CODE_LIFETIME_MILLIS.
         */
        long created = System.currentTimeMillis();
    }

    /**
     * A recorded download or purchase of a guide or package, tied to a device and possibly to an
     * account.
     */
    static final class Sale {
        long id;
        /**
         * A repeated request id makes addMobileSale answer with the earlier sale instead of
         * recording another.
         */
        String requestId;
        int guideId;
        int couponId;
        String inAppProductId;
        String type;
        /**
         * False for previews and basic_free downloads. Only value sales count as ownership
         * (hasGuide) and are listed by getMobileSales and restorePurchases.
         */
        boolean value;
        boolean billable;
        String uaHash;
        /**
         * 0 means the sale is not linked to any account.
         */
        long userId;
        /**
         * Milliseconds. Callers compare it in seconds, and it is bumped on link, unlink and
         * transfer so that getMobileSales reports the sale again.
         */
        long changed = System.currentTimeMillis();
        String orderId;
        /**
         * The catalogue package the sale bought. Non-null marks a package sale; covers then checks
         * its guide_ids instead of guideId.
         */
        Map<String, String> packageDeal;
    }

    static final class Review {
        long id;
        int locationId;
        int guideId;
        long userId;
        String authorName;
        /**
         * UTC text "yyyy-MM-dd HH:mm:ss", set by addReview.
         */
        String creationTime;
        String text;
    }

    private final Catalogue mCatalogue;
    /**
     * One generator serves session tokens, e-mailed codes and gift coupon codes.
     */
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    /**
     * Session token to user id. A user can hold many tokens at once, one per sign-in, and
     * endSession removes only the request's token.
     */
    private final Map<String, Long> mSessions = new LinkedHashMap<>();
    /**
     * Codes by their text. A code is removed only when it is used successfully, so failed attempts
     * leave it usable until it expires.
     */
    private final Map<String, Code> mCodes = new LinkedHashMap<>();
    /**
     * Each entry is {to, subject, body, code}: lastMailedCode reads index 3 and sentMails reads
     * the first three.
     */
    private final List<String[]> mMails = new ArrayList<>();
    private final Map<Long, Sale> mSales = new LinkedHashMap<>();
    /**
     * Gift coupons made by createCoupon. allCoupons places them after the catalogue's coupons.
     */
    private final List<Map<String, String>> mCreatedCoupons = new ArrayList<>();
    /**
     * ua hash to {location id, type, provider}, stored as strings; the provider may be null.
     */
    private final Map<String, String[]> mUpsellIntents = new LinkedHashMap<>();
    /**
     * ua hash to a copy of the parameters of its last register_device request; deviceModel reads
     * device_model from it.
     */
    private final Map<String, Map<String, String>> mRegisteredDevices = new LinkedHashMap<>();
    /**
     * Notification id to {type_id, url}. It is seeded from the catalogue, and
     * send_push_notification adds copies under new ids.
     */
    private final Map<Integer, String[]> mPushNotifications = new LinkedHashMap<>();
    /**
     * Written and cleared only by developerOptions in this class.
     */
    private final Map<String, String> mLastVisitedSsc = new LinkedHashMap<>();
    private final List<Review> mReviews = new ArrayList<>();
    private final List<Map<String, String>> mFeedback = new ArrayList<>();
    /**
     * The next ids handed out. Each counter only grows, so ids are never reused, even after
     * reset_device removes sales.
     */
    private long mNextUserId = 1001;
    private long mNextSaleId = 5001;
    private long mNextReviewId = 1001;
    private int mNextCouponId = 9001;

    /**
     * Hands the catalogue this object as its reviewsSource and copies the catalogue's push
     * notifications into mPushNotifications.
     */
    Accounts(Catalogue catalogue) {
        mCatalogue = catalogue;
        catalogue.reviewsSource = this;
        for (Map<String, String> push : catalogue.pushNotifications) {
            // parseInt throws on a non-numeric id, which stops construction. When two entries
            // share an id, the later one wins.
            mPushNotifications.put(Integer.parseInt(push.get("id")), new String[]{push.get("type_id"), push.get("url")});
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sessions and e-mails

    /** The user of the request's session cookie, or null. A deactivated device has no session. */
    synchronized User sessionUser(Req req) {
        // With no cookie the lookup key is null, which matches no token, so the result is null.
        Long userId = mSessions.get(req.cookies.get(SESSION_COOKIE));
        User user = userId != null ? mUsers.get(userId) : null;
        if (user == null) {
            return null;
        }
        // A device the account does not list still gets the user. Only a listed but deactivated
        // device blocks the session.
        Device device = user.devices.get(req.uaHash());
        return device != null && !device.active ? null : user;
    }

    private void startSession(Req req, User user) {
        // 16 random bytes give a 32-character token.
        String token = randomHex(16);
        mSessions.put(token, user.id);
        // HttpOnly keeps the cookie out of page scripts; Path=/ sends it with every request to
        // this server.
        req.setCookies.add(SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    private void endSession(Req req) {
        // Removing the token on the server is what ends the session. The empty cookie with
        // Max-Age=0 asks the client to drop its copy.
        mSessions.remove(req.cookies.get(SESSION_COOKIE));
        req.setCookies.add(SESSION_COOKIE + "=; Path=/; Max-Age=0");
    }

    /**
     * Each byte becomes two lowercase hex digits, so the text has twice as many characters as
     * bytes. %02x treats a negative byte as unsigned, so -1 gives "ff".
     */
    private String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Codes are stored before being returned, so the caller only has to pass code.code on. Without
     * a user, userId is 0.
     */
    private Code newCode(String kind, User user, String email) {
        Code code = new Code();
        code.code = randomHex(6);
        code.kind = kind;
        code.userId = user != null ? user.id : 0;
        code.email = email;
        mCodes.put(code.code, code);
        return code;
    }

    /**
     * A null kind accepts any kind. The code stays in mCodes here; callers remove it once it has
     * done its job.
     */
    private Code validCode(String code, String kind) {
        Code found = code != null ? mCodes.get(code) : null;
        if (found == null || (kind != null && !found.kind.equals(kind)) || System.currentTimeMillis() - found.created > CODE_LIFETIME_MILLIS) {
            return null;
        }
        return found;
    }

    /** "Sends" an e-mail: kept in the outbox (GET /mail, {@link ContentServer#getSentMails()}) and printed. */
    private void mail(String to, String subject, String link, String code) {
        String body = "Open " + link + " or enter the code " + code;
        mMails.add(new String[]{to, subject, body, code});
        System.out.println("Content server stand-in: mail to " + to + ": " + subject + ": " + body);
    }

    /**
     * Searches from the newest mail backwards and compares addresses ignoring case, so it returns
     * the latest code sent to that address, or null if none was sent.
     */
    synchronized String lastMailedCode(String email) {
        for (int i = mMails.size() - 1; i >= 0; i--) {
            if (mMails.get(i)[0].equalsIgnoreCase(email)) {
                return mMails.get(i)[3];
            }
        }
        return null;
    }

    /**
     * One line per mail, "to | subject | body", oldest first; the body already contains the link
     * and the code.
     */
    synchronized List<String> sentMails() {
        List<String> lines = new ArrayList<>();
        for (String[] mail : mMails) {
            lines.add(mail[0] + " | " + mail[1] + " | " + mail[2]);
        }
        return lines;
    }

    /**
     * Ignores case and returns the first match in creation order. Users with no e-mail address are
     * skipped.
     */
    private User userByEmail(String email) {
        for (User user : mUsers.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static String passwordHint(User user) {
        if (user.email == null || user.email.indexOf('@') < 1) {
            return "";
        }
        return user.email.charAt(0) + "***" + user.email.substring(user.email.indexOf('@'));
    }

    /**
     * Read from the catalogue settings on each call, default 6. A non-numeric setting makes
     * parseInt throw.
     */
    private int minPasswordLength() {
        return Integer.parseInt(mCatalogue.setting("min_password_length", "6"));
    }

    private Res invalidPassword() {
        return Xml.fail(ContentServer.ERR_INVALID_PASSWORD, "The password must have at least " + minPasswordLength() + " characters.");
    }

    // ---------------------------------------------------------------------------------------------
    // Devices

    private int activeDeviceLimit() {
        // Read on each call like the password length, default 3.
        return Integer.parseInt(mCatalogue.setting("active_device_limit", "3"));
    }

    /**
     * The model the device reported at register_device, or "Android device" if it never registered
     * or sent no model.
     */
    private String deviceModel(String uaHash) {
        Map<String, String> registered = mRegisteredDevices.get(uaHash);
        String model = registered != null ? registered.get("device_model") : null;
        return model != null ? model : "Android device";
    }

    /**
     * One empty element per device. platform_id is always 3, and is_current marks the request's
     * own device.
     */
    private void appendDevices(Xml xml, User user, String currentUaHash) {
        for (Device device : user.devices.values()) {
            xml.empty("device", "ua_hash", device.uaHash, "model", device.model, "platform_id", 3,
                    "is_current", device.uaHash.equals(currentUaHash) ? 1 : 0, "is_active", device.active ? 1 : 0,
                    "last_synced", device.lastSyncedSeconds);
        }
    }

    /** Lets the request's device use the account: null if it may, else the device-limit answer. */
    private Res admitDevice(Req req, User user) {
        // An active device already linked is let in at once, with no limit check, even if the
        // limit has since been lowered.
        Device device = user.devices.get(req.uaHash());
        if (device != null && device.active) {
            return null;
        }
        // Only active devices count, and the request's device is not among them. Example: with the
        // limit at 3 and three active devices, a fourth device is refused, while a known but
        // deactivated device is refused just as a new one would be.
        long active = user.devices.values().stream().filter(d -> d.active).count();
        if (active >= activeDeviceLimit()) {
            // A "device" code comes back in the refusal. deactivateDevice accepts it in place of a
            // session, so the user can free a slot without being signed in.
            Code code = newCode("device", user, user.email);
            Xml xml = new Xml();
            appendDevices(xml, user, req.uaHash());
            return Xml.fail(ContentServer.ERR_DEVICE_LIMIT, "You are signed in on " + active + " devices already. Deactivate one to continue.",
                    xml, "user_id", user.id, "code", code.code, "active_device_limit", activeDeviceLimit());
        }
        // A new device is linked; a known one is reactivated. Both take the latest registered
        // model.
        if (device == null) {
            device = new Device();
            device.uaHash = req.uaHash();
            user.devices.put(device.uaHash, device);
        }
        device.model = deviceModel(device.uaHash);
        device.active = true;
        return null;
    }

    /**
     * A ua hash not linked to the user is ignored.
     */
    synchronized void markSynced(User user, String uaHash, long seconds) {
        Device device = user.devices.get(uaHash);
        if (device != null) {
            device.lastSyncedSeconds = seconds;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // user_mgmt

    synchronized Res userManagement(Req req) {
        // A missing second path part becomes "null" and falls to the 404 default.
        switch (String.valueOf(req.part(1))) {
            case "sign_in": return signIn(req);
            case "sign_up": return signUp(req);
            case "get_user_data": return getUserData(req);
            case "update_user_data": return updateUserData(req);
            case "check_session":
                return sessionUser(req) != null ? Xml.ok() : Xml.fail(ContentServer.ERR_SESSION_INVALID, "Your session has expired. Please sign in again.");
            case "check_user_input": return checkUserInput(req);
            case "verify_code": return verifyCode(req);
            case "deactivate_device": return deactivateDevice(req);
            case "get_devices": return getDevices(req);
            case "sign_out":
                // Works with or without a valid session; it always answers OK.
                endSession(req);
                return Xml.ok();
            case "send_signup_email": return sendSignUpEmail(req);
            case "send_reset_password_email": return sendResetPasswordEmail(req);
            case "send_email_change_email": return sendEmailChangeEmail(req);
            default: return Res.status(404);
        }
    }

    /**
     * Password accounts are found by e-mail, social accounts by provider plus identity. Both must
     * pass admitDevice before a session starts, so a refused device gets no cookie.
     */
    private Res signIn(Req req) {
        String provider = req.param("provider") != null ? req.param("provider") : "garsavex";
        String email = req.param("email");
        String token = req.param("token");
        User user;
        // Checks run in this order: no account, unconfirmed address, then wrong password. The
        // token parameter carries the password.
        if (provider.equals("garsavex")) {
            user = email != null ? userByEmail(email) : null;
            if (user == null) {
                return Xml.fail(ContentServer.ERR_SIGN_IN, "There is no account with this e-mail address.");
            }
            if (!user.confirmed) {
                return Xml.fail(ContentServer.ERR_EMAIL_NOT_CONFIRMED, "Please confirm your e-mail address first: we have sent you a link.");
            }
            if (user.password == null || !user.password.equals(token)) {
                return Xml.fail(ContentServer.ERR_SIGN_IN, "The e-mail address or the password is wrong.");
            }
        } else {
            // The identity is the lower-cased e-mail when one is given, else the token. This
            // matches how signUp stores it from the social code.
            String identity = email != null ? email.toLowerCase(Locale.US) : token;
            if (identity == null) {
                return Xml.fail(ContentServer.ERR_SIGN_IN, "Signing in with " + provider + " failed.");
            }
            user = null;
            // The loop does not stop at a match, so if several accounts share provider and
            // identity, the last one found wins.
            for (User candidate : mUsers.values()) {
                if (provider.equals(candidate.provider) && identity.equals(candidate.identity)) {
                    user = candidate;
                }
            }
            if (user == null) {
                // For an unknown social identity, the answer carries a "social" code that holds
                // the provider and identity. signUp then turns that code into a new account.
                Code code = newCode("social", null, email);
                code.provider = provider;
                code.identity = identity;
                return Xml.fail(ContentServer.ERR_SOCIAL_IDENTITY_UNKNOWN, "Please complete your sign-up.", new Xml(), "code", code.code);
            }
        }
        // The admit check comes before startSession; on refusal the device-limit answer goes back
        // and no session is created.
        Res refused = admitDevice(req, user);
        if (refused != null) {
            return refused;
        }
        startSession(req, user);
        return Xml.ok(new Xml(), "user_id", user.id, "active_device_limit", activeDeviceLimit());
    }

    /**
     * A password sign-up finishes an account created by sendSignUpEmail, using its "signup" code.
     * A social sign-up creates the account from a "social" code. In both cases the account is
     * confirmed before the device check, and stays so even if the device is refused.
     */
    private Res signUp(Req req) {
        String provider = req.param("provider") != null ? req.param("provider") : "garsavex";
        String username = req.param("username");
        if (username == null || username.trim().isEmpty()) {
            return Xml.fail(ContentServer.ERR_INVALID_INPUT, "Please enter a name.");
        }
        User user;
        if (provider.equals("garsavex")) {
            Code code = validCode(req.param("code"), "signup");
            // user_id must match the code's account. It defaults to 0, which never matches a
            // signup code because those always carry a user.
            if (code == null || code.userId != req.longParam("user_id", 0)) {
                return Xml.fail(ContentServer.ERR_INVALID_CODE, "This sign-up link is not valid any more. Please sign up again.");
            }
            String password = req.param("token");
            if (password == null || password.length() < minPasswordLength()) {
                return invalidPassword();
            }
            // The user exists because sendSignUpEmail creates the account before making its signup
            // code.
            user = mUsers.get(code.userId);
            user.password = password;
            // The code is removed only after the password passes, so a too-short password can be
            // retried with the same link.
            mCodes.remove(code.code);
        } else {
            Code code = validCode(req.param("code"), "social");
            if (code == null || !provider.equals(code.provider)) {
                return Xml.fail(ContentServer.ERR_INVALID_CODE, "Signing up with " + provider + " failed. Please try again.");
            }
            // A new account is made for each valid social code; no existing account is looked up
            // here.
            user = new User();
            user.id = mNextUserId++;
            user.provider = provider;
            user.identity = code.identity;
            user.email = code.email;
            mUsers.put(user.id, user);
            mCodes.remove(code.code);
        }
        user.username = username.trim();
        user.confirmed = true;
        // Only the exact value "1" subscribes; anything else, including no value, unsubscribes.
        user.newsletter = "1".equals(req.param("newsletter"));
        // If the device is refused, the confirmed account, its password or new user, and the spent
        // code all remain; only the session is withheld.
        Res refused = admitDevice(req, user);
        if (refused != null) {
            return refused;
        }
        startSession(req, user);
        return Xml.ok(new Xml(), "user_id", user.id);
    }

    private Res getUserData(Req req) {
        User user = sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in.");
        }
        // profile_picture_url is always empty; has_password is 1 once any password has been set.
        Xml xml = new Xml().empty("user", "username", user.username, "email", user.email, "has_password", user.password != null ? 1 : 0,
                "password_hint", passwordHint(user), "profile_picture_url", "");
        return Xml.ok(xml);
    }

    /** Resets the password by code, changes it (old and new) or sets it (new only, signed in). */
    private Res updateUserData(Req req) {
        // With a code, the call resets the password and needs no session. Without one, it needs a
        // session and updates the password and/or the name.
        String password = req.param("password");
        if (req.param("code") != null) {
            Code code = validCode(req.param("code"), "reset");
            if (code == null || code.userId != req.longParam("user_id", 0)) {
                return Xml.fail(ContentServer.ERR_INVALID_CODE, "This link to reset your password is not valid any more.");
            }
            if (password == null || password.length() < minPasswordLength()) {
                return invalidPassword();
            }
            User user = mUsers.get(code.userId);
            user.password = password;
            mCodes.remove(code.code);
            // The reset succeeds even when the device is refused; the caller then gets OK but no
            // session cookie.
            if (admitDevice(req, user) == null) {
                startSession(req, user);
            }
            return Xml.ok();
        }
        User user = sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in.");
        }
        // The old password is checked only when it is sent. A signed-in user without a password,
        // such as a social account, can therefore set one by sending only the new password.
        if (req.param("old_password") != null && !req.param("old_password").equals(user.password)) {
            return Xml.fail(ContentServer.ERR_WRONG_OLD_PASSWORD, "The current password is wrong.");
        }
        // A too-short new password fails before anything is saved, so the name in the same request
        // is not changed either.
        if (password != null) {
            if (password.length() < minPasswordLength()) {
                return invalidPassword();
            }
            user.password = password;
        }
        if (req.param("username") != null) {
            user.username = req.param("username").trim();
        }
        return Xml.ok();
    }

    /**
     * Only the form is validated: a trimmed name of 2 to 40 characters and the minimum password
     * length. Nothing is stored and no duplicate name is looked for.
     */
    private Res checkUserInput(Req req) {
        String username = req.param("username");
        if (username == null || username.trim().length() < 2 || username.trim().length() > 40) {
            return Xml.fail(ContentServer.ERR_INVALID_INPUT, "Please enter a name of 2 to 40 characters.");
        }
        String password = req.param("password");
        if (password == null || password.length() < minPasswordLength()) {
            return invalidPassword();
        }
        return Xml.ok();
    }

    /** Resolves an e-mailed sign-up or password-reset code to its account. */
    private Res verifyCode(Req req) {
        // Any kind passes validCode, then only signup and reset are accepted. The code is not
        // removed, so it is still valid for the following signUp or updateUserData call.
        Code code = validCode(req.param("code"), null);
        if (code == null || !(code.kind.equals("signup") || code.kind.equals("reset"))) {
            return Xml.fail(ContentServer.ERR_INVALID_CODE, "This code is not valid any more.");
        }
        // Signup and reset codes always carry an existing user, so user is not null here.
        User user = mUsers.get(code.userId);
        return Xml.ok(new Xml(), "user_id", user.id, "user_name", user.username != null ? user.username : "", "password_hint", passwordHint(user));
    }

    /**
     * Allowed for the signed-in owner of user_id, or with a "device" code from a device-limit
     * refusal. The code is not removed, so within its lifetime it can deactivate several devices.
     */
    private Res deactivateDevice(Req req) {
        long userId = req.longParam("user_id", 0);
        User session = sessionUser(req);
        Code code = validCode(req.param("code"), "device");
        boolean allowed = (session != null && session.id == userId) || (code != null && code.userId == userId);
        User user = mUsers.get(userId);
        if (!allowed || user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in again.");
        }
        // A missing device_ua_hash becomes "null", which normally matches no device and gives the
        // not-found answer.
        Device device = user.devices.get(String.valueOf(req.param("device_ua_hash")));
        if (device == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "This device is not linked to your account.");
        }
        device.active = false;
        return Xml.ok();
    }

    private Res getDevices(Req req) {
        User user = sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in.");
        }
        Xml xml = new Xml();
        appendDevices(xml, user, req.uaHash());
        return Xml.ok(xml, "active_device_limit", activeDeviceLimit());
    }

    /**
     * A new address creates an unconfirmed account; an unconfirmed existing one is reused. Each
     * call makes a new signup code, and older ones stay valid until they expire or are used.
     */
    private Res sendSignUpEmail(Req req) {
        String email = req.param("email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return Xml.fail(ContentServer.ERR_INVALID_EMAIL, "Please enter a valid e-mail address.");
        }
        User user = userByEmail(email);
        if (user != null && user.confirmed) {
            return Xml.fail(ContentServer.ERR_EMAIL_REGISTERED, "This e-mail address is already registered. Please sign in.");
        }
        if (user == null) {
            user = new User();
            user.id = mNextUserId++;
            user.email = email;
            // The lower-cased address becomes the identity, the same form that signIn builds for
            // social identities.
            user.identity = email.toLowerCase(Locale.US);
            mUsers.put(user.id, user);
        }
        Code code = newCode("signup", user, email);
        mail(email, "Complete your sign-up", "garsavex://complete_signup?code=" + code.code, code.code);
        return Xml.ok();
    }

    private Res sendResetPasswordEmail(Req req) {
        String email = req.param("email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return Xml.fail(ContentServer.ERR_INVALID_EMAIL, "Please enter a valid e-mail address.");
        }
        User user = userByEmail(email);
        // The answer is OK whether or not a mail was sent, so it does not reveal whether the
        // address has an account.
        if (user != null && user.confirmed && "garsavex".equals(user.provider)) {
            Code code = newCode("reset", user, email);
            mail(email, "Reset your password", "garsavex://reset_password?code=" + code.code, code.code);
        }
        return Xml.ok();
    }

    /**
     * The new address is only mailed a code here; the account keeps its old address until
     * confirmEmailChange.
     */
    private Res sendEmailChangeEmail(Req req) {
        User user = sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in.");
        }
        String email = req.param("new_email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return Xml.fail(ContentServer.ERR_INVALID_EMAIL, "Please enter a valid e-mail address.");
        }
        // The address is checked again at confirmation, because another account may take it
        // meanwhile.
        if (userByEmail(email) != null) {
            return Xml.fail(ContentServer.ERR_EMAIL_REGISTERED, "This e-mail address is already registered.");
        }
        Code code = newCode("email_change", user, email);
        mail(email, "Confirm your new e-mail address", req.baseUrl + "/confirm_email_change?code=" + code.code, code.code);
        return Xml.ok();
    }

    /** GET /confirm_email_change?code=: the mailed link's page; the new address takes effect here. */
    synchronized Res confirmEmailChange(Req req) {
        Code code = validCode(req.param("code"), "email_change");
        String message;
        if (code == null) {
            message = "This link is not valid any more.";
        } else if (userByEmail(code.email) != null) {
            message = "This e-mail address is already registered.";
        } else {
            mUsers.get(code.userId).email = code.email;
            mCodes.remove(code.code);
            message = "Your e-mail address is now " + code.email + ".";
        }
        // The message contains the new address, so it is escaped before going into the HTML.
        return Res.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>E-mail address</title></head><body><p>"
                + Xml.escape(message) + "</p></body></html>\n");
    }

    // ---------------------------------------------------------------------------------------------
    // Devices, upsell, pushes, developer options

    synchronized Res registerDevice(Req req) {
        // Keeps a copy of all parameters of the latest registration, then refreshes the model of
        // every account's device with this ua hash.
        mRegisteredDevices.put(req.uaHash(), new LinkedHashMap<>(req.params));
        for (User user : mUsers.values()) {
            Device device = user.devices.get(req.uaHash());
            if (device != null) {
                device.model = deviceModel(req.uaHash());
            }
        }
        return Xml.ok();
    }

    synchronized Res setUpsellIntent(Req req) {
        // Missing numbers become 0 and a missing provider stays null; serverConfig turns that null
        // into "".
        mUpsellIntents.put(req.uaHash(), new String[]{String.valueOf(req.intParam("upsell_intent_location_id", 0)),
                String.valueOf(req.intParam("upsell_intent_type", 0)), req.param("upsell_intent_provider")});
        return Xml.ok();
    }

    /** get_server_config: the settings, and the device's upsell intent (reset once read when asked to). */
    synchronized Xml serverConfig(Req req) {
        List<Object> attributes = new ArrayList<>();
        // A TreeSet sorts the config keys, so the attributes come out in alphabetical order.
        // ${BASE_URL} in any value becomes this request's base URL.
        for (String key : new java.util.TreeSet<>(mCatalogue.config.stringPropertyNames())) {
            if (key.startsWith("config.")) {
                attributes.add(key.substring("config.".length()));
                attributes.add(mCatalogue.config.getProperty(key).replace("${BASE_URL}", req.baseUrl));
            }
        }
        attributes.add("exchange_rates_EUR");
        attributes.add(mCatalogue.setting("exchange_rates_EUR", "EUR:1"));
        Xml xml = new Xml().empty("config", attributes.toArray());
        // The intent is read before the optional reset below, so the answer that clears it still
        // carries it once.
        String[] intent = mUpsellIntents.get(req.uaHash());
        User user = sessionUser(req);
        xml.empty("user_data", "upsell_intent_location_id", intent != null ? intent[0] : "0", "upsell_intent_type", intent != null ? intent[1] : "0",
                "upsell_intent_email", user != null ? user.email : "", "upsell_intent_provider", intent != null && intent[2] != null ? intent[2] : "",
                "upsell_intent_supported_languages_message", "");
        if ("1".equals(req.param("reset_upsell_intent"))) {
            mUpsellIntents.remove(req.uaHash());
        }
        xml.open("ab_tests");
        // stringPropertyNames is an unordered set, so the tests and publishers may come out in any
        // order.
        for (String key : mCatalogue.config.stringPropertyNames()) {
            if (key.startsWith("ab_test.")) {
                xml.empty("test", "name", key.substring("ab_test.".length()), "variant", mCatalogue.config.getProperty(key));
            }
        }
        xml.close("ab_tests");
        for (String key : mCatalogue.config.stringPropertyNames()) {
            if (key.startsWith("publisher.")) {
                xml.empty("publisher", "id", key.substring("publisher.".length()), "author_ids", mCatalogue.config.getProperty(key));
            }
        }
        xml.open("google_sign_in").empty("client", "id", mCatalogue.setting("google_sign_in_client_id", ""),
                "package", mCatalogue.setting("google_sign_in_packages", "com.garsavex.miniapp_298511_free")).close("google_sign_in");
        return xml;
    }

    /**
     * With no id given, -1 is looked up, which matches no notification in the usual case.
     */
    synchronized Res pushNotificationDetails(Req req) {
        String[] push = mPushNotifications.get(req.intParam("push_notification_id", -1));
        if (push == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown notification.");
        }
        // ${BASE_URL} in the stored URL is replaced with the base URL of this request.
        return Xml.ok("type_id", push[0], "url", push[1].replace("${BASE_URL}", req.baseUrl));
    }

    synchronized Res developerOptions(Req req, long startupTime) {
        // get_server_info only reports. The other actions change the state of the request's device
        // or of the given user and answer with a message.
        String action = String.valueOf(req.part(1));
        if (action.equals("get_server_info")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The data time is formatted in UTC, like the startup time.
            Xml xml = new Xml().element("commit", "data of " + format.format(new Date(mCatalogue.dataModified)) + ": "
                    + mCatalogue.guides.size() + " guides, " + mCatalogue.places.size() + " locations");
            for (Map<String, String> push : mCatalogue.pushNotifications) {
                xml.empty("push_notification_template", "id", push.get("id"));
            }
            return Xml.ok(xml, "branch_name", mCatalogue.setting("branch_name", "stand-in"), "startup_time", format.format(new Date(startupTime)));
        }
        String ua = req.uaHash();
        String message;
        switch (action) {
            case "send_push_notification": {
                String[] template = mPushNotifications.get(req.intParam("push_notification_template", -1));
                if (template == null) {
                    return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown push notification template.");
                }
                // The new id is one more than the highest one in use: with ids 3 and 7 the copy
                // gets 8, and with none it gets 1. The template is cloned so that the two entries
                // do not share an array.
                int id = mPushNotifications.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
                mPushNotifications.put(id, template.clone());
                message = "Push notification " + id + " created for device " + ua + " (this server delivers no pushes).";
                break;
            }
            case "reset_device": {
                int removed = 0;
                // The loop runs over a copy, because removing from mSales while iterating over it
                // directly would throw ConcurrentModificationException.
                for (Sale sale : new ArrayList<>(mSales.values())) {
                    if (sale.uaHash.equals(ua)) {
                        mSales.remove(sale.id);
                        removed++;
                    }
                }
                mUpsellIntents.remove(ua);
                mRegisteredDevices.remove(ua);
                mLastVisitedSsc.remove(ua);
                message = "Device " + ua + " reset: " + removed + " mobile sales removed.";
                break;
            }
            case "set_last_visited_ssc_id":
                mLastVisitedSsc.put(ua, String.valueOf(req.param("ssc_id")));
                message = "Last visited chapter of device " + ua + " set to " + req.param("ssc_id") + ".";
                break;
            case "unlink_mobile_sales": {
                long userId = req.longParam("user_id", 0);
                int count = 0;
                for (Sale sale : mSales.values()) {
                    // A missing user_id gives 0, and then no sale is unlinked.
                    if (userId != 0 && sale.userId == userId) {
                        sale.userId = 0;
                        sale.changed = System.currentTimeMillis();
                        count++;
                    }
                }
                message = count + " mobile sales unlinked from user " + userId + ".";
                break;
            }
            default:
                return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown developer option: " + action);
        }
        return Xml.okWithMessage(message, new Xml());
    }

    // ---------------------------------------------------------------------------------------------
    // Purchases

    private List<Map<String, String>> allCoupons() {
        // The catalogue's coupons come first, so coupon and addMobileSale check them before gift
        // coupons.
        List<Map<String, String>> coupons = new ArrayList<>(mCatalogue.coupons);
        coupons.addAll(mCreatedCoupons);
        return coupons;
    }

    /**
     * A guide id of 0 or less never fits by guide, and a null product id never fits by product.
     * Example: guide_id "12" fits guideId 12.
     */
    private static boolean couponFits(Map<String, String> coupon, int guideId, String productId) {
        return (guideId > 0 && coupon.get("guide_id").equals(String.valueOf(guideId)))
                || (productId != null && productId.equals(coupon.get("product_id")));
    }

    /**
     * has_valid: the coupon (with the code given, or one needing none) for the guide or package;
     * redeem: answers the same for a coupon that can be redeemed. No coupon is a FAIL answer.
     */
    synchronized Res coupon(Req req) {
        int guideId = req.intParam("guide_id", 0);
        String productId = req.param("product_id");
        String code = req.param("code");
        boolean redeem = "redeem".equals(req.param("type"));
        for (Map<String, String> coupon : allCoupons()) {
            // A coupon with no code fits only when no code is sent; otherwise codes are compared
            // ignoring case. A missing code becomes "null" for coded coupons.
            boolean codeMatches = coupon.get("code").isEmpty() ? code == null : coupon.get("code").equalsIgnoreCase(String.valueOf(code));
            if (!couponFits(coupon, guideId, productId) || !codeMatches) {
                continue;
            }
            if (redeem) {
                // Checked only for redeem, so has_valid still reports discount coupons that can
                // never be redeemed.
                if ("1".equals(coupon.get("never_redeem"))) {
                    return Xml.fail(ContentServer.ERR_NO_COUPON, "This coupon gives a discount and can't be redeemed.");
                }
            }
            return envelopeFor(coupon, code);
        }
        // Asking without a code gets FAIL with an empty message, so the app can stay silent when
        // no automatic coupon exists.
        return Xml.fail(ContentServer.ERR_NO_COUPON, code != null ? "This coupon code is not valid." : "");
    }

    private static Res envelopeFor(Map<String, String> coupon, String code) {
        // When the request sent a code, that code is echoed as sent; otherwise the coupon's own
        // code is returned.
        return Xml.okWithMessage(coupon.getOrDefault("user_message", ""), new Xml(), "coupon_id", coupon.get("coupon_id"),
                "discount_product_id", coupon.get("discount_product_id"), "never_redeem", coupon.get("never_redeem"),
                "code", code != null ? code : coupon.get("code"), "campaign_parameters", coupon.get("campaign_parameters"));
    }

    /** A gift coupon for a guide the device or user has bought (acquisition_type=purchase). */
    synchronized Res createCoupon(Req req) {
        // location_id is taken as the guide id. The device or the signed-in user must own the
        // guide through a value sale.
        int guideId = req.intParam("location_id", 0);
        if (!"purchase".equals(req.param("acquisition_type")) || !hasGuide(req, guideId)) {
            return Xml.fail(ContentServer.ERR_PURCHASE_NOT_VERIFIED, "Only a guide you own can be given as a gift.");
        }
        Map<String, String> coupon = new LinkedHashMap<>();
        coupon.put("coupon_id", String.valueOf(mNextCouponId++));
        // "GIFT" followed by eight uppercase hex characters.
        coupon.put("code", "GIFT" + randomHex(4).toUpperCase(Locale.US));
        coupon.put("guide_id", String.valueOf(guideId));
        // The product id is empty, so this coupon fits only its guide.
        coupon.put("product_id", "");
        coupon.put("discount_product_id", "");
        // "0" makes the gift usable both for redeeming and for a free value sale in addMobileSale.
        coupon.put("never_redeem", "0");
        coupon.put("campaign_parameters", "utm_campaign=gift");
        coupon.put("user_message", "A friend gives you this guide.");
        mCreatedCoupons.add(coupon);
        return Xml.ok("coupon_id", coupon.get("coupon_id"), "code", coupon.get("code"));
    }

    /** Whether the device or the session's user owns the guide (a value sale of it, or of a package holding it). */
    synchronized boolean hasGuide(Req req, int guideId) {
        User user = sessionUser(req);
        for (Sale sale : mSales.values()) {
            // A sale belongs to the caller if it was made on this device, or if it is linked to
            // the signed-in account.
            boolean mine = sale.uaHash.equals(req.uaHash()) || (user != null && sale.userId == user.id);
            if (mine && sale.value && covers(sale, guideId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A package covers every guide when guide_ids is "*", else the guides in its comma list,
     * compared as written. A single guide sale covers only its own guide.
     */
    private static boolean covers(Sale sale, int guideId) {
        if (sale.packageDeal != null) {
            String guides = sale.packageDeal.get("guide_ids");
            return guides.equals("*") || Arrays.asList(guides.split(",")).contains(String.valueOf(guideId));
        }
        return sale.guideId == guideId;
    }

    /**
     * Returns the first catalogue package whose in-app id or coupon id matches, so a package can
     * be found by either one.
     */
    private Map<String, String> packageDeal(String inAppProductId, int couponId) {
        for (Map<String, String> deal : mCatalogue.packages) {
            if (deal.get("iapp_id").equals(inAppProductId) || deal.get("coupon_id").equals(String.valueOf(couponId))) {
                return deal;
            }
        }
        return null;
    }

    /**
     * Records a sale: previews and free guides always; a guide or package as a value only with a
     * coupon that makes it free for this device or user. Store purchases (is_billable=1) can't be
     * verified here, as no store exists: they are refused.
     */
    synchronized Res addMobileSale(Req req) {
        // A user_id needs a session of that same user. Without a user_id the sale is stored
        // unlinked, with userId 0.
        long userId = req.longParam("user_id", 0);
        User user = sessionUser(req);
        if (userId != 0 && (user == null || user.id != userId)) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in again.");
        }
        String requestId = req.param("request_id");
        // This repeat check runs before any validation, so a retried request gets the earlier sale
        // even if its other parameters now differ.
        for (Sale sale : mSales.values()) {
            if (requestId != null && requestId.equals(sale.requestId)) {
                return saleAnswer(sale);
            }
        }
        // A missing type becomes "null". It is treated as a guide sale, and since it is neither
        // preview nor basic_free it counts as a value sale.
        String type = String.valueOf(req.param("mobile_purchase_type"));
        Sale sale = new Sale();
        sale.requestId = requestId;
        sale.guideId = req.intParam("location_id", 0);
        sale.couponId = req.intParam("coupon_id", 0);
        sale.inAppProductId = req.param("iapp_id");
        sale.type = type;
        sale.billable = "1".equals(req.param("is_billable"));
        sale.uaHash = req.uaHash();
        sale.userId = userId;
        sale.orderId = req.param("order_id");
        boolean isPackage = type.equals("package") || type.equals("gift_package");
        if (isPackage) {
            sale.packageDeal = packageDeal(sale.inAppProductId, sale.couponId);
            if (sale.packageDeal == null) {
                return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown package.");
            }
        } else if (mCatalogue.guides.get(sale.guideId) == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown guide.");
        }
        // Previews and basic_free downloads are stored with no further check; any other type needs
        // a free coupon.
        sale.value = !type.equals("preview") && !type.equals("basic_free");
        if (sale.value) {
            if (sale.billable) {
                return Xml.fail(ContentServer.ERR_PURCHASE_NOT_VERIFIED, "The purchase could not be verified with the store.");
            }
            boolean free = false;
            for (Map<String, String> coupon : allCoupons()) {
                // The sale's coupon must be redeemable and fit the guide, or for a package the
                // package's in-app id. Example: coupon 9001 for guide 12 makes a value sale of
                // guide 12 with coupon_id 9001 free.
                if (coupon.get("coupon_id").equals(String.valueOf(sale.couponId)) && "0".equals(coupon.get("never_redeem"))
                        && couponFits(coupon, isPackage ? 0 : sale.guideId, isPackage ? sale.packageDeal.get("iapp_id") : null)) {
                    // the app learnt the coupon id by validating its code; it redeems the coupon after the download
                    free = true;
                }
            }
            if (!free) {
                return Xml.fail(ContentServer.ERR_PURCHASE_NOT_VERIFIED, "There is no valid coupon for this purchase.");
            }
        }
        // The id is assigned only once every check has passed, so refused requests use up no id.
        sale.id = mNextSaleId++;
        mSales.put(sale.id, sale);
        return saleAnswer(sale);
    }

    private Res saleAnswer(Sale sale) {
        // An unlinked sale has userId 0, which matches no account, so the e-mail is "".
        User owner = mUsers.get(sale.userId);
        return Xml.ok("mobile_sale_id", sale.id, "linked_user_id", sale.userId, "linked_user_email", owner != null ? owner.email : "");
    }

    synchronized Res linkMobileSale(Req req) {
        User user = sessionUser(req);
        if (user == null || user.id != req.longParam("user_id", 0)) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in again.");
        }
        Sale sale = mSales.get(req.longParam("mobile_sale_id", 0));
        int guideId = req.intParam("guide_id", 0);
        // Refused when the sale is unknown, when a guide id (not 0) differs from a single-guide
        // sale, when the sale belongs to another account, or when it is unlinked but was made on
        // another device.
        if (sale == null || (guideId != 0 && sale.packageDeal == null && sale.guideId != guideId)
                || (sale.userId != 0 && sale.userId != user.id) || (sale.userId == 0 && !sale.uaHash.equals(req.uaHash()))) {
            return Xml.fail(ContentServer.ERR_INVALID_MOBILE_SALE, "This purchase can't be linked to your account.");
        }
        // Linking again to the same account is allowed and only bumps changed.
        sale.userId = user.id;
        sale.changed = System.currentTimeMillis();
        return saleAnswer(sale);
    }

    /** The value sales of the session's user and of the ids given, changed since the timestamp. */
    synchronized Res getMobileSales(Req req) {
        User user = sessionUser(req);
        // A missing mobile_sale_ids becomes "null", which matches no sale id, so only the user's
        // own sales are listed.
        Set<String> ids = new HashSet<>(Arrays.asList(String.valueOf(req.param("mobile_sale_ids")).split(",")));
        long since = req.longParam("timestamp", 0);
        long now = System.currentTimeMillis() / 1000L;
        Xml guides = new Xml().open("guides");
        Xml packages = new Xml().open("packages");
        for (Sale sale : mSales.values()) {
            boolean mine = ids.contains(String.valueOf(sale.id)) || (user != null && sale.userId == user.id);
            // changed is compared in whole seconds: a sale changed at 1700000000500 ms is still
            // listed for timestamp 1700000000.
            if (!sale.value || !mine || sale.changed / 1000L < since) {
                continue;
            }
            User owner = mUsers.get(sale.userId);
            String email = owner != null ? owner.email : "";
            if (sale.packageDeal != null) {
                packages.empty("list", "name", sale.packageDeal.get("product_title"), "coupon_id", sale.packageDeal.get("coupon_id"),
                        "mobile_sale_id", sale.id, "linked_user_id", sale.userId, "linked_user_email", email, "notification", "",
                        "uses_left", sale.packageDeal.get("uses_per_client"));
            } else {
                Catalogue.Guide guide = mCatalogue.guides.get(sale.guideId);
                guides.empty("list", "guide_id", guide.id, "location_type_id", guide.get("location_type_id"), "name", guide.name,
                        "linked_user_id", sale.userId, "linked_user_email", email, "mobile_sale_id", sale.id);
            }
        }
        // The returned timestamp is the time of this call, so passing it back next time lists only
        // sales changed since then.
        return Xml.ok(guides.close("guides").append(packages.close("packages")), "timestamp", now);
    }

    /** Store purchases matched by order id; as no store sells here, there is nothing to restore. */
    synchronized Res restorePurchases(Req req) {
        // Removing "null" and "" means that neither a missing parameter nor empty list items match
        // a sale without an order id.
        Set<String> orderIds = new HashSet<>(Arrays.asList(String.valueOf(req.param("order_ids")).split(",")));
        orderIds.remove("null");
        orderIds.remove("");
        Xml guides = new Xml().open("guides");
        Xml packages = new Xml().open("packages");
        for (Sale sale : mSales.values()) {
            // Only value sales with a stored order id can match, and addMobileSale refuses
            // billable value sales, so a match needs a sale that carried an order id through a
            // coupon.
            if (sale.orderId == null || !orderIds.contains(sale.orderId) || !sale.value) {
                continue;
            }
            User owner = mUsers.get(sale.userId);
            if (sale.packageDeal != null) {
                packages.empty("list", "name", sale.packageDeal.get("product_title"), "linked_user_id", sale.userId,
                        "linked_user_email", owner != null ? owner.email : "", "mobile_sale_id", sale.id, "timestamp", sale.changed / 1000L);
            } else {
                Catalogue.Guide guide = mCatalogue.guides.get(sale.guideId);
                guides.empty("list", "guide_id", guide.id, "location_type_id", guide.get("location_type_id"), "name", guide.name,
                        "linked_user_id", sale.userId, "linked_user_email", owner != null ? owner.email : "", "mobile_sale_id", sale.id,
                        "timestamp", sale.changed / 1000L);
            }
        }
        return Xml.ok(guides.close("guides").append(packages.close("packages")));
    }

    /** Moves the sales of another device id (e.g. before a reinstall) to this device and user. */
    synchronized Res transferMobileSales(Req req) {
        // Moves every sale made on from_ua_hash to this device. Sales without an account are
        // linked to the signed-in user, while sales linked to another account keep that owner.
        User user = sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in.");
        }
        String from = req.param("from_ua_hash");
        int count = 0;
        for (Sale sale : mSales.values()) {
            // When from_ua_hash is this device's own hash, nothing moves and the count is 0.
            if (from != null && sale.uaHash.equals(from) && !from.equals(req.uaHash())) {
                sale.uaHash = req.uaHash();
                if (sale.userId == 0) {
                    sale.userId = user.id;
                }
                sale.changed = System.currentTimeMillis();
                count++;
            }
        }
        return Xml.okWithMessage(count + " purchases moved to this device.", new Xml(), "count_transferred", count);
    }

    // ---------------------------------------------------------------------------------------------
    // Reviews and feedback

    synchronized Res addReview(Req req) {
        // The review is attached to the place's guide and keeps the username it had when it was
        // written.
        User user = sessionUser(req);
        if (user == null) {
            return Xml.fail(ContentServer.ERR_SESSION_INVALID, "Please sign in to write a review.");
        }
        Catalogue.Place place = mCatalogue.places.get(req.intParam("location_id", 0));
        if (place == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown place.");
        }
        String text = req.param("text");
        if (text == null || text.trim().isEmpty()) {
            return Xml.fail(ContentServer.ERR_INVALID_INPUT, "Please write your review first.");
        }
        // A new formatter for each call, since SimpleDateFormat objects are not meant to be shared
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Review review = new Review();
        review.id = mNextReviewId++;
        review.locationId = place.id;
        review.guideId = place.guideId;
        review.userId = user.id;
        review.authorName = user.username;
        review.creationTime = format.format(new Date());
        review.text = text.trim();
        mReviews.add(review);
        return Xml.ok("review_id", review.id);
    }

    /**
     * Builds a new list on each call, in the order the reviews were written.
     */
    synchronized List<Review> reviewsOf(int guideId) {
        List<Review> reviews = new ArrayList<>();
        for (Review review : mReviews) {
            if (review.guideId == guideId) {
                reviews.add(review);
            }
        }
        return reviews;
    }

    synchronized Res contentFeedback(Req req) {
        int locationId = req.intParam("location_id", 0);
        // The location must belong to a guide in the catalogue; the e-mail is optional but must be
        // well formed when given.
        if (mCatalogue.guideOf(locationId) == null) {
            return Xml.fail(ContentServer.ERR_NOT_FOUND, "Unknown place.");
        }
        String email = req.param("email");
        if (email != null && !EMAIL.matcher(email).matches()) {
            return Xml.fail(ContentServer.ERR_INVALID_EMAIL, "Please enter a valid e-mail address.");
        }
        Map<String, String> feedback = new LinkedHashMap<>();
        feedback.put("location_id", String.valueOf(locationId));
        feedback.put("email", email);
        // location_id and email are common parameters, so only the changed items are copied here
        // and the two entries above are not overwritten.
        for (Map.Entry<String, String> param : req.params.entrySet()) {
            if (!COMMON_PARAMS.contains(param.getKey())) {
                feedback.put(param.getKey(), param.getValue());
            }
        }
        // At most two entries means only location_id and email were stored. Example: location_id=5
        // plus opening_hours=9-17 gives three entries and is accepted.
        if (feedback.size() <= 2) {
            return Xml.fail(ContentServer.ERR_INVALID_INPUT, "Please tell us what has changed.");
        }
        mFeedback.add(feedback);
        return Xml.okWithMessage("Thank you! Our editors will check your feedback.", new Xml());
    }
}
