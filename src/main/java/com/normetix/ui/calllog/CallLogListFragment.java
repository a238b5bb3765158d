/*
 * Binds the call log to a CallLogAdapter. Each fetch restarts a loader, and on each load a fresh
 * cursor over the same URI, newest first, goes to the adapter, which closes the previous one. The
 * fragment also serves the adapter's row actions: calling back, classifying a number and opening
 * the details screen. Missed-call notifications are cancelled whenever the tab resumes, and the
 * adapter's cursor is released on destroy.
 */
package com.normetix.ui.calllog;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cydefen.R;
import com.cydefen.utils.CallIdentityUpdateResults;
import com.cydefen.utils.IntentProvider;
import com.cydefen.utils.TangoCallLogUtils;
import com.normetix.api.SipManager;
import com.normetix.api.SipUri;
import com.normetix.service.SipNotifications;

/**
 * The call-log tab: the calls the app logged, newest first and grouped, each row calling back,
 * classifying the number or opening the calls' details.
 */
public class CallLogListFragment extends ListFragment implements CallLogAdapter.CallFetcher,
        CallLogAdapter.OnCallLogAction, LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 0;
    private CallLogAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_log_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created before the first fetch because onLoadFinished and onLoaderReset
        // use it without a null check.
        adapter = new CallLogAdapter(getActivity(), this, true);
        adapter.setOnCallLogActionListener(this);
        setListAdapter(adapter);
        fetchCalls();
    }

    /** The tab is shown: its missed calls are seen. */
    @Override
    public void onResume() {
        super.onResume();
        new SipNotifications(requireContext()).cancelMissedCalls();
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Passing null makes the adapter close the cursor it holds.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void fetchCalls() {
        // restartLoader rather than initLoader, so each call drops any earlier load and queries
        // again.
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void reloadCalls() {
        fetchCalls();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the loader's own cursor comes from here; the adapter's cursor comes from
        // onLoadFinished.
        return new CursorLoader(requireContext(), SipManager.CALLLOG_URI, null, null, null, "date DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // the loader owns the cursor: give the adapter its own
        adapter.changeCursor(requireContext().getContentResolver().query(SipManager.CALLLOG_URI, null, null, null,
                "date DESC"));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Detaches and closes the adapter's cursor when the loader goes away.
        adapter.changeCursor(null);
    }

    /** A number classified from a row: kept in the identity list and sent to the server. */
    @Override
    public void updateCallLogs(long[] callIds, int identity, String number, String name) {
        // The identity is stored and sent for the SIP user part of the number, not the full URI.
        String digits = SipUri.parseSipContact(number).userName;
        TangoCallLogUtils.getInstance().updateIdentityForNumber(digits, identity, true);
        new CallIdentityUpdateResults("set", name, digits, String.valueOf(identity)).sendRequestToServer();
        // Rebinds the visible rows so they can show the new identity.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void viewDetails(int position, long[] callIds) {
        // Opens the details screen for all the calls the clicked row stands for.
        startActivity(IntentProvider.getCallDetailIntentProvider(0, callIds, null).getIntent(requireContext()));
    }

    @Override
    public void placeCall(String number, Long accId) {
        // Dials by broadcast with the number's SIP user part, the same way the details screen's
        // call-back does.
        Intent call = IntentProvider.getTangoOutgoingCallIntentProvider(SipUri.parseSipContact(number).userName)
                .getIntent(requireContext());
        requireContext().sendBroadcast(call);
    }
}
