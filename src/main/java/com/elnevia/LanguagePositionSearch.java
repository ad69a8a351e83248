/*
 * Binds a WordIndex to one language: each call fetches that language's entry from
 * index.blocksByLanguage anew and passes it, with the arguments, to the matching WordIndex method.
 */
package com.elnevia;

final class LanguagePositionSearch implements PositionSearch {
    private final WordIndex index;
    private final String language;

    LanguagePositionSearch(WordIndex index, String language) {
        this.index = index;
        this.language = language;
    }

    @Override
    public long computeOffset(int longitude, int latitude) {
        return index.computeOffset(index.blocksByLanguage.get(language), longitude, latitude);
    }

    @Override
    public SearchResult locate(long num) {
        return index.locate(index.blocksByLanguage.get(language), num);
    }
}
