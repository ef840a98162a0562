package com.welbelia.privacymanager;

import android.content.Context;

import com.welbelia.podcastpicker.R;

/**
 * Holds the app's privacy settings and supplies the titles of the privacy policy and imprint
 * pages. init runs first thing in Application.onCreate.
 */
public class PrivacyManager {
    /**
     * Tells whether the Pro version is active. An own interface rather than
     * java.util.function.BooleanSupplier, which Android has only from API 24.
     */
    public interface ProVersionSupplier {
        boolean isProVersion();
    }

    private static PrivacyManager instance;

    private String appName;
    private boolean flag;
    private ActiveNetwork activeNetwork;
    private Object reference;
    // Read only when needed: the app assigns what it reads after init has run.
    private ProVersionSupplier proVersion;

    public static synchronized PrivacyManager getInstance() {
        if (instance == null)
            instance = new PrivacyManager();
        return instance;
    }

    /**
     * Stores the values; the meaning of flag and reference is not known from the only caller,
     * which passes false and null.
     */
    public void init(String appName, boolean flag, ActiveNetwork activeNetwork, Object reference, ProVersionSupplier proVersion) {
        this.appName = appName;
        this.flag = flag;
        this.activeNetwork = activeNetwork;
        this.reference = reference;
        this.proVersion = proVersion;
    }

    public String getPrivacyPolicyTitle(Context context) {
        return context.getString(R.string.privacy_policy_title);
    }

    public String getImprintTitle(Context context) {
        return context.getString(R.string.imprint_title);
    }
}
