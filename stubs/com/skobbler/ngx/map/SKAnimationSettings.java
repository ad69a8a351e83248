// Stand-in for the Skobbler map SDK (not served): how an annotation appears when added (this stand-in draws no animation).
package com.skobbler.ngx.map;

public class SKAnimationSettings {
    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_PIN_DROP = 1;
}
