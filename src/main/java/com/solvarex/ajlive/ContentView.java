/*
 * Contract for a screen's content: it fills the options menu, follows pause, resume and settings
 * changes, can be closed with a listener registered, and reports whether it is playing.
 */
package com.solvarex.ajlive;

import android.view.Menu;

interface ContentView {

    public interface OnCloseListener {
        public void onViewClosed(ContentView contentView);
    }

    public boolean fillOptionsMenu(Menu menu);

    public void onPause();
    public void onResume();
    public void onSettingsChanged();
    public void close();

    public void setOnCloseListener(OnCloseListener listener);

    public boolean isPlaying();

}
