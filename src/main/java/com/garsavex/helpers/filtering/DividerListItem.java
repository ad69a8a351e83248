package com.garsavex.helpers.filtering;

/**
 * A plain divider row.
 */
final class DividerListItem implements PlaceFilterOptionListItem {
}
