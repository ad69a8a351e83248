package com.garsavex.helpers.filtering;

import java.io.Serializable;

/**
 * One selected filter or sort choice. PlaceFilterOptions holds sets of these and is put into
 * Intents and saved to a file, so every option is Serializable.
 */
public interface PlaceFilterOption extends Serializable {
}
