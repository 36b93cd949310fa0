package com.velvivio.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velvivio.app.utils.Utils;

/**
 * Base class for the app's Fragments, giving a single point to change the behavior of
 * all Fragments at once. A fragment can be marked as a child of another fragment.
 */
public class Fragment extends android.support.v4.app.Fragment implements ITabHeader {

	/**
	 * Namespaced with the class name to avoid clashing with other argument keys.
	 */
	public static final String IS_CHILD = Fragment.class.getName() + ".is_child";
	private boolean hasStopped = false;


	public static Bundle setIsChild(Bundle args, boolean isChild) {
		args.putBoolean(IS_CHILD, isChild);
		return args;
	}

	/**
	 * Needs arguments set, as setIsChild does. Without them getArguments() returns null.
	 */
	public boolean isChild() {
		return getArguments().getBoolean(IS_CHILD);
	}


	public FragmentManager getCorrectFragmentManager() {
		if (isChild()) {
			return getChildFragmentManager();
		} else {
			return getFragmentManager();
		}
	}


	/**
	 * False means back was not handled, so the caller falls through to its own handling.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Shortcut for findViewById, cast to the expected view type.
	 */
	protected static <T extends View> T findView(View parent, int id) {
		return (T) parent.findViewById(id);
	}

	@Override
	public void setHeader(View header) {
		Activity a = getActivity();
		if (a != null && a instanceof ITabHeader) {
			((ITabHeader) a).setHeader(header);
		} else {
			Utils.ASSERT(false, "Parent activity must be an ITabHeader host");
		}
	}

	/**
	 * Called from onStart only after an earlier onStop, not on the first start.
	 */
	protected void onRestart() {}

	@Override
	public void onStart() {
		super.onStart();
		if (hasStopped) {
			onRestart();
		}
        // Subscribed only between onStart and onStop, so a stopped fragment gets no bus events.
        ComicApplication.getBus().register(this);
    }

    @Override
    public void onStop() {
		super.onStop();
		hasStopped = true;
        ComicApplication.getBus().unregister(this);
    }
}
