/*
 * Robolectric tests that pin the checkout arithmetic to hand-worked numbers: wholesale tiers
 * through GueUtils.hitungHargaOngkir, the custom courier's per-kilogram charge in KostumEkspedisi,
 * CashbackClass's minimum and cap as reported by its callback, and the fee DeliveryMapActivity
 * returns for a picked place.
 */
package co.calvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.calvorix.KONFIRMASI.CashbackClass;
import co.calvorix.KONFIRMASI.KostumEkspedisi;

/** The price, courier, cashback and delivery rules the checkouts rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Two wholesale tiers in rising quantity: from 3 units at 140000, and from 6 units at 130000.
     */
    private static final String GROSIR = "[{\"jumlah\":3,\"harga\":140000},{\"jumlah\":6,\"harga\":130000}]";

    @Test
    public void wholesaleTierIsTheHighestTheQuantityReaches() {
        // Quantity 2 reaches no tier, so the plain price holds: 2 × 150000 = 300000. No TextView
        // is passed here.
        assertEquals(300000, GueUtils.hitungHargaOngkir(GROSIR, 2, 150000, 0, null));
        // Exactly 3 units reach the first tier: 3 × 140000 = 420000.
        assertEquals(420000, GueUtils.hitungHargaOngkir(GROSIR, 3, 150000, 0, null));
        TextView satuan = new TextView(RuntimeEnvironment.getApplication());
        // 7 units pass both tiers and the higher tier wins: 7 × 130000 + 9000 shipping = 919000.
        // The unit price is also written to the TextView.
        assertEquals(7 * 130000 + 9000, GueUtils.hitungHargaOngkir(GROSIR, 7, 150000, 9000, satuan));
        assertEquals("Rp 130.000", satuan.getText().toString());
        // An empty tier string falls back to the plain price.
        assertEquals(300000, GueUtils.hitungHargaOngkir("", 2, 150000, 0, null));
    }

    @Test
    public void customCourierChargesEveryStartedKilogram() {
        KostumEkspedisi kostum = new KostumEkspedisi("Kurir Toko", 8000);
        // At 8000 per kilogram, 1000 is one kilogram, so the charge is 8000.
        kostum.setBerat(GueUtils.convertDouble(1000));
        assertEquals(8000, kostum.getHarga_kostum_ekspedisi());
        // 2001 starts a third kilogram: 3 × 8000 = 24000, read back as a string.
        kostum.setBerat(GueUtils.convertDouble(2001));
        assertEquals("24000", kostum.getHarga_kostum_ekspedisiString());
        // Zero weight is still charged as one kilogram.
        kostum.setBerat(GueUtils.convertDouble(0));
        assertEquals(8000, kostum.getHarga_kostum_ekspedisi());
    }

    @Test
    public void cashbackNeedsTheMinimumAndKeepsToTheCap() throws Exception {
        final String[] shown = new String[1];
        CashbackClass.CashbackReturn tampil = new CashbackClass.CashbackReturn() {
            @Override
            public void isCashbackAvailable(String cashback, Boolean available) {
                shown[0] = available ? cashback : "tidak";
            }
        };
        // 5 percent, from a 200000 minimum, capped at 20000.
        CashbackClass persen = new CashbackClass(null, "persen", "5%", 5, 200000, 20000);
        // One short of the minimum, so the callback reports the cashback as unavailable.
        persen.setTotal_belanja(199999, tampil);
        assertEquals("tidak", shown[0]);
        // 5% of 300000 = 15000, which is under the cap.
        persen.setTotal_belanja(300000, tampil);
        assertEquals("15000", shown[0]);
        // 5% of 1000000 = 50000, cut to the 20000 cap; the JSON form carries the same capped
        // amount.
        persen.setTotal_belanja(1000000, tampil);
        assertEquals("20000", shown[0]);
        assertEquals(20000, persen.getJsonCashback().getInt("jumlah_cashback"));
        // A fixed 10000 from a 100000 minimum: the exact minimum qualifies, and a cap of 0 does
        // not shrink the amount.
        CashbackClass nominal = new CashbackClass(null, "nominal", "Rp 10.000", 10000, 100000, 0);
        nominal.setTotal_belanja(100000, tampil);
        assertEquals(10000, nominal.getCashback());
    }

    private static DeliveryMapActivity pickPlace(String lat) {
        // The client sits at -7.2575, 112.7521, with 3000 per km, a 3 km minimum at 10000 and a 15
        // km limit. Only the picked latitude varies between calls.
        return CheckoutTestBase.fillDeliveryPlace(new Intent(RuntimeEnvironment.getApplication(), DeliveryMapActivity.class)
                .putExtra("lat_client", -7.2575).putExtra("lng_client", 112.7521).putExtra("harga_km", 3000)
                .putExtra("max_km", 15).putExtra("min_km", 3).putExtra("min_harga", 10000), lat);
    }

    @Test
    public void deliveryFeeFollowsTheDistance() {
        // 0.02° of latitude is about 2.2 km, inside the minimum, so the flat 10000 applies.
        assertEquals(10000, shadowOf(pickPlace("-7.2375")).getResultIntent().getIntExtra("total_harga", 0));
        DeliveryMapActivity jauh = pickPlace("-7.1575");
        assertEquals(Activity.RESULT_OK, shadowOf(jauh).getResultCode());
        // 0.1° is about 11.1 km; nine kilometres are charged past the first three: 10000 + 9 ×
        // 3000 = 37000.
        assertEquals(10000 + 9 * 3000, shadowOf(jauh).getResultIntent().getIntExtra("total_harga", 0));
        DeliveryMapActivity luar = pickPlace("-7.0575");
        // 0.2° is about 22 km, past the 15 km limit, so the screen stays open and shows an
        // out-of-range message.
        assertFalse(luar.isFinishing());
        assertTrue(CheckoutTestBase.text(luar, R.id.hasil_delivery).startsWith("Lokasi di luar jangkauan"));
    }
}
