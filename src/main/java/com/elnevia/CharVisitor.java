package com.elnevia;

/**
 * Replaces chars[i] with its entry in the char table.
 */
final class CharVisitor implements Consumer2<Object, Unit> {
    private final CharTable table;
    private final char[] chars;

    CharVisitor(CharTable table, char[] chars) {
        this.table = table;
        this.chars = chars;
    }

    @Override
    public Unit invoke(Object index) {
        int i = (Integer) index;
        chars[i] = table.getChars()[chars[i]];
        return Unit.UNIT;
    }
}
