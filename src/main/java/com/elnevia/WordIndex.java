/*
 * Answers offset queries on the tables built by BlockIndexReader.buildIndex. computeOffset turns a
 * cell into a running number using sortedKeys and a language's block order. locate turns such a
 * number back into a cell and the cell's starting offset. The three setters must be called before
 * either query, or the arrays are null; forLanguage wraps this index and a language name in a
 * LanguagePositionSearch.
 */
package com.elnevia;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("Duplicates")
public final class WordIndex {

  /**
   * Same width formula as BlockIndexReader: row 0 gives 1 and row 2160 gives 1545.
   */
  private static long cellWidth(int latitude) {
    double lat = ((latitude + 0.5) / 24.0 - 90) / 180 * Math.PI;
    return (long) Math.max(1, Math.floor(1546.0 * Math.cos(lat)));
  }

  private long[] sortedKeys;
  private long[] blockTotals;
  private long[][] blockOffsets;
  Map<String, short[]> blocksByLanguage = new HashMap<String, short[]>();

  /**
   * The probe uses the same bit layout as the keys from buildIndex, with latitude at bit 42 and
   * longitude at bit 28.
   */
  public final long computeOffset(short[] blocks, int longitude, int latitude) {
    int startIdx = SearchUtils.floorIndex(sortedKeys,
        ((long) longitude << 28) + ((long) latitude << 42) + 183500800L);
    long current = sortedKeys[startIdx];

    // unpack longitude, block index and entry index from the key
    int currentLongitude = (int) ((current & 0x3fff0000000L) >> 28);
    // The masks match buildIndex: 14 bits of longitude from bit 28, 10 bits of block index from
    // bit 18, and 18 bits of entry index.
    int currentBucket = (int) ((current & 0xffc0000L) >> 18);
    int currentOffset = (int) (current & 0x3ffffL);

    long offsetInBlock = CellInfo.unpack(blockOffsets[currentBucket][currentOffset]).getOffset();

    // Adds the totals of the blocks ordered before the found block in this language; if the found
    // block is not in the list, every block's total is added.
    long offsetBeforeBlock = 0;
    for (short block : blocks) {
      if (currentBucket == block) {
        break;
      }
      offsetBeforeBlock += blockTotals[block];
    }

    long cellWidth = cellWidth(latitude);
    long cellsInBetween = longitude - currentLongitude;
    return (offsetBeforeBlock + cellsInBetween * cellWidth) * 1546
        + offsetInBlock;
  }

  public PositionSearch forLanguage(final String language) {
    return new LanguagePositionSearch(this, language);
  }

  public SearchResult locate(short[] blocks, long num) {
    if (num > 56764364751359L) {
      return null;
    } else {
      long numToConvert = num;
      short currentBkt = 0;
      long block_limit;
      // Walks the language's blocks, subtracting each block's size (total * 1546) until the number
      // falls inside one. offset then holds the sizes skipped, and if the number fits in none, the
      // last block is used.
      for (int i = 0; i < blocks.length; i++) {
        currentBkt = blocks[i];
        block_limit = blockTotals[currentBkt] * 1546;
        if (block_limit <= numToConvert) {
          numToConvert -= block_limit;
        } else {
          break;
        }
      }

      long offset = num - numToConvert;
      long positionInBlock = numToConvert / 1546;
      // highest longitude and latitude, so the last entry at this offset is found
      long toLookup = (positionInBlock << 27) + 70770688L + 4319L;
      // Shifting into bit 27 matches the running-offset field of blockOffsets, so the lookup
      // searches by position within the block.
      int idx = SearchUtils.floorIndex(blockOffsets[currentBkt], toLookup);

      CellInfo cellInfo = CellInfo.unpack(blockOffsets[currentBkt][idx]);
      long offsetFromGridStart = numToConvert - cellInfo.getOffset();
      long cellWidth = cellWidth(cellInfo.getLatitude()) * 1546;

      // Counts whole cells from the entry's start. For example, 2 moves two cells east of the
      // entry's longitude, and the returned offset is that cell's first number.
      int offsetFromPuzzleStart = (int) (offsetFromGridStart / cellWidth);

      long longsInBetweenFromGridStart = (long) offsetFromPuzzleStart * cellWidth;
      long transformed = longsInBetweenFromGridStart + cellInfo.getOffset();

      return new SearchResult(offsetFromPuzzleStart + cellInfo.getLongitude(), cellInfo.getLatitude(),
          offset + transformed);
    }
  }

  public void putBlocks(String language, short[] blocks) {
    blocksByLanguage.put(language, blocks);
  }

  public void setBlockTotals(long[] blockTotals) {
    this.blockTotals = blockTotals;
  }

  public void setBlockOffsets(long[][] blockOffsets) {
    this.blockOffsets = blockOffsets;
  }

  public void setSortedKeys(long[] sortedKeys) {
    this.sortedKeys = sortedKeys;
  }
}
