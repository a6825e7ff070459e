/*
 * Collects image urls for a uri and pages through them, with a counter for the current page.
 * onCreate first looks for the item the uri names and takes its images. Only if no item is found
 * and the uri names none does it gather the images of every item in the uri's subcategory, in item
 * order. An empty collection ends in the content-missing handling instead of a layout. imagesOf is
 * also used by ImageViewerActivity.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.content.navigation.ContentFallbackHandler;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages through a gallery item's images, or through the images of every item of a subcategory
 * when the uri names no item.
 */
public class GalleryActivity extends CrossSubscribableActivity {
    private static final String EXTRA_URI = GalleryActivity.class.getName() + ".EXTRA_URI";

    public static Intent newIntent(Context context, MlnUri uri) {
        return new Intent(context, GalleryActivity.class).putExtra(EXTRA_URI, uri);
    }

    /** A gallery's images; an item without any shows its lead image. */
    static List<String> imagesOf(Article item) {
        // A non-empty images list is returned as is, so the lead image is not added to it.
        if (!item.getImages().isEmpty()) {
            return item.getImages();
        }
        return item.getImageUrl() == null
                ? Collections.<String>emptyList()
                : Collections.singletonList(item.getImageUrl());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An expiring screen is redone after loading, so it builds no UI now.
        if (isFinishing() || isExpiring()) {
            return;
        }
        final MlnUri uri = (MlnUri) getIntent().getSerializableExtra(EXTRA_URI);
        String title = null;
        final List<String> images = new ArrayList<>();
        final Article article = ContentFallbackHandler.findArticle(uri);
        if (article != null) {
            title = article.getTitle();
            images.addAll(imagesOf(article));
        } else if (uri != null && uri.getArticleFilter() == null) {
            final Subcategory subcategory = ContentFallbackHandler.findSubcategory(uri);
            if (subcategory != null) {
                title = subcategory.getName();
                for (Article item : subcategory.getItems()) {
                    // Example: three items, one with two images, one with none but a lead image,
                    // and one with nothing at all, give three pages.
                    images.addAll(imagesOf(item));
                }
            }
        }
        if (images.isEmpty()) {
            ContentFallbackHandler.onContentMissing(this);
            return;
        }

        setContentView(R.layout.activity_gallery);
        setTitle(title);
        ((TextView) findViewById(R.id.gallery_title)).setText(title);
        final TextView counter = findViewById(R.id.gallery_counter);
        final ViewPager pager = findViewById(R.id.gallery_pager);
        pager.setAdapter(new ImagePagerAdapter(images));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions are 0-based, so the first page reads as 1 of the total.
                counter.setText(getString(R.string.gallery_counter, position + 1, images.size()));
            }
        });
        // The listener fires on page changes, so the counter for the first page is set here.
        counter.setText(getString(R.string.gallery_counter, 1, images.size()));
    }

    private static final class ImagePagerAdapter extends PagerAdapter {
        private final List<String> images;

        ImagePagerAdapter(List<String> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is a new ImageView that Picasso fills once the image loads.
            final ImageView image = new ImageView(container.getContext());
            container.addView(image);
            Picasso.get().load(images.get(position)).into(image);
            // The view itself is the page's key object, which is why isViewFromObject compares by
            // identity and destroyItem removes it directly.
            return image;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
