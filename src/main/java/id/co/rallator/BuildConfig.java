package id.co.rallator;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
