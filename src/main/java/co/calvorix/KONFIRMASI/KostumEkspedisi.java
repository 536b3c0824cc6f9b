/*
 * Prices a custom courier as its per-kilogram rate times berat. berat starts at 1, so the rate
 * alone is charged until setBerat runs.
 */
package co.calvorix.KONFIRMASI;

/** The shop's own courier: a price per kilogram, charged for the weight set. */
public class KostumEkspedisi {
    private String nama_kostum_ekspedisi;
    private int harga_kostum_ekspedisi;
    private Integer berat = 1;

    public KostumEkspedisi() {
    }

    public KostumEkspedisi(String nama_kostum_ekspedisi, int harga_kostum_ekspedisi) {
        this.nama_kostum_ekspedisi = nama_kostum_ekspedisi;
        this.harga_kostum_ekspedisi = harga_kostum_ekspedisi;
    }

    public String getNama_kostum_ekspedisi() {
        return nama_kostum_ekspedisi;
    }

    public void setNama_kostum_ekspedisi(String nama_kostum_ekspedisi) {
        this.nama_kostum_ekspedisi = nama_kostum_ekspedisi;
    }

    public void setHarga_kostum_ekspedisi(int harga_kostum_ekspedisi) {
        this.harga_kostum_ekspedisi = harga_kostum_ekspedisi;
    }

    public void setBerat(Integer berat) {
        this.berat = berat;
    }

    public int getHarga_kostum_ekspedisi() {
        // With a rate of 12000 and berat 3 this returns 36000; the no-argument constructor leaves
        // the rate at 0.
        return harga_kostum_ekspedisi * berat;
    }

    public String getHarga_kostum_ekspedisiString() {
        // The same amount, as decimal text.
        return String.valueOf(getHarga_kostum_ekspedisi());
    }
}
