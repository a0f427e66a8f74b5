/*
 * Supplies three onboarding pages to a ViewPager2, each as a PageFragment built from an image
 * resource and a text resource.
 */
package app.pin.model;

import androidx.fragment.app.Fragment;

public class OnboardingPagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {
    /**
     * Protected so that InfiniteOnboardingAdapter can reuse the same pages with its own positions.
     */
    protected Page[] pages;

    protected class Page {
        protected int imageRes;
        protected int textRes;

        /**
         * Private, yet reachable from the enclosing adapter, so only the adapter builds pages.
         */
        private Page(int imageRes, int textRes) {
            this.imageRes = imageRes;
            this.textRes = textRes;
        }
    }

    public OnboardingPagerAdapter(Fragment fragment) {
        super(fragment);
        pages = new Page[] {
                new Page(app.core.DrawableIds.onboardingFirst, app.core.StringIds.onboardingFirst),
                new Page(app.core.DrawableIds.onboardingSecond, app.core.StringIds.onboardingSecond),
                new Page(app.core.DrawableIds.onboardingThird, app.core.StringIds.onboardingThird)
        };
    }

    @Override
    public int getItemCount() {
        return pages.length;
    }

    @Override
    public Fragment createFragment(int position) {
        // position must be 0 to 2; anything else throws ArrayIndexOutOfBoundsException.
        Page page = pages[position];

        return new PageFragment(page.imageRes, page.textRes);
    }
}
