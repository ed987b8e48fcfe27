/*
 * Adapts a list of RSSItem to cards inflated from a caller-chosen layout, binds each one through
 * the provider's ItemBindingUtils, and reports taps to the click listener by adapter position.
 * When media is supported, the card's image view is resized on every layout so that its height
 * follows the aspect ratio parsed in the constructor. Otherwise the image is hidden and no media
 * URL is bound.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows feed items as cards of the given layout; a tap is reported by position.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {

    public interface CardClickListener {
        void onCardClick(int position);
    }

    public interface BindingProvider {
        ItemBindingUtils getItemBindingUtils();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final CardClickListener clickListener;
    private final BindingProvider bindingProvider;
    private final int cardLayoutId;
    private final boolean mediaSupported;
    private final int ratioWidth;
    private final int ratioHeight;
    private List<RSSItem> items = new ArrayList<>();

    public CardListAdapter(Context context, CardClickListener clickListener, BindingProvider bindingProvider,
            int cardLayoutId, boolean mediaSupported, String aspectRatio) {
        this.context = context;
        this.clickListener = clickListener;
        this.bindingProvider = bindingProvider;
        this.cardLayoutId = cardLayoutId;
        this.mediaSupported = mediaSupported;
        // The ratio must be written as width:height, such as 16:9; a string without a colon, or
        // with parts that are not numbers, throws while the adapter is being built.
        String[] ratio = aspectRatio.split(":");
        this.ratioWidth = Integer.parseInt(ratio[0]);
        this.ratioHeight = Integer.parseInt(ratio[1]);
    }

    /**
     * Keeps the given list itself and redraws every card, so later changes to that list show only
     * after another notify.
     */
    public void setItems(List<RSSItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(context).inflate(cardLayoutId, parent, false);
        final ViewHolder holder = new ViewHolder(card);
        View image = card.findViewById(R.id.image);
        if (!mediaSupported) {
            image.setVisibility(View.GONE);
        } else {
            // The image keeps the card's aspect ratio: its height follows its width.
            image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // With a 16:9 ratio and a width of 320 px, the height is 320 * 9 / 16 = 180
                    // px; integer division rounds down.
                    int height = (right - left) * ratioHeight / ratioWidth;
                    // The comparison ends the cycle, because the layout requested below calls this
                    // listener again.
                    if (v.getLayoutParams().height != height) {
                        v.getLayoutParams().height = height;
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                v.requestLayout();
                            }
                        });
                    }
                }
            });
        }
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so a reused holder reports its current row; it
                // is NO_POSITION (-1) while data changes are pending.
                clickListener.onCardClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RSSItem item = items.get(position);
        bindingProvider.getItemBindingUtils().bindItem(holder.itemView, item.title, item.description, item.date,
                mediaSupported ? item.mediaUrl : null);
    }
}
