package com.elnevia.apiinstance;

import com.elnevia.BlockIndexReader;
import com.elnevia.WordIndex;
import com.elnevia.PositionSearch;
import com.elnevia.UnsupportedLanguageException;
import com.elnevia.SuggestionEngine;
import com.elnevia.VersionNumber;
import com.elnevia.CharTable;
import com.elnevia.Lookup;
import com.elnevia.WordList;
import com.elnevia.AddressLookup;
import com.elnevia.SearchUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds one loaded language alongside English. English is always loaded because the English word
 * list is the fallback in map and the English cities are always added to the geocoder.
 */
public class ResourceApiInstance extends AbstractApiInstance {
  private final Set<String> supportedLanguages;
  private final WordIndex gridProvider;
  private final WordList defaultWordList;
  private String language;
  private WordList wordList;
  private CharTable normaliser;
  private SuggestionEngine suggester;
  private AddressLookup reverseGeocoder;

  /**
   * Construct an API instance with the given source of resources
   *
   */
  public ResourceApiInstance(String language, ResourceProvider resources) throws IOException, ClassNotFoundException {
    // Auto-detect available languages
    supportedLanguages = SearchUtils.listLanguages(resources);

    // The set of available grids
    gridProvider = BlockIndexReader.loadIndex(resources);
    // The English word list
    defaultWordList = WordList.load(resources.open("wordlists/en.wordlist_java"));
    // The geocoder combines the kd-tree file with the country list. English city names are always
    // added.
    reverseGeocoder = new AddressLookup(resources.openAsRandomAccessFile("reversegeocode/kd_tree_low_memory.data"), resources.open("reversegeocode/cities10000.countries.txt"));
    reverseGeocoder.addStream("en", resources.open("reversegeocode/en.cities.txt"));
    normaliser = new CharTable(resources.open("normalisation/ntable.bin"));

    // With this.language null, the load block below always runs once. Its removal step applies
    // only when a different language was already loaded.
    this.language = null;
    // Both streams are opened before the check, even for English, where they are then closed unused.
    InputStream worldlist = resources.open("wordlists/" + language + ".wordlist_java");
    InputStream cities = resources.open("reversegeocode/"+ language +".cities.txt");
    if (!language.equals(this.language)) {
      if (this.language != null && !this.language.equals("en")) {
        reverseGeocoder.removeStream(this.language);
      }
      this.language = language;
      if (language.equals("en")) {
        // English reuses the list loaded above instead of loading it a second time.
        wordList = defaultWordList;
        worldlist.close();
        cities.close();
      } else {
        wordList = WordList.load(worldlist);
      }
      suggester = new SuggestionEngine(wordList, gridProvider.forLanguage(language), normaliser);
      // English cities were already added, so they are not added twice.
      if (!language.equals("en")) reverseGeocoder.addStream(language, cities);
    }
    // Load the current version number of w3w
    version = SearchUtils.readVersion(resources.open("version.txt"));
  }

  /**
   * Returns the set of available language codes
   *
   * @return a set of language codes
   */
  @Override
  public final Set<String> getLanguages() {
    // Only the loaded language is available
    Set<String> langs = new HashSet<String>();
    // Only the loaded language is returned, so getPosition tries just that one.
    langs.add(language);
    return langs;
  }

  /**
   * Throw an error if the given language is unknown or not the loaded one.
   */
  @Override
  final void checkLanguage(String language) throws UnsupportedLanguageException {
    // An unknown code and a known but unloaded code are reported with different messages.
    if (!supportedLanguages.contains(language))
      throw new UnsupportedLanguageException("Unknown language: " + language);
    if (!language.equals(this.language))
      throw new UnsupportedLanguageException("Language not loaded: " + language);
  }

  @Override
  final Lookup wordListFor(String language) {
    // English is served even when another language is loaded, because map falls back to it.
    if (language.equals("en")) return defaultWordList;
    assert language.equals(this.language);
    return wordList;
  }

  @Override
  final AddressLookup getGeocoder() {
    return reverseGeocoder;
  }

  @Override
  final SuggestionEngine getSuggester(String language) {
    assert language.equals(this.language);
    return suggester;
  }

  @Override
  final CharTable getNormaliser() {
    return normaliser;
  }

  @Override
  final PositionSearch getGrid(String language) {
    // The grid follows the language argument and is not limited to the loaded language.
    return gridProvider.forLanguage(language);
  }

  public final String getLanguage() {
    return language;
  }

  public final VersionNumber getVersion() {
    return version;
  }
}
