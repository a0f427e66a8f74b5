/*
 * Loops the onboarding pages by reporting Integer.MAX_VALUE positions.
 */
package app.pin.model;

import androidx.fragment.app.Fragment;

public class InfiniteOnboardingAdapter extends OnboardingPagerAdapter {
    public InfiniteOnboardingAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Fragment createFragment(int position) {
        // Wraps by remainder: position 4 over three pages shows the second page.
        position = position % pages.length;
        OnboardingPagerAdapter.Page page = pages[position];

        return new PageFragment(page.imageRes, page.textRes);
    }
}
