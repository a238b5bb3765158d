/*
 * Lists the calls waiting for a CRM note. The list and its empty view are set up in onCreateView.
 * A local ACTION_REFRESH_SALESFORCE broadcast makes the receiver build a fresh adapter and put it
 * on the same ListView. The receiver is registered with the view and unregistered in
 * onDestroyView, so it only runs while requireView() has a view to return.
 */
package com.cydefen.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydefen.R;

/** The calls waiting for a CRM note (salesforce_db), reloaded when the list changes (REFRESH_SALESFORCE). */
public class SalesforceFragment extends Fragment {

    private SalesforceCallsAdapter adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new adapter rather than a notify, so the rows are read again from the start.
            adapter = new SalesforceCallsAdapter(requireActivity());
            ((ListView) requireView().findViewById(android.R.id.list)).setAdapter(adapter);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.salesforce_fragment, container, false);
        ListView list = view.findViewById(android.R.id.list);
        // Shown in place of the list while the adapter has no rows.
        list.setEmptyView(view.findViewById(android.R.id.empty));
        adapter = new SalesforceCallsAdapter(requireActivity());
        list.setAdapter(adapter);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver,
                new IntentFilter(SalesforceService.ACTION_REFRESH_SALESFORCE));
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
