/*
 * A list row that carries only a text value.
 */
package com.garsavex.helpers.filtering;

class TextListItem implements PlaceFilterOptionListItem {

    final String text;

    TextListItem(String text) {
        this.text = text;
    }

    /**
     * Equality and hash follow the text and treat two null texts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TextListItem that = (TextListItem) o;
        return text != null ? text.equals(that.text) : that.text == null;
    }

    @Override
    public int hashCode() {
        return text != null ? text.hashCode() : 0;
    }

}
