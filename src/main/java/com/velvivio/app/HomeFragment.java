package com.velvivio.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velvivio.app.home.ComicsListFragment;
import com.velvivio.app.home.NewsFragment;
import com.velvivio.app.home.StoreFragment;

/**
 * Shows three tabs in the child fragment manager. Index 0, 1 and 2 is list, news and store in
 * fragments, buttons and tags alike.
 */
public class HomeFragment extends Fragment {

	/**
	 * Intent extra naming the tab to show when the hosting activity receives a new intent
	 */
	public static final String EXTRA_SHOW_TAB = HomeFragment.class.getName() + ".show_tab";

	public static final String LIST_TAB = "list";
	public static final String NEWS_TAB = "news";
	public static final String STORE_TAB = "store";
	private static final String CURRENT_TAB = HomeFragment.class.getName() + ".currentTab";

	private static final int TABS = 3;
	/**
	 * Always an index into fragments and buttons, 0 to TABS - 1.
	 */
	private int currentTab = 0;

	private Fragment[] fragments = new Fragment[TABS];
	private View[] buttons = new View[TABS];
	private FragmentTransaction currentTransaction;

	public static HomeFragment newInstance(boolean isChildFragment) {
		HomeFragment homeFragment = new HomeFragment();

		Bundle args = new Bundle();
		setIsChild(args, isChildFragment);

		homeFragment.setArguments(args);
		return homeFragment;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
                // Status bar colour needs Lollipop. setStatusBarColor only takes effect with
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.status_bar_green));
                    
                    
                }

	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

		// Restore existing fragments if we're being brought back from a saved state
		if (savedInstanceState != null) {
			// The child manager has already re-created the tab fragments. Reusing them by tag
			// avoids a second copy of each.
			currentTab = savedInstanceState.getInt(CURRENT_TAB);

			FragmentManager fragmentManager = getChildFragmentManager();
			for(int i = 0, len = fragments.length; i < len; i ++) {
				Fragment f = (Fragment) fragmentManager.findFragmentByTag(makeFragmentTag(i));
				if (f != null) {
					fragments[i] = f;
				}
			}
		}

		// This keeps our current Fragments if they exist and creates them if they don't
		fragments[0] = fragments[0] != null ? fragments[0] : ComicsListFragment.newInstance();
		fragments[1] = fragments[1] != null ? fragments[1] : NewsFragment.newInstance();
        fragments[2] = fragments[2] != null ? fragments[2] : StoreFragment.newInstance();

		// Cache the buttons and setup onClick
		buttons[0] = root.findViewById(R.id.show_comics);
		buttons[1] = root.findViewById(R.id.show_news);
		buttons[2] = root.findViewById(R.id.show_store);
		for (int i = 0, len = buttons.length; i < len; i++) {
			final int index = i;
			buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFragment(index);
				}
			});
		}

		// Make changes to the fragments, but don't commit yet - this is done right after. A view
		// made again on this instance, as back from the back stack, finds its tab still added.
		if (savedInstanceState == null && !fragments[currentTab].isAdded()) {
			getChildFragmentTransaction()
					.add(R.id.fragment_container, fragments[currentTab], makeFragmentTag(currentTab));
		}
		commitChildTransaction();

		selectButton(currentTab);

		return root;
	}

	public void showTab(String tab) {
		// Ignored before onCreateView has filled the array. An unknown tab name throws.
		if (fragments[0] != null) {
			switch(tab) {
				case LIST_TAB:
					showFragment(0);
					break;
				case NEWS_TAB:
					showFragment(1);
					break;
				case STORE_TAB:
					showFragment(2);
					break;

				default:
					throw new IllegalArgumentException("Unrecognized tab: " + tab);
			}
		}
	}

	private FragmentTransaction getChildFragmentTransaction() {
		if (currentTransaction == null) {
			currentTransaction = getChildFragmentManager().beginTransaction();
		}
		return currentTransaction;
	}

	private void commitChildTransaction() {
		if (currentTransaction != null) {
			currentTransaction.commitAllowingStateLoss();
			// A committed transaction can't be committed again; the next view begins its own.
			currentTransaction = null;
		}
	}

	/**
	 * The old tab is detached, not removed, so it stays in the manager and keeps its state. A tab
	 * shown before is re-attached; one never shown is added with its tag.
	 */
	private void showFragment(int index) {
		if (index != currentTab) {
			selectButton(index);

			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.detach(fragments[currentTab]);
			if (fragments[index].isDetached()) {
				ft.attach(fragments[index]);
			} else {
				ft.add(R.id.fragment_container, fragments[index], makeFragmentTag(index));
			}
			ft.commitAllowingStateLoss();

			currentTab = index;
		}
	}

	/**
	 * Exactly one button ends up selected.
	 */
	private void selectButton(int selectedIndex) {
		for (int i = 0, len = buttons.length; i < len; i++) {
			buttons[i].setSelected(i == selectedIndex);
		}
	}

	/**
	 * Restore finds fragments by these tags, so the format must match what was added. Example: tab
	 * 2 is "fragment:2".
	 */
	private String makeFragmentTag(int index) {
		return "fragment:" + index;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreateView so the same tab is shown after recreation.
		outState.putInt(CURRENT_TAB, currentTab);
	}

	/**
	 * MainActivity passes the back press here before its default handling.
	 * @return True if the current tab fragment handled back itself
	 */
	@Override
	public boolean onBackPressed() {
		return fragments[currentTab].onBackPressed();
	}
}
