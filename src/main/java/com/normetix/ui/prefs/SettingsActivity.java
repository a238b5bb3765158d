package com.normetix.ui.prefs;

import com.normetix.wizards.BasePrefsWizard;

/**
 * The account's settings: the account wizard for the wizard id and account id it is given
 * (extras "wizard" and "id"), or for a new account when it has none.
 */
public class SettingsActivity extends BasePrefsWizard {
}
