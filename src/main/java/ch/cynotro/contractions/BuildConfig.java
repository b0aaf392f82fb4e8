package ch.cynotro.contractions;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
