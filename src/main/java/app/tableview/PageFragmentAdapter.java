package app.tableview;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Pager adapter that keeps saved fragment states and cached fragments by page key rather than by
 * position.
 */
public class PageFragmentAdapter<T extends PageItem> extends f.z.a.a {
    public final f.l.a.h_2 fragmentManager;
    public final List<T> items = new ArrayList<T>();
    /**
     * Shared across calls: created on first use in the three-argument a and run and cleared in
     * a(ViewGroup).
     */
    public f.l.a.n transaction = null;

    /** Saved states */
    public HashMap<String, Fragment.SavedState> savedStates = new HashMap<String, Fragment.SavedState>();
    /** Fragment 객체 캐시 */
    public HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

    public Fragment currentFragment = null;

    /**
     * Constructor
     *
     * @param fm FragmentManager
     */
    public PageFragmentAdapter(f.l.a.h_2 fm) {
        super();
        fragmentManager = fm;
    }

    @Override
    public int a() {
        return items.size();
    }

    @Override
    public void b(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    /**
     * Linear scan that returns -1 when no item matches. A null key matches an item whose key is
     * null.
     */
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
            // A null item key falls back to the position as text, for example "3". An out-of-range
            // position gives the empty string.
            return key == null ? String.valueOf(position) : key;
        }
        return "";
    }

    /**
     * Fragments without arguments or without "fragment_key" all map to the empty string, so they
     * share one saved-state slot.
     */
    public String keyOf(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            return "";
        }
        String key = args.getString("fragment_key");
        return key == null ? "" : key;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        Fragment.SavedState fragmentSavedState = null;

        if (transaction == null) {
            transaction = new f.l.a.a((f.l.a.i_2) fragmentManager);
        }

        Fragment fragment = (Fragment) object;
        String key = keyOf(fragment);
        HashMap<String, Fragment.SavedState> states = savedStates;
        HashMap<String, Fragment> cache = fragments;

        // State is captured only for a fragment that is still added. Otherwise null is stored for
        // its key.
        if (fragment.isAdded()) {
            f.l.a.i_2 gm = (f.l.a.i_2) fragmentManager;

            if (fragment.mFragmentManager != gm) {
                gm.a(new IllegalStateException("Fragment " + fragment + " is not currently in the FragmentManager"));
            }
            if (fragment.mState > 0) {
                Bundle result = gm.k(fragment);
                if (result != null) {
                    fragmentSavedState = new Fragment.SavedState(result);
                }
            }
        }

        // Written even when null, so it overwrites any earlier state for the same key. The
        // fragment also leaves the cache.
        states.put(key, fragmentSavedState);
        cache.remove(key);

        transaction.a(fragment);
    }

    @Override
    public void a(ViewGroup container) {
        if (transaction != null) {
            // run the pending transaction right away
            f.l.a.a record = (f.l.a.a) transaction;
            if (record.h) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            record.r.b(record, true);
            // Cleared so the next three-argument a builds a fresh transaction.
            transaction = null;
        }
    }

    @Override
    public void a(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            String[] keys = bundle.getStringArray("keys");

            // Restoring replaces all states and cached fragments, even when the bundle holds no
            // arrays.
            savedStates.clear();
            fragments.clear();

            if (fss != null && keys != null) {
                for (int i = 0; i < fss.length; i++) {
                    // Entry i of the states array pairs with entry i of the keys array.
                    savedStates.put(keys[i], (Fragment.SavedState) fss[i]);
                }
            }

            for (String key : bundle.keySet()) {
                // Entries named "f" plus a page key hold fragments, so "fhome" is stored under
                // "home". Restored menus start hidden, and unresolved entries are only logged.
                if (key.startsWith("f")) {
                    String stateKey = key.substring(1);
                    Fragment f = fragmentManager.a(bundle, key);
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
