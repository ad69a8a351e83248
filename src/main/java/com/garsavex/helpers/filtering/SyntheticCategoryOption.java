package com.garsavex.helpers.filtering;

/**
 * Category rows that stand for no single category, e.g. "all categories".
 */
enum SyntheticCategoryOption {
  ALL_CATEGORIES
}
