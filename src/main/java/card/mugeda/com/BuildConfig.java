package card.mugeda.com;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
