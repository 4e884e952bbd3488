/*
 * A process-wide singleton around Universal Image Loader that turns media objects or URL strings
 * into image URIs, then shows them in views or loads them without a view. init must be called
 * before getInstance, which otherwise throws. Every public call funnels into one of three private
 * methods: displayFile for GroupMedia items, displayUrl for plain URIs with a view, and loadUrl
 * for URIs with no view, which also saves the finished bitmap to the gallery. Each view's
 * ViewAwareHolder is kept in the view's tag, so cancelDisplay can later find and cancel its task.
 */
package com.alrivel.doweing.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.MediaFile;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageLoaderManager {

    /**
     * Its setImage methods do nothing, so the library never draws into the view itself. The
     * completion callbacks in this class either set the bitmap on an ImageView or hand it to the
     * caller's listener. Wrapping the view still lets the library track the task for that view and
     * cancel it.
     */
    private class ViewAwareHolder extends ViewAware {

        ViewAwareHolder(View view) {
            super(view);
        }

        @Override
        protected void setImageBitmapInto(Bitmap bitmap, View view) {

        }

        @Override
        protected void setImageDrawableInto(Drawable drawableToDraw, View view) {

        }
    }

    private static final String TAG = "d";

    /**
     * Created once by init and never replaced afterwards.
     */
    private static ImageLoaderManager instance;

    private ImageLoader loader;

    /**
     * Configures the shared library loader with this class's settings and keeps a reference to it
     * for all later calls.
     */
    private ImageLoaderManager(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = buildImageLoaderConfig(context);
        imageLoader.init(config);
        loader = imageLoader;
    }

    private ImageLoaderConfiguration buildImageLoaderConfig(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        // Four worker threads take queued tasks in arrival order. A 50 MB LRU cache (50 * 1024 *
        // 1024 bytes) holds bitmaps in memory, disk cache files are named by the MD5 of the URI,
        // and only one decoded size per URI is kept in memory.
        builder.threadPoolSize(4);
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        // These defaults, which include disk caching, apply whenever a display call passes null
        // options. That is the case for every URI that is not a local file or content URI.
        builder.defaultDisplayImageOptions(buildDisplayOptions(true));
        builder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(50 * 1024 * 1024));
        builder.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        builder.denyCacheImageMultipleSizesInMemory();

        return builder.build();
    }

    /**
     * cacheOnDisk is false only for file and content URIs, which are already on the device; every
     * other option is the same in both cases. One placeholder serves for loading, an empty URI and
     * failure. RGB_565 stores two bytes per pixel with no alpha channel, so transparent images
     * lose their transparency.
     */
    private DisplayImageOptions buildDisplayOptions(boolean cacheOnDisk) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.default_image_background);
        builder.showImageForEmptyUri(R.drawable.default_image_background);
        builder.showImageOnFail(R.drawable.default_image_background);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(cacheOnDisk);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);

        return builder.build();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The application
     * context is kept instead of the caller's, so the singleton does not hold on to an activity.
     * Calls after the first do nothing.
     */
    public static void init(Context context) {
        synchronized (ImageLoaderManager.class) {
            if(instance == null) instance = new ImageLoaderManager(context.getApplicationContext());
        }
    }

    /**
     * View-level callbacks for URI loads. loadUrl always passes null as the view.
     */
    public interface ImageLoadingListener<T extends View> {
        void onLoadingStarted(String uri , T view);
        void onLoadingComplete(String uri, T view, Bitmap bitmap);
        void onLoadingCancelled(String uri, T view);
        void onLoadingFailed(String uri, T view);
    }

    /**
     * Callbacks that receive the original media item, plus whether its remote URL was used instead
     * of a local file.
     */
    public interface LoadingListener<T1 extends GroupMedia, T2 extends View> {
        void onLoadingStarted(T1 item, T2 view, boolean isRemote);
        void onLoadingComplete(T1 item, T2 view, Bitmap bitmap, boolean isRemote);
        void onLoadingCancelled(T1 item, T2 view, boolean isRemote);
        void onLoadingFailed(T1 item, T2 view, boolean isRemote);
    }

    public interface SimpleProgressListener<T extends View> {
        void onProgress(String uri, T view, int current, int total);
    }

    public interface ProgressListener<T1 extends GroupMedia, T2 extends View> {
        void onProgress(T1 item, T2 view, int current, int total, boolean isRemote);
    }

    /**
     * Returns true only when onLoadingComplete ran before displayImage returned, as on a
     * memory-cache hit. An asynchronous load that succeeds later still returns false. A null view
     * throws IllegalArgumentException.
     */
    private <T1 extends GroupMedia, T2 extends View> boolean displayFile(T1 mediaFile,
                                                                         T2 view,
                                                                         ImageSize size,
                                                                         LoadingListener<T1, T2> loadingListener,
                                                                         ProgressListener<T1, T2> progressListener) {
        ThreadChecker.check();
        if(view == null) throw new IllegalArgumentException("view == null");

        String path = null;
        boolean isRemoteUrl = false;
        // Order of choice: a null item leaves the URI null, and it is passed to the library as is.
        // An existing local file wins over the remote URL. A missing file with no remote URL fails
        // immediately.
        if(mediaFile == null) {
            // No media: the path stays null
        } else if(!mediaFile.getLocalFile().exists()){
            if(mediaFile.getRemoteUrl() == null) {
                // Cannot load this mediaFile
                if(loadingListener!= null) loadingListener.onLoadingFailed(mediaFile, view, false);
                // The failure is reported with isRemote false, and the library is never called, so
                // no started callback occurs.
                return false;
            }
            path = mediaFile.getRemoteUrl();
            isRemoteUrl = true;
        } else {
            path = "file://" + mediaFile.getLocalFile().getAbsolutePath();
        }

        // Create or get the ViewAware holder stored on the view
        ViewAwareHolder imageAware = (ViewAwareHolder)view.getTag(R.id.image_holder);
        // The holder is created once per view and reused, which is how cancelDisplay later finds
        // it. The cast assumes nothing else stores a different type under R.id.image_holder.
        if(imageAware == null) {
            imageAware = new ViewAwareHolder(view);
            view.setTag(R.id.image_holder, imageAware);
        }

        // Create DisplayImageOptions for local files only
        DisplayImageOptions options = null;
        // Local file and content URIs get options that skip the disk cache. Any other URI,
        // including null, gets null options, so the configured defaults apply.
        if(path != null && (path.startsWith("file:/") || path.startsWith("content:/"))) {
            options = buildDisplayOptions(false);
        }

        final T1 item = mediaFile;
        final T2 iv = view;
        final boolean remote = isRemoteUrl;
        // A one-element array is used because the anonymous listener can capture only effectively
        // final locals, yet it must record that completion happened.
        final boolean[] loaded = new boolean[]{false};
        // The progress adapter is built only when a progress listener is given; otherwise the
        // library receives null for it.
        loader.displayImage(path, imageAware, options, size, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ThreadChecker.check();
                if(loadingListener != null) loadingListener.onLoadingStarted(item, iv, remote);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ThreadChecker.check();
                loaded[0] = true;
                // Without a caller listener, the bitmap is set only on an ImageView, because the
                // holder never draws. For any other view type nothing is shown and a warning is
                // logged.
                if(loadingListener != null) {
                    loadingListener.onLoadingComplete(item, iv, loadedImage, remote);
                } else if(view instanceof ImageView) {
                    ((ImageView)view).setImageBitmap(loadedImage);
                } else {
                    Log.w(TAG, iv.getClass().getName() + "is not instanceof ImageView, please set LoadingListener and handle it by yourself.");
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ThreadChecker.check();
                if(loadingListener != null) loadingListener.onLoadingFailed(item, iv, remote);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ThreadChecker.check();
                if(loadingListener != null) loadingListener.onLoadingCancelled(item, iv, remote);
            }
        }, progressListener == null ? null : new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                ThreadChecker.check();
                progressListener.onProgress(item, iv, current, total, remote);
            }
        });

        return loaded[0];
    }

    /**
     * Follows the same flow as displayFile but for a URI string, passing that string back to the
     * listeners. The same return rule applies: true only if completion ran synchronously.
     */
    private <T extends View> boolean displayUrl(String uri,
                                                T view,
                                                ImageSize size,
                                                ImageLoadingListener<T> listener,
                                                SimpleProgressListener<T> progressListener) {

        ThreadChecker.check();
        if(view == null) throw new IllegalArgumentException("view == null");

        // Create or get the ViewAware holder stored on the view
        ViewAwareHolder imageAware = (ViewAwareHolder)view.getTag(R.id.image_holder);
        if(imageAware == null) {
            imageAware = new ViewAwareHolder(view);
            view.setTag(R.id.image_holder, imageAware);
        }

        // Create DisplayImageOptions for local files only
        DisplayImageOptions options = null;
        if(uri != null && (uri.startsWith("file:/") || uri.startsWith("content:/"))) {
            options = buildDisplayOptions(false);
        }

        final T iv = view;
        final String path = uri;
        final boolean[] loaded = new boolean[]{false};

        loader.displayImage(uri, imageAware, options, size, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ThreadChecker.check();
                if(listener != null) listener.onLoadingStarted(path, iv);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ThreadChecker.check();
                loaded[0] = true;
                if(listener != null) {
                    listener.onLoadingComplete(path, iv, loadedImage);
                } else if(view instanceof ImageView) {
                    ((ImageView)view).setImageBitmap(loadedImage);
                } else {
                    Log.w(TAG, iv.getClass().getName() + "is not instanceof ImageView, please set LoadingListener and handle it by yourself.");
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ThreadChecker.check();
                if(listener != null) listener.onLoadingFailed(path, iv);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ThreadChecker.check();
                if(listener != null) listener.onLoadingCancelled(path, iv);
            }
        }, progressListener == null ? null : new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                ThreadChecker.check();
                progressListener.onProgress(path, iv, current, total);
            }
        });

        return loaded[0];
    }

    /**
     * Loads a URI with no view, so listeners always receive null as the view. No holder is
     * created, so cancelDisplay cannot cancel this load.
     */
    private <T extends View> boolean loadUrl(String uri,
                                             ImageSize size,
                                             ImageLoadingListener<T> listener,
                                             SimpleProgressListener<T> progressListener) {

        ThreadChecker.check();

        // Create DisplayImageOptions for local files only
        DisplayImageOptions options = null;
        if(uri != null && (uri.startsWith("file:/") || uri.startsWith("content:/"))) {
            options = buildDisplayOptions(false);
        }

        final String path = uri;
        final boolean[] loaded = new boolean[]{false};

        loader.loadImage(uri, size, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ThreadChecker.check();
                if(listener != null) listener.onLoadingStarted(path, null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ThreadChecker.check();
                loaded[0] = true;
                // With a listener, the bitmap is written to the gallery first and then handed on.
                // Without a listener, no gallery save happens.
                if(listener != null) {
                    saveBitmap(loadedImage);
                    listener.onLoadingComplete(path, null, loadedImage);
                } else if(view instanceof ImageView) {
                    ((ImageView)view).setImageBitmap(loadedImage);
                } else {
                    Log.w(TAG, (view == null ? "null" : view.getClass().getName()) + "is not instanceof ImageView, please set LoadingListener and handle it by yourself.");
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ThreadChecker.check();
                if(listener != null) listener.onLoadingFailed(path, null);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ThreadChecker.check();
                if(listener != null) listener.onLoadingCancelled(path, null);
            }
        }, progressListener == null ? null : new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                ThreadChecker.check();
                progressListener.onProgress(path, null, current, total);
            }
        });

        return loaded[0];
    }

    /**
     * Requires MainActivity.instance to be set, both here and in createOutputUri. Writes a
     * full-quality JPEG and returns its URI. Write errors are only logged, so a URI can be
     * returned for an image that was not fully written.
     */
    private Uri saveBitmap(Bitmap bitmap) {
        // 創建URI
        Uri outputUri = createOutputUri();
        if (outputUri == null) {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            return null;
        }

        // try-with-resources closes the stream even when compress throws.
        try (OutputStream outputStream = MainActivity.instance.getContentResolver().openOutputStream(outputUri)) {
            // 將Bitmap寫入OutputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
        return outputUri;
    }

    private Uri createOutputUri() {
        // The timestamp has second resolution, so two saves in the same second share it.
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String fileName = timeStamp + ".jpg";

        // From Android Q the image is inserted into MediaStore under DCIM/<app name>, and insert
        // may return null. Before Q a file path is used, a numeric suffix is added while a file
        // with that name exists, and null is returned if mkdirs fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            String path = "DCIM/" + MainActivity.instance.getString(R.string.app_name);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, path);
            Uri resultUri = MainActivity.instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return resultUri;
        } else {
            File dcimDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), MainActivity.instance.getString(R.string.app_name));
            File photoFile = new File(dcimDir, fileName);
            int suffix = 1;
            // Example: if <timestamp>.jpg exists, <timestamp>_1.jpg is tried, then
            // <timestamp>_2.jpg, until an unused name is found.
            while (photoFile.exists()) {
                photoFile = new File(dcimDir, timeStamp + "_" + suffix++ + ".jpg");
            }

            // The directory is created only after the name is chosen. A missing directory holds no
            // files, so the loop above ends immediately in that case.
            if (!dcimDir.exists() && !dcimDir.mkdirs()) return null;
            return Uri.fromFile(photoFile);
        }
    }

    /**
     * An unsynchronized read that relies on init having finished earlier.
     */
    public static ImageLoaderManager getInstance() {
        if(instance == null) {
            throw new RuntimeException("please called ImgLoaderMgr.init(Context) first");
        }
        return instance;
    }

    /**
     * Exposes the underlying loader for library calls this class does not wrap.
     */
    public ImageLoader getImageLoader() {
        return loader;
    }

    /**
     * For a view never displayed through this class there is no holder, and the call does nothing.
     */
    public void cancelDisplay(View view) {
        ThreadChecker.check();

        if(view == null) throw new IllegalArgumentException("view == null");

        ViewAwareHolder imageAware = (ViewAwareHolder)view.getTag(R.id.image_holder);
        if(imageAware != null) loader.cancelDisplayTask(imageAware);
    }

    /**
     * No size and no listeners, so the bitmap goes straight into the view only if it is an
     * ImageView.
     */
    public <T extends View> boolean displayItem(MediaFile mediaFile, T view) {
        return displayFile(mediaFile, view, null, null, null);
    }

    public <T1 extends MediaFile, T extends View> boolean displayItemWithListener(T1 mediaFile,
                                                            T view,
                                                            LoadingListener<T1, T> listener,
                                                            ProgressListener<T1, T> progressListener) {
        return displayFile(mediaFile, view, null, listener, progressListener);
    }

    /**
     * Loads the picture at url through the Certificate for that url, so the listeners receive
     * that certificate. A null url is handled as a null media file.
     */
    public <T extends View> boolean load(String url,
                                         T view,
                                         LoadingListener<Certificate, T> listener,
                                         ProgressListener<Certificate, T> progressListener) {
        // Passes a null size, unlike the GroupMedia overload of displayObjectWithListener.
        return displayFile(url != null ? Certificate.fromUrl(url) : null, view, null, listener, progressListener);
    }

    public <T extends View> boolean displayImage(String url,
                                                 T view,
                                                 LoadingListener<Certificate, T> listener,
                                                 ProgressListener<Certificate, T> progressListener) {
        // displayImage, the String overload of displayObjectWithListener and the LoadingListener
        // overload of displayImageUrlWithListener all delegate to load unchanged.
        return load(url, view, listener, progressListener);
    }

    public <T extends View> boolean displayObjectWithListener(String url,
                                                              T view,
                                                              LoadingListener<Certificate, T> listener,
                                                              ProgressListener<Certificate, T> progressListener) {
        return load(url, view, listener, progressListener);
    }

    /**
     * This overload and the ImageLoadingListener one below both match a call with two null
     * literals for the listeners, so such a call needs a cast to compile.
     */
    public <T extends View> boolean displayImageUrlWithListener(String url,
                                                                T view,
                                                                LoadingListener<Certificate, T> listener,
                                                                ProgressListener<Certificate, T> progressListener) {
        return load(url, view, listener, progressListener);
    }

    public <T1 extends GroupMedia, T2 extends View> boolean displayObject(T1 mediaObject,
                                                                          T2 view) {
        // A GroupMedia argument resolves to the overload below, not to the String one.
        return displayObjectWithListener(mediaObject, view, null, null);
    }

    public <T1 extends GroupMedia, T2 extends View> boolean displayObjectWithListener(T1 mediaObject,
                                                                                      T2 view,
                                                                                      LoadingListener<T1, T2> listener,
                                                                                      ProgressListener<T1, T2> progressListener) {
        // Asks the library for a 200 by 200 target size instead of leaving the size to it.
        return displayFile(mediaObject, view, new ImageSize(200, 200), listener, progressListener);
    }

    public <T extends View> boolean displayImageUrl(String uri, T view) {
        // Goes through displayImageUrlWithSize, so plain URL displays are also requested at 200 by
        // 200.
        return displayImageUrlWithSize(uri, view, null, null);
    }

    public <T extends View> boolean displayImageUrlWithListener(String uri,
                                                                T view,
                                                                ImageLoadingListener<T> listener,
                                                                SimpleProgressListener<T> progressListener) {
        // Passes a null size, unlike displayImageUrlWithSize.
        return displayUrl(uri, view, null, listener, progressListener);
    }

    public <T extends View> boolean loadImageUrl(String uri,
                                                 ImageLoadingListener<T> listener,
                                                 SimpleProgressListener<T> progressListener) {
        // Every successful load through here that has a listener also saves the image to the
        // gallery.
        return loadUrl(uri, null, listener, progressListener);
    }

    public <T extends View> boolean displayImageUrlWithSize(String uri,
                                                            T view,
                                                            ImageLoadingListener<T> listener,
                                                            SimpleProgressListener<T> progressListener) {
        return displayUrl(uri, view, new ImageSize(200, 200), listener, progressListener);
    }
}
