/*
 * Runs the app end to end in one JVM: main hands the nested test class to JUnitCore, whose
 * Robolectric runner builds the Android environment, and Run then drives everything through a
 * Host. Host keeps the activities it started and the web-view URLs already reported. Its step() is
 * the clock: it turns start requests into activities, lets the main looper run and fires page
 * callbacks. Other tests use Host the same way, with useServer, launch and runUntil, then the key,
 * network or JS helpers. PageScripts and MainScreenProcess only act when a test enables them as
 * shadows.
 */
package com.britenia.sunday.driver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.britenia.sunday.App;
import com.britenia.sunday.activities.DummySplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, which stands in for Android: it does only Android's part.
 * It launches DummySplashActivity as the launcher does, starts each activity the app asks for,
 * lets time pass on the main looper, calls the WebView client's page callbacks for each URL the
 * app loads, then prints what shows and writes a screenshot (target/screenshot.png).
 * <p>
 * Run: see README.md. -Dserver=http://127.0.0.1:PORT caches that server as the app's entrance
 * URL (the setting the app's own change-server screen writes).
 */
public final class AppDriver {

    /**
     * Going through JUnitCore lets the Robolectric runner set up Android before start() runs. Each
     * failure's trace is printed, and the exit status is 0 only when everything passed, so a
     * script can check it.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            Host host = new Host();
            // Without -Dserver nothing is cached here, and the app keeps whatever entrance it
            // already has.
            String server = System.getProperty("server");
            if (server != null && !server.isEmpty()) {
                host.useServer(server);
            }
            host.launch();
            // Waits up to 120 s of simulated time, 480 steps of 250 ms, for a page to finish or a
            // dialog to show. Each step also sleeps 100 ms of real time, so the wait is at most 48
            // s of wall time.
            host.runUntil(() -> host.pageFinished() || host.dialog() != null, 120_000);
            if (host.pageFinished()) {
                // the loading cover goes a few seconds after the page finished
                host.runUntil(() -> false, 6_000);
            }
            host.print(System.out);
            // -Dscreenshot overrides the output file; screenshot() creates its parent folders.
            host.screenshot(new File(System.getProperty("screenshot", "target/screenshot.png")));
        }
    }

    /**
     * WebView's shadow that keeps every script the app runs in a page (evaluateJavascript), where
     * Robolectric's keeps only the last. A test that reads what the app tells its page uses it:
     * {@code @Config(shadows = AppDriver.PageScripts.class)}, then {@link Host#scripts(WebView)}.
     */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * Every script in call order, one list per shadowed WebView, read through Host.scripts.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before the base shadow is called, so that shadow still keeps
            // the last script and callback that answerScript reads.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Android names the process after the manifest's android:process of what runs in it; the main
     * screen (RemoteMainActivity) runs in {@code <package>:webview} while the app uses its remote web
     * view. Robolectric runs one process, named here as that one (listed in robolectric.properties).
     */
    @Implements(ActivityManager.class)
    public static class MainScreenProcess extends ShadowActivityManager {
        @Implementation
        @Override
        protected void __constructor__(Context context, Handler handler) {
            // Done in the constructor, so every ActivityManager the app obtains reports the
            // renamed process from its first query; the last entry of the list the base shadow
            // built is the one renamed.
            super.__constructor__(context, handler);
            List<ActivityManager.RunningAppProcessInfo> processes = super.getRunningAppProcesses();
            processes.get(processes.size() - 1).processName = App.getMainBusinessProcess();
        }
    }

    /**
     * Android's side of the app: used by the driver above and by the tests.
     */
    public static class Host {
        public final Application app = RuntimeEnvironment.getApplication();
        /**
         * Every activity started through start(), in start order, kept even after it finishes or
         * is destroyed; top() and webViews() filter them.
         */
        public final List<Activity> activities = new ArrayList<>();
        private final List<String> finishedUrls = new ArrayList<>();
        private int pageErrorCode;
        /**
         * Set by failPages; while it is null, pages load without error.
         */
        private String pageErrorDescription;
        /**
         * Set by hangPages and never cleared.
         */
        private boolean pagesHang;

        /** Android reports 127.0.0.1 as the device's address on the active network. */
        public Host() {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = new LinkProperties();
            properties.addLinkAddress(new LinkAddress("127.0.0.1/8"));
            shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
        }

        /** Caches a server as the app's entrance and mini-app config URL. */
        public void useServer(String server) {
            com.britenia.sunday.helper.CacheHelper.cache("entrance_url", server + "/ott/main");
            com.britenia.sunday.helper.CacheHelper.cache("preload_url",
                    server + "/terminal/miniapp/v2/preload/configs/terminal");
        }

        /** The launcher's intent: MAIN/LAUNCHER, no NEW_TASK flag. */
        public Activity launch() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(app, DummySplashActivity.class);
            // Goes through start(), so the splash activity becomes the first entry of activities.
            return start(intent);
        }

        /**
         * Builds the activity named by the intent's component and runs setup(), which creates,
         * starts, resumes and shows it synchronously, so the activity is resumed when this
         * returns. An intent with no component throws NullPointerException, and an unknown class
         * throws IllegalStateException.
         */
        @SuppressWarnings("unchecked")
        public Activity start(Intent intent) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>)
                        Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(cls, intent).setup();
                Activity activity = controller.get();
                activities.add(activity);
                return activity;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** One step of time: started activities come up, posted work runs, pages finish. */
        public void step(long millis) throws InterruptedException {
            Intent next;
            // Drains every intent that activities asked Android to start since the last step. Only
            // those naming this app's package become real activities; the rest are only logged.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                } else {
                    System.out.println("[driver] outside intent: " + next);
                }
            }
            // A real sleep of at most 100 ms gives background threads time to run, while the
            // looper below jumps the full simulated span; step(250) costs 100 ms of wall time.
            Thread.sleep(Math.min(millis, 100));
            // Runs every task posted to the main looper that is due within millis, advancing the
            // simulated clock by that amount.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            // Page callbacks come after the looper idles, so a loadUrl posted during this step is
            // reported in the same step.
            finishPages();
        }

        /**
         * The system's permission dialog answers the top activity's request: every permission asked
         * is granted or refused.
         */
        public void answerPermissions(boolean grant) {
            Activity top = top();
            // Takes the top activity's next pending start-for-result as the permission request;
            // its intent carries the names asked for.
            ShadowActivity.IntentForResult request = shadowOf(top).getNextStartedActivityForResult();
            String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[names.length];
            // Every name gets the same answer, but only a grant also changes what later permission
            // checks report.
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                shadowOf(app).grantPermissions(names);
            }
            Intent data = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            // The answer is returned as the result of that same intent, with the names and results
            // in the extras the platform reads.
            shadowOf(top).receiveResult(request.intent, Activity.RESULT_OK, data);
        }

        /**
         * The system's broadcasts after the active network changed (set with ShadowConnectivityManager,
         * or by ShadowWifiManager on connect): for Wi-Fi the supplicant state and the network state,
         * then the connectivity change.
         */
        @SuppressWarnings("deprecation")
        public void networkChanged() {
            NetworkInfo info = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // Only for Wi-Fi are the supplicant state and NETWORK_STATE_CHANGED sent. The
            // supplicant state follows isConnected(), so a disconnected Wi-Fi info reports
            // DISCONNECTED.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                shadowOf(wifiInfo).setSupplicantState(info.isConnected()
                        ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
                // Set back on the manager so that later getConnectionInfo() calls see the new
                // supplicant state.
                shadowOf(wifi).setConnectionInfo(wifiInfo);
                app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
            }
            // The connectivity change is always sent last, for Ethernet or with no network as
            // well.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        /**
         * Checks done before each 250 ms step and stops once it holds or maxMillis of simulated
         * time have passed, with no failure on timeout; maxMillis 6_000 with done always false
         * runs 24 steps. Callers check their condition again afterwards.
         */
        public void runUntil(java.util.function.BooleanSupplier done, long maxMillis) throws InterruptedException {
            for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 250) {
                step(250);
            }
        }

        /** Calls onPageStarted/onPageFinished for each URL a WebView of the app was told to load. */
        private void finishPages() {
            for (WebView webView : webViews()) {
                String url = shadowOf(webView).getLastLoadedUrl();
                // Skipped are web views with no load yet, any load while hangPages is set,
                // javascript: URLs, and URLs this web view already reported. Only the last loaded
                // URL is seen, so two loads within one step give callbacks for the second only.
                if (url == null || pagesHang || url.startsWith("javascript:") || finishedUrls.contains(webView.hashCode() + url)) {
                    continue;
                }
                // Marked before the callbacks, so the URL counts as finished for pageFinished()
                // even when the WebView has no client.
                finishedUrls.add(webView.hashCode() + url);
                android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
                if (client != null) {
                    client.onPageStarted(webView, url, null);
                    // With failPages set, the error comes between started and finished, through
                    // the four-argument onReceivedError.
                    if (pageErrorDescription != null) {
                        client.onReceivedError(webView, pageErrorCode, pageErrorDescription, url);
                    }
                    client.onPageFinished(webView, url);
                }
            }
        }

        /**
         * The page's JS calling a method of an object the app added to the WebView
         * (addJavascriptInterface): as on Android, on a thread other than the main one, while
         * the main looper goes on. Answers what the method returned.
         */
        public String callJs(WebView webView, String object, String method, String... args) throws Exception {
            Object target = shadowOf(webView).getJavascriptInterface(object);
            Method found = null;
            // Picks a public method with this name and number of parameters that carries
            // @JavascriptInterface; every argument is passed as a String.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length
                        && m.isAnnotationPresent(JavascriptInterface.class)) {
                    found = m;
                }
            }
            // The page reaches it through the WebView, which checks no Java access.
            found.setAccessible(true);
            Method call = found;
            Object[] result = new Object[1];
            // The call runs on its own thread named JavaBridge, so the method sees a thread other
            // than the main one.
            Thread js = new Thread(() -> {
                try {
                    result[0] = call.invoke(target, (Object[]) args);
                } catch (ReflectiveOperationException e) {
                    result[0] = e;
                }
            }, "JavaBridge");
            js.start();
            // While the call runs, the main looper advances 10 ms per pass, so a method that posts
            // to the main thread and waits for the answer can complete.
            while (js.isAlive()) {
                step(10);
            }
            // Reflection failures are rethrown here on the test thread, including the
            // InvocationTargetException that wraps what the method threw. A void method gives
            // null.
            if (result[0] instanceof Exception) {
                throw (Exception) result[0];
            }
            return (String) result[0];
        }

        /** The scripts the app ran in a page, in order (needs {@link PageScripts}). */
        public List<String> scripts(WebView webView) {
            // Throws ClassCastException unless the PageScripts shadow is active for this test.
            return ((PageScripts) Shadow.extract(webView)).scripts;
        }

        /** A key of the remote control, delivered to the top activity's window. */
        public boolean key(int keyCode, int action, int repeat) {
            // Unlike key(int), this goes to the activity even while a dialog shows, and it sends a
            // single event with the given action and repeat count; the result says whether the
            // event was handled.
            long now = SystemClock.uptimeMillis();
            return top().dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, repeat));
        }

        /** Pages loaded from now on fail as the WebView reports it: started, error, finished. */
        public void failPages(int errorCode, String description) {
            // Stays in force for later loads only; URLs already reported are not replayed.
            pageErrorCode = errorCode;
            pageErrorDescription = description;
        }

        /** Pages loaded from now on never finish (their server does not answer): no page callbacks. */
        public void hangPages() {
            // Skipped URLs are not recorded, so pageFinished() keeps its current value from here
            // on.
            pagesHang = true;
        }

        /** A remote-control key press: down, then up, to the focused window (a showing dialog, else the top activity). */
        public void key(int keyCode) {
            Dialog d = dialog();
            View decor = (d != null ? d.getWindow() : top().getWindow()).getDecorView();
            long now = SystemClock.uptimeMillis();
            // Both events share one timestamp and a repeat count of 0, one short press.
            decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        }

        /** The page's answer to the last script the app ran in a WebView: the script, then its result handed back. */
        public String answerScript(WebView webView, String result) {
            // Only the last script and callback are reachable, so an earlier script has to be
            // answered before the app runs another. Without a callback the result is dropped, but
            // the script is still returned.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
            if (callback != null) {
                callback.onReceiveValue(result);
            }
            return script;
        }

        /**
         * True once the app asked Android to relaunch its launcher activity (an alarm) and ended its
         * process: App.restart() as Android sees it.
         */
        public boolean restarted() {
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Only the next scheduled alarm is checked, so another alarm due earlier hides the
            // restart.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
            return alarm != null && alarm.operation != null
                    && DummySplashActivity.class.getName().equals(
                            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())
                    && ShadowProcess.wasKilled(android.os.Process.myPid());
        }

        /**
         * The Ethernet link comes up (an active network with internet) or goes down (no active
         * network), with the connectivity broadcast.
         */
        public void network(boolean up) {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (up) {
                // Up means a connected Ethernet NetworkInfo, plus capabilities with INTERNET and
                // Ethernet transport on the active network; down clears only the active network
                // info.
                shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
                NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            } else {
                shadowOf(cm).setActiveNetworkInfo(null);
            }
            // Sent in both cases, after the new state is in place, so a receiver that queries
            // ConnectivityManager sees it.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        public boolean pageFinished() {
            // True once any web view got page callbacks for any URL, and it stays true, since
            // finishedUrls is never cleared.
            return !finishedUrls.isEmpty();
        }

        /**
         * Searches the view tree of every activity not yet destroyed, finishing ones included, in
         * start order; dialog windows are not searched.
         */
        public List<WebView> webViews() {
            List<WebView> list = new ArrayList<>();
            for (Activity a : activities) {
                if (!a.isDestroyed()) {
                    collect(a.getWindow().getDecorView(), WebView.class, list);
                }
            }
            return list;
        }

        public Activity top() {
            // Scans from the newest activity; null when none is left, in which case screenshot
            // returns early.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity a = activities.get(i);
                if (!a.isFinishing() && !a.isDestroyed()) {
                    return a;
                }
            }
            return null;
        }

        /** Presses a remote-control key (down, then up) on the top activity, as the system delivers it. */
        public void press(int keyCode, int times) {
            // Each press goes through key(int), so a showing dialog receives it before the
            // activity does.
            for (int i = 0; i < times; i++) {
                key(keyCode);
            }
        }

        public Dialog dialog() {
            // Only the most recently created dialog is checked, so once it is dismissed this gives
            // null even if an older dialog still shows.
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        }

        /**
         * Depth-first, parent before children, in child order; the root itself counts, so a
         * WebView passed as root is returned too.
         */
        public static <T extends View> void collect(View v, Class<T> type, List<T> out) {
            if (type.isInstance(v)) {
                out.add(type.cast(v));
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    collect(g.getChildAt(i), type, out);
                }
            }
        }

        /** The texts a person sees: visible TextViews of the top activity, then of a showing dialog. */
        public List<String> shownTexts() {
            List<String> texts = new ArrayList<>();
            Activity top = top();
            if (top != null) {
                texts(top.getWindow().getDecorView(), texts);
            }
            Dialog d = dialog();
            if (d != null) {
                texts(d.getWindow().getDecorView(), texts);
            }
            return texts;
        }

        /** The user presses the shown view with this text, in the showing dialog or else the top activity. */
        public void click(String text) {
            Dialog d = dialog();
            List<TextView> views = new ArrayList<>();
            collect((d != null ? d.getWindow() : top().getWindow()).getDecorView(), TextView.class, views);
            // The first visible TextView in tree order whose whole text equals the argument is
            // clicked, and a partial match does not count. A Button counts, since it is a
            // TextView.
            for (TextView tv : views) {
                if (tv.isShown() && text.contentEquals(tv.getText())) {
                    tv.performClick();
                    return;
                }
            }
            throw new IllegalStateException("nothing shown reads " + text);
        }

        private static void texts(View root, List<String> out) {
            List<TextView> views = new ArrayList<>();
            collect(root, TextView.class, views);
            for (TextView tv : views) {
                // isShown() needs the view and every ancestor to be visible; empty texts are left
                // out.
                if (tv.isShown() && tv.getText().length() > 0) {
                    out.add(tv.getText().toString());
                }
            }
        }

        public void print(java.io.PrintStream out) {
            out.println("[driver] activities: ");
            for (Activity a : activities) {
                // Finished activities stay in the list, marked as such; for each web view the last
                // loaded URL is printed, null if none.
                out.println("  " + a.getClass().getName() + (a.isFinishing() ? " (finished)" : ""));
            }
            for (WebView w : webViews()) {
                out.println("[driver] web view loaded: " + shadowOf(w).getLastLoadedUrl());
            }
            out.println("[driver] shown texts: " + shownTexts());
        }

        public void screenshot(File file) throws Exception {
            Activity top = top();
            if (top == null) {
                return;
            }
            Dialog d = dialog();
            View root = (d != null ? d.getWindow() : top.getWindow()).getDecorView();
            View base = top.getWindow().getDecorView();
            // Sized by the activity's decor view, at least 1×1, so a window that was never laid
            // out still gives a bitmap.
            int w = Math.max(base.getWidth(), 1), h = Math.max(base.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            base.draw(canvas);
            // A dialog is drawn centred over the activity: a 600×400 dialog on a 1920×1080 screen
            // is shifted by 660 and 340.
            if (root != base) {
                canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
                root.draw(canvas);
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("[driver] screenshot: " + file.getAbsolutePath());
        }
    }
}
