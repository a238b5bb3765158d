package com.normetix.wizards.impl;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.normetix.api.SipProfile;

/**
 * An account wizard: the preference screen it shows in BasePrefsWizard (its parent fragment), how it
 * fills that screen from an account, checks it and builds the account from it.
 */
public abstract class BaseImplementation implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by setParent before fillLayout. Every find and hide goes through it, so it must not be
     * null by then.
     */
    protected PreferenceFragmentCompat parent;

    public void setParent(PreferenceFragmentCompat parent) {
        this.parent = parent;
    }

    public abstract int getBasePreferenceResource();

    public abstract void fillLayout(SipProfile account);

    public abstract void updateDescriptions();

    public abstract String getDefaultFieldSummary(String fieldName);

    /** Whether the fields hold what is needed; the ones that don't are marked. */
    public abstract boolean canSave();

    public abstract SipProfile buildAccount(SipProfile account);

    /** Whether the change needs SIP restarted. */
    public abstract boolean needRestart();

    protected Preference findPreference(String key) {
        return parent.findPreference(key);
    }

    /** Takes a preference off the screen, or off the group named by parentGroupKey. */
    protected void hidePreference(String parentGroupKey, String key) {
        // A null group key means the whole screen. A key naming something other than a
        // PreferenceGroup throws ClassCastException. A missing group or preference leaves the
        // screen as it is.
        PreferenceGroup group = parentGroupKey == null ? parent.getPreferenceScreen()
                : (PreferenceGroup) findPreference(parentGroupKey);
        Preference preference = findPreference(key);
        if (group != null && preference != null) {
            group.removePreference(preference);
        }
    }

    protected void addPreference(Preference preference) {
        // Preferences are matched by key, so adding the same key twice adds it once.
        if (findPreference(preference.getKey()) == null) {
            parent.getPreferenceScreen().addPreference(preference);
        }
    }

    /** The field's summary: its text, or what the field is for while it is empty. */
    protected void setStringFieldSummary(String fieldName) {
        // The key must name an EditTextPreference, or the cast throws.
        EditTextPreference field = (EditTextPreference) findPreference(fieldName);
        if (field != null) {
            String text = field.getText();
            field.setSummary(TextUtils.isEmpty(text) ? getDefaultFieldSummary(fieldName) : text);
        }
    }

    protected void setPasswordFieldSummary(String fieldName) {
        EditTextPreference field = (EditTextPreference) findPreference(fieldName);
        if (field != null) {
            String text = field.getText();
            // Each character shows as one asterisk, so only the length is visible. For example
            // "abc1" shows as "****".
            field.setSummary(TextUtils.isEmpty(text) ? getDefaultFieldSummary(fieldName)
                    : text.replaceAll(".", "*"));
        }
    }

    /** False, with the field's summary marked in red, when the field is empty. */
    protected boolean checkField(EditTextPreference field, boolean isEmpty) {
        if (isEmpty) {
            // The field's title plus " is required", all of it in red, replaces the summary until
            // the next update.
            SpannableString required = new SpannableString(field.getTitle() + " is required");
            required.setSpan(new ForegroundColorSpan(Color.RED), 0, required.length(), 0);
            field.setSummary(required);
            return false;
        }
        return true;
    }

    protected String getText(EditTextPreference field) {
        // A null value becomes "" and other values are trimmed, so a field of spaces reads as
        // empty.
        return field.getText() == null ? "" : field.getText().trim();
    }
}
