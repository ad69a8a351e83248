package com.garsavex.activities.placedetail;

/**
 * The "place is closed" switch of the feedback form; sent only when switched on.
 */
public final class ClosedStatusItem extends PoiFeedbackItem {

    private boolean closed;

    public ClosedStatusItem() {
        super(PoiFeedbackItemType.CLOSED_STATUS, "", 0, String.valueOf(false), 0);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
        setValue(String.valueOf(closed));
    }
}
