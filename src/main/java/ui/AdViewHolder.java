/*
 * Row holder for ad slots in a RecyclerView: it inflates the ad item layout and exposes the card
 * that ad content is loaded into.
 */
package ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.screenrecorder.R;

public class AdViewHolder extends RecyclerView.ViewHolder {
    public CardView adContainer;

    public AdViewHolder(@NonNull ViewGroup parent) {
        // Passing false leaves the inflated row unattached, because RecyclerView adds it to the
        // parent itself.
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ads, parent, false));
        adContainer = itemView.findViewById(R.id.ad_container);
    }
}
