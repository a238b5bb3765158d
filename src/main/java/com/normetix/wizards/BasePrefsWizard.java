/*
 * Shows one account wizard's preference screen and saves what it produces. onCreate reads the
 * "wizard" and "id" extras and loads the stored account, or starts a new SipProfile when the id is
 * absent, negative or not found. It then creates the wizard object from the WizardInfo that
 * CustomDistribution returns and commits WizardFragment synchronously. The fragment inflates the
 * wizard's preferences and fills them from the account. Save asks the wizard to check and build
 * the account, inserts or updates it through the content resolver, and returns its id; Cancel
 * returns RESULT_CANCELED.
 */
package com.normetix.wizards;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.utils.CustomDistribution;
import com.normetix.wizards.impl.BaseImplementation;

/**
 * The account wizard's screen: the wizard's preference screen for a new account, or for the
 * account whose id it is given, and Save / Cancel. Save writes the account through DBProvider.
 */
public class BasePrefsWizard extends AppCompatActivity {

    /** True while the screen is shown. */
    public static boolean active = false;

    /**
     * Assigned in onCreate before the fragment is committed, because WizardFragment reads it
     * through the host activity.
     */
    private BaseImplementation wizard;
    /**
     * Not null once onCreate has run: it holds either the loaded profile or a new SipProfile, and
     * saveAndFinish replaces it with the wizard's built copy.
     */
    private SipProfile account;
    private String wizardId;

    /** The wizard's fields. */
    public static class WizardFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The cast and the field reads depend on onCreate having set wizard and account before
            // commitNow; a fragment hosted by any other activity would fail here.
            BasePrefsWizard host = (BasePrefsWizard) requireActivity();
            setPreferencesFromResource(host.wizard.getBasePreferenceResource(), rootKey);
            // The parent must be set before fillLayout and updateDescriptions, since
            // BaseImplementation's helpers look preferences up through parent.
            host.wizard.setParent(this);
            host.wizard.fillLayout(host.account);
            host.wizard.updateDescriptions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_prefs_base);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        wizardId = getIntent().getStringExtra("wizard");
        WizardUtils.WizardInfo info = CustomDistribution.getCustomDistributionWizard();
        if (wizardId == null) {
            // The class instantiated below always comes from the distribution wizard; the extra
            // only decides the id stored in account.wizard and the one named in the error.
            wizardId = info.id;
        }
        setTitle(info.label);
        // The -1 default marks a new account, and any negative id skips the database lookup.
        long accountId = getIntent().getLongExtra("id", -1L);
        account = accountId < 0 ? null : SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        if (account == null) {
            account = new SipProfile();
        }
        try {
            // newInstance needs an accessible no-argument constructor; any reflective failure
            // becomes an IllegalStateException that names the wizard id.
            wizard = (BaseImplementation) info.classObject.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No wizard " + wizardId, e);
        }
        // commitNow rather than commit, so onCreatePreferences has filled the screen before
        // onCreate returns and before either button can be pressed.
        getSupportFragmentManager().beginTransaction().replace(R.id.wizard_container, new WizardFragment()).commitNow();

        findViewById(R.id.save_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        findViewById(R.id.cancel_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    /** Saves the account when the fields are valid (the wizard marks the ones that are not). */
    private void saveAndFinish() {
        // On false the wizard has already marked the failing fields in red, so the screen stays
        // open for correction.
        if (!wizard.canSave()) {
            return;
        }
        account = wizard.buildAccount(account);
        account.wizard = wizardId;
        // A negative id means the account has no row yet. It is given the fixed TANGO_ACCOUNT_ID
        // and inserted. Any other id updates the row at ACCOUNT_ID_URI_BASE followed by that id.
        if (account.id < 0) {
            account.id = TangoConfigManager.TANGO_ACCOUNT_ID;
            getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        } else {
            ContentValues cv = account.getDbContentValues();
            getContentResolver().update(Uri.withAppendedPath(SipProfile.ACCOUNT_ID_URI_BASE, String.valueOf(account.id)),
                    cv, null, null);
        }
        if (wizard.needRestart()) {
            // The restart request goes to the SIP service action, limited to this package, with
            // the extra restart=true.
            startService(new Intent("com.cydefen.service.SipService").setPackage(getPackageName())
                    .putExtra("restart", true));
        }
        // The caller gets the saved id, which for a new account is TANGO_ACCOUNT_ID.
        setResult(RESULT_OK, new Intent().putExtra("id", account.id));
        finish();
    }
}
