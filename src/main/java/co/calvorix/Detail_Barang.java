/*
 * Loads a product by the id_barang extra from barang/detail_barang.php and fills in its name,
 * formatted price, stock and picture from the first entry of the reply's data array. The buy
 * button is wired before the reply arrives. It passes the same id to KonfirmasiTranskasiSingle
 * together with the quantity and note exactly as typed, without checking them.
 */
package co.calvorix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import co.calvorix.KONFIRMASI.KonfirmasiTranskasiSingle;

/** Shows one product from the server; its buy button opens the buy-now checkout. */
public class Detail_Barang extends AppCompatActivity implements AsyncTaskCompleteListener {
    private String id_barang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_barang);
        id_barang = getIntent().getStringExtra("id_barang");
        findViewById(R.id.beli_sekarang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Detail_Barang.this, KonfirmasiTranskasiSingle.class);
                intent.putExtra("id_barang", id_barang);
                // The quantity goes as raw text, so an empty field sends an empty string.
                intent.putExtra("jumlah_item", ((EditText) findViewById(R.id.jumlah_item)).getText().toString());
                intent.putExtra("catatan_tambahan", ((EditText) findViewById(R.id.catatan_tambahan)).getText().toString());
                startActivity(intent);
            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("url", getString(R.string.helpclient) + "barang/detail_barang.php");
        params.put("id_barang", id_barang);
        params.put("r", getString(R.string.width_sign_title));
        new OkhttpRequester(this, params, 1, this);
    }

    @Override
    public void onTaskCompleted(String response, int code) {
        try {
            // An empty data array or a reply that is not JSON throws here and closes the screen.
            JSONObject barang = new JSONObject(response).getJSONArray("data").getJSONObject(0);
            ((TextView) findViewById(R.id.nama_barang)).setText(barang.optString("nama_barang"));
            ((TextView) findViewById(R.id.harga_barang)).setText(GueUtils.getAngkaHarga(barang.optString("harga_barang")));
            ((TextView) findViewById(R.id.stok_barang)).setText("Stok " + barang.optString("stok_barang"));
            String gambar = barang.optString("url_gambar_barang");
            // Both empty text and the literal text null mean no picture, and the image view is
            // left untouched.
            if (!gambar.equals("") && !gambar.equals("null")) {
                Picasso.with(this).load(gambar).placeholder(R.drawable.progress_image).fit().into((ImageView) findViewById(R.id.gambar_barang));
            }
        } catch (JSONException e) {
            finish();
        }
    }

    @Override
    public void onTimeOut() {
    }
}
