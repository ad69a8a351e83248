package com.garsavex.view;

import android.text.Editable;
import android.widget.EditText;

/**
 * TextWatcher callbacks that also tell which EditText changed, so one listener can watch several
 * inputs. Connected to an EditText through {@link ViewTextWatcherProxy}.
 */
public interface ViewTextWatcher {

    void beforeTextChanged(EditText view, CharSequence s, int start, int count, int after);

    void onTextChanged(EditText view, CharSequence s, int start, int before, int count);

    void afterTextChanged(EditText view, Editable s);
}
