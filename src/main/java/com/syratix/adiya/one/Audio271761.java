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

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/**
 * The audio screen: header art above the current playlist's tracks. A tap shows a track's info, a
 * long press caches the track. Javac names this class's anonymous classes Audio271761$1, $2, ...:
 * they must stay fewer than the callbacks' $16.
 */
public class Audio271761 extends Activity
{
	static final String PLAYLIST_FILENAME = "audio_271761_playlist";
	static final String CACHE_FILENAME = "audio_271761_cache";
	private static final String PLAYLIST_MANAGER = "com.syratix.adiya.one.Audio271761.PlaylistManager.";
	private static final String EXTRA = "com.syratix.adiya.one.PlaylistManager.extra.";

	// Set by the track-info callbacks
	String itemId;
	String trackArtist;
	String trackTitle;
	String trackAlbum;
	String trackExtra;
	String itemDescription;
	boolean infoReady;
	String errorMessage;

	private String infoText = "";
	private TrackMetadataLoader metadataLoader;
	private AudioCacheService audioCache;
	private RecyclerView trackList;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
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
		this.trackList = (RecyclerView) this.findViewById(R.id.audio_271761_tracks);
		this.trackList.setLayoutManager(new LinearLayoutManager(this));

		final IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		final Playlist playlist = Audio271761_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
			this.showPlaylist(playlist);
		else
			this.startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		this.unbindService(this.cacheConnection);
		super.onDestroy();
	}

	/**
	 * No saved playlist: expand a bare one from the app's arrays, and save it.
	 */
	private void expandPlaylist()
	{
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
		this.trackList.setAdapter(new TrackAdapter((playlist == null) ? Collections.<AudioItem>emptyList() : playlist.tracks));
	}

	private void showTrackInfo(final AudioItem item)
	{
		this.showDialog(3);
		this.errorMessage = null;
		// A cached track is read from its file.
		final String source = ((this.audioCache != null) && this.audioCache.isCached(item.file)) ? this.audioCache.getItemPath(item.file) : item.file;
		this.metadataLoader = new TrackMetadataLoader(new Audio271761$16(this, item));
		this.metadataLoader.execute(source);
	}

	private boolean cacheTrack(final AudioItem item)
	{
		this.startService(new Intent("com.syratix.adiya.one.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
				.putExtra("com.syratix.adiya.one.extra.FROM_URI", item.file));
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		if (id == 3)
		{
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.loading_track_info));
			return progress;
		}

		if ((id == 2) && this.infoReady)
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(this.infoText).setPositiveButton(android.R.string.ok, null).create();

		return super.onCreateDialog(id);
	}

	/**
	 * A finished metadata load goes on here, on the main thread.
	 */
	static void access$3300(final Audio271761 audio, final AudioItem item, final TrackMetadata metaData)
	{
		if (metaData != null)
			new Audio271761$17(audio, item).onTrackInfo(TrackInfo.from(metaData));
		else if (audio.errorMessage != null)
			new Audio271761$19(audio).run();
		else
			new Audio271761$18(audio, item).run();
	}

	static void access$5100(final Audio271761 audio)
	{
		audio.removeDialog(2);
	}

	static void access$5300(final Audio271761 audio)
	{
		audio.metadataLoader = null;
	}

	/**
	 * Build the info dialog's text from the track fields, a line for each one that is set.
	 */
	static void access$5500(final Audio271761 audio)
	{
		final StringBuilder text = new StringBuilder();
		appendLine(text, audio, R.string.track_info_title, audio.trackTitle);
		appendLine(text, audio, R.string.track_info_artist, audio.trackArtist);
		appendLine(text, audio, R.string.track_info_album, audio.trackAlbum);
		appendLine(text, audio, 0, audio.trackExtra);
		appendLine(text, audio, 0, audio.itemDescription);
		audio.infoText = text.toString().trim();
	}

	private static void appendLine(final StringBuilder text, final Audio271761 audio, final int labelResId, final String value)
	{
		if ((value != null) && (value.length() > 0))
			text.append((labelResId == 0) ? value : audio.getString(labelResId, value)).append('\n');
	}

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
			holder.itemView.setOnClickListener(view -> Audio271761.this.showTrackInfo(item));
			holder.itemView.setOnLongClickListener(view -> Audio271761.this.cacheTrack(item));
		}

		@Override
		public int getItemCount()
		{
			return this.tracks.size();
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackHolder(final View view)
		{
			super(view);
			this.title = (TextView) view.findViewById(R.id.audio_271761_track_title);
			this.description = (TextView) view.findViewById(R.id.audio_271761_track_description);
		}
	}
}
