/*
 * Screen with a three-page swipe view holding the app info, the privacy policy and the imprint,
 * plus a page indicator tied to that pager. The starting page comes from the launch intent's
 * "tab_idx" extra. The privacy and imprint pages and their titles come from PrivacyManager.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welbelia.podcastpicker.databinding.ActivityAboutBinding;
import com.welbelia.privacymanager.AboutImprintFragment;
import com.welbelia.privacymanager.AboutPrivacyFragment;
import com.welbelia.privacymanager.PrivacyManager;

public class AboutActivity extends MemoryFriendlyActivity  {

    private ActivityAboutBinding binding;

    // Number of pages in the about section.
    private static final int AboutPagesNumber = 3;

    /**
     * getItem, getPageTitle and getCount must agree on three pages, in the order info, privacy,
     * imprint.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new AboutPrivacyFragment();
                case 2:
                    return new AboutImprintFragment();
                // Position 0 and any unexpected index both produce the info page.
                default:
                    return new AboutInfoFragment();
            }
        }

        @Override public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.info);
                case 1:
                    return PrivacyManager.getInstance().getPrivacyPolicyTitle(AboutActivity.this);
                case 2:
                    return PrivacyManager.getInstance().getImprintTitle(AboutActivity.this);
            }
            // Positions outside 0 to 2 get no title.
            return null;
        }

        @Override
        public int getCount() {
            return AboutPagesNumber;
        }
    }

    protected void initViews() {
        binding.pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        binding.indicator.setViewPager(binding.pager);

        Bundle bundle = this.getIntent().getExtras();
        // With no extras, or extras without the key, the page is 0. For example, tab_idx 2 opens
        // the imprint page.
        int currentPage = bundle == null ? 0 : bundle.getInt("tab_idx");

        // Passing false jumps straight to the page instead of animating a scroll to it.
        binding.pager.setCurrentItem(currentPage, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before initViews, which uses binding.pager and binding.indicator.
        binding = ActivityAboutBinding.inflate(getLayoutInflater());

        initViews();

        setContentView(binding.getRoot());
    }

}
