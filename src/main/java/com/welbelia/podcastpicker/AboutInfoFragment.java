package com.welbelia.podcastpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welbelia.podcastpicker.databinding.FragmentAboutInfoBinding;
import com.welbelia.podcastpicker.model.Helpers;

public class AboutInfoFragment extends Fragment {
    /**
     * The request code passed along with the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set in onCreateView. The other methods use it only after that has run.
     */
    private @Nullable FragmentAboutInfoBinding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated before initViews because initViews reads views from the binding.
        binding = FragmentAboutInfoBinding.inflate(inflater, container, false);
        initViews();
        return binding.getRoot();
    }

    public void onResume() {
        super.onResume();

        // Checked again on every resume, so the upgrade row hides once pro status is set, even if
        // it was shown when the view was built. INVISIBLE still keeps its space in the layout.
        if (PodcastPickerApp.globalSettings.isProVersion() && getActivity() != null) {
            binding.upgradeLinearLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show the "Send feedback" email client to send an email with default content.
     */
    private void sendFeedbackEmail() {
        // A detached fragment has no activity to start the email app from, so nothing happens.
        FragmentActivity act = getActivity();
        if (act == null)
            return;

        // Example subject: "AppName V1.2 (12) (Android: 13 - Device: Maker Model)". If the package
        // lookup fails, the version part is left out.
        String subject = ((PodcastPickerApp) act.getApplication()).getAppName();

        PackageManager packageManager = act.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(act.getPackageName(), 0);
            subject += " V" + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String osVersion = Build.VERSION.RELEASE;
        String deviceInfo = "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        subject += " (Android: " + osVersion + " - " + deviceInfo + ")";

        Intent intentEmail = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
        // The mailto: data limits the matching apps to email clients.
        intentEmail.setData(Uri.parse("mailto:"));
        intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        intentEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        intentEmail.putExtra(Intent.EXTRA_TEXT, "");

        try {
             // If an app resolves the intent, it starts directly. Otherwise a chooser is shown,
             // and the catch below turns a failed launch into a toast.
             if (intentEmail.resolveActivity(packageManager) != null) {
                 act.startActivity(intentEmail);
             } else {
                 act.startActivity(Intent.createChooser(intentEmail, act.getString(R.string.sendEmail)));
             }
          } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(act, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        FragmentActivity act = getActivity();
        if (act != null) {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(act);
            // 0 means Google Play Services are available
            if (resultCode != ConnectionResult.SUCCESS) {
                // Only errors the user can resolve get a dialog. Every other failure returns false
                // without any message.
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    Dialog dialog = apiAvailability.getErrorDialog(getActivity(), resultCode,
                            PLAY_SERVICES_RESOLUTION_REQUEST);
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                return false;
            }
        }
        // A detached fragment also gets true here. initViews returns before calling this when
        // there is no activity.
        return true;
    }

    void initViews()
    {
        // Without an activity none of the views are set up, so buttons and texts keep their layout
        // defaults.
        Context ctx = getActivity();
        if (ctx == null)
            return;

        PodcastPickerApp app = (PodcastPickerApp) getActivity().getApplication();

        // Pro users get the upgrade row hidden. Everyone else gets the upgrade and restore
        // handlers wired up.
        if (PodcastPickerApp.globalSettings.isProVersion()) {
            binding.upgradeLinearLayout.setVisibility(View.INVISIBLE);
        }
        else {
            binding.upgradeButton.setText(getString(R.string.upgradePro));

            binding.upgradeButton.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), UpgradeActivity.class);
                startActivity(intent);
            });

            binding.restoreButton.setOnClickListener(v -> {
                restorePurchase();
            });
        }

        binding.copyright.setOnLongClickListener(v -> {
            Helpers.getInstance().sendLogFile(getActivity());
            return true;
        });

        // If the lookup fails this stays empty, and the version line shows only the app name
        // followed by a space.
        String versionText = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            versionText = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // Example: "AppName 1.2 (12)".
        String versionInfo = app.getAppName() + " " + versionText;
        binding.appVersion.setText(versionInfo);

        binding.emailFeedback.setOnClickListener(v -> {
            sendFeedbackEmail();
        });

        binding.shareLogFile.setOnClickListener(v -> {
            Helpers.getInstance().sendLogFile(getActivity());
        });

        // If we don't have Google Play Services available let's hide the link to open the Play Store for rating.
        if (checkPlayServices()) {
            String linkText = "<a href=\"market://details?id=" + ctx.getPackageName() + "\">" + getString(R.string.rateInStoreLink) + "</a>";
            binding.reviewInStoreLinkText.setText(Html.fromHtml(linkText));
            binding.reviewInStoreLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            // GONE hides both the label and the link and takes them out of the layout.
            binding.reviewAppText.setVisibility(View.GONE);
            binding.reviewInStoreLinkText.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing at all, with no toast, when billing is not set up.
     */
    void restorePurchase() {
        if (PodcastPickerApp.getIAB().isBillingSetup()) {
            // On success the user sees purchaseRestored and the hosting activity closes. Otherwise
            // the user sees purchaseNotFound and stays on the screen.
            boolean success = PodcastPickerApp.getIAB().restorePurchase();
            String message = getString(success ? R.string.purchaseRestored : R.string.purchaseNotFound);
            Activity act = getActivity();
            // The toast and finish need an activity. If the fragment is detached, the restore
            // result is dropped without a message.
            if (act != null) {
                Toast toast = Toast.makeText(act, message, Toast.LENGTH_LONG);
                toast.show();
                if (success) {
                    act.finish();
                }
            }
        }
    }
}
