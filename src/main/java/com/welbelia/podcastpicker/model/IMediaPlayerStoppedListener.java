package com.welbelia.podcastpicker.model;

import android.content.Context;

//interface to inform listeners that the media player was stopped
public interface IMediaPlayerStoppedListener {
    /**
     * fromUser separates a stop caused by the user from any other stop.
     */
    void onMediaPlayerStopped(Context context, boolean fromUser);
}
