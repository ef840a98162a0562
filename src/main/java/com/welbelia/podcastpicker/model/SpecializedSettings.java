/*
 * Holds one podcast's overrides of the app's global settings, and answers most getters with either
 * the override or the global value. A bit per setting in changedSettings decides which one. Each
 * setter stores the new value, then sets the bit when the value differs from the current global
 * value and clears it when they are equal. Each getter returns the local field only while its bit
 * is set. Credentials come from the data model's authentication entry for podcastID, and the
 * credential setters also update and save that entry. setPreferences copies the effective values
 * into a SharedPreferences store, and updateFromPreferences reads one changed key back through the
 * setters and then saves the record.
 */
package com.welbelia.podcastpicker.model;

import android.content.SharedPreferences;

import com.orm.annotation.Ignore;
import com.orm.annotation.Table;
import com.welbelia.podcastpicker.PodcastPickerApp;

/**
 * Podcast specific settings.
 *
 * <p>Each value is taken from the global settings unless it was changed for this
 * podcast, which is tracked by a bit in {@link #changedSettings}.
 */
@Table(name = "specializedsettings")
public class SpecializedSettings extends Settings {
    /**
     * Each flag is a distinct single bit, so flags can be combined with | and tested with &
     * without interfering. The three automatic-download modes each get their own bit, and they are
     * tracked separately, just like the other settings.
     */
    public static final int AUTOMATICDOWNLOADLATEST     = 0x0001; // 0b0000_0000_0000_0001
    public static final int AUTOMATICDOWNLOADALL        = 0x0002; // 0b0000_0000_0000_0010
    public static final int AUTOMATICDOWNLOADNONE       = 0x0004; // 0b0000_0000_0000_0100

    public static final int AUTOPLAY                    = 0x0008; // 0b0000_0000_0000_1000

    public static final int FEEDUPDATEFREQUENCY         = 0x0010; // 0b0000_0000_0001_0000

    public static final int UPDATEVIAWIFIONLY           = 0x0020; // 0b0000_0000_0010_0000

    public static final int DOWNLOADVIAWIFIONLY         = 0x0040; // 0b0000_0000_0100_0000
    public static final int KEEPEPISODES                = 0x0080; // 0b0000_0000_1000_0000
    public static final int MAXIMUMEPISODES             = 0x0100; // 0b0000_0001_0000_0000

    public static final int AUTOPLAYNEXT                = 0x0200; // 0b0000_0010_0000_0000

    public static final int ADDTOPLAYLIST               = 0x0400; // 0b0000_0100_0000_0000

    public static final int BACKOFFSET                  = 0x0800; // 0b0000_1000_0000_0000
    public static final int FORWARDOFFSET               = 0x1000; // 0b0001_0000_0000_0000

    public static final int ADDTOPLAYLISTGUID           = 0x2000; // 0b0010_0000_0000_0000
    private static final int PLAYBACKSPEED              = 0x4000; // 0b0100_0000_0000_0000
    public static final int BEGINOFFSET                = 0x08000; // 0b1000_0000_0000_0000
    /**
     * This is bit 16, the first flag above the low 16 bits, so the mask needs the full int rather
     * than a short.
     */
    public static final int AUTOMATICDOWNLOADNUMBER    = 0x10000; // 0b0001_0000_0000_0000_0000

    public int changedSettings;

    @Ignore
    private AuthenticationInfo authenticationInfo;

    /**
     * Set once by a constructor: it is 0 for the no-argument constructor. In the code shown it is
     * used only to look up the authentication entry.
     */
    private final long podcastID;

    /**
     * Gets values for a specific parameter.
     * <p>If the settings flag fo the specific parameter is not set, this parameters
     * value is taken from the global Settings, otherwise from this instance of
     * SpecializedSettings.
     *
     * @param typeFlag flag for the specialized parameter.
     */
    private String stringGetter(int typeFlag, String global, String spec) {
        // Example: with changedSettings 0x0048 (AUTOPLAY | DOWNLOADVIAWIFIONLY) and typeFlag
        // AUTOPLAY 0x0008, the AND gives 0x0008, which is nonzero, so spec is returned. With
        // FEEDUPDATEFREQUENCY 0x0010 the AND is 0 and the global value wins.
        return (typeFlag & changedSettings) == 0 ? global : spec;
    }

    /**
     * The same flag test as stringGetter, repeated for each primitive type because the values are
     * not boxed.
     */
    private boolean booleanGetter(int typeFlag, boolean global, boolean spec) {
        return (typeFlag & changedSettings) == 0 ? global : spec;
    }

    private float floatGetter(int typeFlag, float global, float spec) {
        return (typeFlag & changedSettings) == 0 ? global : spec;
    }

    private int intGetter(int typeFlag, int global, int spec) {
        return (typeFlag & changedSettings) == 0 ? global : spec;
    }

    /**
     * Updates user name and password from authenticationInfo, if an entry for this
     * podcast in the AuthenticationInfo entries of the data model exists.
     *
     * <p>This is only done in the specialized version for each podcast.
     */
    public void checkAuthenticationInfo() {
        // Looked up again on every call. A null result replaces any entry found earlier, which
        // stops later credential setters from writing through.
        authenticationInfo = DataModel.getDataModel().getPodcastAuthenticationInfo(podcastID);

        // update credentials
        if (authenticationInfo != null && authenticationInfo.hasCredentials()) {
            username = authenticationInfo.getUsername();
            password = authenticationInfo.getPassword();
        }
    }

    /**
     * Creates specialized settings without a podcast.
     */
    public SpecializedSettings() {
        // set default values
        init();

        // No podcast here, and no authentication lookup runs, so authenticationInfo stays null.
        // The assignments below overwrite whatever init() gave these fields.
        this.podcastID = 0;
        changedSettings = 0;
        username = "";
        password = "";

    }

    /**
     * Creates specialized settings for a podcast and takes over its stored
     * credentials.
     */
    public SpecializedSettings(Long podcastID) {
        // set default values
        init();

        // Auto-unboxing: a null podcastID throws NullPointerException.
        this.podcastID = podcastID;

        changedSettings = 0;
        username = "";
        password = "";

        // Must run after the credentials are reset to empty strings; otherwise those resets would
        // wipe the stored username and password.
        checkAuthenticationInfo();
    }

    /**
     * Clears bit <code>n</code> in value <code>x</code>
     * @return modified x
     */
    private int clearBit(int x, int n) {
        // Example: x 0x0048 and n 0x0008 give a nonzero AND, so XOR yields 0x0040. If the bit were
        // already clear, XOR would set it, which is why it is tested first.
        if ((x & n) > 0) {
            return x ^ n;
        }
        return x;
    }

    /**
     * Each getter below passes its flag, the global value from PodcastPickerApp.globalSettings and
     * this instance's field to the typed getter for its type. The global value is read on every
     * call, so a change to a global setting shows through wherever no override bit is set.
     */
    @Override
    public boolean getAddToPlayList() {
        return booleanGetter(ADDTOPLAYLIST,
                PodcastPickerApp.globalSettings.addToPlayList, addToPlayList);
    }

    @Override
    public String getAddToPlayListGUID() {
        return stringGetter(ADDTOPLAYLISTGUID,
                PodcastPickerApp.globalSettings.addToPlayListGUID, addToPlayListGUID);
    }

    @Override
    public boolean getAutoPlay() {
        return booleanGetter(AUTOPLAY,
                PodcastPickerApp.globalSettings.autoPlay, autoPlay);
    }

    @Override
    public boolean getAutoPlayNext() {
        return booleanGetter(AUTOPLAYNEXT,
                PodcastPickerApp.globalSettings.autoPlayNext, autoPlayNext);
    }

    @Override
    boolean getAutomaticDownloadAll() {
        return booleanGetter(AUTOMATICDOWNLOADALL,
                PodcastPickerApp.globalSettings.automaticDownloadAll, automaticDownloadAll);
    }

    @Override
    public boolean getAutomaticDownloadLatest() {
        return booleanGetter(AUTOMATICDOWNLOADLATEST,
                PodcastPickerApp.globalSettings.automaticDownloadLatest, automaticDownloadLatest);
    }

    @Override
    public boolean getAutomaticDownloadNone() {
        return booleanGetter(AUTOMATICDOWNLOADNONE,
                PodcastPickerApp.globalSettings.automaticDownloadNone, automaticDownloadNone);
    }

    @Override
    public int getAutomaticDownloadNumber() {
        return intGetter(AUTOMATICDOWNLOADNUMBER,
                PodcastPickerApp.globalSettings.automaticDownloadNumber, automaticDownloadNumber);
    }

    @Override
    public boolean getDownloadViaWifiOnly() {
        return booleanGetter(DOWNLOADVIAWIFIONLY,
                PodcastPickerApp.globalSettings.downloadViaWifiOnly, downloadViaWifiOnly);
    }
    @Override
    public int getFeedUpdateInterval() {
        return intGetter(FEEDUPDATEFREQUENCY,
                PodcastPickerApp.globalSettings.feedUpdateInterval, feedUpdateInterval);
    }

    @Override
    public int getKeepEpisodes() {
        return intGetter(KEEPEPISODES,
                PodcastPickerApp.globalSettings.keepEpisodes, keepEpisodes);
    }

    @Override
    public int getMaximumEpisodes() {
        return intGetter(MAXIMUMEPISODES,
                PodcastPickerApp.globalSettings.maximumEpisodes, maximumEpisodes);
    }

    /**
     * No flag exists for this setting, so the global value is returned no matter what this
     * instance's field holds.
     */
    @Override
    public int getMinFreeSpace() {
        return PodcastPickerApp.globalSettings.minFreeSpace;
    }

    @Override
    public float getPlaybackSpeed() {
        return floatGetter(PLAYBACKSPEED,
                PodcastPickerApp.globalSettings.playbackSpeed, playbackSpeed);
    }

    @Override
    public int getSkipBackOffset() {
        return intGetter(BACKOFFSET,
                PodcastPickerApp.globalSettings.skipBackOffset, skipBackOffset);
    }

    @Override
    public int getSkipBeginOffset() {
        return intGetter(BEGINOFFSET,
                PodcastPickerApp.globalSettings.skipBeginOffset, skipBeginOffset);
    }

    @Override
    public int getSkipForwardOffset() {
        return intGetter(FORWARDOFFSET,
                PodcastPickerApp.globalSettings.skipForwardOffset, skipForwardOffset);
    }

    @Override
    public boolean getUpdateViaWifiOnly() {
        return booleanGetter(UPDATEVIAWIFIONLY,
                PodcastPickerApp.globalSettings.updateViaWifiOnly, updateViaWifiOnly);
    }

    /**
     * Every setter below follows the same pattern. It stores the value, sets the flag if the value
     * differs from the global one, and clears the flag if they match. Example: with global
     * autoPlay true, setAutoPlay(false) sets 0x0008, and a later setAutoPlay(true) clears it, so
     * the getter follows the global value again.
     */
    @Override
    public void setAddToPlayList(boolean addToPlayList) {
        this.addToPlayList = addToPlayList;
        if (PodcastPickerApp.globalSettings.addToPlayList != addToPlayList) {
            changedSettings |= ADDTOPLAYLIST;
        }
        else {
            changedSettings = clearBit(changedSettings, ADDTOPLAYLIST);
        }
    }

    @Override
    public void setAddToPlayListGUID(String addToPlayListGUID){
        this.addToPlayListGUID = addToPlayListGUID;
        // equals is called on the global GUID, so a null global GUID throws, while a null argument
        // simply counts as different and sets the flag.
        if (!PodcastPickerApp.globalSettings.addToPlayListGUID.equals(addToPlayListGUID)) {
            changedSettings |= ADDTOPLAYLISTGUID;
        }
        else {
            changedSettings = clearBit(changedSettings, ADDTOPLAYLISTGUID);
        }
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (PodcastPickerApp.globalSettings.autoPlay != autoPlay) {
            changedSettings |= AUTOPLAY;
        }
        else {
            changedSettings = clearBit(changedSettings, AUTOPLAY);
        }
    }

    @Override
    public void setAutoPlayNext(boolean autoPlayNext) {
        this.autoPlayNext = autoPlayNext;
        if (PodcastPickerApp.globalSettings.autoPlayNext != autoPlayNext) {
            changedSettings |= AUTOPLAYNEXT;
        }
        else {
            changedSettings = clearBit(changedSettings, AUTOPLAYNEXT);
        }
    }

    @Override
    public void setAutomaticDownloadAll(boolean automaticDownloadAll) {
        this.automaticDownloadAll = automaticDownloadAll;

        if (PodcastPickerApp.globalSettings.automaticDownloadAll != automaticDownloadAll) {
            changedSettings |= AUTOMATICDOWNLOADALL;
        }
        else {
            changedSettings = clearBit(changedSettings, AUTOMATICDOWNLOADALL);
        }
    }

    @Override
    public void setAutomaticDownloadLatest(boolean automaticDownloadLatest) {
        this.automaticDownloadLatest = automaticDownloadLatest;
        if (PodcastPickerApp.globalSettings.automaticDownloadLatest != automaticDownloadLatest) {
            changedSettings |= AUTOMATICDOWNLOADLATEST;
        }
        else {
            changedSettings = clearBit(changedSettings, AUTOMATICDOWNLOADLATEST);
        }
    }

    @Override
    public void setAutomaticDownloadNone(boolean automaticDownloadNone) {
        this.automaticDownloadNone = automaticDownloadNone;
        if (PodcastPickerApp.globalSettings.automaticDownloadNone != automaticDownloadNone) {
            changedSettings |= AUTOMATICDOWNLOADNONE;
        }
        else {
            changedSettings = clearBit(changedSettings, AUTOMATICDOWNLOADNONE);
        }
    }

    @Override
    public void setAutomaticDownloadNumber(int automaticDownloadNumber) {
        this.automaticDownloadNumber = automaticDownloadNumber;
        if (PodcastPickerApp.globalSettings.automaticDownloadNumber != automaticDownloadNumber) {
            changedSettings |= AUTOMATICDOWNLOADNUMBER;
        }
        else {
            changedSettings = clearBit(changedSettings, AUTOMATICDOWNLOADNUMBER);
        }
    }

    @Override
    public void setDownloadViaWifiOnly(boolean downloadViaWifiOnly) {
        this.downloadViaWifiOnly = downloadViaWifiOnly;

        if (PodcastPickerApp.globalSettings.downloadViaWifiOnly != downloadViaWifiOnly) {
            changedSettings |= DOWNLOADVIAWIFIONLY;
        }
        else {
            changedSettings = clearBit(changedSettings, DOWNLOADVIAWIFIONLY);
        }
    }

    @Override
    public void setFeedUpdateInterval(int feedUpdateInterval) {
        this.feedUpdateInterval = feedUpdateInterval;

        if (PodcastPickerApp.globalSettings.feedUpdateInterval != feedUpdateInterval) {
            changedSettings |= FEEDUPDATEFREQUENCY;
        }
        else {
            changedSettings = clearBit(changedSettings, FEEDUPDATEFREQUENCY);
        }
    }

    @Override
    public void setKeepEpisodes(int keepEpisodes) {
        this.keepEpisodes = keepEpisodes;
        if (PodcastPickerApp.globalSettings.keepEpisodes != keepEpisodes) {
            changedSettings |= KEEPEPISODES;
        }
        else {
            changedSettings = clearBit(changedSettings, KEEPEPISODES);
        }
    }

    @Override
    public void setMaximumEpisodes(int maximumEpisodes) {
        this.maximumEpisodes = maximumEpisodes;

        if (PodcastPickerApp.globalSettings.maximumEpisodes != maximumEpisodes) {
            changedSettings |= MAXIMUMEPISODES;
        }
        else {
            changedSettings = clearBit(changedSettings, MAXIMUMEPISODES);
        }
    }

    /**
     * Separately stored.
     */
    @Override
    void setPassword(String password) {
        // After the inherited setter runs, the new value is also written to the podcast's
        // authentication entry and saved there, but only when checkAuthenticationInfo found one.
        super.setPassword(password);

        if (authenticationInfo != null) {
            authenticationInfo.setPassword(password);
            authenticationInfo.save();
        }
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
        // Compared with !=, so only an exactly equal float clears the flag; 1.0F against 1.0F
        // matches.
        if (PodcastPickerApp.globalSettings.playbackSpeed != playbackSpeed) {
            changedSettings |= PLAYBACKSPEED;
        }
        else {
            changedSettings = clearBit(changedSettings, PLAYBACKSPEED);
        }
    }

    @Override
    public void setPreferences(SharedPreferences preferences) {
        // Writes effective values, meaning overrides or globals as the getters decide, under the
        // same keys that updateFromPreferences reads back. Everything is staged on one editor and
        // written by the single apply() at the end.
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("back_offset", getSkipBackOffset());
        editor.putInt("forward_offset", getSkipForwardOffset());
        editor.putInt("begin_offset", getSkipBeginOffset());
        editor.putBoolean("auto_play", getAutoPlay());
        editor.putBoolean("auto_play_next", getAutoPlayNext());
        editor.putBoolean("remove_played_from_playlist", getRemovePlayedFromPlaylist());
        editor.putBoolean("update_via_wifi_only", getUpdateViaWifiOnly());
        editor.putBoolean("download_via_wifi_only", getDownloadViaWifiOnly());
        // The auto-download mode is encoded as one string: all is "1", latest is "0", none is "2",
        // and otherwise "3" with a count. The checks run in that order, so if several flags are
        // true, all wins over latest and latest wins over none.
        if (getAutomaticDownloadAll()) {
            editor.putString("auto_download", "1");
        } else if (getAutomaticDownloadLatest()) {
            editor.putString("auto_download", "0");
        } else if (getAutomaticDownloadNone()) {
            editor.putString("auto_download", "2");
        } else {
            editor.putString("auto_download", "3");
            // The count is written only in mode 3; in the other modes the stored auto_download_num
            // keeps its previous value.
            editor.putInt("auto_download_num", getAutomaticDownloadNumber());
        }
        editor.putInt("keep_played_episodes", getKeepEpisodes());
        editor.putInt("max_episodes_in_feed", getMaximumEpisodes());
        // Stored in units of 100, and integer division drops the remainder. Example: 550 is
        // written as 5, and updateFromPreferences reads it back as 5 * 100 = 500.
        editor.putInt("min_free_space", getMinFreeSpace() / 100);
        // Only the GUID is written; updateFromPreferences derives addToPlayList from it.
        editor.putString("add_to_playlist", getAddToPlayListGUID());
        editor.putFloat("playback_speed", getPlaybackSpeed());
        editor.putString("username", getUsername());
        editor.putString("password", getPassword());
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, without a result.
        editor.apply();
    }

    @Override
    public void setSkipBackOffset(int skipBackOffset) {
        this.skipBackOffset = skipBackOffset;
        if (PodcastPickerApp.globalSettings.skipBackOffset != skipBackOffset) {
            changedSettings |= BACKOFFSET;
        }
        else {
            changedSettings = clearBit(changedSettings, BACKOFFSET);
        }
    }

    @Override
    public void setSkipBeginOffset(int skipBeginOffset) {
        this.skipBeginOffset = skipBeginOffset;
        if (PodcastPickerApp.globalSettings.skipBeginOffset != skipBeginOffset) {
            changedSettings |= BEGINOFFSET;
        }
        else {
            changedSettings = clearBit(changedSettings, BEGINOFFSET);
        }
    }

    @Override
    public void setSkipForwardOffset(int skipForwardOffset) {
        this.skipForwardOffset = skipForwardOffset;
        if (PodcastPickerApp.globalSettings.skipForwardOffset != skipForwardOffset) {
            changedSettings |= FORWARDOFFSET;
        }
        else {
            changedSettings = clearBit(changedSettings, FORWARDOFFSET);
        }
    }

    @Override
    public void setUpdateViaWifiOnly(boolean updateViaWifiOnly) {
        this.updateViaWifiOnly = updateViaWifiOnly;
        if (PodcastPickerApp.globalSettings.updateViaWifiOnly != updateViaWifiOnly) {
            changedSettings |= UPDATEVIAWIFIONLY;
        }
        else {
            changedSettings = clearBit(changedSettings, UPDATEVIAWIFIONLY);
        }
    }

    /**
     * Separately stored.
     */
    @Override
    void setUsername(String username) {
        super.setUsername(username);

        if (authenticationInfo != null) {
            authenticationInfo.setUsername(username);
            authenticationInfo.save();
        }
    }

    @Override
    public void updateFromPreferences(SharedPreferences preferences, String key) {
        // Takes the single key that changed. Each if tests one key, and the tests are not chained
        // with else, so every one is evaluated. The matching value goes through its setter, which
        // recomputes the override bit against the global value. The second argument of each get
        // call is the default used when the key has no stored value.
        if (key.equals("back_offset")) {
            setSkipBackOffset(preferences.getInt(key, 5));
        }
        if (key.equals("forward_offset")) {
            setSkipForwardOffset(preferences.getInt(key, 30));
        }
        if (key.equals("begin_offset")) {
            setSkipBeginOffset(preferences.getInt(key, 0));
        }
        if (key.equals("auto_play")) {
            setAutoPlay(preferences.getBoolean(key, false));
        }
        if (key.equals("auto_play_next")) {
            setAutoPlayNext(preferences.getBoolean(key, true));
        }
        if (key.equals("remove_played_from_playlist")) {
            setRemovePlayedFromPlaylist(preferences.getBoolean(key, true));
        }
        if (key.equals("update_via_wifi_only")) {
            setUpdateViaWifiOnly(preferences.getBoolean(key, true));
        }
        if (key.equals("download_via_wifi_only")) {
            setDownloadViaWifiOnly(preferences.getBoolean(key, true));
        }
        if (key.equals("auto_download")) {
            @SuppressWarnings("ConstantConditions")
            String autoDownload = preferences.getString(key, "0");
            if (autoDownload !=  null) {
                // parseInt throws NumberFormatException for a non-numeric string. A number outside
                // 0 to 3 matches no case and leaves the modes unchanged, though the record is
                // still saved at the end.
                switch (Integer.parseInt(autoDownload)) {
                    // Cases 0 to 2 set exactly one mode to true. Case 3 sets all three to false
                    // and relies on the count instead.
                    case 0:
                        setAutomaticDownloadLatest(true);
                        setAutomaticDownloadAll(false);
                        setAutomaticDownloadNone(false);
                        break;
                    case 1:
                        setAutomaticDownloadLatest(false);
                        setAutomaticDownloadAll(true);
                        setAutomaticDownloadNone(false);
                        break;
                    case 2:
                        setAutomaticDownloadLatest(false);
                        setAutomaticDownloadAll(false);
                        setAutomaticDownloadNone(true);
                        break;
                    case 3:
                        setAutomaticDownloadLatest(false);
                        setAutomaticDownloadAll(false);
                        setAutomaticDownloadNone(false);
                        // The fallback when auto_download_num is missing is the superclass
                        // getter's result, which bypasses the override check in this class's
                        // getAutomaticDownloadNumber.
                        setAutomaticDownloadNumber(preferences.getInt("auto_download_num",
                                super.getAutomaticDownloadNumber()));
                        break;
                }
            }
        }

        if (key.equals("keep_played_episodes")) {
            setKeepEpisodes(preferences.getInt(key,1));
        }
        if (key.equals("max_episodes_in_feed")) {
            setMaximumEpisodes(preferences.getInt(key,100));
        }
        if (key.equals("min_free_space")) {
            // Multiplies by 100 to undo the division in setPreferences. This class has no
            // setMinFreeSpace of its own, so no override bit changes.
            setMinFreeSpace(preferences.getInt(key, 5) * 100);
        }
        if (key.equals("add_to_playlist")) {
            @SuppressWarnings("ConstantConditions")
            String playlistGUID = preferences.getString(key, "None");
            // "None" means no playlist: addToPlayList becomes false, but the GUID "None" is still
            // stored and compared against the global GUID to set or clear its flag.
            setAddToPlayList(!playlistGUID.equals("None"));
            setAddToPlayListGUID(playlistGUID);
        }
        if (key.equals("playback_speed")) {
            setPlaybackSpeed(preferences.getFloat(key, 1.0F));
        }
        if (key.equals("username")) {
            setUsername(preferences.getString(key, ""));
        }
        if (key.equals("password")) {
            setPassword(preferences.getString(key, ""));
        }
        // Saves the record after every call, even when the key matched none of the cases above.
        this.save();
    }
}
