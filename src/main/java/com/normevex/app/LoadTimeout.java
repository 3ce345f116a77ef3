/*
 * The target of MainActivity's 25 s load watchdog. armLoadTimeout posts it on the WebView and
 * cancelLoadTimeout removes it; when it runs, the activity decides whether the page never finished.
 */
package com.normevex.app;

/**
 * Tells the activity that its load watchdog ran out.
 */
final class LoadTimeout implements Runnable {

    private final MainActivity activity;

    LoadTimeout(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onLoadTimeout();
    }
}
