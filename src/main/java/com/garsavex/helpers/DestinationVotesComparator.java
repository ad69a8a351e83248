package com.garsavex.helpers;

import com.garsavex.models.GuideLocation;

import java.util.Comparator;

/**
 * Orders places by their number of votes, fewest first.
 */
public class DestinationVotesComparator implements Comparator<GuideLocation> {

    @Override
    public int compare(GuideLocation lhs, GuideLocation rhs) {
        return Integer.compare(lhs.getVotes(), rhs.getVotes());
    }
}
