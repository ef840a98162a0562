/*
 * Callbacks reporting playback start, progress changes and chapter changes.
 */
package com.welbelia.podcastpicker;

import com.welbelia.podcastpicker.model.Chapter;

public interface IPlayProgress {
   void playBackStarted();
   void progressChanged();
   void chapterChanged(Chapter chapter);
}
