package com.velvivio.app;

import android.view.View;

/**
 * Implemented by hosts that can show a header view, and by fragments that pass it on to their
 * host.
 */
public interface ITabHeader {

	/**
	 * Sets a custom header view in the host.
	 * @param headerView Can be null to unset the header
	 */
	void setHeader(View headerView);
}
