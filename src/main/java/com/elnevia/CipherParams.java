package com.elnevia;

import java.nio.charset.StandardCharsets;

/**
 * AES/CBC key and IV of the encrypted data files (master.w3w, *.blocks, *.wordlist_java). The
 * data in assets/elnevia were encrypted with these (scripts/elnevia/GenData.java).
 */
public final class CipherParams {
    public static final byte[] KEY = "ElneVia-data-key".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] IV = "ElneVia-data-iv.".getBytes(StandardCharsets.US_ASCII);
}
