package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;

import com.orm.SugarRecord;
import com.welbelia.podcastpicker.model.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;

/** J27 upgrading to Pro from the Podcasts tab menu, a cancelled purchase, restoring without a purchase. */
public class UpgradeTest extends AppTestBase {

    /** The options menu as the system builds it when the user opens it (tab 0 shows the Podcasts tab's items). */
    private static Menu optionsMenu(MainActivity main) {
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void upgradeShowsPriceCancelRestoreAndFinallyPro() throws Exception {
        // past the welcome screen (first launch has neither tabs nor menu)
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.find_podcasts_button).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertNotNull(optionsMenu(main).findItem(R.id.action_upgrade));
        shadowOf(main).clickMenuItem(R.id.action_upgrade);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());

        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        Button button = upgrade.findViewById(R.id.upgradeButton);
        assertTrue(button.isEnabled());
        assertEquals(app().getString(R.string.upgradeNowPrice, NumberFormat.getCurrencyInstance().format(2.99)),
                button.getText().toString());

        // the billing stand-in ends every purchase flow as cancelled by the user
        button.performClick();
        settle();
        assertEquals(app().getString(R.string.upgradeFailedMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(upgrade.isFinishing());
        assertFalse(PodcastPickerApp.globalSettings.isProVersion());

        // restoring finds no purchase
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        settle();
        about.findViewById(R.id.restoreButton).performClick();
        assertEquals(app().getString(R.string.purchaseNotFound), ShadowToast.getTextOfLatestToast());
        assertFalse(about.isFinishing());

        // Play reports the purchase
        buyPro();
        assertEquals(app().getString(R.string.upgradeThankYou), ShadowToast.getTextOfLatestToast());
        assertTrue(upgrade.isFinishing());
        assertTrue(SugarRecord.listAll(Settings.class).get(0).isProVersion());
        assertEquals(app().getString(R.string.app_name_pro), ((PodcastPickerApp) app()).getAppName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(app().getString(R.string.app_name_pro), again.getSupportActionBar().getTitle().toString());
        assertNull(optionsMenu(again).findItem(R.id.action_upgrade));
    }
}
