/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Every status step is stored both in a field and in a private
 * SharedPreferences file, which the static query helpers read back. The playlist in use lives in a
 * static field: a successful load or expansion replaces it, and both expand and save read from it.
 * A load or setCurrentPlaylist call must therefore come before those two actions. Cancel intents
 * are handled in onStartCommand on the main thread, where they flip the volatile flags and states
 * that the running load or expansion checks; onHandleIntent does nothing for them.
 */
package com.syratix.adiya.one;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.syratix.adiya.one.Audio271761.PlaylistManager.";
	private static final String PREFS_PLAYLIST_MANAGER = "com.syratix.adiya.one.Audio271761.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.syratix.adiya.one.Audio271761.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.syratix.adiya.one.Audio271761.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.syratix.adiya.one.Audio271761.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.syratix.adiya.one.Audio271761.PlaylistManager.action.CANCEL";

	private static final String ACTION_NOTIFY_PLAYLIST_LOADED = "com.syratix.adiya.one.Audio271761.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOTIFY_PLAYLIST_NOT_LOADED = "com.syratix.adiya.one.Audio271761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_NOTIFY_PLAYLIST_EXPANDED = "com.syratix.adiya.one.Audio271761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_NOTIFY_PLAYLIST_SAVED = "com.syratix.adiya.one.Audio271761.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_NOTIFY_ERROR = "com.syratix.adiya.one.Audio271761.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.syratix.adiya.one.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syratix.adiya.one.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.syratix.adiya.one.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.syratix.adiya.one.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.syratix.adiya.one.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syratix.adiya.one.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syratix.adiya.one.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syratix.adiya.one.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syratix.adiya.one.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set only by a cancel intent and never reset, so every later intent handled by this instance
	 * sees it as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and by the static accessors, and it outlives any
	 * single run of the service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Shared by loading and saving: savePlaylist replaces it with a writing Serializer, which is
	 * why onDestroy also checks whether the status is SAVING.
	 */
	private volatile Playlist.Serializer loader;
	private volatile Playlist.Builder expander;
	private LocalBroadcastManager broadcastManager;

	public Audio271761_PlaylistManager()
	{
		super("Audio271761_PlaylistManager");
	}

	static final Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio271761_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist; the 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Reads the same preferences file that setStatus writes, and returns UNKNOWN when no status
	 * has ever been stored.
	 */
	static final PlaylistManagerStatus getStatus(final ContextWrapper context)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);

		if (playlistManagerPrefs != null)
			if (playlistManagerPrefs.contains(PREF_STATUS))
				status = PlaylistManagerStatus.valueOf(playlistManagerPrefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));

		return status;
	}

	public static final String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Lets callers supply the playlist that expand and save act on without going through a load.
	 */
	static final void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Audio271761_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any intent is handled, so every broadcast helper can rely on this
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If we are not saving the playlist and the loading task is still loading, set the state to cancelled so that the task can cancel accordingly.
		if ((this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) && ((this.loader.loadState == Playlist.Serializer.State.PENDING) || (this.loader.loadState == Playlist.Serializer.State.RUNNING)))
			this.loader.loadState = Playlist.Serializer.State.CANCELLED;

		// Even if we are saving the playlist but the expanding task is still running, cancel it.
		if ((this.expander != null) && ((this.expander.state == Playlist.Builder.State.PENDING) || (this.expander.state == Playlist.Builder.State.RUNNING)))
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// which is one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if ((filename == null) || "".equals(filename))
				{
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after loading returns, from three sources; an
					// expander left over from an earlier expand intent on this instance also
					// counts.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra carries whatever loadPlaylist left behind, such as
						// STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed
						// without an exception.
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_NOTIFY_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						this.sendPlaylistLoadedIntent(playlist, filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistManagerStatus.EXPANDING);
				final Playlist oldPlaylist = Audio271761_PlaylistManager.currentPlaylist;

				if (oldPlaylist == null) // The original playlist needs to be there so that we can expand on it.
				{
					this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					// All four ids must be supplied, because 0 is never a valid resource id and
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag plus a filename other than the empty string; a null filename
					// still passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;

					if (this.cancelled)
					{
						this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						final Resources resources = this.getResources();

						if (resources != null)
						{
							// The new playlist keeps the old id and title, and the four attributes
							// below are copied from the old playlist before the resource tracks
							// are added and the playlist is built.
							this.expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.title);

							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								this.expander.colorLab = oldPlaylist.colorLab;
								this.expander.playlistType = oldPlaylist.playlistType;
								this.expander.tabOrder = oldPlaylist.tabOrder;
								this.expander.trackType = oldPlaylist.trackType;
								newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check whether expanding was cancelled, even if something was already returned.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
					}
					else if (newPlaylist != null)
					{
						// The order here is status first, then AudioService, then the broadcast,
						// which also replaces currentPlaylist, then the optional save of the new
						// playlist.
						this.setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						this.sendPlaylistExpandedIntent(newPlaylist);

						if (saveAfterExpanding)
							this.savePlaylist(newPlaylist, filename);
					}
					else
					{
						this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistManagerStatus.SAVING);
				// Saves whatever the static field holds; if it is null, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				final Playlist playlist = Audio271761_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Handled here because IntentService runs queued intents one at a time, so a cancel
			// reaching onHandleIntent would only run after the current work had finished.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (this.loader != null)
					this.loader.loadState = Playlist.Serializer.State.CANCELLED;

				if (this.expander != null)
					this.expander.cancel();

				// stopSelf with no start id stops the service even while intents are still queued,
				// and onDestroy then repeats the cancellation of any running loader or expander.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private final Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		// A fresh Serializer is made for each load and stored in the field so that onStartCommand
		// and onDestroy can cancel it.
		this.loader = new Playlist.Serializer();
		Playlist playlist = null;

		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured against the moment the load
				// started.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if ((!this.loader.isCancelled()) && (this.loader.loadState != Playlist.Serializer.State.FAILED))
				{
					final long ageMilliSecs = now - this.loader.loadedAtMillis;

					// A max age of zero or less disables the check, and a negative age also counts
					// as stale: with the one-day limit, a playlist loaded 90,000,000 ms earlier is
					// STALE and null is returned.
					if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs)))
					{
						this.setStatus(PlaylistManagerStatus.STALE);

						return null;
					}

					// FRESH is set only once a playlist exists; currentPlaylist is replaced later,
					// in sendPlaylistLoadedIntent.
					playlist = new Playlist(this.loader, this);

					if (playlist != null)
					{
						this.setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException fileNotFoundException)
			{
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass.
				this.setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (final IOException ioException)
			{
				ioException.printStackTrace();
				this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private final void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistManagerStatus.SAVING);
			// The writing Serializer tracks RUNNING, DONE and FAILED in loadState while status is
			// SAVING, and onDestroy skips the loader in that state.
			this.loader = new Playlist.Serializer(playlist);

			if (this.loader != null)
				try
				{
					this.loader.loadState = Playlist.Serializer.State.RUNNING;
					DataOutputStream dataOutputStream = null;

					try
					{
						// Under MODE_PRIVATE, openFileOutput writes to the app's private files
						// directory and replaces any existing contents.
						dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
						this.loader.write(dataOutputStream);
						this.loader.loadState = Playlist.Serializer.State.DONE;
					}
					catch (final IOException writingIoException)
					{
						this.loader.loadState = Playlist.Serializer.State.FAILED;

						// Rethrown so the outer catch sets ERROR_SAVING and broadcasts. The
						// finally block still flushes and closes, closing even when the flush
						// fails; an exception from either is reported the same way even after
						// the state is DONE.
						throw writingIoException;
					}
					finally
					{
						if (dataOutputStream != null)
						{
							try
							{
								dataOutputStream.flush();
							}
							finally
							{
								dataOutputStream.close();
							}
						}
					}

					// Reached only when the write, the flush and the close all succeeded.
					this.setStatus(PlaylistManagerStatus.SAVED);
					this.sendPlaylistSavedIntent(filename);
				}
				catch (final IOException ioException)
				{
					ioException.printStackTrace();
					this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
		}
	}

	private final void sendPlaylistLoadedIntent(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_NOTIFY_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist changes only when a loaded broadcast is about to be sent.
			Audio271761_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private final void sendPlaylistExpandedIntent(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_NOTIFY_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio271761_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private final void sendPlaylistSavedIntent(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_NOTIFY_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private final void setStatus(final PlaylistManagerStatus status)
	{
		this.status = status;
		final SharedPreferences playlistManagerPrefs = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);

		if (playlistManagerPrefs != null)
		{
			final SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();

			if (playlistManagerPrefsEditor != null)
			{
				playlistManagerPrefsEditor.putString(PREF_STATUS, status.name());
				playlistManagerPrefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS always carries the status set just before; the filename and playlist id are
	 * added only when they are non-null.
	 */
	private final void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_NOTIFY_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Reads the stored status rather than the field, so it works from any context, and it reports
	 * the last written value even after the service has stopped.
	 */
	static final boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistManagerStatus status = getStatus(context);

		return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
	}

	static final boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistManagerStatus status = getStatus(context);

		return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
	}

	static final boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistManagerStatus status = getStatus(context);

		return (status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Returns the playlist last set by a load, an expansion or setCurrentPlaylist, or null if none
	 * has been set.
	 */
	static final Playlist getCurrentPlaylist()
	{
		return Audio271761_PlaylistManager.currentPlaylist;
	}
}
