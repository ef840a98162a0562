/*
 * Callback for switching to the tab at a given index.
 */
package com.welbelia.podcastpicker;

interface IGotoTab {
   void onGotoTab(int tabIndex);
}
