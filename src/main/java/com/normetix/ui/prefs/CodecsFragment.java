/*
 * Builds in code a preference screen with one priority list per audio codec, each stored under its
 * codec's key. Every list offers the same five levels, and the Opus row is disabled unless
 * pref_tango_enable_opus_codec is true.
 */
package com.normetix.ui.prefs;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.normetix.utils.Compatibility;
import com.normetix.utils.PreferencesWrapper;

/**
 * The audio codecs the SIP side offers and their priorities (0 turns a codec off). Opus is
 * offered only while the server's configuration enables it (Compatibility.updateOpusCodec).
 */
public class CodecsFragment extends PreferenceFragment {

    /**
     * Each entry is a preference key and the title shown for it.
     */
    private static final String[][] CODECS = {
            {Compatibility.OPUS_PRIORITY, "Opus"},
            {"codec_g722_priority", "G.722"},
            {"codec_pcmu_priority", "G.711 u-law (PCMU)"},
            {"codec_pcma_priority", "G.711 a-law (PCMA)"},
    };
    /**
     * Parallel to PRIORITY_NAMES: the name at index i is shown for the stored value at index i,
     * e.g. "Medium" for "120".
     */
    private static final String[] PRIORITIES = {"0", "60", "120", "180", "240"};
    private static final String[] PRIORITY_NAMES = {"Off", "Low", "Medium", "High", "Highest"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        boolean opusAllowed = new PreferencesWrapper(getActivity()).getPreferenceBooleanValue("pref_tango_enable_opus_codec");
        for (String[] codec : CODECS) {
            ListPreference priority = new ListPreference(getActivity());
            priority.setKey(codec[0]);
            priority.setTitle(codec[1]);
            priority.setEntries(PRIORITY_NAMES);
            priority.setEntryValues(PRIORITIES);
            // Defaults apply only until a value is stored: Opus starts Off at "0", each other
            // codec at Medium "120".
            priority.setDefaultValue(codec[0].equals(Compatibility.OPUS_PRIORITY) ? "0" : "120");
            // "%s" makes the summary show the currently chosen entry name.
            priority.setSummary("%s");
            // Only the Opus row can be disabled; the others always stay editable.
            priority.setEnabled(!codec[0].equals(Compatibility.OPUS_PRIORITY) || opusAllowed);
            screen.addPreference(priority);
        }
        setPreferenceScreen(screen);
    }
}
