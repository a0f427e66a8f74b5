/*
 * Shows a failure or cancellation screen chosen by a FailureReason, and forwards the retry button
 * and the toolbar's first action to a RetryListener. bindViews looks up the views, wires the
 * button and calls updateContent, which picks the title and message strings from the state;
 * onStart calls updateContent again. setState only stores the reason, so it must come before
 * onStart or a configuration change to reach the screen. The SystemFailed state sets showFailure,
 * which hides the retry controls and silences the toolbar action.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.pin.model.RetryListener;
import app.pin.model.FailureReason;
import app.pin.model.Screen;

import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;

import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class RetryFragment extends BaseFragment {
  private RetryListener retryListener;
  private FailureReason state;
  private boolean showFailure;

  private TextView titleText;
  private TextView messageText;
  private View actionArea;
  private androidx.appcompat.widget.AppCompatButton retryButton;

  public RetryFragment(RetryListener retryListener) {
    super();
    this.setListener(retryListener);
  }

  /**
   * Leaves retryListener null, so clicks do nothing until setListener is called.
   */
  public RetryFragment() {
    super();
  }

  public static String getRetryTag() {
    return "retry";
  }

  private void onRetryClicked() {
    if (this.retryListener == null) {
      return;
    }

    // The retry button reports onRetryClicked, while the toolbar's first action reports
    // onCloseClicked.
    this.retryListener.onRetryClicked();
  }

  /**
   * Runs for each fresh view hierarchy, from onCreateView and after a configuration change, so the
   * new views get the click handler and the current text.
   */
  private void bindViews(View parent) {
    titleText = parent.findViewById(ViewIds.retryTitle);
    messageText = parent.findViewById(ViewIds.retryMessage);
    actionArea = parent.findViewById(ViewIds.actionArea);
    retryButton = parent.findViewById(ViewIds.retryButton);
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onRetryClicked();
      }
    });

    this.updateContent();
  }

  /**
   * Updates the UI elements based on the current failure reason, rebuilding the
   * correct message content.
   */
  private void updateContent() {
    // With no state set, the layout's own text stays.
    if (state == null) {
      return;
    }

    int title = StringIds.canceledTitle;
    int message = StringIds.canceledMessage;
    // failure stays 0 when no note should be appended, as for Rejected.
    int failure = 0;

    switch (state) {
      case Canceled:
        title = StringIds.canceledTitle;
        if (this.title == null) {
          message = StringIds.canceledMessage;
          failure = StringIds.failureNote;
          break;
        }

        if (this.title.contains("iPhone")) {
          message = StringIds.canceledMessageIphone;
          failure = StringIds.failureNote;
        } else if (this.title.contains("iPad")) {
          message = StringIds.canceledMessageIpad;
          failure = StringIds.failureNote;
        } else if (this.title.contains("iPod")) {
          message = StringIds.canceledMessageIpod;
          failure = StringIds.failureNote;
        } else {
          failure = StringIds.failureNote;
        }

        break;
      case Failed:
        title = StringIds.failedTitle;
        if (this.title == null) {
          message = StringIds.failedMessage;
          failure = StringIds.failureNote;
          break;
        }

        if (this.title.contains("iPhone")) {
          message = StringIds.failedMessageIphone;
          failure = StringIds.failureNote;
        } else if (this.title.contains("iPad")) {
          message = StringIds.failedMessageIpad;
          failure = StringIds.failureNote;
        } else if (this.title.contains("iPod")) {
          message = StringIds.failedMessageIpod;
          failure = StringIds.failureNote;
        } else {
          failure = StringIds.failureNote;
        }

        break;
      case NotFound:
        // NotFound reuses the failed title with its own message.
        title = StringIds.failedTitle;
        message = StringIds.notFoundMessage;
        failure = StringIds.failureNote;
        break;
      case Rejected:
        title = StringIds.rejectedTitle;
        message = StringIds.rejectedMessage;
        break;
      case SystemFailed:
        title = StringIds.systemFailedTitle;
        message = StringIds.systemFailedMessage;
        failure = StringIds.failureNote;
        // Nothing here sets showFailure back to false, so once SystemFailed has been shown, the
        // retry controls stay hidden and the toolbar action stays inactive for this fragment.
        showFailure = true;
        break;
    }

    if ((title == 0) || (message == 0)) {
      return;
    }

    // With a note, the message and the note are joined by a blank line, as "message\n\nnote";
    // without one, the message stands alone.
    String messageText = (failure > 0 ?
        String.format("%s\n\n%s", getString(message), getString(failure)) :
        getString(message));

    titleText.setText(getString(title));
    this.messageText.setText(messageText);
    retryButton.setVisibility(showFailure ? View.GONE : View.VISIBLE);
    actionArea.setVisibility(showFailure ? View.GONE : View.VISIBLE);
  }

  @Override
  public Object getPayload() {
    return Screen.RETRY;
  }

  @Override
  public ToolbarActionListener getListener() {
    return new ToolbarActionListener() {
      @Override
      public void onFirstAction() {
        // While showFailure is true, the close action is ignored.
        if (showFailure) {
          return;
        }

        if (retryListener == null) {
          return;
        }

        retryListener.onCloseClicked();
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
  public void onStart() {
    super.onStart();

    // Refreshes the text in case setState was called after the views were bound.
    this.updateContent();
  }

  public void setListener(RetryListener listener) {
    this.retryListener = listener;
  }

  public void setState(FailureReason state) {
    // Does not redraw anything; the new state appears on the next onStart or configuration change.
    this.state = state;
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

    // Drops the old views and binds new ones from the same layout, so the text is rebuilt from the
    // current state.
    container.removeAllViews();

    View parent = inflater.inflate(LayoutIds.retryContent, container,
        false);

    this.bindViews(parent);

    container.addView(parent);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(LayoutIds.fragmentBase,
        container, false);
    View content = inflater.inflate(LayoutIds.retryContent,
        container, false);

    this.bindViews(content);

    root.addView(content);

    return root;
  }
}
