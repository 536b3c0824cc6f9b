package co.calvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import co.calvorix.KONFIRMASI.KonfirmasiTransaksi;

public class KonfirmasiTransaksiTest extends CheckoutTestBase {
    @Test
    public void opensTheCartCheckout() {
        signIn("2");
        KonfirmasiTransaksi k = open(KonfirmasiTransaksi.class, new Intent());
        assertEquals("Jl. Kenanga No. 12", text(k, R.id.alamat_lengkap));
        System.out.println("TOTAL " + text(k, R.id.total_transaksi) + " toast=" + toast());
        assertTrue(shown(k, R.id.konfirmasi_belanja));
    }
}
