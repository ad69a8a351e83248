/*
 * Loads an AES-decrypted word dictionary and maps between words and numbers. The constructor
 * reads, in order, a ByteTable of UTF-8 words, an alphabet, a ByteTable of sorted encoded keys,
 * one value and one offset per key, a counted list of extra ints and a counted list of char pairs.
 * indexOf encodes a word as alphabet positions and binary-searches the keys for its stored value.
 * getWord returns the UTF-8 text at a position in the word table. The constructor's read order
 * defines the data layout.
 */
package com.elnevia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

public class WordList implements Lookup
{

    /**
     * Character pairs read last from the stream, kept in file order.
     */
    public final List<CharPair<Character, Character>> pairs;

    /**
     * Orders encoded keys; indexOf's binary search relies on keys being sorted in this same order.
     */
    private final Comparator<byte[]> comparator;

    /**
     * UTF-8 bytes of each word, read by getWord.
     */
    private ByteTable strings;

    /**
     * A character's position here is its byte code in an encoded key.
     */
    public final char[] alphabet;

    public final ByteTable keys;

    /**
     * values[i] is what indexOf returns when key i matches.
     */
    public final int[] values;

    public final int[] offsets;

    public final int[] extras;

    /**
     * Reverse of alphabet: maps each character to its position as a byte.
     */
    private final Map<Character, Byte> charIndex;

    /**
     * 127 is the byte code for characters missing from the alphabet; it sits above every real
     * position while the alphabet has fewer than 127 characters.
     */
    private final Byte defaultIndex = Byte.MAX_VALUE;

    /**
     * Every array length comes from data already read. values and offsets have one int per key,
     * while alphabet, extras and pairs are each preceded by their own count.
     */
    private WordList(final DataInputStream stream) throws IOException
    {
        comparator = WordListComparator2.create();

        strings = new ByteTable(stream);

        alphabet = new char[stream.readInt()];

        int index = 0;

        while(index < alphabet.length)
        {

            alphabet[index] = stream.readChar();

            index++;

        }

        keys = new ByteTable(stream);

        values = new int[keys.offsets.length - 1];

        int index1 = 0;

        while(index1 < values.length)
        {

            values[index1] = stream.readInt();

            index1++;

        }

        offsets = new int[keys.offsets.length - 1];

        int index2 = 0;

        while(index2 < offsets.length)
        {

            offsets[index2] = stream.readInt();

            index2++;

        }

        extras = new int[stream.readInt()];

        int index3 = 0;

        while(index3 < extras.length)
        {

            extras[index3] = stream.readInt();

            index3++;

        }


        pairs = new ArrayList<>();

        final int count = stream.readInt();

        int index4 = 0;

        while(index4 < count)
        {
            final char left = stream.readChar();
            final char right = stream.readChar();

            pairs.add(new CharPair(left, right));

            index4++;

        }


        // Keeps every alphabet position below 127, so positions fit the byte counter below and
        // never equal defaultIndex; the check runs only when assertions are enabled with -ea.
        assert alphabet.length < defaultIndex;

        charIndex = new HashMap<>();

        byte index5 = 0;
        while(index5 < alphabet.length)
        {
            final char character = alphabet[index5];
            // A character listed twice keeps its later position.
            charIndex.put(character, index5);

            index5++;

        }

    }

    /**
     * Decrypts with the cipher from WordAddressParser.getCipher and closes the streams after
     * parsing, even when parsing fails, which also closes the caller's input stream. Cipher setup
     * errors are rethrown as IOException.
     */
    public static WordList load(final InputStream inputStream) throws IOException
    {
        final Cipher cipher;
        try
        {
            cipher = WordAddressParser.getCipher();
        }
        catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e)
        {
            throw new IOException("AES decrypting Cipher Exception", e);
        }
        final CipherInputStream cipherIn = new CipherInputStream(inputStream, cipher);

        final DataInputStream stream = new DataInputStream(cipherIn);
        final WordList wordList;
        try
        {
            wordList = new WordList(stream);
        }
        finally
        {
            cipherIn.close();
            stream.close();
        }
        return wordList;
    }

    @Override
    public final int size()
    {
        // Number of words: one less than the string table's offset count.
        return strings.offsets.length - 1;
    }

    /**
     * Returns null when no key matches. With alphabet "abc", "cab" encodes to {2, 0, 1}, and any
     * character outside the alphabet becomes 127.
     */
    @Override
    public final Integer indexOf(final String key)
    {
        final byte[] byteKey = new byte[key.length()];

        int index = 0;
        while(index < key.length())
        {
            byteKey[index] = charIndex.containsKey(key.charAt(index)) ? charIndex.get(key.charAt(index)) : defaultIndex;

            index++;

        }


        final ByteTable bytes = keys;
        final Comparator<byte[]> keyComparator = this.comparator;

        // Binary search over the sorted keys
        int low = 0;
        // Starts at the last key index, since offsets.length - 1 is the key count.
        int high = bytes.offsets.length - 1 - 1;
        while(true)
        {
            // The unsigned shift halves the sum correctly even if low + high overflows int.
            final int mid = (low + high) >>> 1;
            final byte[] midValue = bytes.getEntry(mid);
            final int compare = keyComparator.compare(byteKey, midValue);
            if (compare < 0)
            {
                high = mid - 1;
            }
            else if (compare > 0)
            {
                low = mid + 1;
            }
            else
            {
                return values[mid];
            }

            // Runs after each narrowing step, so the loop ends once the range is empty.
            if (high < low)
            {
                return (null);
            }
        }
    }

    @Override
    public final String getWord(final int index)
    {
        // UTF-8 is a standard charset on every JVM, so the catch and its null result are not
        // reached in practice.
        final byte[] entry = strings.getEntry(index);
        String result = null;
        try
        {
            result = new String(entry, "UTF-8");
        }
        catch (final UnsupportedEncodingException ignored)
        {
        }

        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Compares every field read from the stream, in the same order hashCode combines them;
        // comparator and charIndex are not read from the stream and are left out.
        final boolean flag;
        if (this == obj)
        {
            flag = true;
        }
        else if (obj != null && (getClass() == obj.getClass()))
        {
            final WordList other = (WordList)obj;

            if (strings.equals(other.strings))
            {

                if (Arrays.equals(this.alphabet, other.alphabet))
                {

                    if (keys.equals(other.keys))
                    {

                        if (Arrays.equals(values, other.values))
                        {

                            if (Arrays.equals(offsets, other.offsets))
                            {

                                if (Arrays.equals(extras, other.extras))
                                {

                                    flag = pairs.equals(other.pairs);

                                }
                                else
                                {

                                    flag = false;

                                }

                            }
                            else
                            {

                                flag = false;

                            }

                        }
                        else
                        {

                            flag = false;

                        }

                    }
                    else
                    {

                        flag = false;

                    }

                }
                else
                {

                    flag = false;

                }

            }
            else
            {

                flag = false;

            }

        }
        else
        {

            flag = false;

        }

        return flag;
    }

    @Override
    public int hashCode()
    {
        // Combines the same fields as equals, so equal lists hash alike.
        return (31 * (31 * (31 * (31 * (31 * (31 * strings.hashCode() + Arrays.hashCode(alphabet)) + keys.hashCode()) + Arrays.hashCode(values)) + Arrays.hashCode(offsets)) + Arrays.hashCode(extras)) + pairs.hashCode());
    }

}
