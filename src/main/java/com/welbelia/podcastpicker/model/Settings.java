/*
 * Keeps the app's user preferences as one Sugar ORM record in the "settings" table, and every
 * field not marked @Ignore is persisted on save. init fills in defaults and saves. setPreferences
 * copies the current values into a SharedPreferences store under fixed keys. updateFromPreferences
 * reads one changed key back, converts it and saves again, so the two stores are kept in step key
 * by key. Some values are scaled on the way: the feed update interval is divided by 10 and the
 * minimum free space by 100 when written out, then multiplied back when read. The three automatic
 * download booleans and the number together encode one download mode, which both directions map to
 * a single string option.
 */
package com.welbelia.podcastpicker.model;

import android.content.SharedPreferences;

import com.orm.SugarRecord;
import com.orm.annotation.Ignore;
import com.orm.annotation.Table;

@Table(name = "settings")
public class Settings extends SugarRecord {
    /**
     * Default for keepEpisodes, used both by init and by updateFromPreferences when the key is
     * absent, so the two places agree.
     */
    @Ignore
    private static final int DEFAULT_KEEPEPISODES = 1;
    @Ignore
    static final String TAG = "Settings";

    /**
     * Download mode flags: init and updateFromPreferences leave at most one of these three true.
     * When all are false, automaticDownloadNumber gives how many new episodes to fetch.
     */
    boolean automaticDownloadLatest;
    boolean automaticDownloadAll;
    boolean automaticDownloadNone;
    int automaticDownloadNumber;
    boolean addToPlayList;
    String addToPlayListGUID;
    boolean autoPlay;
    boolean autoPlayNext;
    private boolean artwork_on_lockscreen;
    /**
     * Kept as is here but written to preferences divided by 10 and read back multiplied by 10, so
     * only whole tens survive a round trip: 125 is written as 12 and comes back as 120.
     */
    int feedUpdateInterval;
    boolean updateViaWifiOnly;
    boolean automaticFeedUpdateBg;
    boolean downloadViaWifiOnly;
    int keepEpisodes;
    int maximumEpisodes;
    /**
     * Scaled by 100 against preferences in the same way: the default 500 is written as 5 and read
     * back as 500.
     */
    int minFreeSpace;
    private boolean removePlayedFromPlaylist;
    int skipBeginOffset;
    int skipBackOffset;
    int skipForwardOffset;
    private boolean headSetSkipNext;
    private boolean headSetSkipNextChapter;
    private boolean isProVersion;
    private boolean isFirstLaunch;
    private boolean backFromHome;
    private String storagePath;
    float playbackSpeed;
    String username;
    String password;
    private int sleepTimerMinutes;
    private String lastActivity;
    @Ignore
    boolean isTesting;

    /**
     * No-argument constructor that Sugar uses to build records it loads; it leaves every field at
     * its Java default until init or a load fills it.
     */
    public Settings() {
    }

    /**
     * Read only by setPreferences.
     */
    private boolean getAutomaticFeedUpdateBg() {
        return automaticFeedUpdateBg;
    }

    /**
     * Called only from updateFromPreferences.
     */
    private void setArtworkOnLockscreen(boolean artwork_on_lockscreen) {
        this.artwork_on_lockscreen = artwork_on_lockscreen;
    }
    
    private void setAutomaticFeedUpdateBg(boolean automaticFeedUpdateBg) {
        this.automaticFeedUpdateBg = automaticFeedUpdateBg;
    }

    public boolean backFromHome() { return this.backFromHome; }
    public boolean getAddToPlayList() { return this.addToPlayList; }
    public String getAddToPlayListGUID() { return this.addToPlayListGUID; }
    public boolean getArtworkOnLockscreen() { return this.artwork_on_lockscreen; }
    public boolean getAutoPlay() { return this.autoPlay; }
    boolean getAutoPlayNext() { return this.autoPlayNext; }
    boolean getAutomaticDownloadAll() { return this.automaticDownloadAll; }
    boolean getAutomaticDownloadLatest() { return this.automaticDownloadLatest; }
    boolean getAutomaticDownloadNone() { return this.automaticDownloadNone; }
    int getAutomaticDownloadNumber() { return this.automaticDownloadNumber; }
    boolean getDownloadViaWifiOnly() { return this.downloadViaWifiOnly; }
    public int getFeedUpdateInterval() { return this.feedUpdateInterval; }
    public boolean getHeadSetSkipNext() { return this.headSetSkipNext; }
    public boolean getHeadSetSkipNextChapter() { return this.headSetSkipNextChapter; }
    public int getKeepEpisodes() { return this.keepEpisodes; }
    public int getMaximumEpisodes() { return this.maximumEpisodes; }
    int getMinFreeSpace() { return this.minFreeSpace; }
    /**
     * Maps the mode flags to a count: latest gives 1, all gives -1, and otherwise the stored
     * number is returned. Latest is checked before all, the reverse order of setPreferences. The
     * none flag is not read, so with only none set the stored number is returned. With init's
     * defaults the result is 1.
     */
    public int getNumberOfNewEpisodesToDownload() {
        return getAutomaticDownloadLatest() ? 1 :
               getAutomaticDownloadAll()    ? -1 :
               getAutomaticDownloadNumber();
    }
    public String getPassword() { return this.password; }
    public float getPlaybackSpeed() { return this.playbackSpeed; }
    public boolean getRemovePlayedFromPlaylist() { return this.removePlayedFromPlaylist; }
    public int getSkipBackOffset() { return this.skipBackOffset; }
    public int getSkipBeginOffset() { return this.skipBeginOffset; }
    public int getSkipForwardOffset() { return this.skipForwardOffset; }
    public int getSleepTimerMinutes() { return this.sleepTimerMinutes; }
    /**
     * Fills a null or empty path lazily from Helpers' storage directories. The first entry is the
     * fallback, and the first one containing "emulated/0" replaces it. With no directories the
     * path stays null or empty. The chosen path is kept in the field but is not saved here.
     */
    public String getStoragePath() {
        if (this.storagePath == null || this.storagePath.isEmpty()) {
            String[] dirs = Helpers.getInstance().getStorageDirectories();
            if (dirs.length > 0) {
                this.storagePath = dirs[0];
                for (String dir : dirs) {
                    if (dir.contains("emulated/0")) {
                        // prefer internal storage over removable SD card
                        this.storagePath = dir;
                        break;
                    }
                }
            }
        }
        // Trims one character from a trailing double slash, so "/a/b//" becomes "/a/b/"; a single
        // trailing slash is left alone.
        if (this.storagePath != null && this.storagePath.endsWith("//"))
            this.storagePath = this.storagePath.substring(0, this.storagePath.length()-1);
        return this.storagePath;
    }
    public boolean getUpdateViaWifiOnly() { return this.updateViaWifiOnly; }
    public String getUsername() { return this.username; }

    /**
     * Resets every field, including isTesting, to its default and persists the record at once.
     * storagePath is set to empty, so the first getStoragePath call picks a directory.
     */
    public void init() {
        this.automaticDownloadLatest = true;
        this.automaticDownloadAll = false;
        this.automaticDownloadNone = false;
        this.automaticDownloadNumber = 1;
        this.addToPlayList = false;
        this.addToPlayListGUID = "";
        this.autoPlay = false;
        this.autoPlayNext = true;
        this.artwork_on_lockscreen = true;
        this.feedUpdateInterval = 120;
        this.updateViaWifiOnly = true;
        this.automaticFeedUpdateBg = true;
        this.downloadViaWifiOnly = true;
        this.keepEpisodes = DEFAULT_KEEPEPISODES;
        this.maximumEpisodes = 100;
        this.minFreeSpace = 500;
        this.removePlayedFromPlaylist = true;
        this.headSetSkipNext = false;
        this.headSetSkipNextChapter = false;
        this.skipForwardOffset = 30;
        this.skipBackOffset = 5;
        this.skipBeginOffset = 0;
        this.isProVersion = false;
        this.isFirstLaunch = true;
        this.backFromHome = false;
        this.storagePath = "";
        this.playbackSpeed = 1.0F;
        this.sleepTimerMinutes = 30;
        this.lastActivity = "";
        this.isTesting = false;  // normal operation

        this.save();
    }

    public boolean isFirstLaunch() { return isFirstLaunch; }

    public boolean isProVersion() { return this.isProVersion; }

    public boolean isTesting() { return isTesting; }

    public String lastActivity() { return lastActivity; }

    public void setAddToPlayList(boolean addToPlayList) { this.addToPlayList = addToPlayList; }
    public void setAddToPlayListGUID(String addToPlayListGUID) { this.addToPlayListGUID = addToPlayListGUID; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
    public void setAutoPlayNext(boolean autoPlayNext) { this.autoPlayNext = autoPlayNext; }
    public void setAutomaticDownloadAll(boolean automaticDownloadAll) { this.automaticDownloadAll = automaticDownloadAll; }
    public void setAutomaticDownloadLatest(boolean automaticDownloadLatest) { this.automaticDownloadLatest = automaticDownloadLatest; }
    public void setAutomaticDownloadNone(boolean automaticDownloadNone) { this.automaticDownloadNone = automaticDownloadNone; }
    public void setAutomaticDownloadNumber(int automaticDownloadNumber) { this.automaticDownloadNumber = automaticDownloadNumber; }
    public void setBackFromHome(boolean backFromHomeScreen) { this.backFromHome = backFromHomeScreen; }
    public void setDownloadViaWifiOnly(boolean downloadViaWifiOnly) { this.downloadViaWifiOnly = downloadViaWifiOnly; }
    public void setFeedUpdateInterval(int interval) { this.feedUpdateInterval = interval; }
    public void setHeadSetSkipNext(boolean headSetSkipNext) { this.headSetSkipNext = headSetSkipNext; }
    public void setHeadSetSkipNextChapter(boolean headSetSkipNextChapter) { this.headSetSkipNextChapter = headSetSkipNextChapter; }
    public void setIsFirstLaunch(boolean isFirstLaunch) { this.isFirstLaunch = isFirstLaunch; }
    public void setIsProVersion(boolean isPro) { this.isProVersion = isPro; }
    public void setIsTesting(boolean isTesting) { this.isTesting = isTesting; }
    public void setKeepEpisodes(int keepEpisodes) {
        this.keepEpisodes = keepEpisodes;
    }
    public void setLastActivity(String activityName) { this.lastActivity = activityName; }
    public void setMaximumEpisodes(int maximumEpisodes) { this.maximumEpisodes = maximumEpisodes; }
    void setMinFreeSpace(int minFreeSpace) { this.minFreeSpace = minFreeSpace; }
    void setPassword(String password) { this.password = password; }
    public void setPlaybackSpeed(float playbackSpeed) { this.playbackSpeed = playbackSpeed; }
    /**
     * Pushes the current values into the given SharedPreferences as one batch, and apply writes
     * them asynchronously. Fields such as username, password, the headset flags and
     * sleepTimerMinutes are not written here.
     */
    public void setPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("begin_offset", getSkipBeginOffset());
        editor.putInt("back_offset", getSkipBackOffset());
        editor.putInt("forward_offset", getSkipForwardOffset());

        editor.putBoolean("auto_play", getAutoPlay());
        editor.putBoolean("auto_play_next", getAutoPlayNext());
        editor.putBoolean("show_artwork_on_lockscreen", getArtworkOnLockscreen());
        editor.putBoolean("remove_played_from_playlist", getRemovePlayedFromPlaylist());

        editor.putBoolean("update_via_wifi_only", getUpdateViaWifiOnly());
        editor.putBoolean("update_feeds_in_bg", getAutomaticFeedUpdateBg());
        // Divided by 10; integer division drops any remainder.
        editor.putInt("update_interval", getFeedUpdateInterval() / 10);

        editor.putBoolean("download_via_wifi_only", getDownloadViaWifiOnly());
        // All is checked before latest, so if both flags are set the option is "1". Only option
        // "3" writes auto_download_num; the other modes leave any earlier value of that key in
        // place.
        if (getAutomaticDownloadAll()) editor.putString("auto_download", "1");
        else if (getAutomaticDownloadLatest()) editor.putString("auto_download", "0");
        else if (getAutomaticDownloadNone()) editor.putString("auto_download", "2");
        else {
            editor.putString("auto_download", "3");
            editor.putInt("auto_download_num", this.automaticDownloadNumber);
        }
        editor.putInt("keep_played_episodes", getKeepEpisodes());
        editor.putInt("max_episodes_in_feed", getMaximumEpisodes());
        // Divided by 100, so 550 is written as 5.
        editor.putInt("min_free_space", getMinFreeSpace() / 100);

        editor.putString("add_to_playlist", getAddToPlayListGUID());
        // Goes through getStoragePath, so an empty path is first filled from the device's storage
        // directories.
        editor.putString("storage_folder", getStoragePath());
        editor.putFloat("playback_speed", getPlaybackSpeed());

        editor.apply();
    }

    @SuppressWarnings("SameParameterValue")
    void setRemovePlayedFromPlaylist(boolean removePlayedFromPlaylist) { this.removePlayedFromPlaylist = removePlayedFromPlaylist; }
    public void setSkipBackOffset(int skipBackOffset) { this.skipBackOffset = skipBackOffset; }
    public void setSkipBeginOffset(int skipBeginOffset) { this.skipBeginOffset = skipBeginOffset; }
    public void setSkipForwardOffset(int skipForwardOffset) { this.skipForwardOffset = skipForwardOffset; }
    public void setSleepTimerMinutes(int sleepTimerMinutes) { this.sleepTimerMinutes = sleepTimerMinutes; }
    public void setStoragePath(String storagePath) { this.storagePath = storagePath; }
    public void setUpdateViaWifiOnly(boolean updateViaWifiOnly) { this.updateViaWifiOnly = updateViaWifiOnly; }
    void setUsername(String username) { this.username = username; }

    /**
     * Applies the single preference named by key, then saves the whole record. Each check is
     * independent and none returns early, so a key that matches nothing still leads to a save with
     * nothing changed. The defaults passed to the getters mostly match init, so a missing key
     * usually yields the initial setting. key must not be null.
     */
    public void updateFromPreferences(SharedPreferences preferences, String key) {
        if(key.equals("back_offset"))                       setSkipBackOffset(preferences.getInt(key, 5));
        if(key.equals("forward_offset"))                    setSkipForwardOffset(preferences.getInt(key, 30));
        if(key.equals("begin_offset"))                      setSkipBeginOffset(preferences.getInt(key, 0));

        if(key.equals("auto_play"))                         setAutoPlay(preferences.getBoolean(key, false));
        if(key.equals("auto_play_next"))                    setAutoPlayNext(preferences.getBoolean(key, true));
        if(key.equals("show_artwork_on_lockscreen"))        setArtworkOnLockscreen(preferences.getBoolean(key, true));
        if(key.equals("remove_played_from_playlist"))       setRemovePlayedFromPlaylist(preferences.getBoolean(key, true));

        if(key.equals("update_via_wifi_only"))              setUpdateViaWifiOnly(preferences.getBoolean(key, true));
        if(key.equals("update_feeds_in_bg"))                setAutomaticFeedUpdateBg(preferences.getBoolean(key, true));
        // Multiplied by 10 to undo the scaling in setPreferences; with the key absent, the default
        // 12 gives 120, matching init.
        if(key.equals("update_interval"))                   setFeedUpdateInterval(preferences.getInt(key, 12) * 10);

        if(key.equals("download_via_wifi_only"))            setDownloadViaWifiOnly(preferences.getBoolean(key, true));
        // The string option is parsed as an integer, so text that is not a number makes parseInt
        // throw NumberFormatException. Numbers outside 0 to 3 match no case and leave the mode as
        // it was.
        if(key.equals("auto_download")) {
            String option = preferences.getString(key, "0");
            if (option != null) {
                switch (Integer.parseInt(option)) {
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
                        // The count is read from its own key only here, in mode 3, and defaults to
                        // 1.
                        setAutomaticDownloadNumber(preferences.getInt("auto_download_num", 1));
                        break;
                }
            }
        }

        if(key.equals("keep_played_episodes"))              setKeepEpisodes(preferences.getInt(key, DEFAULT_KEEPEPISODES));
        if(key.equals("max_episodes_in_feed"))              setMaximumEpisodes(preferences.getInt(key, 100));
        // Multiplied by 100; the default 5 gives 500, the value set by init.
        if(key.equals("min_free_space"))                    setMinFreeSpace(preferences.getInt(key, 5) * 100);
        if(key.equals("add_to_playlist")) {
            // The literal "None" means no playlist: addToPlayList becomes false, but the GUID
            // field still holds "None".
            String playlistGUID = preferences.getString(key, "None");
            if (playlistGUID != null) {
                setAddToPlayList(!playlistGUID.equals("None"));
                setAddToPlayListGUID(playlistGUID);
            }
        }

        if(key.equals("storage_folder"))                    setStoragePath(preferences.getString(key, ""));
        if(key.equals("playback_speed"))                    setPlaybackSpeed(preferences.getFloat(key, 1.0F));

        if(key.equals("username"))                          setUsername(preferences.getString(key, ""));
        if(key.equals("password"))                          setPassword(preferences.getString(key, ""));

        save();
    }

    /**
     * Copies every field declared here from other, including the unsaved isTesting. String fields
     * refer to the same immutable objects. State kept by SugarRecord itself is not set by this
     * constructor.
     */
    public Settings(Settings other) {
        this.automaticDownloadLatest = other.automaticDownloadLatest;
        this.automaticDownloadAll = other.automaticDownloadAll;
        this.automaticDownloadNone = other.automaticDownloadNone;
        this.automaticDownloadNumber = other.automaticDownloadNumber;
        this.addToPlayList = other.addToPlayList;
        this.addToPlayListGUID = other.addToPlayListGUID;
        this.autoPlay = other.autoPlay;
        this.autoPlayNext = other.autoPlayNext;
        this.artwork_on_lockscreen = other.artwork_on_lockscreen;

        this.feedUpdateInterval = other.feedUpdateInterval;
        this.updateViaWifiOnly = other.updateViaWifiOnly;
        this.automaticFeedUpdateBg= other.automaticFeedUpdateBg;

        this.downloadViaWifiOnly = other.downloadViaWifiOnly;
        this.keepEpisodes = other.keepEpisodes;
        this.maximumEpisodes = other.maximumEpisodes;
        this.minFreeSpace = other.minFreeSpace;

        this.removePlayedFromPlaylist = other.removePlayedFromPlaylist;
        this.skipBeginOffset = other.skipBeginOffset;
        this.skipBackOffset = other.skipBackOffset;
        this.skipForwardOffset = other.skipForwardOffset;
        this.headSetSkipNext = other.headSetSkipNext;
        this.headSetSkipNextChapter = other.headSetSkipNextChapter;

        this.isProVersion = other.isProVersion;
        this.isFirstLaunch = other.isFirstLaunch;
        this.backFromHome = other.backFromHome;
        this.storagePath = other.storagePath;
        this.playbackSpeed = other.playbackSpeed;
        this.username = other.username;
        this.password = other.password;
        this.sleepTimerMinutes = other.sleepTimerMinutes;
        this.lastActivity = other.lastActivity;
        this.isTesting = other.isTesting;
    }
}
