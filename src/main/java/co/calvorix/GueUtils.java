/*
 * Reads the session and shop settings from one private SharedPreferences file named by PREFS, and
 * each getter returns a fixed default when its key was never stored. The other helpers format
 * rupiah amounts, price a cart row with wholesale tiers and round a weight to kilograms. They also
 * hold a single shared progress dialog and check a server reply's status, showing its message on
 * failure.
 */
package co.calvorix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import es.dmoral.toasty.Toasty;

/**
 * The signed-in session and the shop's settings, as the sign-in and settings screens store them
 * in SharedPreferences, and the helpers the checkout screens share.
 */
public class GueUtils {
    public static final String PREFS = "calvorix";
    /**
     * Only one dialog is tracked at a time, and showing another first dismisses the previous one.
     */
    private static ProgressDialog progressDialog;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getLibur(Context context) {
        return prefs(context).getBoolean("libur", false);
    }

    public static String id_user(Context context) {
        // "none" means nobody is signed in; logout removes the key, so this default comes back.
        return prefs(context).getString("id_user", "none");
    }

    public static boolean getStatusSaldo(Context context) {
        return prefs(context).getBoolean("status_saldo", false);
    }

    public static String getNamaSaldo(Context context) {
        return prefs(context).getString("nama_saldo", "Saldo");
    }

    public static int getDropship(Context context) {
        return prefs(context).getInt("dropship", 0);
    }

    public static String getPengaturanLanjutan(Context context) {
        return prefs(context).getString("pengaturan_lanjutan", "none");
    }

    public static void logout(Context context) {
        prefs(context).edit().remove("id_user").apply();
    }

    public static boolean isRootedDevice() {
        // Returns true on a test-keys build, or when an su binary exists at any of the four listed
        // paths.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : new String[]{"/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /** "Rp 1.250.000": dots between thousands and no decimals, so stripping non-digits gives the amount back. */
    public static String getAngkaHarga(String angka) {
        long nilai;
        try {
            nilai = Long.parseLong(angka.trim());
        } catch (NumberFormatException e) {
            // Empty, decimal or non-numeric text formats as Rp 0, while -5000 gives Rp -5.000.
            nilai = 0;
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        return "Rp " + new DecimalFormat("#,##0", symbols).format(nilai);
    }

    /** The row's price: the highest wholesale tier the quantity reaches, times the quantity, plus ongkir. */
    public static int hitungHargaOngkir(String harga_grosir, int jumlah, int harga_barang, int ongkir, TextView harga_satuan) {
        int harga = harga_barang;
        try {
            JSONArray grosir = new JSONArray(harga_grosir);
            int harga_grosir_terpilih = 0;
            for (int i = 0; i < grosir.length(); i++) {
                JSONObject tingkat = grosir.getJSONObject(i);
                // Every tier the quantity reaches overwrites the choice, so the last reached tier
                // in array order wins. Tiers {5: 9000, 10: 8000} with 7 items pick 9000, and with
                // price 10000 and ongkir 15000 the row costs 9000 × 7 + 15000 = 78000.
                if (jumlah >= tingkat.optInt("jumlah")) harga_grosir_terpilih = tingkat.optInt("harga");
            }
            // A tier price of 0, or no tier reached, keeps the base price, and text that is not a
            // JSON array also falls back to it.
            if (harga_grosir_terpilih > 0) harga = harga_grosir_terpilih;
        } catch (JSONException e) {
            harga = harga_barang;
        }
        if (harga_satuan != null) harga_satuan.setText(getAngkaHarga(String.valueOf(harga)));
        return harga * jumlah + ongkir;
    }

    /** Grams to the whole kilograms the custom courier charges for, rounded up, at least one. */
    public static Integer convertDouble(int gram) {
        // 1500 g gives ceil(1.5) = 2 kg, while 0 g and 1000 g both give 1.
        return Math.max(1, (int) Math.ceil(gram / 1000.0));
    }

    public static void showSimpleProgressDialog(Context context, String title, String message, boolean cancelable) {
        removeSimpleProgressDialog();
        progressDialog = ProgressDialog.show(context, title, message);
        progressDialog.setCancelable(cancelable);
    }

    public static void showSimpleProgressDialog(Context context) {
        showSimpleProgressDialog(context, null, "Silahkan Tunggu", false);
    }

    public static void removeSimpleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Cleared even when the dialog was already gone, so a later show starts fresh.
        progressDialog = null;
    }

    /** True when the reply's status is "ok"; otherwise the server's message is shown. */
    public static boolean cek_status(Activity activity, String response) {
        try {
            JSONObject reply = new JSONObject(response);
            // Only the exact status ok counts, and a missing status reads as empty text and fails.
            if (reply.optString("status").equals("ok")) return true;
            Toasty.error(activity, reply.optString("pesan", "Silahkan ulangi kembali"), Toasty.LENGTH_LONG).show();
        } catch (JSONException e) {
            Toasty.error(activity, "Silahkan ulangi kembali", Toasty.LENGTH_LONG).show();
        }
        return false;
    }
}
