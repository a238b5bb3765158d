/*
 * Shows the choices for moving an active call as a list whose rows are handled by
 * MoveBusinessCallsAdapter. It finds the call by the corrId passed in the fragment arguments.
 * While shown, it hides the host activity's menu items.
 */
package com.cydefen.ui.midcall.move;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.normetix.utils.Log;
import com.cydefen.R;
import com.cydefen.ui.midcall.MidCallObject;
import com.cydefen.utils.ActiveCallsUtils;

public class MoveCallFragment extends Fragment {
	
	private boolean debug = false;  // enable logging...
	private static final String THIS_FILE = "MoveCallFragment";
    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Needed so that onPrepareOptionsMenu below is called and can clear the menu.
	    setHasOptionsMenu(true);
	}

	public void setMenuVisibility(final boolean visible) {
	    if (debug) Log.e(THIS_FILE, "MoveCallFragment - menuVisible : " + visible);
	    super.setMenuVisibility(visible);
	}
 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (debug) Log.e(THIS_FILE, "MoveCallFragment - onCreateView");
		
		View v  = inflater.inflate(R.layout.manage_business_calls, container, false);

		// This assumes arguments containing corrId. A call that has ended since leaves the list
		// empty: there is nothing to move.
		MidCallObject midCallObject = ActiveCallsUtils.getInstance().getCall(getArguments().getString("corrId"));
		if (midCallObject == null) {
			return v;
		}
		// Always produces exactly two options with the desk move first, since the adapter treats
		// position 0 as move-to-desk. For example, a VoIP call gives ["Move call to desk", "Move
		// call to cellular"] after the split.
		String strname="Move call to desk,";
		if (midCallObject.isVoip()) {
			strname += "Move call to cellular";
		} else {
			strname += "Move call from cellular";
		}
		String[] names = strname.split(",");

		ListView listView= (ListView)v.findViewById(R.id.listView);
		listView.setAdapter(new MoveBusinessCallsAdapter(getActivity(), names, midCallObject));

		return v;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();   // remove any options set by the main activity
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
