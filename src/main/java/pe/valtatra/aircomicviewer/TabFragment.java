/*
 * Shows the history, SD card and server pages behind a tab strip and gives the rest of the app
 * typed access to each page. The pages live in one list that this fragment and its inner pager
 * adapter share: the constructor fills it, the adapter hands its entries to the pager, and
 * instantiateItem writes the attached instances back into it. switchTab, handleBackPress and
 * isActivieFragment read the pager, so they need onCreateView to have run first.
 */
package pe.valtatra.aircomicviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import pe.valtatra.aircomicviewer.tab_fragment.HistoryFragment;
import pe.valtatra.aircomicviewer.tab_fragment.MyTabFragment;
import pe.valtatra.aircomicviewer.tab_fragment.SdcardFragment;
import pe.valtatra.aircomicviewer.tab_fragment.ServerFragment;

/**
 * Hosts the three tab pages in a ViewPager; the page instances are built once in the constructor
 * and reused for the fragment's lifetime. After a recreation, the pages that the pager restored
 * take their places.
 */
public class TabFragment extends Fragment {
    /**
     * These indexes are both pager positions and fragmentList indexes, so the order in
     * createFragmentList must match them.
     */
    public static final int HISTORY_TAB = 0;
    public static final int SDCARD_TAB = 1;
    public static final int SERVER_TAB = 2;

    /**
     * getCount reports this fixed number, so it must equal the number of pages that
     * createFragmentList adds.
     */
    private static final int NUM_ITEMS = 3;

    private List<Fragment> fragmentList;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * The pages are built here, not in onCreateView, so the getters work before the view exists.
     */
    public TabFragment() {
        createFragmentList();
    }

    /**
     * The cast depends on SERVER_TAB pointing at the ServerFragment added in createFragmentList.
     */
    public ServerFragment getServerFragment() {
        return (ServerFragment) fragmentList.get(SERVER_TAB);
    }

    public SdcardFragment getSdcardFragment() {
        return (SdcardFragment) fragmentList.get(SDCARD_TAB);
    }

    public HistoryFragment getHistoryFragment() {
        return (HistoryFragment) fragmentList.get(HISTORY_TAB);
    }

    /**
     * viewPager is only assigned in onCreateView, so this must not be called before the view is
     * created.
     */
    public void switchTab(int tabIndex) {
        viewPager.setCurrentItem(tabIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_layout, null);

        tabLayout = v.findViewById(R.id.tabs);

        viewPager = v.findViewById(R.id.viewpager);

        // A limit equal to the page count keeps all three pages alive while the user swipes, so no
        // page is destroyed and rebuilt.
        viewPager.setOffscreenPageLimit(fragmentList.size());

        // The child fragment manager makes the pages nested fragments of this one.
        MyAdapter adapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // important, setup after adapter assigned to viewpager
        tabLayout.post(() -> tabLayout.setupWithViewPager(viewPager));

        return v;
    }


    public void handleBackPress() {
        int index = viewPager.getCurrentItem();

        // Back press goes to the page now showing, so every entry in fragmentList must be a
        // MyTabFragment.
        MyTabFragment tabFragment = (MyTabFragment) fragmentList.get(index);

        tabFragment.pressBackButton();
    }

    public boolean isActivieFragment(int tabIndex) {
        return viewPager.getCurrentItem() == tabIndex;
    }

    /**
     * The add order fixes each page's index: 0 history, 1 SD card, 2 server.
     */
    private void createFragmentList() {
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(new HistoryFragment());
        fragmentList.add(new SdcardFragment());
        fragmentList.add(new ServerFragment());
    }

    class MyAdapter extends FragmentPagerAdapter {
        /**
         * The constructor for the MyAdapter class.
         *
         * @param fragmentManager The FragmentManager for the adapter.
         */
        public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Return fragment with respect to Position.
         */

        @Override
        public Fragment getItem(int position) {
            // The pager calls this only when its fragment manager has no fragment for the
            // position, and it gets the instance built in the constructor.
            return fragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation, super returns the fragment the manager restored instead of
            // calling getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Storing the instance back keeps the getters and handleBackPress pointed at the page
            // that is actually attached.
            fragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        /**
         * This method returns the title of your fragment
         * TabItem are formed based on this title
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case HISTORY_TAB:
                    return "History";
                case SDCARD_TAB:
                    return "SDcard";
                case SERVER_TAB:
                    return "Server";
            }
            // Any position outside the three tabs has no title.
            return null;
        }
    }
}
