// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.TrackGroupArray;

/** A selector that maps the source's track groups to the player's renderers. */
public abstract class MappedTrackSelector extends TrackSelector {

    /** Which track groups went to each renderer. */
    public static final class MappedTrackInfo {
        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        /** rendererTrackTypes: the C.TRACK_TYPE_* of each renderer, in the player's renderer order. */
        public MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
            if (rendererTrackTypes.length != rendererTrackGroups.length) {
                throw new IllegalArgumentException("One track group array per renderer");
            }
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }

    @Nullable private MappedTrackInfo currentMappedTrackInfo;

    /** The mapping of the tracks being played, or null before the player knows its tracks. */
    @Nullable
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final void onSelectionActivated(@Nullable Object info) {
        currentMappedTrackInfo = (MappedTrackInfo) info;
    }
}
