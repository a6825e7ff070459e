/*
 * Shows one image for the item a uri names, along with the item's title. The image is the first
 * url that imagesOf gives: a gallery's first image, or the lead image when the item has no
 * gallery. An item that is not found, or that has neither, goes to the content-missing handling
 * instead.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.content.navigation.ContentFallbackHandler;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows an item's image (a gallery's first) with its title.
 */
public class ImageViewerActivity extends CrossSubscribableActivity {
    private static final String EXTRA_URI = ImageViewerActivity.class.getName() + ".EXTRA_URI";

    public static Intent newIntent(Context context, MlnUri uri) {
        return new Intent(context, ImageViewerActivity.class).putExtra(EXTRA_URI, uri);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expiring screens are reopened after loading, so no UI is built here.
        if (isFinishing() || isExpiring()) {
            return;
        }
        final Article article = ContentFallbackHandler.findArticle((MlnUri) getIntent().getSerializableExtra(EXTRA_URI));
        final List<String> images = article == null ? null : GalleryActivity.imagesOf(article);
        if (images == null || images.isEmpty()) {
            ContentFallbackHandler.onContentMissing(this);
            return;
        }
        setContentView(R.layout.activity_image_viewer);
        // article is non-null here because a null article leaves images null and returns above.
        setTitle(article.getTitle());
        ((TextView) findViewById(R.id.image_viewer_title)).setText(article.getTitle());
        Picasso.get().load(images.get(0)).into((ImageView) findViewById(R.id.image_viewer_image));
    }
}
