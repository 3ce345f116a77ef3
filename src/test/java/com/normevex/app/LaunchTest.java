package com.normevex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsStartPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView web = findWeb(a);
        assertEquals("https://webapp.example/?app=1&v=38", shadowOf(web).getLastLoadedUrl());
        System.out.println("APP=" + RuntimeEnvironment.getApplication().getClass());
    }

    static WebView findWeb(MainActivity a) {
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        android.view.ViewGroup root = (android.view.ViewGroup) content.getChildAt(0);
        return (WebView) root.getChildAt(0);
    }
}
