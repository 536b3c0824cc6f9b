package co.calvorix.KONFIRMASI;

/** A bank account the buyer can transfer to. */
public class ListRekening {
    private String nama_rekening, logo;

    public ListRekening(String nama_rekening, String logo) {
        this.nama_rekening = nama_rekening;
        this.logo = logo;
    }

    public String getNama_rekening() {
        return nama_rekening;
    }

    public String getLogo() {
        return logo;
    }
}
