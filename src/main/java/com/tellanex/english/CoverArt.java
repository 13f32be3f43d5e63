/*
 * Loads, caches and generates article cover images, or, when built with kind 1, keeps per-article
 * translation state, using the same fields with different types. For covers, bind tags an
 * ImageView with the article's key, shows a cached bitmap or a Placeholder, and queues a
 * CoverArtLoadTask on the single cover worker. That task decodes the cover file, or asks request
 * to generate one when no file exists. request writes the generated image, bumps imageRevision and
 * rebinds the views queued in pending. In kind 1, forget clears a key from the maps, the set and
 * the preferences.
 */
package com.tellanex.english;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AtomicFile;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads article cover images from local files and caches the resulting Bitmaps.
 * Built with kind 1, the same fields instead hold article translation state
 * kept in the "article_translations" preferences.
 */
public final class CoverArt {

    public final LumaApp app;
    /**
     * Kind 0: the single cover worker executor; kind 1: a ConcurrentHashMap keyed by article key.
     */
    public final Object disk;
    /**
     * Kind 0: the CoverArtCache of decoded bitmaps; kind 1: a concurrent key set.
     */
    public final Object memory;
    /**
     * Article key to the views waiting on a cover generation; a key is present only while its
     * generation runs.
     */
    public final HashMap<String, List<WeakReference<ImageView>>> pending;
    /**
     * Kind 0: an AtomicLong bumped after each cover file is written; kind 1: an AtomicInteger
     * bumped by forget.
     */
    public final Number imageRevision;
    /**
     * Kind 0: the article_covers directory; kind 1: the article_translations SharedPreferences.
     */
    public final Object dir;

    public CoverArt(LumaApp app, int kind) {
        switch (kind) {
            case 1: {
                disk = new ConcurrentHashMap<>();
                memory = ConcurrentHashMap.newKeySet();
                pending = new HashMap<>();
                imageRevision = new AtomicInteger();
                this.app = app;
                dir = app.getSharedPreferences("article_translations", Context.MODE_PRIVATE);
                return;
            }
            default: {
                disk = Executors.newSingleThreadExecutor();
                // The budget is in bytes because CoverArtCache counts allocation bytes: with a 256
                // MiB heap, 256/8 = 32 MiB, capped at 16L << 20 = 16 MiB.
                memory = new CoverArtCache((int) Math.min(16L << 20, Runtime.getRuntime().maxMemory() / 8));
                imageRevision = new AtomicLong();
                pending = new HashMap<>();
                this.app = app;
                File covers = new File(app.getFilesDir(), "article_covers");
                dir = covers;
                covers.mkdirs();
                return;
            }
        }
    }

    /**
     * Hashes kind, title and body joined by newlines, so any edit to the title or body yields a
     * new key and a new file name; checked failures from the hash become IllegalStateException.
     */
    public static String key(Article article, String kind) {
        try {
            return Playlist.hash(kind + "\n" + article.title + "\n" + article.body);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public void bind(MainActivity activity, Article article, ImageView target) {
        String key = key(article, "echo-cover-2-cartoon");
        target.setTag(key);
        // The pixel size from activity.dp(96) is part of the memory key, so a bitmap sampled for
        // one size is not reused for another.
        String memoryKey = key + "@" + activity.dp(96);
        Bitmap cached = ((CoverArtCache) memory).get(memoryKey);
        if (cached != null) target.setImageBitmap(cached);
        else target.setImageDrawable(new Placeholder());
        WeakReference<ImageView> reference = new WeakReference<>(target);
        // While a generation for this key runs, the view joins its queue so it is rebound when the
        // file appears; the identity check keeps repeated binds from adding duplicates.
        List<WeakReference<ImageView>> queue = pending.get(key);
        if (queue != null) {
            boolean found = false;
            for (WeakReference<ImageView> queued : queue) if (queued.get() == target) { found = true; break; }
            if (!found) queue.add(new WeakReference<>(target));
        }
        // A cache hit needs no disk work; misses run on the single worker, one decode at a time in
        // submission order.
        if (cached != null) return;
        ((ExecutorService) disk).execute(new CoverArtLoadTask(this, article, activity, memoryKey, reference, key));
    }

    /** A cover view of the article, its corners rounded for a view of size dp. */
    public ImageView view(MainActivity activity, Article article, int size) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(activity.shape(0xffe8f8f3, size / 5));
        // Clipping to the rounded background outline rounds the image corners with radius size /
        // 5.
        view.setClipToOutline(true);
        bind(activity, article, view);
        return view;
    }

    /**
     * Generates the cover of an article that has no cover file, once per key at a time, on the
     * cover worker. Views bound meanwhile wait in the key's queue and are bound again when the file
     * is written. Without a login, or when generation fails, the placeholder stays.
     */
    void request(MainActivity activity, Article article, WeakReference<ImageView> view) {
        String key = key(article, "echo-cover-2-cartoon");
        // At most one generation per key runs at a time, and none without a login.
        if (pending.containsKey(key) || !app.auth.loggedIn()) return;
        List<WeakReference<ImageView>> queue = new ArrayList<>();
        queue.add(view);
        pending.put(key, queue);
        app.emit();
        ((ExecutorService) disk).execute(() -> {
            boolean written = false;
            try {
                byte[] image = app.cloud.generateCover(article);
                // AtomicFile writes to a temporary file and replaces the cover only in
                // finishWrite, so a decode never reads a half-written jpg; failWrite discards the
                // temporary file.
                AtomicFile file = new AtomicFile(new File((File) dir, key + ".jpg"));
                FileOutputStream output = file.startWrite();
                try {
                    output.write(image);
                    file.finishWrite(output);
                } catch (IOException error) {
                    file.failWrite(output);
                    throw error;
                }
                ((AtomicLong) imageRevision).incrementAndGet();
                written = true;
            } catch (Exception ignored) {
            }
            // Any exception, network or file, leaves written false, so the placeholder stays.
            boolean done = written;
            app.main.post(() -> {
                // The key is removed first, so a later bind can request the cover again, even
                // after a failure.
                pending.remove(key);
                app.emit();
                if (done) for (WeakReference<ImageView> queued : queue) {
                    ImageView target = queued.get();
                    // Only views still tagged with this key are rebound; views reused for another
                    // article are skipped.
                    if (target != null && key.equals(target.getTag())) bind(activity, article, target);
                }
            });
        });
    }

    /**
     * Drops every kind-1 record of the key, including its pending. and error. preference entries,
     * then bumps the revision.
     */
    public synchronized void forget(String key) {
        pending.remove(key);
        ((ConcurrentHashMap<?, ?>) disk).remove(key);
        ((ConcurrentHashMap.KeySetView<?, ?>) memory).remove(key);
        ((SharedPreferences) dir).edit()
                .remove("pending." + key).remove("error." + key).apply();
        ((AtomicInteger) imageRevision).incrementAndGet();
        app.emit();
    }

    /**
     * Scene built from a gradient, a sun, two hills and a page with three lines, all sized as
     * fractions of the bounds.
     */
    public static final class Placeholder extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width(), height = bounds.height();
            // The gradient is rebuilt on each draw because it spans the current bounds.
            paint.setShader(new LinearGradient(0, 0, width, height, new int[] { 0xffd9eee6, 0xfff9efdb }, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
            paint.setColor(0xfff9d99a);
            canvas.drawCircle(width * .72f, height * .28f, width * .15f, paint);
            paint.setColor(0xffb0d3c5);
            canvas.drawOval(-width * .4f, height * .5f, width * 1.2f, height * 1.6f, paint);
            paint.setColor(0xff7bafa0);
            canvas.drawOval(width * .15f, height * .65f, width * 1.8f, height * 1.7f, paint);
            paint.setColor(0xfff8fbf4);
            canvas.drawRoundRect(width * .24f, height * .35f, width * .58f, height * .78f, 3, 3, paint);
            paint.setColor(0xffbdd7ca);
            paint.setStrokeWidth(2);
            for (int i = 0; i < 3; i++) canvas.drawLine(width * .29f, height * (.45f + i * .08f), width * .51f, height * (.45f + i * .08f), paint);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        /**
         * Reported as opaque because the gradient rectangle fills the whole bounds; alpha and
         * color filters are ignored.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
