/*
 * Binds a list of past services to RecyclerView rows inflated from row_history, one row per list
 * entry. Each row shows name, address, time and rating. The driver block with plates and phone
 * appears only when the entry has plates. The adapter keeps the list it was given rather than a
 * copy, so sizes and contents are read from that list at bind time.
 */
package co.com.privavo.entaxi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.ServicesHistoryData;

import java.util.List;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {
    List<ServicesHistoryData> dataSet;

    /**
     * Looks up each row's views once when the row is created, so binding only has to set text and
     * visibility.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View wrapper;
        public TextView name, rating, placas, cel, address, time;

        public ViewHolder(View v) {
            super(v);
            wrapper = v.findViewById(R.id.wrapper_driver_info);
            name = (TextView) v.findViewById(R.id.text_history_name);
            rating = (TextView) v.findViewById(R.id.text_history_rating);
            placas = (TextView) v.findViewById(R.id.text_history_placas);
            cel = (TextView) v.findViewById(R.id.text_history_cel);
            address = (TextView) v.findViewById(R.id.text_history_address);
            time = (TextView) v.findViewById(R.id.text_history_time);
        }
    }

    public HistoryListAdapter(List<ServicesHistoryData> data){
        dataSet = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(dataSet.get(position).getFullName());
        holder.address.setText(dataSet.get(position).getAddress());
        holder.time.setText(dataSet.get(position).getFullTime());
        holder.rating.setText(dataSet.get(position).getRating());

        // Rows are recycled, so visibility is set in both branches; otherwise a row without plates
        // could still show a previous entry's driver block.
        String placasStr = dataSet.get(position).getPlacas();
        if (placasStr != null) {
            holder.wrapper.setVisibility(View.VISIBLE);
            holder.placas.setText(dataSet.get(position).getPlacas());
            holder.cel.setText(dataSet.get(position).getCel());
        } else {
            holder.wrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list each time, so entries added to it appear once the
        // adapter is notified of the change.
        return dataSet.size();
    }

}
