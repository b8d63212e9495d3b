/*
 * Binds a Playlist to list rows: each row shows an item's title, a line joining duration and
 * description, a date turned into relative time when it parses, a marker on the current track
 * chosen by player state, and a status line taken from a CacheSource keyed by item URI. getView
 * reuses rows through ViewHolder tags and skips any child view the layout lacks. A null playlist
 * yields no rows, a null status source an empty status line. setPlaylist and setStatusSource swap
 * the sources and redraw at once.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistAdapter extends BaseAdapter {
    /**
     * Layout inflated for each new row; only the title, description, play_marker, status and date
     * views it contains are filled.
     */
    private final int layoutResId;
    private boolean showHtml;
    private LayoutInflater inflater;
    private Playlist playlist;
    /**
     * Supplies status and saved position per item URI.
     */
    private CacheSource statusSource;

    public PlaylistAdapter(Context context, Playlist playlist, CacheSource statusSource, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.statusSource = statusSource;
        this.layoutResId = layoutResId;
    }

    /**
     * Replacing the playlist notifies the list so visible rows are rebound; null makes the list
     * empty.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setStatusSource(CacheSource statusSource) {
        this.statusSource = statusSource;
        notifyDataSetChanged();
    }

    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Position doubles as the id, and hasStableIds returns false because the same position can
     * hold another item after a change.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * One row layout, so any recycled view can serve any position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated without attaching it, as the list adds it itself, and its children
        // are looked up once and kept in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            if (convertView != null) {
                holder = new ViewHolder();

                holder.title = convertView.findViewById(R.id.title);
                holder.description = convertView.findViewById(R.id.description);
                holder.playMarker = convertView.findViewById(R.id.play_marker);
                holder.status = convertView.findViewById(R.id.status);
                holder.date = convertView.findViewById(R.id.date);

                convertView.setTag(holder);
            } else {
                holder = null;
            }
        } else {
            // A recycled row already carries the holder stored when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        // With no playlist or no holder the row is returned unbound.
        if (playlist != null && holder != null) {

            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                if (holder.title != null) {
                    holder.title.setText(audioItem.getTitle());
                }

                if (holder.description != null) {
                    String durationText = "";
                    String descriptionText = "";

                    // A duration of zero or less leaves the duration text empty.
                    if (audioItem.getDuration() > 0) {
                        durationText = TimeFormatter.formatSeconds(audioItem.getDuration());
                    }
                    if (audioItem.getDescription() != null) {
                        if (showHtml) {
                            descriptionText = Html.fromHtml(audioItem.getDescription()).toString();
                        } else {
                            descriptionText = audioItem.getDescription();
                        }
                    }
                    // The extra 3 covers the " - " separator: with both parts present the line
                    // reads duration, separator, description; with one part only that part shows.
                    StringBuilder descBuilder = new StringBuilder(durationText.length() + descriptionText.length() + 3);
                    descBuilder.append(durationText);
                    if (descriptionText.length() > 0) {
                        if (durationText.length() > 0) {
                            descBuilder.append(" - ");
                        }
                        descBuilder.append(descriptionText);
                    }
                    holder.description.setText(descBuilder);
                }

                // show the play marker only for the current track
                if (holder.playMarker != null) {
                    // Stopped shows the current-track icon, Paused the paused icon, and any other
                    // state, such as Playing or Preparing, the playing icon.
                    if (playlist.isCurrentIndex(position)) {
                        if (playlist.getPlayerState() == PlayerState.Stopped) {
                            holder.playMarker.setImageResource(R.drawable.indicator_current_track);
                        } else if (playlist.getPlayerState() == PlayerState.Paused) {
                            holder.playMarker.setImageResource(R.drawable.indicator_paused);
                        } else {
                            holder.playMarker.setImageResource(R.drawable.indicator_playing);
                        }
                        holder.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        holder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }

                if (holder.date != null) {
                    holder.date.setText(audioItem.getDate());
                }

                // The raw date set above stays when it is empty or does not parse; otherwise it is
                // replaced by an abbreviated span relative to now at minute resolution.
                if (holder.date != null && audioItem.getDate() != null && audioItem.getDate().length() > 0) {
                    Date date = DateParser.parse(audioItem.getDate());
                    Date nowDate = new Date();

                    if (date != null) {
                        holder.date.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                    } else {
                        holder.date.setText(audioItem.getDate());
                    }
                }

                if (holder.status != null && statusSource != null) {
                    CacheStatus status = statusSource.getStatus(audioItem.getUri());

                    if (status == CacheStatus.PAUSED) {
                        Context context = holder.status.getContext();
                        // Positions are in milliseconds and durations in seconds, so position1 /
                        // 1000 puts both in seconds for the percentage; e.g. 90500 ms against 180
                        // s truncates to formatPercent(90, 180).
                        int position1 = statusSource.getPosition(audioItem.getUri());
                        if (position1 > 0) {
                            int duration = audioItem.getDuration();
                            if (duration > 0) {
                                holder.status.setText(context.getString(R.string.paused_at_x_with_percent, TimeFormatter.formatMillis(position1), TimeFormatter.formatPercent(position1 / 1000, duration)));
                            } else {
                                holder.status.setText(context.getString(R.string.paused_at_x, TimeFormatter.formatMillis(position1)));
                            }
                        } else {
                            holder.status.setText(status.getLabel(context));
                        }
                    } else if (status == CacheStatus.STOPPED) {
                        Context context = holder.status.getContext();
                        int position1 = statusSource.getPosition(audioItem.getUri());
                        if (position1 > 0) {
                            int duration = audioItem.getDuration();
                            if (duration > 0) {
                                holder.status.setText(context.getString(R.string.paused_at_x_with_percent, TimeFormatter.formatMillis(position1), TimeFormatter.formatPercent(position1 / 1000, duration)));
                            } else {
                                holder.status.setText(context.getString(R.string.paused_at_x, TimeFormatter.formatMillis(position1)));
                            }
                        } else {
                            holder.status.setText("");
                        }
                    } else if (status == CacheStatus.READY || status == CacheStatus.ERROR || status == CacheStatus.CANCELLED) {
                        // no status text for these states
                        holder.status.setText("");
                    } else {
                        // The remaining statuses, such as QUEUED, PLAYING and STREAMING, show
                        // their own label.
                        holder.status.setText(status.getLabel(holder.status.getContext()));
                    }
                } else if (holder.status != null) {
                    holder.status.setText("");
                }
            } else {
                if (holder.title != null) {
                    // A null item still fills its row: the title names the position and the other
                    // fields are cleared, which also wipes data left by a recycled row.
                    holder.title.setText("Error: item " + position + " is null");
                }
                if (holder.description != null) {
                    holder.description.setText("");
                }
                if (holder.date != null) {
                    holder.date.setText("");
                }
                if (holder.status != null) {
                    holder.status.setText("");
                }
                if (holder.playMarker != null) {
                    holder.playMarker.setVisibility(View.INVISIBLE);
                }
            }
        }

        return convertView;
    }
}
