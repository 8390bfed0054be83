/*
 * Backs a RecyclerView list that mixes media rows, category headers and an ad slot, all held as
 * MediaDetail objects in mediaList. Each item's type (2 for an ad, 1 for a category, 0 for media)
 * decides which holder is created and bound. When AdManager reports an ad loaded, or setItems runs
 * while an ad is ready, a placeholder is put at position 2 in lists of more than one item.
 * Selection mode tracks chosen items in selectedList, and taps are forwarded to listeners set by
 * the owner.
 */
package ui;

import util.StorageUtils;
import ads.AdManager;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.model.MediaDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final AdManager adManager;
    /**
     * A value of 0 shows the video duration on media rows; any other value hides it.
     */
    public final int layoutType;
    public final List<MediaDetail> mediaList = new ArrayList<>();
    /**
     * Items chosen in selection mode. selectAll adds only media rows, but toggleSelection accepts
     * whatever item it is given.
     */
    public final List<MediaDetail> selectedList = new ArrayList<>();
    public OnItemClickListener clickListener;
    public OnItemLongClickListener longClickListener;
    public OnItemActionListener actionListener;
    public boolean selectionMode;
    /**
     * Decides whether media rows show their more-actions button; it starts as true.
     */
    public boolean actionsVisible = true;

    public MediaAdapter(@NonNull Context context, int layoutType) {
        this.context = context;
        adManager = new AdManager(context, new AdManager.AdListener() {
            @Override
            public void onAdLoaded(AdManager adManager) {
                // Only lists with at least two items get the ad, inserted at index 2. With exactly
                // two items it lands at the end; with five it sits between the second and third.
                // It is skipped when the list already contains a placeholder.
                if (mediaList.size() > 1) {
                    if (!mediaList.contains(MediaDetail.adPlaceholder())) {
                        mediaList.add(2, MediaDetail.adPlaceholder());
                        notifyItemInserted(2);
                    }
                }
            }

            @Override
            public void onAdFailed(AdManager adManager) {

            }

            @Override
            public void onAdClosed() {

            }
        });
        this.layoutType = layoutType;
    }

    public void setShowActions(boolean showActions) {
        this.actionsVisible = showActions;
        notifyDataSetChanged();
    }

    public void replaceItem(MediaDetail existingItem, MediaDetail newItem) {
        int index = indexOf(existingItem);
        if (index != -1) {
            mediaList.set(index, newItem);
            notifyItemChanged(index);
        }
    }

    public void removeItem(MediaDetail item) {
        int index = indexOf(item);
        if (index != -1) {
            mediaList.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Replaces the whole list. If an ad is already loaded the placeholder goes in now; otherwise
     * onAdLoaded inserts it later. A full refresh is posted because every position may have
     * changed.
     */
    public void setItems(List<MediaDetail> newItems) {
        mediaList.clear();
        mediaList.addAll(newItems);

        if (adManager.isReady() && newItems.size() > 1) {
            // The check is made against newItems, so a caller-supplied list that already holds a
            // placeholder is not given another.
            if (!newItems.contains(MediaDetail.adPlaceholder())) {
                mediaList.add(2, MediaDetail.adPlaceholder());
            }
        }
        notifyDataSetChanged();
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * true selects every media row and skips headers and ads; false only clears. All rows are
     * rebound so every checkbox redraws.
     */
    public void selectAll(boolean selectAll) {
        selectedList.clear();
        if (selectAll) {
            for (int i = 0; i < getItemCount(); i++) {
                if (isMediaItem(i)) {
                    selectedList.add(getItem(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    public void toggleSelectAll() {
        // Selects all unless the selection already covers the media count. With 3 of 5 selected it
        // selects all; with 5 of 5 it clears.
        boolean selectAll = selectedList.size() < countMediaItems();
        selectAll(selectAll);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void toggleSelection(MediaDetail item) {
        // List.contains and remove match by equals, not by identity.
        if (selectedList.contains(item)) {
            selectedList.remove(item);
        } else {
            selectedList.add(item);
        }
        notifyItemChanged(indexOf(item));
    }

    public void removeAds() {
        // Walks backwards so that removing a row does not shift rows still to be checked. The ad
        // manager is destroyed only after the placeholders are gone.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (getItem(i).isAd()) {
                mediaList.remove(i);
                notifyItemRemoved(i);
            }
        }
        adManager.destroy();
    }

    private void dispatchItemClick(MediaDetail item, View view) {
        if (clickListener != null) {
            clickListener.onItemClick(view, item);
        }
    }

    private void dispatchActionClick(MediaDetail item, View view) {
        if (actionListener != null) {
            actionListener.onItemAction(view, item);
        }
    }

    /**
     * Returns false when no listener is set, so the long press is not consumed.
     */
    private boolean dispatchItemLongClick(MediaDetail item, View view) {
        return longClickListener != null && longClickListener
                .onItemLongClick(view, item);
    }

    private void dispatchItemTap(MediaDetail item, View view) {
        if (clickListener != null) {
            clickListener.onItemClick(view, item);
        }
    }

    /**
     * Hands AdManager the holder's card together with both ad row layouts; the item at this
     * position is not used.
     */
    public final void bindAd(AdViewHolder holder) {
        adManager.loadAd(holder.adContainer, R.layout.item_admob_ads, R.layout.item_startapp_ads);
    }

    public final void bindMedia(MediaViewHolder holder, MediaDetail media) {
        // Glide loads the thumbnail from the media path and crops it to fill the view.
        Glide.with(context)
                .load(media.getPath())
                .centerCrop()
                .into(holder.thumbnail);
        if (layoutType == 0) {
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(StorageUtils.formatDuration(media.getDuration()));
        } else {
            holder.durationText.setVisibility(View.GONE);
        }

        holder.titleText.setText(media.getTitle());
        holder.sizeText.setText(Formatter.formatFileSize(context, media.getSize()));
        // DateFormat.getInstance uses the default locale's short date-and-time pattern.
        holder.dateText.setText(SimpleDateFormat.getInstance().format(media.getDate()));

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox is an ImageView, so membership shows through its selected state.
            // Tapping it behaves like tapping the row.
            holder.checkBox.setSelected(selectedList.contains(media));
            holder.checkBox.setOnClickListener(v -> dispatchItemClick(media, v));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        if (actionsVisible) {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(v -> dispatchActionClick(media, v));
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }

        holder.itemLayout.setOnLongClickListener(v -> dispatchItemLongClick(media, v));
        holder.itemLayout.setOnClickListener(v -> dispatchItemTap(media, v));
    }

    public final void bindCategory(CategoryViewHolder holder, MediaDetail category) {
        holder.title.setText(category.getTitle());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These types match getItemViewType: 1 is a category, 2 is an ad, and anything else is
        // media.
        switch (viewType) {
            case 1:
                return new CategoryViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_category, parent, false));
            case 2:
                return new AdViewHolder(parent);
            default:
                return new MediaViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_media, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MediaDetail item = getItem(position);
        // Dispatches on the holder's class rather than the view type.
        if (holder instanceof AdViewHolder) {
            bindAd((AdViewHolder) holder);
        } else if (holder instanceof CategoryViewHolder) {
            bindCategory((CategoryViewHolder) holder, item);
        } else {
            bindMedia((MediaViewHolder) holder, item);
        }
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public int getItemViewType(int position) {
        MediaDetail item = getItem(position);
        // The ad check comes first, so an item that reports both ad and category is treated as an
        // ad.
        if (item.isAd()) {
            return 2;
        } else if (item.isCategory()) {
            return 1;
        }
        return 0;
    }

    public MediaDetail getItem(int position) {
        return mediaList.get(position);
    }

    public List<MediaDetail> getSelectedItems() {
        return selectedList;
    }

    /**
     * Counts only type-0 rows. For example, [header, video, ad, video] gives 2.
     */
    public int countMediaItems() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (isMediaItem(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Linear search by equals, returning -1 when the item is absent. replaceItem and removeItem
     * check for -1 before touching the list.
     */
    public int indexOf(MediaDetail targetItem) {
        for (int i = 0; i < getItemCount(); i++) {
            if (targetItem.equals(getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for an empty list, and also for a list holding only headers and ads.
     */
    public boolean hasNoMediaItems() {
        if (getItemCount() == 0) {
            return true;
        }
        for (int i = 0; i < getItemCount(); i++) {
            if (isMediaItem(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean isMediaItem(int position) {
        return getItemViewType(position) == 0;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, MediaDetail item);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, MediaDetail item);
    }

    public interface OnItemActionListener {
        void onItemAction(View view, MediaDetail item);
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbnail;
        public final ImageView moreButton;
        public final TextView durationText;
        public final TextView titleText;
        public final TextView sizeText;
        public final TextView dateText;
        public final ImageView checkBox;
        public final ConstraintLayout itemLayout;

        public MediaViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.iv_thumbnail);
            moreButton = view.findViewById(R.id.iv_more);
            durationText = view.findViewById(R.id.tv_duration);
            titleText = view.findViewById(R.id.tv_title);
            sizeText = view.findViewById(R.id.tv_size);
            dateText = view.findViewById(R.id.tv_date);
            // This ID comes from the appcompat library's resources, not the app's own.
            checkBox = view.findViewById(androidx.appcompat.R.id.checkbox);
            itemLayout = view.findViewById(R.id.cl_item);
        }
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public CategoryViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_category);
        }
    }
}
