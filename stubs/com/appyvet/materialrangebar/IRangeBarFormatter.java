// Stand-in for MaterialRangeBar (com.appyvet.materialrangebar, not served): formats a tick value for display.
package com.appyvet.materialrangebar;

public interface IRangeBarFormatter {
    String format(String value);
}
