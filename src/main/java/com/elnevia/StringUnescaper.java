/*
 * Turns backslash escapes in a string into the characters they denote: the quote, apostrophe, b,
 * f, n, r, t and backslash escapes, plus octal codes of up to three digits. unescape returns the
 * input unchanged when it has no backslash. Otherwise it hands the first backslash position to
 * unescapeFrom, which copies the plain runs between backslashes and appends one decoded character
 * per escape. A trailing backslash or an unknown escape throws UnescapeException with the
 * backslash's position.
 */
package com.elnevia;

public final class StringUnescaper implements Product {

    public static StringUnescaper INSTANCE = null;

    static {
        new StringUnescaper();
    }

    private StringUnescaper() {
        INSTANCE = this;
    }

    /**
     * i marks the start of text not yet copied, and nextBackslash marks the escape being decoded.
     * The loop ends when indexOf finds no further backslash, then the tail is copied.
     */
    private static String unescapeFrom(int i, int nextBackslash, String s, boolean literalBackslash, int len, StringBuilder sb) {
        while (nextBackslash >= 0) {
            if (nextBackslash > i) {
                sb.append(s, i, nextBackslash);
            } else {
                Unit skipped = Unit.UNIT;
            }
            int idx = nextBackslash + 1;
            // A backslash in the last position has nothing to escape and is rejected.
            if (idx >= len) {
                throw new UnescapeException(s, nextBackslash);
            }
            char itemRep;
            StringOps escapeOps = StringOps.INSTANCE;
            Chars escapeChars = Chars.INSTANCE;
            char escapeChar = StringOps.charAt(s, idx);
            switch (escapeChar) {
                // Any character other than the listed ones and octal digits is rejected. For
                // example, a u after the backslash throws.
                default:
                    // octal escape of up to three digits
                    if ('0' <= escapeChar && escapeChar <= '7') {

                        // With literalBackslash set, octal escapes are refused. unescape always
                        // passes false.
                        if (literalBackslash) {
                            throw new UnescapeException(s, nextBackslash);
                        }
                        StringOps digitOps = StringOps.INSTANCE;
                        Chars digitChars = Chars.INSTANCE;
                        char firstDigit = StringOps.charAt(s, idx);
                        // Subtracting 48, the code of '0', turns the digit character into its
                        // value 0 to 7.
                        int code = firstDigit - 48;
                        ++idx;
                        if (idx < len) {
                            StringOps secondOps = StringOps.INSTANCE;
                            Chars secondChars = Chars.INSTANCE;
                            if ('0' <= StringOps.charAt(s, idx)) {
                                StringOps secondUpperOps = StringOps.INSTANCE;
                                Chars secondUpperChars = Chars.INSTANCE;
                                if (StringOps.charAt(s, idx) <= '7') {
                                    StringOps secondValueOps = StringOps.INSTANCE;
                                    Chars secondValueChars = Chars.INSTANCE;
                                    // The second digit is optional; each octal digit shifts the
                                    // code left by three bits.
                                    code = (code << 3) + StringOps.charAt(s, idx) - 48;
                                    ++idx;
                                    if (idx < len) {
                                        // A third digit is taken only when the first is 0 to 3, so
                                        // the code never exceeds 0377 (255). For example, \477
                                        // gives 4*8+7 = 39, followed by a literal 7.
                                        if (firstDigit <= '3') {
                                            StringOps thirdOps = StringOps.INSTANCE;
                                            Chars thirdChars = Chars.INSTANCE;
                                            if ('0' <= StringOps.charAt(s, idx)) {
                                                StringOps thirdUpperOps = StringOps.INSTANCE;
                                                Chars thirdUpperChars = Chars.INSTANCE;
                                                if (StringOps.charAt(s, idx) <= '7') {
                                                    StringOps thirdValueOps = StringOps.INSTANCE;
                                                    Chars thirdValueChars = Chars.INSTANCE;
                                                    code = (code << 3) + StringOps.charAt(s, idx) - 48;
                                                    ++idx;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // For example, \101 gives 1, then 1*8+0 = 8, then 8*8+1 = 65, which is
                        // 'A'. idx ends one past the last digit before it is stepped back.
                        itemRep = (char) code;
                        // point back at the last consumed digit
                        --idx;
                        break;
                    } else {
                        throw new UnescapeException(s, nextBackslash);
                    }

                case '"':
                    itemRep = '"';
                    break;
                case '\'':
                    itemRep = '\'';
                    break;
                case 'b':
                    itemRep = '\b';
                    break;
                case 'f':
                    itemRep = '\f';
                    break;
                case 'n':
                    itemRep = '\n';
                    break;
                case 'r':
                    itemRep = '\r';
                    break;
                case 't':
                    itemRep = '\t';
                    break;
                case '\\':
                    itemRep = '\\';
                    break;
            }

            // idx points at the last character of the escape, so copying resumes right after it.
            // The search starts there, so the second backslash of \\ is never read again.
            i = idx + 1;
            sb.append(itemRep);
            nextBackslash = s.indexOf('\\', i);
        }
        // Copies whatever follows the last escape. Nothing is left when the string ends with an
        // escape.
        if (i < len) {
            sb.append(s, i, len);
        } else {
            Unit skipped = Unit.UNIT;
        }
        return sb.toString();
    }

    public final String unescape(String s) {
        int len = s.length();
        int cIdx = s.indexOf('\\');
        // Strings without any backslash skip the builder and come back as the same object.
        if (cIdx != -1) {
            return unescapeFrom(0, cIdx, s, false, len, new StringBuilder());
        }
        return s;
    }
}
