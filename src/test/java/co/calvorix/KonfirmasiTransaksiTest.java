/*
 * Tests the cart checkout screen, KonfirmasiTransaksi, against the seeded shop server. Each test
 * signs in a seeded user whose cart sets up a case: user 2 has a single-origin cart, user 1 a cart
 * over two origins, user 3 has no address, user 4 an empty cart, user 5 local delivery, user 6 a
 * digital product, user 7 an origin that offers only cash on delivery and user 8 COD with a fixed
 * courier. Tests pick shipping, payment, vouchers, dropship and addresses through the widgets.
 * They then check the totals shown, the toasts, and the order, balance and stock rows the server
 * wrote.
 */
package co.calvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import co.calvorix.AKUN.TambahAlamat;
import co.calvorix.KONFIRMASI.CashOnDelivery;
import co.calvorix.KONFIRMASI.KonfirmasiTransaksi;
import co.calvorix.KONFIRMASI.Transaksi_Dibuat;
import shopserver.ShopServer;

/**
 * Every test signs in before opening, because the screen reads the user id from preferences in
 * onCreate.
 */
public class KonfirmasiTransaksiTest extends CheckoutTestBase {
    private KonfirmasiTransaksi openCart(String id_user) {
        // Opens the screen with an empty intent; the cart itself comes from the server for the
        // signed-in user.
        signIn(id_user);
        return open(KonfirmasiTransaksi.class, new Intent());
    }

    @Test
    public void opensTheCartCheckout() {
        KonfirmasiTransaksi k = openCart("2");
        assertEquals("Kemeja Batik, Sepatu Kanvas", rows(k));
        assertEquals("Jl. Kenanga No. 12", text(k, R.id.alamat_lengkap));
        assertEquals("Sari Dewi,081234567802", text(k, R.id.kontak_detail));
        assertEquals("Saldo anda sebesar Rp 500.000", text(k, R.id.jumlah_saldo));
        // The transfer spinner lists one entry per account in the server's rekening table.
        assertEquals(2, ((Spinner) k.findViewById(R.id.spinner_rekening)).getCount());
        assertEquals("Rp 418.000,-", text(k, R.id.total_transaksi));
        assertTrue(shown(k, R.id.konfirmasi_belanja));
    }

    @Test
    public void shipsASingleOriginCart() {
        KonfirmasiTransaksi k = openCart("2");
        Spinner kurir = k.findViewById(R.id.spinner_kota_single), layanan = k.findViewById(R.id.harga_ongkir_single);
        // Three courier choices for the cart's origin; index 2 is the one whose cost is checked
        // later as 16.000.
        assertEquals(3, kurir.getCount());
        // Goods total 400.000 for this cart, as the COD test shows. The first service's 18.000
        // gives 418.000, and service 1 at 36.000 gives 436.000.
        select(layanan, 1);
        assertEquals("YES (Rp 36.000,-) Estimasi 1 hari", layanan.getSelectedItem());
        assertEquals("Rp 436.000,-", text(k, R.id.total_transaksi));
        // Switching courier replaces the service list; 400.000 plus 16.000 gives 416.000.
        select(kurir, 2);
        assertEquals("Rp 16.000", layanan.getSelectedItem());
        assertEquals("Rp 416.000,-", text(k, R.id.total_transaksi));
    }

    @Test
    public void aCourierOrPriceLookupThatFailsIsReported() throws Exception {
        // Without origin 1 the courier lookup fails while the screen opens; it reports the failure
        // but stays open.
        ShopServer.data().getJSONObject("origin").remove("1");
        KonfirmasiTransaksi tanpaKurir = openCart("2");
        assertEquals("Silahkan ulangi kembali", toast());
        assertFalse(tanpaKurir.isFinishing());

        ShopServer.reset();
        KonfirmasiTransaksi k = openCart("2");
        // The tarif is removed after opening, so only the price lookup made by the selection
        // fails, and the pay button is hidden.
        origin("1").remove("tarif");
        select(k.findViewById(R.id.spinner_kota_single), 1);
        assertEquals("Maaf, ongkos kirim tidak ditemukan", toast());
        assertFalse(shown(k, R.id.konfirmasi_belanja));

        ShopServer.reset();
        ShopServer.data().getJSONObject("origin").remove("2");
        // User 1's cart also ships from origin 2, so the same two failures are checked on the
        // multi-origin path.
        openCart("1");
        assertEquals("Silahkan ulangi kembali", toast());

        ShopServer.reset();
        origin("2").remove("tarif");
        openCart("1");
        assertEquals("Maaf, ongkos kirim tidak ditemukan", toast());
    }

    @Test
    public void placesTheOrderByTransfer() throws Exception {
        KonfirmasiTransaksi k = openCart("2");
        // Transfer needs an account picked from the spinner; index 1 is the account the order must
        // carry.
        click(k, R.id.radio_transfer);
        select(k.findViewById(R.id.spinner_rekening), 1);
        click(k, R.id.konfirmasi_belanja);
        assertEquals(1, orders().length());
        assertEquals("Mandiri 9876543210 a.n. Calvorix", orders().getJSONObject(0).getString("rekening"));
        assertEquals(418000, orders().getJSONObject(0).getInt("total"));
        // kiriman is keyed by origin id, with the cost and the courier and service joined by a
        // comma.
        assertEquals("18000,jne REG", orders().getJSONObject(0).getJSONObject("kiriman").getString("1"));
        Intent next = shadowOf(k).getNextStartedActivity();
        assertEquals(Transaksi_Dibuat.class.getName(), next.getComponent().getClassName());
        assertEquals("INV00001", next.getStringExtra("nomor_pembayaran"));
    }

    @Test
    public void emptyCartAndMissingAddress() {
        // An empty cart ends the screen at once with a toast.
        KonfirmasiTransaksi kosong = openCart("4");
        assertEquals("Anda tidak memiliki produk di keranjang belanja", toast());
        assertTrue(kosong.isFinishing());

        // Without an address the pay button is hidden and the address form is started for a result
        // with request code 400.
        KonfirmasiTransaksi tanpaAlamat = openCart("3");
        assertEquals("Silahkan tambahkan alamat pengiriman anda", toast());
        assertFalse(shown(tanpaAlamat, R.id.konfirmasi_belanja));
        ShadowActivity.IntentForResult tambah = shadowOf(tanpaAlamat).getNextStartedActivityForResult();
        assertEquals(TambahAlamat.class.getName(), tambah.intent.getComponent().getClassName());
        assertEquals(400, tambah.requestCode);
    }

    @Test
    public void aCourierWithoutCostTriesAnotherAndADigitalProductCostsNothing() {
        KonfirmasiTransaksi k = openCart("2");
        Spinner kurir = k.findViewById(R.id.spinner_kota_single), layanan = k.findViewById(R.id.harga_ongkir_single);
        // Courier 1 has no cost, so the screen toasts and falls back to the first courier and its
        // first service.
        select(kurir, 1);
        assertEquals("Ongkos kirim tidak ditemukan", toast());
        assertEquals("JNE", kurir.getSelectedItem());
        assertEquals("REG (Rp 18.000,-) Estimasi 2-3 hari", layanan.getSelectedItem());

        // The digital product has no shipping: the address card is hidden and the total is its
        // price alone, 50.000.
        KonfirmasiTransaksi digital = openCart("6");
        assertEquals("Tidak ada biaya", ((Spinner) digital.findViewById(R.id.harga_ongkir_single)).getSelectedItem());
        assertFalse(shown(digital, R.id.card_alamat));
        assertEquals("Rp 50.000,-", text(digital, R.id.total_transaksi));
    }

    @Test
    public void shipsAMultiOriginCartPerOrigin() throws Exception {
        KonfirmasiTransaksi k = openCart("1");
        assertEquals("Kemeja Batik, Sepatu Kanvas, Tas Anyaman", rows(k));
        RecyclerView rv = k.findViewById(R.id.rv_confirm);
        // The shipping card shows on the first row of each origin; the middle row shares the first
        // row's origin, so its card is gone.
        assertTrue(rv.getChildAt(0).findViewById(R.id.cardview_ongkir).getVisibility() == View.VISIBLE);
        assertTrue(rv.getChildAt(1).findViewById(R.id.cardview_ongkir).getVisibility() == View.GONE);
        assertTrue(rv.getChildAt(2).findViewById(R.id.cardview_ongkir).getVisibility() == View.VISIBLE);
        // 819.000 covers the goods of both origins plus the first service of each, 18.000 and
        // 11.000.
        assertEquals("Rp 819.000,-", text(k, R.id.total_transaksi));
        // Picking service 1 on the first origin adds 18.000 (36.000 instead of 18.000), giving
        // 837.000.
        select(rv.getChildAt(0).findViewById(R.id.harga_ongkir), 1);
        assertEquals("Rp 837.000,-", text(k, R.id.total_transaksi));
        click(k, R.id.konfirmasi_belanja);
        JSONObject kiriman = orders().getJSONObject(0).getJSONObject("kiriman");
        assertEquals("36000,jne YES", kiriman.getString("1"));
        assertEquals("11000,tiki REG", kiriman.getString("2"));
        // Paying from the balance deducts the full total once from 2.000.000, even with two
        // origins.
        assertEquals(2000000 - 837000, user("1").getInt("saldo"));
        assertEquals(CashOnDelivery.class.getName(), shadowOf(k).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShopsOwnCourierWeighsEveryRowOfItsOrigin() {
        KonfirmasiTransaksi k = openCart("1");
        View row = ((RecyclerView) k.findViewById(R.id.rv_confirm)).getChildAt(0);
        // The shop's own courier, index 2, on the first row is priced from that origin's rows and
        // shows 16.000.
        select(row.findViewById(R.id.pilih_ekspedisi), 2);
        assertEquals("Rp 16.000", ((Spinner) row.findViewById(R.id.harga_ongkir)).getSelectedItem());
    }

    @Test
    public void rowsBoundOrCreatedAgainKeepTheTotalAndTheChosenShipping() throws Exception {
        KonfirmasiTransaksi k = openCart("1");
        RecyclerView rv = k.findViewById(R.id.rv_confirm);
        // Rebinding every row must neither add the shipping cost twice nor reset the choices, so
        // the total stays 819.000.
        rv.getAdapter().notifyDataSetChanged();
        settle();
        assertEquals("Rp 819.000,-", text(k, R.id.total_transaksi));
        select(rv.getChildAt(0).findViewById(R.id.harga_ongkir), 1);
        // as when a row scrolled into view gets its holder
        rv.getAdapter().createViewHolder(rv, 2);
        click(k, R.id.konfirmasi_belanja);
        assertEquals("36000,jne YES", orders().getJSONObject(0).getJSONObject("kiriman").getString("1"));
    }

    @Test
    public void aRefusedOrLostOrderClosesTheWaitAndSaysWhy() throws Exception {
        KonfirmasiTransaksi k = openCart("2");
        // Stock is cut after the screen opened, so the refusal comes from the server at pay time
        // and names the product.
        row("barang", "id_barang", "101").put("stok_barang", 0);
        payAndSee(k, "Stok Kemeja Batik tidak cukup");

        row("barang", "id_barang", "101").put("stok_barang", 20);
        KonfirmasiTransaksi multi = openCart("1");
        row("barang", "id_barang", "102").put("stok_barang", 0);
        payAndSee(multi, "Stok Sepatu Kanvas tidak cukup");

        // Both screens are still open; with the server stopped each pay attempt must close the
        // wait dialog and toast a retry.
        serverDown();
        for (KonfirmasiTransaksi screen : new KonfirmasiTransaksi[]{k, multi}) {
            payAndSee(screen, "Silahkan ulangi kembali");
        }
        // No refused or lost attempt may leave an order behind.
        assertEquals(0, orders().length());
    }

    @Test
    public void transferWithoutBankAccountsIsRefused() throws Exception {
        // An empty account table is checked on both the single-origin and the multi-origin cart.
        ShopServer.data().put("rekening", new JSONArray());
        for (String id_user : new String[]{"2", "1"}) {
            KonfirmasiTransaksi k = openCart(id_user);
            click(k, R.id.radio_transfer);
            click(k, R.id.konfirmasi_belanja);
            assertEquals("Maaf, rekening pembayaran belum tersedia", toast());
        }
        assertEquals(0, orders().length());
    }

    @Test
    public void anOriginOfferingOnlyCodIsDeletedFromTheCart() throws Exception {
        // User 7's origin offers only cash on delivery; confirming the dialog deletes cart row 10
        // on the server and ends the screen.
        KonfirmasiTransaksi k = openCart("7");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(row("keranjang", "id_cart", "10"));
        assertTrue(k.isFinishing());
    }

    @Test
    public void appliesAndRemovesAVoucher() throws Exception {
        KonfirmasiTransaksi k = openCart("2");
        // An unknown code shows the no_voucher view, and the same open dialog is then reused for a
        // valid code.
        Dialog dialog = applyVoucher(k, R.id.switch_promo_multi, "nope");
        assertTrue(dialog.findViewById(R.id.no_voucher).getVisibility() == View.VISIBLE);
        type(dialog.getWindow().getDecorView(), R.id.isi_voucher, "HEMAT20");
        dialog.findViewById(R.id.cek_voucher).performClick();
        settle();
        // HEMAT20 takes 20.000 off, so 418.000 becomes 398.000.
        assertEquals("Voucher berhasil diterapkan.\nAnda mendapatkan potongan\nsebesar Rp 20.000", text(k, R.id.txt_voucher_multi));
        assertEquals("Rp 398.000,-", text(k, R.id.total_transaksi));
        ((Switch) k.findViewById(R.id.switch_promo_multi)).setChecked(false);
        settle();
        assertFalse(shown(k, R.id.txt_voucher_multi));
        assertEquals("Rp 418.000,-", text(k, R.id.total_transaksi));
    }

    @Test
    public void voucherTypesMinimumAndCap() {
        // DISKON10 takes 50.000 off the 819.000 multi-origin cart, giving 769.000.
        KonfirmasiTransaksi diskon = openCart("1");
        applyVoucher(diskon, R.id.switch_promo_multi, "DISKON10");
        assertEquals("Rp 769.000,-", text(diskon, R.id.total_transaksi));

        KonfirmasiTransaksi ongkir = openCart("2");
        // ONGKIRFREE takes 15.000 off the 418.000 total, giving 403.000.
        applyVoucher(ongkir, R.id.switch_promo_multi, "ONGKIRFREE");
        assertEquals("Rp 403.000,-", text(ongkir, R.id.total_transaksi));

        KonfirmasiTransaksi kecil = openCart("6");
        // The 50.000 digital cart is under the 200.000 minimum; the switch turns back off and the
        // total is unchanged.
        applyVoucher(kecil, R.id.switch_promo_multi, "DISKON10");
        assertEquals("Minimal belanja harus senilai Rp 200.000 untuk menggunakan voucher ini", toast());
        assertFalse(((Switch) kecil.findViewById(R.id.switch_promo_multi)).isChecked());
        assertEquals("Rp 50.000,-", text(kecil, R.id.total_transaksi));
    }

    @Test
    public void aFreeShippingVoucherWithoutAShippingCostIsNotApplied() throws Exception {
        // With only a courier that has no cost, no shipping amount exists for the free-shipping
        // voucher to reduce, so the voucher is refused.
        origin("1").put("ekspedisi", new JSONArray().put("POS"));
        KonfirmasiTransaksi k = openCart("2");
        applyVoucher(k, R.id.switch_promo_multi, "ONGKIRFREE");
        assertEquals("Maaf, Voucher tidak dapat digunakan.", toast());
        assertFalse(shown(k, R.id.txt_voucher_multi));
    }

    @Test
    public void paysCashOnDeliveryCountedByHand() throws Exception {
        KonfirmasiTransaksi k = openCart("2");
        // COD counted by hand sets shipping to 0, so the total is the 400.000 of goods alone.
        click(k, R.id.radio_cod);
        assertEquals("Ongkos kirim akan kami hitung secara manual", text(k, R.id.tipe_cod));
        assertEquals("Rp 400.000,-", text(k, R.id.total_transaksi));
        click(k, R.id.konfirmasi_belanja);
        JSONObject order = orders().getJSONObject(0);
        assertEquals("COD", order.getString("rekening"));
        assertEquals("0,COD MANUAL", order.getJSONObject("kiriman").getString("1"));
        // The next screen receives "manual" as tipe_cod.
        assertEquals("manual", shadowOf(k).getNextStartedActivity().getStringExtra("tipe_cod"));
    }

    @Test
    public void codJntFetchesTheJntCost() {
        KonfirmasiTransaksi k = openCart("8");
        click(k, R.id.radio_cod);
        // User 8's COD uses a fetched 12.000 cost: 240.000 of goods plus 12.000 gives 252.000.
        assertEquals("Ekspedisi menggunakan J&T dengan ongkos kirim Rp 12.000,-", text(k, R.id.tipe_cod));
        assertEquals("Rp 252.000,-", text(k, R.id.total_transaksi));
    }

    @Test
    public void balanceShortOfTheTotalHidesThePayButton() throws Exception {
        // One below the 418.000 total; too little balance hides the pay button.
        user("2").put("saldo", 417999);
        KonfirmasiTransaksi k = openCart("2");
        assertEquals("Saldo anda tidak cukup", text(k, R.id.saldo_tidak_cukup));
        assertTrue(shown(k, R.id.saldo_tidak_cukup));
        assertFalse(shown(k, R.id.konfirmasi_belanja));
    }

    @Test
    public void shopSettingsSwitchPaymentMethodsOff() {
        // The shop's settings are a JSON string in preferences; turning balance and COD off leaves
        // transfer checked, and kode_unik false hides the unique-code row.
        setting("pengaturan_lanjutan", "{\"metode_pembayaran\":{\"saldo\":false,\"rekening\":true,\"cod\":false},\"kode_unik\":false}");
        KonfirmasiTransaksi k = openCart("2");
        assertFalse(shown(k, R.id.radio_saldo2));
        assertFalse(shown(k, R.id.radio_cod));
        assertTrue(((RadioButton) k.findViewById(R.id.radio_transfer)).isChecked());
        assertFalse(shown(k, R.id.linier_kode_unik));
    }

    @Test
    public void deliversLocally() throws Exception {
        KonfirmasiTransaksi k = openCart("5");
        assertTrue(shown(k, R.id.grup_delivery));
        assertTrue(((RadioButton) k.findViewById(R.id.radio_delivery)).isChecked());
        // User 5's cart ships by local delivery; a place must be picked before a cost exists.
        click(k, R.id.button_pilih_delivery);
        pickDeliveryPlace(k, "-7.2175");
        assertTrue(shown(k, R.id.linier_selsai_delivery));
        assertEquals("Jl. Pemuda 1", text(k, R.id.nama_delivery));
        assertEquals("Rp 16.000", text(k, R.id.total_ongkir));
        // The 16.000 delivery cost plus 120.000 of goods gives 136.000.
        assertEquals("Rp 136.000", text(k, R.id.total_transaksi));
        click(k, R.id.konfirmasi_belanja);
        JSONObject order = orders().getJSONObject(0);
        // Delivery is stored under origin 3 as "16000,DELIVERY COD", and the picked place goes
        // into delivery_data.
        assertEquals("16000,DELIVERY COD", order.getJSONObject("kiriman").getString("3"));
        assertEquals("Jl. Pemuda 1", new JSONObject(order.getString("delivery_data")).getString("nama_jalan"));
    }

    @Test
    public void deliveryTotalKeepsTheVoucher() {
        KonfirmasiTransaksi k = openCart("5");
        // The voucher is applied before the place is picked; the delivery total must keep the
        // 20.000 off, 136.000 becoming 116.000.
        applyVoucher(k, R.id.switch_promo_multi, "HEMAT20");
        click(k, R.id.button_pilih_delivery);
        pickDeliveryPlace(k, "-7.2175");
        assertEquals("Rp 116.000", text(k, R.id.total_transaksi));
    }

    @Test
    public void dropshipNeedsNameAndPhone() throws Exception {
        KonfirmasiTransaksi k = openCart("2");
        click(k, R.id.switch_dropship2);
        assertTrue(shown(k, R.id.linier_dropship));
        // The sender name is checked first; the phone error appears only after the name is filled.
        click(k, R.id.konfirmasi_belanja);
        assertEquals("Masukkan nama pengirim", ((EditText) k.findViewById(R.id.nama_pengirim)).getError());
        type(k.getWindow().getDecorView(), R.id.nama_pengirim, "Toko Sari");
        click(k, R.id.konfirmasi_belanja);
        assertEquals("Masukkan nomor telepon pengirim", ((EditText) k.findViewById(R.id.no_hp_dropship)).getError());
        assertEquals(0, orders().length());
        type(k.getWindow().getDecorView(), R.id.no_hp_dropship, "0855");
        click(k, R.id.konfirmasi_belanja);
        // No order is written until both fields are set; then they are sent together as a JSON
        // string.
        assertEquals("{\"nama_pengirim\":\"Toko Sari\",\"nomor_pengirim\":\"0855\"}", orders().getJSONObject(0).getString("data_dropship"));
    }

    @Test
    public void autoConfirmIsSentAndExplained() throws Exception {
        KonfirmasiTransaksi k = openCart("2");
        // The info button opens an explaining dialog; the switch makes the order carry "1" for
        // auto-confirm.
        click(k, R.id.info_otomatis);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(k, R.id.switch_konfirmasi);
        click(k, R.id.konfirmasi_belanja);
        assertEquals("1", orders().getJSONObject(0).getString("konfirmasi_otomatis"));
    }

    @Test
    public void aBalanceEqualToAMultiOriginTotalPays() throws Exception {
        // A balance exactly equal to the 819.000 total pays it, and leaves 0.
        user("1").put("saldo", 819000);
        KonfirmasiTransaksi k = openCart("1");
        click(k, R.id.konfirmasi_belanja);
        assertEquals(1, orders().length());
        assertEquals(0, user("1").getInt("saldo"));
    }

    @Test
    public void changesTheAddress() {
        // User 3 has no address, so opening starts the address form for a result.
        KonfirmasiTransaksi k = openCart("3");
        ShadowActivity.IntentForResult started = shadowOf(k).getNextStartedActivityForResult();
        TambahAlamat form = Robolectric.buildActivity(TambahAlamat.class, started.intent).setup().get();
        View root = form.getWindow().getDecorView();
        String[] isi = {"Andi", "0813", "Jl. Baru 9", "Coblong", "Bandung", "Jawa Barat", "40132"};
        int[] ids = {R.id.nama_penerima, R.id.nomor_telepon, R.id.alamat_lengkap, R.id.kecamatan, R.id.kota, R.id.provinsi, R.id.kode_pos};
        for (int i = 0; i < ids.length; i++) type(root, ids[i], isi[i]);
        click(form, R.id.simpan_alamat);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The result carries no data; the screen reloads the address itself, and the new address
        // makes the 259.000 total computable.
        shadowOf(k).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("Jl. Baru 9", text(k, R.id.alamat_lengkap));
        assertEquals("Rp 259.000,-", text(k, R.id.total_transaksi));
    }

    @Test
    public void opensAProductFromItsRow() {
        KonfirmasiTransaksi k = openCart("2");
        RecyclerView rv = k.findViewById(R.id.rv_confirm);
        // Row 1's image opens the product page with that row's product id.
        rv.getChildAt(1).findViewById(R.id.chat_gambar).performClick();
        Intent detail = shadowOf(k).getNextStartedActivity();
        assertEquals(Detail_Barang.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("id_barang"));
    }

    @Test
    public void aClosedShopOrARootedDeviceClosesTheScreen() throws Exception {
        signIn("2");
        // A closed shop, set through the libur preference, ends the screen with a toast before any
        // checkout.
        setting("libur", true);
        KonfirmasiTransaksi libur = open(KonfirmasiTransaksi.class, new Intent());
        assertTrue(libur.isFinishing());
        assertEquals("Maaf, toko Calvorix saat ini sedang tutup.", toast());

        String tags = Build.TAGS;
        // test-keys in Build.TAGS makes the device count as rooted.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        try {
            KonfirmasiTransaksi rooted = openCart("2");
            assertTrue(rooted.isFinishing());
            // The stored user id becomes "none", and the server records user 2 in its rooted list.
            assertEquals("none", GueUtils.id_user(rooted));
            assertEquals("[\"2\"]", ShopServer.data().getJSONArray("rooted").toString());
        } finally {
            // Restored in finally so the later tests run in the same JVM see the real TAGS.
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }
}
