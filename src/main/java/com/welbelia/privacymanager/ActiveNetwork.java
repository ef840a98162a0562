package com.welbelia.privacymanager;

/**
 * The network access handed to PrivacyManager.init. Nothing is asked of it yet.
 */
public class ActiveNetwork {
    public ActiveNetwork() {
    }
}
