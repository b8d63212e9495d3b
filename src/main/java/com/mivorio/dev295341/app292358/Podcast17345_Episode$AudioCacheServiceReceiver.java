/*
 * Updates the episode screen from the audio cache service's broadcasts. Every branch except LOADED
 * acts only when the broadcast's URL extra equals the episode's getCurrentUrl(), so news about
 * other tracks is dropped. LOADED refreshes the menu once this podcast's cache file has been read.
 * DOWNLOADED and ALREADY_IN_CACHE hide the download bar and record the new status in the cache,
 * together with the service position when one is known. When AUTOPLAY was set, they also start
 * playback through the episode's startAudioService. The receiver reads and writes the episode's
 * package-visible fields directly. The episode registers it in onStart and unregisters it in
 * onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17345_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views, services and playlist every branch reads and changes; it is fixed
     * for the receiver's whole life.
     */
    final Podcast17345_Episode episode;

    public Podcast17345_Episode$AudioCacheServiceReceiver(Podcast17345_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action))   {
            final String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // The name matches the cache file that the episode passes to requestCache and
            // saveCache, so LOADED broadcasts for other cache files leave the menu alone.
            if (filename != null && filename.equals("Podcast17345_cache.dat"))   {
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action))   {
            String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (url != null && url.length() > 0)   {
                // DOWNLOADING only refreshes the menu: updateMenuItems hides Download and shows
                // Cancel once the cache reports DOWNLOADING for this URL.
                if (url.equals(episode.getCurrentUrl()))  {
                    episode.updateMenuItems();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))  {
            final String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (url != null && url.length() > 0)   {
                if (url.equals(episode.getCurrentUrl()))  {
                    // The bar is found lazily because either receiver may run first; if
                    // findViewById finds nothing, the field stays null and the hide step is
                    // skipped.
                    if (episode.downloadProgressBar == null)   {
                        episode.downloadProgressBar = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgressBar != null)   {
                        episode.downloadProgressBar.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();

                    // AUTOPLAY defaults to false, so a broadcast without the extra only marks the
                    // file downloaded.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    if (autoplay)   {
                        // The intent plays the episode's shown trackIndex rather than a track
                        // found from the URL; the URL check above ensures the two refer to the
                        // same item.
                        Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
                            episode.getApplicationContext(), AudioService.class);

                        episode.setDownloadStatus(CacheStatus.PLAYING);

                        // With a bound service that reports a position other than -1, the cache
                        // stores that position with PLAYING; otherwise only the status changes and
                        // the stored position is kept.
                        if (url != null && episode.audioCache != null && episode.playlist != null)   {
                            int position = -1;
                            if (episode.audioService != null)   position = episode.audioService.getPosition();
                            if (position != -1)   {
                                episode.audioCache.setPositionAndStatus(url, position, CacheStatus.PLAYING);
                            } else   {
                                episode.audioCache.setStatus(url, CacheStatus.PLAYING);
                            }
                        }

                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.trackIndex);
                        // Player type 2 is the value AudioServiceReceiver requires before it
                        // handles STATE_CHANGED, so state broadcasts from this playback reach the
                        // screen.
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                        episode.startAudioService(playIntent);
                    } else   {
                        episode.setDownloadStatus(CacheStatus.DOWNLOADED);

                        // Same bookkeeping as the autoplay branch, with DOWNLOADED as the stored
                        // status.
                        if (url != null && episode.audioCache != null && episode.playlist != null)   {
                            int position = -1;
                            if (episode.audioService != null)   position = episode.audioService.getPosition();
                            if (position != -1)   {
                                episode.audioCache.setPositionAndStatus(url, position, CacheStatus.DOWNLOADED);
                            } else   {
                                episode.audioCache.setStatus(url, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action))   {
            String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (url != null && url.length() > 0)   {
                if (url.equals(episode.getCurrentUrl()))  {
                    // The deleted status shows first; StatusResetTask3 is posted to run 4500 ms
                    // later on the episode's handler, and the toast appears at once.
                    episode.setStatusText(context.getString(R.string.status_deleted));
                    if (episode.handler != null)    episode.handler.postDelayed(new StatusResetTask3(this), 4500);
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action))   {
            String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (url != null && url.length() > 0)   {
                if (url.equals(episode.getCurrentUrl()))  {
                    episode.setDownloadStatus(CacheStatus.CANCELLED);
                    episode.updateMenuItems();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action))   {
            String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (url != null && url.length() > 0)   {
                if (url.equals(episode.getCurrentUrl()))  {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                    // A non-empty message replaces the status line with the formatted error text;
                    // a missing or empty one falls back to the ERROR label through
                    // setDownloadStatus.
                    if (errorMessage != null && errorMessage.length() > 0)   {
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else   {
                        episode.setDownloadStatus(CacheStatus.ERROR);
                    }
                    episode.updateMenuItems();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action))   {
            String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            if (file != null && file.length() > 0)   {
                // STATUS_CHANGE carries the URL in the FILE extra rather than FROM_URI, but it is
                // matched against the same getCurrentUrl() value.
                if (file.equals(episode.getCurrentUrl()))  {
                    String statusEnumerator = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
                    if (statusEnumerator != null)   {
                        // valueOf throws IllegalArgumentException when STATUS is not the name of a
                        // CacheStatus constant, and nothing in this method catches it.
                        CacheStatus status = CacheStatus.valueOf(statusEnumerator);
                        episode.setDownloadStatus(status);
                        episode.updateMenuItems();
                    }
                }
            }
        }
    }
}
