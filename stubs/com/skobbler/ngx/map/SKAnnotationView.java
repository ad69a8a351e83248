// Stand-in for the Skobbler map SDK (not served): the Android view an annotation is shown with.
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {
    String reuseIdentifier;
    View view;

    public void setReuseIdentifierWithId(String reuseIdentifier) {
        this.reuseIdentifier = reuseIdentifier;
    }

    public void setView(View view) {
        this.view = view;
    }
}
