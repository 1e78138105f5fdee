/*
 * Feeds a ViewPager with fragments supplied by a list of PageItems, tracking each page by a string
 * key rather than by its position. instantiateItem and destroyItem queue adds and removes on one
 * shared FragmentTransaction, which finishUpdate commits, so each pager update ends in a single
 * commit. A destroyed page's saved state is kept under its key and handed to the new fragment when
 * that page returns. saveState writes out both saved states and live fragments, and restoreState
 * rebuilds them. The key also travels in each fragment's arguments, so getItemPosition can find a
 * fragment's page after items change.
 */
package app.tableview;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageFragmentAdapter<T extends PageItem> extends PagerAdapter {
    public final FragmentManager fragmentManager;
    /**
     * Positions follow this list; after it changes, PagerAdapter.notifyDataSetChanged makes the
     * pager ask getItemPosition again.
     */
    public final List<T> items = new ArrayList<T>();
    /**
     * Shared across calls: created on first use in instantiateItem or destroyItem and run and
     * cleared in finishUpdate.
     */
    public FragmentTransaction transaction = null;

    /** Saved states */
    public HashMap<String, Fragment.SavedState> savedStates = new HashMap<String, Fragment.SavedState>();
    /** Fragment 객체 캐시 */
    public HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

    /**
     * The page last made primary; only it has its menu and user-visible hint switched on.
     */
    public Fragment currentFragment = null;

    /**
     * Constructor
     *
     * @param fm FragmentManager
     */
    public PageFragmentAdapter(FragmentManager fm) {
        super();
        fragmentManager = fm;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // transaction.add needs the container's id, so a pager without one fails here before any
        // fragment is queued.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    public int indexOfKey(String key) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (TextUtils.equals(key, items.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    public String getKey(int position) {
        if (position >= 0 && position < items.size()) {
            String key = items.get(position).getKey();
            // A null item key falls back to the position, e.g. the third page gets the key "2", a
            // key that moves if earlier pages are removed.
            return key == null ? String.valueOf(position) : key;
        }
        // An out-of-range position gets the empty key.
        return "";
    }

    public String keyOf(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            // A fragment with no arguments, or no stored key, maps to the empty string.
            return "";
        }
        String key = args.getString("fragment_key");
        return key == null ? "" : key;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String key = getKey(position);
        // A fragment still cached for this key is reused as it is.
        Fragment fragment = fragments.get(key);
        if (fragment != null) {
            // No add is queued for it, because it was already queued or restored earlier.
            return fragment;
        }

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        fragment = items.get(position).getFragment();
        // keyOf reads the page key back from the arguments.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putString("fragment_key", key);

        // State saved when this key's page was last destroyed seeds the new fragment.
        Fragment.SavedState fss = savedStates.get(key);
        if (fss != null) {
            fragment.setInitialSavedState(fss);
        }
        // New pages start hidden from the menu and the user; setPrimaryItem switches these on for
        // the page in view.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.put(key, fragment);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Pages are found by key, so a page keeps its fragment when others are added or removed.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = indexOfKey(keyOf((Fragment) object));
        // POSITION_NONE makes the ViewPager destroy the page, which happens once its key is no
        // longer in items.
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            currentFragment = fragment;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment.SavedState fragmentSavedState = null;

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = (Fragment) object;
        String key = keyOf(fragment);

        if (fragment.isAdded()) {
            // State is saved only while the fragment is added; otherwise null is stored, which
            // replaces any older state for that key.
            fragmentSavedState = fragmentManager.saveFragmentInstanceState(fragment);
        }

        savedStates.put(key, fragmentSavedState);
        // Dropping the cache entry makes the next instantiateItem for this key build a new
        // fragment.
        fragments.remove(key);

        transaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // run the pending transaction right away
            transaction.commitNowAllowingStateLoss();
            // Cleared so the next instantiateItem or destroyItem builds a fresh transaction.
            transaction = null;
        }
    }

    /**
     * Saved states go under "states" and "keys"; each added fragment under "f" plus its key.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Keys and states are written as two parallel arrays in the same order, and restoreState
        // pairs them up by index.
        String[] keys = savedStates.keySet().toArray(new String[0]);
        Fragment.SavedState[] fss = new Fragment.SavedState[keys.length];
        for (int i = 0; i < keys.length; i++) {
            fss[i] = savedStates.get(keys[i]);
        }
        state.putParcelableArray("states", fss);
        state.putStringArray("keys", keys);
        for (String key : fragments.keySet()) {
            Fragment f = fragments.get(key);
            if (f != null && f.isAdded()) {
                // Each fragment is stored under its key with an f prefix, e.g. page key home
                // becomes fhome.
                fragmentManager.putFragment(state, "f" + key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            String[] keys = bundle.getStringArray("keys");

            // Both maps are cleared first, so nothing from before the restore remains.
            savedStates.clear();
            fragments.clear();

            if (fss != null && keys != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.put(keys[i], (Fragment.SavedState) fss[i]);
                }
            }

            for (String key : bundle.keySet()) {
                // The entries named states and keys do not start with f, so only fragment entries
                // match; dropping the prefix turns fhome back into home.
                if (key.startsWith("f")) {
                    String stateKey = key.substring(1);
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        f.setMenuVisibility(false);
                        fragments.put(stateKey, f);
                    } else {
                        Log.w("CommonFragmentPagerAdap", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
