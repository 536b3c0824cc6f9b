/*
 * A JUnit base for the checkout screens' Robolectric tests. Before each test it starts a local
 * HTTP server on the port of the app's configured server URL and resets its tables, and tests sign
 * a seeded user in through shared preferences. Screens are opened and driven through helpers that
 * end in settle(), so requests started by a click have answered before any assertion runs. Table
 * helpers read the server's JSON data directly, so tests can both check what an order wrote and
 * change stock or balances between steps.
 */
package co.calvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import shopserver.ShopServer;

/** Starts the shop server's replacement, signs a seeded user in and drives screens until their requests came back. */
@RunWith(RobolectricTestRunner.class)
public abstract class CheckoutTestBase {
    /**
     * Set in startServer before any test body runs; signIn and setting write preferences through
     * it.
     */
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // The port comes from the R.string.helpclient URL so that the app's own requests reach
        // this local server. reset runs after start on every test, so tables that earlier tests
        // edited through data() begin again from the seed.
        context = RuntimeEnvironment.getApplication();
        ShopServer.start(Uri.parse(context.getString(R.string.helpclient)).getPort());
        ShopServer.reset();
    }

    /** The shop server stops answering, as when the network drops; the next test starts it again. */
    protected static void serverDown() {
        ((HttpServer) ReflectionHelpers.getStaticField(ShopServer.class, "server")).stop(0);
        // Clearing the field after stop(0) leaves it pointing at no server, rather than at one
        // that can no longer answer.
        ReflectionHelpers.setStaticField(ShopServer.class, "server", null);
    }

    /** What the sign-in and shop-settings screens would have stored. */
    protected void signIn(String id_user) {
        // commit rather than apply writes synchronously, so the values are stored before the
        // activity's onCreate reads them.
        context.getSharedPreferences(GueUtils.PREFS, Context.MODE_PRIVATE).edit()
                .putString("id_user", id_user).putBoolean("status_saldo", true).putString("nama_saldo", "Saldo")
                .putInt("dropship", 1).putBoolean("libur", false).commit();
    }

    /**
     * Only Boolean and String values are handled; any other type fails the String cast with a
     * ClassCastException.
     */
    protected void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(GueUtils.PREFS, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /**
     * setup() takes the activity through create, start and resume; settle then lets the requests
     * made during start-up answer.
     */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the background requests have answered and nothing is left to do. */
    protected static void settle() {
        // Counts consecutive rounds in which the looper was idle and no background work ran; four
        // in a row end the loop.
        int quiet = 0;
        // At most 200 rounds of 25 ms sleep, about five seconds, so a request that never answers
        // ends the wait instead of hanging the test.
        for (int i = 0; i < 200 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Background work counts as finished only when the AsyncTask pool has no active task
            // and the static OkHttp client's dispatcher has no running call.
            boolean tasksDone = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                    && ((OkHttpClient) ReflectionHelpers.getStaticField(OkhttpRequester.class, "client")).dispatcher().runningCallsCount() == 0;
            // Any busy round resets the count to zero. For example idle, idle, busy, then four
            // idle rounds ends after seven rounds.
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && tasksDone ? quiet + 1 : 0;
        }
        // Runs whatever a callback posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        // performClick runs the listener synchronously; settle then waits for any request it
        // launched.
        activity.findViewById(id).performClick();
        settle();
    }

    protected static void select(Spinner spinner, int position) {
        // setSelection fires the spinner's listener through the looper, which settle drains.
        spinner.setSelection(position);
        settle();
    }

    /** Presses the pay button and finds the wait closed and that message shown. */
    protected static void payAndSee(Activity checkout, String pesan) {
        // The wait dialog is taken to be the latest dialog shown; if no dialog was ever shown,
        // getLatestDialog returns null and the check throws.
        click(checkout, R.id.konfirmasi_belanja);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(pesan, toast());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** The row of the server's table whose key holds that value, or null. */
    protected static JSONObject row(String table, String key, String value) throws JSONException {
        // A linear scan that returns the first match; a row without the key makes getString throw
        // JSONException.
        JSONArray rows = ShopServer.data().getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
        }
        return null;
    }

    protected static JSONObject origin(String id_origin) throws JSONException {
        return ShopServer.data().getJSONObject("origin").getJSONObject(id_origin);
    }

    protected static JSONObject user(String id_user) throws JSONException {
        return row("users", "id_user", id_user);
    }

    protected static JSONArray orders() throws JSONException {
        return ShopServer.data().getJSONArray("pesanan");
    }

    /** The texts of the cart rows' product names, in the order shown. */
    protected static String rows(Activity activity) {
        // Only children laid out by the RecyclerView are visited, so rows scrolled out of view
        // would be missing from the string.
        RecyclerView rv = activity.findViewById(R.id.rv_confirm);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Names are joined by ", ", e.g. two rows give "Kemeja Batik, Sepatu Kanvas".
            names.append(i > 0 ? ", " : "").append(((TextView) rv.getChildAt(i).findViewById(R.id.judul_chat)).getText());
        }
        return names.toString();
    }

    protected static Dialog applyVoucher(Activity activity, int switchId, String kode) {
        ((Switch) activity.findViewById(switchId)).setChecked(true);
        // Turning the switch on opens the voucher dialog; the dialog shown last is then taken to
        // be that dialog.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The code is typed into the dialog's decor view, because the field is not in the
        // activity's layout.
        type(dialog.getWindow().getDecorView(), R.id.isi_voucher, kode);
        dialog.findViewById(R.id.cek_voucher).performClick();
        settle();
        return dialog;
    }

    /** Gives DeliveryMapActivity, started with that intent, a place as the user would. */
    protected static DeliveryMapActivity fillDeliveryPlace(Intent intent, String lat) {
        // No settle is run here; the caller delivers the result and settles itself.
        DeliveryMapActivity map = Robolectric.buildActivity(DeliveryMapActivity.class, intent).setup().get();
        View root = map.getWindow().getDecorView();
        type(root, R.id.nama_lokasi, "Jl. Pemuda 1");
        type(root, R.id.no_hp_delivery, "0812999");
        type(root, R.id.lat_member, lat);
        // Only the latitude varies between tests; the name, phone and longitude are fixed.
        type(root, R.id.lng_member, "112.7521");
        map.findViewById(R.id.simpan_delivery).performClick();
        return map;
    }

    /** Picks the delivery place the checkout asked for and hands the result back to it. */
    protected static void pickDeliveryPlace(Activity checkout, String lat) {
        // The checkout must have started the map for a result with request code 47; the assertion
        // fails if a different request was made.
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(47, started.requestCode);
        DeliveryMapActivity map = fillDeliveryPlace(started.intent, lat);
        // Hands the map's result code and data to the checkout's onActivityResult, as if the map
        // had finished.
        shadowOf(checkout).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        settle();
    }
}
