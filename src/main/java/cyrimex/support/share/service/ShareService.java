/*
 * Sends sharing actions and queries to the server and keeps a local record, per account, of shared
 * package names. Each network method builds an ApiReq inside a worker submitted to TaskExecutor.
 * It reports unauthorized on an HTTP unauthorized status; otherwise it builds a result from the
 * ApiResponse when its code is SUCCESS. The database methods run on the calling thread, open a new
 * DBService each time, and do nothing when no account is signed in. Network failures are logged
 * and passed to the callback, while database failures are only logged.
 */
package cyrimex.support.share.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import cyrimex.core.constant.Constants;
import cyrimex.core.constant.ResponseCode;
import cyrimex.core.constant.Url;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.callback.RequestCallback;
import cyrimex.core.exception.UnauthorizedException;
import cyrimex.core.listener.ProgressListener;
import cyrimex.core.service.DBService;
import cyrimex.core.service.MainApplication;
import cyrimex.core.service.TaskExecutor;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.user.dto.Account;
import cyrimex.util.ApiReq;
import cyrimex.util.ApiResponse;
import cyrimex.util.ImageUtil;
import cyrimex.util.Logger;
import cyrimex.util.PhoneHelper;
import cyrimex.util.Status;
import cyrimex.util.StringUtil;

public class ShareService {

    /**
     * Reads the device wallpaper on the caller's thread, then the worker converts it to a bitmap,
     * uploads it as PNG and posts the returned path with the bitmap's width and height. Success is
     * reported only when the upload gives a non-empty path and the server answers SUCCESS. An
     * empty path or any other server code ends in onResponse with false and no exception.
     */
    public static void shareCurrentWallpaper(final ProgressListener progressListener, final RequestCallback<Object> listener) {
        final Drawable drawable = PhoneHelper.getWallpaper(MainApplication.getContext());
        final Runnable worker = new Runnable() {

            @Override
            public void run() {
                Bitmap img = ImageUtil.of(drawable);
                try {
                    // Upload progress is reported to progressListener, and an empty or null path
                    // skips the share request entirely.
                    String path = ImageUtil.uploadPng(img, progressListener);
                    if (!StringUtil.isEmpty(path)) {
                        ApiReq req = new ApiReq();
                        req.addData("path", path);
                        req.addData("width", img.getWidth());
                        req.addData("height", img.getHeight());
                        Status status = req.doPost(Url.API_SHARE_WALLPAPER);
                        Logger.info("share_upload_wallpaper code: " + status.code());
                        // The HTTP status is checked before the body is parsed, so an unauthorized
                        // reply reaches unauthorized rather than the failure report.
                        if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
                            listener.unauthorized(null);
                            return;
                        }
                        ApiResponse resp = ApiResponse.obtain(status);
                        // A null ApiResponse, like any code other than SUCCESS, falls through to
                        // the failure report below.
                        if (resp != null && resp.code() == ResponseCode.SUCCESS) {
                            listener.onResponse(null, true, null);
                            return;
                        }
                    }
                    listener.onResponse(null, false, null);
                } catch (UnauthorizedException e) {
                    // An UnauthorizedException thrown anywhere in the upload or request is routed
                    // to unauthorized, not reported as a failed share.
                    listener.unauthorized(null);
                } catch (Exception e) {
                    // Any other exception is logged and reported as a failed share that carries
                    // the exception.
                    Logger.error(e.getMessage(), e);
                    listener.onResponse(null, false, e);
                }
            }

        };
        // The method returns once the worker is submitted, and every callback call happens inside
        // the worker's run.
        TaskExecutor.submit(worker);
    }

    /**
     * Asks the server to record a share of the given package. In every success or failure outcome,
     * packageName comes back as the first onResponse argument, while unauthorized gets null.
     */
    public static void shareApp(final String packageName, final RequestCallback<String> listener) {
        final Runnable worker = new Runnable() {

            @Override
            public void run() {
                ApiReq req = new ApiReq();
                req.addData("packageName", packageName);
                try {
                    Status status = req.doPost(Url.API_SHARE_APP);
                    if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
                        listener.unauthorized(null);
                        return;
                    }
                    ApiResponse resp = ApiResponse.obtain(status);
                    if (resp != null && resp.code() == ResponseCode.SUCCESS) {
                        listener.onResponse(packageName, true, null);
                        return;
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage(), e);
                    listener.onResponse(packageName, false, e);
                    return;
                }
                // Reached when the server replied but ApiResponse.obtain gave null or a code other
                // than SUCCESS.
                listener.onResponse(packageName, false, null);
            }

        };
        TaskExecutor.submit(worker);
    }

    /**
     * Fetches one page of shared apps, sending offset and size as paging parameters and the sharer
     * as a filter when it is given. A reply whose code is not SUCCESS still ends in onReceive with
     * an empty list, and only exceptions reach onException.
     */
    public static void listSharedApp(final Long sharer, final int offset, final int size,
            final FetchCallback<Object, List<SharedApp>> listener) {
        final Runnable worker = new Runnable() {

            @Override
            public void run() {
                ApiReq req = new ApiReq();
                // When sharer is null the parameter is left out entirely rather than sent as an
                // empty value.
                if (sharer != null) {
                    req.addData("sharer", sharer);
                }
                req.addData("offset", offset);
                req.addData("size", size);
                List<SharedApp> list = new ArrayList<SharedApp>();
                try {
                    Status status = req.doGet(Url.API_SHARED_APPS);
                    if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
                        listener.unauthorized(null);
                        return;
                    }
                    ApiResponse resp = ApiResponse.obtain(status);
                    if (resp != null && resp.code() == ResponseCode.SUCCESS) {
                        JSONArray result = resp.list();
                        // If getJSONObject throws for any element, the whole call goes to
                        // onException, and items already added are not delivered.
                        for (int i = 0; i < result.length(); i++) {
                            list.add(SharedApp.fromJSON(result.getJSONObject(i)));
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage(), e);
                    listener.onException(null, e);
                    return;
                }
                listener.onReceive(null, list);
            }

        };
        TaskExecutor.submit(worker);
    }

    /**
     * Uses the same paging and null-sharer handling as listSharedApp. Each element goes through
     * SharedWallpaper.fromJSON, which logs bad keys and still returns a partly filled item, so a
     * malformed entry stays in the page instead of failing it.
     */
    public static void listSharedWallpaper(final Long sharer, final int offset, final int size,
            final FetchCallback<Object, List<SharedWallpaper>> listener) {
        final Runnable worker = new Runnable() {

            @Override
            public void run() {
                ApiReq req = new ApiReq();
                if (sharer != null) {
                    req.addData("sharer", sharer);
                }
                req.addData("offset", offset);
                req.addData("size", size);
                List<SharedWallpaper> list = new ArrayList<SharedWallpaper>();
                try {
                    Status status = req.doGet(Url.API_SHARED_WALLPAPERS);
                    if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
                        listener.unauthorized(null);
                        return;
                    }
                    ApiResponse resp = ApiResponse.obtain(status);
                    if (resp != null && resp.code() == ResponseCode.SUCCESS) {
                        JSONArray result = resp.list();
                        for (int i = 0; i < result.length(); i++) {
                            list.add(SharedWallpaper.fromJSON(result.getJSONObject(i)));
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage(), e);
                    listener.onException(null, e);
                    return;
                }
                listener.onReceive(null, list);
            }

        };
        TaskExecutor.submit(worker);
    }

    /**
     * Looks up one shared wallpaper by sharer and id. onReceive gets null when ApiResponse.obtain
     * gives null or the code is not SUCCESS, so callers must handle a null result.
     */
    public static void getSharedWallpaper(final Long sharer, final long id, final FetchCallback<Object, SharedWallpaper> listener) {
        final Runnable worker = new Runnable() {

            @Override
            public void run() {
                ApiReq req = new ApiReq();
                req.addData("sharer", sharer);
                req.addData("id", id);
                SharedWallpaper wallpaper = null;
                try {
                    Status status = req.doGet(Url.API_SHARED_WALLPAPER);
                    if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
                        listener.unauthorized(null);
                        return;
                    }
                    ApiResponse resp = ApiResponse.obtain(status);
                    if (resp != null && resp.code() == ResponseCode.SUCCESS) {
                        // resp.data() is parsed as the wallpaper object, and any missing keys in
                        // it give a partly filled instance rather than an exception.
                        wallpaper = SharedWallpaper.fromJSON(resp.data());
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage(), e);
                    listener.onException(null, e);
                    return;
                }
                listener.onReceive(null, wallpaper);
            }

        };
        TaskExecutor.submit(worker);

    }

    /**
     * Writes a userId and package row into shared_app for the signed-in account on the calling
     * thread. Without an account nothing is written, and failures are only logged.
     */
    public static void addSharedApp(String packageName) {
        Account account = MainApplication.getAccount();
        if (account != null) {
            DBService dbHelper = new DBService();
            try {
                dbHelper.open();
                ContentValues values = new ContentValues();
                values.put("userId", account.id);
                values.put("package", packageName);
                dbHelper.replace("shared_app", null, values);
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                // close runs in finally, so it runs whether open and replace succeed or throw.
                dbHelper.close();
            }
        }
    }

    /**
     * Batch form of addSharedApp: it opens the database once and writes one row per package. An
     * exception ends the loop at that package and is only logged, so later packages are not
     * written.
     */
    public static void addSharedApp(List<String> pkgs) {
        Account account = MainApplication.getAccount();
        if (account != null) {
            DBService dbHelper = new DBService();
            try {
                dbHelper.open();
                for (String packageName : pkgs) {
                    ContentValues values = new ContentValues();
                    values.put("userId", account.id);
                    values.put("package", packageName);
                    dbHelper.replace("shared_app", null, values);
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                dbHelper.close();
            }
        }
    }

    public static void removeSharedApp(String packageName) {
        Account account = MainApplication.getAccount();
        if (account != null) {
            DBService dbHelper = new DBService();
            try {
                dbHelper.open();
                // Selection arguments are bound as strings, so the numeric account id is converted
                // before it is passed. Only the row matching both this account and this package is
                // targeted.
                dbHelper.delete("shared_app", "userId=? and package=?", new String[]{String.valueOf(account.id), packageName});
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * Adds every package name the signed-in account has recorded into the caller's set. Because it
     * is a Set, names already present collapse, and when no account is signed in the set is left
     * unchanged.
     */
    public static void getSharedApps(Set<String> container) {
        Account account = MainApplication.getAccount();
        if (account != null) {
            DBService dbHelper = new DBService();
            try {
                dbHelper.open();
                Cursor c = dbHelper.query("select package from shared_app where userId=" + account.id, null);
                try {
                    while (c.moveToNext()) {
                        container.add(DBService.getString(c, "package"));
                    }
                } finally {
                    // The cursor is closed in its own finally, so it is released before the outer
                    // finally closes the database, even if reading a row throws.
                    c.close();
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                dbHelper.close();
            }
        }
    }

}
