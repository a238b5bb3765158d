/*
 * Connects three views in a fragment's layout to click handlers on that fragment: the contacts
 * view calls pickContact, the calls view calls pickCallLog, and the corpdir view calls
 * pickCorpDir. The constructor finds each view and keeps a reference to it, and unbind later
 * clears both the listeners and the references.
 */
package com.normetix.ui.messages;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cydefen.R;

public class MessageFragment_ViewBinding implements Unbinder {
	private MessageFragment target;

	private View view7f0900ca;

	private View view7f09008d;

	private View view7f0900d4;

	/**
	 * findRequiredView throws if an id is missing from source, and DebouncingOnClickListener
	 * ignores rapid repeated clicks.
	 */
	public MessageFragment_ViewBinding(final MessageFragment target, View source) {
		this.target = target;

		View view;
		view = Utils.findRequiredView(source, R.id.contacts, "method 'pickContact'");
		view7f0900ca = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.pickContact();
			}
		});
		view = Utils.findRequiredView(source, R.id.calls, "method 'pickCallLog'");
		view7f09008d = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.pickCallLog();
			}
		});
		view = Utils.findRequiredView(source, R.id.corpdir, "method 'pickCorpDir'");
		view7f0900d4 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.pickCorpDir();
			}
		});
	}

	@Override
	public void unbind() {
		// A second call throws, because the first call cleared target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		target = null;

		// Removing the listeners drops their hold on the fragment, so the views no longer keep it
		// reachable.
		view7f0900ca.setOnClickListener(null);
		view7f0900ca = null;
		view7f09008d.setOnClickListener(null);
		view7f09008d = null;
		view7f0900d4.setOnClickListener(null);
		view7f0900d4 = null;
	}
}
