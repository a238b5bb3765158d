/*
 * Hosts a two-page ViewPager, with the contacts list on page 0 and the corporate directory on page
 * 1, under a SlidingTabLayout whose tab titles come from the adapter. The page fragments are
 * created through the child fragment manager. Menu visibility received by this fragment is passed
 * on to the fragment on the current page, and changeActiveFragment switches between the two pages.
 * The adapter records the tag of each page fragment it instantiates, so getFragment can find that
 * fragment again later.
 */
package com.normetix.ui.calllog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normetix.ui.contacts.ContactsListFragment;
import com.normetix.utils.Log;
import com.normetix.widgets.SlidingTabLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cydefen.R;
import com.cydefen.ui.corporatedirectory.CorpDirListFragment;

import java.util.HashMap;
import java.util.Map;

public class CallLogTabHostFragment extends Fragment {
    /**
     * Static, so it is shared by every instance; it holds the last value passed to
     * setMenuVisibility.
     */
    public static boolean visible = false;
    private static final String THIS_FILE = "CallLogTabHostFragment";

    private boolean debug = false;

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;

    private ViewPagerAdapter mViewPagerAdapter;
    private FloatingActionButton btnFab;

    public CallLogTabHostFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (debug)
            Log.e(THIS_FILE, "CallLogTabHostFragment - onCreate ");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {

        visible = menuVisible;

        if (debug)
            Log.e(THIS_FILE, "CallLogTabHostFragment - menuVisible : " + menuVisible);
        super.setMenuVisibility(menuVisible);
        // mViewPager is null until onCreateView has run, so no child fragment is looked up before
        // then.
        if (mViewPager != null) {
            // Relies on the tag format FragmentPagerAdapter gives its fragments
            Fragment fragment = getChildFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.call_tab_pager + ":" + mViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.setMenuVisibility(menuVisible);
            }
        }
    }

    public void changeActiveFragment() {
        if (debug)
            Log.e(THIS_FILE, "CallLogTabHostFragment - changeActiveFragment ");
        if (mViewPager != null) {
            // Toggles the page: 0 goes to 1, and any other page (with two pages, only 1) goes to
            // 0.
            int current = mViewPager.getCurrentItem();
            int next = 0;
            if (current == 0) {
                next = 1;
            }
            mViewPager.setCurrentItem(next);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug)
            Log.e(THIS_FILE, "CallLogTabHostFragment - onCreateView ");

        // Passes false for attach because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.parent_tab_host, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.call_tab_pager);

        // The child fragment manager makes the page fragments belong to this fragment, which is
        // also where setMenuVisibility looks them up by tag.
        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the
        // ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tango_tab_accent));
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.tango_primary_dark));
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, R.id.custom_tab_title);
        mSlidingTabLayout.setDistributeEvenly(true);

        mSlidingTabLayout.setViewPager(mViewPager);

        // find the fab
        btnFab = (FloatingActionButton) getActivity().findViewById(R.id.btnCallFloatingAction);

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Holds the current item once scrolling settles, and -1 while the pager is being
            // dragged or is settling.
            int selected = 0;

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the activity's options menu so it matches the newly selected page.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }


            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    selected = mViewPager.getCurrentItem();
                } else {
                    selected = -1;
                }

            }
        });

        return view;

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (debug)
            Log.d(THIS_FILE, "OnPrepareMenu CallLogTabHost");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        if (debug)
            Log.d(THIS_FILE, "onCreateOptionsMenu CallLogTabHost");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the length of tabtitles and the cases in getItem; getPageTitle indexes
         * tabtitles directly, so a count above 2 would throw ArrayIndexOutOfBoundsException.
         */
        final int PAGE_COUNT = 2;
        private String tabtitles[] = new String[]{
                "Contacts",
                "Corpdir"
        };

        private FragmentManager mFragmentManager;
        /**
         * Tags of the fragments created in instantiateItem(), keyed by position, so that the fragments
         * can be looked up again later.
         */
        private Map<Integer, String> mFragmentTags;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
            mFragmentTags = new HashMap<Integer, String>();
        }

        @Override
        public Fragment getItem(int position) {
            if (debug)
                Log.e(THIS_FILE, "CallLogTabHostFragment - getItem " + position);
            switch (position) {
                case 0:
                    // FragmentPagerAdapter calls getItem only when no fragment with this
                    // position's tag already exists, so these are created at most once per pager
                    // while their fragments are kept.
                    return Fragment.instantiate(getActivity(), ContactsListFragment.class.getName(), null);
                case 1:
                    return Fragment.instantiate(getActivity(), CorpDirListFragment.class.getName(), null);
            }

            // Reached only for positions outside 0 and 1, which a count of 2 keeps the pager from
            // asking for.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (debug)
                Log.e(THIS_FILE, "CallLogTabHostFragment - instantiateItem " + position);
            // super returns either an existing fragment found by its tag or a new one from
            // getItem, so recording the tag here covers both cases, including fragments restored
            // by the fragment manager.
            Object item = super.instantiateItem(container, position);
            if (item instanceof Fragment) {
                String tag = ((Fragment) item).getTag();
                mFragmentTags.put(position, tag);
            }

            return item;
        }

        /**
         * Returns the fragment for the position (if instantiated)
         *
         * @param position the position to find
         * @return The fragment at the specified position
         */
        public Fragment getFragment(int position) {
            if (debug)
                Log.e(THIS_FILE, "CallLogTabHostFragment - getFragment " + position);
            // Null until instantiateItem has run for this position, as for a page the pager has
            // not yet shown.
            String tag = mFragmentTags.get(position);
            if (tag == null) {
                return null;
            }
            // Can still return null if the fragment was removed from the manager after its tag was
            // recorded.
            return mFragmentManager.findFragmentByTag(tag);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return tabtitles[position];
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

    }
}
