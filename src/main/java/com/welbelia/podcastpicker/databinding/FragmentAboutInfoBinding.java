package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentAboutInfoBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Same object as rootView: bind assigns the root cast to ScrollView rather than a looked-up
   * child.
   */
  @NonNull
  public final ScrollView AboutTab;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final TextView copyright;

  @NonNull
  public final TextView emailFeedback;

  @NonNull
  public final TextView emailFeedbackLabel;

  @NonNull
  public final TextView feedbackRequest;

  @NonNull
  public final TextView reportProblemLabel;

  /**
   * Typed TextView, not Button: the lookup result is assigned to a TextView, so the view in the
   * layout must be a TextView or a subclass of it.
   */
  @NonNull
  public final TextView restoreButton;

  @NonNull
  public final TextView reviewAppText;

  @NonNull
  public final TextView reviewInStoreLinkText;

  @NonNull
  public final TextView shareLogFile;

  @NonNull
  public final Button upgradeButton;

  @NonNull
  public final LinearLayout upgradeLinearLayout;

  private FragmentAboutInfoBinding(@NonNull ScrollView rootView, @NonNull ScrollView AboutTab,
      @NonNull TextView appVersion, @NonNull TextView copyright, @NonNull TextView emailFeedback,
      @NonNull TextView emailFeedbackLabel, @NonNull TextView feedbackRequest,
      @NonNull TextView reportProblemLabel, @NonNull TextView restoreButton,
      @NonNull TextView reviewAppText, @NonNull TextView reviewInStoreLinkText,
      @NonNull TextView shareLogFile, @NonNull Button upgradeButton,
      @NonNull LinearLayout upgradeLinearLayout) {
    this.rootView = rootView;
    this.AboutTab = AboutTab;
    this.appVersion = appVersion;
    this.copyright = copyright;
    this.emailFeedback = emailFeedback;
    this.emailFeedbackLabel = emailFeedbackLabel;
    this.feedbackRequest = feedbackRequest;
    this.reportProblemLabel = reportProblemLabel;
    this.restoreButton = restoreButton;
    this.reviewAppText = reviewAppText;
    this.reviewInStoreLinkText = reviewInStoreLinkText;
    this.shareLogFile = shareLogFile;
    this.upgradeButton = upgradeButton;
    this.upgradeLinearLayout = upgradeLinearLayout;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation: parent only lends layout parameters, and addView attaches the ScrollView
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_about_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutInfoBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its id can be reported.
    int id;
    missingId: {
      // No lookup for AboutTab: the root is cast directly, so it can never be the reported missing
      // id, but a root that is not a ScrollView throws ClassCastException.
      ScrollView AboutTab = (ScrollView) rootView;

      // Twelve lookups follow, from appVersion to upgradeLinearLayout; id holds the one in
      // progress when break fires.
      id = R.id.appVersion;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.copyright;
      TextView copyright = ViewBindings.findChildViewById(rootView, id);
      if (copyright == null) {
        break missingId;
      }

      id = R.id.emailFeedback;
      TextView emailFeedback = ViewBindings.findChildViewById(rootView, id);
      if (emailFeedback == null) {
        break missingId;
      }

      id = R.id.emailFeedbackLabel;
      TextView emailFeedbackLabel = ViewBindings.findChildViewById(rootView, id);
      if (emailFeedbackLabel == null) {
        break missingId;
      }

      id = R.id.feedbackRequest;
      TextView feedbackRequest = ViewBindings.findChildViewById(rootView, id);
      if (feedbackRequest == null) {
        break missingId;
      }

      id = R.id.reportProblemLabel;
      TextView reportProblemLabel = ViewBindings.findChildViewById(rootView, id);
      if (reportProblemLabel == null) {
        break missingId;
      }

      id = R.id.restoreButton;
      TextView restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.reviewAppText;
      TextView reviewAppText = ViewBindings.findChildViewById(rootView, id);
      if (reviewAppText == null) {
        break missingId;
      }

      id = R.id.reviewInStoreLinkText;
      TextView reviewInStoreLinkText = ViewBindings.findChildViewById(rootView, id);
      if (reviewInStoreLinkText == null) {
        break missingId;
      }

      id = R.id.shareLogFile;
      TextView shareLogFile = ViewBindings.findChildViewById(rootView, id);
      if (shareLogFile == null) {
        break missingId;
      }

      id = R.id.upgradeButton;
      Button upgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (upgradeButton == null) {
        break missingId;
      }

      // upgradeLinearLayout and upgradeButton are found separately from the root, so bind does not
      // check that the button sits inside that layout.
      id = R.id.upgradeLinearLayout;
      LinearLayout upgradeLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (upgradeLinearLayout == null) {
        break missingId;
      }

      // rootView is cast again here and passed alongside AboutTab, so both constructor parameters
      // receive the same ScrollView.
      return new FragmentAboutInfoBinding((ScrollView) rootView, AboutTab, appVersion, copyright,
          emailFeedback, emailFeedbackLabel, feedbackRequest, reportProblemLabel, restoreButton,
          reviewAppText, reviewInStoreLinkText, shareLogFile, upgradeButton, upgradeLinearLayout);
    }
    // Example: if reviewAppText is absent, the first seven lookups succeed, the eighth breaks out,
    // and the message ends with reviewAppText's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
