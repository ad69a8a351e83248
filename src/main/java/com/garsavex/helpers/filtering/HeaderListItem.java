/*
 * Holds header text. Equality and hash compare only the text, and two null texts count as equal.
 */
package com.garsavex.helpers.filtering;

class HeaderListItem {
  final String text;

  private HeaderListItem(String text) {
    this.text = text;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HeaderListItem that = (HeaderListItem) o;

    return text != null ? text.equals(that.text) : that.text == null;

  }

  @Override
  public int hashCode() {
    return text != null ? text.hashCode() : 0;
  }
}
