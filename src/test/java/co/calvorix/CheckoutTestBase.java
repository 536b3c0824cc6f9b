package co.calvorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Starts the shop server's replacement, signs a seeded user in and drives screens until their requests came back. */
@RunWith(RobolectricTestRunner.class)
public abstract class CheckoutTestBase {
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShopServer.start(Uri.parse(context.getString(R.string.helpclient)).getPort());
        ShopServer.reset();
    }

    /** What the sign-in and shop-settings screens would have stored. */
    protected void signIn(String id_user) {
        context.getSharedPreferences(GueUtils.PREFS, Context.MODE_PRIVATE).edit()
                .putString("id_user", id_user).putBoolean("status_saldo", true).putString("nama_saldo", "Saldo")
                .putInt("dropship", 1).putBoolean("libur", false).commit();
    }

    protected void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(GueUtils.PREFS, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the background requests have answered and nothing is left to do. */
    protected static void settle() {
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        settle();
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
}
