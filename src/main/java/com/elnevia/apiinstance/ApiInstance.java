package com.elnevia.apiinstance;

import java.util.Set;

/**
 * A source of three-word addresses for a set of languages.
 */
public interface ApiInstance {
  Set<String> getLanguages();
}
