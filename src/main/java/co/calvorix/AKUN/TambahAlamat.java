/*
 * Collects a recipient and an address from seven required fields and posts them to
 * akun/tambah_alamat.php with the user id and an "r" value from resources. The save button runs
 * simpan, which stops at the first empty field. Only when every field is filled is one request
 * sent, and the reply closes the screen with RESULT_OK when its status is ok.
 */
package co.calvorix.AKUN;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import co.calvorix.AsyncTaskCompleteListener;
import co.calvorix.GueUtils;
import co.calvorix.OkhttpRequester;
import co.calvorix.R;

/** A form that saves a shipping address on the server, which becomes the one used, and returns RESULT_OK. */
public class TambahAlamat extends AppCompatActivity implements AsyncTaskCompleteListener {
    /**
     * Paired by index with NAMES: the field at FIELDS[i] is sent under NAMES[i], so both arrays
     * must keep the same order and length.
     */
    private static final int[] FIELDS = {R.id.nama_penerima, R.id.nomor_telepon, R.id.alamat_lengkap,
            R.id.kecamatan, R.id.kota, R.id.provinsi, R.id.kode_pos};
    private static final String[] NAMES = {"nama_penerima", "nomor_telepon", "alamat_lengkap",
            "kecamatan", "kota", "provinsi", "kode_pos"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tambah_alamat);
        findViewById(R.id.simpan_alamat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                simpan();
            }
        });
    }

    private void simpan() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", getString(R.string.helpclient) + "akun/tambah_alamat.php");
        params.put("id_user", GueUtils.id_user(this));
        params.put("r", getString(R.string.width_sign_title));
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = findViewById(FIELDS[i]);
            // Validation stops here, so only the first empty field is marked and no request goes
            // out.
            if (TextUtils.isEmpty(field.getText())) {
                field.setError("Wajib diisi");
                field.requestFocus();
                return;
            }
            params.put(NAMES[i], field.getText().toString());
        }
        new OkhttpRequester(this, params, 1, this);
    }

    @Override
    public void onTaskCompleted(String response, int code) {
        if (GueUtils.cek_status(this, response)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onTimeOut() {
    }
}
