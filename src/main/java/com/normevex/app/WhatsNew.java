/*
 * Shows a one-time dialog listing changes when the stored seen code is lower than the code built
 * into this method. It stores the new code and name first, and on a fresh install it stops there.
 * Otherwise a background thread downloads a JSON changelog and collects up to MAX_ITEMS lines from
 * entries newer than what was seen. The dialog is built on the UI thread only if the activity is
 * still alive.
 */
package com.normevex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * إشعار «الجديد في PLUTO LAB» يظهر مرّة لكل نُسخة جديدة، يقرأ بنود «ماذا جديد» من
 * changelog.json ويرسمها في حوار أصلي عبر Java.
 */
final class WhatsNew {
  private static final String TAG = "PlutoWhatsNew";
  private static final String PREFS = "normevex";
  private static final String KEY_CODE = "seen_version_code";
  private static final String KEY_NAME = "seen_version_name";
  /**
   * A cap on the total lines shown, counted across all newer entries together.
   */
  private static final int MAX_ITEMS = 8;

  private WhatsNew() { }

  static void maybeShow(Activity activity) {
    // Compared against the stored code and written back below; the dialog appears only when this
    // value goes up.
    int code = 38;
    SharedPreferences sp = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    int seen = sp.getInt(KEY_CODE, 0);
    if (code <= seen) return;
    String seenName = sp.getString(KEY_NAME, "");
    // سجّل النسخة الحالية فوراً حتى لا يتكرّر الإشعار ولو فشلت الشبكة؛
    // أوّل تثبيت (seen==0) لا يُعرض فيه شيء.
    sp.edit().putInt(KEY_CODE, code).putString(KEY_NAME, "1.33.3").apply();
    if (seen == 0) return; // أوّل تثبيت: لا إشعار

    // Network access is kept off the UI thread; the thread name only labels it.
    new Thread(() -> {
      List<String> items = fetch(seen, seenName);
      if (items.isEmpty()) return;
      activity.runOnUiThread(() -> {
        // The activity may finish while the download runs, and showing a Dialog on it then would
        // fail.
        if (!activity.isFinishing() && !activity.isDestroyed()) show(activity, items);
      });
    }, "pluto-whatsnew").start();
  }

  /** يجلب changelog.json ويجمع بنود كل إصدار أحدث من آخر نُسخة شوهدت. يُرجع ما جُمع عند أي خطأ. */
  private static List<String> fetch(int seenCode, String seenName) {
    List<String> out = new ArrayList<>();
    HttpURLConnection con = null;
    try {
      // replaceAll strips one trailing slash before the path is added. The t parameter, built from
      // the clock, makes every request URL different.
      String url = "https://changelog-host.example/".replaceAll("/$", "") + "/changelog.json?t=" + System.currentTimeMillis();
      con = (HttpURLConnection) new URL(url).openConnection();
      con.setConnectTimeout(8000);
      con.setReadTimeout(8000);
      con.setRequestProperty("Accept", "application/json");
      // Any status other than 200 yields an empty list, so no dialog is shown.
      if (con.getResponseCode() != 200) return out;
      StringBuilder sb = new StringBuilder();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
        String line; while ((line = r.readLine()) != null) sb.append(line);
      }
      JSONObject root = new JSONObject(sb.toString());
      JSONArray updates = root.optJSONArray("updates");
      if (updates == null) return out;
      // Entries are taken in array order until the cap is hit. For example, two newer entries with
      // 5 lines each give all 5 of the first and 3 of the second.
      for (int i = 0; i < updates.length() && out.size() < MAX_ITEMS; i++) {
        JSONObject u = updates.optJSONObject(i);
        if (u == null) continue;
        int ver = u.optInt("versionCode", -1);
        // أحدث لو رقمه أكبر (عند وجود versionCode) أو لو اسم الإصدار أكبر (عند غياب versionCode).
        boolean newer = ver > 0 ? ver > seenCode : parseVersion(u.optString("version", "")) > parseVersion(seenName);
        if (!newer) continue;
        JSONArray it = u.optJSONArray("items");
        if (it == null) continue;
        for (int j = 0; j < it.length() && out.size() < MAX_ITEMS; j++) {
          // Blank or non-string entries trim to empty and are skipped.
          String s = it.optString(j, "").trim();
          if (!s.isEmpty()) out.add(s);
        }
      }
    } catch (Exception e) {
      Log.i(TAG, "changelog unavailable: " + e);
    } finally {
      if (con != null) con.disconnect();
    }
    return out;
  }

  /**
   * Packs major.minor.patch into one comparable int and treats anything missing or unreadable as
   * 0.
   */
  private static int parseVersion(String v) {
    if (v == null) return 0;
    String[] parts = v.trim().split("\\.");
    int major = 0, minor = 0, patch = 0;
    // Non-digits are stripped first, so "v2" reads as 2. An empty part makes parseInt throw, and
    // the value stays 0.
    try { if (parts.length > 0) major = Integer.parseInt(parts[0].replaceAll("[^0-9]", "")); } catch (Exception e) { }
    try { if (parts.length > 1) minor = Integer.parseInt(parts[1].replaceAll("[^0-9]", "")); } catch (Exception e) { }
    try { if (parts.length > 2) patch = Integer.parseInt(parts[2].replaceAll("[^0-9]", "")); } catch (Exception e) { }
    // For example, "1.33.3" gives (1×1000+33)×1000+3 = 1033003.
    return (major * 1000 + minor) * 1000 + patch;
  }

  private static void show(Activity act, List<String> items) {
    // Sizes below are in dp times density; at density 2.0, 20 dp of padding becomes 40 px.
    float d = act.getResources().getDisplayMetrics().density;

    LinearLayout col = new LinearLayout(act);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding((int) (20 * d), (int) (20 * d), (int) (20 * d), (int) (16 * d));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xFF0B0F0C);
    bg.setCornerRadius(20 * d);
    bg.setStroke((int) (2 * d), 0xFF58E666);
    // A rounded dark panel with a 2 dp green border forms the dialog's visible background.
    col.setBackground(bg);

    TextView head = new TextView(act);
    head.setText("الجديد في PLUTO LAB");
    head.setTextColor(0xFF58E666);
    head.setTextSize(18);
    head.setTypeface(Typeface.DEFAULT_BOLD);
    col.addView(head);

    TextView sub = new TextView(act);
    sub.setText("آخر تحديث 1.33.3");
    sub.setTextColor(0xFF9AA79E);
    sub.setTextSize(12);
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sp.topMargin = (int) (4 * d);
    col.addView(sub, sp);

    // Each line is numbered from 1 with arabic().
    for (int i = 0; i < items.size(); i++) {
      TextView t = new TextView(act);
      t.setText(arabic(i + 1) + ". " + items.get(i));
      t.setTextColor(0xFFE8F5EA);
      t.setTextSize(15);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.topMargin = (int) (10 * d);
      col.addView(t, lp);
    }

    TextView ok = new TextView(act);
    ok.setText("تمام");
    ok.setTextColor(0xFF0B1F12);
    ok.setTextSize(15);
    ok.setGravity(Gravity.CENTER);
    GradientDrawable okbg = new GradientDrawable();
    okbg.setColor(0xFF58E666);
    okbg.setCornerRadius(48 * d);
    ok.setBackground(okbg);
    ok.setPadding(0, (int) (12 * d), 0, (int) (12 * d));
    LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    olp.topMargin = (int) (18 * d);
    col.addView(ok, olp);

    // The ScrollView keeps a long list reachable on short screens.
    ScrollView scroll = new ScrollView(act);
    scroll.addView(col);

    Dialog dialog = new Dialog(act);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(scroll);
    Window w = dialog.getWindow();
    // A transparent window background lets the panel's rounded corners show.
    if (w != null) w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    ok.setOnClickListener(v -> dialog.dismiss());
    // The dialog closes from the button or from a touch outside it.
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
    if (w != null) {
      // 88% of the screen width, cut down to an int: 1080 px gives 950 px.
      int width = (int) (act.getResources().getDisplayMetrics().widthPixels * 0.88);
      w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Replaces each decimal digit of n with the character at that index in digits; for example, 12
   * maps to the characters at index 1 and index 2.
   */
  private static String arabic(int n) {
    StringBuilder sb = new StringBuilder();
    String digits = "٠١٢٣٤٥٦٧٨٩";
    for (char c : Integer.toString(n).toCharArray()) sb.append(digits.charAt(c - '0'));
    return sb.toString();
  }
}
