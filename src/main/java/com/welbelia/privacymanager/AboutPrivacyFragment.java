/*
 * Shows the privacy policy with PrivacyManager's title. textPage builds the layout in code instead
 * of inflating it, and AboutImprintFragment uses it for its own page.
 */
package com.welbelia.privacymanager;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.R;

/**
 * The privacy policy page of the About screen: its title and the policy text.
 */
public class AboutPrivacyFragment extends Fragment {
    /**
     * The framework needs an empty public constructor to create the fragment again.
     */
    public AboutPrivacyFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // container is not used, because the page is built in code instead of inflated.
        return textPage(context, PrivacyManager.getInstance().getPrivacyPolicyTitle(context), context.getString(R.string.privacy_policy_text));
    }

    /**
     * A scrolling page with a bold title above a plain text, shared with AboutImprintFragment.
     */
    static View textPage(Context context, CharSequence title, CharSequence text) {
        // 16 dp in pixels: 32 px at density 2.0. It is used around the page and below the title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Only the bottom is padded, which puts the same gap between the title and the text as
        // around the page.
        titleView.setPadding(0, 0, 0, padding);
        layout.addView(titleView);

        TextView textView = new TextView(context);
        textView.setText(text);
        layout.addView(textView);

        // A ScrollView takes a single child, so both texts sit in the vertical layout, and a long
        // text scrolls with its title.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return scrollView;
    }
}
