/*
 * Runs the checkout screen for buying a single product. It loads product, address, saldo and
 * bank-account data from the server, lets the user pick a shipping service or local delivery, a
 * payment method and a voucher, and then posts the order. Requests sent through OkhttpRequester
 * come back to onTaskCompleted tagged by a category number: 1 for checkout details, 2 for order
 * submission and 3 for the voucher check. Two inner AsyncTask classes fetch the expedition list
 * and the shipping costs over HttpURLConnection. addData rebuilds the price state and wires
 * listeners, GetKotaMethod_single fills the expedition spinner and calls initializeTransaksiTipe,
 * and picking an expedition runs getAllHarga or the custom-tariff path. Shared fields such as
 * hitung_harga, jumlah_potongan, saldo_user, ongkir and send carry the running amounts between
 * these callbacks, and every displayed total is recomputed from them.
 */
package co.calvorix.KONFIRMASI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import co.calvorix.AKUN.AlamatSaya;
import co.calvorix.AKUN.TambahAlamat;
import co.calvorix.AsyncTaskCompleteListener;
import co.calvorix.DeliveryMapActivity;
import co.calvorix.GueUtils;
import co.calvorix.OkhttpRequester;
import co.calvorix.R;

import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives OkhttpRequester results through onTaskCompleted, with the category number passed at
 * each request, and timeouts through onTimeOut.
 */
public class KonfirmasiTranskasiSingle extends AppCompatActivity implements AsyncTaskCompleteListener {
    private TextView catatan, kontak_detail, alamat_lengkap, alamat_kota, judul_barang;
    /**
     * id_origin comes from the product data and is sent both to the expedition lookup and with the
     * order. otomatis is "1" or "0" to mirror switch_konfirmasi, and it is posted as
     * konfirmasi_otomatis.
     */
    private String id_origin, id_barang, jumlah_item, otomatis = "0";
    /**
     * hitung_harga is the item subtotal (quantity times the unit or tier price) without shipping.
     * jumlah_potongan is the voucher discount subtracted from every total. saldo_user is compared
     * against the total to decide whether saldo payment is possible.
     */
    private int hitung_harga = 0, saldo_user = 0, jumlah_potongan = 0;
    private Spinner harga_ongkir_single, spinner_kota_single;
    /**
     * ongkir and send are parallel lists indexed by the position in harga_ongkir_single: the cost
     * as a numeric string and the service label. array_eks holds the expedition names behind
     * spinner_kota_single and is also the bound for the automatic retry in getAllHarga.
     */
    private ArrayList<String> ongkir, send, array_eks;
    private ProgressBar progres_pembayaran;
    private ImageView gambar_keranjang;
    CashbackClass cashbackClass;
    private TextView berat_total;
    private RadioButton radio_delivery, radio_ekspedisi;
    private RadioGroup grup_delivery;
    private LinearLayout linier_delivery, linier_ekspedisi;
    /**
     * Only the key "kiriman" is used, holding a "cost,label" string that the order button posts
     * when no COD or delivery case overrides it.
     */
    private LinkedHashMap<String, String> sendOnkir;
    private TextView txt_voucher, harga_produk, qty;
    private CardView ongkir_single_linier, card_alamat;
    /**
     * promo acts as a one-shot guard. While it is false, the next change of switch_promo only sets
     * it back to true, so an uncheck made by the code neither opens the voucher dialog nor reloads
     * prices. digital_c becomes true once the expedition list reports a digital product.
     */
    private Boolean promo = true, digital_c = false;
    private Switch switch_dropship, switch_konfirmasi, switch_promo;
    ArrayList<ListRekening> listRekenings;
    private Spinner spinner_rekening;
    /**
     * Created only when the expedition list contains a DELIVERY entry. Every listener that reads
     * it is installed in that same branch or runs only while radio_delivery is checked.
     */
    private DeliveryClass deliveryClass;
    private TextView jumlah_saldo;
    private Dialog dialogVoucher;
    private Button info_otomatis;
    /**
     * An empty string means no voucher is applied. The code and jumlah_potongan are posted only
     * when this is non-empty.
     */
    private String kode_voucher = "";
    private TextView saldo_tidak_cukup;
    private Button tambah_alamat;
    /**
     * Set when the expedition list has a KOSTUM entry. Its name is matched against the selected
     * expedition to choose the local tariff instead of a remote cost lookup.
     */
    private KostumEkspedisi kostumEkspedisi;
    private TextView total_transaksi;
    private LinearLayout linierLayout132;

    private LinearLayout linier_transfer, linier_saldo, linier_kode_unik;
    private RadioButton radio_transfer, radio_saldo;

    private RadioButton radio_cod;
    /**
     * Holds the name of the last expedition whose name contains "COD". It is compared with "COD
     * MANUAL" and "COD JNT" to choose between a manual shipping charge and a J&T cost lookup.
     */
    private String tipe_cod = "";
    private Button pilih_alamat_single;
    private View viewVoucher;
    /**
     * Becomes true the first time a DELIVERY entry is processed, so later reloads of the
     * expedition list do not rewire the delivery listeners or rebuild deliveryClass.
     */
    private Boolean delivery = false;
    private TextView harga_keranjang, txt_tipe_cod;
    private Button konfirmasi_belanja;
    /**
     * Index of the next expedition to try when a cost lookup returns no services. It only
     * increases, so each later expedition is tried at most once over the activity's life.
     */
    private int retest = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi_transkasi_single);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When the store is flagged closed, the screen closes before any view is bound. The return
        // matters because finish only schedules the close and the rest of onCreate would otherwise
        // run. The toast still shows after finish.
        boolean libur = GueUtils.getLibur(this);
        if (libur) {
            finish();
            Toast toast = Toast.makeText(this, "Maaf, toko " + getString(R.string.toko_name) + " saat ini sedang tutup.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Both extras feed the server requests. jumlah_item is later run through Integer.parseInt
        // for the stock check, the weight and the price, so it must be a numeric string.
        id_barang = getIntent().getStringExtra("id_barang");
        jumlah_item = getIntent().getStringExtra("jumlah_item");

        linier_saldo = findViewById(R.id.linier_saldo);
        linier_transfer = findViewById(R.id.linier_transfer);
        switch_promo = findViewById(R.id.switch_promo);
        radio_saldo = findViewById(R.id.radio_saldo);
        radio_transfer = findViewById(R.id.radio_transfer);
        switch_konfirmasi = findViewById(R.id.switch_konfirmasi);
        linier_kode_unik = findViewById(R.id.linier_kode_unik);
        switch_dropship = findViewById(R.id.switch_dropship);
        alamat_kota = findViewById(R.id.alamat_kota);
        radio_cod = findViewById(R.id.radio_cod);
        radio_delivery = findViewById(R.id.radio_delivery);
        radio_ekspedisi = findViewById(R.id.radio_ekspedisi);
        jumlah_saldo = findViewById(R.id.jumlah_saldo);
        saldo_tidak_cukup = findViewById(R.id.saldo_tidak_cukup);
        total_transaksi = findViewById(R.id.total_transaksi);
        spinner_rekening = findViewById(R.id.spinner_rekening);
        ongkir_single_linier = findViewById(R.id.ongkir_single_linier);
        txt_voucher = findViewById(R.id.txt_voucher);
        gambar_keranjang = findViewById(R.id.chat_gambar);
        berat_total = findViewById(R.id.detail_harga_barang);
        pilih_alamat_single = findViewById(R.id.pilih_alamat_single);
        qty = findViewById(R.id.detail_jumlah);
        progres_pembayaran = findViewById(R.id.progres_pembayaran);
        harga_produk = findViewById(R.id.harga_produk);
        linierLayout132 = findViewById(R.id.linearLayout132);
        txt_tipe_cod = findViewById(R.id.tipe_cod);
        grup_delivery = findViewById(R.id.grup_delivery);
        alamat_lengkap = findViewById(R.id.alamat_lengkap);
        judul_barang = findViewById(R.id.judul_chat);
        harga_keranjang = findViewById(R.id.harga_barang_fav);
        konfirmasi_belanja = findViewById(R.id.konfirmasi_belanja);
        tambah_alamat = findViewById(R.id.tambah_alamat);
        catatan = findViewById(R.id.catatan_txt2);
        kontak_detail = findViewById(R.id.kontak_detail);
        harga_ongkir_single = findViewById(R.id.harga_ongkir_single);
        spinner_kota_single = findViewById(R.id.spinner_kota_single);


        // Checkout data is requested only for a signed-in user, that is, when id_user is not
        // "none". Otherwise the screen keeps its bare layout and the order button is never wired.
        if (!GueUtils.id_user(this).equals("none"))getData();



        // Turning the voucher switch on opens the voucher dialog. Turning it off removes the
        // discount and recomputes the total. Both actions are skipped once after the code itself
        // unchecks the switch with promo set to false.
        switch_promo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (promo){
                    if (b){
                        // A new dialog is built on each check. The entered code is verified with
                        // request category 3, and onTaskCompleted applies or rejects the voucher
                        // and dismisses this dialog.
                        dialogVoucher = new Dialog(KonfirmasiTranskasiSingle.this);
                        dialogVoucher.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        viewVoucher = getLayoutInflater().inflate(R.layout.dialog_voucher, null);
                        dialogVoucher.setContentView(viewVoucher);
                        dialogVoucher.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        Button cekVoucher = viewVoucher.findViewById(R.id.cek_voucher);
                        final EditText isi_voucher = viewVoucher.findViewById(R.id.isi_voucher);
                        cekVoucher.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HashMap<String, String> param = new HashMap<>();
                                param.put("url", getString(R.string.helpclient) + "transaksi/set_voucher.php");
                                param.put("r", getString(R.string.width_sign_title));
                                param.put("isi_voucher", isi_voucher.getText().toString());
                                new OkhttpRequester(KonfirmasiTranskasiSingle.this, param, 3, KonfirmasiTranskasiSingle.this);
                            }
                        });
                        // Cancelling the dialog sets promo to false before unchecking the switch.
                        // The resulting callback then only restores promo instead of running the
                        // discount-removal branch.
                        dialogVoucher.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                promo = false;
                                switch_promo.setChecked(false);
                            }
                        });
                        dialogVoucher.show();
                    }else{
                        jumlah_potongan = 0;
                        kode_voucher = "";
                        txt_voucher.setVisibility(View.GONE);
                        if (radio_delivery.isChecked()){
                            if (deliveryClass.getNama_lokasi() != null){
                                // Example: a delivery cost of 12000 plus a subtotal of 50000 minus
                                // no discount gives 62000. The saldo warning is hidden when
                                // saldo_user covers that amount, and it is never re-shown on this
                                // path.
                                String totalString = String.valueOf(deliveryClass.getTotal_ongkir() + hitung_harga - jumlah_potongan);
                                total_transaksi.setText(GueUtils.getAngkaHarga(totalString));
                                if (saldo_user >= Integer.parseInt(totalString))saldo_tidak_cukup.setVisibility(View.GONE);
                            }else{
                                // No delivery location has been chosen yet, so the total is the
                                // subtotal alone.
                                String totalString = String.valueOf(hitung_harga  - jumlah_potongan);
                                total_transaksi.setText(GueUtils.getAngkaHarga(totalString));
                                if (saldo_user >= Integer.parseInt(totalString))saldo_tidak_cukup.setVisibility(View.GONE);
                            }

                        }
                        else getData();
                    }
                } else {
                    // This consumes the guard set before a programmatic uncheck, so the next user
                    // change behaves normally again.
                    promo = true;
                }
            }
        });

        info_otomatis = findViewById(R.id.info_otomatis);
        // Both address screens use request code 400, and onActivityResult reloads the checkout
        // data when either returns RESULT_OK. The product extras let TambahAlamat know which
        // single purchase it came from.
        tambah_alamat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KonfirmasiTranskasiSingle.this, TambahAlamat.class);
                intent.putExtra("dari", "single");
                intent.putExtra("id_barang", id_barang);
                intent.putExtra("jumlah_item", jumlah_item);
                startActivityForResult(intent, 400);
            }
        });

        pilih_alamat_single.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KonfirmasiTranskasiSingle.this, AlamatSaya.class);
                intent.putExtra("dari", "konfirmasi");
                startActivityForResult(intent, 400);
            }
        });

        // Shows a static information dialog about automatic confirmation. Nothing on this screen
        // depends on it.
        info_otomatis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialogOtomatis = new Dialog(KonfirmasiTranskasiSingle.this);
                dialogOtomatis.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_info_otomatis, null);
                dialogOtomatis.setContentView(dialogView);
                dialogOtomatis.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogOtomatis.show();
            }
        });

        // The saldo payment choice is revealed only when the saldo feature is enabled. addData and
        // the advanced settings may hide it again.
        if (GueUtils.getStatusSaldo(this))radio_saldo.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a rooted device the user id is reported with category 8, which onTaskCompleted does
        // not handle, so the response is ignored. The user is then logged out and the screen
        // closes.
        if (GueUtils.isRootedDevice()){
            HashMap<String, String> params = new HashMap<>();
            params.put("url", getString(R.string.helpclient) + "rooted.php");
            params.put("id_user", GueUtils.id_user(this));
            new OkhttpRequester(this, params, 8, this);
            GueUtils.logout(this);
            Toasty.error(this, "Aplikasi tidak bisa berjalan pada Android root", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are acted on only from Lollipop onward. On older versions, returning from the
        // address or map screens changes nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (requestCode == 400){
                if (resultCode == RESULT_OK){
                    getData();
                }
            }else if (requestCode == 47){
                if (resultCode == RESULT_OK){
                    deliveryClass.setLat_member(data.getDoubleExtra("lat_member", 0));
                    deliveryClass.setLng_member(data.getDoubleExtra("lng_member", 0));
                    deliveryClass.setNama_lokasi(data.getStringExtra("nama"));
                    deliveryClass.setNo_hp_delivery(data.getStringExtra("no_hp_delivery"));
                    deliveryClass.setTotal_ongkir(data.getIntExtra("total_harga", 1000));
                    findViewById(R.id.linier_selsai_delivery).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.total_ongkir)).setText(GueUtils.getAngkaHarga(String.valueOf(deliveryClass.getTotal_ongkir())));
                    ((TextView)findViewById(R.id.nama_delivery)).setText(deliveryClass.getNama_lokasi());
                    // The total is computed as delivery cost plus subtotal minus discount; for
                    // example 15000 + 80000 - 5000 gives 90000. The order button is shown because
                    // a location now exists.
                    String totalString = String.valueOf(deliveryClass.getTotal_ongkir() + hitung_harga - jumlah_potongan);
                    total_transaksi.setText(GueUtils.getAngkaHarga(totalString));
                    konfirmasi_belanja.setVisibility(View.VISIBLE);
                    if (saldo_user >= Integer.parseInt(totalString))saldo_tidak_cukup.setVisibility(View.GONE);
                }else if (resultCode !=RESULT_CANCELED){
                    Toasty.warning(KonfirmasiTranskasiSingle.this, "Maaf, silahkan coba kembali", Toast.LENGTH_LONG).show();
                    konfirmasi_belanja.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides the order button, keeping its space, until the reloaded details and a shipping choice
     * show it again. The response, category 1, goes to addData. The saldo flag is sent only when
     * the saldo feature is enabled.
     */
    private void getData() {
        konfirmasi_belanja.setVisibility(View.INVISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", getString(R.string.helpclient) + "transaksi/detail_konfirmasi_single.php");
        params.put("id_user", GueUtils.id_user(this));
        params.put("r", getString(R.string.width_sign_title));
        params.put("id_barang", id_barang);
        if (GueUtils.getStatusSaldo(this))params.put("saldo", "true");
        new OkhttpRequester(this, params, 1, this);
    }

    @Override
    public void onTimeOut() {
        GueUtils.removeSimpleProgressDialog();
        Toasty.warning(this, "Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTaskCompleted(String result, int cat) {
        // The order response must contain at least two entries in "data". The first is checked by
        // GueUtils.cek_status and the second carries nomor_pembayaran. A malformed response warns
        // the user and closes the screen.
        if (cat == 2){
            GueUtils.removeSimpleProgressDialog();
            Intent intent;
            try {
                JSONObject object = new JSONObject(result);
                result.replace("\\", "");
                JSONArray array = object.getJSONArray("data");
                JSONObject jo = array.getJSONObject(0);
                JSONObject jo2 = array.getJSONObject(1);
                if (GueUtils.cek_status(this, jo.toString())){
                    // The next screen depends on the payment radios. COD opens CashOnDelivery as
                    // "manual" only for COD MANUAL and as "jnt" for any other COD type. Saldo
                    // payment also opens CashOnDelivery with "jnt". Transfer opens
                    // Transaksi_Dibuat.
                    if (radio_cod.isChecked()){
                        intent = new Intent(KonfirmasiTranskasiSingle.this, CashOnDelivery.class);
                        if (tipe_cod.equals("COD MANUAL"))intent.putExtra("tipe_cod", "manual");
                        else intent.putExtra("tipe_cod", "jnt");
                    }else{
                        if (radio_saldo.isChecked()){
                            intent = new Intent(KonfirmasiTranskasiSingle.this, CashOnDelivery.class);
                            intent.putExtra("tipe_cod", "jnt");
                        }else
                            intent = new Intent(KonfirmasiTranskasiSingle.this, Transaksi_Dibuat.class);
                    }
                    intent.putExtra("nomor_pembayaran", jo2.optString("nomor_pembayaran"));
                    intent.putExtra("dari", "konfirmasi");
                    startActivity(intent);
                    finish();
                }

            } catch (JSONException e) {
                Toasty.warning(KonfirmasiTranskasiSingle.this, "Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
                finish();
            }
        }else if (cat == 1){
            addData(result);
        }else if (cat == 3){
            try {
                JSONObject object = new JSONObject(result);
                result.replace("\\", "");
                JSONArray array = object.getJSONArray("voucher");
                final JSONObject jo2 = array.getJSONObject(0);
                // An empty kode_voucher in the reply means the code was not found. The message is
                // shown inside the still-open dialog, so the user can try another code.
                if (jo2.optString("kode_voucher").equals("")){
                    TextView no_voucher = viewVoucher.findViewById(R.id.no_voucher);
                    no_voucher.setVisibility(View.VISIBLE);
                }
                else{
                    txt_voucher.setVisibility(View.VISIBLE);
                    // The minimum purchase is checked against the subtotal only, so shipping never
                    // counts toward it.
                    if (hitung_harga >= jo2.optInt("minimal_belanja")){
                        try{
                            switch (jo2.optString("tipe")){
                                case "diskon":
                                    // A percentage uses integer arithmetic on the subtotal: 150000
                                    // * 10 / 100 gives 15000, and 99999 * 10 / 100 truncates to
                                    // 9999.
                                    jumlah_potongan = hitung_harga * jo2.optInt("jumlah_potongan") / 100;
                                    break;
                                case "potongan":
                                    jumlah_potongan = jo2.optInt("jumlah_potongan");
                                    break;
                                // For free shipping the discount equals the current shipping cost.
                                // That is the delivery cost when a location is set, or else the
                                // cost at the selected position of ongkir. Without a location the
                                // user is asked to choose one, and the OK button clears the
                                // voucher.
                                case "gratis_ongkir":
                                    if (radio_delivery.isChecked() && deliveryClass.getNama_lokasi() != null)jumlah_potongan = deliveryClass.getTotal_ongkir();
                                    else if (radio_delivery.isChecked() && deliveryClass.getNama_lokasi() == null){
                                        new AlertDialog.Builder(KonfirmasiTranskasiSingle.this).setMessage("Silahkan tentukan lokasi pengiriman terlebih dulu untuk bisa menggunakan voucher ini.")
                                                .setPositiveButton("OKE", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        kode_voucher = "";
                                                        promo = false;
                                                        switch_promo.setChecked(false);
                                                        txt_voucher.setVisibility(View.GONE);
                                                    }
                                                }).setCancelable(false)
                                                .show();
                                    }else{
                                        // If ongkir has not been filled, or the selected cost is
                                        // not numeric, the exception goes to the catch below and
                                        // the voucher is refused.
                                        if (ongkir.get(harga_ongkir_single.getSelectedItemPosition()) != null)jumlah_potongan = Integer.parseInt(ongkir.get(harga_ongkir_single.getSelectedItemPosition()));
                                        else new AlertDialog.Builder(KonfirmasiTranskasiSingle.this).setMessage("Ongkos kirim gagal ditemukan, silahkan pilih ongkos kirim terlebih dulu")
                                                .setPositiveButton("OKE", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        kode_voucher = "";
                                                        promo = false;
                                                        switch_promo.setChecked(false);
                                                        txt_voucher.setVisibility(View.GONE);
                                                    }
                                                }).setCancelable(false)
                                                .show();
                                    }
                                    break;
                            }
                        }catch (Exception e){
                            promo = false;
                            switch_promo.setChecked(false);
                            txt_voucher.setVisibility(View.GONE);
                            dialogVoucher.dismiss();
                            jumlah_potongan = 0;
                            Toasty.warning(KonfirmasiTranskasiSingle.this, "Maaf, Voucher tidak dapat digunakan.", Toast.LENGTH_LONG).show();
                            return;
                        }


                        // A maksimal_potongan of 0 means no cap. Example: a computed 15000 with a
                        // cap of 10000 becomes 10000.
                        if (jo2.optInt("maksimal_potongan") != 0) {
                            if (jumlah_potongan > jo2.optInt("maksimal_potongan"))
                                jumlah_potongan = jo2.optInt("maksimal_potongan");
                        }
                        kode_voucher = jo2.optString("kode_voucher");
                        txt_voucher.setText("Voucher berhasil diterapkan.\nAnda mendapatkan potongan\nsebesar " + GueUtils.getAngkaHarga(String.valueOf(jumlah_potongan)));
                        // For expedition shipping the details are reloaded. addData resets
                        // hitung_harga but keeps jumlah_potongan, so the shipping-spinner listener
                        // recomputes the total with the new discount. For delivery the total is
                        // computed directly.
                        if (!radio_delivery.isChecked()) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("url", getString(R.string.helpclient) + "transaksi/detail_konfirmasi_single.php");
                            params.put("id_user", GueUtils.id_user(this));
                            params.put("r", getString(R.string.width_sign_title));
                            params.put("id_barang", id_barang);
                            new OkhttpRequester(KonfirmasiTranskasiSingle.this, params, 1, this);
                        } else {
                            total_transaksi.setText(GueUtils.getAngkaHarga(String.valueOf(deliveryClass.getTotal_ongkir() + hitung_harga - jumlah_potongan)));
                        }
                        if (dialogVoucher != null)dialogVoucher.dismiss();
                    }else{
                        Toasty.error(KonfirmasiTranskasiSingle.this, "Minimal belanja harus senilai " + GueUtils.getAngkaHarga(jo2.optString("minimal_belanja")) + " untuk menggunakan voucher ini", Toasty.LENGTH_LONG, true).show();
                        promo = false;
                        switch_promo.setChecked(false);
                        if (dialogVoucher != null)dialogVoucher.dismiss();
                    }
                }
            } catch (JSONException e) {
                finish();
            }
        }
    }

    /**
     * Parses the checkout-details response and rebuilds the subtotal, weight, saldo, address and
     * bank-account views. For a saved address it starts the expedition lookup and wires the
     * shipping, order, confirmation and dropship listeners. It runs again after every getData or
     * voucher reload, so it resets the subtotal and shipping maps first and replaces listeners
     * rather than stacking them.
     */
    private void addData(String result) {

        int harga_grosir;
        try {
            hitung_harga = 0;
            // Resynced from the switch because a reload must keep the user's earlier choice of
            // automatic confirmation.
            otomatis = switch_konfirmasi.isChecked() ? "1" : "0";
            send = new ArrayList<>();
            sendOnkir = new LinkedHashMap<>();
            JSONObject object = new JSONObject(result);
            result.replace("\\", "");
            // The catatan_tambahan extra is expected on the launching intent. An empty value hides
            // the note view, and its text is later posted as catatan.
            if (getIntent().getStringExtra("catatan_tambahan").equals(""))catatan.setVisibility(View.GONE);
            else catatan.setText(getIntent().getStringExtra("catatan_tambahan"));
            JSONArray array2 = object.getJSONArray("rekening");
            // A first entry with status "none" means there are no accounts. listRekenings then
            // stays null, and the order button refuses a transfer payment in that case.
            if (!array2.getJSONObject(0).optString("status").equals("none")){
                listRekenings = new ArrayList<>();
                for (int z = 0; z < array2.length(); z++) {
                    JSONObject jo = array2.getJSONObject(z);
                    ListRekening listRekening = new ListRekening(jo.optString("nama_bank"), jo.optString("logo"));
                    listRekenings.add(listRekening);
                }
                SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, listRekenings);
                spinner_rekening.setAdapter(spinnerAdapter);
            }
            JSONArray array = object.getJSONArray("data");
            JSONObject data_barang = array.getJSONObject(0);

            judul_barang.setText(data_barang.optString("nama_barang"));
            // An empty stock, or a quantity above the stock, warns the user and closes the screen.
            // The comparison uses the integer stock_barang value from the product data.
            if (data_barang.optInt("stok_barang") <= 0){
                Toasty.warning(KonfirmasiTranskasiSingle.this, "Maaf, Stok produk ini sedang kosong", Toast.LENGTH_LONG).show();
                finish();
            }else if (Integer.parseInt(jumlah_item) > data_barang.optInt("stok_barang")){
                Toasty.warning(KonfirmasiTranskasiSingle.this, "Maaf, Jumlah pesanan anda melebihi stok", Toast.LENGTH_LONG).show();
                finish();
            }
            // The weight in grams is the quantity times the per-item weight; for example 3 items
            // of 250 give 750. It is also the weight handed to the custom tariff.
            int hitung_berat = Integer.parseInt(jumlah_item) * Integer.parseInt(data_barang.optString("berat"));
            getSupportActionBar().setTitle("Beli " + data_barang.optString("nama_barang"));

            // harga_grosir is a JSON array of tiers. Every tier whose jumlah is at or below the
            // quantity overwrites the price, so the last matching tier in array order wins.
            // Example: quantity 5 with tiers {3: 9000} and {10: 8000} gives 9000, and the subtotal
            // is 45000.
            try {
                JSONArray jsonArray = new JSONArray(data_barang.optString("harga_grosir"));
                harga_grosir = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    if (Integer.parseInt(jumlah_item) >= jo.optInt("jumlah")) {
                        harga_grosir = jo.optInt("harga");
                    }
                }
                // A zero means no tier matched, so the base price applies. A missing or malformed
                // tier array also falls back to the base price in the catch.
                if (harga_grosir > 0){
                    harga_produk.setText(GueUtils.getAngkaHarga(String.valueOf(harga_grosir)));
                    hitung_harga = Integer.parseInt(jumlah_item) * harga_grosir;
                }else{
                    harga_produk.setText(GueUtils.getAngkaHarga(data_barang.optString("harga_barang")));
                    hitung_harga = Integer.parseInt(jumlah_item) * data_barang.optInt("harga_barang");
                }

            } catch (Exception e) {
                harga_produk.setText(GueUtils.getAngkaHarga(data_barang.optString("harga_barang")));
                hitung_harga = Integer.parseInt(jumlah_item) * data_barang.optInt("harga_barang");
            }

            // Cashback is evaluated only when the saldo feature is on and setting_barang holds a
            // cashback object. CashbackClass reports through the callback whether the subtotal
            // qualifies. The order button later posts its JSON when the cashback is above zero.
            if (GueUtils.getStatusSaldo(this) && !data_barang.optString("setting_barang").equals("") && !data_barang.optString("setting_barang").equals("null")){
                try {
                    JSONObject jsonObject = new JSONObject(data_barang.optString("setting_barang"));
                    if (jsonObject.has("cashback")){
                        JSONObject cbo = jsonObject.getJSONObject("cashback");
                        cashbackClass = new CashbackClass(this, cbo.optString("tipe_cashback"), cbo.optString("caption"), cbo.optInt("jumlah_cashback"), cbo.optInt("minimum_pembelian"), cbo.optInt("maksimal_cashback"));
                        cashbackClass.setTotal_belanja(hitung_harga, new CashbackClass.CashbackReturn() {
                            @Override
                            public void isCashbackAvailable(String cashbackInt, Boolean isAvailable) {
                                if (isAvailable){
                                    TextView cashback_txt = findViewById(R.id.cashback_txt);
                                    String nama_saldo = GueUtils.getNamaSaldo(KonfirmasiTranskasiSingle.this).equals("Saldo") ? "" : GueUtils.getNamaSaldo(KonfirmasiTranskasiSingle.this);
                                    cashback_txt.setVisibility(View.VISIBLE);
                                    cashback_txt.setText("Anda mendapatkan cashback " + GueUtils.getAngkaHarga(cashbackInt) + ".\nCashback akan masuk ke saldo " + nama_saldo + " setelah transaksi selesai.");
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    finish();
                }
            }

            berat_total.setText(String.valueOf(hitung_berat) + " gr");

            if (!data_barang.optString("url_gambar_barang").equals("") && !data_barang.optString("url_gambar_barang").equals("null")){
                Picasso.with(this).load(data_barang.optString("url_gambar_barang")).placeholder(R.drawable.progress_image).fit().into(gambar_keranjang);
            }

            id_origin = data_barang.optString("id_origin");
            qty.setText(jumlah_item);
            harga_keranjang.setText(GueUtils.getAngkaHarga(String.valueOf(hitung_harga)));

            JSONArray alamat_user = object.getJSONArray("alamat_user");
            JSONObject flag_alamat = alamat_user.getJSONObject(0);

            JSONArray js_saldo = object.getJSONArray("saldo");
            JSONObject saldo = js_saldo.getJSONObject(0);
            // Status "belum" shows a zero saldo with the insufficiency warning. "tidak_aktif"
            // hides saldo payment. Any other status reads jumlah_saldo, when present, into
            // saldo_user. The label uses the app name when the configured saldo name is the
            // default "Saldo".
            if (saldo.optString("status").equals("belum")){
                saldo_tidak_cukup.setVisibility(View.VISIBLE);
                if (GueUtils.getNamaSaldo(this).equals("Saldo"))radio_saldo.setText("Gunakan saldo aplikasi " + getString(R.string.app_name));
                else radio_saldo.setText("Gunakan saldo " + GueUtils.getNamaSaldo(this));
                saldo_user = 0;
                jumlah_saldo.setText("Saldo anda sebesar " + GueUtils.getAngkaHarga("0"));
            }else if (saldo.optString("status").equals("tidak_aktif")){
                radio_saldo.setVisibility(View.GONE);
            }else{
                if (!saldo.optString("jumlah_saldo").equals("")){
                    saldo_user = saldo.optInt("jumlah_saldo");
                    if (GueUtils.getNamaSaldo(this).equals("Saldo")){
                        jumlah_saldo.setText("Saldo anda sebesar " + GueUtils.getAngkaHarga(saldo.optString("jumlah_saldo")));
                        radio_saldo.setText("Gunakan saldo aplikasi " + getString(R.string.app_name));
                    }
                    else{
                        jumlah_saldo.setText("Saldo " + GueUtils.getNamaSaldo(this) + " anda sebesar " + GueUtils.getAngkaHarga(saldo.optString("jumlah_saldo")));
                        radio_saldo.setText("Gunakan saldo " + GueUtils.getNamaSaldo(this));
                    }
                }
            }

            // With no saved address, the summary and the order button are hidden and the
            // add-address screen opens automatically. Its RESULT_OK under request 400 triggers a
            // fresh getData.
            if (flag_alamat.optString("status").equals("none")){
                linierLayout132.setVisibility(View.GONE);
                konfirmasi_belanja.setVisibility(View.GONE);
                Toasty.info(KonfirmasiTranskasiSingle.this, "Silahkan tambahkan alamat pengiriman anda", Toast.LENGTH_LONG, true).show();
                progres_pembayaran.setVisibility(View.GONE);
                tambah_alamat.performClick();
            }else{
                linierLayout132.setVisibility(View.VISIBLE);
                alamat_lengkap.setText(flag_alamat.optString("alamat_lengkap"));
                alamat_kota.setText(flag_alamat.optString("kecamatan") + ", " + flag_alamat.optString("kota") + ", " + flag_alamat.optString("provinsi") +  ", " + flag_alamat.optString("kode_pos"));
                kontak_detail.setText(flag_alamat.optString("nama_penerima") + ", " + flag_alamat.optString("nomor_telepon"));

                // Loads the expeditions for this product's origin. GetKotaMethod_single fills
                // spinner_kota_single, and the selection listener registered next then fetches the
                // costs for the chosen expedition.
                new GetKotaMethod_single(spinner_kota_single).execute(getString(R.string.helpclient) + "ongkir/ekspedisi.php?id_aplikasi=" + getString(R.string.width_sign_title) + "&id_origin=" + id_origin);
                spinner_kota_single.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // The custom tariff is used when the selected label equals the custom
                        // expedition's name. Otherwise costs are fetched remotely, with the
                        // courier name lower-cased.
                        if (kostumEkspedisi != null && kostumEkspedisi.getNama_kostum_ekspedisi().equals(spinner_kota_single.getSelectedItem().toString())){
                            setHargaOngkirKostum(GueUtils.convertDouble(hitung_berat));
                        }else {
                            new getAllHarga(harga_ongkir_single, false).execute(getString(R.string.helpclient) + "ongkir/hitung_ongkir_single.php?id_barang=" + id_barang + "&jumlah=" + jumlah_item + "&nama_kurir=" + spinner_kota_single.getSelectedItem().toString().toLowerCase() + "&id=" + GueUtils.id_user(KonfirmasiTranskasiSingle.this));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // On a reload while delivery is active and a location exists, the total is
                // recomputed because the expedition listeners will not update it.
                if (radio_delivery.isChecked() && deliveryClass.getNama_lokasi() != null){
                    total_transaksi.setText(GueUtils.getAngkaHarga(String.valueOf(deliveryClass.getTotal_ongkir() + hitung_harga- jumlah_potongan)));
                }

                // Each shipping choice recomputes the total from the subtotal, the cost at the
                // same index in ongkir and the discount. It toggles the order button on whether
                // saldo covers it, and records the matching "kiriman" value.
                harga_ongkir_single.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Example: 45000 + 18000 - 5000 gives 58000. A discount larger than the
                        // sum is clamped so the total never goes below 0.
                        int total = hitung_harga + Integer.parseInt(ongkir.get(i)) - jumlah_potongan;
                        if (total < 0)total = 0;
                        // Only saldo payment can be blocked here. With transfer or COD selected
                        // the button is always shown.
                        if (radio_saldo.isChecked() && total > saldo_user){
                            konfirmasi_belanja.setVisibility(View.GONE);
                            if (GueUtils.getNamaSaldo(KonfirmasiTranskasiSingle.this).equals("Saldo"))saldo_tidak_cukup.setText(GueUtils.getNamaSaldo(KonfirmasiTranskasiSingle.this) + " anda tidak cukup");
                            else saldo_tidak_cukup.setText("Saldo " + GueUtils.getNamaSaldo(KonfirmasiTranskasiSingle.this) + " anda tidak cukup");
                            saldo_tidak_cukup.setVisibility(View.VISIBLE);
                        }
                        else {
                            konfirmasi_belanja.setVisibility(View.VISIBLE);
                            saldo_tidak_cukup.setVisibility(View.GONE);
                        }

                        total_transaksi.setText(GueUtils.getAngkaHarga(String.valueOf(total)) + ",-");

                        try {
                            // Pairs the cost with the label at the same index, for example
                            // "18000,jne REG". Any exception is swallowed so the total still
                            // shows.
                            sendOnkir.put("kiriman", ongkir.get(i) + "," + send.get(i));
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }



            // Builds the order request (category 2). Delivery data, voucher, cashback and dropship
            // fields are added only when they apply. The request is sent only if the dropship
            // fields validate and the chosen payment method is usable.
            konfirmasi_belanja.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean syarat_dropship = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("url", getString(R.string.helpclient) + "transaksi/simpan_ke_transaksi_single.php");
                    params.put("id_user", GueUtils.id_user(KonfirmasiTranskasiSingle.this));
                    params.put("r", getString(R.string.width_sign_title));
                    // Delivery coordinates and contact are attached only when delivery is selected
                    // and a non-empty location name was returned by the map screen.
                    if (radio_delivery.isChecked() && deliveryClass.getNama_lokasi() != null && !deliveryClass.getNama_lokasi().equals("")){
                        try {
                            JSONObject objectDelivery = new JSONObject();
                            objectDelivery.put("lat_member", String.valueOf(deliveryClass.getLat_member()));
                            objectDelivery.put("lng_member", String.valueOf(deliveryClass.getLng_member()));
                            objectDelivery.put("lat_client", String.valueOf(deliveryClass.getLat_client()));
                            objectDelivery.put("lng_client", String.valueOf(deliveryClass.getLng_client()));
                            objectDelivery.put("nama_jalan", deliveryClass.getNama_lokasi());
                            objectDelivery.put("no_delivery", deliveryClass.getNo_hp_delivery());
                            params.put("delivery_data", objectDelivery.toString());
                        } catch (JSONException e) {
                            finish();
                        }
                    }
                    params.put("konfirmasi_otomatis", otomatis);
                    // total_harga is the subtotal before shipping and discount. The shipping cost
                    // travels separately in "kiriman" and the discount in jumlah_potongan.
                    params.put("total_harga", String.valueOf(hitung_harga));
                    params.put("id_barang", id_barang);
                    params.put("jumlah_barang", jumlah_item);
                    params.put("id_origin", id_origin);
                    params.put("catatan", catatan.getText().toString());
                    if (!kode_voucher.equals("")){
                        params.put("kode_voucher", kode_voucher);
                        params.put("jumlah_potongan", String.valueOf(jumlah_potongan));
                    }
                    // The shipping field is chosen in order: a manual COD charge of 0, delivery
                    // with COD, delivery without COD, and otherwise the stored "kiriman" value.
                    // For COD JNT that stored value is the one getAllHarga wrote.
                    if (tipe_cod.equals("COD MANUAL") && radio_cod.isChecked())params.put("kiriman", "0,COD MANUAL");
                    else if (radio_delivery.isChecked() && radio_cod.isChecked())params.put("kiriman", String.valueOf(deliveryClass.getTotal_ongkir()) + ",DELIVERY COD");
                    else if (radio_delivery.isChecked() && !radio_cod.isChecked())params.put("kiriman", String.valueOf(deliveryClass.getTotal_ongkir()) + ",DELIVERY");
                    else params.put("kiriman", sendOnkir.get("kiriman"));
                    if (cashbackClass != null){
                        if (cashbackClass.getCashback() > 0 && cashbackClass.getJsonCashback() != null)params.put("cashback", cashbackClass.getJsonCashback().toString());
                    }
                    // A missing sender name or phone flags the field and clears syarat_dropship.
                    // The request is still built but is not sent.
                    if (switch_dropship.isChecked()){
                        EditText nama_pengirim = findViewById(R.id.nama_pengirim), no_hp_dropship = findViewById(R.id.no_hp_dropship);
                        if (TextUtils.isEmpty(nama_pengirim.getText().toString())){
                            nama_pengirim.setError("Masukkan nama pengirim");
                            nama_pengirim.requestFocus();
                            syarat_dropship = false;
                        }else {
                            if (TextUtils.isEmpty(no_hp_dropship.getText().toString())){
                                no_hp_dropship.setError("Masukkan nomor telepon pengirim");
                                no_hp_dropship.requestFocus();
                                syarat_dropship = false;
                            }else {
                                try {
                                    JSONObject dropship = new JSONObject();
                                    dropship.put("nama_pengirim", nama_pengirim.getText().toString());
                                    dropship.put("nomor_pengirim", no_hp_dropship.getText().toString());
                                    params.put("data_dropship", dropship.toString());
                                } catch (JSONException e) {
                                    syarat_dropship = false;
                                }
                            }

                        }

                    }
                    // For saldo payment the total is recomputed from the delivery cost or the
                    // selected expedition cost. The order goes out only if saldo_user covers it;
                    // for example a saldo of 50000 against a total of 58000 shows the warning
                    // instead.
                    if (radio_saldo.isChecked()){
                        int total;
                        if (radio_delivery.isChecked())total = hitung_harga + deliveryClass.getTotal_ongkir() - jumlah_potongan;
                        else total = hitung_harga + Integer.parseInt(ongkir.get(harga_ongkir_single.getSelectedItemPosition())) - jumlah_potongan;
                        if (total < 0)total = 0;
                        params.put("rekening", GueUtils.getNamaSaldo(KonfirmasiTranskasiSingle.this));
                        params.put("gunakan_saldo", "true");
                        if (saldo_user >= total){
                            if (syarat_dropship){
                                new OkhttpRequester(KonfirmasiTranskasiSingle.this, params, 2, KonfirmasiTranskasiSingle.this);
                                GueUtils.showSimpleProgressDialog(KonfirmasiTranskasiSingle.this, "Silahkan Tunggu", "Membuat Pesanan Anda", false);
                            }
                        }
                        else Toasty.warning(KonfirmasiTranskasiSingle.this, "Saldo anda tidak cukup", Toast.LENGTH_LONG).show();
                    }
                    else {
                        // COD is labelled "DELIVERY COD" or "COD". Transfer needs the account list
                        // and posts the bank name at the spinner's selected position.
                        if (radio_cod.isChecked()){
                            if (radio_delivery.isChecked())params.put("rekening", "DELIVERY COD");
                            else params.put("rekening", "COD");
                        }
                        else if (listRekenings == null){
                            Toasty.warning(KonfirmasiTranskasiSingle.this, "Maaf, rekening pembayaran belum tersedia", Toast.LENGTH_LONG).show();
                            return;
                        }
                        else params.put("rekening", listRekenings.get(spinner_rekening.getSelectedItemPosition()).getNama_rekening());
                        // The progress dialog stays until onTaskCompleted (category 2) or
                        // onTimeOut removes it.
                        if (syarat_dropship){
                            new OkhttpRequester(KonfirmasiTranskasiSingle.this, params, 2, KonfirmasiTranskasiSingle.this);
                            GueUtils.showSimpleProgressDialog(KonfirmasiTranskasiSingle.this, "Silahkan Tunggu", "Membuat Pesanan Anda", false);
                        }
                    }

                }
            });

            switch_konfirmasi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b)otomatis = "1";
                    else otomatis = "0";
                }
            });

            // The dropship switch appears only when the dropship setting equals 1, and the sender
            // fields are shown only while it is checked.
            if (GueUtils.getDropship(this) == 1){
                switch_dropship.setVisibility(View.VISIBLE);
                switch_dropship.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        LinearLayout linear_dropship = findViewById(R.id.linier_dropship);
                        if (b)linear_dropship.setVisibility(View.VISIBLE);
                        else linear_dropship.setVisibility(View.GONE);
                    }
                });
            }
        } catch (JSONException e) {
            finish();
        }
    }

    /**
     * Replaces the shipping lists with one entry from the custom expedition, priced by the given
     * weight through kostumEkspedisi.setBerat. Selecting index 0 lets the shipping-spinner
     * listener read ongkir and send at position 0 for the total and the "kiriman" value.
     */
    private void setHargaOngkirKostum(Integer hitung_berat) {
        send = new ArrayList<>();
        ongkir = new ArrayList<>();
        ArrayList<String> buka_ongkir = new ArrayList<>();
        kostumEkspedisi.setBerat(hitung_berat);
        ongkir.add(kostumEkspedisi.getHarga_kostum_ekspedisiString());
        send.add(kostumEkspedisi.getNama_kostum_ekspedisi());
        buka_ongkir.add(GueUtils.getAngkaHarga(kostumEkspedisi.getHarga_kostum_ekspedisiString()));

        konfirmasi_belanja.setVisibility(View.VISIBLE);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, buka_ongkir);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        harga_ongkir_single.setAdapter(dataAdapter);
        harga_ongkir_single.setSelected(false);
        harga_ongkir_single.setSelection(0, true);
        progres_pembayaran.setVisibility(View.GONE);
    }

    /**
     * hitung_cod tells whether a COD expedition exists. The delivery parameter receives the flag
     * for "no non-COD expedition" and hides the field of the same name, which is read as
     * this.delivery. The method wires the COD, transfer and saldo radios, then picks a default
     * payment method.
     */
    private void initializeTransaksiTipe(Boolean hitung_cod, Boolean delivery) {
        if (hitung_cod){
            radio_cod.setVisibility(View.VISIBLE);
            radio_cod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b){
                        konfirmasi_belanja.setText("PESAN");
                        // For COD JNT the J&T cost is fetched in COD mode, and getAllHarga writes
                        // the total and "kiriman" itself. For manual COD the total is the subtotal
                        // minus the discount, for example 60000 - 10000 gives 50000, because
                        // shipping is charged later.
                        if (tipe_cod.equals("COD JNT"))
                            new getAllHarga(harga_ongkir_single, true).execute(getString(R.string.helpclient) + "ongkir/hitung_ongkir_single.php?id_barang=" + id_barang + "&jumlah=" + jumlah_item + "&nama_kurir=jnt&id=" + GueUtils.id_user(KonfirmasiTranskasiSingle.this));
                        else {

                            int total = hitung_harga - jumlah_potongan;
                            if (total < 0)total = 0;
                            total_transaksi.setText(GueUtils.getAngkaHarga(String.valueOf(total)) + ",-");
                            txt_tipe_cod.setText("Ongkos kirim akan kami hitung secara manual");
                            konfirmasi_belanja.setVisibility(View.VISIBLE);
                        }
                        txt_tipe_cod.setVisibility(View.VISIBLE);
                        // The shipping-service list is hidden while COD is chosen, because COD
                        // uses its own shipping cost.
                        ongkir_single_linier.setVisibility(View.GONE);
                    }else{
                        txt_tipe_cod.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Choosing transfer outside delivery reloads the details so the shipping list and total
        // are rebuilt. With delivery and no location yet, the user is told to pick one.
        radio_transfer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    linier_transfer.setVisibility(View.VISIBLE);
                    konfirmasi_belanja.setText("BAYAR");
                    ongkir_single_linier.setVisibility(View.VISIBLE);
                    if (!radio_delivery.isChecked()){
                        getData();
                        progres_pembayaran.setVisibility(View.VISIBLE);
                    } else if (deliveryClass.getNama_lokasi() == null && radio_delivery.isChecked()){
                        Toasty.info(KonfirmasiTranskasiSingle.this, "Silahkan tekan tombol PILIH LOKASI DELIVERY").show();
                    }
                }
                else{
                    linier_transfer.setVisibility(View.GONE);
                }
            }
        });

        // Choosing saldo outside delivery reloads the details, and the shipping listener then
        // re-checks coverage. With delivery, the amount is read back from total_transaksi by
        // removing every non-digit, so a shown 62.000 becomes 62000.
        radio_saldo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    linier_saldo.setVisibility(View.VISIBLE);
                    ongkir_single_linier.setVisibility(View.VISIBLE);
                    konfirmasi_belanja.setText("BAYAR");
                    if (!radio_delivery.isChecked()) {
                        getData();
                    }else {
                        if (deliveryClass.getNama_lokasi() == null && radio_delivery.isChecked()){
                            Toasty.info(KonfirmasiTranskasiSingle.this, "Silahkan tekan tombol PILIH LOKASI DELIVERY").show();
                        }
                        if (saldo_user >= Integer.parseInt(total_transaksi.getText().toString().replaceAll("[^0-9]",""))) {
                            saldo_tidak_cukup.setVisibility(View.GONE);
                        }
                    }
                }
                else{
                    linier_saldo.setVisibility(View.GONE);
                }
            }
        });

        // With no regular expedition, COD is forced. If a DELIVERY option exists only the
        // expedition choice is disabled; otherwise transfer and saldo are disabled too. The button
        // appears at once for manual COD because no cost lookup follows.
        if (delivery){
            radio_cod.setChecked(true);
            if (this.delivery)radio_ekspedisi.setEnabled(false);
            else{
                radio_transfer.setEnabled(false);
                radio_saldo.setEnabled(false);
            }
            progres_pembayaran.setVisibility(View.GONE);
            if (tipe_cod.equals("COD MANUAL")){
                konfirmasi_belanja.setVisibility(View.VISIBLE);
            }
        } else{
            if (!GueUtils.getStatusSaldo(this))radio_transfer.setChecked(true);

            if (radio_transfer.isChecked())radio_transfer.setChecked(true);
            else if (radio_delivery.isChecked()) radio_delivery.setChecked(true);
            else radio_saldo.setChecked(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Respond to the action bar's Up/Home button
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Fetches the shipping costs for one courier and fills harga_ongkir_single. In COD mode it
     * writes only the first service's cost into the total and "kiriman". When the digital flag is
     * set it builds a single free entry and hides the shipping and address views.
     */
    private class getAllHarga extends AsyncTask<String, String, String>{
        Spinner harga_ongkir;

        Boolean cod_jnt;

        getAllHarga(Spinner harga_ongkir, Boolean cod_jnt) {
            this.harga_ongkir = harga_ongkir;
            this.cod_jnt = cod_jnt;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder hasil = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    hasil.append(line).append("\n");
                }
                return hasil.toString();
            } catch (MalformedURLException e) {
                finish();
            } catch (Exception e) {
                finish();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        finish();
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // ongkir and send are replaced on every run, so the shipping-spinner listener always
            // indexes into the lists built for the latest courier.
            StringBuilder buka_ongkir = new StringBuilder();
            send = new ArrayList<>();
            ongkir = new ArrayList<>();
            ArrayList<String> parseCost = new ArrayList<>();

            if (!digital_c){
                try {
                    JSONObject object = new JSONObject(s);
                    s.replace("\\", "");
                    // Expected shape: rajaongkir.results[0].costs. Each costs entry is a service
                    // whose cost[0] gives value and etd.
                    JSONObject rajaongkir = object.getJSONObject("rajaongkir");
                    JSONArray results = rajaongkir.getJSONArray("results");
                    JSONObject kurir = results.getJSONObject(0);
                    JSONArray costs = kurir.getJSONArray("costs");
                    // isNull(0) is also true for an empty array, which is how the case of no
                    // services for this courier is detected.
                    if (!costs.isNull(0)){
                        if (cod_jnt){
                            JSONObject layanan = costs.getJSONObject(0);
                            JSONArray daftar_biaya = layanan.getJSONArray("cost");
                            JSONObject biaya = daftar_biaya.getJSONObject(0);

                            // COD J&T uses the first service only. Example: 40000 + 9000 - 0 gives
                            // 49000, clamped at 0 when the discount is larger.
                            int total = hitung_harga + biaya.optInt("value") - jumlah_potongan;
                            if (total < 0)total = 0;

                            sendOnkir.put("kiriman", biaya.optString("value") + ",COD JNT");
                            total_transaksi.setText(GueUtils.getAngkaHarga(String.valueOf(total)) + ",-");
                            txt_tipe_cod.setText("Ekspedisi menggunakan J&T dengan ongkos kirim " + GueUtils.getAngkaHarga(biaya.optString("value")) + ",-");
                            konfirmasi_belanja.setVisibility(View.VISIBLE);

                        }else {
                            // Each service adds one label of the form "<service> (<formatted
                            // value>,-) Estimasi <etd> hari". The cost and the "<code> <service>"
                            // text are added in the same iteration, so ongkir, send and parseCost
                            // stay index-aligned.
                            for (int j = 0; j < costs.length(); j++) {
                                JSONObject layanan = costs.getJSONObject(j);
                                buka_ongkir.append(layanan.optString("service"));
                                JSONArray daftar_biaya = layanan.getJSONArray("cost");
                                JSONObject biaya = daftar_biaya.getJSONObject(0);


                                buka_ongkir.append(" (").append(GueUtils.getAngkaHarga(biaya.optString("value"))).append(",-)");
                                ongkir.add(biaya.optString("value"));


                                buka_ongkir.append(" Estimasi ").append(biaya.optString("etd")).append(" hari");
                                send.add(kurir.optString("code") + " " + layanan.optString("service"));

                                parseCost.add(buka_ongkir.toString());
                                buka_ongkir.setLength(0);
                            }
                        }

                    }else {
                        // With no services, the next expedition is selected automatically.
                        // Example: with retest 0, a failure on position 0 raises retest to 1,
                        // selects 1 and makes it 2. A later failure on position 1 selects 2. Once
                        // retest reaches array_eks.size() an error is shown instead.
                        if (!cod_jnt){
                            konfirmasi_belanja.setVisibility(View.INVISIBLE);
                            if (retest == spinner_kota_single.getSelectedItemPosition()) retest += 1;
                            if (retest < array_eks.size()){
                                spinner_kota_single.setSelection(retest, true);
                                retest += 1;
                                Toasty.warning(KonfirmasiTranskasiSingle.this, "Ongkos kirim tidak ditemukan", Toast.LENGTH_LONG).show();
                            }else{
                                Toasty.error(KonfirmasiTranskasiSingle.this, "Ongkos kirim tidak ditemukan", Toast.LENGTH_LONG).show();
                            }

                        } else radio_transfer.setChecked(true);
                    }


                    // The spinner is rebuilt only outside COD mode. An empty result leaves it with
                    // no entries, and the order button stays hidden.
                    if (!cod_jnt){
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(KonfirmasiTranskasiSingle.this, android.R.layout.simple_spinner_item, parseCost);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        harga_ongkir.setAdapter(dataAdapter);
                        harga_ongkir.setSelected(false);
                        harga_ongkir.setSelection(0, true);
                    }

                    progres_pembayaran.setVisibility(View.GONE);

                } catch (JSONException | NullPointerException e) {
                    Toasty.error(KonfirmasiTranskasiSingle.this, "Maaf, ongkos kirim tidak ditemukan", Toasty.LENGTH_LONG, true).show();
                    konfirmasi_belanja.setVisibility(View.GONE);
                    progres_pembayaran.setVisibility(View.GONE);
                }
            } else {
                // Digital products carry no shipping. A single "0" cost labelled PRODUK DIGITAL is
                // used, and the address, weight and shipping views are hidden. card_alamat is
                // already bound because GetKotaMethod_single sets it before this task can start.
                ongkir.add("0");
                send.add("PRODUK DIGITAL");
                parseCost.add("Tidak ada biaya");
                konfirmasi_belanja.setVisibility(View.VISIBLE);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(KonfirmasiTranskasiSingle.this, android.R.layout.simple_spinner_item, parseCost);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                harga_ongkir.setAdapter(dataAdapter);
                harga_ongkir.setSelected(false);
                harga_ongkir.setSelection(0, true);
                progres_pembayaran.setVisibility(View.GONE);
                card_alamat.setVisibility(View.GONE);
                berat_total.setVisibility(View.INVISIBLE);
                TextView textView12 = findViewById(R.id.textView12);
                textView12.setVisibility(View.INVISIBLE);
                ongkir_single_linier.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Fetches the expedition list and sorts each entry into COD, digital, custom, local delivery
     * or regular expedition. It then fills the expedition spinner, calls initializeTransaksiTipe
     * and applies the advanced payment settings.
     */
    private class GetKotaMethod_single extends AsyncTask<String, String, String>{
        Spinner kota;

        GetKotaMethod_single(Spinner kota) {
            this.kota = kota;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder hasil = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    hasil.append(line).append("\n");
                }
                return hasil.toString();
            } catch (MalformedURLException e) {
                finish();
            } catch (Exception e) {
                finish();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        finish();
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String hasil) {
            super.onPostExecute(hasil);
            try {


                JSONObject json_kiriman = new JSONObject(hasil);
                hasil.replace("\\", "");
                JSONArray jsonArray = json_kiriman.getJSONArray("data");
                array_eks = new ArrayList<>();


                // This local digital_c hides the field until the loop ends; the field is set only
                // in the digital branch below.
                Boolean hitung_cod = false, no_ong_single = false, digital_c = false;
                card_alamat = findViewById(R.id.card_alamat);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jo = jsonArray.getJSONObject(j);
                    // Any name containing "COD" sets tipe_cod and hitung_cod instead of being
                    // listed. A custom expedition is listed only when its data_kostum_ekspedisi is
                    // present. All other names except DELIVERY and PRODUK DIGITAL are listed.
                    if (!jo.optString("nama_ekspedisi").contains("COD")){
                        if (jo.optString("nama_ekspedisi").equals("PRODUK DIGITAL")) {
                            digital_c = true;
                        }else if (jo.optString("nama_ekspedisi").equals("KOSTUM")){
                            if (jo.has("data_kostum_ekspedisi")){
                                JSONObject jso = new JSONObject(jo.optString("data_kostum_ekspedisi"));
                                    array_eks.add(jso.optString("nama_kostum_ekspedisi"));
                                    kostumEkspedisi = new KostumEkspedisi(jso.optString("nama_kostum_ekspedisi"), jso.optInt("harga_kostum_ongkir"));
                            }

                        }
                        else if (jo.optString("nama_ekspedisi").equals("DELIVERY")){
                            progres_pembayaran.setVisibility(View.GONE);
                            // Delivery is wired only once per activity, even though getData can
                            // trigger this task again.
                            if (!delivery){
                                delivery = true;
                                grup_delivery = findViewById(R.id.grup_delivery);
                                grup_delivery.setVisibility(View.VISIBLE);
                                linier_delivery = findViewById(R.id.linier_delivery);
                                linier_ekspedisi = findViewById(R.id.linier_ekspedisi);

                                // Switching to expedition shipping hides the delivery and COD
                                // options, clears any voucher and reloads the details so regular
                                // shipping costs are fetched.
                                radio_ekspedisi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        if (b){
                                            linier_delivery.setVisibility(View.GONE);
                                            linier_ekspedisi.setVisibility(View.VISIBLE);
                                            progres_pembayaran.setVisibility(View.VISIBLE);
                                            konfirmasi_belanja.setVisibility(View.GONE);
                                            radio_cod.setVisibility(View.GONE);
                                            switch_promo.setChecked(false);
                                            getData();
                                        }
                                    }
                                });

                                // The delivery settings give the distance limits, per-km pricing
                                // and store coordinates. deliveryClass is created only once, so a
                                // later reload keeps a location already chosen.
                                JSONObject dso = new JSONObject(jo.optString("delivery_setting"));
                                if (deliveryClass == null){
                                    deliveryClass = new DeliveryClass(dso.optInt("max_km"), dso.optInt("harga_km"), dso.optDouble("lat"), dso.optDouble("lng"), 0, dso.optInt("min_km"), dso.optInt("harga_minimal_km"));
                                }
                                // Opens the map with the store position and pricing limits. The
                                // result comes back under request 47 with the chosen location and
                                // cost.
                                Button pilih_lokasi = findViewById(R.id.button_pilih_delivery);
                                pilih_lokasi.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(KonfirmasiTranskasiSingle.this, DeliveryMapActivity.class);
                                        intent.putExtra("lat_client", deliveryClass.getLat_client());
                                        intent.putExtra("lng_client", deliveryClass.getLng_client());
                                        intent.putExtra("harga_km", deliveryClass.getHarga_km());
                                        intent.putExtra("max_km", deliveryClass.getJarak_maksimal());
                                        intent.putExtra("min_km", deliveryClass.getMin_jarak());
                                        intent.putExtra("min_harga", deliveryClass.getMin_harga());
                                        startActivityForResult(intent, 47);
                                    }
                                });

                                // Selecting delivery hides the address card and expedition views,
                                // clears any voucher and shows COD. The order button is shown only
                                // once a location exists. Deselecting restores the address card
                                // and the default payment choice.
                                radio_delivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        if (b){
                                            switch_promo.setChecked(false);
                                            linier_delivery.setVisibility(View.VISIBLE);
                                            card_alamat.setVisibility(View.GONE);
                                            linier_ekspedisi.setVisibility(View.GONE);
                                            if (deliveryClass.getNama_lokasi() != null){
                                                String totalString = String.valueOf(deliveryClass.getTotal_ongkir() + hitung_harga - jumlah_potongan);
                                                total_transaksi.setText(GueUtils.getAngkaHarga(totalString));
                                                konfirmasi_belanja.setVisibility(View.VISIBLE);
                                                if (saldo_user >= Integer.parseInt(totalString))saldo_tidak_cukup.setVisibility(View.GONE);
                                            }else{
                                                konfirmasi_belanja.setVisibility(View.GONE);
                                                String totalString = String.valueOf(hitung_harga  - jumlah_potongan);
                                                total_transaksi.setText(GueUtils.getAngkaHarga(totalString));
                                                if (saldo_user >= Integer.parseInt(totalString))saldo_tidak_cukup.setVisibility(View.GONE);
                                            }
                                            radio_cod.setVisibility(View.VISIBLE);
                                        }else {
                                            card_alamat.setVisibility(View.VISIBLE);
                                            radio_cod.setVisibility(View.GONE);
                                            if (GueUtils.getStatusSaldo(KonfirmasiTranskasiSingle.this))radio_saldo.setChecked(true);
                                            else radio_transfer.setChecked(true);
                                        }
                                    }
                                });

                                // When expedition shipping is not already chosen, delivery with
                                // COD becomes the default.
                                if (!radio_ekspedisi.isChecked()){
                                    radio_delivery.setChecked(true);
                                    radio_cod.setChecked(true);
                                }

                                progres_pembayaran.setVisibility(View.GONE);

                                // Reminds the user to choose a location when COD is picked under
                                // delivery. initializeTransaksiTipe runs after this loop and, when
                                // a COD expedition exists, installs its own radio_cod listener in
                                // place of this one.
                                radio_cod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        if (b){
                                            if (deliveryClass.getNama_lokasi() == null){
                                                Toasty.info(KonfirmasiTranskasiSingle.this, "Silahkan tekan tombol PILIH LOKASI DELIVERY").show();
                                            }
                                            konfirmasi_belanja.setText("PESAN");
                                        }
                                    }
                                });

                                if (!radio_ekspedisi.isChecked()){
                                    radio_delivery.setChecked(true);
                                    radio_cod.setChecked(true);
                                }
                            }
                        }else {
                            array_eks.add(jo.optString("nama_ekspedisi"));
                        }
                    }else {
                        tipe_cod = jo.optString("nama_ekspedisi");
                        hitung_cod = true;
                    }
                }

                // With no regular expedition, no_ong_single makes initializeTransaksiTipe force
                // COD. Otherwise setting the adapter lets the selection listener from addData
                // start the cost lookup.
                if (!digital_c){
                    if (array_eks.isEmpty())no_ong_single = true;
                    else{
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(KonfirmasiTranskasiSingle.this, android.R.layout.simple_spinner_dropdown_item, array_eks);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        kota.setAdapter(arrayAdapter);
                    }
                    initializeTransaksiTipe(hitung_cod, no_ong_single);

                }else{
                    // The field digital_c is set before the adapter, so getAllHarga, started later
                    // by the spinner selection, takes the zero-cost branch.
                    array_eks.add("PRODUK DIGITAL");
                    initializeTransaksiTipe(false, false);
                    KonfirmasiTranskasiSingle.this.digital_c = true;
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(KonfirmasiTranskasiSingle.this, android.R.layout.simple_spinner_dropdown_item, array_eks);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    kota.setAdapter(arrayAdapter);
                }

                try {
                    // The advanced settings are applied only when they look like a JSON object.
                    // Any error in this block is ignored and leaves the radios as already
                    // configured.
                    String pls = GueUtils.getPengaturanLanjutan(KonfirmasiTranskasiSingle.this);
                    if (!pls.equals("none") && !pls.equals("null") && !pls.equals("") && pls.startsWith("{")){
                        JSONObject lanjutan = new JSONObject(pls);
                        if (lanjutan.has("metode_pembayaran")){
                            JSONObject mp = lanjutan.getJSONObject("metode_pembayaran");
                            // Saldo off with accounts on forces transfer. Saldo on with accounts
                            // off forces saldo. Both off with COD on leaves only COD and also
                            // hides expedition shipping.
                            if (!mp.optBoolean("saldo") && mp.optBoolean("rekening")){
                                radio_saldo.setEnabled(false);
                                radio_saldo.setVisibility(View.GONE);
                                radio_transfer.setChecked(true);
                            }else if (mp.optBoolean("saldo") && !mp.optBoolean("rekening")){
                                radio_transfer.setEnabled(false);
                                radio_transfer.setVisibility(View.GONE);
                                radio_saldo.setChecked(true);
                            }else if (!mp.optBoolean("saldo") && !mp.optBoolean("rekening") && mp.optBoolean("cod")){
                                radio_transfer.setEnabled(false);
                                radio_transfer.setVisibility(View.GONE);
                                radio_saldo.setEnabled(false);
                                radio_saldo.setVisibility(View.GONE);
                                radio_ekspedisi.setEnabled(false);
                                radio_ekspedisi.setVisibility(View.GONE);
                                radio_cod.setChecked(true);
                            }

                            // With COD off it is hidden. If saldo and accounts are also both off,
                            // transfer is shown and selected so a payment method still exists.
                            if (!mp.optBoolean("cod")){
                                radio_cod.setEnabled(false);
                                radio_cod.setVisibility(View.GONE);
                                if (!mp.optBoolean("saldo") && !mp.optBoolean("rekening")){
                                    radio_transfer.setVisibility(View.VISIBLE);
                                    radio_transfer.setChecked(true);
                                }
                            }

                        }

                        // kode_unik set to false turns automatic confirmation off and hides its
                        // section, so otomatis becomes "0".
                        if (lanjutan.has("kode_unik")){
                            if (!lanjutan.optBoolean("kode_unik")){
                                switch_konfirmasi.setChecked(false);
                                linier_kode_unik.setVisibility(View.GONE);
                            }
                        }
                    }
                }catch (Exception ignored){}


            } catch (JSONException e) {
                // A list that cannot be parsed only shows a retry message. The spinner keeps its
                // previous adapter.
                Toasty.warning(KonfirmasiTranskasiSingle.this, "Silahkan coba kembali", Toast.LENGTH_LONG).show();
            } catch (NullPointerException e) {
                Toasty.error(KonfirmasiTranskasiSingle.this, "Maaf, ongkos kirim tidak ditemukan", Toasty.LENGTH_LONG, true).show();
                konfirmasi_belanja.setVisibility(View.GONE);
                progres_pembayaran.setVisibility(View.GONE);
            }
        }
    }
}
