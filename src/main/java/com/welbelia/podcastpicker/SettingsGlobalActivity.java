/*
 * Shows the global settings screen: it wraps the layout with a toolbar, hosts
 * SettingsGlobalFragment and passes the storage permission result back to it. The setContentView
 * override must run before the title is set, because it assigns the toolbar.
 */
package com.welbelia.podcastpicker;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class SettingsGlobalActivity extends FragmentActivity {

    /**
     * The fragment requests storage permissions with this code, and onRequestPermissionsResult
     * matches it.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 471;
    public static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 472;

    private Toolbar mActionBar;

    private SettingsGlobalFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_global);

        // Kept so the permission callback can open the storage dialog on this fragment.
        mFragment = new SettingsGlobalFragment();
        this.getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, mFragment).commit();
        // mActionBar was assigned by the setContentView override called above.
        this.mActionBar.setTitle(getString(R.string.title_activity_settings_global));


        Window window = this.getWindow();
        // Lets the window draw its system bar backgrounds so the black navigation bar colour
        // applies.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.BLACK);

    }

    @Override
    public void setContentView(int layoutResID) {
        // A throwaway LinearLayout supplies layout parameters without attaching; the inflated view
        // is installed on the window directly.
        ViewGroup wrapper = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, new LinearLayout(SettingsGlobalActivity.this), false);
        mActionBar = wrapper.findViewById(R.id.action_bar);
        // The toolbar's navigation button closes the screen.
        mActionBar.setNavigationOnClickListener(v -> finish());
        getWindow().setContentView(wrapper);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // Indices 0 and 1 follow the READ, WRITE order in which the fragment requests them.
            // Either grant opens the storage dialog. An interrupted request delivers empty arrays.
            if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                    grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                mFragment.showSelectStorageDialog();
            }
        }
    }
}
