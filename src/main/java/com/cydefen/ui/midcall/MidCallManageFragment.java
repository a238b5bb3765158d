/*
 * Builds the manage screen shown in MidCallDialog: it inflates the list layout and binds a
 * ManageBusinessCallsAdapter to the host activity, which the adapter's buttons cast to
 * AppCompatActivity. It registers for options menu callbacks, and the debug flag gates its log
 * lines.
 */
package com.cydefen.ui.midcall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.normetix.utils.Log;
import com.cydefen.R;

public class MidCallManageFragment extends Fragment
{


	private static final String THIS_FILE = "MidCallManageFragment";
	private boolean debug = false;




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}

	@Override
    public void setMenuVisibility(final boolean menuVisible) {

		if(debug)
		Log.e(THIS_FILE,"MidCallManageFragment - menuVisible : " + menuVisible);

		super.setMenuVisibility(menuVisible);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(debug)
			Log.e(THIS_FILE,"MidCallManageFragment - onCreateView");

		View v = inflater.inflate(R.layout.manage_business_calls, container, false);

		ListView listView = (ListView) v.findViewById(R.id.listView);
		// Each created view gets a new adapter. The adapter reads the shared call map whenever the
		// list asks it for a count or a row.
		listView.setAdapter(new ManageBusinessCallsAdapter(getActivity()));

		return v;
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}





}
