/*
 * Lists an account's call filter rules from the Filter provider in priority order, adds a rule
 * from two text fields and deletes one on a long tap. Each change is written to the provider and
 * the list is queried again through reload.
 */
package com.normetix.ui.prefs;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydefen.R;
import com.normetix.models.Filter;

/**
 * The call filters of an account (extra "account", the app's account 1 by default): rules that
 * answer a call from a matching number (a regular expression) automatically with a SIP code.
 * A long tap removes a rule.
 */
public class PrefsFilters extends AppCompatActivity {

    /**
     * Account whose rules are shown and to which new rules are attached.
     */
    private long account;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_filters);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("Call filters");
        setSupportActionBar(toolbar);
        account = getIntent().getLongExtra("account", 1L);
        // Each row shows a rule's pattern over its SIP code; row ids come from the cursor's _id
        // column, which the long tap uses to delete.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"matches", "replace"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            getContentResolver().delete(Filter.FILTERS_URI, "_id=?", new String[]{String.valueOf(id)});
            reload();
            return true;
        });
        findViewById(R.id.filter_add).setOnClickListener(v -> {
            String matches = ((EditText) findViewById(R.id.filter_matches)).getText().toString().trim();
            String code = ((EditText) findViewById(R.id.filter_code)).getText().toString().trim();
            // An empty pattern adds nothing; an empty code falls back to "200".
            if (TextUtils.isEmpty(matches)) {
                return;
            }
            ContentValues rule = new ContentValues();
            rule.put("account", account);
            // Priority is the number of rules listed: with three rules shown it gets 3, sorting
            // after them when their priorities are 0 to 2.
            rule.put("priority", adapter.getCount());
            rule.put("matches", matches);
            rule.put("replace", TextUtils.isEmpty(code) ? "200" : code);
            rule.put("action", Filter.ACTION_AUTO_ANSWER);
            getContentResolver().insert(Filter.FILTERS_URI, rule);
            reload();
        });
        reload();
    }

    private void reload() {
        Cursor rules = getContentResolver().query(Filter.FILTERS_URI, null, "account=?",
                new String[]{String.valueOf(account)}, "priority ASC");
        // changeCursor closes the cursor it replaces, so each reload releases the previous query.
        adapter.changeCursor(rules);
    }

    @Override
    protected void onDestroy() {
        // Passing null closes the last cursor before the activity goes.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
