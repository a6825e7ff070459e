// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import java.util.Objects;

/** One track's format; only what identifies the track. */
public final class Format {
    @Nullable public final String id;
    @Nullable public final String sampleMimeType;
    @Nullable public final String language;

    public Format(@Nullable String id, @Nullable String sampleMimeType, @Nullable String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.language = language;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof Format)) {
            return false;
        }
        Format other = (Format) o;
        return Objects.equals(id, other.id) && Objects.equals(sampleMimeType, other.sampleMimeType)
                && Objects.equals(language, other.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sampleMimeType, language);
    }
}
