package im.delight.android.webview;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
