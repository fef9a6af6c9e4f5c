/*
 * Binds FAQ entries to the platform's two-line list item, with the question in text1 and the
 * answer in text2. setFaq swaps the whole list and redraws every row.
 */
package com.cyrozo.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrozo.app.api2.response.FaqResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ rows: the question above its answer.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.ViewHolder> {

    /**
     * Starts empty, so the list shows nothing before the first load.
     */
    private List<FaqResponse.Faq> faq = new ArrayList<FaqResponse.Faq>();

    public void setFaq(List<FaqResponse.Faq> faq) {
        // Keeps the caller's list itself, not a copy. The list must not be null, because
        // getItemCount calls size on it.
        this.faq = faq;
        // Redraws every row, since the new list may differ anywhere.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.questionTv.setText(faq.get(position).getQuestion());
        holder.answerTv.setText(faq.get(position).getAnswer());
    }

    @Override
    public int getItemCount() {
        return faq.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView questionTv;
        final TextView answerTv;

        ViewHolder(View itemView) {
            super(itemView);
            questionTv = (TextView) itemView.findViewById(android.R.id.text1);
            answerTv = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
