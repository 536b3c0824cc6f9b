// Stand-in for the shop's server, which can't be had here: a small HTTP server on loopback that
// answers the paths the app asks for, working each answer out from its own data (seed.json beside it).
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    private static HttpServer server;
    private static JSONObject data;
    private static int nomor = 0;
    private static String base = "";

    /** Run alone: java shopserver.ShopServer [port]. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("shop server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on loopback once; later calls leave the running one. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ShopServer::handle);
        server.start();
    }

    /** Puts the data back as seed.json has it. */
    public static synchronized void reset() throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            data.put("pesanan", new JSONArray());
            data.put("rooted", new JSONArray());
            nomor = 0;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The live data: users, products, carts, addresses, orders. */
    public static synchronized JSONObject data() {
        return data;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1), body;
        int status = 200;
        if (path.startsWith("gambar/")) {
            gambar(exchange, path);
            return;
        }
        try {
            Map<String, String> p = params(exchange);
            synchronized (ShopServer.class) {
                base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                body = answer(path, p).toString();
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"status\":\"error\",\"pesan\":" + JSONObject.quote(e.toString()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A product's or bank's picture: a plain square in a colour of its own. */
    private static void gambar(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(form);
        for (String part : ((query == null ? "" : query) + "&" + form.toString(StandardCharsets.UTF_8)).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "transaksi/detail_konfirmasi.php": return detailKonfirmasi(p);
            case "transaksi/detail_konfirmasi_single.php": return detailKonfirmasiSingle(p);
            case "ongkir/ekspedisi.php": return ekspedisi(p.get("id_origin"));
            case "ongkir/hitung_ongkir.php": return hitungOngkir(p);
            case "ongkir/hitung_ongkir_single.php": {
                JSONObject barang = barang(p.get("id_barang"));
                return tarif(barang.getString("id_origin"), p.get("nama_kurir"), barang.getInt("berat") * Integer.parseInt(p.get("jumlah")));
            }
            case "transaksi/set_voucher.php": return voucher(p.get("isi_voucher"));
            case "transaksi/simpan_ke_transaksi.php": return simpanKeranjang(p);
            case "transaksi/simpan_ke_transaksi_single.php": return simpanSingle(p);
            case "transaksi/delete_cart.php": {
                JSONObject row = find("keranjang", "id_cart", p.get("id_cart"));
                if (row == null || !row.getString("id_user").equals(p.get("id_user"))) return status("gagal", "Produk tidak ditemukan di keranjang");
                remove("keranjang", row);
                return status("ok", "Produk dihapus dari keranjang");
            }
            case "rooted.php":
                data.getJSONArray("rooted").put(p.get("id_user"));
                return status("ok", "");
            case "akun/tambah_alamat.php": return tambahAlamat(p);
            case "akun/alamat_saya.php": return new JSONObject().put("data", filter("alamat", "id_user", p.get("id_user")));
            case "akun/pilih_alamat.php": return pilihAlamat(p.get("id_user"), p.get("id_alamat"));
            case "barang/detail_barang.php": return new JSONObject().put("data", new JSONArray().put(barangOut(barang(p.get("id_barang")))));
            default: return status("gagal", "Tidak ditemukan: " + path);
        }
    }

    // ---- lookups -------------------------------------------------------------------------

    private static JSONObject find(String table, String key, String value) throws JSONException {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) return rows.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray filter(String table, String key, String value) throws JSONException {
        JSONArray rows = data.getJSONArray(table), found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) found.put(rows.getJSONObject(i));
        }
        return found;
    }

    private static void remove(String table, JSONObject row) throws JSONException {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i) == row) rows.remove(i);
        }
    }

    private static JSONObject barang(String id_barang) throws JSONException {
        JSONObject barang = find("barang", "id_barang", id_barang);
        if (barang == null) throw new JSONException("no product " + id_barang);
        return barang;
    }

    private static JSONObject status(String status, String pesan) throws JSONException {
        return new JSONObject().put("status", status).put("pesan", pesan);
    }

    private static JSONArray none() throws JSONException {
        return new JSONArray().put(new JSONObject().put("status", "none"));
    }

    private static JSONArray rekening() throws JSONException {
        JSONArray rekening = data.getJSONArray("rekening"), out = new JSONArray();
        for (int i = 0; i < rekening.length(); i++) {
            out.put(new JSONObject().put("nama_bank", rekening.getJSONObject(i).getString("nama_bank"))
                    .put("logo", base + rekening.getJSONObject(i).getString("logo")));
        }
        return out;
    }

    private static JSONObject barangOut(JSONObject b) throws JSONException {
        return new JSONObject().put("id_barang", b.getString("id_barang")).put("nama_barang", b.getString("nama_barang"))
                .put("harga_barang", String.valueOf(b.getInt("harga_barang"))).put("stok_barang", String.valueOf(b.getInt("stok_barang")))
                .put("berat", String.valueOf(b.getInt("berat"))).put("id_origin", b.getString("id_origin"))
                .put("harga_grosir", b.has("harga_grosir") ? b.getJSONArray("harga_grosir").toString() : "")
                .put("setting_barang", b.has("setting_barang") ? b.getJSONObject("setting_barang").toString() : "")
                .put("url_gambar_barang", base + b.getString("url_gambar_barang"));
    }

    /** The unit price for that quantity: the highest wholesale tier it reaches, else the plain price. */
    private static int hargaSatuan(JSONObject barang, int jumlah) throws JSONException {
        int harga = barang.getInt("harga_barang");
        JSONArray grosir = barang.optJSONArray("harga_grosir");
        for (int i = 0; grosir != null && i < grosir.length(); i++) {
            if (jumlah >= grosir.getJSONObject(i).getInt("jumlah")) harga = grosir.getJSONObject(i).getInt("harga");
        }
        return harga;
    }

    private static JSONArray alamatUtama(String id_user) throws JSONException {
        JSONArray alamat = filter("alamat", "id_user", id_user);
        for (int i = 0; i < alamat.length(); i++) {
            if (alamat.getJSONObject(i).optBoolean("utama")) return new JSONArray().put(alamat.getJSONObject(i));
        }
        return none();
    }

    private static JSONArray saldo(String id_user) throws JSONException {
        JSONObject user = find("users", "id_user", id_user);
        if (user == null || user.isNull("saldo")) return new JSONArray().put(new JSONObject().put("status", "belum"));
        if (!user.optBoolean("saldo_aktif", true)) return new JSONArray().put(new JSONObject().put("status", "tidak_aktif"));
        return new JSONArray().put(new JSONObject().put("jumlah_saldo", String.valueOf(user.getInt("saldo"))));
    }

    // ---- checkout pages ------------------------------------------------------------------

    private static JSONObject detailKonfirmasi(Map<String, String> p) throws JSONException {
        JSONArray cart = filter("keranjang", "id_user", p.get("id_user")), rows = new JSONArray();
        for (int i = 0; i < cart.length(); i++) {
            JSONObject c = cart.getJSONObject(i);
            JSONObject row = barangOut(barang(c.getString("id_barang")));
            row.remove("stok_barang");
            row.put("id_cart", c.getString("id_cart")).put("id_user", c.getString("id_user"))
                    .put("jumlah_barang", String.valueOf(c.getInt("jumlah_barang"))).put("tanggal", c.getString("tanggal"))
                    .put("catatan_cart", c.getString("catatan_cart"))
                    .put("berat", String.valueOf(c.getInt("jumlah_barang") * Integer.parseInt(row.getString("berat"))));
            rows.put(row);
        }
        return new JSONObject().put("data", rows.length() == 0 ? none() : rows).put("rekening", rekening())
                .put("alamat_user", alamatUtama(p.get("id_user"))).put("saldo", saldo(p.get("id_user")));
    }

    private static JSONObject detailKonfirmasiSingle(Map<String, String> p) throws JSONException {
        JSONArray rekening = rekening();
        return new JSONObject().put("rekening", rekening.length() == 0 ? none() : rekening)
                .put("data", new JSONArray().put(barangOut(barang(p.get("id_barang")))))
                .put("alamat_user", alamatUtama(p.get("id_user"))).put("saldo", saldo(p.get("id_user")));
    }

    // ---- shipping ------------------------------------------------------------------------

    private static JSONObject ekspedisi(String id_origin) throws JSONException {
        JSONObject origin = data.getJSONObject("origin").getJSONObject(id_origin);
        JSONArray names = origin.getJSONArray("ekspedisi"), out = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            JSONObject e = new JSONObject().put("nama_ekspedisi", names.getString(i));
            if (names.getString(i).equals("KOSTUM")) e.put("data_kostum_ekspedisi", origin.getJSONObject("kostum").toString());
            if (names.getString(i).equals("DELIVERY")) e.put("delivery_setting", origin.getJSONObject("delivery").toString());
            out.put(e);
        }
        return new JSONObject().put("data", out);
    }

    /** A single-origin cart, or one origin of a multi-origin cart: the weight of those rows. */
    private static JSONObject hitungOngkir(Map<String, String> p) throws JSONException {
        JSONArray cart = filter("keranjang", "id_user", p.get("id_user"));
        String id_origin = p.get("id_origin");
        int gram = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject barang = barang(cart.getJSONObject(i).getString("id_barang"));
            if (id_origin == null) id_origin = barang.getString("id_origin");
            if (barang.getString("id_origin").equals(id_origin)) gram += barang.getInt("berat") * cart.getJSONObject(i).getInt("jumlah_barang");
        }
        return tarif(id_origin, p.get("nama_kurir"), gram);
    }

    /** The courier's services from that origin, each priced per started kilogram, in rajaongkir's shape. */
    private static JSONObject tarif(String id_origin, String kurir, int gram) throws JSONException {
        JSONArray services = data.getJSONObject("origin").getJSONObject(id_origin).getJSONObject("tarif").optJSONArray(kurir);
        int kg = Math.max(1, (gram + 999) / 1000);
        JSONArray costs = new JSONArray();
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject s = services.getJSONObject(i);
            costs.put(new JSONObject().put("service", s.getString("service")).put("cost",
                    new JSONArray().put(new JSONObject().put("value", s.getInt("per_kg") * kg).put("etd", s.getString("etd")))));
        }
        JSONObject result = new JSONObject().put("code", kurir).put("costs", costs);
        return new JSONObject().put("rajaongkir", new JSONObject().put("results", new JSONArray().put(result)));
    }

    private static JSONObject voucher(String kode) throws JSONException {
        JSONArray vouchers = data.getJSONArray("voucher");
        for (int i = 0; i < vouchers.length(); i++) {
            if (vouchers.getJSONObject(i).getString("kode_voucher").equalsIgnoreCase(kode.trim())) {
                return new JSONObject().put("voucher", new JSONArray().put(vouchers.getJSONObject(i)));
            }
        }
        return new JSONObject().put("voucher", new JSONArray().put(new JSONObject().put("kode_voucher", "")));
    }

    // ---- orders --------------------------------------------------------------------------

    private static int ongkos(String kiriman) {
        return kiriman == null ? 0 : Integer.parseInt(kiriman.split(",")[0].trim());
    }

    private static JSONObject simpanKeranjang(Map<String, String> p) throws JSONException {
        JSONArray cart = filter("keranjang", "id_user", p.get("id_user")), items = new JSONArray();
        if (cart.length() == 0) return pesananGagal("Keranjang kosong");
        JSONObject kiriman = new JSONObject();
        int total = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject c = cart.getJSONObject(i), barang = barang(c.getString("id_barang"));
            int jumlah = c.getInt("jumlah_barang");
            if (jumlah > barang.getInt("stok_barang")) return pesananGagal("Stok " + barang.getString("nama_barang") + " tidak cukup");
            total += hargaSatuan(barang, jumlah) * jumlah;
            items.put(new JSONObject().put("id_barang", barang.getString("id_barang")).put("jumlah_barang", jumlah).put("catatan", c.getString("catatan_cart")));
            String id_origin = barang.getString("id_origin");
            if (!kiriman.has(id_origin)) {
                if (!p.containsKey(id_origin)) return pesananGagal("Pengiriman untuk origin " + id_origin + " belum dipilih");
                kiriman.put(id_origin, p.get(id_origin));
                total += ongkos(p.get(id_origin));
            }
        }
        JSONObject pesanan = pesanan(p, items, kiriman, total);
        if (pesanan == null) return pesananGagal("Saldo anda tidak cukup");
        for (int i = 0; i < cart.length(); i++) remove("keranjang", cart.getJSONObject(i));
        return pesananDibuat(pesanan);
    }

    private static JSONObject simpanSingle(Map<String, String> p) throws JSONException {
        JSONObject barang = barang(p.get("id_barang"));
        int jumlah = Integer.parseInt(p.get("jumlah_barang"));
        if (jumlah > barang.getInt("stok_barang")) return pesananGagal("Stok tidak cukup");
        JSONArray items = new JSONArray().put(new JSONObject().put("id_barang", barang.getString("id_barang"))
                .put("jumlah_barang", jumlah).put("catatan", p.getOrDefault("catatan", "")));
        int total = hargaSatuan(barang, jumlah) * jumlah + ongkos(p.get("kiriman"));
        JSONObject pesanan = pesanan(p, items, new JSONObject().put(barang.getString("id_origin"), p.get("kiriman")), total);
        if (pesanan == null) return pesananGagal("Saldo anda tidak cukup");
        if (p.containsKey("cashback")) pesanan.put("cashback", new JSONObject(p.get("cashback")));
        return pesananDibuat(pesanan);
    }

    /** Stores the order, takes the stock and, when asked, the balance; null when the balance is short. */
    private static JSONObject pesanan(Map<String, String> p, JSONArray items, JSONObject kiriman, int total) throws JSONException {
        if (p.containsKey("kode_voucher")) total = Math.max(0, total - Integer.parseInt(p.get("jumlah_potongan")));
        boolean saldo = "true".equals(p.get("gunakan_saldo"));
        JSONObject user = find("users", "id_user", p.get("id_user"));
        if (saldo && (user == null || user.isNull("saldo") || user.getInt("saldo") < total)) return null;
        if (saldo) user.put("saldo", user.getInt("saldo") - total);
        for (int i = 0; i < items.length(); i++) {
            JSONObject barang = barang(items.getJSONObject(i).getString("id_barang"));
            barang.put("stok_barang", barang.getInt("stok_barang") - items.getJSONObject(i).getInt("jumlah_barang"));
        }
        JSONObject pesanan = new JSONObject().put("nomor_pembayaran", String.format("INV%05d", ++nomor))
                .put("id_user", p.get("id_user")).put("items", items).put("kiriman", kiriman).put("total", total)
                .put("rekening", p.get("rekening")).put("gunakan_saldo", saldo)
                .put("konfirmasi_otomatis", p.getOrDefault("konfirmasi_otomatis", "0"));
        for (String key : new String[]{"kode_voucher", "jumlah_potongan", "data_dropship", "delivery_data"}) {
            if (p.containsKey(key)) pesanan.put(key, p.get(key));
        }
        data.getJSONArray("pesanan").put(pesanan);
        return pesanan;
    }

    private static JSONObject pesananDibuat(JSONObject pesanan) throws JSONException {
        return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("status", "ok"))
                .put(new JSONObject().put("nomor_pembayaran", pesanan.getString("nomor_pembayaran"))));
    }

    private static JSONObject pesananGagal(String pesan) throws JSONException {
        return new JSONObject().put("data", new JSONArray().put(status("gagal", pesan)).put(new JSONObject()));
    }

    // ---- addresses -----------------------------------------------------------------------

    private static JSONObject tambahAlamat(Map<String, String> p) throws JSONException {
        JSONArray semua = data.getJSONArray("alamat");
        JSONObject alamat = new JSONObject().put("id_alamat", String.valueOf(semua.length() + 1)).put("id_user", p.get("id_user"));
        for (String key : new String[]{"nama_penerima", "nomor_telepon", "alamat_lengkap", "kecamatan", "kota", "provinsi", "kode_pos"}) {
            if (p.get(key) == null || p.get(key).isEmpty()) return status("gagal", "Lengkapi " + key);
            alamat.put(key, p.get(key));
        }
        semua.put(alamat);
        return pilihAlamat(p.get("id_user"), alamat.getString("id_alamat"));
    }

    private static JSONObject pilihAlamat(String id_user, String id_alamat) throws JSONException {
        JSONArray alamat = filter("alamat", "id_user", id_user);
        boolean ada = false;
        for (int i = 0; i < alamat.length(); i++) ada |= alamat.getJSONObject(i).getString("id_alamat").equals(id_alamat);
        if (!ada) return status("gagal", "Alamat tidak ditemukan");
        for (int i = 0; i < alamat.length(); i++) {
            alamat.getJSONObject(i).put("utama", alamat.getJSONObject(i).getString("id_alamat").equals(id_alamat));
        }
        return status("ok", "Alamat pengiriman disimpan");
    }
}
