/*
 * Converts between three-word addresses and grid squares, and turns typed text into ranked
 * suggestions and blends. Subclasses supply the word lists, grids, suggestion engine,
 * normalisation table, reverse geocoder and language check through the package-private abstract
 * hooks, and this class combines them. getPosition matches normalised words against each language
 * from getLanguages and decodes their indexes with the shared CoordinateConverter, while map
 * encodes a coordinate back into word indexes. The autosuggest methods check the language, clamp
 * the limit, and pass the engine's raw results to buildSuggestions, which adds country and nearest
 * place. buildBlends merges a resolved position with nearby and unfocused suggestions into a short
 * list of Blends.
 */
package com.elnevia.apiinstance;

import com.elnevia.Config;
import com.elnevia.PositionSearch;
import com.elnevia.CoordinateConverter;
import com.elnevia.InvalidThreeWordAddressException;
import com.elnevia.GridSquare;
import com.elnevia.UnsupportedLanguageException;
import com.elnevia.RawSuggestion;
import com.elnevia.SuggestionEngine;
import com.elnevia.VersionNumber;
import com.elnevia.GeoDistance;
import com.elnevia.WordAddressParser;
import com.elnevia.CharTable;
import com.elnevia.Lookup;
import com.elnevia.LookupResult;
import com.elnevia.AddressLookup;
import com.elnevia.autosuggest.clip.ClipNone;
import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;
import com.elnevia.Comparators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

abstract class AbstractApiInstance implements ApiInstance {
  /**
   * Starts at the value set in the constructor; because it is protected, a subclass can replace it
   * after construction.
   */
  protected VersionNumber version;
  /**
   * Shared by getPosition, which decodes indexes to a square, and map, which encodes a coordinate
   * and builds its square.
   */
  private final CoordinateConverter gridConverter;
  /**
   * Read once from Config and passed to WordAddressParser.setMode when getPosition parses typed
   * words.
   */
  private static final int apiLevel = Config.API_LEVEL;

  public AbstractApiInstance() {
    version = new VersionNumber("2.3.0");
    gridConverter = new CoordinateConverter();
  }

  /**
   * Keeps the limit within 1 to 20, so 0 becomes 1, 50 becomes 20 and 7 stays 7.
   */
  private static int clampLimit(int limit) {
    return Math.min(Math.max(limit, 1), 20);
  }

  /**
   * Each raw suggestion is enriched with a geocoder lookup, dot-joined words and a rounded focus
   * distance, keeping the engine's order.
   */
  private List<Suggestion> buildSuggestions(String language, List<RawSuggestion> result) {
    AddressLookup geocoder = getGeocoder();
    List<Suggestion> things = new ArrayList<Suggestion>();
    for (RawSuggestion t : result) {
      Double distance = t.distance;
      double similarity = t.similarity;
      // The third argument is 1000 * 1000 = 1,000,000, the same value buildBlends uses for its own
      // lookup.
      LookupResult countryAndCity = geocoder.lookup(language, t.latLng, 1000 * 1000);
      // Reads the first three entries of words, so each raw suggestion must carry at least three.
      String words = t.words[0] + "." + t.words[1] + "." + t.words[2];
      String countryCode = countryAndCity.countryCode.toLowerCase();
      String nearestPlace = countryAndCity.nearestPlace;
      // A null distance gives 0; otherwise adding 0.5 before the int cast rounds to the nearest
      // thousand, so 1499 becomes 1 and 1500 becomes 2.
      Integer distanceToFocusKm = distance == null ? 0 : (int) ((distance / 1000.0) + 0.5);
      things.add(new Suggestion(
              words, t.latLng, similarity, distanceToFocusKm, countryCode, nearestPlace));
    }
    return things;
  }

  public double distanceBetween(LatLng a, LatLng b) {
    return GeoDistance.distanceMeters(a, b);
  }

  /**
   * Resolves the words with getPosition and measures from the square's centre; words that resolve
   * to no square give -0.0 instead of an exception.
   */
  public double distanceToAddress(String words, LatLng point)
          throws InvalidThreeWordAddressException {
    W3wPosition w3wPoint = getPosition(words);
    return (null != w3wPoint) ? distanceBetween(w3wPoint.centreLatLng, point) : -0.0;
  }

  /**
   * checkLanguage runs first, so map only receives a language the subclass accepts.
   */
  public W3wPosition toPosition(LatLng latLng, String lang) {
    checkLanguage(lang);
    return map(latLng, lang);
  }
  public double angularDistanceBetween(LatLng a, LatLng b) {
    return GeoDistance.angularDistance(a, b);
  }

  /**
   * Same resolution as distanceToAddress, but returns the angular distance from GeoDistance.
   */
  public double angularDistanceToAddress(String words, LatLng point)
          throws InvalidThreeWordAddressException {
    W3wPosition w3wPoint = getPosition(words);
    return (null != w3wPoint) ? angularDistanceBetween(w3wPoint.centreLatLng, point) : -0.0;
  }

  // The word list for the given language
  abstract Lookup wordListFor(String language);

  // The reverse geocoder used for country and nearest place
  abstract AddressLookup getGeocoder();

  // The suggestion engine for the given language
  abstract SuggestionEngine getSuggester(String language);

  // The normalisation table applied to typed words
  abstract CharTable getNormaliser();

  // The grid for the given language
  abstract PositionSearch getGrid(String language);

  // Throws UnsupportedLanguageException if the language is unavailable.
  abstract void checkLanguage(String language);

  /**
   * Chooses one of four branches by whether a focus is given and whether the text resolves to a
   * position; text matching neither pattern, or with no suggestions, gives an empty list.
   */
  private List<Blend> buildBlends(String typedText, LatLng lngLat, String language) throws InvalidThreeWordAddressException, UnsupportedLanguageException {
    checkLanguage(language);

    W3wPosition position = null;
    List<Suggestion> suggestions = null;
    List<Suggestion> suggestionsNear = null;
    boolean is3WordMatch = false;
    boolean is2WordMatch = false;
    List<Blend> blends = new ArrayList<>();
    ClipNone  clip = new ClipNone();

    // Three runs of at least three letters joined by dots, such as "abc.def.ghi"; only such text
    // is resolved directly.
    if (typedText.matches("^\\p{L}{3,}+\\.\\p{L}{3,}+\\.\\p{L}{3,}+$")) {
      position = getPosition(typedText);
      is3WordMatch = true;
    }
    // The last word needs only one letter, so "abc.def.g" matches here but not above; every full
    // match also matches this pattern.
    if (typedText.matches("^\\p{L}{3,}+\\.\\p{L}{3,}+\\.\\p{L}{1,}+$")) {
      is2WordMatch = true;

      if (lngLat != null) {
        // Focused suggestions are fetched only when a focus is given, so suggestionsNear stays
        // null without one.
        suggestionsNear = autosuggest(typedText, language, lngLat, clip);
      }
      // Unfocused suggestions use the default limit of 3 from autosuggest.
      suggestions = autosuggest(typedText, language, null, clip);
    }
    if ((is3WordMatch || is2WordMatch) && lngLat != null && position != null && !suggestions.isEmpty() && !suggestionsNear.isEmpty()) {
      // Slot 0 first holds the bare position and is replaced below if a suggestion carries the
      // same address.
      blends.add(new Blend(position));
      Iterator<Suggestion> iterator = suggestionsNear.iterator();
      boolean containsExactMatch = false;
      while (iterator.hasNext()) {
        Suggestion suggestion = iterator.next();
        // Matches are removed so that later picks from this list cannot repeat the exact address.
        if (suggestion.words.equals(position.threeWordAddr)) {
          containsExactMatch = true;
          blends.set(0, new Blend(suggestion, position));
          iterator.remove();
        }
      }
      iterator = suggestions.iterator();
      while (iterator.hasNext()) {
        Suggestion suggestion = iterator.next();
        if (suggestion.words.equals(position.threeWordAddr)) {
          // A match in the unfocused list overwrites slot 0 again, this time with its distance
          // from the focus.
          double suggestionsDistance = GeoDistance.distanceMeters(lngLat, suggestion.latLng);
          blends.set(0, new Blend(suggestion, position, suggestionsDistance));
          iterator.remove();
        }
      }
      // Without an exact match in the focused list, its top entry comes second and the unfocused
      // list supplies the third.
      if (!containsExactMatch) {
        blends.add(new Blend(suggestionsNear.get(0), language));
        int index = 0;
        // If the focused top entry equals the first unfocused one, index moves to 1 so the same
        // words are not listed twice.
        if (suggestionsNear.get(0).words.equals(suggestions.get(index).words)) {
          index++;
        }
        double suggestionsDistance = GeoDistance.distanceMeters(lngLat, suggestions.get(index).latLng);
        blends.add(new Blend(suggestions.get(index), language, suggestionsDistance));
      }else{
        // After an exact match, both remaining blends come from the unfocused list, which then
        // needs at least two entries.
        double suggestionsDistance = GeoDistance.distanceMeters(lngLat, suggestions.get(0).latLng);
        blends.add(new Blend(suggestions.get(0), language, suggestionsDistance));
        double suggestionsDistance2 = GeoDistance.distanceMeters(lngLat, suggestions.get(1).latLng);
        blends.add(new Blend(suggestions.get(1), language, suggestionsDistance2));
      }

    } else if ((is3WordMatch || is2WordMatch) && lngLat != null && position == null && !suggestions.isEmpty() && !suggestionsNear.isEmpty()) {
      // With a focus but no resolved position, the focused top entry leads and two unfocused
      // entries follow, skipping any copy of it.
      blends.add(new Blend(suggestionsNear.get(0), language));
      int count = 0;
      if (suggestionsNear.get(0).words.equals(suggestions.get(count).words)) {
        count++;
      }
      double suggestionsDistance = GeoDistance.distanceMeters(lngLat, suggestions.get(count).latLng);
      blends.add(new Blend(suggestions.get(count), language, suggestionsDistance));

      // Moves past the entry just used; with unfocused [x, n, y] and focused top n, the picks are
      // x, then n is skipped, then y.
      count++;
      if (suggestionsNear.get(0).words.equals(suggestions.get(count).words)) {
        count++;
      }
      double suggestionsDistance2 = GeoDistance.distanceMeters(lngLat, suggestions.get(count).latLng);
      blends.add(new Blend(suggestions.get(count), language, suggestionsDistance2));

    } else if ((is3WordMatch || is2WordMatch) && lngLat == null && position != null && !suggestions.isEmpty()) {
      // Without a focus, slot 0 holds the position, or the matching suggestion, and the next two
      // unfocused entries follow.
      blends.add(new Blend(position));
      Iterator<Suggestion> decrement = suggestions.iterator();
      while (decrement.hasNext()) {
        Suggestion suggestion = decrement.next();
        if (suggestion.words.equals(position.threeWordAddr)) {
          blends.set(0, new Blend(suggestion, position));
          decrement.remove();
        }
      }
      blends.add(new Blend(suggestions.get(0), language));
      blends.add(new Blend(suggestions.get(1), language));
    } else if ((is3WordMatch || is2WordMatch) && lngLat == null && position == null && !suggestions.isEmpty()) {
      // Without a focus or a position, the first three unfocused suggestions are used as they
      // come.
      blends.add(new Blend(suggestions.get(0), language));
      blends.add(new Blend(suggestions.get(1), language));
      blends.add(new Blend(suggestions.get(2), language));

    }

    // When slot 0 came from a position and still has no country, it is rebuilt with the geocoder's
    // country and nearest place.
    if (position != null) {
      Blend blend = blends.get(0);
      if (blend.country == null) {
        AddressLookup geocoder = getGeocoder();
        LookupResult countryAndCity = geocoder.lookup(blend.lang, blend.latLng, 1000 * 1000);
        double distance = blend.distanceInKM;
        // A zero distance is replaced by the measured distance from the focus when one is given.
        if (lngLat != null && blend.distanceInKM == 0) {
          distance = GeoDistance.distanceMeters(lngLat, blend.latLng);
        }
        // The rebuilt suggestion gets a similarity of 0.
        Suggestion suggestion = new Suggestion(blend.threeWordAddress, blend.latLng, 0, blend.distanceInKM, countryAndCity.countryCode.toLowerCase(), countryAndCity.nearestPlace);
        blends.set(0, new Blend(suggestion, position, distance));
      }
    }
    return blends;
  }

  public List<Blend> getBlendsNear(String searchText, LatLng lngLat, String language) throws InvalidThreeWordAddressException, UnsupportedLanguageException {
    return buildBlends(searchText, lngLat, language);
  }

  /**
   * Passes a null focus, so only the two branches without a focus can apply.
   */
  public List<Blend> getBlends(String searchText, String language) throws InvalidThreeWordAddressException, UnsupportedLanguageException {
    return buildBlends(searchText, null, language);
  }

  public List<Suggestion> autosuggest(String words, String language, LatLng prioritizedFocus, IClip clip)
          throws InvalidThreeWordAddressException, UnsupportedLanguageException {
    // The default limit of 3 is still passed through clampLimit.
    return autosuggestWithLimit(words, language, prioritizedFocus, clip, 3);
  }

  public List<Suggestion> autosuggestWithLimit(String words, String language, LatLng prioritizedFocus, IClip clip, int limit)
          throws InvalidThreeWordAddressException, UnsupportedLanguageException {
    checkLanguage(language);
    // The limit is clamped before the engine sees it, and its raw results are enriched by
    // buildSuggestions.
    return buildSuggestions(language, getSuggester(language).suggest(words, prioritizedFocus, clip, clampLimit(limit)));
  }

  public List<Suggestion> fuzzyAutosuggest(String reference, String language, LatLng prioritizedFocus, IClip clip)
          throws UnsupportedLanguageException {
    return fuzzyAutosuggestWithLimit(reference, language, prioritizedFocus, clip, 3);
  }

  public List<Suggestion> fuzzyAutosuggestWithLimit(String jsonReference, String language, LatLng prioritizedFocus, IClip clip, int limit)
          throws UnsupportedLanguageException {
    checkLanguage(language);
    // The reference string goes to the engine's JSON entry point; the rest follows
    // autosuggestWithLimit.
    return buildSuggestions(language, getSuggester(language).suggestFromJson(jsonReference, prioritizedFocus, clip, clampLimit(limit)));
  }

  public W3wPosition getPosition(String words) throws InvalidThreeWordAddressException {
    // Only the first three parsed words are read below, each passed through the normalisation
    // table before lookup.
    List<String> providedWords = new WordAddressParser(words).setMode(apiLevel).getWords();
    CharTable normaliser = getNormaliser();

    // Try each supported language in turn
    for (String lang : getLanguages()) {
      // Languages are tried in getLanguages order, and the first one that knows all three words
      // decides the result.
      Lookup wordlist = wordListFor(lang);

      // Check if the given words are in the wordlist
      Integer i0 = wordlist.indexOf(normaliser.transform(providedWords.get(0)));
      Integer i1 = wordlist.indexOf(normaliser.transform(providedWords.get(1)));
      Integer i2 = wordlist.indexOf(normaliser.transform(providedWords.get(2)));
      // If any word is missing from this list, the next language is tried.
      if (i0 == null || i1 == null || i2 == null) {
        continue;
      }

      // Check if the grid includes the index
      GridSquare square = gridConverter.decode(getGrid(lang), i0, i1, i2);
      // A language whose list knows all three words but whose grid gives no square ends the search
      // with null; later languages are not tried.
      if (null == square) {
        return null;
      }

      // Return the square
      List<String> words3 = Arrays.asList(wordlist.getWord(i0), wordlist.getWord(i1), wordlist.getWord(i2));
      // The address is rebuilt from the list's stored spellings, not from the typed or normalised
      // words.
      WordAddressParser parser3 = new WordAddressParser(words3);
      // Bounds are passed in the order south, west, north, east.
      return new W3wPosition(parser3.getAddress(), square.getCenter(), lang,
              square.getSouth(), square.getWest(), square.getNorth(), square.getEast()
      );
    }

    // No luck
    return null;
  }

  /*
  @param latLng Position to be mapped to a three word address
  @param language Language of the address
  @return The square containing the given position
   */
  private W3wPosition map(LatLng latLng, String language) {
    // Normalise the position to avoid boundary cases
    double precheckLat = latLng.lat;
    // Wraps an out-of-range latitude; 100 becomes ((190 % 180) + 180) % 180 - 90 = -80.
    if (precheckLat > 90 || precheckLat < -90) {
      precheckLat = ((precheckLat + 90) % 180 + 180) % 180 - 90;
    }
    double precheckLng = latLng.lng;
    if (precheckLng > 180 || precheckLng < -180) {
      // Adding 360 before the second modulo keeps the result non-negative for negative input, so
      // 190 becomes -170 and -190 becomes 170.
      precheckLng = ((precheckLng + 180) % 360 + 360) % 360 - 180;
    }
    LatLng precheck = new LatLng(precheckLat, precheckLng);
    PositionSearch grid = getGrid(language);
    // Gives the three word indexes for the wrapped coordinate in this language's grid.
    Comparators map = gridConverter.encode(grid, precheck.lat, precheck.lng);
    Lookup wordlist = wordListFor(language);

    int numWords = wordlist.size();
    W3wPosition w3wPosition;
    // All three indexes must fall within the language's list size before its words are used.
    if (map.first < numWords && map.second < numWords && map.third < numWords) {
      List<String> words = Arrays.asList(wordlist.getWord(map.first), wordlist.getWord(map.second), wordlist.getWord(map.third));
      WordAddressParser parser = new WordAddressParser(words);
      // The square is computed from the coordinate itself, not decoded from the word indexes.
      GridSquare square = gridConverter.toGridSquare(precheck.lat, precheck.lng);
      w3wPosition = new W3wPosition(parser.getAddress(), square.getCenter(), language, square.getSouth(), square.getWest(), square.getNorth(), square.getEast());
    } else {
      // Fall back to English words when the language's list is too short
      Lookup enWordlist = wordListFor("en");
      // The same indexes are read from the English list, yet the position keeps the requested
      // language code.
      List<String> words = Arrays.asList(enWordlist.getWord(map.first), enWordlist.getWord(map.second), enWordlist.getWord(map.third));
      WordAddressParser parser = new WordAddressParser(words);
      GridSquare square = gridConverter.toGridSquare(precheck.lat, precheck.lng);
      w3wPosition = new W3wPosition(parser.getAddress(), square.getCenter(), language, square.getSouth(), square.getWest(), square.getNorth(), square.getEast());
    }
    return w3wPosition;
  }
}
