/*
 * Shows the photos passed in the intent as a swipeable pager with a position counter. starter puts
 * the list in the intent as a Serializable extra, and onCreate reads it back and builds a
 * PagerAdapter whose pages are plain ImageViews. loadInto decodes each page's bitmap on its own
 * background thread and then sets it on the UI thread. The page-change listener keeps the counter
 * in step with the pager.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.photos.Photo;

/**
 * Pages through photos, starting with the first of the list. Each page shows the photo's small
 * image: a local file, or loaded from its url.
 */
public class LvgSlideshowActivity extends LvgToolbarActivity {

    private static final String TAG = LvgSlideshowActivity.class.getSimpleName();
    private static final String EXTRA_PHOTOS = "PHOTOS";

    public static void starter(AppCompatActivity activity, ArrayList<Photo> photos) {
        // The list travels as a Serializable extra, which is why an ArrayList is asked for rather
        // than a List.
        activity.startActivity(new Intent(activity, LvgSlideshowActivity.class).putExtra(EXTRA_PHOTOS, photos));
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_slideshow_activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.slideshow_title);

        List<Photo> photos = (List<Photo>) getIntent().getSerializableExtra(EXTRA_PHOTOS);
        TextView counter = findViewById(R.id.slideshow_counter);
        ViewPager pager = findViewById(R.id.slideshow_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key object is the ImageView that instantiateItem returns, so a view
                // belongs to a page exactly when it is that object.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(LvgSlideshowActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The view is added before its image loads, so the page stays empty until the
                // background thread sets the bitmap.
                container.addView(image);
                // Only the small image of each photo's view content is loaded; a url starting with
                // "http" is fetched, and anything else is read as a file path.
                loadInto(image, photos.get(position).getContent().getView().getSmall().getUrl());
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // This undoes the addView in instantiateItem; pages beyond the pager's offscreen
                // limit are dropped and rebuilt later, and each rebuild starts a new load.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so the second page of five shows 2 and 5.
                counter.setText(getString(R.string.slideshow_counter, position + 1, photos.size()));
            }
        });
        // The pager starts on page 0 without firing onPageSelected, so the first counter is set by
        // hand: 1 of the size, or 0 of 0 for an empty list.
        counter.setText(getString(R.string.slideshow_counter, photos.isEmpty() ? 0 : 1, photos.size()));
    }

    private void loadInto(ImageView image, String url) {
        // Decoding runs off the UI thread because opening a URL on Android's main thread throws
        // NetworkOnMainThreadException.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                if (url.startsWith("http")) {
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(url);
                }
            } catch (Exception e) {
                // Any failure, including a malformed url or an unreadable file, is only logged and
                // the bitmap stays null; decodeStream and decodeFile also return null for data
                // they cannot decode.
                Log.e(TAG, "can't load " + url + ": " + e.getMessage());
            }
            // The lambda below cannot capture bitmap, which is reassigned above, so it gets this
            // effectively final copy; a null bitmap clears the image.
            Bitmap loaded = bitmap;
            runOnUiThread(() -> image.setImageBitmap(loaded));
        }).start();
    }
}
