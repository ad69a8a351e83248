/*
 * Loads encrypted index assets into a WordIndex. loadIndex reads the master file through
 * readIndex, which decrypts it and parses it into a list of WordBlock objects. buildIndex then
 * turns those blocks into three tables: packed offsets for each block, a total for each block, and
 * one sorted key array. For each language from SearchUtils.listLanguages it also stores a block
 * order: "en" gets the identity order, and other languages read a fixed-size table through
 * readBlockTable. Both readers decrypt with the cipher from WordAddressParser.getCipher and read
 * big-endian shorts.
 */
package com.elnevia;

import com.elnevia.apiinstance.AssetProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

public class BlockIndexReader {

  /**
   * Starts empty; readIndex replaces it through setBlocks.
   */
  private List<WordBlock> blocks = new ArrayList<WordBlock>(627);

  public static WordIndex loadIndex(
      AssetProvider apiInstance) throws IOException {
    InputStream masterStream = apiInstance.open("att/master.w3w");
    BlockIndexReader blockTableReader;

    blockTableReader = BlockIndexReader.readIndex(masterStream);
    masterStream.close();

    WordIndex store = blockTableReader.buildIndex(blockTableReader.getBlocks());

    for (String language : SearchUtils.listLanguages(apiInstance)) {
      short[] blocks;

      if (language.equals(
          "en")) {
        // English uses the identity order 0, 1, ..., n-1 over all master blocks, so no table file
        // is read for it.
        blocks = new short[blockTableReader.getBlocks().size()];
        for (short i = 0; i < blocks.length; i++) {
          blocks[i] = i;
        }
      } else {
        InputStream blockTableStream = apiInstance.open(
            "att/" + language + ".blocks");
        blocks = BlockIndexReader.readBlockTable(blockTableStream);
        blockTableStream.close();
      }

      store.putBlocks(language, blocks);
    }

    return store;
  }

  /**
   * Decrypts the stream and reads exactly 1254 bytes, which become 627 big-endian shorts.
   */
  public static short[] readBlockTable(InputStream in) throws IOException {
    Cipher cipher;

    short[] toReturn = new short[627];

    try {
      cipher = WordAddressParser.getCipher();
    } catch (NoSuchPaddingException | NoSuchAlgorithmException
        | InvalidKeyException | InvalidAlgorithmParameterException ex) {
      throw new IOException("AES decrypting Cipher Exception", ex);
    }

    CipherInputStream cipherIn = new CipherInputStream(in, cipher);
    DataInputStream dataIn = new DataInputStream(cipherIn);

    ByteBuffer bb = ByteBuffer.allocateDirect(1254);
    ReadableByteChannel channel = Channels.newChannel(dataIn);

    // A channel read may fill only part of the buffer, so reading repeats until all 1254 bytes are
    // in.
    while (bb.remaining() > 0) {
      channel.read(bb);
    }
    ((Buffer) bb).rewind();
    dataIn.close();
    cipherIn.close();
    ShortBuffer rdr = bb.asShortBuffer();
    rdr.get(toReturn);

    return toReturn;
  }

  /**
   * The decrypted stream holds a leading UTF string, which is read and discarded, and then a short
   * block count. Each block then has an int entry count, a short starting bucket and three arrays
   * of that many shorts.
   */
  public static BlockIndexReader readIndex(InputStream in) throws IOException {
    Cipher cipher;

    try {
      cipher = WordAddressParser.getCipher();
    } catch (NoSuchPaddingException | NoSuchAlgorithmException
        | InvalidKeyException | InvalidAlgorithmParameterException ex) {
      throw new IOException("AES decrypting Cipher Exception", ex);
    }

    CipherInputStream cipherIn = new CipherInputStream(in, cipher);
    DataInputStream dataIn = new DataInputStream(cipherIn);
    dataIn.readUTF();

    short size = dataIn.readShort();
    BlockIndexReader reader = new BlockIndexReader();
    List<WordBlock> wordBlocks = new ArrayList<WordBlock>(size);

    for (int i = 0; i < size; i++) {
      int count = dataIn.readInt();
      short startingBucket = dataIn.readShort();
      short[] buckets = new short[count];
      short[] offsets = new short[count];
      short[] numWords = new short[count];

      // Each array holds count shorts, so 2 * count bytes. The one byte array is reused for all
      // three reads because each get copies the values into its own short array before the next
      // readFully overwrites the bytes.
      int neededRead = count * 2;
      byte[] bucketArray = new byte[neededRead];
      dataIn.readFully(bucketArray, 0, neededRead);
      ShortBuffer rdr = ByteBuffer.wrap(bucketArray).asShortBuffer();
      rdr.asReadOnlyBuffer().get(buckets);

      dataIn.readFully(bucketArray, 0, neededRead);
      ShortBuffer offsetBuffer = ByteBuffer.wrap(bucketArray).asShortBuffer();
      offsetBuffer.asReadOnlyBuffer().get(offsets);

      dataIn.readFully(bucketArray, 0, neededRead);
      ShortBuffer numWordsBuffer = ByteBuffer.wrap(bucketArray).asShortBuffer();
      numWordsBuffer.asReadOnlyBuffer().get(numWords);

      WordBlock WordBlock = new WordBlock(startingBucket, buckets, offsets,
          numWords);
      wordBlocks.add(WordBlock);
    }

    dataIn.close();
    cipherIn.close();
    reader.setBlocks(wordBlocks);

    return reader;
  }

  /**
   * Width of a cell for each of the 4320 latitude rows. It shrinks with the cosine of the row's
   * central latitude and is never below 1: row 0 gives 1 and row 2160 gives 1545.
   */
  private long[] cellWidths;

  private void initCellWidths() {
    cellWidths = new long[4320];
    for (int i = 0; i < 4320; i++) {
      double lat = ((i + 0.5) / 24.0 - 90) / 180 * Math.PI;
      cellWidths[i] = (long) Math.max(1, Math.floor(1546.0 * Math.cos(lat)));
    }
  }

  public BlockIndexReader() {
    initCellWidths();
  }

  public List<WordBlock> getBlocks() {
    return blocks;
  }

  public void setBlocks(List<WordBlock> blocks) {
    this.blocks = blocks;
  }

  /**
   * Builds the lookup tables in one pass over every entry of every block. Each entry adds its
   * cellCounts times its row's width to the block's running total, so offsets inside a block are
   * cumulative and blockTotals[b] ends as the block's full size.
   */
  public WordIndex buildIndex(List<WordBlock> blocks) {
    int len = 0;
    for (WordBlock block : blocks) {
      len += block.longitudes.length;
    }
    long[] sortedKeys = new long[len];
    long[] blockTotals = new long[blocks.size()];
    long[][] blockOffsets = new long[blocks.size()][];

    int i = 0;

    for (int b = 0; b < blocks.size(); b++) {
      WordBlock block = blocks.get(b);
      long runningTotal = 0;
      blockOffsets[b] = new long[block.longitudes.length];
      for (int e = 0; e < block.longitudes.length; e++) {
        // running offset, longitude and latitude packed into one value
        blockOffsets[b][e] = (runningTotal << 27)
            + ((long) block.longitudes[e] << 13) + block.latitudes[e];
        // Widened to long before multiplying, so the product and the running total are computed in
        // long arithmetic.
        runningTotal += ((long) block.cellCounts[e]) * (long) cellWidths[block.latitudes[e]];

        // latitude, longitude, block index and entry index packed into one sortable key
        sortedKeys[i++] =
            ((long) block.longitudes[e] << 28)
                + ((long) block.latitudes[e] << 42)
                + ((long) b << 18) + (long) e;
      }
      blockTotals[b] = runningTotal;
    }

    // Sorting orders keys by latitude and then by longitude, since those fields hold the highest
    // bits. The block index sits in bits 18-27 and the entry index in bits 0-17, the fields that
    // WordIndex.computeOffset unpacks.
    Arrays.sort(sortedKeys);
    WordIndex store = new WordIndex();
    store.setBlockOffsets(blockOffsets);
    store.setBlockTotals(blockTotals);
    store.setSortedKeys(sortedKeys);
    return store;
  }
}
