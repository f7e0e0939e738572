/*
 * Shows the current playlist's tracks in a list under a header image. A tap loads the tapped
 * track's metadata, and a long press asks the cache service to download the track.
 * playlistReceiver redraws the list when the playlist manager reports a playlist loaded or
 * expanded. When no saved playlist exists, it asks for one to be expanded from resource arrays.
 * The bound AudioCacheService supplies local paths for cached tracks. The metadata callbacks write
 * their results into the track fields and build infoText, then swap progress dialog 3 for info
 * dialog 2, or show a toast on error.
 */
package com.syratix.adiya.one;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/**
 * The audio screen: header art above the current playlist's tracks. A tap shows a track's info, a
 * long press caches the track.
 */
public class Audio271761 extends Activity
{
	/**
	 * Used both as the playlist file name and as the id of the bare playlist that expandPlaylist
	 * builds.
	 */
	static final String PLAYLIST_FILENAME = "audio_271761_playlist";
	static final String CACHE_FILENAME = "audio_271761_cache";
	/**
	 * Action strings are this prefix plus a suffix, such as PLAYLIST_MANAGER +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	private static final String PLAYLIST_MANAGER = "com.syratix.adiya.one.Audio271761.PlaylistManager.";
	private static final String EXTRA = "com.syratix.adiya.one.PlaylistManager.extra.";

	// Set by the track-info callbacks
	String itemId;
	String trackArtist;
	String trackTitle;
	String trackAlbum;
	String trackExtra;
	String itemDescription;
	/**
	 * onCreateDialog builds dialog 2 only once this is true; TrackInfoDisplay sets it after it has
	 * filled every track field.
	 */
	boolean infoReady;
	/**
	 * Written by MetadataCallback.onTrackError. A non-null value when a load ends without metadata
	 * turns the result into a toast.
	 */
	String errorMessage;

	/**
	 * Written by buildInfoText and read by onCreateDialog when it builds dialog 2.
	 */
	private String infoText = "";
	private TrackMetadataLoader metadataLoader;
	/**
	 * Null until the service connects and again after it disconnects, so every use must check for
	 * null first.
	 */
	private AudioCacheService audioCache;
	private RecyclerView trackList;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Only PLAYLIST_NOT_LOADED means there is nothing to show. LOADED and EXPANDED both
			// redraw from the manager's current playlist, and a null playlist shows an empty list.
			if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				Audio271761.this.expandPlaylist();
			else
				Audio271761.this.showPlaylist(Audio271761_PlaylistManager.getCurrentPlaylist());
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The cast holds only if AudioCacheService returns a LocalBinder that wraps itself.
			Audio271761.this.audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
			Audio271761.this.audioCache.setCurrentFile(CACHE_FILENAME, false);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			Audio271761.this.audioCache = null;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_271761);
		Glide.with(this).load(R.drawable.audio_271761_header).into((AspectRatioImageView) this.findViewById(R.id.audio_271761_header));
		this.trackList = this.findViewById(R.id.audio_271761_tracks);
		this.trackList.setLayoutManager(new LinearLayoutManager(this));

		// The receiver is registered before the load service is started below, so the load's
		// result broadcast cannot arrive unheard. CATEGORY_DEFAULT is added so that broadcasts
		// carrying it still match.
		final IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
		// Binding is asynchronous: audioCache stays null until onServiceConnected runs, even after
		// onCreate returns.
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		final Playlist playlist = Audio271761_PlaylistManager.getCurrentPlaylist();

		// A playlist the manager already holds is shown at once. Otherwise a load starts, and the
		// receiver later shows the result or calls expandPlaylist.
		if (playlist != null)
			this.showPlaylist(playlist);
		else
			this.startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		// The receiver and the binding made in onCreate are undone here.
		this.unbindService(this.cacheConnection);
		super.onDestroy();
	}

	/**
	 * No saved playlist: expand a bare one from the app's arrays, and save it.
	 */
	private void expandPlaylist()
	{
		// The manager's current playlist becomes a trackless one, titled with the app name, before
		// the expand request is sent.
		Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(PLAYLIST_FILENAME, this.getString(R.string.app_name)).build());
		this.startService(new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, this, Audio271761_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.audio_271761_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_271761_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_271761_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_271761_track_types)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist(final Playlist playlist)
	{
		// A null playlist becomes an empty list, so the adapter never sizes a null list.
		this.trackList.setAdapter(new TrackAdapter((playlist == null) ? Collections.<AudioItem>emptyList() : playlist.tracks));
	}

	private void showTrackInfo(final AudioItem item)
	{
		// The progress dialog appears before the load starts. errorMessage is cleared so that an
		// error from an earlier track cannot turn this result into a toast.
		this.showDialog(3);
		this.errorMessage = null;
		// A cached track is read from its file.
		final String source = ((this.audioCache != null) && this.audioCache.isCached(item.file)) ? this.audioCache.getItemPath(item.file) : item.file;
		// The callback holds the activity and the tapped item, so the result is applied to the
		// item that started this load.
		this.metadataLoader = new TrackMetadataLoader(new MetadataCallback(this, item));
		this.metadataLoader.execute(source);
	}

	private boolean cacheTrack(final AudioItem item)
	{
		this.startService(new Intent("com.syratix.adiya.one.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
				.putExtra("com.syratix.adiya.one.extra.FROM_URI", item.file));
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Dialog 3 is the progress dialog that showTrackInfo opens.
		if (id == 3)
		{
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.loading_track_info));
			return progress;
		}

		// Before the first info result, dialog 2 is not built and the call falls through to super.
		if ((id == 2) && this.infoReady)
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(this.infoText).setPositiveButton(android.R.string.ok, null).create();

		return super.onCreateDialog(id);
	}

	/**
	 * A finished metadata load goes on here, on the main thread.
	 */
	static void onMetadataLoaded(final Audio271761 audio, final AudioItem item, final TrackMetadata metaData)
	{
		// Metadata wins. With no metadata, a stored error gives a toast; otherwise the item's
		// description is shown alone.
		if (metaData != null)
			new TrackInfoDisplay(audio, item).onTrackInfo(TrackInfo.from(metaData));
		else if (audio.errorMessage != null)
			new ErrorToast(audio).run();
		else
			new DescriptionOnlyDisplay(audio, item).run();
	}

	static void removeInfoDialog(final Audio271761 audio)
	{
		// Removing dialog 2 makes the next showDialog(2) build it again through onCreateDialog
		// with the current infoText, instead of reusing the old dialog.
		audio.removeDialog(2);
	}

	static void clearMetadataLoader(final Audio271761 audio)
	{
		audio.metadataLoader = null;
	}

	/**
	 * Build the info dialog's text from the track fields, a line for each one that is set.
	 */
	static void buildInfoText(final Audio271761 audio)
	{
		final StringBuilder text = new StringBuilder();
		appendLine(text, audio, R.string.track_info_title, audio.trackTitle);
		appendLine(text, audio, R.string.track_info_artist, audio.trackArtist);
		appendLine(text, audio, R.string.track_info_album, audio.trackAlbum);
		// The extra and the description are added as they stand, with no label.
		appendLine(text, audio, 0, audio.trackExtra);
		appendLine(text, audio, 0, audio.itemDescription);
		// trim drops the final newline. For example, with only the title and description set, the
		// text is the formatted title line, a newline, and then the description.
		audio.infoText = text.toString().trim();
	}

	private static void appendLine(final StringBuilder text, final Audio271761 audio, final int labelResId, final String value)
	{
		// Null and empty values add no line.
		if ((value != null) && (value.length() > 0))
			text.append((labelResId == 0) ? value : audio.getString(labelResId, value)).append('\n');
	}

	/**
	 * Receives TrackMetadataLoader's results for one item and passes them on to the activity.
	 */
	static final class MetadataCallback implements TrackMetadataLoader.ResultCallback
	{
		final Audio271761 audio;
		final AudioItem item;

		MetadataCallback(final Audio271761 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(final TrackMetadata metaData)
		{
			Audio271761.onMetadataLoaded(this.audio, this.item, metaData);
		}

		@Override
		public final void onTrackError(final String message, final int code)
		{
			switch (code)
			{
				// Only these two codes store the message in errorMessage. Every other code is dropped.
				case TrackMetadataLoader.ERROR_READING_TAGS:
				case TrackMetadataLoader.ERROR_UNREADABLE_SOURCE:
					this.audio.errorMessage = message;
					break;
			}
		}
	}

	/**
	 * Copies a load's result into the activity's track fields and replaces the progress dialog
	 * with the info dialog.
	 */
	static final class TrackInfoDisplay implements TrackInfoCallback
	{
		final Audio271761 audio;
		final AudioItem item;

		TrackInfoDisplay(final Audio271761 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			// Closes the progress dialog and drops the finished loader.
			this.audio.removeDialog(3);
			Audio271761.clearMetadataLoader(this.audio);
			this.audio.itemId = this.item.id;

			// A null result clears artist, title and album to empty strings, so values from the
			// previous item never carry over.
			if (trackInfo != null)
			{
				this.audio.trackArtist = trackInfo.artist;
				this.audio.trackTitle = trackInfo.title;
				this.audio.trackAlbum = trackInfo.album;
			}
			else
			{
				this.audio.trackArtist = "";
				this.audio.trackTitle = "";
				this.audio.trackAlbum = "";
			}

			// trackExtra is always empty here, so buildInfoText adds no line for it.
			this.audio.trackExtra = "";
			this.audio.itemDescription = this.item.description;
			Audio271761.removeInfoDialog(this.audio);

			// infoReady is set only after every track field has been assigned, and dialog 3 is removed
			// before dialog 2 is shown.
			this.audio.infoReady = true;
			Audio271761.buildInfoText(this.audio);
			this.audio.showDialog(2);
		}
	}

	/**
	 * Runs when a load ends with neither metadata nor a stored error, showing the item's
	 * description alone.
	 */
	static final class DescriptionOnlyDisplay implements Runnable
	{
		final Audio271761 audio;
		final AudioItem item;

		DescriptionOnlyDisplay(final Audio271761 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// These are the same steps as a null track info.
			new TrackInfoDisplay(this.audio, this.item).onTrackInfo(null);
		}
	}

	static final class ErrorToast implements Runnable
	{
		final Audio271761 audio;

		ErrorToast(final Audio271761 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is removed before the toast appears, so it is not left open over the failure
			// message.
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * An inner class, so that its listeners can call the activity's showTrackInfo and cacheTrack.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		private final List<AudioItem> tracks;

		TrackAdapter(final List<AudioItem> tracks)
		{
			this.tracks = tracks;
		}

		@Override
		public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_271761_track, parent, false));
		}

		@Override
		public void onBindViewHolder(final TrackHolder holder, final int position)
		{
			final AudioItem item = this.tracks.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			// Listeners are set again on every bind because a holder is reused for other positions
			// and must act on its current item.
			holder.itemView.setOnClickListener(view -> Audio271761.this.showTrackInfo(item));
			holder.itemView.setOnLongClickListener(view -> Audio271761.this.cacheTrack(item));
		}

		@Override
		public int getItemCount()
		{
			return this.tracks.size();
		}
	}

	/**
	 * Looks up the row's two text views once, when the holder is created.
	 */
	private static final class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackHolder(final View view)
		{
			super(view);
			this.title = view.findViewById(R.id.audio_271761_track_title);
			this.description = view.findViewById(R.id.audio_271761_track_description);
		}
	}
}
