package com.normetix.ui.prefs.hc;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * A settings screen loaded from its XML.
 */
public class PrefsLoaderFragment {

    /** Keeps letters, digits and the characters of a host address (. - :). */
    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            boolean changed = false;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == ':') {
                    kept.append(c);
                } else {
                    changed = true;
                }
            }
            return changed ? kept.toString() : null;
        }
    }
}
