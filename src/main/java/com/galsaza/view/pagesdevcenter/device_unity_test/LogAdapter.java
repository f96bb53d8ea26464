/*
 * Keeps plain-text rows in a list and shows each in an item_log view, whose root must be a
 * TextView because binding casts itemView to one.
 */
package com.galsaza.view.pagesdevcenter.device_unity_test;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.AugustAlink.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a log page, newest first.
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<String> rows = new ArrayList<String>();

    public LogAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void add(String row) {
        // Inserting at index 0 keeps the newest row on top, and notifyItemInserted(0) tells the
        // list about just that one new row.
        rows.add(0, row);
        notifyItemInserted(0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout parameters but not attached; the RecyclerView
        // attaches it itself.
        return new ViewHolder(inflater.inflate(R.layout.item_log, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(rows.get(position));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
