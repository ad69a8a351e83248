/*
 * Turns a typed three-word address into ranked location suggestions. Each word is fuzzily matched
 * against the dictionary with a keyboard-aware edit cost, and the results are cached per input.
 * Triples are enumerated cheapest first by HypothesisSearch, decoded to coordinates, and filtered
 * by the clip boundary. When a focus point is given, they are re-scored by distance.
 * suggestFromJson feeds externally produced word hypotheses, each word at cost 0, into the same
 * search and ranking.
 */
package com.elnevia;

import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionEngine {

    /**
     * An access-ordered LinkedHashMap keyed by the raw input word, holding that word's filtered
     * candidate list, so repeated words skip the edit-distance scan.
     */
    private final LinkedHashMap<String, List<Candidate>> suggestionCache = new LruCache(this, 81, 1.0F, true);
    private final WordFilter filter;
    private final PositionSearch dictionary;
    private final CoordinateConverter resolver;
    private Lookup settings;
    private WordMatcher matcher;
    private final CharTable parser;

    public SuggestionEngine(WordList config, PositionSearch positions, CharTable parser) throws IOException, ClassNotFoundException {
        this.settings = config;
        this.filter = new WordFilter(config.extras);
        this.dictionary = positions;
        this.resolver = new CoordinateConverter();
        // The substitution costs come from the configured alphabet and character pairs, and the
        // word matcher uses them in every lookup.
        int[][] costs = CostMatrix.buildCostMatrix(config.alphabet, config.pairs);
        this.matcher = new WordMatcher(config, costs);
        this.parser = parser;
    }

    private static List<Candidate> filterByRank(List<Candidate> candidates) {
        List<Candidate> filtered = new ArrayList<>();
        for (Candidate item : candidates) {
            // Keeps only words whose dictionary index is below 25000, and the input order is
            // preserved.
            if (item.index < 25000) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    private List<RawSuggestion> toResults(List<Result> list, int limit) {
        // Caps the output at limit. Each result's three word indices are mapped back to text
        // through settings.
        int count = Math.min(list.size(), limit);
        List<RawSuggestion> suggestions = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            Result r = list.get(i);
            String[] words = new String[]{this.settings.getWord(r.indices[0]), this.settings.getWord(r.indices[1]), this.settings.getWord(r.indices[2])};
            suggestions.add(new RawSuggestion(words, r.position, r.distance, r.score));
        }

        return suggestions;
    }

    private List<RawSuggestion> rank(List<Result> resultList, LatLng focus, IClip boundary, int limit) {
        List<Result> valid = new ArrayList(resultList.size());
        for (Result r : resultList) {
            // A triple that decodes to no position, or whose position the boundary rejects, is
            // dropped before scoring.
            r.position = resolver.decodeToLatLng(this.dictionary, r.indices[0], r.indices[1], r.indices[2]);
            if (r.position != null && boundary.keep(r.position)) {
                valid.add(r);
            }
        }

        List<RawSuggestion> output;
        // Without a focus, the score is the match cost alone, and the list keeps the search's cost
        // order without a new sort.
        if (focus == null) {
            for (Result r : valid) {
                r.score = r.cost;
            }

            output = this.toResults(valid, Math.min(limit, valid.size()));
        } else {
            for (Result r : valid) {
                r.distance = GeoDistance.distanceMeters(focus, r.position);
                // Distance adds a penalty of 5 * ln(1 + d)^1.1. At 0 m the penalty is 0, at 1000 m
                // about 42, and at 10000 m about 57.5, so it grows slowly with distance.
                r.score = r.cost + 5.0D * Math.pow(Math.log(1.0D + r.distance), 1.1D);
            }

            Collections.sort(valid, new RankComparator(this, (byte) 0));
            output = this.toResults(valid, Math.min(limit, valid.size()));
        }

        return output;
    }

    public List<Candidate> lookupWords(String input) {
        List<Candidate> results;
        // A hit returns the same list object that was cached earlier, so callers must not modify
        // it.
        if (this.suggestionCache.containsKey(input)) {
            results = this.suggestionCache.get(input);
        } else {
            // Input is transformed by the parser before matching. The matcher keeps up to 140
            // candidates, sorted by ascending cost.
            List<Candidate> matches = this.matcher.findNearest(parser.transform(input), 140);
            List<Candidate> candidates = filterByRank(filter.apply(matches));
            // The cached value is a view over the filtered list, limited to 140 entries.
            results = candidates.subList(0, Math.min(140, candidates.size()));
            this.suggestionCache.put(input, results);
        }

        return results;
    }

    public List<RawSuggestion> suggest(String input, LatLng focus, IClip boundary, int limit) {
        // The parser must yield at least three words, or the get calls below throw
        // IndexOutOfBoundsException.
        ArrayList parsed = (new WordAddressParser(input)).getWords();
        List<Candidate> first = this.lookupWords((String)parsed.get(0));
        List<Candidate> second = this.lookupWords((String)parsed.get(1));
        List<Candidate> third = this.lookupWords((String)parsed.get(2));
        // At most 1200 triples are drawn from the search before decoding and boundary filtering
        // reduce them.
        List<Result> hits = (new HypothesisSearch(first, second, third, 1200)).search();
        return this.rank(hits, focus, boundary, limit);
    }

    public List<RawSuggestion> suggestFromJson(String json, LatLng focus, IClip boundary, int limit) {
        try {
            JSONArray hyps = (new JSONObject(json)).getJSONArray("_hypotheses");
            List<Hypothesis> tables = new ArrayList<>();

            for (int i = 0; i < hyps.length(); ++i) {
                // Each hypothesis must hold an _items array whose first three objects each carry
                // an _orthography string.
                JSONArray words = hyps.getJSONObject(i).getJSONArray("_items");
                Candidate first = new Candidate(this.settings.indexOf(words.getJSONObject(0).getString("_orthography")), 0);
                Candidate second = new Candidate(this.settings.indexOf(words.getJSONObject(1).getString("_orthography")), 0);
                Candidate third = new Candidate(this.settings.indexOf(words.getJSONObject(2).getString("_orthography")), 0);
                // Each word goes through the same filters as typed input. A word that is filtered
                // out leaves an empty list, and the search then skips that hypothesis.
                tables.add(new Hypothesis(filterByRank(filter.apply(Collections.singletonList(first))), filterByRank(filter.apply(Collections.singletonList(second))), filterByRank(filter.apply(Collections.singletonList(third)))));
            }

            List<Result> results = (new HypothesisSearch(tables, 1200)).search();
            return rank(results, focus, boundary, limit);
        } catch (Throwable thrown) {
            // JSON errors and any other throwable reach the caller unchanged, including checked
            // ones, without being declared or wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast to E lets a checked exception pass as if unchecked. The method never
        // returns normally.
        throw (E) thrown;
    }
}
