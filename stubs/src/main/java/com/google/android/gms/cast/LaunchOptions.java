// Stand-in for Google Play services' LaunchOptions (play-services-cast, not served on Maven
// Central).
package com.google.android.gms.cast;

public class LaunchOptions {
    private boolean relaunchIfRunning;
    private String language;

    public static final class Builder {
        public LaunchOptions build() {
            // Always default options; the library's builder also takes settings such as
            // relaunch-if-running.
            return new LaunchOptions();
        }
    }

    public void setRelaunchIfRunning(boolean relaunchIfRunning) {
        this.relaunchIfRunning = relaunchIfRunning;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String toString() {
        return "LaunchOptions{relaunchIfRunning=" + relaunchIfRunning + ", language=" + language + "}";
    }
}
