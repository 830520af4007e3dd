/*
 * Shows an upload screen with two swipeable tabs, claims and files, whose fragments come from
 * StartUploadFragments through a pager adapter. On creation the toolbar gets a back arrow and
 * title, a label shows today's date, and a statistic widget is attached to the window with its
 * disabled flag read from the server settings. A page-change listener is attached only between
 * onStart and onStop and looks up the selected tab's fragment by the tag the pager adapter gave
 * it. The options menu adds a search action that opens LvgSearchActivity.
 */
package com.zalrotia.sdk2.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.fragments.LvgClaimsUploadFragment;
import com.zalrotia.sdk2.fragments.LvgUploadFilesFragment;
import com.zalrotia.sdk2.fragments.starters.StartUploadFragments;
import com.zalrotia.sdk2.views.StatisticWidgetView;

import java.util.Locale;

public class LvgSyncActivity extends LvgToolbarActivity {

    public static final String SYNC_ACTIVITY_ACTION = "com.zalrotia.sdk2.activities.SYNC_ACTIVITY_ACTION";
    private static final String TAG = LvgSyncActivity.class.getSimpleName();
    private StatisticWidgetView statisticWidgetView;
    private TabsAdapter adapter;
    private ViewPager viewPager;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_sync_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableBackArrow();
        setTitle(R.string.nav_menu_upload_toolbar);

        TabLayout tabLayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewpager);

        // The base context is kept by the adapter only to resolve the files tab title.
        adapter = new TabsAdapter(getBaseContext(), getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Tab labels are taken from the adapter's getPageTitle, so tab count and order follow
        // getCount and the position constants.
        tabLayout.setupWithViewPager(viewPager);


        final TextView textView = findViewById(R.id.tvCurrentDateTime);
        textView.setVisibility(View.VISIBLE);
        // Only a month/day/year date is written, with no time part, and it is set once, so it does
        // not change while the screen stays open.
        setCurrentTime(textView);

        initUi();
    }

    private void setCurrentTime(TextView textView) {
        if (textView == null) return;

        textView.setText(DateUtilities.getCurrentDateTimeAsString("MM/dd/yyyy"));
    }

    private void initUi() {
        // The widget gets the window's root view, so it can reach views anywhere in the layout;
        // the disabled flag is read once here, so later changes to the server setting do not
        // affect this instance.
        statisticWidgetView = new StatisticWidgetView(getWindow().getDecorView().getRootView(), "long_view", CommonSingleton.getInstance().getServerSetting().isStatisticWidgetDisabled());
        statisticWidgetView.setOnClickListener(view -> onStatisticWidgetClicked());
    }

    private void onStatisticWidgetClicked() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adding in onStart and removing in onStop keeps exactly one registration across
        // stop/restart cycles; adding without the matching removal would stack duplicate
        // listeners.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where onCreate did not reach initUi, so
        // statisticWidgetView was never set.
        if (statisticWidgetView != null) {
            // The widget's loop is cleared before super.onDestroy so it does not keep running
            // after the activity is gone.
            statisticWidgetView.clearLoop();
        }
        super.onDestroy();
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // This can be null when the pager has not yet created the fragment for that page.
            final Fragment fragment = adapter.getFragmentForPosition(position);

            switch (position) {
                case TabsAdapter.CLAIMS_POSITION:
                    if (fragment instanceof LvgClaimsUploadFragment) {
                    }
                    break;
                case TabsAdapter.FILES_POSITION:
                    if (fragment instanceof LvgUploadFilesFragment) {
                    }
                    break;
                default:
                    // Any position other than the two tab constants throws, so getCount must stay
                    // in step with the cases handled here.
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lvg_sync_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_search) {
            LvgSearchActivity.starter(this);
            // Returning true consumes the click so the superclass does not handle it as well.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private static class TabsAdapter extends FragmentPagerAdapter {
        private final Context context;
        private final FragmentManager fragmentManager;

        TabsAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
            this.context = context;
        }

        /**
         * These values double as page indexes, so CLAIMS_POSITION 0 is the first tab and
         * FILES_POSITION 1 the second.
         */
        private static final int CLAIMS_POSITION = 0;
        private static final int FILES_POSITION = 1;

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case CLAIMS_POSITION:
                    return StartUploadFragments.newClaimsInstance();
                case FILES_POSITION:
                    return StartUploadFragments.newFilesInstance();
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case CLAIMS_POSITION: {
                    // The ticket label from the server settings is inserted into the claims title
                    // resource through String.format, so that resource must contain a matching
                    // format specifier.
                    final String customTicketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
                    return String.format(Locale.getDefault(),
                            LvgApplication.toString(R.string.sync_status_claims), customTicketLabel);
                }
                case FILES_POSITION:
                    return context.getString(R.string.sync_status_files);
                default:
                    throw new IllegalArgumentException();
            }
        }

        // Tag under which FragmentPagerAdapter stores the fragment for a page
        Fragment getFragmentForPosition(int position) {
            // The tag only matches while the pager's view id is R.id.viewpager and item ids equal
            // positions; findFragmentByTag returns null otherwise.
            String tag = "android:switcher:" + R.id.viewpager + ":" + position;
            return fragmentManager.findFragmentByTag(tag);
        }

        @Override
        public int getCount() {
            // Must equal the number of position constants handled in getItem and getPageTitle,
            // which throw for any other index.
            return 2;
        }
    }
}
