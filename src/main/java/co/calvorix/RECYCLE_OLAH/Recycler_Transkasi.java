/*
 * Drives the order-confirmation list on the KonfirmasiTransaksi screen, where each cart row shows
 * product, quantity, weight, note and price. When the multi_origin flag is set, rows are grouped
 * by origin and the first row of each group gets a courier spinner and a shipping-cost spinner.
 * The adapter keeps a running total_harga by taking out the amount a row last showed and adding
 * its new amount, so the total label and the balance check follow every rebind and shipping
 * choice. GetKotaMethod loads the couriers for an origin, and JsonTask or setHargaOngkirKostum
 * then fills the cost spinner, whose listener records the choice in sendOnkir. The confirm button
 * posts that map with payment, voucher and dropship data, and onTaskCompleted moves on to the
 * payment screen.
 */
package co.calvorix.RECYCLE_OLAH;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import co.calvorix.AsyncTaskCompleteListener;
import co.calvorix.DATA_OBJEK.list_transkasi;
import co.calvorix.Detail_Barang;
import co.calvorix.GueUtils;
import co.calvorix.KONFIRMASI.CashOnDelivery;
import co.calvorix.KONFIRMASI.CashbackClass;
import co.calvorix.KONFIRMASI.KonfirmasiTransaksi;
import co.calvorix.KONFIRMASI.KostumEkspedisi;
import co.calvorix.KONFIRMASI.Transaksi_Dibuat;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskCompleteListener so that OkhttpRequester replies for order creation (flag 1)
 * and cart deletion (flag 2) come back to onTaskCompleted and onTimeOut.
 */
public class Recycler_Transkasi extends RecyclerView.Adapter<Recycler_Transkasi.ViewHolder> implements AsyncTaskCompleteListener{
    /**
     * Cart rows; onCreateViewHolder sorts this same list object in place by id_origin, so the
     * caller's list is reordered too.
     */
    private ArrayList<list_transkasi> rvData;
    private Activity activity;
    private TextView total_belanja;
    private Button konfirmasi_cart;
    /**
     * Sent as konfirmasi_otomatis; the switch listener sets it to "1" when checked and "0"
     * otherwise.
     */
    private String otomatis = "0";
    private Boolean multi_origin;
    private String kode_voucher;
    /**
     * Running total: the amount each row currently shows, minus jumlah_potongan once. A row swaps
     * its old amount for its new one, so rebinding a row does not add it twice.
     */
    private int total_harga = 0;
    private int jumlah_potongan;
    private Context context;
    /**
     * Set when a shipping-cost lookup fails or returns no cost for a courier.
     */
    private Boolean error_ongkir = false;
    private Boolean terpotong = false;
    /**
     * Counts origin groups opened in onBindViewHolder; cek_origin_banding counts cost lists loaded
     * by JsonTask.
     */
    private int cek_origin = 0;
    private int cek_origin_banding = 0;
    /**
     * Largest shipping cost picked so far, read through getOngkirPertama; it only ever grows.
     */
    private int ongkir_pertama = 0;
    /**
     * id_origin of the row that last opened an origin group; 0 before any row is bound.
     */
    private int cek = 0;
    /**
     * Cart id to quantity, filled on every bind.
     */
    private HashMap<String, String> jumlah_akhir;
    /**
     * sendOnkir maps id_origin to "cost,courier service" for the chosen shipping, and its entries
     * go into the order request as they are. All three maps are created lazily in
     * onCreateViewHolder.
     */
    private LinkedHashMap<String, String> sendOnkir, catatanHash;
    /**
     * Stores references only. jumlah_potongan comes off the total on the first onCreateViewHolder,
     * and an empty kode_voucher keeps the voucher fields out of the request.
     */
    public Recycler_Transkasi(Activity activity, ArrayList<list_transkasi> rvData, TextView totalbelanja,
                              Button konfirmasi_cart, Boolean multi_origin, int jumlah_potongan, String kode_voucher) {
        this.rvData = rvData;
        this.activity = activity;
        this.total_belanja = totalbelanja;
        this.konfirmasi_cart = konfirmasi_cart;
        this.multi_origin = multi_origin;
        this.jumlah_potongan = jumlah_potongan;
        this.kode_voucher = kode_voucher;
    }

    @Override
    public void onTaskCompleted(String response, int flag_request) {
        // Flag 1 reply: data[0] carries the status and data[1] the nomor_pembayaran passed on to
        // the next screen. Any status other than "ok" keeps the user on this screen, with the
        // server's message.
        if (flag_request == 1) {
            GueUtils.removeSimpleProgressDialog();
            try {
                JSONObject objectData = new JSONObject(response);
                JSONArray dataArray;
                JSONObject dataItems, pembayaranItem;
                objectData.toString().replace("\\", "");
                // A reply without a data array holding at least two objects throws JSONException
                // and only shows the retry warning.
                dataArray = objectData.getJSONArray("data");
                dataItems = dataArray.getJSONObject(0);
                pembayaranItem = dataArray.getJSONObject(1);
                if (GueUtils.cek_status(activity, dataItems.toString())) {
                    // The balance radio leads to CashOnDelivery with tipe_cod "jnt"; any other
                    // payment choice goes to Transaksi_Dibuat.
                    if (((KonfirmasiTransaksi) activity).radio_saldo2.isChecked()){
                        Intent intent = new Intent(activity, CashOnDelivery.class);
                        intent.putExtra("tipe_cod", "jnt");
                        intent.putExtra("nomor_pembayaran", pembayaranItem.optString("nomor_pembayaran"));
                        intent.putExtra("dari", "konfirmasi");
                        activity.startActivity(intent);
                    }else{
                        Intent intent = new Intent(activity, Transaksi_Dibuat.class);
                        intent.putExtra("nomor_pembayaran", pembayaranItem.optString("nomor_pembayaran"));
                        intent.putExtra("dari", "konfirmasi");
                        activity.startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                Toasty.warning(activity, "Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
            }
        }else if (flag_request == 2){
            // Flag 2 answers the cart deletion started from GetKotaMethod's dialog; on success the
            // screen closes rather than updating this list.
            GueUtils.removeSimpleProgressDialog();
            if (GueUtils.cek_status(activity, response))activity.finish();
        }
    }

    @Override
    public void onTimeOut() {
        // A timeout on either request dismisses the progress dialog that was shown when the
        // request was sent.
        GueUtils.removeSimpleProgressDialog();
        Toasty.warning(activity, "Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The maps are created for the first holder only; later holders reuse them, so choices
        // already stored are kept.
        if (sendOnkir == null) {
            jumlah_akhir = new HashMap<>();
            sendOnkir = new LinkedHashMap<>();
            catatanHash = new LinkedHashMap<>();
        }
        final Switch switchOnOff = activity.findViewById(R.id.switch_konfirmasi);
        // Sorting puts rows of the same origin next to each other, which onBindViewHolder depends
        // on, because it opens a new group whenever a row's origin differs from the last group
        // head. The ids are compared as strings, so "10" sorts before "9", but equal ids still end
        // up adjacent.
        Collections.sort(rvData, new Comparator<list_transkasi>() {
            @Override
            public int compare(final list_transkasi object1, final list_transkasi object2) {
                return object1.getId_origin().compareTo(object2.getId_origin());
            }
        });
        // terpotong makes the discount come off total_harga once, however many holders are
        // created.
        if (!terpotong){
            total_harga = total_harga - jumlah_potongan;
            terpotong = true;
        }
        if (multi_origin) {
            // Registered again on each holder creation; the newest listener replaces the earlier
            // one, and every one of them reads the same adapter fields.
            konfirmasi_cart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Boolean valid = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("url", activity.getString(R.string.helpclient) + "transaksi/simpan_ke_transaksi.php");
                    params.put("id_user", GueUtils.id_user(activity));
                    params.put("r", activity.getString(R.string.width_sign_title));
                    // Sends saldo_dont when GueUtils.getStatusSaldo returns false.
                    if (!GueUtils.getStatusSaldo(activity))params.put("saldo_dont", "dont");
                    // One parameter per origin group, named by its id_origin and holding that
                    // group's chosen cost and service; groups with no choice yet send nothing.
                    for (Map.Entry<String, String> entry : sendOnkir.entrySet()) {
                        params.put(entry.getKey(), entry.getValue());
                    }
                    params.put("konfirmasi_otomatis", otomatis);
                    // kode_voucher must not be null here; an empty code sends neither voucher
                    // field.
                    if (!kode_voucher.equals("")){
                        params.put("kode_voucher", kode_voucher);
                        params.put("jumlah_potongan", String.valueOf(jumlah_potongan));
                    }
                    // Dropship needs both sender fields. The first empty one gets an error and
                    // focus, and valid turns false so no request is sent.
                    if(((KonfirmasiTransaksi)activity).switch_dropship.isChecked()) {
                        EditText nama_pengirim, no_hp_dropship;
                        nama_pengirim = activity.findViewById(R.id.nama_pengirim);
                        no_hp_dropship = activity.findViewById(R.id.no_hp_dropship);
                        if (TextUtils.isEmpty(nama_pengirim.getText().toString())) {
                            nama_pengirim.setError("Masukkan nama pengirim");
                            nama_pengirim.requestFocus();
                            valid = false;
                        }else if (TextUtils.isEmpty(no_hp_dropship.getText().toString())) {
                            no_hp_dropship.setError("Masukkan nomor telepon pengirim");
                            no_hp_dropship.requestFocus();
                            valid = false;
                        }else {
                            try {
                                JSONObject dropship = new JSONObject();
                                dropship.put("nama_pengirim", nama_pengirim.getText().toString());
                                dropship.put("nomor_pengirim", no_hp_dropship.getText().toString());
                                params.put("data_dropship", dropship.toString());
                                valid = true;
                            } catch (JSONException e) {
                                valid = false;
                            }
                        }
                    }
                    if (((KonfirmasiTransaksi)activity).radio_saldo2.isChecked()){
                        // The balance must cover the total; a shorter one is refused with a warning.
                        if (((KonfirmasiTransaksi)activity).saldo_user >= total_harga) {
                            params.put("rekening", GueUtils.getNamaSaldo(activity));
                            params.put("gunakan_saldo", "true");
                            if (valid) {
                                new OkhttpRequester(activity, params, 1, Recycler_Transkasi.this);
                                GueUtils.showSimpleProgressDialog(activity, "Silahkan Tunggu", "Membuat Pesanan Anda", false);
                            }
                        }else{
                            Toasty.warning(activity, "Saldo anda tidak cukup", Toast.LENGTH_LONG).show();
                        }
                    }else{
                        // With no bank accounts the click stops here. Otherwise the spinner
                        // position indexes listRekenings, so both must keep the same order.
                        if (((KonfirmasiTransaksi)activity).listRekenings.isEmpty()) {
                            Toasty.warning(activity, "Maaf, rekening pembayaran belum tersedia", Toast.LENGTH_LONG).show();
                            return;
                        }
                        params.put("rekening", ((KonfirmasiTransaksi)activity).listRekenings.get(((KonfirmasiTransaksi)activity).spinner_rekening.getSelectedItemPosition()).getNama_rekening());
                        // Same request as the balance path, also reported back with flag 1.
                        if (valid) {
                            new OkhttpRequester(activity, params, 1, Recycler_Transkasi.this);
                            GueUtils.showSimpleProgressDialog(activity, "Silahkan Tunggu", "Membuat Pesanan Anda", false);
                        }
                    }
                }
            });
            // Only registered when multi_origin is set, so otomatis stays "0" for single-origin
            // carts.
            switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        //The switch is enabled/checked
                        otomatis = "1";
                    } else {
                        //The switch is disabled
                        otomatis = "0";
                    }
                }
            });
        }
        // Every holder inflates the same card; DataViewHolder adds nothing to ViewHolder.
        View rvLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_konfirmasi, parent, false);
        return new DataViewHolder(rvLayoutView);
    }

    class DataViewHolder extends ViewHolder {
        DataViewHolder(View view) {
            super(view);
        }
    }

    /**
     * harga_keranjang's text also serves as the row's last counted amount: the bind code and the
     * cost listener strip its non-digits to take that amount back out of total_harga.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView cvMain, cvOngkir;
        TextView nama_barang,harga_keranjang,berat_total,cashback_txt,
                qty,harga_produk_satuan,catatan,subtotal_text;
        ImageView gambar_barang;
        Spinner pilih_eksepdisi,harga_ongkir;
        Button hapus;
        ViewHolder(View v){
            super(v);
            nama_barang = v.findViewById(R.id.judul_chat);
            harga_keranjang = v.findViewById(R.id.harga_barang_fav);
            berat_total = v.findViewById(R.id.detail_harga_barang);
            qty = v.findViewById(R.id.detail_jumlah);
            cvOngkir = v.findViewById(R.id.cardview_ongkir);
            harga_produk_satuan = v.findViewById(R.id.harga_produk_satuan);
            harga_ongkir = v.findViewById(R.id.harga_ongkir);
            pilih_eksepdisi = v.findViewById(R.id.pilih_ekspedisi);
            catatan = v.findViewById(R.id.catatan_txt);
            gambar_barang = v.findViewById(R.id.chat_gambar);
            cvMain = v.findViewById(R.id.cardview_keranjang);
            hapus = v.findViewById(R.id.fav_keranjang);
            subtotal_text = v.findViewById(R.id.textView5);
            cashback_txt = v.findViewById(R.id.cashback_txt2);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Per-bind state captured by this row's listeners. kostumEkspedisi is filled by
        // GetKotaMethod, and ongkir_single and send are parallel lists where index i holds the
        // cost and the courier service of shipping option i.
        final KostumEkspedisi kostumEkspedisi = new KostumEkspedisi();
        final ArrayList<String> send = new ArrayList<>();
        final ArrayList<Integer> ongkir_single = new ArrayList<>();
        // Item subtotal with zero shipping. It takes the place of the amount the row showed before,
        // if it was bound already, in the running total and is shown until a shipping option
        // replaces it.
        int hasil = GueUtils.hitungHargaOngkir(rvData.get(position).getHargaGrosir(),
                Integer.parseInt(rvData.get(position).getJumlah_barang()),
                Integer.parseInt(rvData.get(position).getHarga_barang()),
                0, holder.harga_produk_satuan);
        // Example: a row bound earlier with the text 15.000 yields 15000, which comes out of the
        // total before the new subtotal goes in. Empty text subtracts nothing.
        String sebelumnya = holder.harga_keranjang.getText().toString().replaceAll("[^0-9]","");
        if (!sebelumnya.equals("")) total_harga = total_harga - Integer.parseInt(sebelumnya);
        total_harga = total_harga + hasil;
        holder.harga_keranjang.setText(GueUtils.getAngkaHarga(String.valueOf(hasil)));

        // A note equal to the string "null" hides the note view.
        if (rvData.get(position).getCatatan().equals("null")) {
            holder.catatan.setVisibility(View.GONE);
        } else {
            holder.catatan.setText(rvData.get(position).getCatatan());
        }

        if (multi_origin){
            // cek == 0 means no group has been opened yet, so this row heads the first origin
            // group and gets the courier list and the courier listener.
            if (cek == 0) {
                cek_origin++;
                cek = Integer.parseInt(rvData.get(position).getId_origin());
                GetKotaMethod kota = new GetKotaMethod(
                        holder.pilih_eksepdisi, rvData.get(position).getNama_barang(),
                        rvData.get(position).getId_cart(), rvData.get(position).getId_origin(),
                        position, kostumEkspedisi);
                // cek now equals this row's origin, so the courier list is fetched for this group.
                kota.execute(activity.getString(R.string.helpclient) + "ongkir/ekspedisi.php?" +
                        "id_aplikasi=" + activity.getString(R.string.width_sign_title) +
                        "&id_origin=" + cek);

                holder.pilih_eksepdisi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int positions, long id) {
                        // Nothing is priced until dataAlamat() on the activity returns true.
                        if (((KonfirmasiTransaksi)activity).dataAlamat()) {
                            // When the picked courier is the custom one loaded by GetKotaMethod,
                            // its price for the weight of the origin's rows is used without a
                            // network request. Both lists are cleared first because
                            // setHargaOngkirKostum only appends to them.
                            if (kostumEkspedisi != null && kostumEkspedisi.getNama_kostum_ekspedisi() != null &&
                                kostumEkspedisi.getNama_kostum_ekspedisi().equals(holder.pilih_eksepdisi.getSelectedItem().toString())){
                                ongkir_single.clear();
                                send.clear();
                                int berat = 0;
                                // The weight is summed over every row sharing this origin. For
                                // example, rows of 500 and 700 give 1200, which
                                // GueUtils.convertDouble converts before it is passed on.
                                for (list_transkasi item : rvData) if (item.getId_origin().equals(rvData.get(position).getId_origin())) berat += Integer.parseInt(item.getBerat());
                                setHargaOngkirKostum(kostumEkspedisi, holder.harga_ongkir, ongkir_single, send,
                                        GueUtils.convertDouble(berat));
                            }else {
                                // The confirm button stays hidden until a cost from this lookup is
                                // selected in the cost spinner.
                                konfirmasi_cart.setVisibility(View.INVISIBLE);
                                // The digital flag is read when the courier is picked, so a
                                // setDigital from GetKotaMethod before then makes JsonTask offer a
                                // single free option instead of parsing costs.
                                new JsonTask(holder.harga_ongkir, ongkir_single, send, rvData.get(position).getDigital()).execute(activity.getString(R.string.helpclient)
                                        + "ongkir/hitung_ongkir.php?" +
                                        "id_origin=" + rvData.get(position).getId_origin() +
                                        "&nama_kurir=" + holder.pilih_eksepdisi.getSelectedItem().toString().toLowerCase() +
                                        "&id_user=" + GueUtils.id_user(activity));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else if (cek == Integer.parseInt(rvData.get(position).getId_origin())) {
                holder.cvOngkir.setVisibility(View.GONE);
                holder.harga_ongkir.setVisibility(View.GONE);
                String harga_tot = holder.harga_keranjang.getText().toString().replaceAll("[^0-9]","");
                holder.harga_keranjang.setText(GueUtils.getAngkaHarga(harga_tot));
            } else if (cek != Integer.parseInt(rvData.get(position).getId_origin())){
                // A different origin opens the next group, handled the same way as the first-row
                // branch above.
                cek_origin++;
                cek = Integer.parseInt(rvData.get(position).getId_origin());
                GetKotaMethod kota = new GetKotaMethod(
                        holder.pilih_eksepdisi, rvData.get(position).getNama_barang(),
                        rvData.get(position).getId_cart(), rvData.get(position).getId_origin(),
                        position, kostumEkspedisi);
                kota.execute(activity.getString(R.string.helpclient) + "ongkir/ekspedisi.php?" +
                        "id_aplikasi=" + activity.getString(R.string.width_sign_title) +
                        "&id_origin=" + cek);

                holder.pilih_eksepdisi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int positions, long id) {
                        if (((KonfirmasiTransaksi)activity).dataAlamat()) {
                            if (kostumEkspedisi != null && kostumEkspedisi.getNama_kostum_ekspedisi() != null &&
                                    kostumEkspedisi.getNama_kostum_ekspedisi().equals(holder.pilih_eksepdisi.getSelectedItem().toString())) {
                                ongkir_single.clear();
                                send.clear();
                                int berat = 0;
                                for (list_transkasi item : rvData) if (item.getId_origin().equals(rvData.get(position).getId_origin())) berat += Integer.parseInt(item.getBerat());
                                setHargaOngkirKostum(kostumEkspedisi, holder.harga_ongkir, ongkir_single, send,
                                        GueUtils.convertDouble(berat));
                            } else {
                                konfirmasi_cart.setVisibility(View.INVISIBLE);
                                new JsonTask(holder.harga_ongkir, ongkir_single, send, rvData.get(position).getDigital())
                                        .execute(activity.getString(R.string.helpclient)
                                                + "ongkir/hitung_ongkir.php?" +
                                                "id_origin=" + rvData.get(position).getId_origin() +
                                                "&nama_kurir=" + holder.pilih_eksepdisi.getSelectedItem().toString().toLowerCase() +
                                                "&id_user=" + GueUtils.id_user(activity));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Set on every row, but in this code only a group head's cost spinner is given options
            // by JsonTask or setHargaOngkirKostum.
            holder.harga_ongkir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int positions, long id) {
                    // Recomputes this row with the picked shipping cost, then swaps it into the
                    // total. Example: a total of 50000, a row showing 15000 and a new amount of
                    // 24000 give 50000 - 15000 + 24000 = 59000.
                    int hitung = GueUtils.hitungHargaOngkir(rvData.get(position).getHargaGrosir(),
                            Integer.parseInt(rvData.get(position).getJumlah_barang()),
                            Integer.parseInt(rvData.get(position).getHarga_barang()),
                            ongkir_single.get(positions), holder.harga_produk_satuan);
                    total_harga = total_harga - Integer.parseInt(holder.harga_keranjang.getText().toString().replaceAll("[^0-9]",""));
                    total_harga = total_harga + hitung;
                    total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf(total_harga)) + ",-");
                    holder.harga_keranjang.setText(GueUtils.getAngkaHarga(String.valueOf(hitung)));
                    holder.harga_keranjang.setBackgroundResource(R.drawable.tambah_disabled);
                    holder.subtotal_text.setText("Subtotal + ongkir:");
                    // Keyed by origin, so picking again overwrites the group's entry. For example,
                    // a cost of 9000 with the option "code REG" stores "9000,code REG".
                    sendOnkir.put(rvData.get(position).getId_origin(), ongkir_single.get(positions) + "," + send.get(positions));
                    KonfirmasiTransaksi transaksi = (KonfirmasiTransaksi) activity;
                    // With balance payment, a total above saldo_user hides the confirm button and
                    // shows the shortfall message. The message includes the GueUtils.getNamaSaldo
                    // name unless that name is Saldo itself.
                    if (transaksi.radio_saldo2.isChecked() && total_harga > transaksi.saldo_user) {
                        konfirmasi_cart.setVisibility(View.GONE);
                        if (GueUtils.getNamaSaldo(activity).equals("Saldo")){
                            transaksi.saldo_tidak_cukup.setText(GueUtils.getNamaSaldo(activity) + " anda tidak cukup");
                        }else{
                            transaksi.saldo_tidak_cukup.setText("Saldo " + GueUtils.getNamaSaldo(activity) + " anda tidak cukup");
                        }
                        transaksi.saldo_tidak_cukup.setVisibility(View.VISIBLE);
                    } else {
                        konfirmasi_cart.setVisibility(View.VISIBLE);
                    }
                    if (ongkir_single.get(positions) > ongkir_pertama) {
                        ongkir_pertama = ongkir_single.get(positions);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }else{
            // Single-origin carts show no shipping views, and the total label is refreshed on
            // every bind.
            holder.cvOngkir.setVisibility(View.GONE);
            holder.harga_ongkir.setVisibility(View.GONE);
            holder.harga_keranjang.setText(GueUtils.getAngkaHarga(String.valueOf(hasil)));
            total_belanja.setText(GueUtils.getAngkaHarga(String.valueOf(total_harga)) + ",-");
        }

        // Images load only when the url is neither empty nor the string "null".
        if (!rvData.get(position).getUrl_gambar_barang().equals("") && !rvData.get(position).getUrl_gambar_barang().equals("null")) {
            Picasso.with(activity).load(rvData.get(position).getUrl_gambar_barang())
                    .placeholder(R.drawable.progress_image).fit().into(holder.gambar_barang);
        }

        holder.nama_barang.setText(rvData.get(position).getNama_barang());
        holder.berat_total.setText(rvData.get(position).getBerat() + " gr");
        holder.qty.setText(rvData.get(position).getJumlah_barang());
        holder.gambar_barang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Detail_Barang.class);
                intent.putExtra("id_barang", rvData.get(position).getId_barang());
                activity.startActivity(intent);
            }
        });
        // When a cart id is bound more than once, the last bind wins.
        jumlah_akhir.put(rvData.get(position).getId_cart(), rvData.get(position).getJumlah_barang());

        // A cashback line appears only when the balance feature is on and the row carries cashback
        // JSON with a cashback object.
        if (GueUtils.getStatusSaldo(activity)){
            if (!rvData.get(position).getCashback_txt().equals("") && !rvData.get(position).getCashback_txt().equals("null")) {
                try {
                    JSONObject jo = new JSONObject(rvData.get(position).getCashback_txt());
                    if (jo.has("cashback")) {
                        JSONObject cashback = jo.getJSONObject("cashback");
                        CashbackClass cashbackClass = new CashbackClass(activity,
                                cashback.optString("tipe_cashback"),
                                cashback.optString("caption"),
                                cashback.optInt("jumlah_cashback"),
                                cashback.optInt("minimum_pembelian"),
                                cashback.optInt("maksimal_cashback")
                        );
                        // The check uses the amount just set from hasil, which carries no shipping
                        // cost.
                        cashbackClass.setTotal_belanja(Integer.parseInt(holder.harga_keranjang.getText().toString().replaceAll("[^0-9]","")),
                                new CashbackClass.CashbackReturn() {
                                    @Override
                                    public void isCashbackAvailable(String cashback, Boolean isCashbackAvailable) {
                                        if (isCashbackAvailable) {
                                            String simpanDimana;
                                            // When the balance is named Saldo the message ends in
                                            // "saldo " with no name; otherwise the balance name
                                            // follows.
                                            if (GueUtils.getNamaSaldo(activity).equals("Saldo")){
                                                simpanDimana = "";
                                            }else{
                                                simpanDimana = GueUtils.getNamaSaldo(activity);
                                            }
                                            holder.cashback_txt.setVisibility(View.VISIBLE);
                                            holder.cashback_txt.setText("Anda mendapatkan cashback " + GueUtils.getAngkaHarga(cashback)
                                                    + ".\nCashback akan masuk ke saldo " + simpanDimana + " setelah transaksi selesai.");
                                        }
                                    }
                                });
                    }
                }catch (JSONException e) {
                    Toasty.warning(activity, "Silahkan ulangi kembali",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches shipping costs for one origin and courier, then fills that group's cost spinner.
     * ongkir and send are the row's own lists, shared with its cost listener, so index i of the
     * spinner, of ongkir and of send stay aligned.
     */
    private class JsonTask extends AsyncTask<String, String, String> {
        Spinner harga_ongkir;
        ArrayList<Integer> ongkir;
        ArrayList<String> send;
        Boolean digital;
        JsonTask(Spinner hargaongkir, ArrayList<Integer> ongkir, ArrayList<String> send, Boolean digital){
            this.harga_ongkir = hargaongkir;
            this.ongkir = ongkir;
            this.send = send;
            this.digital = digital;
        }
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuilder buffer = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line+"\n");
                }
                return buffer.toString();
            }catch (MalformedURLException e) {
                publishProgress("Silahkan ulangi kembali");
            }catch (IOException e) {
                publishProgress("Silahkan ulangi kembali");
            }finally {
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
            // Runs on the UI thread, so a failure in the background fetch can still show a toast.
            Toasty.warning(activity, pesan[0], Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            StringBuilder sb = new StringBuilder();
            ArrayList<String> list = new ArrayList<String>();
            // Cleared before refilling so that options from an earlier lookup don't shift the
            // indexes the cost listener uses.
            ongkir.clear();
            send.clear();
            if (!digital) {
                try {
                    JSONObject objectData = new JSONObject(result);
                    objectData.toString().replace("\\", "");
                    // Expects rajaongkir.results, each courier holding costs and each service
                    // taking the first entry of its cost array. Example: service REG, value 9000
                    // and etd 2-3 give the label "REG (9000 formatted,-) Estimasi 2-3 hari", the
                    // cost 9000 and the send entry "code REG".
                    JSONObject rajaongkir = objectData.getJSONObject("rajaongkir");
                    JSONArray results = rajaongkir.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject kurir = results.getJSONObject(i);
                        JSONArray costs = kurir.getJSONArray("costs");
                        // isNull(0) is also true for an empty array. Such a courier adds no
                        // options, hides the confirm button, sets error_ongkir and hides
                        // progres_pembayaran2.
                        if (!costs.isNull(0)) {
                            for (int j = 0; j < costs.length(); j++) {
                                JSONObject layanan = costs.getJSONObject(j);
                                sb.append(layanan.optString("service"));
                                JSONArray daftar_biaya = layanan.getJSONArray("cost");
                                JSONObject biaya = daftar_biaya.getJSONObject(0);
                                sb.append(" (").append(GueUtils.getAngkaHarga(biaya.optString("value"))).append(",-").append(")");
                                sb.append(" Estimasi ").append(biaya.optString("etd")).append(" hari");
                                ongkir.add(Integer.parseInt(biaya.optString("value")));
                                send.add(kurir.optString("code") + " " + layanan.optString("service"));
                                list.add(sb.toString());
                                sb.setLength(0);
                            }
                        }else{
                            konfirmasi_cart.setVisibility(View.INVISIBLE);
                            error_ongkir = true;
                            Toasty.error(activity, "Maaf, ongkos kirim tidak ditemukan.", Toast.LENGTH_LONG, true).show();
                            ((KonfirmasiTransaksi) activity).progres_pembayaran2.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    error_ongkir = true;
                    Toasty.error(activity, "Maaf, ongkos kirim tidak ditemukan", Toast.LENGTH_LONG, true).show();
                    konfirmasi_cart.setVisibility(View.INVISIBLE);
                    ((KonfirmasiTransaksi) activity).progres_pembayaran2.setVisibility(View.GONE);
                }
            } else {
                // Digital goods get one free option with cost 0.
                ongkir.add(0);
                send.add("PRODUK DIGITAL");
                list.add("Tidak ada biaya");
            }
            // Runs even after a parse failure; the spinner then gets whatever options were added
            // before the failure.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            harga_ongkir.setAdapter(dataAdapter);
            harga_ongkir.setSelected(false);
            // Selects the first option so the cost listener can price the row without user input.
            harga_ongkir.setSelection(0, true);
            // Counts every completed load, whether it failed or not.
            cek_origin_banding++;
        }
    }

    /**
     * Loads the courier names for one origin into the group head's courier spinner. It keeps pos
     * to mark a digital row and id_cart to delete the item.
     */
    private class GetKotaMethod extends AsyncTask<String, String, String> {
        String nama;
        String id_cart;
        String id_origin;
        int pos;
        Spinner kota;
        KostumEkspedisi kostumEkspedisi;

        GetKotaMethod(Spinner kota, String nama, String id_cart, String id_origin, int pos, KostumEkspedisi ekspedisi) {
            this.kota = kota;
            this.nama = nama;
            this.id_cart = id_cart;
            this.id_origin = id_origin;
            this.pos = pos;
            this.kostumEkspedisi = ekspedisi;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line+"\n");
                }
                return buffer.toString();
            }catch (MalformedURLException e) {
                publishProgress("Silahkan ulangi kembali");
            }catch (IOException e) {
                publishProgress("Silahkan ulangi kembali");
            }finally {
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
            Toasty.warning(activity, pesan[0], Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject objectData = new JSONObject(result);
                JSONArray kurirArray;
                objectData.toString().replace("\\", "");
                kurirArray = objectData.getJSONArray("data");
                Boolean digital = false;
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < kurirArray.length(); i++) {
                    JSONObject object = kurirArray.getJSONObject(i);
                    // Names containing COD and the DELIVERY entry are skipped, so a product that
                    // offers only those leaves the list empty.
                    if (!object.optString("nama_ekspedisi").contains("COD")) {
                        switch (object.optString("nama_ekspedisi")){
                            case "DELIVERY":
                                break;
                            case "PRODUK DIGITAL":
                                digital = true;
                                list.add("PRODUK DIGITAL");
                                break;
                            // The custom courier's data is a JSON string nested inside the entry.
                            // Its name goes into the list, and its name and price go onto the
                            // row's KostumEkspedisi, which the courier listener matches by name.
                            case "KOSTUM":
                                if (object.has("data_kostum_ekspedisi")) {
                                    JSONObject kostum_ekspedisi = new JSONObject(object.optString("data_kostum_ekspedisi"));
                                    list.add(kostum_ekspedisi.optString("nama_kostum_ekspedisi"));
                                    kostumEkspedisi.setNama_kostum_ekspedisi(kostum_ekspedisi.optString("nama_kostum_ekspedisi"));
                                    kostumEkspedisi.setHarga_kostum_ekspedisi(kostum_ekspedisi.optInt("harga_kostum_ongkir"));
                                }
                                break;
                            default:
                                list.add(object.optString("nama_ekspedisi"));
                                break;
                        }
                    }
                }
                if (!digital) {
                    // A non-digital product with no usable courier gets a dialog that cannot be
                    // cancelled. It deletes the cart item through OkhttpRequester with flag 2, and
                    // onTaskCompleted closes the screen on success.
                    if (list.isEmpty()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Perhatian!")
                                .setMessage("Produk '" + nama + "' hanya mendukung pengiriman COD atau Delivery.\nPemesanan produk ini tidak dapat digabungkan di keranjang yang sama.\nProduk ini akan dihapus dari keranjang Anda.")
                                .setPositiveButton("OKE", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("url", activity.getString(R.string.helpclient) + "transaksi/delete_cart.php");
                                        params.put("id_user", GueUtils.id_user(activity));
                                        params.put("id_cart", id_cart);
                                        params.put("hapus", "hapus");
                                        new OkhttpRequester(activity, params, 2, Recycler_Transkasi.this);
                                        GueUtils.showSimpleProgressDialog(activity);
                                    }
                                })
                                .setIcon(R.drawable.ic_info_black_24dp)
                                .setCancelable(false)
                                .show();
                    } else {
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, list);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // card_alamat only becomes visible when non-digital couriers are listed.
                        kota.setAdapter(dataAdapter);
                        ((KonfirmasiTransaksi) activity).card_alamat.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Marks the group head as digital; its courier listener passes this flag to
                    // JsonTask.
                    rvData.get(pos).setDigital(true);
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    kota.setAdapter(dataAdapter);
                }

                ((KonfirmasiTransaksi)activity).setMetodePembayaran();
            } catch (JSONException | NullPointerException e) {
                // A JSON or null failure skips setMetodePembayaran and shows only the retry
                // warning.
                Toasty.warning(activity, "Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public int getItemCount() {
        return rvData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position. The old amount subtracted in onBindViewHolder was therefore counted for this
        // same row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply the positions.
        return position;
    }

    /**
     * Returns the highest shipping cost picked in any group during this adapter's life.
     */
    public int getOngkirPertama() {
        return ongkir_pertama;
    }

    /**
     * Fills the cost spinner with one custom option. The weight is set on kostumEkspedisi first,
     * then its price is read, and the price and name are appended to the row's lists, which the
     * callers clear beforehand so the option sits at index 0.
     */
    private void setHargaOngkirKostum(KostumEkspedisi kostumEkspedisi, Spinner spinner, ArrayList<Integer> ongkir, ArrayList<String> send, Integer berat){
        ArrayList<String> set_kostum_spinner = new ArrayList<>();
        kostumEkspedisi.setBerat(berat);
        ongkir.add(kostumEkspedisi.getHarga_kostum_ekspedisi());
        send.add(kostumEkspedisi.getNama_kostum_ekspedisi());
        set_kostum_spinner.add(GueUtils.getAngkaHarga(kostumEkspedisi.getHarga_kostum_ekspedisiString()));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, set_kostum_spinner);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelected(false);
        // Selecting the single option lets the cost listener add this price to the row and the
        // total.
        spinner.setSelection(0,true);
    }
}
