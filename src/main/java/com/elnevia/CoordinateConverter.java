/*
 * Maps latitude and longitude to a grid square and to a triple of indexes, and maps the other way.
 * encode rounds the coordinates, finds the 1/24-degree cell and the position inside it, and adds
 * the cell's offset from PositionSearch.computeOffset. It then scrambles that number inside its
 * range with a modular multiply and splits the result into three indexes by cube shells. decode
 * rebuilds a number from the triple and applies a second multiply built from 16-bit pieces. It
 * then asks PositionSearch.locate for the cell, and GridSquare gives the centre or the edges.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Converts between coordinates, grid squares and three-part word indexes.
 */
@SuppressWarnings("Duplicates")
public final class CoordinateConverter {

  private static long[] rangeMultipliersA = {9401181441L, 87526181441L, 118776181441L, 525026181441L,
      337526181441L, 1400026181441L, 1790651181441L, 2618776181441L, 2275026181441L, 228151181441L,
      1228151181441L, 2673590513073L, 2275026181441L, 7962526181441L, 1587526181441L, 11025026181441L};
  private static long[] rangeMultipliersB = {13966662656L, 29591662656L, 13966662656L, 529591662656L,
      545216662656L, 1013966662656L, 810841662656L, 2232716662656L, 3310841662656L, 2263966662656L,
      1467091662656L, 1918707887552L, 4513966662656L, 5951466662656L, 8810841662656L, 4404591662656L};
  private static long[] rangeMultipliersC = {7419799296L, 85544799296L, 132419799296L, 444919799296L,
      804294799296L, 960544799296L, 1179294799296L, 1569919799296L, 960544799296L, 4085544799296L,
      1913669799296L, 3625302266432L, 2710544799296L, 8241794799296L, 3304294799296L, 8835544799296L};
  private static long[] rangeMultipliersD = {12459868161L, 12459868161L, 184334868161L, 418709868161L,
      840584868161L, 668709868161L, 59334868161L, 59334868161L, 778084868161L, 1934334868161L,
      3934334868161L, 1560207133137L, 1434334868161L, 1949959868161L, 403084868161L, 7778084868161L};
  /**
   * Each range's modulus equals the next start minus its own, so a value reduced by that modulus
   * and added to the start stays inside the same range. The final Long.MAX_VALUE ends the scan in
   * findRange.
   */
  private static long[] rangeStarts = {0L, 15625000000L, 125000000000L, 421875000000L, 1000000000000L,
      1953125000000L, 3375000000000L, 5359375000000L, 8000000000000L, 11390625000000L,
      15625000000000L, 20796875000000L, 27000000000000L, 34328125000000L, 42875000000000L,
      52734375000000L, 64000000000000L, Long.MAX_VALUE};
  private static long[] rangeModuli = {15625000000L, 109375000000L, 296875000000L, 578125000000L,
      953125000000L, 1421875000000L, 1984375000000L, 2640625000000L, 3390625000000L, 4234375000000L,
      5171875000000L, 6203125000000L, 7328125000000L, 8546875000000L, 9859375000000L, 11265625000000L};
  /**
   * Cell widths for the 4320 latitude rows, using the same formula as BlockIndexReader and
   * WordIndex; the three copies must agree for offsets to match.
   */
  private int[] cellWidths = new int[4320];

  public CoordinateConverter() {
    for (int i = 0; i < 4320; i++) {
      double lat = ((i + 0.5) / 24.0 - 90) / 180 * Math.PI;
      cellWidths[i] = (int) Math.max(1, Math.floor(1546.0 * Math.cos(lat)));
    }
  }

  /**
   * Rounds to six decimals, half away from zero: 0.0000014 becomes 0.000001 and -0.0000016 becomes
   * -0.000002.
   */
  public static double round6(double d) {
    double E6 = 1000000;
    return ((long) ((d >= 0 ? 0.5 : -0.5) + d * E6)) / E6;
  }

  /**
   * A num equal to a range start belongs to that range, so 15625000000 gives 1. The result is
   * never negative.
   */
  private static int findRange(long num) {
    int index = 0;
    while (rangeStarts[index + 1] <= num) {
      index++;
    }
    return index;
  }

  /**
   * Returns the part after the decimal point, rounded to 10 places so floating error cannot pull a
   * value just under a boundary; a fraction such as 0.2399999999999 becomes 0.24.
   */
  private static double fractionPart(double x) {
    BigDecimal db = new BigDecimal(x - (long) x);
    return db.setScale(10, RoundingMode.HALF_UP).doubleValue();
  }

  public final GridSquare toGridSquare(double lat, double lng) {
    boolean invalidCoordinates = lat < -90 || lat > 90 || lng > 180 || lng < -180;

    if (invalidCoordinates) {
      throw new InvalidCoordinatesException("Invalid coordinates: " + lat + "," + lng);
    }

    lat = round6(lat);
    lng = round6(lng);

    // Longitude 180 is folded onto -180 and latitude 90 onto -90. This keeps lngIndex below 8640
    // and latIndex below 4320, so cellWidths[latIndex] stays in bounds.
    if (lng == 180.0) {
      lng = -180.0;
    }

    if (lat == 90.0) {
      lat = -90.0;
    }

    // Cells are 1/24 degree on each axis; for example, lat 0 and lng 0.01 give lngIndex 4320 and
    // latIndex 2160.
    int lngIndex = (int) Math.floor((lng + 180) * 24.0);
    int latIndex = (int) Math.floor((lat + 90) * 24.0);

    double lngLat = ((int) Math.max(1, Math.floor(1546.0 * Math.cos(
        ((latIndex + 0.5) / 24.0 - 90) / 180 * Math.PI))));

    // The position inside the cell is the fraction across it, scaled by the row's width
    // horizontally and by 1546 vertically. For lng 0.01, the fraction 0.24 times width 1545 gives
    // 370.
    int width = (int) Math.floor(fractionPart((lng + 180) * 24.0) * lngLat);

    int height = (int) Math.floor(fractionPart((lat + 90) * 24.0) * 1546.0);

    return new GridSquare(lngIndex, latIndex, width, height, cellWidths[latIndex]);
  }

  public final GridSquare decode(PositionSearch limits, int longitudeToConvert,
                                int puzzleIdx, int batchNum) {
    // The largest index m picks the cube shell from m^3 up to (m+1)^3, and which index equals m
    // picks one of three sub-ranges inside it, in the order encode uses. For example, (2, 0, 2)
    // takes m = 2 from the first index and gives 8 + 3*0 + 2 = 10.
    long m = Math.max((long) Math.max(longitudeToConvert, puzzleIdx), (long) batchNum);
    long m2 = m * m;
    long m3 = m * m2;
    long num;

    if (m == longitudeToConvert) {
      num = m3 + (m + 1) * puzzleIdx + batchNum;
    } else if (m == puzzleIdx) {
      num = m3 + m2 + 2 * m + 1 + (m + 1) * longitudeToConvert + batchNum;
    } else {
      num = m3 + 2 * m2 + 3 * m + 1 + m * longitudeToConvert + puzzleIdx;
    }

    int range = findRange(num);
    if (range < 0 || range > 15) {
      return null;
    }
    long zs = num - rangeStarts[range];
    // zs is split into its bits above 32, bits 16-31 and its low 16 bits, and each piece is
    // multiplied separately. Every partial product and their sum then fit in a long before the sum
    // is reduced by the range's modulus.
    long x = (zs >> 32) * rangeMultipliersB[range] + ((zs >> 16) & 0xFFFF) * rangeMultipliersC[
        range];
    long x2 = (x + (zs & 0xFFFF) * rangeMultipliersD[range]) % (rangeModuli[range]);
    long td = rangeStarts[range] + x2;

    // A null from locate is passed on as a null square.
    SearchResult searchResult = limits.locate(td);
    if (searchResult == null) {
      return null;
    }

    long lngRemainder = td - searchResult.getOffset();
    int parsedLongitude = searchResult.getLongitude();
    int parsedLatitude = searchResult.getLatitude();

    // The remainder inside the cell is split the way encode built it, as width * 1546 + height.
    int widthValue = (int) (lngRemainder / 1546);
    int heightValue = (int) (lngRemainder % 1546);

    return new GridSquare(parsedLongitude, parsedLatitude, widthValue, heightValue,
        cellWidths[parsedLatitude]);
  }

  public final Comparators encode(PositionSearch limits, double lat, double lng) {

    toGridSquare(lat, lng);

    boolean invalidCoordinates = lat < -90 || lat > 90 || lng > 180 || lng < -180;

    if (invalidCoordinates) {
      throw new InvalidCoordinatesException("Invalid coordinates: " + lat + "," + lng);
    }

    lat = round6(lat);
    lng = round6(lng);

    if (lng == 180.0) {
      lng = -180.0;
    }

    if (lat == 90.0) {
      lat = -90.0;
    }

    int lngIndex = (int) Math.floor((lng + 180) * 24.0);
    int latIndex = (int) Math.floor((lat + 90) * 24.0);

    double lngLat = ((int) Math.max(1, Math.floor(1546.0 * Math.cos(
        ((latIndex + 0.5) / 24.0 - 90) / 180 * Math.PI))));

    int width = (int) Math.floor(fractionPart((lng + 180) * 24.0) * lngLat);

    int height = (int) Math.floor(fractionPart((lat + 90) * 24.0) * 1546.0);

    // The square's number is the cell's starting offset plus width * 1546 + height, so each width
    // step holds 1546 heights.
    long num = limits.computeOffset(lngIndex, latIndex) + height + width * 1546;

    int range = findRange(num);
    // BigInteger is used because the product of a value near 10^13 and a multiplier near 10^13
    // overflows a long.
    long zs = BigInteger.valueOf(num - rangeStarts[range])
        .multiply(BigInteger.valueOf(rangeMultipliersA[range]))
        .mod(BigInteger.valueOf(rangeModuli[range]))
        .longValue();
    long td = rangeStarts[range] + zs;
    // Cube root of td; the added 0.1 keeps pow from landing just under an integer root when td is
    // an exact cube.
    int x = (int) Math.pow(0.1 + td, 1 / 3.0);
    long x2 = (long) x * x;
    long x3 = x2 * x;

    int first;
    int second;
    int third;

    // the shell of the cube with edge x decides which of the three indexes equals x
    if (td < x3 + x2 + 2L * x + 1) {
      // The three sub-ranges hold (x+1)^2, x(x+1) and x^2 values, which sum to (x+1)^3 - x^3. For
      // example, td = 10 gives x = 2, and 10 < 17 gives mDiff = 2 and the triple (2, 0, 2), which
      // decode maps back to 10.
      long mDiff = td - x3;
      first = x;
      second = (int) (mDiff / (x + 1));
      third = (int) (mDiff % (x + 1));
    } else if (td < 2 * x2 + x3 + x * 3 + 1) {
      long mDiff = td - (x3 + x2 + x * 2 + 1);
      first = (int) (mDiff / (x + 1));
      second = x;
      third = (int) (mDiff % (x + 1));
    } else if (td < 3 * x2 + x3 + x * 3 + 1) {
      long mDiff = td - (2 * x2 + x3 + x * 3 + 1);
      first = (int) (mDiff / x);
      second = (int) (mDiff % x);
      third = x;
    } else {
      first = 0;
      second = 0;
      third = 0;
    }
    return new Comparators(first, second, third);
  }

  /**
   * Returns the centre of the decoded square, or null when decode finds none.
   */
  public final LatLng decodeToLatLng(PositionSearch limits, int longitudeToConvert,
                               int puzzleIdx, int batchNum) {
    GridSquare gridSquare = decode(limits, longitudeToConvert, puzzleIdx, batchNum);
    if (gridSquare == null) {
      return null;
    } else {
      LatLng position = gridSquare.getCenter();
      return position;
    }
  }
}
