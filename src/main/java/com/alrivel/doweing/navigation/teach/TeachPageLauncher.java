/*
 * A three-page tutorial fragment. The page count comes from the title array, and the icon array is
 * read at the same index. onCreateView locks the drawer, hides the action bar, and builds a
 * ViewPager whose adapter creates each page in code, with a Start button under it. Tapping a page
 * moves to the next one, and a page-change listener shows Start only on the last page. Start
 * writes the "teach_page" preference, then opens home when SettingsHelper has a current group and
 * otherwise the no-account notice with every screen cleared.
 */
package com.alrivel.doweing.navigation.teach;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.SettingsHelper;
import com.alrivel.doweing.home.HomeFragment;
import com.alrivel.doweing.navigation.NoticeDialogs;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * The tutorial shown on the first start: one page for each home tab (channels, groups, me).
 * Tapping a page turns to the next; Start on the last page stores that the tutorial was seen
 * ("teach_page" false) and goes on as MainActivity does: home for a signed-in user, else the
 * notice.
 */
public class TeachPageLauncher extends BaseFragment {

    /**
     * Read at the same index as the titles in createPage, so the two arrays must keep the same
     * length and order.
     */
    private static final int[] PAGE_ICON_RES_IDS = {
            R.drawable.icon_tabbar_channel_selected,
            R.drawable.icon_tabbar_home_selected,
            R.drawable.icon_tabbar_percenter_selected,
    };
    /**
     * Its length sets the page count and decides which page is last for the Start button.
     */
    private static final int[] PAGE_TITLE_RES_IDS = {
            R.string.title_channel,
            R.string.title_group_list,
            R.string.title_personal_center,
    };

    /**
     * Both are set in onCreateView and cleared in onDestroyView. Page taps and the page listener
     * read them, so they are only valid while the view exists.
     */
    private ViewPager viewPager;
    private TextView startText;

    public static void launch(boolean replaceRoot) {
        FragmentNavigator.getInstance().show(new TeachPageLauncher(), replaceRoot);
    }

    private void finishTeach() {
        // The preference is written before either branch runs, so it is stored whether home or the
        // notice opens next.
        AppPreferences.putBoolean("teach_page", false);
        GroupInfo group = SettingsHelper.getInstance().getCurrentGroup();
        // A current group opens home. Otherwise the notice is shown with clearScreens true, which
        // also takes this tutorial off.
        if (group != null) {
            HomeFragment.newInstance(true, group, true);
        } else {
            NoticeDialogs.show(true);
        }
    }

    private View createPage(int position) {
        LinearLayout page = new LinearLayout(requireContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);

        ImageView iconImage = new ImageView(requireContext());
        iconImage.setImageResource(PAGE_ICON_RES_IDS[position]);
        // The icon is given a fixed 320 by 320 size before the page is scaled.
        page.addView(iconImage, new LinearLayout.LayoutParams(320, 320));

        TextView titleText = new TextView(requireContext());
        titleText.setText(PAGE_TITLE_RES_IDS[position]);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 64);
        titleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.dw_gray1));
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, 48, 0, 0);
        page.addView(titleText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The whole page is the tap target. On the last page nothing happens: at position 2, next
        // is 3, which is not under the length of 3.
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = viewPager.getCurrentItem() + 1;
                if (next < PAGE_TITLE_RES_IDS.length) {
                    viewPager.setCurrentItem(next);
                }
            }
        });
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The drawer is locked closed and the action bar hidden while the tutorial is shown.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActionBar().hide();

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dw_white));

        viewPager = new ViewPager(requireContext());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGE_TITLE_RES_IDS.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view is its own key, because instantiateItem returns the same view it
                // adds.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = createPage(position);
                // The pager creates pages as it needs them, and each new page gets its own scaler
                // call here.
                new AutoScaler(requireContext(), 1080, 1920, 0).scale(page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes exactly the view that instantiateItem added for this position.
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Start shows only at the last index, 2. INVISIBLE rather than GONE keeps its
                // space, so the pager's height stays the same from page to page.
                startText.setVisibility(position == PAGE_TITLE_RES_IDS.length - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        layout.addView(viewPager, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        startText = new TextView(requireContext());
        startText.setText(R.string.confirm_start);
        startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 52);
        startText.setTextColor(ContextCompat.getColor(requireContext(), R.color.dw_white));
        startText.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dw_primary));
        startText.setGravity(Gravity.CENTER);
        startText.setPadding(0, 40, 0, 40);
        // Starts hidden because ViewPager does not call onPageSelected for the first page it
        // shows.
        startText.setVisibility(View.INVISIBLE);
        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main-thread check runs before finishTeach navigates.
                ThreadChecker.checkMainThread();
                finishTeach();
            }
        });
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        startParams.setMargins(96, 0, 96, 96);
        layout.addView(startText, startParams);

        // Scales the whole layout after every child, including the pager and Start, has been
        // added.
        new AutoScaler(requireContext(), 1080, 1920, 0).scale(layout);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so these fields do not keep the destroyed view alive.
        viewPager = null;
        startText = null;
    }
}
