/*
 * Adapts a list of ListRekening to a dropdown, inflating spinner_rekening only for rows that are
 * not reused and filling in each position's bank name and logo. The adapter keeps the list it was
 * given rather than a copy, so later changes to it show only after notifyDataSetChanged.
 */
package co.calvorix.KONFIRMASI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import co.calvorix.R;

/** Shows each bank account with its name and logo; positions follow the list. */
public class SpinnerAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ListRekening> listRekenings;

    public SpinnerAdapter(Context context, ArrayList<ListRekening> listRekenings) {
        this.context = context;
        this.listRekenings = listRekenings;
    }

    @Override
    public int getCount() {
        return listRekenings.size();
    }

    @Override
    public Object getItem(int position) {
        return listRekenings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so they are not stable when the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a new one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_rekening, parent, false);
        }
        ListRekening rekening = listRekenings.get(position);
        ((TextView) convertView.findViewById(R.id.nama_bank)).setText(rekening.getNama_rekening());
        ImageView logo = convertView.findViewById(R.id.logo_bank);
        // A null, empty or literal null logo skips the load.
        if (rekening.getLogo() != null && !rekening.getLogo().equals("") && !rekening.getLogo().equals("null")) {
            Picasso.with(context).load(rekening.getLogo()).placeholder(R.drawable.progress_image).into(logo);
        }
        return convertView;
    }
}
