/*
 * Computes a product's cashback for a purchase total and reports it through a callback.
 * setTotal_belanja must run before getCashback or getJsonCashback, which return the last computed
 * amount, and 0 before any call.
 */
package co.calvorix.KONFIRMASI;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's cashback: from minimum_pembelian on, jumlah_cashback percent of the total
 * (tipe_cashback "persen", capped by maksimal_cashback unless it is 0) or a fixed jumlah_cashback.
 */
public class CashbackClass {
    public interface CashbackReturn {
        void isCashbackAvailable(String cashback, Boolean available);
    }

    private String tipe_cashback, caption;
    private int jumlah_cashback, minimum_pembelian, maksimal_cashback;
    private int cashback = 0;

    public CashbackClass(Context context, String tipe_cashback, String caption, int jumlah_cashback,
                         int minimum_pembelian, int maksimal_cashback) {
        this.tipe_cashback = tipe_cashback;
        this.caption = caption;
        this.jumlah_cashback = jumlah_cashback;
        this.minimum_pembelian = minimum_pembelian;
        this.maksimal_cashback = maksimal_cashback;
    }

    public void setTotal_belanja(int total_belanja, CashbackReturn cashbackReturn) {
        if (total_belanja < minimum_pembelian) {
            cashback = 0;
        } else if (tipe_cashback.equals("persen")) {
            // Integer percent with truncation: 10 percent of 300000 is 30000, cut to 20000 when
            // maksimal_cashback is 20000, and 10 percent of 999 gives 99.
            cashback = total_belanja * jumlah_cashback / 100;
            if (maksimal_cashback != 0 && cashback > maksimal_cashback) cashback = maksimal_cashback;
        } else {
            // Any tipe_cashback other than persen is a fixed amount, given in full once the
            // minimum is met.
            cashback = jumlah_cashback;
        }
        cashbackReturn.isCashbackAvailable(String.valueOf(cashback), cashback > 0);
    }

    public int getCashback() {
        return cashback;
    }

    public JSONObject getJsonCashback() {
        try {
            JSONObject json = new JSONObject();
            json.put("tipe_cashback", tipe_cashback);
            json.put("caption", caption);
            // Carries the computed amount under jumlah_cashback, not the configured rate.
            json.put("jumlah_cashback", cashback);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
