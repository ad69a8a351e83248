/*
 * Adapts one EditText's TextWatcher callbacks into ViewTextWatcher calls that also carry that
 * EditText. The constructor registers the proxy on the view at once, so callbacks arrive before
 * any watcher is set; until setViewTextWatcher gives a non-null watcher, every change is dropped.
 */
package com.garsavex.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches one EditText and hands its text changes, together with the EditText, to a
 * {@link ViewTextWatcher}.
 */
public class ViewTextWatcherProxy implements TextWatcher {

    private final EditText mView;
    private ViewTextWatcher mViewTextWatcher;

    public ViewTextWatcherProxy(EditText view) {
        mView = view;
        mView.addTextChangedListener(this);
    }

    public void setViewTextWatcher(ViewTextWatcher viewTextWatcher) {
        // Replacing or clearing the watcher leaves the proxy itself registered on the EditText.
        mViewTextWatcher = viewTextWatcher;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.beforeTextChanged(mView, s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.onTextChanged(mView, s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.afterTextChanged(mView, s);
        }
    }
}
