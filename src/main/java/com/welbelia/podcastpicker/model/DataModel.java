/*
 * Lazily created singleton that holds state shared across the app: the application context, the
 * cached subscribed podcasts, the image cache, the symbol font, the State record, and the AES key
 * and stored IV used by AuthenticationInfo. Every preferences-backed value reads the private
 * "PodcastPicker" preferences through the application context, so setApplicationContext must be
 * called before any of them. Authentication and settings records are looked up by podcast id, and
 * a new one is created and saved on the first request. subscribeToPodcast adds to and re-sorts the
 * cached subscription list, and invalidate drops that list so it is reloaded from PodcastCache.
 */
package com.welbelia.podcastpicker.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Base64;
import android.widget.ImageView;

import com.orm.SugarRecord;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.logging.FileLog;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DataModel {

    public static final int PERMISSION_REQUEST_STORAGE_EXPORT = 3;

    private static final String TAG = "DataModel";

    private boolean mustUpdateFeeds = false;

    /**
     * Singleton model
     */

    private static DataModel theDataModel;

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static DataModel getDataModel()
    {
        if (theDataModel == null) {
            theDataModel = new DataModel();

        }
        return theDataModel;
    }

    // These are sharable across the application.

    private State state;

    private Typeface symbolFont;
    private List<Podcast> subscribedPodcasts;

    private ImageCache imageCache;

    /**
     *  Private constructor
     */

    private DataModel()
    {
        // Hidden as singleton
    }

    private Context applicationContext;

    private byte[] initVector;

    private SecretKey secretKey;

    /**
     * Creates a 256-bit AES key seeded from SecureRandom; if AES is unavailable, it logs the error
     * and returns null.
     */
    private SecretKey generateKey() {
        SecureRandom rand = new SecureRandom();
        SecretKey key = null;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256,rand);
            key = keyGen.generateKey();
        } catch( NoSuchAlgorithmException e ) {
            FileLog.e(TAG, "algorithm not found: " + e.getMessage());
        }
        return key;
    }

    public void setApplicationContext( Context context ) {
        applicationContext = context;
    }

    /**
     * applicationContext is used directly here, so calling this before setApplicationContext
     * fails.
     */
    private SharedPreferences getSharedPreferences() {
        return applicationContext.getSharedPreferences("PodcastPicker", Context.MODE_PRIVATE);
    }

    public boolean didCheckMediaFiles() {
        boolean didCheck = false;
        SharedPreferences prefs = getSharedPreferences();
        if( prefs != null ) {
            didCheck = prefs.getBoolean("didCheckMediaFiles", false);
        }
        return didCheck;
    }

    /**
     * The image cache must have been set with setImageCache first.
     */
    public Bitmap getBitmap(String url, int maxCellHeight)
    {
        return imageCache.getImage(url, maxCellHeight);
    }

    /**
     * Read once from the "iv" preference and then cached. It stays null while nothing is stored,
     * and in that case AuthenticationInfo skips its stored-IV decrypt path.
     */
    byte[] getIV() {
        if( initVector == null ) {
            SharedPreferences prefs = getSharedPreferences();
            if( prefs != null ) {
                String iv = prefs.getString("iv", "");
                if( iv != null && !iv.isEmpty() ) {
                    initVector = Base64.decode(iv, Base64.NO_WRAP);
                }
            }
        }
        return initVector;
    }

    public ImageCache getImageCache()
    {
        return imageCache;
    }

    public Podcast getPodcast(long podcastID)
    {
        return PodcastCache.findById(podcastID);
    }

    /**
     * Returns null for a null id. If no row exists, it saves a new record that holds only the
     * podcast id; if several rows exist, the first is returned.
     */
    AuthenticationInfo getPodcastAuthenticationInfo(Long podcastId) {
        AuthenticationInfo authInfo = null;

        if( podcastId != null ) {
            String[] args = { String.valueOf(podcastId.longValue()) };
            List<AuthenticationInfo> infos = AuthenticationInfo.find(AuthenticationInfo.class, "PODCAST_ID = ?", args);
            if( infos.size() == 0 ) {
                authInfo = new AuthenticationInfo();
                authInfo.setPodcastId(podcastId);
                authInfo.save();
            } else {
                authInfo = infos.get(0);
            }
        }
        return authInfo;
    }

    public PodcastEpisode getPodcastEpisode(long episodeID)
    {
        return PodcastEpisodeCache.findById(episodeID);
    }

    public String getPodcastMessage(Podcast podcast)
    {
        String message = "";
        if( podcast != null ) {
            message = String.format( applicationContext.getString(R.string.recommend_podcast_msg), podcast.name, podcast.webSite );

            String poweredBy = applicationContext.getString(R.string.poweredBy);
            // For example, a 120-character message with a 20-character suffix totals 140, so the
            // suffix is added; with a 21-character suffix it is left off.
            if (message.length() + poweredBy.length() <= 140) {
                message += poweredBy;
            }
        }
        return message;
    }

    /**
     * Synchronized on the singleton, so concurrent callers cannot both find no row and each insert
     * one for the same podcast.
     */
    public synchronized SpecializedSettings getPodcastSettings( Long podcastId ) {
        SpecializedSettings settings = null;

        if( podcastId != null ) {
            List<SpecializedSettings> settingsPodcast = SugarRecord.find(SpecializedSettings.class, "PODCAST_ID = ?", String.valueOf(podcastId.longValue()));
            if( settingsPodcast.size() == 0 ) {
                settings = new SpecializedSettings(podcastId);
                settings.init();
                settings.save();
            } else {
                settings = settingsPodcast.get(0);
            }
        }
        return settings;
    }

    /**
     * The key is cached after the first call. An empty stored value makes this generate a key,
     * save it as Base64 and apply it in the background; otherwise the stored bytes become an AES
     * key. Clearing this preference makes credentials stored earlier decrypt to empty strings.
     */
    SecretKey getSecretKey() {

        if( secretKey == null ) {
            SharedPreferences prefs = getSharedPreferences();

            if (prefs != null) {
                String encodedKey = prefs.getString("scrtky", "");
                if( encodedKey != null && encodedKey.isEmpty() ) {
                    secretKey = generateKey();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("scrtky", Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP));
                    editor.apply();
                } else {
                    byte[] keyBytes = Base64.decode(encodedKey, Base64.NO_WRAP);
                    secretKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
                }
            }
        }
        return secretKey;
    }

    /**
     * Uses the first stored State row, or a new unsaved State when the table is empty, and keeps
     * it for later calls.
     */
    public synchronized State getState()
    {
        if ( state == null ) {
            List<State> states = SugarRecord.listAll(State.class);
            if (states.size() < 1) {
                state = new State();
            } else {
                state = states.get(0);
            }
        }
        return state;
    }

    /**
     * The same list object is returned every time, so changes made by callers change the cache
     * until invalidate clears it.
     */
    public List<Podcast> getSubscribedPodcasts()
    {
        if (subscribedPodcasts == null) {
            subscribedPodcasts = PodcastCache.getSubscribedPodcasts();
        }
        return subscribedPodcasts;
    }

    public Typeface getSymbolFont()
    {
        return symbolFont;
    }

    public boolean hasBitmap(String url, int maxCellHeight)
    {
        return imageCache.hasImage(url, maxCellHeight);
    }

    /**
     * Compares feed URLs by exact string equality; a null url always gives false.
     */
    public boolean hasSubscribedPodcast(String url) {
        boolean hasSubscriptionToPodcast = false;
        if (url != null) {
            List<Podcast> subscriptions = getSubscribedPodcasts();

            for (Podcast podcast : subscriptions) {
                if (podcast.feedUrl != null && podcast.feedUrl.equals(url)) {
                    hasSubscriptionToPodcast = true;
                    break;
                }

            }
        }

        return hasSubscriptionToPodcast;
    }

    /**
     * The podcast must not be null, because its feedUrl is read directly.
     */
    public boolean hasSubscribedPodcast(Podcast podcast) {
        return hasSubscribedPodcast(podcast.feedUrl);
    }

    public void invalidate()
    {
        subscribedPodcasts = null;
    }

    public boolean isMustUpdateFeeds() {
        return this.mustUpdateFeeds;
    }

    /**
     * Any exception from the cache is logged and swallowed, so callers get no failure signal.
     */
    public void readImage(String url, int maxCellHeight, ImageView imageView, Long episodeId, IImageLoadedListener imageLoadedListener) {

        try {
            imageCache.loadImage(url, maxCellHeight, imageView, episodeId, imageLoadedListener);
        } catch( Exception ex ) {
            FileLog.e(TAG, "Failed to readImage: " + ex.getMessage() );
        }
    }

    /**
     * Stops at the first user playlist that reports the episode removed, and saves only that
     * playlist.
     */
    public void removeFromPlaylist(PodcastEpisode episode)
    {
        PlaylistManager playlistManager = PlaylistManager.getInstance();

        List<Playlist> playlists = playlistManager.getUserPlaylists();
        boolean removedFromPlaylist = false;

        for (Playlist playlist : playlists) {
            removedFromPlaylist = playlist.remove(episode);
            if (removedFromPlaylist) {
                playlist.save();
                break;
            }
        }
    }

    void removeImage(String url) {
        imageCache.removeImage(url);
    }

    /**
     * Updates both the in-memory copy and the stored preference, so later getIV calls return this
     * value without reading preferences again.
     */
    void saveIV( byte[] iv ) {
        initVector = iv;
        SharedPreferences prefs = getSharedPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            editor.apply();
        }
    }

    public void setDidCheckMediaFiles(boolean flag) {
        SharedPreferences prefs = getSharedPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("didCheckMediaFiles", flag );
            editor.apply();
        }
    }

    public void setImageCache(ImageCache imageCache)
    {
        this.imageCache = imageCache;
    }

    public void setMustUpdateFeeds(boolean mustUpdate) {
        mustUpdateFeeds = mustUpdate;
    }

    public void setSymbolFont(Typeface symbolFont)
    {
        this.symbolFont = symbolFont;
    }

    /**
     * Does nothing if a subscription with the same feed URL already exists. Otherwise it adds and
     * sorts the in-memory list, marks and saves the podcast, adds it to PodcastCache and refreshes
     * the unplayed playlist.
     */
    public void subscribeToPodcast(Podcast podcast)
    {
        if( hasSubscribedPodcast(podcast) == false ) {

            List<Podcast> subscribedPodcasts = getSubscribedPodcasts();

            subscribedPodcasts.add(podcast);
            // Podcasts without a name sort first. Otherwise a tertiary Collator also orders names
            // that differ only in case or accents.
            Collections.sort(subscribedPodcasts, (podcast1, podcast2) -> {
                if (podcast1.name == null) {
                    return -1;
                } else if (podcast2.name == null) {
                    return 1;
                } else {
                    Collator collator = Collator.getInstance();
                    collator.setStrength(Collator.TERTIARY);
                    return collator.compare(podcast1.name, podcast2.name);
                }
            });
            podcast.subscribed = true;
            podcast.save();
            PodcastCache.add(podcast);
            PlaylistManager pm = PlaylistManager.getInstance();
            pm.updateSpecialPlaylist(Playlist.GUID_UNPLAYED);
        }
    }
}
