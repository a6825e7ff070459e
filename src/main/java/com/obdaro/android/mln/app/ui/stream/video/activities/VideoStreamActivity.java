/*
 * Opens a video subcategory named by a uri on a screen of its own and forwards the player controls
 * to the VideoStreamFragment it hosts. onCreate resolves the subcategory and goes to the
 * content-missing handling when it is absent. Otherwise it adds the fragment in the content area,
 * on a first creation only. The PlayerActivity calls and back presses are passed to the fragment
 * found there. With no fragment present, the calls do nothing, autoplay is reported as off, and
 * back is left to the activity.
 */
package com.obdaro.android.mln.app.ui.stream.video.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.navigation.ContentFallbackHandler;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;

/**
 * A video subcategory on its own screen (a click action's video gallery): hosts its VideoStreamFragment.
 */
public class VideoStreamActivity extends CrossSubscribableActivity implements PlayerActivity {
    private static final String EXTRA_URI = VideoStreamActivity.class.getName() + ".EXTRA_URI";
    /**
     * Passed to the fragment as its forced-autoplay flag; false when the extra is absent.
     */
    private static final String EXTRA_AUTO_PLAY = VideoStreamActivity.class.getName() + ".EXTRA_AUTO_PLAY";

    public static Intent newIntent(Context context, MlnUri uri, boolean autoPlay) {
        return new Intent(context, VideoStreamActivity.class)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_AUTO_PLAY, autoPlay);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing() || isExpiring()) {
            return;
        }
        final MlnUri uri = (MlnUri) getIntent().getSerializableExtra(EXTRA_URI);
        final Subcategory subcategory = ContentFallbackHandler.findSubcategory(uri);
        if (subcategory == null) {
            ContentFallbackHandler.onContentMissing(this);
            return;
        }
        setTitle(subcategory.getName());
        // On re-creation the fragment manager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // The fragment matches its subcategory by ids, so a jump uri is turned into one.
            final MlnUri target = new MlnNavUri(subcategory.getParent().getId(), subcategory.getId(), uri.getArticleFilter());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content,
                            VideoStreamFragment.newInstance(target, getIntent().getBooleanExtra(EXTRA_AUTO_PLAY, false)),
                            SubcategoryBaseFragment.TAG)
                    .commit();
        }
    }

    @Nullable
    private VideoStreamFragment getStream() {
        // The cast relies on the content area holding the stream fragment that onCreate placed
        // there.
        return (VideoStreamFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public void previous() {
        final VideoStreamFragment stream = getStream();
        if (stream != null) {
            stream.previous();
        }
    }

    @Override
    public void next() {
        final VideoStreamFragment stream = getStream();
        if (stream != null) {
            stream.next();
        }
    }

    @Override
    public void returnToStream(String action) {
        final VideoStreamFragment stream = getStream();
        if (stream != null) {
            stream.returnToStream(action);
        }
    }

    @Override
    public boolean getAutoPlay() {
        final VideoStreamFragment stream = getStream();
        return stream != null && stream.getAutoPlay();
    }

    @Override
    public void onBackPressed() {
        final VideoStreamFragment stream = getStream();
        // The fragment first closes an open player; only when it returns false, with just the list
        // showing, does the screen itself close.
        if (stream == null || !stream.backPressed()) {
            super.onBackPressed();
        }
    }
}
