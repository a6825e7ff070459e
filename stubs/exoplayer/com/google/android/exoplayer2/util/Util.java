// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.util;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.util.Locale;
import java.util.regex.Pattern;

public final class Util {
    // foo.ism, foo.isml, foo.ism/Manifest, foo.ism/Manifest(format=...)
    private static final Pattern SS_PATH = Pattern.compile(".*\\.isml?(/manifest(\\(.+\\))?)?");

    private Util() {
    }

    /** The C.TYPE_* of a stream, from the extension of the uri's path. */
    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path == null ? C.TYPE_OTHER : inferContentType(path);
    }

    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (SS_PATH.matcher(name).matches()) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
