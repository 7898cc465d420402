package fei.mergepicfull;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
