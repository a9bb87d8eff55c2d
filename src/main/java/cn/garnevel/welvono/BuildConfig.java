package cn.garnevel.welvono;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
