package co.calvorix.KONFIRMASI;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.calvorix.R;

/** Tells the buyer that the order was made and which nomor_pembayaran to transfer for. */
public class Transaksi_Dibuat extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaksi_dibuat);
        ((TextView) findViewById(R.id.nomor_pembayaran)).setText(getIntent().getStringExtra("nomor_pembayaran"));
    }
}
