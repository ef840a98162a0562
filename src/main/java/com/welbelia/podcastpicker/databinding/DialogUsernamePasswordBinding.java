/*
 * Binds the dialog_username_password layout, a LinearLayout holding username and password edit
 * texts, a prompt text, a RelativeLayout and cancel and login buttons, to typed fields. Callers
 * inflate it or pass an already inflated root to bind. bind checks all six children in a fixed
 * order and either builds the binding with every reference set or throws a NullPointerException
 * naming the first absent id, so code reading the fields needs no null checks.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class DialogUsernamePasswordBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordEditText;

  @NonNull
  public final RelativeLayout relativeLayout1;

  @NonNull
  public final TextView requestUsernamePassword;

  @NonNull
  public final EditText usernameEditText;

  private DialogUsernamePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull Button loginButton,
      @NonNull EditText passwordEditText, @NonNull RelativeLayout relativeLayout1,
      @NonNull TextView requestUsernamePassword, @NonNull EditText usernameEditText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.loginButton = loginButton;
    this.passwordEditText = passwordEditText;
    this.relativeLayout1 = relativeLayout1;
    this.requestUsernamePassword = requestUsernamePassword;
    this.usernameEditText = usernameEditText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUsernamePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUsernamePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only; the view joins parent solely through the addView
    // call below when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_username_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUsernamePasswordBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its id can be reported.
    int id;
    missingId: {
      // This order fixes which id is reported when several are missing: cancelButton is checked
      // first, usernameEditText last.
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      // The RelativeLayout is looked up like the leaf widgets, so its id must also exist under the
      // root.
      id = R.id.relativeLayout1;
      RelativeLayout relativeLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout1 == null) {
        break missingId;
      }

      id = R.id.request_username_password;
      TextView requestUsernamePassword = ViewBindings.findChildViewById(rootView, id);
      if (requestUsernamePassword == null) {
        break missingId;
      }

      id = R.id.usernameEditText;
      EditText usernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (usernameEditText == null) {
        break missingId;
      }

      // Seven arguments in constructor order: the root cast to LinearLayout, then the six children
      // alphabetically by field name.
      return new DialogUsernamePasswordBinding((LinearLayout) rootView, cancelButton, loginButton,
          passwordEditText, relativeLayout1, requestUsernamePassword, usernameEditText);
    }
    // For example, if only passwordEditText is absent, the first two lookups succeed and the
    // message names passwordEditText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
