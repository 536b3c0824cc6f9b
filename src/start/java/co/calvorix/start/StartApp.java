/*
 * Runs the app in Robolectric against a local ShopServer and reports its first screen. It starts
 * the server on the port taken from the helpclient URL and writes a session and shop settings into
 * the same preferences file GueUtils reads. It then launches whichever activity the manifest marks
 * as launcher and lets the main looper run. Finally it prints the visible text views and spinners
 * as an indented tree, the latest toast, and a PNG of the window.
 */
package co.calvorix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import shopserver.ShopServer;

/**
 * The phone's part: starts the shop server's replacement, stores what the sign-in and shop-settings
 * screens would have stored, launches the manifest's launcher activity and prints what it shows.
 * Run with: mvn -B -ntp -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app posts to helpclient, so the server listens on that URL's port.
        ShopServer.start(Uri.parse(context.getString(co.calvorix.R.string.helpclient)).getPort());
        // The file name and keys must match GueUtils.PREFS and its getters, and the id_user system
        // property can override the signed-in user, which defaults to 1. commit writes
        // synchronously, so the values exist before the launch.
        context.getSharedPreferences("calvorix", Context.MODE_PRIVATE).edit()
                .putString("id_user", System.getProperty("id_user", "1"))
                .putBoolean("status_saldo", true).putString("nama_saldo", "Saldo").putInt("dropship", 1)
                .putString("pengaturan_lanjutan", "{\"metode_pembayaran\":{\"saldo\":true,\"rekening\":true,\"cod\":true},\"kode_unik\":true}")
                .putBoolean("libur", false).commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(context, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // 80 rounds of 25 ms give OkHttp replies about two seconds to arrive and queue their
        // callbacks on the main looper.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + info.activityInfo.name + (activity.isFinishing() ? " (closed)" : ""));
        print(root, "");
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The picture is skipped when the window was never laid out to a size.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: target/start-screen.png");
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = null;
        if (view instanceof TextView) {
            line = view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"";
            if (view instanceof CompoundButton) line += ((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]";
            if (!view.isEnabled()) line += " [disabled]";
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            line = "Spinner [item " + (spinner.getSelectedItemPosition() + 1) + " of " + spinner.getCount() + " selected]";
        }
        if (line != null) {
            // Only ids in the app's own resource package, whose top byte is 0x7f, get their entry
            // name looked up; other views print without one.
            String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println(indent + id + line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are indented one step only under a printed line, so layout containers
                // add no depth.
                print(((ViewGroup) view).getChildAt(i), line != null ? indent + "  " : indent);
            }
        }
    }
}
