/*
 * Runs the checkout confirmation screen: it loads the cart, shipping address, balance and bank
 * accounts from the server, lets the user choose a courier rate, a local delivery point, a payment
 * method and an optional voucher, and then submits the order. Requests sent through
 * OkhttpRequester come back to onTaskCompleted by request code: 1 rebuilds the page in addData, 2
 * handles the created order and 3 applies a voucher. With a single origin, addData starts
 * GetKotaMethod_single to load the couriers. Picking a courier starts getAllHarga, which fills the
 * rate spinner, and the chosen rate is stored in sendOnkir for the submit handler. The listeners
 * share total, jumlah_potongan, saldo_user and the delivery fee in deliveryClass, and each
 * recomputes the shown total and the low-balance warning when one of them changes.
 */
package co.calvorix.KONFIRMASI;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.calvorix.AKUN.AlamatSaya;
import co.calvorix.AKUN.TambahAlamat;
import co.calvorix.AsyncTaskCompleteListener;
import co.calvorix.DATA_OBJEK.list_transkasi;
import co.calvorix.DeliveryMapActivity;
import co.calvorix.GueUtils;
import co.calvorix.OkhttpRequester;
import co.calvorix.R;
import co.calvorix.RECYCLE_OLAH.Recycler_Transkasi;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskCompleteListener so that every OkhttpRequester built with this activity as
 * its listener reports its body and request code to onTaskCompleted, or a timeout to onTimeOut.
 */
public class KonfirmasiTransaksi extends AppCompatActivity implements AsyncTaskCompleteListener {
    private TextView jumlah_saldo;
    private LinearLayout linearLayout132, linier_ekspedisi;
    private Button tambah_alamat, pilih_alamat, info_otomatis;
    private RecyclerView rv_transaksi;
    private Recycler_Transkasi adapter;
    private LinearLayoutManager layoutManager;
    private Button konfirmasi_cart;
    public CardView card_alamat, ongkir_single_linier;
    private Spinner spinner_kota_single, harga_ongkir_single;
    private TextView total_belanja, txt_tipe_cod;
    private TextView txt_voucher;

    public Spinner spinner_rekening;

    private TextView kontak_detail, alamat_kota, alamat_lengkap;
    private LinearLayout linier_transfer, linier_saldo;

    public TextView saldo_tidak_cukup;
    public Switch switch_dropship;
    private Switch switch_promo;
    Switch konfirmasi_otomatis;
    private RadioGroup grup_delivery;
    public RadioButton radio_saldo2;
    private RadioButton radio_transfer, radio_cod, radio_delivery, radio_ekspedisi;
    /**
     * Service labels such as "<courier code> <service>", kept parallel to ongkir by index; the
     * index is the position selected in harga_ongkir_single, and the rate listener copies the
     * label at that position into sendOnkir.
     */
    private ArrayList<String> send;
    /**
     * Shipping price for each row of harga_ongkir_single, rebuilt by getAllHarga or
     * setHargaOngkirKostum; the submit and voucher code read it at the spinner's selected
     * position, so it must be filled before either runs on the courier path.
     */
    private ArrayList<Integer> ongkir;
    /**
     * Courier names shown in spinner_kota_single; its size also bounds retest when getAllHarga
     * falls through to the next courier.
     */
    private ArrayList<String> array_eks;
    public ArrayList<ListRekening> listRekenings;
    public ProgressBar progres_pembayaran2;
    public KostumEkspedisi kostumEkspedisi;
    /**
     * Sent as the konfirmasi_otomatis parameter on submit; the switch listener keeps it as the
     * string "1" or "0".
     */
    private String otomatis = "0";
    /**
     * multi_origin is recomputed on every addData; digital_c makes getAllHarga skip parsing and
     * offer one zero-cost row; promo lets the promo switch listener ignore one programmatic
     * change.
     */
    private Boolean multi_origin = false, digital_c = false, promo = true;
    /**
     * Sum of the item prices only, without shipping or discount; addData resets it to 0 and
     * rebuilds it on each reload, and every displayed total starts from it.
     */
    private int total = 0;
    private String id_origin = null;
    /**
     * Position of the next courier to try after a courier returns no cost; it only grows, so each
     * courier is tried at most once per screen.
     */
    private int retest = 0;
    /**
     * Voucher discount subtracted from every computed total; it is 0 when no voucher is applied
     * and is capped by the voucher's maksimal_potongan.
     */
    private int jumlah_potongan = 0;
    public int saldo_user = 0;
    /**
     * Empty string means no voucher; the submit handler sends kode_voucher and jumlah_potongan
     * only when this is not empty.
     */
    private String kode_voucher = "";
    /**
     * Becomes true the first time a DELIVERY entry is seen, so the delivery listeners are wired
     * only once even when the courier list is reloaded.
     */
    private Boolean delivery = false;
    /**
     * Name of the courier entry whose name contains "COD", such as "COD MANUAL" or "COD JNT"; it
     * chooses how the COD option prices shipping and which tipe_cod extra is sent after ordering.
     */
    private String tipe_cod = "";
    /**
     * Maps an origin id to "price,service" and is copied into the submit parameters as is; for
     * example origin "3" with rate 18000 on "jne REG" becomes the pair "3" -> "18000,jne REG".
     */
    private LinkedHashMap<String, String> sendOnkir;
    private DeliveryClass deliveryClass;
    LinearLayout linier_delivery, linier_kode_unik;
    private HashMap<String, String> jumlah_akhir;
    private Dialog dialogVoucher;
    private View viewVoucher;
    /**
     * First entry of the alamat_user array from the last addData; its status "none" means the user
     * has no address, which dataAlamat reports as false.
     */
    private JSONObject data_alamat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi_transaksi);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A closed shop ends the screen before any view lookup or request; the return keeps the
        // rest of onCreate from running on a finishing activity.
        if (GueUtils.getLibur(this)) {
            finish();
            Toast toastcustom = Toast.makeText(this, "Maaf, toko " + getString(R.string.toko_name) + " saat ini sedang tutup.", Toast.LENGTH_LONG);
            toastcustom.setGravity(Gravity.CENTER, 0, 0);
            toastcustom.show();
            return;
        }

        // Views are looked up before getData, because the reply is handled by addData, which
        // writes to most of these fields.
        jumlah_akhir = new HashMap<>();
        tambah_alamat = findViewById(R.id.tambah_alamat);
        txt_voucher = findViewById(R.id.txt_voucher_multi);
        switch_promo = findViewById(R.id.switch_promo_multi);
        radio_saldo2 = findViewById(R.id.radio_saldo2);
        harga_ongkir_single = findViewById(R.id.harga_ongkir_single);
        switch_dropship = findViewById(R.id.switch_dropship2);
        jumlah_saldo = findViewById(R.id.jumlah_saldo);
        radio_delivery = findViewById(R.id.radio_delivery);
        saldo_tidak_cukup = findViewById(R.id.saldo_tidak_cukup);
        linier_saldo = findViewById(R.id.linier_saldo);
        total_belanja = findViewById(R.id.total_transaksi);
        alamat_lengkap = findViewById(R.id.alamat_lengkap);
        kontak_detail = findViewById(R.id.kontak_detail);
        txt_tipe_cod = findViewById(R.id.tipe_cod);
        alamat_kota = findViewById(R.id.alamat_kota);
        radio_ekspedisi = findViewById(R.id.radio_ekspedisi);
        linier_kode_unik = findViewById(R.id.linier_kode_unik);
        linearLayout132 = findViewById(R.id.linearLayout132);
        pilih_alamat = findViewById(R.id.pilih_alamat);
        card_alamat = findViewById(R.id.card_alamat);
        konfirmasi_cart = findViewById(R.id.konfirmasi_belanja);
        spinner_rekening = findViewById(R.id.spinner_rekening);
        rv_transaksi = findViewById(R.id.rv_confirm);
        spinner_kota_single = findViewById(R.id.spinner_kota_single);
        linier_ekspedisi = findViewById(R.id.linier_ekspedisi);
        ongkir_single_linier = findViewById(R.id.ongkir_single_linier);
        grup_delivery = findViewById(R.id.grup_delivery);
        konfirmasi_otomatis = findViewById(R.id.switch_konfirmasi);
        linier_transfer = findViewById(R.id.linier_transfer);
        radio_transfer = findViewById(R.id.radio_transfer);
        radio_cod = findViewById(R.id.radio_cod);
        progres_pembayaran2 = findViewById(R.id.progres_pembayaran2);
        info_otomatis = findViewById(R.id.info_otomatis);

        // Starts request code 1; the confirm button stays hidden until addData has the server
        // data.
        getData();

        // Both address buttons use request code 400, so that adding an address or picking a
        // different one leads onActivityResult to reload the page.
        tambah_alamat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KonfirmasiTransaksi.this, TambahAlamat.class);
                intent.putExtra("dari", "multi");
                startActivityForResult(intent, 400);
            }
        });
        pilih_alamat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KonfirmasiTransaksi.this, AlamatSaya.class);
                intent.putExtra("dari", "konfirmasi");
                startActivityForResult(intent, 400);
            }
        });

        switch_promo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // promo is false only when the switch is reset programmatically; skip that one event
                if (promo) {
                    if (checked) {
                        // A fresh dialog is built on every check; dialogVoucher and viewVoucher
                        // keep the latest one so that onTaskCompleted can dismiss it or show its
                        // no_voucher text.
                        dialogVoucher = new Dialog(KonfirmasiTransaksi.this);
                        dialogVoucher.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        viewVoucher = getLayoutInflater().inflate(R.layout.dialog_voucher, null);
                        dialogVoucher.setContentView(viewVoucher);
                        dialogVoucher.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        Button cek_voucher = viewVoucher.findViewById(R.id.cek_voucher);
                        final EditText isi_voucher = viewVoucher.findViewById(R.id.isi_voucher);
                        cek_voucher.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The typed code goes out as request code 3; onTaskCompleted
                                // validates the reply and either applies the discount or shows
                                // no_voucher inside this dialog.
                                HashMap<String, String> getSetData = new HashMap<>();
                                getSetData.put("url", getString(R.string.helpclient) + "transaksi/set_voucher.php");
                                getSetData.put("r", getString(R.string.width_sign_title));
                                getSetData.put("isi_voucher", isi_voucher.getText().toString());
                                new OkhttpRequester(KonfirmasiTransaksi.this, getSetData, 3, KonfirmasiTransaksi.this);
                            }
                        });
                        dialogVoucher.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling before a voucher is applied unchecks the switch.
                                // promo=false makes the listener skip that uncheck, so the
                                // discount is not cleared and the page is not reloaded, because
                                // nothing was applied.
                                promo = false;
                                switch_promo.setChecked(false);
                            }
                        });
                        dialogVoucher.show();
                    } else {
                        // Unchecking drops the voucher and recomputes the total. Delivery with a
                        // chosen location goes through cek_pakesaldo. Delivery without a location
                        // shows the item total alone, with jumlah_potongan now 0. The courier path
                        // reloads through getData, so addData and the rate spinner rebuild the
                        // figures.
                        jumlah_potongan = 0;
                        kode_voucher = "";
                        txt_voucher.setVisibility(View.GONE);
                        if (radio_delivery.isChecked()) {
                            if (deliveryClass.getNama_lokasi() != null) {
                                cek_pakesaldo();
                            } else {
                                String total_akhir_akhir = String.valueOf(total - jumlah_potongan);
                                total_belanja.setText(GueUtils.getAngkaHarga(total_akhir_akhir));
                                // This only hides the warning when the balance now covers the
                                // items; it never shows it, and the confirm button is left as it
                                // was.
                                if (saldo_user >= Integer.parseInt(total_akhir_akhir)) {
                                    saldo_tidak_cukup.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            getData();
                        }
                    }
                }else{
                    promo = true;
                }
            }
        });
        konfirmasi_otomatis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Stored as a string because it is sent unchanged as a request parameter on
                // submit.
                if (checked) {
                    otomatis = "1";
                } else {
                    otomatis = "0";
                }
            }
        });
        info_otomatis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialogOtomatis = new Dialog(KonfirmasiTransaksi.this);
                dialogOtomatis.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_info_otomatis, null);
                dialogOtomatis.setContentView(dialogView);
                dialogOtomatis.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogOtomatis.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a rooted device the screen reports the user id (request code 8), logs out and closes.
        if (GueUtils.isRootedDevice()) {
            HashMap<String, String> getSetData = new HashMap<>();
            getSetData.put("url", getString(R.string.helpclient) + "rooted.php");
            getSetData.put("id_user", GueUtils.id_user(this));
            new OkhttpRequester(this, getSetData, 8, this);
            GueUtils.logout(this);
            Toasty.error(this, "Aplikasi tidak bisa berjalan pada Android root", Toasty.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Hiding the button first keeps the user from submitting with stale totals while request code
     * 1 is in flight; addData or the rate listeners show it again.
     */
    private void getData() {
        konfirmasi_cart.setVisibility(View.INVISIBLE);
        HashMap<String, String> getSetData = new HashMap<>();
        getSetData.put("url", getString(R.string.helpclient) + "transaksi/detail_konfirmasi.php");
        getSetData.put("id_user", GueUtils.id_user(this));
        getSetData.put("r", getString(R.string.width_sign_title));
        // The saldo flag is added only when the balance feature is on for this app.
        if (GueUtils.getStatusSaldo(this)) {
            getSetData.put("saldo", "true");
        }

        new OkhttpRequester(this, getSetData, 1, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 400) {
            if (resultCode == RESULT_OK) {
                // Same page request as getData but without the saldo flag and without hiding the
                // button, so it reloads the cart, address and balance after the address screen
                // returns OK.
                HashMap<String, String> getSetData = new HashMap<>();
                getSetData.put("url", getString(R.string.helpclient) + "transaksi/detail_konfirmasi.php");
                getSetData.put("id_user", GueUtils.id_user(this));
                getSetData.put("r", getString(R.string.width_sign_title));
                new OkhttpRequester(this, getSetData, 1, this);
            }
        } else if (requestCode == 47) {
            if (resultCode == RESULT_OK) {
                // Request 47 returns from DeliveryMapActivity. Missing extras fall back to 0 for
                // coordinates and 1000 for the fee. The total shown is fee + items - discount; for
                // example 12000 + 50000 - 5000 = 57000.
                deliveryClass.setLat_member(data.getDoubleExtra("lat_member", 0));
                deliveryClass.setLng_member(data.getDoubleExtra("lng_member", 0));
                deliveryClass.setNama_lokasi(data.getStringExtra("nama"));
                deliveryClass.setNo_hp_delivery(data.getStringExtra("no_hp_delivery"));
                deliveryClass.setTotal_ongkir(data.getIntExtra("total_harga", 1000));
                LinearLayout hasil = findViewById(R.id.linier_selsai_delivery);
                hasil.setVisibility(View.VISIBLE);
                TextView harga_total = findViewById(R.id.total_ongkir);
                harga_total.setText(GueUtils.getAngkaHarga(String.valueOf(deliveryClass.getTotal_ongkir())));
                TextView customer = findViewById(R.id.nama_delivery);
                customer.setText(deliveryClass.getNama_lokasi());
                total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf(deliveryClass.getTotal_ongkir() + total - jumlah_potongan)));
                konfirmasi_cart.setVisibility(View.VISIBLE);
                // Re-checks the balance in case balance payment is chosen; cek_pakesaldo hides the
                // button again that was just shown if the balance falls short.
                cek_pakesaldo();
            } else if (resultCode != RESULT_CANCELED) {
                Toasty.warning(this, "Maaf, silahkan coba kembali", Toasty.LENGTH_LONG).show();
                konfirmasi_cart.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when balance payment is selected. It uses the delivery fee, so it suits the
     * delivery path and needs deliveryClass to exist. A negative result is clamped: 50000 + 10000
     * - 70000 gives 0. It hides the button when the balance is short but never shows it again, so
     * callers set visibility first.
     */
    private void cek_pakesaldo() {
        if (radio_saldo2.isChecked()) {
            int total_akhir = total + deliveryClass.getTotal_ongkir() - jumlah_potongan;
            if (total_akhir < 0) {
                total_akhir = 0;
            }
            total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf(total_akhir)));
            if (saldo_user < total_akhir) {
                saldo_tidak_cukup.setVisibility(View.VISIBLE);
                // The wording depends on the configured balance name: "Saldo" is used alone, and
                // any other name is prefixed with "Saldo ".
                if (GueUtils.getNamaSaldo(this).equals("Saldo")) {
                    saldo_tidak_cukup.setText(GueUtils.getNamaSaldo(this) + " anda tidak cukup");
                } else {
                    saldo_tidak_cukup.setText("Saldo " + GueUtils.getNamaSaldo(this) + " anda tidak cukup");
                }
                konfirmasi_cart.setVisibility(View.INVISIBLE);
            } else {
                saldo_tidak_cukup.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the page from the reply to request code 1: the cart list and total, origin mode,
     * dropship switch, bank list, address and balance. In single-origin mode it also starts the
     * courier load and wires the submit, courier and rate listeners. Any JSONException only shows
     * a retry toast.
     */
    private void addData(String data) {
        try {
            if (GueUtils.getStatusSaldo(this)) radio_saldo2.setVisibility(View.VISIBLE);
            int origin_awal = 0;
            // These are reset on every reload so that totals and shipping pairs from an earlier
            // reply do not add up.
            multi_origin = false;
            final ArrayList<list_transkasi> listdata = new ArrayList<>();

            total = 0;
            sendOnkir = new LinkedHashMap<>();
            final JSONObject jsonRootObject = new JSONObject(data);
            jsonRootObject.toString().replace("\\", "");

            final JSONArray jsonArray = jsonRootObject.getJSONArray("data");
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // The server marks an empty cart with status "none" in the first data element, and the
            // screen closes.
            if (jsonObject.optString("status").equals("none")) {
                Toasty.warning(this, "Anda tidak memiliki produk di keranjang belanja", Toasty.LENGTH_LONG).show();
                finish();
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                    // items from more than one origin switch the page to multi-origin mode
                    if (origin_awal == 0) {
                        origin_awal = Integer.parseInt(jsonObject1.optString("id_origin"));
                    } else {
                        if (origin_awal != Integer.parseInt(jsonObject1.optString("id_origin"))) {
                            multi_origin = true;
                        }
                    }
                    list_transkasi data_card_view;
                    data_card_view = new list_transkasi(jsonObject1.optString("id_cart"),
                            jsonObject1.optString("id_user"),
                            jsonObject1.optString("id_barang"),
                            jsonObject1.optString("jumlah_barang"),
                            jsonObject1.optString("tanggal"),
                            jsonObject1.optString("nama_barang"),
                            jsonObject1.optString("harga_barang"),
                            jsonObject1.optString("url_gambar_barang"),
                            jsonObject1.optString("id_origin"),
                            jsonObject1.optString("berat"),
                            jsonObject1.optString("catatan_cart"),
                            false, jsonObject1.optString("harga_grosir"), jsonObject1.optString("setting_barang"));
                    listdata.add(data_card_view);

                    // Each line price comes from GueUtils.hitungHargaOngkir given the wholesale
                    // setting, quantity and unit price, and is added to total; a parse failure
                    // here is not a JSONException, so the catch below does not handle it.
                    int harga = GueUtils.hitungHargaOngkir(jsonObject1.optString("harga_grosir"), Integer.parseInt(jsonObject1.optString("jumlah_barang")), Integer.parseInt(jsonObject1.optString("harga_barang")), 0, null);
                    total = total + harga;
                }

                // The dropship switch is offered only when the dropship setting is 1; its form is
                // shown while the switch is on and is validated on submit.
                if (GueUtils.getDropship(this) == 1) {
                    switch_dropship.setVisibility(View.VISIBLE);
                    switch_dropship.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            LinearLayout linearLayout = findViewById(R.id.linier_dropship);
                            if (b) {
                                linearLayout.setVisibility(View.VISIBLE);
                            } else {
                                linearLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // listRekenings is filled in the same order as the spinner adapter, so the submit
                // handler can map the selected spinner position back to a bank name.
                JSONArray rekening = jsonRootObject.getJSONArray("rekening");
                listRekenings = new ArrayList<>();
                for (int j = 0; j < rekening.length(); j++) {
                    JSONObject j_rek = rekening.getJSONObject(j);
                    listRekenings.add(new ListRekening(j_rek.optString("nama_bank"), j_rek.optString("logo")));
                }
                SpinnerAdapter spinnerAdapter = new SpinnerAdapter(KonfirmasiTransaksi.this, listRekenings);
                spinner_rekening.setAdapter(spinnerAdapter);

                // The adapter gets the total view, confirm button, origin mode and current voucher
                // values. In multi-origin mode this activity sets up no courier spinners, and the
                // free-shipping voucher reads adapter.getOngkirPertama().
                adapter = new Recycler_Transkasi(this, listdata, total_belanja, konfirmasi_cart, this.multi_origin, jumlah_potongan, kode_voucher);
                layoutManager = new LinearLayoutManager(this);

                rv_transaksi.setLayoutManager(layoutManager);
                rv_transaksi.setHasFixedSize(true);
                rv_transaksi.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                JSONArray jsonArray_alamat = jsonRootObject.getJSONArray("alamat_user");
                data_alamat = jsonArray_alamat.getJSONObject(0);
                // With no address, ordering is blocked and the add-address screen opens at once;
                // its OK result uses request code 400 and reloads this page.
                if (data_alamat.optString("status").equals("none")) {
                    konfirmasi_cart.setVisibility(View.GONE);
                    linearLayout132.setVisibility(View.GONE);
                    Toasty.info(this, "Silahkan tambahkan alamat pengiriman anda", Toasty.LENGTH_LONG, true).show();
                    progres_pembayaran2.setVisibility(View.GONE);
                    tambah_alamat.performClick();
                } else {
                    JSONArray jsonArraySaldo = jsonRootObject.getJSONArray("saldo");
                    JSONObject saldo = jsonArraySaldo.getJSONObject(0);
                    // Balance status: "belum" shows a zero balance with the warning, "tidak_aktif"
                    // hides balance payment and picks transfer, and otherwise a non-empty
                    // jumlah_saldo becomes saldo_user.
                    if (saldo.optString("status").equals("belum")) {
                        saldo_tidak_cukup.setVisibility(View.VISIBLE);
                        if (GueUtils.getNamaSaldo(this).equals("Saldo")) {
                            radio_saldo2.setText("Gunakan saldo aplikasi " + getString(R.string.app_name));
                        } else {
                            radio_saldo2.setText("Gunakan saldo " + GueUtils.getNamaSaldo(this));
                        }
                        this.saldo_user = 0;
                        jumlah_saldo.setText("Saldo anda sebesar " + GueUtils.getAngkaHarga("0"));
                    } else if (saldo.optString("status").equals("tidak_aktif")) {
                        radio_saldo2.setVisibility(View.GONE);
                        radio_transfer.setChecked(true);
                    } else if (!saldo.optString("jumlah_saldo").equals("")) {
                        this.saldo_user = saldo.optInt("jumlah_saldo");
                        if (GueUtils.getNamaSaldo(this).equals("Saldo")) {
                            jumlah_saldo.setText("Saldo anda sebesar " + GueUtils.getAngkaHarga(saldo.optString("jumlah_saldo")));
                            radio_saldo2.setText("Gunakan saldo aplikasi " + getString(R.string.app_name));
                        } else {
                            jumlah_saldo.setText("Saldo " + GueUtils.getNamaSaldo(this) + " anda sebesar " + GueUtils.getAngkaHarga(saldo.optString("jumlah_saldo")));
                            radio_saldo2.setText("Gunakan saldo " + GueUtils.getNamaSaldo(this));
                        }
                    }

                    linearLayout132.setVisibility(View.VISIBLE);
                    alamat_lengkap.setText(data_alamat.optString("alamat_lengkap"));
                    alamat_kota.setText(data_alamat.optString("kecamatan") + "," + data_alamat.optString("kota") + "," + data_alamat.optString("provinsi") + "," + data_alamat.optString("kode_pos"));
                    kontak_detail.setText(data_alamat.optString("nama_penerima") + "," + data_alamat.optString("nomor_telepon"));
                    // Only a single-origin cart gets the courier flow: id_origin keys sendOnkir,
                    // and the courier list for that origin loads through GetKotaMethod_single.
                    if (multi_origin == false) {
                        this.id_origin = String.valueOf(origin_awal);
                        ongkir_single_linier.setVisibility(View.VISIBLE);
                        GetKotaMethod_single kota_single = new GetKotaMethod_single(spinner_kota_single);
                        kota_single.execute(getString(R.string.helpclient) + "ongkir/ekspedisi.php?id_aplikasi=" + getString(R.string.width_sign_title) + "&id_origin=" + origin_awal);
                        // Each reload attaches a new listener, which replaces the old one.
                        // Submitting builds request code 2 from the shipping choice, dropship
                        // form, delivery point, voucher and payment method. The request is sent
                        // only if the dropship form is valid and, for balance payment, the balance
                        // covers the budget.
                        konfirmasi_cart.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Boolean boleh = true;
                                HashMap<String, String> getSetData = new HashMap<>();
                                getSetData.put("url", getString(R.string.helpclient) + "transaksi/simpan_ke_transaksi.php");
                                getSetData.put("id_user", GueUtils.id_user(KonfirmasiTransaksi.this));
                                getSetData.put("r", getString(R.string.width_sign_title));
                                if (!GueUtils.getStatusSaldo(KonfirmasiTransaksi.this))
                                    getSetData.put("saldo_dont", "dont");
                                // Shipping goes out under the origin id, checked in this order:
                                // manual COD sends price 0; delivery sends the delivery fee tagged
                                // "DELIVERY COD" or "DELIVERY"; anything else copies the sendOnkir
                                // pairs set by the rate spinner.
                                if (tipe_cod.equals("COD MANUAL") && radio_cod.isChecked()) {
                                    getSetData.put(id_origin, "0,COD MANUAL");
                                } else if (radio_delivery.isChecked() && radio_cod.isChecked()) {
                                    getSetData.put(id_origin, String.valueOf(deliveryClass.getTotal_ongkir()) + ",DELIVERY COD");
                                } else if (radio_delivery.isChecked() && !radio_cod.isChecked()) {
                                    getSetData.put(id_origin, String.valueOf(deliveryClass.getTotal_ongkir()) + ",DELIVERY");
                                } else {
                                    for (Map.Entry<String, String> entry : sendOnkir.entrySet()) {
                                        getSetData.put(entry.getKey(), entry.getValue());
                                    }
                                }
                                // With dropship on, an empty sender name or phone sets an error
                                // and clears boleh, so neither send below runs; a valid form is
                                // sent as a JSON string in data_dropship.
                                if (switch_dropship.isChecked()) {
                                    EditText nama_pengirim = findViewById(R.id.nama_pengirim);
                                    EditText nomor_hp = findViewById(R.id.no_hp_dropship);
                                    if (TextUtils.isEmpty(nama_pengirim.getText().toString())) {
                                        nama_pengirim.setError("Masukkan nama pengirim");
                                        nama_pengirim.requestFocus();
                                        boleh = false;
                                    } else if (TextUtils.isEmpty(nomor_hp.getText().toString())) {
                                        nomor_hp.setError("Masukkan nomor telepon pengirim");
                                        nomor_hp.requestFocus();
                                        boleh = false;
                                    } else {
                                        boleh = true;
                                        try {
                                            JSONObject dropship = new JSONObject();
                                            dropship.put("nama_pengirim", nama_pengirim.getText().toString());
                                            dropship.put("nomor_pengirim", nomor_hp.getText().toString());
                                            getSetData.put("data_dropship", dropship.toString());
                                        } catch (JSONException e) {
                                            boleh = false;
                                        }
                                    }
                                }
                                // Coordinates and location name go out only when a delivery
                                // location has been chosen, as a JSON string under delivery_data.
                                if (radio_delivery.isChecked() && deliveryClass.getNama_lokasi() != null && !deliveryClass.getNama_lokasi().equals("")) {
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("lat_member", String.valueOf(deliveryClass.getLat_member()));
                                        object.put("lng_member", String.valueOf(deliveryClass.getLng_member()));
                                        object.put("lat_client", String.valueOf(deliveryClass.getLat_client()));
                                        object.put("lng_client", String.valueOf(deliveryClass.getLng_client()));
                                        object.put("nama_jalan", deliveryClass.getNama_lokasi());
                                        object.put("no_delivery", deliveryClass.getNo_hp_delivery());

                                        getSetData.put("delivery_data", object.toString());
                                    } catch (JSONException e) {
                                        Toasty.warning(KonfirmasiTransaksi.this, "Silahkan ulangi kembali", Toasty.LENGTH_LONG).show();
                                    }
                                }
                                getSetData.put("konfirmasi_otomatis", otomatis);
                                if (!kode_voucher.equals("")) {
                                    getSetData.put("kode_voucher", kode_voucher);
                                    getSetData.put("jumlah_potongan", String.valueOf(jumlah_potongan));
                                }
                                // The balance budget is items + shipping - discount, clamped at 0.
                                // Shipping is the delivery fee on the delivery path, or the
                                // selected rate otherwise. For example 100000 + 15000 - 10000 =
                                // 105000, so a balance of 100000 shows the toast and nothing is
                                // sent.
                                if (radio_saldo2.isChecked()) {
                                    int budget;
                                    if (radio_delivery.isChecked()) {
                                        budget = total + deliveryClass.getTotal_ongkir() - jumlah_potongan;
                                    } else {
                                        budget = total + ongkir.get(harga_ongkir_single.getSelectedItemPosition()) - jumlah_potongan;
                                    }
                                    if (budget < 0) {
                                        budget = 0;
                                    }
                                    getSetData.put("rekening", GueUtils.getNamaSaldo(KonfirmasiTransaksi.this));
                                    getSetData.put("gunakan_saldo", "true");
                                    if (saldo_user >= budget) {
                                        if (boleh) {
                                            new OkhttpRequester(KonfirmasiTransaksi.this, getSetData, 2, KonfirmasiTransaksi.this);
                                            GueUtils.showSimpleProgressDialog(KonfirmasiTransaksi.this, "Silahkan Tunggu", "Membuat Pesanan Anda", false);
                                        }
                                    } else {
                                        Toasty.warning(KonfirmasiTransaksi.this, "Saldo anda tidak cukup", Toasty.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Without balance payment, rekening is "COD" or "DELIVERY COD"
                                    // for cash on delivery. Otherwise it is the name of the bank
                                    // at the spinner's selected position, and an empty bank list
                                    // stops the submit before any request.
                                    if (radio_cod.isChecked()) {
                                        if (radio_delivery.isChecked()) {
                                            getSetData.put("rekening", "DELIVERY COD");
                                        } else {
                                            getSetData.put("rekening", "COD");
                                        }
                                    } else if (listRekenings.isEmpty()) {
                                        Toasty.warning(KonfirmasiTransaksi.this, "Maaf, rekening pembayaran belum tersedia", Toasty.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        ListRekening s_reken = listRekenings.get(spinner_rekening.getSelectedItemPosition());
                                        String item = s_reken.getNama_rekening();
                                        getSetData.put("rekening", item);
                                    }
                                    if (boleh) {
                                        new OkhttpRequester(KonfirmasiTransaksi.this, getSetData, 2, KonfirmasiTransaksi.this);
                                        GueUtils.showSimpleProgressDialog(KonfirmasiTransaksi.this, "Silahkan Tunggu", "Membuat Pesanan Anda", false);
                                    }
                                }

                            }
                        });
                        // Picking the custom courier prices shipping locally from the total cart
                        // weight. Any other courier fetches its rates only if an address exists,
                        // and getAllHarga then fills harga_ongkir_single.
                        spinner_kota_single.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                if (kostumEkspedisi != null && kostumEkspedisi.getNama_kostum_ekspedisi().equals(spinner_kota_single.getSelectedItem().toString())) {
                                    int berat = 0;
                                    // Weights are summed as whole numbers; for example items of
                                    // 500 and 1200 give 1700 before conversion.
                                    for (list_transkasi item : listdata) berat += Integer.parseInt(item.getBerat());
                                    setHargaOngkirKostum(GueUtils.convertDouble(berat));
                                } else {
                                    if (dataAlamat()) {
                                        getAllHarga hitung_all = new getAllHarga(harga_ongkir_single, false);
                                        hitung_all.execute(getString(R.string.helpclient) + "ongkir/hitung_ongkir.php?id_user=" + GueUtils.id_user(KonfirmasiTransaksi.this) + "&nama_kurir=" + spinner_kota_single.getSelectedItem().toString().toLowerCase());
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                        harga_ongkir_single.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                // For example, total 100000, rate 15000 and discount 0 give
                                // 115000; with balance payment and a balance of 110000 the button
                                // hides and the warning shows. Either way the chosen rate and
                                // label are stored in sendOnkir for submit.
                                int total_akhir = total + ongkir.get(position) - jumlah_potongan;
                                if (radio_saldo2.isChecked() && total_akhir > saldo_user) {
                                    konfirmasi_cart.setVisibility(View.GONE);
                                    if (GueUtils.getNamaSaldo(KonfirmasiTransaksi.this).equals("Saldo")) {
                                        saldo_tidak_cukup.setText(GueUtils.getNamaSaldo(KonfirmasiTransaksi.this) + " anda tidak cukup");
                                    } else {
                                        saldo_tidak_cukup.setText("Saldo " + GueUtils.getNamaSaldo(KonfirmasiTransaksi.this) + " anda tidak cukup");
                                    }
                                    saldo_tidak_cukup.setVisibility(View.VISIBLE);
                                } else {
                                    saldo_tidak_cukup.setVisibility(View.GONE);
                                    konfirmasi_cart.setVisibility(View.VISIBLE);
                                }
                                total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf(total_akhir)) + ",-");
                                sendOnkir.put(id_origin, String.valueOf(ongkir.get(position)) + "," + send.get(position));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    } else {
                        // Multi-origin carts get only the transfer and balance listeners with no
                        // forced COD, and COD is disabled, since shipping is not set here per
                        // origin.
                        initializeTransaksiTipe(false, false);
                        radio_cod.setEnabled(false);
                    }
                }
            }
        } catch (JSONException e) {
            Toasty.warning(this, "Silahkan ulangi kembali", Toasty.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTaskCompleted(String r, int code) {
        // The request code tells the replies apart: 1 is the page data, 2 the order creation, 3
        // the voucher check; other codes are ignored.
        try {
            if (code == 1) {
                addData(r);
            } else if (code == 2) {
                // The order reply holds a status object first and the payment data second. Only a
                // status accepted by cek_status opens the next screen. COD or balance payment goes
                // to CashOnDelivery with a tipe_cod extra, and everything else goes to
                // Transaksi_Dibuat. finish keeps the back button from reaching this screen.
                GueUtils.removeSimpleProgressDialog();
                JSONObject jsonRootObject = new JSONObject(r);
                jsonRootObject.toString().replace("\\", "");

                final JSONArray jsonArray = jsonRootObject.getJSONArray("data");
                JSONObject jsonObject = jsonArray.getJSONObject(0);  //status
                JSONObject jsonObject2 = jsonArray.getJSONObject(1);

                if (GueUtils.cek_status(this, jsonObject.toString())) {
                    Intent intent;
                    if (radio_cod.isChecked()) {
                        intent = new Intent(this, CashOnDelivery.class);
                        if (tipe_cod.equals("COD MANUAL")) {
                            intent.putExtra("tipe_cod", "manual");
                        } else {
                            intent.putExtra("tipe_cod", "jnt");
                        }
                    } else if (radio_saldo2.isChecked()) {
                        intent = new Intent(this, CashOnDelivery.class);
                        intent.putExtra("tipe_cod", "jnt");
                    } else {
                        intent = new Intent(this, Transaksi_Dibuat.class);
                    }
                    intent.putExtra("nomor_pembayaran", jsonObject2.optString("nomor_pembayaran"));
                    intent.putExtra("dari", "konfirmasi");
                    startActivity(intent);
                    finish();
                }
            } else if (code == 3) {
                JSONObject jsonRootObject = new JSONObject(r);
                jsonRootObject.toString().replace("\\", "");
                final JSONArray array_data = jsonRootObject.getJSONArray("voucher");
                JSONObject voucher = array_data.getJSONObject(0);
                // An empty kode_voucher in the reply means the code was not found, and only the
                // no_voucher text in the open dialog is shown.
                if (!voucher.optString("kode_voucher").equals("")) {
                    // The minimum spend is compared against the item total only, without shipping
                    // or any earlier discount.
                    if (total >= voucher.optInt("minimal_belanja")) {
                        switch (voucher.optString("tipe")) {
                            case "potongan":
                                jumlah_potongan = voucher.optInt("jumlah_potongan");
                                break;
                            case "diskon":
                                // A percentage of the item total using integer division; for
                                // example 10 percent of 155000 gives 15500, and 10 percent of
                                // 155555 gives 15555, with the fraction dropped.
                                jumlah_potongan = (total * voucher.optInt("jumlah_potongan")) / 100;
                                break;
                            case "gratis_ongkir":
                                // Free shipping takes the shipping price as the discount: the
                                // adapter's first shipping price in multi-origin mode, the
                                // selected rate on the courier path, or the delivery fee once a
                                // location is chosen. Without a price it shows a dialog that
                                // withdraws the voucher.
                                if (multi_origin) {
                                    jumlah_potongan = adapter.getOngkirPertama();
                                } else {
                                    try {
                                        if (!radio_delivery.isChecked()) {
                                            if (ongkir.get(harga_ongkir_single.getSelectedItemPosition()) != null) {
                                                jumlah_potongan = ongkir.get(harga_ongkir_single.getSelectedItemPosition());
                                            } else {
                                                new AlertDialog.Builder(this).setMessage("Ongkos kirim gagal ditemukan, silahkan pilih ongkos kirim terlebih dulu")
                                                        .setPositiveButton("OKE", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                                kode_voucher = "";
                                                                promo = false;
                                                                switch_promo.setChecked(false);
                                                                txt_voucher.setVisibility(View.GONE);
                                                            }
                                                        }).setCancelable(false).show();
                                            }
                                        } else {
                                            if (deliveryClass.getNama_lokasi() != null) {
                                                jumlah_potongan = deliveryClass.getTotal_ongkir();
                                            } else {
                                                new AlertDialog.Builder(this).setMessage("Silahkan tentukan lokasi pengiriman terlebih dulu untuk bisa menggunakan voucher ini.")
                                                        .setPositiveButton("OKE", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                                kode_voucher = "";
                                                                promo = false;
                                                                switch_promo.setChecked(false);
                                                                txt_voucher.setVisibility(View.GONE);
                                                            }
                                                        }).setCancelable(false).show();
                                            }
                                        }
                                    } catch (Exception e) {
                                        promo = false;
                                        switch_promo.setChecked(false);
                                        txt_voucher.setVisibility(View.GONE);
                                        dialogVoucher.dismiss();
                                        jumlah_potongan = 0;
                                        Toasty.warning(this, "Maaf, Voucher tidak dapat digunakan.", Toasty.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                break;
                        }
                        // A maksimal_potongan of 0 means no cap; otherwise, for example, a
                        // computed 20000 with a cap of 15000 becomes 15000.
                        if (voucher.optInt("maksimal_potongan") != 0 && jumlah_potongan > voucher.optInt("maksimal_potongan")) {
                            jumlah_potongan = voucher.optInt("maksimal_potongan");
                        }
                        kode_voucher = voucher.optString("kode_voucher");
                        txt_voucher.setText("Voucher berhasil diterapkan.\nAnda mendapatkan potongan\nsebesar " + GueUtils.getAngkaHarga(String.valueOf(jumlah_potongan)));
                        txt_voucher.setVisibility(View.VISIBLE);
                        // On the courier path the page is reloaded with code 1, so addData
                        // rebuilds the adapter with the new discount and the rate listener
                        // recomputes the total. The delivery path recomputes its total directly.
                        if (!radio_delivery.isChecked()) {
                            HashMap<String, String> getSetData = new HashMap<>();
                            getSetData.put("url", getString(R.string.helpclient) + "transaksi/detail_konfirmasi.php");
                            getSetData.put("id_user", GueUtils.id_user(this));
                            getSetData.put("r", getString(R.string.width_sign_title));
                            new OkhttpRequester(this, getSetData, 1, this);
                        } else {
                            total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf((deliveryClass.getTotal_ongkir() + total) - jumlah_potongan)));
                        }
                        if (dialogVoucher != null) dialogVoucher.dismiss();
                    } else {
                        // Too small a cart rejects the voucher; promo=false lets the switch be
                        // unchecked without clearing values that were never set.
                        Toasty.error(this, "Minimal belanja harus senilai " + GueUtils.getAngkaHarga(voucher.optString("minimal_belanja")) + " untuk menggunakan voucher ini", Toasty.LENGTH_LONG, true).show();
                        promo = false;
                        switch_promo.setChecked(false);
                        if (dialogVoucher != null) dialogVoucher.dismiss();
                    }
                } else {
                    TextView no_voucher = viewVoucher.findViewById(R.id.no_voucher);
                    no_voucher.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            Toasty.warning(this, "Silahkan ulangi kembali", Toasty.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTimeOut() {
        // Closes any progress dialog opened on submit so that the user can try again.
        GueUtils.removeSimpleProgressDialog();
        Toasty.warning(this, "Silahkan ulangi kembali", Toasty.LENGTH_LONG).show();
    }

    /**
     * Reads data_alamat, which only addData sets, so it must not be called before the first page
     * reply.
     */
    public Boolean dataAlamat() {
        if (data_alamat.optString("status").equals("none")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fetches the shipping rates of one courier and fills the given rate spinner. With cod_jnt
     * true it instead takes the first service's first price as the COD shipping fee and writes it
     * straight to the total and sendOnkir.
     */
    @SuppressLint("StaticFieldLeak")
    private class getAllHarga extends AsyncTask<String, String, String> {
        Spinner harga_ongkir;
        Boolean cod_jnt;

        getAllHarga(Spinner harga_ongkir, Boolean cod_jnt) {
            this.harga_ongkir = harga_ongkir;
            this.cod_jnt = cod_jnt;
        }

        /**
         * Reads the whole response into one string. A read error posts a toast through
         * publishProgress and returns null, which makes onPostExecute's parsing fail and land in
         * its catch.
         */
        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                return buffer.toString();

            } catch (MalformedURLException e) {
                publishProgress("Silahkan ulangi kembali");
                return null;
            } catch (IOException e) {
                publishProgress("Silahkan ulangi kembali");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    publishProgress("Silahkan ulangi kembali");
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... pesan) {
            Toasty.warning(KonfirmasiTransaksi.this, pesan[0], Toasty.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            StringBuilder cost = new StringBuilder();
            // The lists are recreated for every reply, so rows from a previous courier never stay;
            // parseCost holds only the labels shown in the spinner.
            ongkir = new ArrayList<>();
            ArrayList<String> parseCost = new ArrayList<>();
            send = new ArrayList<>();
            if (digital_c == false) {
                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    jsonRootObject.toString().replace("\\", "");
                    JSONObject rajaongkir = jsonRootObject.getJSONObject("rajaongkir");
                    final JSONArray results = rajaongkir.getJSONArray("results");
                    JSONObject kurir = results.getJSONObject(0);
                    final JSONArray costs = kurir.getJSONArray("costs");
                    // A first cost entry that is null means this courier has no service for the
                    // route, and the fall-through branch below runs.
                    if (!costs.isNull(0)) {
                        // The COD fee is handled without filling ongkir or send, so the spinner
                        // below receives an empty list in this mode.
                        if (cod_jnt == true) {
                            JSONObject layanan = costs.getJSONObject(0);
                            final JSONArray daftar_biaya = layanan.getJSONArray("cost");
                            JSONObject biaya = daftar_biaya.getJSONObject(0);
                            int total_akhir = total + biaya.optInt("value") - jumlah_potongan;
                            total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf(total_akhir)) + ",-");
                            sendOnkir.put(id_origin, biaya.optString("value") + ",COD JNT");
                            txt_tipe_cod.setText("Ekspedisi menggunakan J&T dengan ongkos kirim " + GueUtils.getAngkaHarga(biaya.optString("value")) + ",-");
                            konfirmasi_cart.setVisibility(View.VISIBLE);
                        } else {
                            // Each service adds one row to three parallel lists. For example,
                            // service REG with value 18000 and etd "2-3" adds 18000 to ongkir,
                            // "<code> REG" to send and a label like "REG (…,-) Estimasi 2-3 hari".
                            for (int i = 0; i < costs.length(); i++) {
                                JSONObject layanan = costs.getJSONObject(i);
                                cost.append(layanan.optString("service"));
                                final JSONArray daftar_biaya = layanan.getJSONArray("cost");
                                JSONObject biaya = daftar_biaya.getJSONObject(0);
                                cost.append(" (").append(GueUtils.getAngkaHarga(biaya.optString("value"))).append(",-)");
                                ongkir.add(biaya.optInt("value"));
                                cost.append(" Estimasi ").append(biaya.optString("etd")).append(" hari");
                                send.add(kurir.optString("code") + " " + layanan.optString("service"));
                                parseCost.add(cost.toString());
                                cost.setLength(0);
                            }
                        }
                    } else {
                        konfirmasi_cart.setVisibility(View.INVISIBLE);
                        // no cost for this courier: try the next courier in the list
                        if (retest == spinner_kota_single.getSelectedItemPosition()) retest += 1;
                        if (retest < array_eks.size()) {
                            spinner_kota_single.setSelection(retest, true);
                            retest += 1;
                            Toasty.warning(KonfirmasiTransaksi.this, "Ongkos kirim tidak ditemukan", Toasty.LENGTH_LONG).show();
                        } else {
                            Toasty.error(KonfirmasiTransaksi.this, "Ongkos kirim tidak ditemukan", Toasty.LENGTH_LONG).show();
                        }
                    }
                    card_alamat.setVisibility(View.VISIBLE);
                    ongkir_single_linier.setVisibility(View.VISIBLE);
                } catch (JSONException | NullPointerException e) {
                    Toasty.error(KonfirmasiTransaksi.this, "Maaf, ongkos kirim tidak ditemukan", Toasty.LENGTH_LONG, true).show();
                    konfirmasi_cart.setVisibility(View.GONE);
                    progres_pembayaran2.setVisibility(View.GONE);
                }
            } else {
                // Digital products need no shipping, so a single zero-price row labelled PRODUK
                // DIGITAL is offered and the address card is hidden.
                ongkir.add(0);
                send.add("PRODUK DIGITAL");
                parseCost.add("Tidak ada biaya");
                konfirmasi_cart.setVisibility(View.VISIBLE);
                card_alamat.setVisibility(View.GONE);
                ongkir_single_linier.setVisibility(View.GONE);
            }
            // Installing the labels and selecting row 0 lets the rate listener store the first
            // rate in the total and sendOnkir.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(KonfirmasiTransaksi.this, android.R.layout.simple_spinner_item, parseCost);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            harga_ongkir.setAdapter(dataAdapter);
            harga_ongkir.setSelected(false);
            harga_ongkir.setSelection(0, true);
            progres_pembayaran2.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the couriers available for the origin, sorts the entries into plain couriers, the
     * custom courier, digital products, local delivery and COD, and then sets up the payment
     * choices. It must finish before any courier rates can load, since array_eks and
     * kostumEkspedisi are set here.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetKotaMethod_single extends AsyncTask<String, String, String> {
        Spinner kota;

        GetKotaMethod_single(Spinner kota) {
            this.kota = kota;
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                return buffer.toString();

            } catch (MalformedURLException e) {
                publishProgress("Silahkan ulangi kembali");
                return null;
            } catch (IOException e) {
                publishProgress("Silahkan ulangi kembali");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    publishProgress("Silahkan ulangi kembali");
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... pesan) {
            Toasty.warning(KonfirmasiTransaksi.this, pesan[0], Toasty.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonRootObject = new JSONObject(s);
                jsonRootObject.toString().replace("\\", "");
                final JSONArray jsonArray = jsonRootObject.getJSONArray("data");
                array_eks = new ArrayList<>();
                Boolean cod_manual = false;
                Boolean cus_ekspedisi = false;
                // Any name containing "COD" counts as the COD entry and sets tipe_cod; the other
                // names are matched exactly.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (!jsonObject.optString("nama_ekspedisi").contains("COD")) {
                        if (jsonObject.optString("nama_ekspedisi").equals("PRODUK DIGITAL")) {
                            cus_ekspedisi = true;
                        } else if (jsonObject.optString("nama_ekspedisi").equals("KOSTUM")) {
                            if (jsonObject.has("data_kostum_ekspedisi")) {
                                // The custom courier's details come as a JSON string; its name
                                // goes into the spinner and its base price into kostumEkspedisi
                                // for later weight pricing.
                                JSONObject eks = new JSONObject(jsonObject.optString("data_kostum_ekspedisi"));
                                array_eks.add(eks.optString("nama_kostum_ekspedisi"));
                                kostumEkspedisi = new KostumEkspedisi(eks.optString("nama_kostum_ekspedisi"), eks.optInt("harga_kostum_ongkir"));
                            }
                        } else if (jsonObject.optString("nama_ekspedisi").equals("DELIVERY")) {
                            progres_pembayaran2.setVisibility(View.GONE);
                            // Delivery listeners are wired only on the first reply. deliveryClass
                            // is created only when null, so a location already chosen survives a
                            // reload.
                            if (delivery == false) {
                                delivery = true;
                                card_alamat = findViewById(R.id.card_alamat);
                                grup_delivery = findViewById(R.id.grup_delivery);
                                grup_delivery.setVisibility(View.VISIBLE);
                                radio_ekspedisi = findViewById(R.id.radio_ekspedisi);
                                linier_delivery = findViewById(R.id.linier_delivery);
                                linier_ekspedisi = findViewById(R.id.linier_ekspedisi);
                                JSONObject object = new JSONObject(jsonObject.optString("delivery_setting"));
                                if (deliveryClass == null)
                                    deliveryClass = new DeliveryClass(object.optInt("max_km"), object.optInt("harga_km"), object.optDouble("lat"), object.optDouble("lng"), 0, object.optInt("min_km"), object.optInt("harga_minimal_km"));
                                Button button_pilih = findViewById(R.id.button_pilih_delivery);
                                button_pilih.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(KonfirmasiTransaksi.this, DeliveryMapActivity.class);
                                        intent.putExtra("lat_client", deliveryClass.getLat_client());
                                        intent.putExtra("lng_client", deliveryClass.getLng_client());
                                        intent.putExtra("harga_km", deliveryClass.getHarga_km());
                                        intent.putExtra("max_km", deliveryClass.getJarak_maksimal());
                                        intent.putExtra("min_km", deliveryClass.getMin_jarak());
                                        intent.putExtra("min_harga", deliveryClass.getMin_harga());
                                        startActivityForResult(intent, 47);
                                    }
                                });

                                // Choosing delivery hides the courier section and clears the
                                // voucher switch. The total then uses the delivery fee once a
                                // location exists; otherwise the button stays hidden until a
                                // location is chosen.
                                radio_delivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        if (b) {
                                            switch_promo.setChecked(false);
                                            card_alamat.setVisibility(View.GONE);
                                            radio_cod.setVisibility(View.VISIBLE);
                                            linier_delivery.setVisibility(View.VISIBLE);
                                            linier_ekspedisi.setVisibility(View.GONE);
                                            if (deliveryClass.getNama_lokasi() != null) {
                                                total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf((deliveryClass.getTotal_ongkir() + total) - jumlah_potongan)));
                                                konfirmasi_cart.setVisibility(View.VISIBLE);
                                                cek_pakesaldo();
                                            } else {
                                                konfirmasi_cart.setVisibility(View.GONE);
                                                String total_akhir_akhir = String.valueOf(total - jumlah_potongan);
                                                total_belanja.setText(GueUtils.getAngkaHarga(total_akhir_akhir));
                                                if (saldo_user >= Integer.parseInt(total_akhir_akhir)) {
                                                    saldo_tidak_cukup.setVisibility(View.GONE);
                                                }
                                            }
                                        } else {
                                            // Leaving delivery resets the payment choice to
                                            // balance when the balance feature is on, and to
                                            // transfer otherwise.
                                            if (GueUtils.getStatusSaldo(KonfirmasiTransaksi.this)) {
                                                radio_saldo2.setChecked(true);
                                            } else {
                                                radio_transfer.setChecked(true);
                                            }
                                        }
                                    }
                                });

                                // Switching back to a courier hides delivery, clears the voucher
                                // and reloads the page, so the courier rates rebuild the total.
                                radio_ekspedisi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        if (b) {
                                            card_alamat.setVisibility(View.VISIBLE);
                                            radio_cod.setVisibility(View.GONE);
                                            linier_delivery.setVisibility(View.GONE);
                                            linier_ekspedisi.setVisibility(View.VISIBLE);
                                            konfirmasi_cart.setVisibility(View.GONE);
                                            switch_promo.setChecked(false);
                                            getData();
                                        }
                                    }
                                });

                                progres_pembayaran2.setVisibility(View.GONE);
                                // setOnCheckedChangeListener keeps only one listener, so when a
                                // COD entry also exists, initializeTransaksiTipe, which runs after
                                // this loop, replaces this one.
                                radio_cod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        if (b) {
                                            if (deliveryClass.getNama_lokasi() == null) {
                                                Toasty.info(KonfirmasiTransaksi.this, "Silahkan tekan tombol PILIH LOKASI DELIVERY").show();
                                            }
                                            konfirmasi_cart.setText("PESAN");
                                        }
                                    }
                                });
                                // Delivery with cash on delivery is the default unless the user
                                // has already chosen the courier option.
                                if (!radio_ekspedisi.isChecked()) {
                                    radio_delivery.setChecked(true);
                                    radio_cod.setChecked(true);
                                }
                            }
                        } else {
                            array_eks.add(jsonObject.optString("nama_ekspedisi"));
                        }
                    } else {
                        cod_manual = true;
                        tipe_cod = jsonObject.optString("nama_ekspedisi");
                    }
                }
                // cod_manual is true whenever any COD entry exists, whatever its type. An empty
                // courier list passes pilih=true, which forces COD as the only choice.
                if (cus_ekspedisi == false) {
                    // with no courier left only COD can be chosen
                    Boolean cek = false;
                    if (array_eks.isEmpty()) {
                        cek = true;
                    }
                    initializeTransaksiTipe(cod_manual, cek);
                } else {
                    // Digital products get one label and no COD; digital_c makes the next rate
                    // fetch return the zero-price row.
                    array_eks.add("PRODUK DIGITAL");
                    initializeTransaksiTipe(false, false);
                    digital_c = true;
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(KonfirmasiTransaksi.this, android.R.layout.simple_spinner_dropdown_item, array_eks);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                kota.setAdapter(dataAdapter);

                // Runs last so that the store's payment settings override the defaults just
                // chosen.
                setMetodePembayaran();

            } catch (JSONException | NullPointerException e) {
                Toasty.warning(KonfirmasiTransaksi.this, "Silahkan ulangi kembali", Toasty.LENGTH_LONG).show();
            }
        }
    }

    /**
     * cod installs the COD listener; pilih forces COD and disables the other options. Otherwise it
     * picks the default among transfer, delivery and balance. The transfer and balance listeners
     * are installed on every call, each replacing the last.
     */
    private void initializeTransaksiTipe(Boolean cod, Boolean pilih) {
        if (cod) {
            radio_cod.setVisibility(View.VISIBLE);
            radio_cod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        linier_transfer.setVisibility(View.GONE);
                        konfirmasi_cart.setText("PESAN");
                        // COD through J&T fetches the jnt rate with cod_jnt set so getAllHarga
                        // writes the fee itself. Any other COD shows the items minus the discount
                        // and notes that shipping will be added manually.
                        if (tipe_cod.equals("COD JNT")) {
                            getAllHarga hitungHarga = new getAllHarga(harga_ongkir_single, true);
                            hitungHarga.execute(getString(R.string.helpclient) + "ongkir/hitung_ongkir.php?id_user=" + GueUtils.id_user(KonfirmasiTransaksi.this) + "&nama_kurir=jnt");
                        } else {
                            int total_akhir = total - jumlah_potongan;
                            total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf(total_akhir)) + ",-");
                            txt_tipe_cod.setText("Ongkos kirim akan kami hitung secara manual");
                            konfirmasi_cart.setVisibility(View.VISIBLE);
                        }
                        txt_tipe_cod.setVisibility(View.VISIBLE);
                        ongkir_single_linier.setVisibility(View.GONE);
                    }
                }
            });
        }
        radio_transfer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    txt_tipe_cod.setVisibility(View.GONE);
                    linier_transfer.setVisibility(View.VISIBLE);
                    konfirmasi_cart.setText("BAYAR");
                    // In multi-origin mode, or on the courier path, choosing transfer reloads the
                    // page so the totals rebuild. On the delivery path it only needs a chosen
                    // location before showing the button.
                    if (multi_origin) {
                        ongkir_single_linier.setVisibility(View.GONE);
                        progres_pembayaran2.setVisibility(View.GONE);
                        getData();
                    } else {
                        if (!radio_delivery.isChecked()) {
                            getData();
                            progres_pembayaran2.setVisibility(View.VISIBLE);
                        } else {
                            if (deliveryClass.getNama_lokasi() == null) {
                                Toasty.info(KonfirmasiTransaksi.this, "Silahkan tekan tombol PILIH LOKASI DELIVERY").show();
                            } else {
                                konfirmasi_cart.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    linier_transfer.setVisibility(View.GONE);
                }
            }
        });
        radio_saldo2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirrors the transfer listener; on the delivery path with a location, the balance
                // check in cek_pakesaldo decides whether the button stays.
                if (b) {
                    linier_saldo.setVisibility(View.VISIBLE);
                    konfirmasi_cart.setText("BAYAR");
                    if (multi_origin) {
                        ongkir_single_linier.setVisibility(View.GONE);
                        progres_pembayaran2.setVisibility(View.GONE);
                        getData();
                    } else {
                        if (!radio_delivery.isChecked()) {
                            getData();
                            progres_pembayaran2.setVisibility(View.VISIBLE);
                        } else {
                            if (deliveryClass.getNama_lokasi() == null) {
                                Toasty.info(KonfirmasiTransaksi.this, "Silahkan tekan tombol PILIH LOKASI DELIVERY").show();
                            } else {
                                cek_pakesaldo();
                            }
                        }
                    }
                } else {
                    linier_saldo.setVisibility(View.GONE);
                }
            }
        });

        // In forced-COD mode, delivery screens lock the courier option and the other screens lock
        // transfer and balance. Only manual COD shows the button at once, because J&T COD waits
        // for its fee.
        if (pilih) {
            radio_cod.setChecked(true);
            if (delivery) {
                radio_ekspedisi.setEnabled(false);
            } else {
                radio_transfer.setEnabled(false);
                radio_saldo2.setEnabled(false);
            }
            progres_pembayaran2.setVisibility(View.GONE);
            if (tipe_cod.equals("COD MANUAL")) {
                konfirmasi_cart.setVisibility(View.VISIBLE);
            }
        } else {
            // Transfer is chosen when the balance feature is off. Otherwise a checked transfer or
            // delivery is kept, and balance becomes the choice when neither is checked.
            if (!GueUtils.getStatusSaldo(this)) {
                radio_transfer.setChecked(true);
            }

            if (radio_transfer.isChecked()) {
                radio_transfer.setChecked(true);
            } else {
                if (radio_delivery.isChecked()) {
                    radio_delivery.setChecked(true);
                } else {
                    radio_saldo2.setChecked(true);
                }
            }
        }
    }

    /**
     * Builds a one-row rate list for the custom courier. The weight is set on kostumEkspedisi
     * before its price is read, and the row's name and price enter send and ongkir so the rate
     * listener can store them in sendOnkir.
     */
    private void setHargaOngkirKostum(Integer berat) {
        send = new ArrayList<>();
        ongkir = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        kostumEkspedisi.setBerat(berat);
        ongkir.add(kostumEkspedisi.getHarga_kostum_ekspedisi());
        send.add(kostumEkspedisi.getNama_kostum_ekspedisi());
        list.add(GueUtils.getAngkaHarga(kostumEkspedisi.getHarga_kostum_ekspedisiString()));
        konfirmasi_cart.setVisibility(View.VISIBLE);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        harga_ongkir_single.setAdapter(dataAdapter);
        harga_ongkir_single.setSelected(false);
        harga_ongkir_single.setSelection(0, true);
        progres_pembayaran2.setVisibility(View.GONE);
    }

    /**
     * Applies the store's advanced settings, given as a JSON string. Values "none", "null", empty
     * or not starting with "{" are skipped, and any error is swallowed, which leaves the current
     * choices unchanged.
     */
    public void setMetodePembayaran() {
        try {
            String pengaturan_lanjutan = GueUtils.getPengaturanLanjutan(this);
            if (!pengaturan_lanjutan.equals("none") && !pengaturan_lanjutan.equals("null") && !pengaturan_lanjutan.equals("") && pengaturan_lanjutan.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(pengaturan_lanjutan);
                if (jsonObject.has("metode_pembayaran")) {
                    JSONObject metode = jsonObject.getJSONObject("metode_pembayaran");

                    // Enabled methods decide the choice: balance off and accounts on leaves only
                    // transfer, balance on and accounts off leaves only balance, and both off with
                    // COD on leaves only COD and hides the courier option.
                    if (!metode.optBoolean("saldo") && metode.optBoolean("rekening")) {
                        radio_saldo2.setEnabled(false);
                        radio_saldo2.setVisibility(View.GONE);
                        radio_transfer.setChecked(true);
                    } else if (metode.optBoolean("saldo") && !metode.optBoolean("rekening")) {
                        radio_transfer.setEnabled(false);
                        radio_transfer.setVisibility(View.GONE);
                        radio_saldo2.setChecked(true);
                    } else if (!metode.optBoolean("saldo") && !metode.optBoolean("rekening") && metode.optBoolean("cod")) {
                        radio_transfer.setEnabled(false);
                        radio_transfer.setVisibility(View.GONE);
                        radio_saldo2.setEnabled(false);
                        radio_saldo2.setVisibility(View.GONE);
                        radio_ekspedisi.setEnabled(false);
                        radio_ekspedisi.setVisibility(View.GONE);
                        radio_cod.setChecked(true);
                    }

                    // With COD off, COD is hidden; when balance and accounts are also both off,
                    // transfer is shown anyway so that one method stays available.
                    if (!metode.optBoolean("cod")) {
                        radio_cod.setEnabled(false);
                        radio_cod.setVisibility(View.GONE);
                        if (!metode.optBoolean("saldo") && !metode.optBoolean("rekening")) {
                            radio_transfer.setVisibility(View.VISIBLE);
                            radio_transfer.setChecked(true);
                        }
                    }

                }

                // Turning off kode_unik also turns off auto-confirmation, so konfirmasi_otomatis
                // is sent as "0", and hides its section.
                if (jsonObject.has("kode_unik") && !jsonObject.optBoolean("kode_unik")) {
                    konfirmasi_otomatis.setChecked(false);
                    linier_kode_unik.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }
}
