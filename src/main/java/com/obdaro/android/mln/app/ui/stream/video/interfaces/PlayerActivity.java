package com.obdaro.android.mln.app.ui.stream.video.interfaces;

/**
 * A screen showing a video stream; it hands these to the stream shown.
 */
public interface PlayerActivity {
    /** returnToStream actions: play the next or previous video, or close the player and show the list. */
    String ACTION_NEXT = "next";
    /**
     * returnToStream treats any value besides these two as close.
     */
    String ACTION_PREVIOUS = "previous";
    String ACTION_CLOSE = "close";

    void previous();

    void next();

    void returnToStream(String action);

    /** Whether the stream starts its video without a tap. */
    boolean getAutoPlay();
}
