package com.normetix.ui.prefs.hc;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * A settings screen loaded from the XML its header names (fragment argument "screen", an xml
 * resource name such as prefs_calls); the settings are kept in the app's preference store.
 */
public class PrefsLoaderFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments or no "screen", the fragment stays an empty screen.
        String screen = getArguments() == null ? null : getArguments().getString("screen");
        // getIdentifier returns 0 for an unknown name, and then nothing is loaded.
        int resource = screen == null ? 0 : getResources().getIdentifier(screen, "xml", getActivity().getPackageName());
        if (resource != 0) {
            addPreferencesFromResource(resource);
        }
    }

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
            // For an InputFilter, null keeps the typed text as it is. Any other result replaces
            // it, so typing "a b" inserts "ab".
            return changed ? kept.toString() : null;
        }
    }
}
