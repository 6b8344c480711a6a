/*
 * Shows an audio playlist in a RecyclerView with a control bar, and drives playback by sending
 * intents to a bound AudioService, which holds the playlist that is actually playing. The playlist
 * is either built here from string-array resources or, when expandable, requested from
 * Audio539352_PlaylistManager with LOAD or EXPAND intents. Their results come back as local
 * broadcasts that replace the playlist and sync it into the service. A bound AudioCacheService
 * tracks downloads, and CacheSyncTask brings its states in line with the files and the playing
 * item. Binding and receiver registration run in onStart and are undone in onStop, so the service
 * fields are null outside that span.
 */
package com.dalrovik.rayvnny;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control-bar button, and as the TrackAdapter callback for
 * both row taps and row context menus, so all three kinds of input end up in the methods of this
 * one activity.
 */
public class Audio539352 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackSelectListener, TrackAdapter.TrackContextListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The three receivers below are created and registered in onStart only when null, and are
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable hands
     * it this activity on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True from onServiceConnected of the cache connection until onStop unbinds; onStart checks it
     * so the cache service is bound only once.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the AudioService connection arrives and cleared in onStop or on an unexpected
     * disconnect; playTrack uses it to decide between binding and refreshing the UI.
     */
    private boolean serviceBound;
    /**
     * Position of this class in R.array.activity_000_classes, found in onCreate, or -1 when no
     * entry matches; share text uses it to look up the activity label.
     */
    int activityIndex = -1;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a
     * connection is still pending; only onStop clears it, and only when the service was bound.
     */
    private boolean serviceBinding;
    private static boolean enabled = true;
    /**
     * Which sound slot the user chose (1 ringtone, 2 notification, 3 alarm), or -1 when nothing is
     * pending. The same number is used as the runtime-permission request code, so
     * onRequestPermissionsResult can map a result back to the slot.
     */
    private int pendingPermissionRequest = -1;
    private boolean playlistExpandable;
    /**
     * Track position that goes with pendingPermissionRequest. Both are kept across the settings
     * screen and the permission dialog, and are reset to -1 whenever the flow ends or is
     * cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that came before the options menu existed;
     * onCreateOptionsMenu reads it and shows the spinner once the menu item is there.
     */
    private boolean progressActive;
    /**
     * Last text given to the track title view. It is kept even when the view is missing, saved
     * across recreation, and compared with the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;
    /**
     * Track to start when the activity was opened with the "AutoPlayTrack" extra. It is consumed
     * and reset to -1 once both the playlist and the bound service are available.
     */
    private int autoPlayTrack = -1;
    /**
     * Flag that asks for track 0 to be played once the playlist and the service are both ready;
     * onCreate clears it, and it is consumed alongside autoPlayTrack.
     */
    private boolean resumePending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private CacheCallback cacheLoader;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These switches gate which context-menu entries are offered and which menu actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while dialog 2 is showing. It is saved so a recreated activity shows the panel again,
     * and it changes how onCreate asks for the playlist.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Blink phase of the current-time view, flipped on every run of titleBlinker.
     */
    private boolean titleVisible = false;
    /**
     * Main-thread handler used to post dialog changes so they run after the current callback has
     * returned.
     */
    private final Handler handler = new Handler();
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; populateTrackInfoPanel and
     * onSaveInstanceState look up their child views through it.
     */
    private View trackInfoView;
    /**
     * The texts shown in dialog 2. They are kept as fields, rather than read from views, so they
     * can be saved in the bundle and shown again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info panel: captured on save, reset to 0 for each new lookup, and
     * reapplied by populateTrackInfoPanel.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up while dialog 3 is open. It is saved as
     * "GettingTrackInfo", so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup. The result listeners drop their result when this is null, so setting it
     * to null is how a cancelled lookup is made to be ignored.
     */
    LoadTask pendingTask;
    /**
     * URL of the last live stream whose lookup came back empty; isNewBadHtml uses it to skip
     * fetching that stream again. It is volatile because it is written from lookup callbacks.
     */
    volatile String lastBadHtml;
    /**
     * Receiver created by startMetadataReceiver and removed by stopMetadataReceiver; null when not
     * registered.
     */
    private BroadcastReceiver metadataReceiver;

    // Blinks the current time while playback is paused.
    private DelayedRunner titleBlinker = new DelayedRunner(new Runnable()
    {
        // Each run shows the view when titleVisible is true and hides it when false, then flips
        // the flag, so runs alternate between visible and invisible. Nothing happens until
        // currentTimeView has been looked up.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Positions below zero, such as RecyclerView.NO_POSITION for a row that is being removed, are
     * ignored; any other position goes straight to playTrack.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    /**
     * The group id of each entry names the action and the item id carries the track position;
     * onContextItemSelected decodes both. Groups are 6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share, 11 download and play, 12 download, 13 cancel download, 14 play, 16 pause, 17 stop,
     * 18 play from start and 19 delete download.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        // An invalid position or a missing playlist leaves the menu empty, and so no menu is
        // shown.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio (see hasPhoneService);
        // notification and alarm sounds are offered on any device.
        if (ringtoneMenuEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        if (item != null)
        {
            // True only when the service holds this same playlist and this row is its current
            // index, so pause and stop are offered only for the track the service is actually on.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Null when the cache service is not bound or has no map yet; downloading is then
            // false and the download entries depend only on cached.
            CacheItem.CacheState state = audioCacheService != null && audioCacheService.cacheMap != null ? audioCacheService.cacheMap.getState(item.url) : null;
            boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
            boolean cached = audioCacheService != null && audioCacheService.isCached(item.url);

            // Download entries appear only for downloadable, non-live items that are not already
            // queued, downloading or cached. For example, a cached track shows delete download
            // (19) in their place, and a queued one shows cancel download (13).
            if (item.isDownloadable() && !item.stream.isLive() && !downloading && !cached)
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }

            if (downloading)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }

            // Play is always offered for a real item, whether it is the current track or not.
            menu.add(14, position, 0, R.string.audio_context_menu_play);

            // isPlaying and isPaused are checked only for the current row, so other rows never get
            // pause or stop.
            if (current && audioService.isPlaying())
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }

            if (current && (audioService.isPlaying() || audioService.isPaused()))
            {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }

            // Play from start is offered for the current track, or for any track when the cache
            // service is bound, because its stored resume position can be reset there.
            if (current || audioCacheService != null)
            {
                menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            }

            if (cached)
            {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Second step of setting a sound, after the write-settings check: it needs the
     * external-storage write permission. The choice is stored first so the asynchronous paths can
     * pick it up. Without the permission, it either explains and then asks, or asks directly; the
     * result arrives in onRequestPermissionsResult. With the permission, it dispatches at once.
     */
    private void setAsWithPermission(int what, final int trackIndex)
    {
        pendingPermissionRequest = what;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system says when an explanation should be shown, typically after an earlier
            // denial; in that case the confirm dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field rather than the captured what, so the request
                                // code is whatever is pending when OK is pressed.
                                ActivityCompat.requestPermissions(Audio539352.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel, or any other button, drops the pending choice, so a
                                // later permission result will find nothing to act on.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                // The request code is what itself (1, 2 or 3), matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
            }

            // Returns with the pending fields still set, because the permission answer arrives
            // later and needs them.
            return;
        }

        // Only 1, 2 and 3 do anything; any other value falls through and only clears the pending
        // fields.
        switch (what)
        {
            case 1:
            {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        // Cleared after dispatch, so a later callback cannot replay a request that has already
        // been done.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Final step of setting a sound. Each check shows a toast and stops: no mounted external
     * storage, no playlist, a bad index, a live stream, or a ringtone on a device without a phone.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type, and the outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        String extStorageState;
        AudioItem item;

        // Must be exactly MEDIA_MOUNTED; a read-only mount also counts as unavailable here.
        extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        {
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            } else
            {
                item = null;
            }

            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // A live stream has no fixed file to copy, so it is refused with the label of the slot
            // that was requested.
            if (item.stream.isLive())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // Repeats the menu's phone check, because this step is also reached from permission
            // callbacks that come back later.
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The extra keys are the names that SetRingtoneService reads; the whole AudioItem is
            // put into the intent as an extra.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalrovik.rayvnny.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalrovik.rayvnny.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalrovik.rayvnny.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Every caller passes one of the
     * three types handled here; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeLabel = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeLabel = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                typeLabel = getString(R.string.alarm_sound);
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeLabel;
    }

    /**
     * Dispatches on the group id set by onCreateTrackContextMenu, treating the item id as the
     * track position. An id of -1 does not come from that menu, so it goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position;
        AudioItem audioItem;
        int menuGroupId;

        position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        menuGroupId = item.getGroupId();
        switch (menuGroupId)
        {
            // Info: the item is stored and dialog 3 is shown; onPrepareDialog then starts the
            // lookup for pendingTrackItem.
            case 6:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Must be set before showDialog, because onPrepareDialog reads it
                        // synchronously during that call.
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }
            }
            break;

            // The three sound slots share one flow: when write-settings is already allowed, go to
            // the storage-permission step; otherwise send the user to the system screen first.
            // Both paths return true even though the sound is only set later.
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(2, position);
                    } else
                    {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
            }
            break;

            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(1, position);
                    } else
                    {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
            }
            break;

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(3, position);
                    } else
                    {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
            }
            break;

            // Share builds plain text about the chosen track and hands it to the system share
            // sheet; problems show a toast and the method falls through to return true.
            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text;

                            text = buildNowPlayingText(audioItem);
                            // If the built text is empty, the activity label from ActivityNames
                            // fills the listening_to string instead.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ActivityNames.getLabel(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
            }
            break;

            // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent, and
            // the cache service fires it once the download finishes. The intent carries a separate
            // PendingIntent that reloads the playlist, so the service can get the track list back
            // when it starts.
            case 11:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator;
                        // PendingIntents with the same code and equal intents are reused by the
                        // system, which would mix up tracks.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.dalrovik.rayvnny.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalrovik.rayvnny.extra.TRACK_INDEX", position);
                        // Player type 0 is the same value onStart uses when binding the service.
                        intent.putExtra("com.dalrovik.rayvnny.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.dalrovik.rayvnny.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The action prefix tells the service which playlist manager's broadcasts
                        // belong to this activity.
                        intent.putExtra("com.dalrovik.rayvnny.extra.PLAYLIST_MANAGER_PREFIX", Audio539352_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.dalrovik.rayvnny.extra.TITLE", title);
                        }

                        // The load intent names the same JSON file that savePlaylist writes.
                        Intent loadIntent = Audio539352_PlaylistManager.buildLoadIntent(this, "Audio539352_playlist.json");
                        intent.putExtra("com.dalrovik.rayvnny.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        // Flags 0, so an existing matching PendingIntent would be returned
                        // unchanged; the fresh request code keeps this one new.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is started by a direct call;
                        // otherwise the same data goes through a DOWNLOAD intent, which also
                        // starts the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.dalrovik.rayvnny.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.dalrovik.rayvnny.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalrovik.rayvnny.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
            }
            break;

            // Plain download: the item is queued with no autoplay. As with 11, it is a direct call
            // when the service is bound and an intent when it is not.
            case 12:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.url);
                            return true;
                        }

                        Intent intent = new Intent("com.dalrovik.rayvnny.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.dalrovik.rayvnny.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            // Cancel needs the bound cache service, because it reads the cache state; the request
            // is sent to FileDownloader only while the URL is QUEUED or DOWNLOADING.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;

                        if (cacheService.cacheMap != null && url != null && url.length() > 0)
                        {
                            CacheItem.CacheState state = cacheService.cacheMap.getState(url);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                            {
                                // The cancel intent names the URL, a timestamp and the cache file
                                // in use, so FileDownloader can match the entry; it is started
                                // from the cache service's own context.
                                Intent intent = new Intent("com.dalrovik.rayvnny.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", url);
                                intent.putExtra("com.dalrovik.rayvnny.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.dalrovik.rayvnny.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
            }
            break;

            // Play is handled the same way whatever state the track is in.
            case 14:
            case 15:
            {
                playTrack(position);
            }
            return true;

            // Pause acts only when this row is the service's current track in the same playlist;
            // otherwise it falls through to break.
            case 16:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    // Resume index and autoplay are cleared before the pause action is sent, so
                    // the service does not resume or advance by itself.
                    audioService.resumeIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
            }
            break;

            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumeIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
            }
            break;

            // Play from start: for the current track it seeks to 0 and resets the stored resume
            // position; for other tracks only the resume position in the cache is reset, so their
            // next play begins at 0.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean restarted = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumeIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setResumePosition(playlist.getUrl(position), 0);
                        }

                        restarted = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setResumePosition(playlist.getUrl(position), 0);
                        restarted = true;
                    }

                    // Rows are redrawn so they no longer show the old resume point; with no
                    // adapter, the method falls to the final return true anyway.
                    if (restarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            // Delete download: a direct call when the cache service is bound, otherwise a DELETE
            // intent.
            case 19:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.url);
                            return true;
                        }

                        Intent intent = new Intent("com.dalrovik.rayvnny.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            // Unknown groups go to the base class, so menus that this activity did not build still
            // work.
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group ends here as consumed, including cases whose conditions failed and
        // that did nothing.
        return true;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time; from M onward
     * the user has to allow it in system settings.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * First step for a sound slot when write-settings is missing. It stores the choice, and on OK
     * opens the system screen for this package with request code 50; onActivityResult checks again
     * when the user comes back. Cancel or dismissing the dialog drops the choice.
     */
    private void requestWriteSettingsPermission(int what, final int trackIndex)
    {
        pendingPermissionRequest = what;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener;

        listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalrovik.rayvnny"));
                        // Request code 50 is the value onActivityResult looks for to continue the
                        // flow.
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Decides whether a ringtone makes sense on this device.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds share text: the title, then album, artist and year in brackets joined by commas, then
     * the URL if the item can be shared, all wrapped in the listening_to string. For example,
     * title "Intro", album "Live", no artist and year "Y" gives "Intro (Live, Y)".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null)
        {
            title = audioItem.title;
            // With no title the URL stands in, or an empty string if there is none; the album,
            // artist and year are then left out.
            if (title == null || title.length() == 0)
            {
                title = audioItem.url;

                if (title != null && title.length() > 0)
                {
                    title = audioItem.url;
                } else
                {
                    title = "";
                }
            } else
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of the three has text, so a bare
                // title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    String text;

                    text = title + " (";
                    if (hasAlbum)
                    {
                        text = text + album;

                        if (hasArtist)
                        {
                            text = text + ", " + artist;

                            if (hasYear)
                            {
                                text = text + ", " + year;
                            }
                        } else if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist)
                    {
                        text = text + artist;

                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    } else if (hasYear)
                    {
                        text = text + year;
                    }

                    title = text + ")";
                }

                // The URL is added after a single space, and only for items that allow sharing.
                if (audioItem.isShareable())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }

                    title = title + audioItem.url;
                }
            }
        }

        // A null item still yields the listening_to text with an empty title.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Fills the fields read by populateTrackInfoPanel. Artist, album and year are always set to
     * empty, so those sections are hidden.
     */
    private void setTrackInfoFields(AudioItem audioItem, TrackInfo trackInfo)
    {
        String shoutcastText;

        // TrackInfo.empty() is compared by identity, so only that shared instance counts as no
        // data.
        if (trackInfo != null && trackInfo != TrackInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // A song title from the stream is placed after a blank line under the item title.
            if (trackInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else
            {
                trackInfoTitle = audioItem.title;
            }

            // Stream statistics as lines: online or offline status, current and unique listeners,
            // peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        } else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows the finished info. Clearing pendingTask and pendingTrackItem first means any later
     * result or cancel is ignored. The dialog work is posted so it runs on the main thread after
     * the current callback: close progress dialog 3, fill the fields, reset the scroll and show
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog, so the next info request
                    // creates it afresh.
                    removeDialog(3);

                    setTrackInfoFields(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Says whether a stream should be fetched. A null URL, or the URL that last returned empty,
     * gives false, so a stream known to have no info goes straight to the empty panel.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Saves everything the info dialogs and the menu need to be rebuilt. An in-flight lookup item
     * is stored so onCreate can treat the activity as restoring track info.
     */
    @Override
    public void onSaveInstanceState(Bundle savedBundle)
    {
        super.onSaveInstanceState(savedBundle);

        if (pendingTrackItem != null)
        {
            savedBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedBundle.putString("LastBad7Html", lastBadHtml);
        savedBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the panel is showing; otherwise any earlier
        // value stays in trackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedBundle.putString("TrackInfoTitle", trackInfoTitle);
        savedBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        savedBundle.putString("TrackInfoArtist", trackInfoArtist);
        savedBundle.putString("TrackInfoYear", trackInfoYear);
        savedBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedBundle.putString("TrackInfoDescription", trackInfoDescription);

        // progressActive is saved under this key so that a spinner that was pending is shown once
        // the recreated menu exists.
        savedBundle.putBoolean("StartProgressWhenActionReady", progressActive);
        savedBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        savedBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedBundle.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio539352_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The same array is searched in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The order matters: the base class sets the content, then the controls are inflated and
     * wired, the list is set up, saved state is restored, and the playlist source is chosen.
     * Service binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedBundle)
    {
        boolean restoringTrackInfo;

        super.onCreate(savedBundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539352_activity_title);

        // The stub is the placeholder for the control bar; it is given the music_controls layout
        // at run time.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout sets on its root, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are found lazily and cached; updatePlayPauseButtons repeats this
        // lookup in case it runs first.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that content changes do not resize the list itself,
        // so it can skip relayouts.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's index by comparing its full class name with the package name plus
        // "." plus each array entry. The first match wins; no match leaves -1.
        if (activityIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;

            for (int i = 0; i < classNames.length; ++i)
            {
                if (className.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        if (savedBundle != null)
        {
            // restoringTrackInfo starts as whether the panel was showing, and becomes true below
            // if a lookup was in flight.
            restoringTrackInfo = savedBundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedBundle.getString("LastBad7Html");
            pendingTrackItem = savedBundle.getParcelable("GettingTrackInfo");
            // A lookup that was in flight counts as restoring too; the onPrepareDialog call made
            // when the dialog is restored picks up pendingTrackItem and runs the lookup again.
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedBundle.getString("TrackInfoTitle");
            trackInfoAlbum = savedBundle.getString("TrackInfoAlbum");
            trackInfoArtist = savedBundle.getString("TrackInfoArtist");
            trackInfoYear = savedBundle.getString("TrackInfoYear");
            trackInfoShoutcast = savedBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = savedBundle.getString("TrackInfoDescription");
            trackInfoScrollY = savedBundle.getInt("TrackInfoScrollY", 0);

            statusText = savedBundle.getString("StatusText");
            if (statusText != null)
            {
                // The title from before recreation is shown at once, before the service binds and
                // refreshes it.
                setTrackTitle(statusText);
            }

            progressActive = savedBundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = savedBundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }

        // The extra defaults to -1, meaning no automatic play.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every create, so only later code can ask for track 0 to be played.
        resumePending = false;

        // If the manager is already loading or expanding, the broadcast for that request will
        // deliver the playlist, so no new request is made here.
        if (!Audio539352_PlaylistManager.isLoadingOrExpanding(this))
        {
            // For an expandable playlist the saved JSON is loaded and the refresh action is kept.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start allows a saved playlist up to one day old
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); when track info is being restored, 0
                // is passed instead.
                loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else
            {
                // The fixed playlist is built here from four parallel resource arrays: files,
                // titles, descriptions and types. The shuffle and repeat modes come from
                // preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio539352/playlist_980742_850642_539352";
                builder.format = Playlist.PlaylistBuilder.Format.RESOURCES;

                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio539352_track_files),
                        resources.getStringArray(R.array.Audio539352_track_titles),
                        resources.getStringArray(R.array.Audio539352_track_descriptions),
                        resources.getStringArray(R.array.Audio539352_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModePref();
                builder.repeatMode = getRepeatModePref();
                builder.ownerName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            // On a first create the flags are computed now; after recreation they come from the
            // bundle.
            if (savedBundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // Shows the spinner again for an expansion still in progress; before the menu exists
            // this only sets progressActive.
            if (Audio539352_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The rotation is stored on creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means there is no swatch yet, so colors come from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Share is pinned to the action bar when enabled and removed when not. The refresh item is
     * kept only when needRefreshAction is set, and is cached for the spinner methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is shown now, through showRefreshProgress.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * When the menu item exists, expanding its action view shows the spinner and clears the
     * pending flag; otherwise progressActive stays true until onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else
        {
            progressActive = true;
        }
    }

    /**
     * Always clears progressActive, so a hidden spinner will not come back on the next menu
     * creation.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * The playlist object is not placed in the intent; it goes through the manager's static
     * setCurrentPlaylist, so that call has to come before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalrovik.rayvnny.Audio539352.PlaylistManager.action.SAVE", null, this, Audio539352_PlaylistManager.class);
        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.FILENAME", "Audio539352_playlist.json");

        Audio539352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets handled only for the actions it finishes itself. The shuffle items do not set it, so
     * they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        handled = false;

        switch (item.getItemId())
        {
            // This list has no jump target, so the item only shows a toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;

            // The list position and playback state are saved before the playlist is rebuilt, and
            // refreshPlaylistAdapter scrolls back to them.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                handled = true;
            }
            break;

            // Prefers what the service is playing: its title unless that is the no_track text,
            // plus the URL when shareable. If the service has no track, it uses the playlist's
            // current item, and as a last resort the activity label.
            case R.id.share:
            {
                Intent shareIntent;
                String text;

                text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // The playlist branch is used only when the playlist has a current index.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ActivityNames.getLabel(this, activityIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
            }
            handled = true;
            break;

            // The options-menu paths pass no toast text, so only control-bar taps announce mode
            // changes.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // The stop action is sent to the service only when it is bound, but the item is
            // treated as handled either way.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            handled = true;
            break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A shell playlist with the
     * key, source, modes and owner is handed over through the static setter, and the array
     * resource ids go in the intent. The result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist()
    {
        Playlist.PlaylistBuilder builder;

        Intent intent = new Intent("com.dalrovik.rayvnny.Audio539352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539352_PlaylistManager.class);

        builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio539352/playlist_980742_850642_539352";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerName = getClass().getName();

        // The shell has to be set before the intent is started, because the manager reads it from
        // the static slot.
        Audio539352_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539352_track_files);
        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539352_track_titles);
        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539352_track_descriptions);
        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539352_track_types);
        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.FILENAME", "Audio539352_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON itself, so the EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Whether the spinner shows now or when the menu appears depends on refreshMenuItem.
        showRefreshProgress();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens unless the service is bound and there is a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();

                // same is true when the activity's playlist is the very object the service holds,
                // or when all listed fields are equal. Only a real difference sets the new
                // playlist's index from the service.
                Playlist currentPlaylist = playlist;
                boolean same = true;
                if (currentPlaylist != servicePlaylist)
                {
                    if (currentPlaylist != null)
                    {
                        same = ObjectUtils.isEqual(servicePlaylist.source, currentPlaylist.source) &&
                                ObjectUtils.isEqual(servicePlaylist.id, currentPlaylist.id) &&
                                ObjectUtils.isEqual(servicePlaylist.ownerName, currentPlaylist.ownerName) &&
                                ObjectUtils.isEqual(servicePlaylist.folder, currentPlaylist.folder) &&
                                ObjectUtils.isEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) &&
                                ObjectUtils.isEqual(servicePlaylist.listId, currentPlaylist.listId) &&
                                ObjectUtils.isEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode) &&
                                ObjectUtils.isEqual(servicePlaylist.version, currentPlaylist.version) &&
                                ObjectUtils.isEqual(servicePlaylist.items, currentPlaylist.items) &&
                                ObjectUtils.isEqual(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
                    } else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // If the service is on a different playlist, the method returns early and
                    // leaves the service as it is.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the item is searched for; for example, index 3 that now
                    // holds another track makes findAudioServiceTrack search the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        index = findAudioServiceTrack(newPlaylist, audioService.getCurrentItem());
                    }

                    // An index of -1, or one beyond the new list, leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new playlist reports playing or paused like
                // the one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // When the service has no playlist at all, the new one is handed over without index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.resumeIndex = 0;
        }
    }

    private int findAudioServiceTrack(Playlist playlist, AudioItem serviceItem)
    {
        int i;
        int count;

        if (serviceItem == null)
        {
            return -1;
        }

        // A playlist with a null item list finds nothing in either pass.
        if (playlist.items != null)
        {
            count = playlist.items.size();
            for (i = 0; i < count; ++i)
            {
                if (serviceItem.equals(playlist.items.get(i)))
                {
                    return i;
                }
            }
        }

        String serviceUrl = serviceItem.url;
        if (playlist.items != null && serviceUrl != null)
        {
            count = playlist.items.size();
            for (i = 0; i < count; ++i)
            {
                if (serviceUrl.equalsIgnoreCase(playlist.items.get(i).url))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. Enum.valueOf throws on an unknown name and
     * never returns null, so the fallback chain runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;

        repeatMode = null;

        prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            } else if (audioService != null)
            {
                return audioService.getRepeatMode();
            } else
            {
                return Playlist.RepeatMode.OFF;
            }
        } else
        {
            return repeatMode;
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, and stores the
     * mode. commit writes synchronously, so getRepeatModePref sees the new value straight away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        prefs = getPrefs();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color, so the color shows
     * whether repeat is on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView;

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Same pattern as getRepeatModePref, using the PLAYLIST_MODE key with a default of SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode;

        mode = null;

        prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            } else if (audioService != null)
            {
                return audioService.getShuffleMode();
            } else
            {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else
        {
            return mode;
        }
    }

    /**
     * Sets the mode on both playlists. When shuffling, the service copies the local order if the
     * sizes agree, so the list and the player step through the same sequence. The mode is then
     * stored and the icon updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        boolean shuffled;
        Playlist servicePlaylist = null;

        // A new shuffle order is made for each SHUFFLE call, even when the mode was already
        // SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                shuffled = false;
                // Copying requires matching sizes or an empty service list. For example, a local
                // order of 10 with 10 service items is copied; with 12 service items the service
                // shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null)
                {
                    if (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size())
                    {
                        // The order is copied into a new list, so later changes to one playlist's
                        // order do not change the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }

                if (!shuffled)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        prefs = getPrefs();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row (0 when none), plus the playlist's playback state and
     * current index. These go in this activity's own preferences file, separate from getPrefs;
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState()
    {
        int listIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null)
        {
            // NO_POSITION (-1) is returned when no row is fully visible, as with an empty list.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * One named preferences file for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalrovik.rayvnny.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SHUFFLE only tints the current drawable with the primary color; SEQUENTIAL, and anything
     * else, resets the drawable and uses the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button;

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SEQUENTIAL:
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Gives the current playlist to the adapter, creating the adapter the first time, and scrolls
     * back to the saved row. When both the playlist and the service are ready it consumes
     * autoPlayTrack or resumePending, then starts a cache sync.
     */
    private void refreshPlaylistAdapter()
    {
        int listIndex;
        SharedPreferences prefs;
        boolean samePlaylist;

        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created with this activity as context, selection listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        } else
        {
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Plays only if the service is active, or is paused on another playlist. For
                // example, with autoPlayTrack 2 and the service paused on this playlist, nothing
                // plays, but the flag is still cleared.
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // Cleared whatever happened, so an autoplay is attempted at most once per request.
                autoPlayTrack = -1;
                resumePending = false;
            } else if (resumePending)
            {
                samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }

                resumePending = false;
            }
        }

        // Runs after every playlist change so the cache states match the new rows.
        startCacheSync();
    }

    /**
     * Brings the cache states in step with the files once both the playlist and the cache service
     * are here.
     */
    private void startCacheSync()
    {
        // A new task is made only when none exists or the last one has finished; a running sync is
        // left to complete. AsyncTask instances can run only once, which is why a fresh one is
        // made each time.
        if (playlist != null && audioCacheService != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True when the bound service holds this same playlist, whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the playlist's index, then needs both a real item at that position in the adapter's
     * playlist and a bound service; without either, only the local index moves. It hands the
     * playlist to the service and starts PLAY with TRACK_INDEX.
     */
    private void playTrack(int position)
    {
        AudioItem item;
        Intent intent;
        TrackAdapter adapter;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter's playlist, which is the list the user tapped.
        adapter = (TrackAdapter)recyclerView.getAdapter();
        item = null;
        if (adapter != null && adapter.playlist != null)
        {
            item = adapter.playlist.getItem(position);
        }

        if (item == null)
        {
            return;
        }

        if (audioService == null)
        {
            return;
        }

        // The service gets this playlist before the play action, so TRACK_INDEX refers to the
        // right list.
        audioService.setPlaylist(playlist);
        audioService.resumeIndex = 0;
        audioService.setAutoPlay(false);

        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalrovik.rayvnny.extra.TRACK_INDEX", position);
        startService(intent);

        // Dropping the cached title view makes the next updatePlayerUi look it up and set the
        // title again.
        trackTitleView = null;

        // If the connection was lost it binds again with the same intent; onServiceConnected then
        // updates the UI.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else
        {
            updatePlayerUi();
        }
    }

    /**
     * The time views are looked up lazily and cached until onStop or the blinker needs them.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylistService(long maxAge)
    {
        Intent intent = new Intent("com.dalrovik.rayvnny.Audio539352.PlaylistManager.action.LOAD", null, this, Audio539352_PlaylistManager.class);
        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.FILENAME", "Audio539352_playlist.json");
        intent.putExtra("com.dalrovik.rayvnny.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * When the cache service connects, it switches the service to the shared "audio_cache.dat"
     * file, keeping the map of any other open file. If this activity's own cache file exists, it
     * is merged in through AudioCacheLoader, and a sync then starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            String legacyCacheFile = "audio_cache.dat";
            String cacheFile = "Audio539352_cache.dat";

            // The binder carries a reference to the service; cacheServiceBound then lets
            // startCacheSync and onStart know it is there.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            if (legacyCacheFile.length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    // Nothing changes if the shared file is already the current one.
                    if (!legacyCacheFile.equals(cacheService.currentFile))
                    {
                        // The open cache is saved under its own name before switching, so its
                        // entries are not lost.
                        if (cacheService.currentFile != null && cacheService.currentFile.length() > 0)
                        {
                            AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentFile);

                            cacheService.selectCache(legacyCacheFile, false);
                        } else
                        {
                            // With no current file, the shared file is selected with the flag set
                            // to true, unlike the other two paths.
                            cacheService.selectCache(legacyCacheFile, true);
                        }
                    }
                } else
                {
                    cacheService.selectCache(legacyCacheFile, false);
                }
            }

            if (cacheFile.length() > 0)
            {
                // The merge runs only when the per-activity file exists and is not already
                // current; MERGE_AND_DELETE asks the loader to remove it after merging.
                if (!AudioCacheService.isNotFound(cacheService, cacheFile) && !cacheFile.equals(cacheService.currentFile))
                {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.dalrovik.rayvnny.extra.FILENAME", cacheFile);
                    intent.putExtra("com.dalrovik.rayvnny.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            startCacheSync();
        }

        // Android calls this only when the service dies unexpectedly, not on unbindService;
        // audioCacheService is cleared in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * When AudioService connects, the UI is refreshed, the blinker starts if it is paused on this
     * playlist, and the activity and the service settle on one playlist object. A pending autoplay
     * or resume then runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first, so the controls show the service's real state before any
            // new track starts.
            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist, with its resume and autoplay cleared.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumeIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // If the service already holds the same playlist, the activity adopts the
                    // service's object, so both share one current index and shuffle order, and the
                    // adapter is pointed at it.
                    playlist = servicePlaylist;

                    audioService.resumeIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistAdapter, this path plays whatever the service is doing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending)
                {
                    playTrack(0);

                    resumePending = false;
                }
            }

            // The icons are set after the service is known, because the mode getters can fall back
            // to the service.
            updateShuffleIcon(getShuffleModePref());
            updateRepeatIcon(getRepeatModePref());
        }

        // Only an unexpected disconnect reaches this; audioService keeps its last value until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Brings the control bar in line with the service. If the service is missing or on another
     * playlist, the bar is reset and rows redrawn. Otherwise it sets the seek range, title, times
     * and buttons, and restarts the one-second progress updates while playing.
     */
    private void updatePlayerUi()
    {
        // The seek bar is looked up again on every call, because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // The seek bar is enabled only when the service holds this playlist, so user seeks always
        // go to the track shown.
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            int duration;
            int position;

            // The seek bar counts in the same units as the service's duration, so progress values
            // pass straight to seekTo.
            seekBar.setMax(audioService.getDuration());

            // The title is refreshed only when the view was dropped or shows nothing useful, so an
            // error text is not overwritten on every update.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getTitle());
            }

            // A position of -1 means unknown and is shown as 0:00.
            position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else
            {
                position = 0;
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            } else
            {
                setTotalTimeText("0:00");
            }

            // Only a playing service needs ticking; a paused one keeps the last position shown.
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying)
            {
                seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
            }
        } else
        {
            seekBar.setProgress(0);
        }

        // A new listener is set on each update. User drags seek only while the service holds this
        // playlist, but the time text follows the drag in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Shows pause while playing and play otherwise, so exactly one of the two is visible. Playing
     * counts only when the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isCurrentPlaylistPlaying())
        {
            isPlaying = true;
        } else
        {
            isPlaying = false;
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the position once per second and posts itself again while playing, so the loop
     * ends by itself on pause or stop. It also stops when onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int position;
            boolean isPlaying;

            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            // At -1, progress is set to -1 and the text shows 0:00.
            position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            isPlaying = audioService.isPlaying();
            if (isPlaying)
            {
                seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * The scheduled flag stops a second post while a blink is pending. The blinker's own handler
     * and delay are used.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            if (!titleBlinker.scheduled)
            {
                titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.delay);
                titleBlinker.scheduled = true;
            }
        }
    }

    /**
     * Removes any pending blink and leaves the time visible. If the view was never looked up, it
     * returns before removing callbacks.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker == null)
        {
            return;
        }

        if (currentTimeView == null)
        {
            return;
        }

        titleBlinker.handler.removeCallbacks(titleBlinker.runnable);
        titleBlinker.scheduled = false;
        // Forced visible, so stopping during a hidden phase does not leave the time blank.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Records the text before touching the view, so statusText stays correct even when the view is
     * missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the write-settings screen from requestWriteSettingsPermission. If the user now
     * allows it, the flow continues to the storage step with the stored choice; if not, the choice
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both stored values must still be set; a cancel in between leaves nothing to
                // resume.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    setAsWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound slots used as request codes by setAsWithPermission. A grant
     * starts the set, a denial does nothing, and any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending choice is cleared after every result, including the codes handled by the
        // base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the list position and state on every pause, since the activity may not come back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * When coming back from stopped with an expandable playlist, ads are refreshed and the
     * manager's last status decides the next step. EXPANDED leads to another expansion; SAVED
     * reloads the JSON with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio539352_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedBundle)
    {
        super.onRestoreInstanceState(savedBundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds both services and registers the three local receivers, each guarded by its own flag or
     * null check. Then it resets the controls until the connection callback fills them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            Intent podcastIntent;

            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            // The START action and player type 0 go in the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            podcastIntent = new Intent("com.dalrovik.rayvnny.audio.action.START", null, this, AudioService.class);
            podcastIntent.putExtra("com.dalrovik.rayvnny.extra.PLAYER_TYPE", 0);
            bindService(podcastIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.dalrovik.rayvnny.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalrovik.rayvnny.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalrovik.rayvnny.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalrovik.rayvnny.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalrovik.rayvnny.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to each filter, so broadcasts sent with that category also
            // match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.dalrovik.rayvnny.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalrovik.rayvnny.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // At this point the services are usually not connected yet, so this shows the idle state.
        updatePlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist if the manager is not already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops the view references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio539352_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The sync reads the activity's fields from a background thread, so it is cancelled before
        // those fields are cleared.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onServiceDisconnected is not called for unbindService, so the cache reference is cleared
        // here by hand.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar also ends the progress loop, because progressRunnable returns when it is
        // null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any info lookup and drops the service reference before the base class finishes.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
     * onPrepareDialog runs on every showDialog. Id 2 is the info panel and id 3 the progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // The panel view is kept in trackInfoView so populateTrackInfoPanel and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and back both clear showingTrackInfo, so a dismissed panel is not shown again
                // after recreation.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                ProgressDialog progress;

                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and clears pendingTask, so a
                // late result is dropped. The dialog is removed so the next request builds a new
                // one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Starts the lookup each time dialog 3 is shown. A live stream is fetched from its URL unless
     * it is known to be empty, a local asset is read from the app's assets, and anything else is
     * fetched from its URL. Id 2 refills the panel.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3:
            {
                final AudioItem audioItem = pendingTrackItem;
                TrackInfoListener trackInfoListener;

                // With no item, as when state was restored after the lookup had ended, the
                // progress dialog is removed in a posted runnable, because it cannot be removed
                // while it is being prepared.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }

                    return;
                }

                // Live streams have their own path and always return from this block.
                if (audioItem.stream.isLive())
                {
                    if (isNewBadHtml(audioItem.url))
                    {
                        UrlTrackInfoTask task;

                        // pendingTrackItem is set again so onSaveInstanceState keeps it while the
                        // fetch runs.
                        pendingTrackItem = audioItem;

                        trackInfoListener = new TrackInfoListener()
                        {
                            @Override
                            public void onPostExecute(TrackInfo trackInfo)
                            {
                                // A null pendingTask means the dialog was cancelled or another
                                // result already came in, so this one is ignored.
                                if (pendingTask == null)
                                {
                                    return;
                                }

                                // An empty result marks the URL, so the next info request shows
                                // the empty panel without fetching.
                                if (trackInfo == TrackInfo.empty())
                                {
                                    lastBadHtml = audioItem.url;
                                }

                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        task = new UrlTrackInfoTask(trackInfoListener);
                        pendingTask = task;

                        task.execute(audioItem.url);
                    } else
                    {
                        // A known-bad URL gets the empty panel at once.
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }

                    return;
                }

                // This listener serves both the asset and the remote lookup.
                pendingTrackItem = audioItem;

                trackInfoListener = new TrackInfoListener()
                {
                    @Override
                    public void onPostExecute(TrackInfo trackInfo)
                    {
                        if (pendingTask == null)
                        {
                            return;
                        }

                        showTrackInfo(audioItem, trackInfo);
                    }
                };

                // Local assets are read through a file descriptor from AssetManager.openFd, with
                // the path taken relative to the playlist folder when there is one.
                if (audioItem.isLocalAsset())
                {
                    AssetInfoTask assetTask;
                    String assetPath;
                    String folder;

                    assetTask = new AssetInfoTask(trackInfoListener);
                    pendingTask = assetTask;

                    try
                    {
                        // For example, folder "music" and URL "a.mp3" give "music/a.mp3"; an empty
                        // or null folder leaves the URL as it is.
                        assetPath = audioItem.url;
                        // A restored lookup can run before the playlist is back, with no folder.
                        folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            assetPath = folder + "/" + assetPath;
                        }

                        assetTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException e)
                    {
                        e.printStackTrace();

                        // A missing asset clears the pending state and posts an empty panel, so
                        // the progress dialog still closes.
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, TrackInfo.empty());
                                }
                            });
                        }
                    }

                    return;
                }

                // Anything that is neither live nor a local asset is looked up by URL.
                RemoteInfoTask remoteTask;

                remoteTask = new RemoteInfoTask(trackInfoListener);
                pendingTask = remoteTask;
                remoteTask.execute(audioItem.url);
            }
            break;

            // The panel is refilled on every show, including after recreation with restored
            // fields.
            case 2:
            {
                populateTrackInfoPanel();
            }
            break;
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields, showing only the non-empty ones.
     */
    void populateTrackInfoPanel()
    {
        // Does nothing unless the panel is meant to be showing and its view exists.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView textView;
            boolean found;

            found = false;

            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty title shows the track_has_no_title text instead of a blank line.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                {
                    textView.setText(getString(R.string.track_has_no_title));
                } else
                {
                    textView.setText(trackInfoTitle);
                }
            }

            textView = trackInfoView.findViewById(R.id.artist_text);
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            // Each section's heading, divider and text are shown together when the field has text,
            // and hidden together when it does not.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = trackInfoView.findViewById(R.id.album_text);
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = trackInfoView.findViewById(R.id.year_text);
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = trackInfoView.findViewById(R.id.description_text);
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Only the description sets found, so the saved scroll is restored only when
                    // there is a description.
                    found = true;
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            if (found)
            {
                final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null)
                {
                    // The scroll is posted so it runs after layout; scrolling before that would
                    // have no effect.
                    sv.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sv.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the statistics a live stream's address gave for the item.
     */
    void showUrlTrackInfo(AudioItem audioItem, UrlTrackInfo urlTrackInfo)
    {
        // A null result becomes the shared empty TrackInfo, so setTrackInfoFields takes its
        // title-only branch.
        showTrackInfo(audioItem, urlTrackInfo != null ? urlTrackInfo : TrackInfo.empty());
    }

    /**
     * While the info dialog is prepared, now-playing changes of the playback service refill it.
     */
    void startMetadataReceiver()
    {
        // Guarded by null, so repeated calls register only one receiver; stopMetadataReceiver is
        // the matching call.
        if (metadataReceiver == null)
        {
            metadataReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    populateTrackInfoPanel();
                }
            };
            // Listens only for NOW_PLAYING_TEXT_CHANGED on the local broadcast manager.
            localBroadcastManager.registerReceiver(metadataReceiver, new IntentFilter("com.dalrovik.rayvnny.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    /**
     * Safe to call when nothing is registered; it nulls the field so a later start registers
     * again.
     */
    void stopMetadataReceiver()
    {
        if (metadataReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(metadataReceiver);
            metadataReceiver = null;
        }
    }

    /**
     * Marks that a configuration change is keeping state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A window color of -1 leaves the control bar background alone. The swatch is passed on, where
     * -1 means the colors come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int swatchColor)
    {
        if (windowColor != -1)
        {
            LinearLayout layout;

            toolbarColor = windowColor;

            layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(swatchColor);
    }

    /**
     * Chooses the primary color from the swatch, or from the toolbar theme when swatchColor is -1.
     * If the theme attribute does not resolve, the earlier primary stays. The secondary color is
     * the theme's contrast color for that primary, or the primary itself. Playback controls and
     * times use the primary; the shuffle and repeat icons use the secondary.
     */
    private void applyColorTheme(int swatchColor)
    {
        int themeResId;

        if (swatchColor == -1)
        {
            themeResId = ThemeAttributes.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                swatchColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, themeResId));
                primaryColor = swatchColor;
            }
        } else
        {
            primaryColor = swatchColor;
        }

        // The secondary starts equal to the primary and is replaced only when the theme resolves.
        secondaryColor = primaryColor;

        themeResId = ThemeAttributes.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeAttributes.getContrastColor(ThemeAttributes.getThemeStyle(this, themeResId), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode icons are tinted with the secondary here; updateShuffleIcon and
        // updateRepeatIcon switch them to the primary when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Ticks the submenu entries for the stored shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem menuItem;
        Playlist.RepeatMode repeatMode;
        int itemId;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Anything other than SEQUENTIAL counts as shuffle on.
                itemId = getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = getRepeatModePref();
                // OFF and any unknown value map to repeat off.
                switch (repeatMode)
                {
                    case OFF:
                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                    }
                    break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index. Pause and stop go straight to the service. Prev and next go to the service when it
     * holds this playlist, and otherwise only move the local selection. The mode buttons toggle or
     * cycle with a toast.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;
        int id;

        if (view == null)
        {
            return;
        }

        id = view.getId();
        if (id == R.id.play)
        {
            if (audioService == null)
            {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.resumeIndex = 0;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Index 0 is used only when there is no playlist; otherwise the playlist's current
            // index is sent.
            int index = 0;

            if (playlist != null)
            {
                index = playlist.getCurrentIndex();
            }

            intent.putExtra("com.dalrovik.rayvnny.extra.TRACK_INDEX", index);
            intent.putExtra("com.dalrovik.rayvnny.extra.PLAYER_TYPE", 0);

            startService(intent);
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev)
        {
            // When the service is on this playlist, the service moves and its broadcasts update
            // the UI.
            if (isCurrentPlaylistPlaying())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            {
                // Otherwise only the highlighted row changes, and no playback starts.
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE from the stored value, not the icon.
            if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode;

            mode = getRepeatModePref();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Reuses one Toast, so quick taps replace its text instead of queueing several toasts. Empty
     * messages are skipped.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * OK and cancel both reach buttonListener, which tells them apart by button; the back key
     * reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener);

        // Cancel button shares the same click listener.
        builder.setNegativeButton(android.R.string.cancel, buttonListener);

        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the control bar from AudioService broadcasts, and ignores every broadcast unless the
     * service holds this playlist. State changes set the buttons, the blinking and the title;
     * position, now-playing text and error broadcasts update the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.dalrovik.rayvnny.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText;
                AudioService.PlaybackState state;

                stateText = intent.getStringExtra("com.dalrovik.rayvnny.extra.STATE");

                // The state arrives as an enum name; valueOf throws on a null or unknown name.
                state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Preparing shows the new title and the pause button at once, with the time
                    // reset to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Playing refreshes everything, which also restarts the one-second progress
                    // loop.
                    case Playing:
                    {
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                    }
                    break;

                    // Paused keeps the position and starts the blinking time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startTitleBlink();
                    }
                    break;

                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // After a stop, the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                    break;
                }

                // Rows are redrawn after every state change so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalrovik.rayvnny.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;

                // Moves the seek bar to the position from the broadcast; nothing happens before
                // the seek bar is known.
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.dalrovik.rayvnny.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalrovik.rayvnny.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;

                text = intent.getStringExtra("com.dalrovik.rayvnny.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a title is showing,
                // new text is replaced with an empty string, so a stopped player does not show a
                // stale now-playing line.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.dalrovik.rayvnny.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.dalrovik.rayvnny.broadcast.ERROR".equals(action))
            {
                String text;

                text = intent.getStringExtra("com.dalrovik.rayvnny.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Takes the results from the playlist manager. LOADED and EXPANDED both take the manager's
     * playlist, apply the stored modes, sync it into the service and refresh the list. NOT_LOADED
     * falls back to an expansion. An expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            action = intent.getAction();
            if ("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlaying;

                // Worked out before the swap, with the old playlist: true when the service has no
                // playlist or holds the same one.
                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatModePref();
                shuffleMode = getShuffleModePref();

                // The new playlist is read from the manager's static slot, not from the intent.
                newPlaylist = Audio539352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track in the new list,
                    // before the adapter sees it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    // The loaded playlist, now with the stored modes, is written back to the file.
                    savePlaylist();

                    // When the service was on this playlist, or had none, it is given the new
                    // object outright.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying;

                // Same steps as LOADED, except that the manager saves the file itself.
                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatModePref();
                shuffleMode = getShuffleModePref();

                newPlaylist = Audio539352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                hideRefreshProgress();
            } else if ("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.dalrovik.rayvnny.Audio539352.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local variable shadows the statusText field, so the title text is left
                // unchanged.
                String statusText;

                statusText = intent.getStringExtra("com.dalrovik.rayvnny.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status;

                    // The status is an enum name; loading and saving errors are ignored here.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                        }
                        break;

                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        }
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if ("com.dalrovik.rayvnny.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.dalrovik.rayvnny.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-URL states in line with the files on
     * storage and with what the service is playing. It returns whether any state changed, so
     * onPostExecute redraws the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Set by startCacheSync before execute; the background pass reads the activity's fields
         * through it.
         */
        Audio539352 host;

        @Override
        protected Object doInBackground(Object... params)
        {
            AudioItem audioItem;
            String itemUrl;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            int i;
            int count;
            String storageState;
            boolean isExternAvailable;
            boolean isItemExtern;
            boolean isNetworkAllowed;
            boolean samePlaylist;
            boolean isSamePlayingItem;
            AudioItem playingItem;
            boolean changed;

            changed = false;

            // The check is repeated because the fields can change between scheduling and running.
            if (host.playlist == null || host.audioCacheService == null)
            {
                return new Boolean(changed);
            }

            storageState = Environment.getExternalStorageState();
            // A read-only mount still allows checking whether a file exists, so it counts as
            // available here.
            isExternAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            // Read once per pass; it decides whether queued downloads are sent to the queue again.
            isNetworkAllowed = NetworkUtil.isDownloadAllowed();

            if (host.audioService != null)
            {
                // The service's current item counts only when it holds this same playlist;
                // otherwise an empty item is used in its place.
                samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                if (samePlaylist)
                {
                    playingItem = host.audioService.getCurrentItem();
                } else
                {
                    playingItem = AudioItem.empty();
                }

                // The playlist size is read once; cancellation is checked before each item.
                count = host.playlist.size();
                changed = false;
                for (i = 0; i < count; ++i)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    audioItem = host.playlist.getItem(i);
                    if (audioItem == null)
                    {
                        continue;
                    }

                    itemUrl = audioItem.url;

                    // URLs are normalized and compared without case, so two spellings of the same
                    // address match.
                    isSamePlayingItem = playingItem != null && audioItem.url != null && playingItem.url != null && AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(playingItem.url));

                    // Only URLs the cache already tracks are checked against files.
                    if (host.audioCacheService.isTracked(itemUrl))
                    {
                        cacheItem = host.audioCacheService.getCacheItem(itemUrl);

                        // A pinned entry whose file is gone loses its cached mark; one that still
                        // exists is left as it is.
                        if (cacheItem.pinned)
                        {
                            isItemExtern = isExternAvailable && host.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(host.audioCacheService.getCachedPath(itemUrl)).exists();
                            if (!isItemExtern)
                            {
                                host.audioCacheService.setCached(itemUrl, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A DOWNLOADED entry is confirmed as cached when its file exists, and
                            // reset to NONE when it does not; either way the pass reports a
                            // change.
                            isItemExtern = isExternAvailable && host.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(host.audioCacheService.getCachedPath(itemUrl)).exists();
                            if (isItemExtern)
                            {
                                host.audioCacheService.setCached(itemUrl, true);
                            } else
                            {
                                host.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        state = cacheItem.state;
                        // Queued entries are queued again when the network allows downloads, but
                        // only for downloadable, non-live items.
                        if (isNetworkAllowed && state == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive())
                            {
                                host.audioCacheService.queueDownload(audioItem.url);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSamePlayingItem))
                        {
                            // A PLAYING or STREAMING entry that is not the service's current item
                            // becomes STOPPED. For example, after switching tracks, the old row
                            // stops showing as playing.
                            host.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The item the service currently holds gets its live state written every pass.
                    // That is why the changed flag is set even when the state did not change.
                    if (samePlaylist && isSamePlayingItem)
                    {
                        if (host.audioService.isPlaying())
                        {
                            if (host.audioService.isStreaming())
                            {
                                host.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                            } else
                            {
                                host.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        } else if (host.audioService.isPaused())
                        {
                            // A paused service marks its item PAUSED; a stopped one leaves the
                            // earlier state.
                            host.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else
            {
                // With no bound service, only the file checks run; playing states are left as they
                // are.
                count = host.playlist.size();
                changed = false;
                for (i = 0; i < count; ++i)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    audioItem = host.playlist.getItem(i);
                    if (audioItem == null)
                    {
                        continue;
                    }

                    itemUrl = audioItem.url;

                    if (host.audioCacheService.isTracked(itemUrl))
                    {
                        cacheItem = host.audioCacheService.getCacheItem(itemUrl);

                        if (cacheItem.pinned)
                        {
                            isItemExtern = isExternAvailable && host.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(host.audioCacheService.getCachedPath(itemUrl)).exists();
                            if (!isItemExtern)
                            {
                                host.audioCacheService.setCached(itemUrl, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            isItemExtern = isExternAvailable && host.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(host.audioCacheService.getCachedPath(itemUrl)).exists();
                            if (isItemExtern)
                            {
                                host.audioCacheService.setCached(itemUrl, true);
                            } else
                            {
                                host.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            // Boxed so it fits the AsyncTask result type.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed;
            RecyclerView.Adapter adapter;

            changed = (Boolean)result;
            // A cancelled task or an unchanged pass leaves the list alone; otherwise every row is
            // redrawn to show the new cache states.
            if (!isCancelled() && changed)
            {
                if (host.recyclerView != null)
                {
                    adapter = host.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
