package cyrimex.core.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import cn.cyrimex.R;
import cyrimex.util.HttpUtil;
import cyrimex.util.ImageLoadTask;
import cyrimex.util.ImageUtil;
import cyrimex.util.Logger;
import cyrimex.util.PhoneHelper;
import cyrimex.util.Status;
import cyrimex.util.StringUtil;

/**
 * Loads images into ImageViews off the UI thread and keeps the decoded bitmaps in a small memory
 * cache. Each view is tagged (R.id.tag_ImageLoader) with what it should show; a result that
 * arrives after the view was given another image is dropped. May be called from any thread.
 */
public class ImageLoader {

    private static ImageLoader instance = new ImageLoader();

    /**
     * Capacity is in KB, one eighth of the heap limit. For example, a 64 MB heap gives 8192 KB.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // This uses the same unit as the capacity. A 100x100 ARGB_8888 bitmap is 400 bytes per
            // row times 100 rows, which counts as 39 KB. Bitmaps under 1 KB count as 0.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
    };

    /**
     * Applies finished tasks on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ImageLoadTask task = (ImageLoadTask) msg.obj;
            ImageView view = (ImageView) task.view;
            // The result is dropped when the view was marked again after this task began, as with
            // a recycled list row now showing another item.
            if (!task.tag.equals(view.getTag(R.id.tag_ImageLoader))) {
                return;
            }
            if (task.type == ImageLoadTask.TYPE_LOAD_RES) {
                view.setImageResource(task.resId);
            } else if (task.type == ImageLoadTask.TYPE_LOAD_DRAWABLE) {
                view.setImageDrawable(task.drawable);
            }
        }
    };

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * url is an http(s) URL or a local file path; null or empty leaves the view as it is.
     */
    public void loadImage(String url, ImageView view) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        // The mark is posted before any result. Both go through the same main-thread handler, so
        // the tag is already set when the result is checked.
        mark(view, url);
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            // Even a cache hit goes through the handler, because the caller may be on any thread.
            show(view, url, bitmap);
        } else {
            fetch(url, view);
        }
    }

    public void loadImage(Integer resId, ImageView view) {
        if (resId == null) {
            return;
        }
        mark(view, resId);
        // The resource id is both the tag and the image, matching the mark above.
        handler.obtainMessage(0, ImageLoadTask.loadResTask(view, resId, resId)).sendToTarget();
    }

    public void loadAppIcon(final String packageName, final ImageView view) {
        if (StringUtil.isEmpty(packageName)) {
            return;
        }
        mark(view, packageName);
        // The prefix keeps icon keys apart from url and path keys in the shared cache. The view's
        // tag is still the bare package name.
        final String key = "package:" + packageName;
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            show(view, packageName, bitmap);
            return;
        }
        TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Drawable icon = PhoneHelper.getAppIcon(MainApplication.getContext(), packageName);
                // If there is no icon, the view keeps what it shows.
                if (icon != null) {
                    Bitmap bitmap = ImageUtil.of(icon);
                    cache.put(key, bitmap);
                    show(view, packageName, bitmap);
                }
            }
        });
    }

    /**
     * Loads path again without looking in the cache, for a file that changed under the same path.
     */
    public void reloadImage(String path, ImageView view) {
        if (StringUtil.isEmpty(path)) {
            return;
        }
        mark(view, path);
        // The fresh bitmap replaces the cached one under the same key.
        fetch(path, view);
    }

    private void fetch(final String url, final ImageView view) {
        TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Only http and https go over the network. Anything else is decoded as a local
                    // file path.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        Status status = HttpUtil.get(url, null);
                        if (status.code() == Status.SUCCESS) {
                            byte[] data = status.response();
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        } else {
                            Logger.error("load image " + url + " failed, status code: " + status.code());
                        }
                    } else {
                        bitmap = ImageUtil.decodeBitmap(url);
                    }
                } catch (Exception e) {
                    // Failures are only logged, and the view keeps its current image.
                    Logger.error(e.getMessage(), e);
                }
                if (bitmap != null) {
                    cache.put(url, bitmap);
                    show(view, url, bitmap);
                }
            }
        });
    }

    /**
     * Tags the view on the main thread, in order with the tasks posted after it.
     */
    private void mark(final ImageView view, final Object tag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setTag(R.id.tag_ImageLoader, tag);
            }
        });
    }

    private void show(ImageView view, Object tag, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        handler.obtainMessage(0, ImageLoadTask.loadDrawableTask(view, tag, drawable)).sendToTarget();
    }
}
