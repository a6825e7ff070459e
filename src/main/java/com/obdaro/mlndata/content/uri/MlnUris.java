/*
 * Turns a string back into an MlnUri, rejecting other schemes, empty segments and more than three
 * segments. It builds a jump address when there are two segments, the first is "jump" and the
 * second is an exact enum name.
 */
package com.obdaro.mlndata.content.uri;

import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.obdaro.mlndata.content.SubcategoryType;

/** Parses the string forms of MlnUri back. */
public final class MlnUris {
    private MlnUris() {
    }

    /** {@code mln://jump/TYPE} or {@code mln://cat[/sub[/article]]}; absent for anything else. */
    public static Optional<MlnUri> tryParseUri(@Nullable String url) {
        if (url == null || !url.startsWith(MlnUri.SCHEME)) {
            return Optional.absent();
        }
        String path = url.substring(MlnUri.SCHEME.length());
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] parts = path.split("/", -1);
        if (path.isEmpty() || parts.length > 3) {
            return Optional.absent();
        }
        for (String part : parts) {
            if (part.isEmpty()) {
                return Optional.absent();
            }
        }
        if (parts.length == 2 && MlnJumpUri.JUMP.equals(parts[0])) {
            for (SubcategoryType type : SubcategoryType.values()) {
                if (type.name().equals(parts[1])) {
                    return Optional.<MlnUri>of(new MlnJumpUri(type));
                }
            }
        }
        return Optional.<MlnUri>of(new MlnNavUri(parts[0],
                parts.length > 1 ? parts[1] : null,
                parts.length > 2 ? parts[2] : null));
    }
}
