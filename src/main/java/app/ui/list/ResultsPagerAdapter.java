/*
 * Supplies one pager page per category summary from the product catalog and picks the fragment
 * type from the category id. Categories are read once, in the constructor, using the engine's
 * maximum reading, and the fragment array is sized to that count. getItem builds a water screen
 * for id -1 and a radiation screen for id 0. Other ids get either a single-product detection
 * screen or a detail list, and the fragment is recorded at its position.
 */
package app.ui.list;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.engines.EngineLimits;

import java.util.ArrayList;

import app.database.IconInfo;
import app.database.ItemSummary;
import app.screens.DetectionFragment;
import app.screens.WaterFragment;
import app.radiation.RadiationFragment;
import app.ui.fragment.DetectionDetailFragment;

import base.BaseFragment;

public class ResultsPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<ItemSummary> categories;
    private Fragment[] fragments;
    String language = "en";
    public ResultsPagerAdapter(FragmentManager fm, String language) {
        super(fm);
        this.language = language;
        loadCategories();
    }

    private void loadCategories() {
        categories = GreentestApplication.productCatalog.getItemSummaries(EngineLimits.getMaxReading());
        // Sized from getCount, which needs categories to be set first, so these two lines must
        // keep this order.
        this.fragments = new Fragment[getCount()];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Lowercased with the device's default locale.
        return categories.get(position).title.toLowerCase();
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        int category = categories.get(position).id;

        if (category == -1) {
            fragment = WaterFragment.newInstance();
        } else if (category == 0) {
            fragment = RadiationFragment.newInstance();
        } else {
            // Exactly one product opens its detection screen directly. Any other count opens the
            // detail list, which is empty for zero.
            int productCount = GreentestApplication.productCatalog.getProducts(category).size();
            if (productCount == 1) {
                // The sole entry's name, value, group id and id are passed to the detection
                // screen.
                IconInfo info = GreentestApplication.productCatalog.getProducts(category).get(0);
                fragment = DetectionFragment.newInstance(info.getName(), info.getValue(), info.getGroupId(), info.getId());
            } else {
                fragment = DetectionDetailFragment.newInstance(category);
            }

        }

        // The created fragment is kept by position.
        fragments[position] = fragment;
         return fragment;
    }

    public void refresh() {
    }
}
