/*
 * Shows the given ProgramFrag list as pager pages, one page per entry in list order, reading the
 * caller's list directly so its current size and contents decide the pages.
 */
package uk.co.gardaza.btlescan.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import uk.co.gardaza.btlescan.fragments.ProgramFrag;

public class MyFragmentListAdapter extends FragmentPagerAdapter {
    /**
     * Not copied, so later changes to the caller's list change what the pager reports.
     */
    List<ProgramFrag> m_FragmentList;

    public MyFragmentListAdapter(FragmentManager fm, List<ProgramFrag> mFragmentList) {
        super(fm);
        m_FragmentList = mFragmentList;
    }

    @Override
    public int getCount() {
        return m_FragmentList.size();
    }

    @Override
    public Fragment getItem(int i) {
        return m_FragmentList.get(i);
    }
}
