package co.calvorix.KONFIRMASI;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.calvorix.R;

/** Tells the buyer that the order (paid on delivery or from the balance) was made, with its nomor_pembayaran. */
public class CashOnDelivery extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_on_delivery);
        ((TextView) findViewById(R.id.nomor_pembayaran)).setText(getIntent().getStringExtra("nomor_pembayaran"));
        TextView keterangan = findViewById(R.id.keterangan_cod);
        if ("manual".equals(getIntent().getStringExtra("tipe_cod"))) {
            keterangan.setText("Ongkos kirim akan kami hitung secara manual");
        } else {
            keterangan.setText("Pesanan anda sedang kami proses");
        }
    }
}
