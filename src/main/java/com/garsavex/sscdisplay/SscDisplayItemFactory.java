package com.garsavex.sscdisplay;

import com.garsavex.helpers.SafeMap;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns the child chapters of a chapter into the cards of its list. Runs on a background thread:
 * the cards read their data from the guide database when they are built.
 */
public final class SscDisplayItemFactory {

    private SscDisplayItemFactory() {
    }

    /**
     * @param parentChapter the chapter whose children are listed.
     * @param sscPath       the path of chapters leading to the list.
     * @param results       the child chapters, in list order.
     * @param primaryColor  the list's colour, which cards may vary.
     * @param locationFacts the facts of the children by location id.
     * @return one card per child chapter, in the same order, in a list the caller may change.
     */
    public static List<SscDisplayItem> makeDisplayItems(ServerSideChapter parentChapter, String sscPath, List<ServerSideChapter> results,
                                                        int primaryColor, SafeMap<Integer, List<Fact>> locationFacts) {
        boolean parentHasGroupedChild = false;
        for (ServerSideChapter chapter : results) {
            parentHasGroupedChild |= chapter.isCategoryListItem();
        }

        List<SscDisplayItem> displayItems = new ArrayList<>(results.size());
        for (ServerSideChapter chapter : results) {
            List<Fact> facts = locationFacts.get(chapter.getLocationId(), Collections.<Fact>emptyList());
            displayItems.add(makeDisplayItem(parentChapter, sscPath, chapter, primaryColor, parentHasGroupedChild, facts));
        }
        return displayItems;
    }

    private static SscDisplayItem makeDisplayItem(ServerSideChapter parentChapter, String sscPath, ServerSideChapter chapter, int primaryColor,
                                                  boolean parentHasGroupedChild, List<Fact> facts) {
        if (chapter instanceof SscTourContainer) {
            return new SscTourItem((SscTourContainer) chapter, primaryColor);
        } else if (chapter.isMasterCardAustriaChapter()) {
            return new MastercardAustriaItem(chapter);
        } else if (chapter.isMasterCardPricelessCityChapter()) {
            // The entry card of the priceless city chapter.
            return new SscMastercardPricelessBerlinItem(chapter);
        } else if (chapter.isInMasterCardPricelessCityChapter()) {
            // The categories inside the priceless city chapter.
            return new SscMastercardPricelessCityCategoryItem(chapter);
        } else if (chapter.isEssentialsText()) {
            return new SscEssentialsTextItem(chapter);
        } else if (chapter.isIntroductionChapter() || chapter.isTripIntroductionChapter()) {
            return new SscIntroductionItem(chapter, primaryColor);
        } else if (chapter.getItemType() == ListItemType.GalleryItem || chapter.getItemType() == ListItemType.GalleryParentItem) {
            return new SscImageItem(chapter, primaryColor);
        } else if (chapter.isCategoryListItem() || chapter.isAccommodationsChapter() || chapter.isFlights() || hasFact(facts, FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS)) {
            return new SscCategoryItem(chapter, parentChapter, sscPath, primaryColor, parentHasGroupedChild, facts);
        } else if (chapter.isPoi()) {
            return new SscPoiItem(chapter, primaryColor, facts);
        } else {
            return new SscDefaultItem(chapter, parentChapter, primaryColor, facts);
        }
    }

    private static boolean hasFact(List<Fact> facts, FactType type) {
        for (Fact fact : facts) {
            if (fact.getTypeEnum() == type) {
                return true;
            }
        }
        return false;
    }
}
