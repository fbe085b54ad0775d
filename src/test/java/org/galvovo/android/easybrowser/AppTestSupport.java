package org.galvovo.android.easybrowser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.galvovo.stub.ServiceStandIn;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Starts the service stand-in once per JVM and points the app at it, and waits for the app's
 * background work the way its main looper would see it.
 */
public abstract class AppTestSupport {

    @BeforeClass
    public static void startStandIn() throws Exception {
        ServiceStandIn.start();
    }

    protected static EasyBrowserApp app() {
        return EasyBrowserApp.get();
    }

    protected static void login() {
        app().updateAuthentication("demo", "secret");
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Boolean ok;
                try {
                    ok = condition.call();
                } catch (RuntimeException e) {
                    ok = false;
                }
                if (Boolean.TRUE.equals(ok))
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The title of an AppCompat alert dialog. */
    protected static String dialogTitle(Dialog d) {
        TextView t = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /** The paid version, as the unlocker package installed on the device makes it. */
    protected static void installUnlocker() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = SearchActivity.FULL_PACKAGE;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = SearchActivity.FULL_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            fail("expected " + type.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Every text shown under the view, joined by newlines. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** A context menu item for the given row, as a long press on a list gives it. */
    protected static android.view.MenuItem contextItem(int id, int position) {
        android.widget.AdapterView.AdapterContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
        return (android.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(AppTestSupport.class.getClassLoader(),
                new Class<?>[]{android.view.MenuItem.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getItemId": return id;
                        case "getMenuInfo": return info;
                        case "getGroupId": case "getOrder": return 0;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /** Picks an item of the activity's current action mode, as a tap on it would. */
    protected static void clickActionModeItem(android.support.v7.app.AppCompatActivity a, int id) throws Exception {
        Object bar = a.getSupportActionBar();
        java.lang.reflect.Field f = bar.getClass().getDeclaredField("mActionMode");
        f.setAccessible(true);
        android.support.v7.view.ActionMode mode = (android.support.v7.view.ActionMode) f.get(bar);
        android.support.v7.view.menu.MenuBuilder menu = (android.support.v7.view.menu.MenuBuilder) mode.getMenu();
        ((android.support.v7.view.menu.MenuBuilder.Callback) mode).onMenuItemSelected(menu, menu.findItem(id));
    }

    /** Search results for the query, shown as the results screen shows the app's last search. */
    protected static SearchResultsActivity results(String query) throws Exception {
        login();
        AppInstance.searchData = app().getEasynewsClient().search(query, "1");
        AppInstance.currentSearchQuery = AppInstance.searchData.getString("search_url");
        SearchResultsActivity r = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        waitFor("rows", () -> ((android.widget.ListView) r.findViewById(android.R.id.list)).getChildCount() > 0);
        return r;
    }

    /** Ticks the row's checkbox. */
    protected static void check(android.widget.ListView rows, int position) {
        rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(R.id.checkbox).performClick();
    }

    /** The first text field under the view. */
    protected static android.widget.EditText findEditText(View v) {
        if (v instanceof android.widget.EditText)
            return (android.widget.EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    /** The bytes the stand-in serves at the url, fetched with the app's credentials. */
    protected static byte[] standIn(String url) throws Exception {
        try (java.io.InputStream in = EasynewsClient.prepareRequest(new org.galvovo.android.easybrowser.net.RequestBuilder(url)).getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits until every task started before it has handed back its result on the UI thread. */
    protected static void finishEarlierTasks() {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.set(true);
            }
        }.execute();
        waitFor("earlier tasks", done::get);
    }
}
