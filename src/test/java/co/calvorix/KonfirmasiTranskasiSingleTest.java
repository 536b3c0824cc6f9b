/*
 * Tests the buy-now checkout, KonfirmasiTranskasiSingle, for one product bought from its product
 * page. Each test goes through buy(), which fills quantity and note on Detail_Barang and opens the
 * checkout with the intent that page started. Tests check stock refusals, the totals derived from
 * unit price, shipping and vouchers, dropship validation, local delivery, address change, and the
 * order, balance and stock rows the server ends up with.
 */
package co.calvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import co.calvorix.AKUN.AlamatSaya;
import co.calvorix.KONFIRMASI.KonfirmasiTranskasiSingle;
import co.calvorix.KONFIRMASI.Transaksi_Dibuat;
import shopserver.ShopServer;

/**
 * Shares the server, sign-in and settle helpers with the cart checkout tests.
 */
public class KonfirmasiTranskasiSingleTest extends CheckoutTestBase {
    /** Opens the product page and buys from it, as the user does. */
    private KonfirmasiTranskasiSingle buy(String id_user, String id_barang, String jumlah, String catatan) {
        signIn(id_user);
        Detail_Barang detail = open(Detail_Barang.class, new Intent().putExtra("id_barang", id_barang));
        View root = detail.getWindow().getDecorView();
        type(root, R.id.jumlah_item, jumlah);
        type(root, R.id.catatan_tambahan, catatan);
        // Robolectric only records the started activity; the checkout is built here from that
        // intent so it gets the extras the product page set.
        detail.findViewById(R.id.beli_sekarang).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(KonfirmasiTranskasiSingle.class.getName(), next.getComponent().getClassName());
        // open settles, so the checkout's start-up requests have answered before any assertion.
        return open(KonfirmasiTranskasiSingle.class, next);
    }

    @Test
    public void opensTheBuyNowCheckout() {
        // Three units at 140.000 give 420.000, and the first service's 9.000 gives 429.000.
        KonfirmasiTranskasiSingle s = buy("2", "101", "3", "Ukuran L");
        assertEquals("Kemeja Batik", text(s, R.id.judul_chat));
        assertEquals("Rp 140.000", text(s, R.id.harga_produk));
        assertEquals("900 gr", text(s, R.id.detail_harga_barang));
        assertEquals("3", text(s, R.id.detail_jumlah));
        assertEquals("Ukuran L", text(s, R.id.catatan_txt2));
        assertEquals("Rp 420.000", text(s, R.id.harga_barang_fav));
        assertEquals("Anda mendapatkan cashback Rp 20.000.\nCashback akan masuk ke saldo  setelah transaksi selesai.", text(s, R.id.cashback_txt));
        assertEquals("Rp 429.000,-", text(s, R.id.total_transaksi));
        assertTrue(shown(s, R.id.konfirmasi_belanja));
    }

    @Test
    public void refusesWhatTheStockCannotCover() {
        // Product 103 has no stock; 6 units of 102 exceed its stock. Both end the screen with a
        // toast.
        KonfirmasiTranskasiSingle kosong = buy("2", "103", "1", "");
        assertEquals("Maaf, Stok produk ini sedang kosong", toast());
        assertTrue(kosong.isFinishing());
        KonfirmasiTranskasiSingle lebih = buy("2", "102", "6", "");
        assertEquals("Maaf, Jumlah pesanan anda melebihi stok", toast());
        assertTrue(lebih.isFinishing());
    }

    @Test
    public void shipsAppliesAVoucherDropshipsAndAutoConfirms() throws Exception {
        KonfirmasiTranskasiSingle s = buy("2", "101", "3", "");
        // Service 1 costs 18.000 instead of 9.000: 420.000 plus 18.000 gives 438.000.
        select(s.findViewById(R.id.harga_ongkir_single), 1);
        assertEquals("Rp 438.000,-", text(s, R.id.total_transaksi));
        // With HEMAT20 the total shown and later stored is 409.000.
        applyVoucher(s, R.id.switch_promo, "HEMAT20");
        assertEquals("Rp 409.000,-", text(s, R.id.total_transaksi));
        click(s, R.id.switch_dropship);
        // Dropship is on but the sender name is empty, so no order reaches the server.
        click(s, R.id.konfirmasi_belanja);
        assertEquals("Masukkan nama pengirim", ((EditText) s.findViewById(R.id.nama_pengirim)).getError());
        assertEquals(0, ShopServer.data().getJSONArray("pesanan").length());
        type(s.getWindow().getDecorView(), R.id.nama_pengirim, "Toko Sari");
        type(s.getWindow().getDecorView(), R.id.no_hp_dropship, "0855");
        click(s, R.id.switch_konfirmasi);
        click(s, R.id.konfirmasi_belanja);
        JSONObject order = orders().getJSONObject(0);
        assertEquals(409000, order.getInt("total"));
        assertEquals("HEMAT20", order.getString("kode_voucher"));
        assertEquals("1", order.getString("konfirmasi_otomatis"));
        assertEquals("Toko Sari", new JSONObject(order.getString("data_dropship")).getString("nama_pengirim"));
        // The 409.000 total is deducted from the 500.000 balance.
        assertEquals(500000 - 409000, user("2").getInt("saldo"));
    }

    @Test
    public void deliversLocally() {
        // Two units of product 301 come to 120.000; the 16.000 delivery gives 136.000.
        KonfirmasiTranskasiSingle s = buy("5", "301", "2", "");
        assertTrue(shown(s, R.id.grup_delivery));
        click(s, R.id.button_pilih_delivery);
        pickDeliveryPlace(s, "-7.2175");
        assertEquals("Jl. Pemuda 1", text(s, R.id.nama_delivery));
        assertEquals("Rp 136.000", text(s, R.id.total_transaksi));
    }

    @Test
    public void aFreeShippingVoucherWithoutAShippingCostIsNotKept() throws Exception {
        // The origin's couriers are one without a cost and COD MANUAL, so the free-shipping
        // voucher is refused and the order is paid by COD.
        origin("1").put("ekspedisi", new JSONArray().put("POS").put("COD MANUAL"));
        KonfirmasiTranskasiSingle s = buy("2", "101", "3", "");
        applyVoucher(s, R.id.switch_promo, "ONGKIRFREE");
        assertEquals("Maaf, Voucher tidak dapat digunakan.", toast());
        click(s, R.id.radio_cod);
        click(s, R.id.konfirmasi_belanja);

        KonfirmasiTranskasiSingle delivery = buy("5", "301", "3", "");
        applyVoucher(delivery, R.id.switch_promo, "ONGKIRFREE");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(delivery, R.id.button_pilih_delivery);
        pickDeliveryPlace(delivery, "-7.2175");
        click(delivery, R.id.konfirmasi_belanja);
        assertEquals(2, orders().length());
        // Neither order carries kode_voucher, since the voucher never applied to a shipping cost.
        assertFalse(orders().getJSONObject(0).has("kode_voucher") || orders().getJSONObject(1).has("kode_voucher"));
    }

    @Test
    public void aBalanceEqualToTheTotalKeepsThePayButton() throws Exception {
        // The balance equals the 429.000 total, so the pay button stays and no shortage is shown.
        user("2").put("saldo", 429000);
        KonfirmasiTranskasiSingle s = buy("2", "101", "3", "");
        assertEquals("Rp 429.000,-", text(s, R.id.total_transaksi));
        assertTrue(shown(s, R.id.konfirmasi_belanja));
        assertFalse(shown(s, R.id.saldo_tidak_cukup));
    }

    @Test
    public void placesTheOrder() throws Exception {
        KonfirmasiTranskasiSingle s = buy("2", "101", "3", "Ukuran L");
        click(s, R.id.radio_transfer);
        click(s, R.id.konfirmasi_belanja);
        JSONObject order = orders().getJSONObject(0);
        assertEquals(429000, order.getInt("total"));
        // Three units at a 9.000 cost of the first service, stored under origin 1.
        assertEquals("9000,jne REG", order.getJSONObject("kiriman").getString("1"));
        assertEquals("Ukuran L", order.getJSONArray("items").getJSONObject(0).getString("catatan"));
        assertEquals(20000, order.getJSONObject("cashback").getInt("jumlah_cashback"));
        // The first barang row loses the 3 units bought and drops to 17.
        assertEquals(17, ShopServer.data().getJSONArray("barang").getJSONObject(0).getInt("stok_barang"));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(Transaksi_Dibuat.class.getName(), next.getComponent().getClassName());
        assertEquals("INV00001", next.getStringExtra("nomor_pembayaran"));
    }

    @Test
    public void theShopsOwnCourierChargesEveryUnit() {
        // Two units of product 102 with the shop's own courier, index 2, are priced at 16.000.
        KonfirmasiTranskasiSingle s = buy("2", "102", "2", "");
        select(s.findViewById(R.id.spinner_kota_single), 2);
        assertEquals("Rp 16.000", ((Spinner) s.findViewById(R.id.harga_ongkir_single)).getSelectedItem());
    }

    @Test
    public void aRefusedOrLostOrderClosesTheWaitAndSaysWhy() throws Exception {
        KonfirmasiTranskasiSingle s = buy("2", "101", "3", "");
        // Stock drops to 2 after opening while 3 are ordered, so the server refuses at pay time.
        row("barang", "id_barang", "101").put("stok_barang", 2);
        payAndSee(s, "Stok tidak cukup");
        // The screen is still open; with the server stopped the retry toast must close the wait
        // dialog.
        serverDown();
        payAndSee(s, "Silahkan ulangi kembali");
        assertEquals(0, orders().length());
    }

    @Test
    public void transferWithoutBankAccountsIsRefused() throws Exception {
        // An empty account table refuses transfer before any order is written.
        ShopServer.data().put("rekening", new JSONArray());
        KonfirmasiTranskasiSingle s = buy("2", "101", "1", "");
        click(s, R.id.radio_transfer);
        click(s, R.id.konfirmasi_belanja);
        assertEquals("Maaf, rekening pembayaran belum tersedia", toast());
        assertEquals(0, orders().length());
    }

    @Test
    public void changesTheAddress() {
        KonfirmasiTranskasiSingle s = buy("1", "101", "1", "");
        // The address picker is started for a result with request code 400.
        click(s, R.id.pilih_alamat_single);
        ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(400, started.requestCode);
        AlamatSaya alamat = open(AlamatSaya.class, started.intent);
        ListView list = alamat.findViewById(R.id.list_alamat);
        // Picking list item 1 sets RESULT_OK; the checkout is handed that result without data and
        // reloads the address.
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(alamat).getResultCode());
        shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("Jl. Asia Afrika No. 100", text(s, R.id.alamat_lengkap));
    }
}
