package cn.cyrimex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
