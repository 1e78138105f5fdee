/*
 * One ViewPager page: a stable key, the fragment that renders it and its title.
 */
package app.tableview;

import androidx.fragment.app.Fragment;

public interface PageItem {
    String getKey();

    Fragment getFragment();

    CharSequence getTitle();
}
