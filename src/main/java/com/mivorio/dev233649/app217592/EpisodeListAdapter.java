/*
 * Binds each AudioItem of the current Playlist to a row inflated from a caller-chosen layout. A
 * row shows the title, the publication date as a relative time, and the cache state label that the
 * PlaylistSource reports for the item's URI. Row taps and context-menu requests go to the two
 * listeners by adapter position. The playlist or the cache source can be swapped at any time, and
 * swapping either one redraws every row.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode rows of a podcast list: title, relative date and cache status.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; the list then has no rows.
     */
    private Playlist playlist;
    /**
     * May be null; rows then show no status.
     */
    private PlaylistSource cacheSource;

    public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
                              Playlist playlist, PlaylistSource cacheSource, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(PlaylistSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.titleText.setText(item.title);
        String date = "";
        // A missing or empty date leaves the field blank; a date that no format can read becomes
        // the epoch and shows as long past.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            // At minute resolution, anything under a minute is given in minutes rather than
            // seconds; the two flags shorten the relative unit and the month names.
            date = DateUtils.getRelativeTimeSpanString(DateParser.parse(item.pubDate).getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        }
        holder.dateText.setText(date);
        String status = "";
        if (cacheSource != null) {
            // The source supplies the state for the item's URI, and the state turns it into text;
            // states with no label give an empty string.
            status = cacheSource.getStatus(item.uri).getLabel(context);
        }
        holder.statusText.setText(status);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView dateText;
        final TextView statusText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            dateText = (TextView) itemView.findViewById(R.id.date_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION (-1) while changes are pending, and the listener
            // receives that value unchanged.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Here too the position may be NO_POSITION (-1) while changes are pending.
            menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
