/*
 * Validates the place the buyer typed and measures its distance from the coordinates passed in as
 * lat_client and lng_client. It then either shows why the place was refused or returns the place
 * and fee to the caller. All shop rules arrive as intent extras, and each missing one reads as 0,
 * so with no max_km any place more than 0 km away is refused.
 */
package co.calvorix;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The buyer gives the delivery place (name, phone and its coordinates) and gets the fee: min_harga
 * up to min_km from the shop, then harga_km for every further started kilometre; beyond max_km the
 * place is refused.
 */
public class DeliveryMapActivity extends AppCompatActivity {
    private EditText nama_lokasi, no_hp, lat_member, lng_member;
    private TextView hasil_delivery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_map);
        nama_lokasi = findViewById(R.id.nama_lokasi);
        no_hp = findViewById(R.id.no_hp_delivery);
        lat_member = findViewById(R.id.lat_member);
        lng_member = findViewById(R.id.lng_member);
        hasil_delivery = findViewById(R.id.hasil_delivery);
        findViewById(R.id.simpan_delivery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                simpan();
            }
        });
    }

    private void simpan() {
        double lat, lng;
        try {
            lat = Double.parseDouble(lat_member.getText().toString());
            lng = Double.parseDouble(lng_member.getText().toString());
        } catch (NumberFormatException e) {
            // If either coordinate fails to parse, including empty text, both are marked as
            // missing so the check below rejects them.
            lat = lng = Double.NaN;
        }
        if (TextUtils.isEmpty(nama_lokasi.getText()) || TextUtils.isEmpty(no_hp.getText()) || Double.isNaN(lat) || Double.isNaN(lng)) {
            hasil_delivery.setText("Lengkapi lokasi, nomor telepon dan koordinat");
            return;
        }
        Intent intent = getIntent();
        double jarak = jarakKm(intent.getDoubleExtra("lat_client", 0), intent.getDoubleExtra("lng_client", 0), lat, lng);
        // A distance equal to max_km still passes, since only a greater distance is refused.
        if (jarak > intent.getIntExtra("max_km", 0)) {
            hasil_delivery.setText("Lokasi di luar jangkauan delivery (maksimal " + intent.getIntExtra("max_km", 0) + " km)");
            return;
        }
        int min_km = intent.getIntExtra("min_km", 0);
        int total_harga = intent.getIntExtra("min_harga", 0);
        if (jarak > min_km) {
            // Each started kilometre past min_km is charged. With min_km 3, min_harga 10000,
            // harga_km 2000 and a 5.2 km distance, ceil(2.2) is 3 and the fee is 10000 + 6000 =
            // 16000.
            total_harga += (int) Math.ceil(jarak - min_km) * intent.getIntExtra("harga_km", 0);
        }
        // Only this path sets RESULT_OK; refusals keep the screen open with a message.
        Intent hasil = new Intent();
        hasil.putExtra("lat_member", lat);
        hasil.putExtra("lng_member", lng);
        hasil.putExtra("nama", nama_lokasi.getText().toString());
        hasil.putExtra("no_hp_delivery", no_hp.getText().toString());
        hasil.putExtra("total_harga", total_harga);
        setResult(RESULT_OK, hasil);
        finish();
    }

    /** Great-circle distance in kilometres. */
    private static double jarakKm(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula on a sphere of 6371 km radius, with the coordinates given in degrees.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
