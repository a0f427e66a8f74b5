/*
 * Runs an onboarding screen whose main pager scrolls through an endless run of positions, with a
 * tab strip showing which of the real pages is shown. setupViews builds both pagers and binds the
 * buttons; onCreateView and onConfigurationChanged each inflate fresh content and pass it through
 * setupViews. The pager position lives in currentPage, which the page callback, the tab listener
 * and the auto-scroll all share; onResume starts the auto-scroll and onPause stops it through a
 * Handler. When showLog is set, a scrolling log view replaces the pager, and appendLog and
 * clearLog write to it.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Calendar;
import java.util.Date;

import app.pin.model.FlowListener;
import app.pin.model.InfiniteOnboardingAdapter;
import app.pin.model.OnboardingPagerAdapter;
import app.pin.model.Screen;

import app.core.LayoutIds;
import app.core.ViewIds;

import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class IntroFragment extends BaseFragment {
  private ViewPager2 viewPager;
  private OnboardingPagerAdapter pagerAdapter;
  private ViewPager2 tabPager;
  private TextView logView;
  private FlowListener listener;
  private Handler handler;
  private int currentPage;
  private boolean showLog;

  public IntroFragment(FlowListener listener, boolean showLog) {
    super();
    this.setListener(listener);
    this.showLog = showLog;
  }

  /**
   * The system can recreate the fragment through this constructor, leaving the listener null and
   * showLog false, so the click handlers do nothing until setListener is called.
   */
  public IntroFragment() {
    super();
  }

  public static String getIntroTag() {
    return "intro";
  }

  @Override
  public Object getPayload() {
    return Screen.INTRO;
  }

  private void setupViews(View parent) {
    // This pager is never added to the layout; it only carries the real, finite page count so
    // TabLayoutMediator can build one tab per real page.
    tabPager = new ViewPager2(requireContext());
    var dummy = new OnboardingPagerAdapter(this);
    tabPager.setAdapter(dummy);

    // pageCount is the number of real pages and is used to fold endless positions back onto tabs.
    final int pageCount = tabPager.getAdapter().getItemCount();
    pagerAdapter = new InfiniteOnboardingAdapter(this);
    viewPager = parent.findViewById(ViewIds.introPager);
    viewPager.setAdapter(pagerAdapter);

    ViewPager2.OnPageChangeCallback sync = new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int position) {
        // currentPage is updated before the tab pager moves, so the onTabSelected call this
        // triggers sees a diff of 0 and returns without moving the main pager back. Example: with
        // 4 pages, position 9 selects tab 1.
        currentPage = position;

        // Map the endless position onto the real page count
        final int circusPosition = position % pageCount;

        tabPager.setCurrentItem(circusPosition, false);

        super.onPageSelected(position);
      }
    };

    // Keep the tab pager in sync with the main pager
    viewPager.registerOnPageChangeCallback(sync);

    TabLayout tabLayout = parent.findViewById(ViewIds.introTabs);

    // The tabs get no text or icon because the configuration strategy is empty.
    TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, tabPager,
        new TabLayoutMediator.TabConfigurationStrategy() {
      @Override
      public void onConfigureTab(TabLayout.Tab tab, int position) {
      }
    });

    // Attach the mediator to link ViewPager2 and TabLayout
    mediator.attach();

    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Moves the main pager by the tab distance in the matching direction, staying within the
        // current endless block instead of jumping to the tab's raw index. Example: with 4 pages,
        // currentPage 9 (tab 1) and a tap on tab 3, diff is 2 and the tab is ahead, so the pager
        // goes to 11, and 11 % 4 is 3.
        final int circusPosition = currentPage % pageCount;
        final int tabPosition = tab.getPosition();

        int diff = Math.abs(circusPosition - tabPosition);
        if (diff == 0)
          return;

        int finalPosition = tabPosition < circusPosition ?
            currentPage - diff : currentPage + diff;

        viewPager.setCurrentItem(finalPosition, true);
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });

    // Drop pending auto-scroll callbacks before creating a new handler
    this.cancelAutoScroll();
    // The new handler starts empty, and auto-paging begins only when onResume calls
    // scheduleNextPage.
    handler = new Handler();

    var pause = (androidx.appcompat.widget.AppCompatButton) parent.findViewById(ViewIds.pauseButton);
    pause.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener == null) {
          return;
        }

        listener.onLinkClicked();
      }
    });

    var resume = (androidx.appcompat.widget.AppCompatButton) parent.findViewById(ViewIds.resumeButton);
    resume.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener == null) {
          return;
        }

        // The resume button reports onDiagnosticsClicked only when the log is shown, and
        // onContinueClicked otherwise.
        if (showLog) {
          listener.onDiagnosticsClicked();
        } else {
          listener.onContinueClicked();
        }
      }
    });

    // Show the log if requested
    if (showLog) {
      logView = parent.findViewById(ViewIds.logText);
      logView.setVisibility(View.VISIBLE);
      logView.setMovementMethod(new ScrollingMovementMethod());
      // The pager is hidden but still built, so the auto-scroll keeps changing its page behind the
      // log.
      viewPager.setVisibility(View.GONE);
    }
  }

  /**
   * Reposts itself after each run, so the pager advances once every 5000 ms until cancelAutoScroll
   * empties the queue. It needs the handler that setupViews creates during onCreateView, which
   * runs before onResume.
   */
  private void scheduleNextPage() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {

        advancePage();

        scheduleNextPage();
      }
    }, 5000);
  }

  private void cancelAutoScroll() {
    if (handler == null) {
      return;
    }

    // Passing null removes every pending callback and message on this handler, including the
    // self-reposting page runnable.
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Steps one page forward with animation. At Integer.MAX_VALUE it jumps to position 0 without
   * animation instead of overflowing. Example: currentPage 6 becomes 7, animated.
   */
  private void advancePage() {
    int nextPosition = this.currentPage;
    boolean option = true;

    if (nextPosition == Integer.MAX_VALUE) {
      nextPosition = 0;
      option = false;
    } else {
      nextPosition++;
    }

    viewPager.setCurrentItem(nextPosition, option);
  }

  @Override
  public void onPause() {
    // Stopping here means no page change is posted while the fragment is out of the foreground.
    cancelAutoScroll();

    super.onPause();
  }

  @Override
  public ToolbarActionListener getListener() {
    return new ToolbarActionListener() {
      @Override
      public void onFirstAction() {
        if (listener == null) {
          return;
        }

        listener.onBackClicked();
      }

      @Override
      public void onSecondAction() {
      }

      @Override
      public void onThirdAction() {
      }
    };
  }

  @Override
  public void onResume() {
    // Do the pager layout schedule here
    scheduleNextPage();

    super.onResume();
  }

  /**
   * clearLog and appendLog both use logView, which setupViews binds only when showLog is true.
   */
  public void clearLog() {
    this.logView.setText(null);
  }

  /**
   * Each entry is written as the Date's toString text, " - ", the message and a newline, so
   * entries stack one per line in the scrolling view.
   */
  public void appendLog(String s) {
    Date currentTime = Calendar.getInstance().getTime();

    this.logView.append(currentTime.toString()
        + " - ");
    this.logView.append(s);
    this.logView.append("\n");
  }

  public void setListener(FlowListener listener) {
    this.listener = listener;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Context context = getContext();
    if (context == null) {
      return;
    }

    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup container = (ViewGroup) getView();
    if (container == null) {
      return;
    }

    // Rebuilds the content for the new configuration; setupViews makes new pagers and a new
    // handler after cancelAutoScroll has removed the old handler's callbacks.
    container.removeAllViews();

    View parent = inflater.inflate(LayoutIds.introContent, container,
        false);
    this.setupViews(parent);

    container.addView(parent);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(LayoutIds.fragmentBase,
        container, false);

    // The content is inflated against root for its layout params but attached by hand afterwards,
    // the same pattern onConfigurationChanged repeats.
    View parent = inflater.inflate(LayoutIds.introContent, root, false);
    this.setupViews(parent);

    root.addView(parent);

    return root;
  }
}
