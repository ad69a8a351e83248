package com.garsavex.activities.gallery;

import android.text.TextUtils;

import com.garsavex.activities.dialogs.IDialogManager;

import java.io.Serializable;

/**
 * One page of the gallery: where the image is loaded from, its name (the page title when the
 * gallery has no shared title) and its copyright note, if any.
 */
public class GalleryImage implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String path;
    public final String name;
    private final String copyrightInfo;

    public GalleryImage(String path, String name, String copyrightInfo) {
        this.path = path;
        this.name = name;
        this.copyrightInfo = copyrightInfo;
    }

    public boolean hasCopyrightInfo() {
        return !TextUtils.isEmpty(copyrightInfo);
    }

    public void showCopyrightInfo(IDialogManager dialogManager) {
        dialogManager.showInfo(copyrightInfo);
    }
}
