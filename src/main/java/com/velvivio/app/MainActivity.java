/*
 * Hosts one HomeFragment and passes it back presses and tab-switch intents, so that the fragment
 * gets the first say. Through ITabHeader, header views from fragments are placed in the action
 * bar.
 */
package com.velvivio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import com.velvivio.app.replacements.ActionBarActivity;

public class MainActivity extends ActionBarActivity implements ITabHeader {

	private HomeFragment fragment;

	@Override
	public void onBackPressed() {
		// Let the fragment handle back first
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Handle show tab
		if (intent.hasExtra(HomeFragment.EXTRA_SHOW_TAB) && fragment != null) {
			fragment.showTab(intent.getStringExtra(HomeFragment.EXTRA_SHOW_TAB));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_ads);
		// After recreation the fragment manager has already restored the fragment, so adding a new
		// one would make two copies. It is found by its container id instead.
		if (savedInstanceState == null) {
            
			fragment = HomeFragment.newInstance(false);

			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
				.add(R.id.container, fragment)
				.commit();
		} else {
			// Get the fragment that should have been restored
			fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public void setHeader(View header) {
		// A non-null header fills the bar in both directions, and null removes the custom view.
		if (header != null) {
			// The custom view fills the action bar
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			getSupportActionBar().setCustomView(header, lp);
		} else {
			getSupportActionBar().setCustomView(null);
		}
	}


}
