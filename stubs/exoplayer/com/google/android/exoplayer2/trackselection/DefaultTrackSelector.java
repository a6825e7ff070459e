// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Selects tracks by its parameters: per-renderer selection overrides. */
public class DefaultTrackSelector extends MappedTrackSelector {

    /** Forces the given tracks of one group (by index in the renderer's TrackGroupArray). */
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            // The tracks are copied in the given order, whereas ExoPlayer also sorts them, so here
            // overrides naming the same tracks in another order are not equal.
            this.tracks = tracks.clone();
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (!(o instanceof SelectionOverride)) {
                return false;
            }
            SelectionOverride other = (SelectionOverride) o;
            return groupIndex == other.groupIndex && Arrays.equals(tracks, other.tracks);
        }

        @Override
        public int hashCode() {
            return 31 * groupIndex + Arrays.hashCode(tracks);
        }
    }

    /** Immutable selection parameters; change them through buildUpon(). */
    public static final class Parameters {
        public static final Parameters DEFAULT =
                new Parameters(Collections.<Integer, Map<TrackGroupArray, SelectionOverride>>emptyMap());

        // renderer index -> (the renderer's track groups -> override)
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        Parameters(Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides) {
            this.selectionOverrides = selectionOverrides;
        }

        @Nullable
        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            // The TrackGroupArray here defines no equals, so an override is found only for the
            // very same array instance; ExoPlayer compares the arrays by content.
            return overrides == null ? null : overrides.get(groups);
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();

        ParametersBuilder(Parameters initial) {
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : initial.selectionOverrides.entrySet()) {
                selectionOverrides.put(e.getKey(), new HashMap<>(e.getValue()));
            }
        }

        /** No renderer plays here, so none is switched off. */
        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                @Nullable SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides = new HashMap<>();
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : selectionOverrides.entrySet()) {
                overrides.put(e.getKey(), Collections.unmodifiableMap(new HashMap<>(e.getValue())));
            }
            return new Parameters(Collections.unmodifiableMap(overrides));
        }
    }

    private Parameters parameters = Parameters.DEFAULT;

    /** Overrides select fixed tracks, so the adaptive selection factory is not needed. */
    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    /**
     * Only stores the parameters and accepts null, whereas ExoPlayer rejects null and invalidates
     * its track selection when the parameters change.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }
}
