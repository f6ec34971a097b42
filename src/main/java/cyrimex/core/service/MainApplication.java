/*
 * Application subclass that saves its application context in a static field during onCreate.
 * Static helpers then use that context to return channel metadata, the version code, the SDK level
 * and string resources, and they also hold a shared current account. The channel and version code
 * are read from the package manager on first request and cached. Every helper that uses the
 * context needs onCreate to have run first, because otherwise ctx is still null.
 */
package cyrimex.core.service;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cyrimex.support.user.dto.Account;

public class MainApplication extends Application {

    private static Context ctx;

    /**
     * Stays null until setAccount is called; it is held only in memory.
     */
    private static Account account = null;

    /**
     * A value of -1 means not yet loaded; if the lookup fails it stays -1, and the next call tries
     * again.
     */
    private static int versionCode = -1;

    private static String channel = null;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = getApplicationContext();
    }

    public static String getChannel() {
        if (channel == null) {
            PackageManager pm = ctx.getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                // A missing channel key yields null, so the lookup is repeated on the next call.
                channel = appInfo.metaData.getString("channel");
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return channel;
    }

    public static int getVersionCode() {
        if (versionCode == -1) {
            PackageManager manager = ctx.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionCode;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void setAccount(Account newAccount) {
        account = newAccount;
    }

    public static Account getAccount() {
        return account;
    }

    public static Context getContext() {
        return ctx;
    }

    public static String obtainString(int resId) {
        return ctx.getString(resId);
    }
}
