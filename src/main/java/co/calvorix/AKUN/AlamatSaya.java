/*
 * Shows the signed-in user's saved addresses and lets the user pick one. onCreate wires the list's
 * click handler, then posts akun/alamat_saya.php with request code 1. onTaskCompleted fills the
 * list from the reply's data array and keeps each row's id_alamat in a list that stays in step
 * with the rows. A tap posts akun/pilih_alamat.php with code 2 for that row's id, and a reply
 * whose status is ok closes the screen.
 */
package co.calvorix.AKUN;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.calvorix.AsyncTaskCompleteListener;
import co.calvorix.GueUtils;
import co.calvorix.OkhttpRequester;
import co.calvorix.R;

/** Lists the user's addresses; picking one makes it the shipping address and returns RESULT_OK. */
public class AlamatSaya extends AppCompatActivity implements AsyncTaskCompleteListener {
    /**
     * Row ids in display order, so a tapped position indexes both this list and the adapter rows.
     * It stays empty until the first reply, and before then there are no rows to tap.
     */
    private final ArrayList<String> id_alamat = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alamat_saya);
        ((ListView) findViewById(R.id.list_alamat)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> params = new HashMap<>();
                params.put("url", getString(R.string.helpclient) + "akun/pilih_alamat.php");
                params.put("id_user", GueUtils.id_user(AlamatSaya.this));
                params.put("id_alamat", id_alamat.get(position));
                new OkhttpRequester(AlamatSaya.this, params, 2, AlamatSaya.this);
            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("url", getString(R.string.helpclient) + "akun/alamat_saya.php");
        params.put("id_user", GueUtils.id_user(this));
        new OkhttpRequester(this, params, 1, this);
    }

    @Override
    public void onTaskCompleted(String response, int code) {
        // Code 2 is the selection reply. On a failed status cek_status shows the message and the
        // screen stays open for another pick.
        if (code == 2) {
            if (GueUtils.cek_status(this, response)) {
                setResult(RESULT_OK);
                finish();
            }
            return;
        }
        try {
            JSONArray data = new JSONObject(response).getJSONArray("data");
            ArrayList<String> baris = new ArrayList<>();
            // Cleared so that a second load does not leave stale ids ahead of the new rows.
            id_alamat.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject alamat = data.getJSONObject(i);
                id_alamat.add(alamat.optString("id_alamat"));
                // Missing keys read as empty text, so a row without kota simply ends in a comma
                // and a space.
                baris.add(alamat.optString("nama_penerima") + "\n" + alamat.optString("alamat_lengkap") + ", " + alamat.optString("kota"));
            }
            ((ListView) findViewById(R.id.list_alamat)).setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, baris));
        } catch (JSONException e) {
            // A reply that is not JSON or has no data array closes the screen.
            finish();
        }
    }

    @Override
    public void onTimeOut() {
    }
}
