/*
 * A Playlist cannot change once made, because the constructor copies the track list into an
 * unmodifiable one. Serializer moves a playlist to and from an app-private binary file, and
 * Builder makes one from parallel string arrays. Each has a volatile state that another thread can
 * set to cancel the work between tracks. Serializer's write order matches the order load reads.
 */
package com.syratix.adiya.one;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and title, the playlist-wide settings and its tracks.
 */
final class Playlist
{
	final String id;
	final String title;
	final int colorLab;
	final int playlistType;
	final int tabOrder;
	final String trackType;
	final List<AudioItem> tracks;

	/**
	 * Make a playlist from what a Serializer read.
	 */
	Playlist(final Serializer serializer, final Context context)
	{
		this(serializer.id, serializer.title, serializer.colorLab, serializer.playlistType, serializer.tabOrder, serializer.trackType, serializer.tracks);
	}

	private Playlist(final String id, final String title, final int colorLab, final int playlistType, final int tabOrder, final String trackType, final List<AudioItem> tracks)
	{
		this.id = id;
		this.title = title;
		this.colorLab = colorLab;
		this.playlistType = playlistType;
		this.tabOrder = tabOrder;
		this.trackType = trackType;
		// Because of the copy, later changes to a builder's or serializer's list do not reach this
		// playlist.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * Reads a playlist from an app-private file, or writes one. The load can be cancelled from
	 * another thread through loadState, and stops at the next track.
	 */
	static final class Serializer
	{
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Another thread sets this to CANCELLED. load moves it to RUNNING, then to DONE unless
		 * cancelled, or to FAILED on a read error.
		 */
		volatile State loadState = State.PENDING;
		/** When the playlist was saved. */
		long loadedAtMillis;
		private String id;
		private String title;
		private int colorLab;
		private int playlistType;
		private int tabOrder;
		private String trackType;
		private final List<AudioItem> tracks = new ArrayList<>();

		Serializer()
		{
		}

		Serializer(final Playlist playlist)
		{
			this.id = playlist.id;
			this.title = playlist.title;
			this.colorLab = playlist.colorLab;
			this.playlistType = playlist.playlistType;
			this.tabOrder = playlist.tabOrder;
			this.trackType = playlist.trackType;
			this.tracks.addAll(playlist.tracks);
		}

		boolean isCancelled()
		{
			return this.loadState == State.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException When there is no such file
		 */
		void load(final Context context, final String filename) throws IOException
		{
			// openFileInput throws FileNotFoundException here, before the try, so a missing file
			// leaves loadState at PENDING.
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

			try
			{
				this.loadState = State.RUNNING;
				this.loadedAtMillis = in.readLong();
				this.id = in.readUTF();
				this.title = in.readUTF();
				this.colorLab = in.readInt();
				this.playlistType = in.readInt();
				this.tabOrder = in.readInt();
				// The header is read in write's order, so a short or foreign file ends in an
				// IOException and FAILED.
				this.trackType = in.readUTF();

				// Cancellation is checked before each track, so a cancelled load keeps the tracks
				// read so far and stops reading.
				for (int count = in.readInt(); (count > 0) && !this.isCancelled(); count--)
					this.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));

				// A cancelled load keeps CANCELLED instead of becoming DONE.
				if (!this.isCancelled())
					this.loadState = State.DONE;
			}
			catch (final IOException ioException)
			{
				this.loadState = State.FAILED;
				throw ioException;
			}
			finally
			{
				// The stream is closed on success, on cancel and on failure alike.
				in.close();
			}
		}

		/**
		 * The caller owns the stream; write neither opens nor closes it.
		 */
		void write(final DataOutputStream out) throws IOException
		{
			// The time is stamped at write, so a loaded serializer's loadedAtMillis tells when its
			// file was written.
			this.loadedAtMillis = System.currentTimeMillis();
			out.writeLong(this.loadedAtMillis);
			out.writeUTF(this.id);
			out.writeUTF(this.title);
			out.writeInt(this.colorLab);
			out.writeInt(this.playlistType);
			out.writeInt(this.tabOrder);
			out.writeUTF(this.trackType);
			// The count comes before the tracks so that load knows how many to read.
			out.writeInt(this.tracks.size());

			for (final AudioItem track : this.tracks)
			{
				out.writeUTF(track.id);
				out.writeUTF(track.file);
				out.writeUTF(track.title);
				out.writeUTF(track.description);
				out.writeUTF(track.trackType);
			}
		}
	}

	/**
	 * Builds a playlist from string arrays; it can be cancelled from another thread.
	 */
	static final class Builder
	{
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		volatile State state = State.PENDING;
		int colorLab;
		int playlistType;
		int tabOrder;
		/**
		 * trackType starts empty and the int settings start at zero until the caller sets them.
		 */
		String trackType = "";
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();

		Builder(final String id, final String title)
		{
			this.id = id;
			this.title = title;
		}

		void cancel()
		{
			this.state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return this.state == State.CANCELLED;
		}

		/**
		 * Add a track for each file, with the title, description and track type at its index.
		 */
		Builder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
		{
			// A cancel made before the call is kept; otherwise the state becomes RUNNING.
			if (!this.isCancelled())
				this.state = State.RUNNING;

			// titles, descriptions and trackTypes must be at least as long as files. Ids count
			// tracks across calls: for id p, the first call gives p:0 and p:1, and a later call
			// goes on from p:2.
			for (int i = 0; (i < files.length) && !this.isCancelled(); i++)
				this.tracks.add(new AudioItem(this.id + ":" + this.tracks.size(), files[i], titles[i], descriptions[i], trackTypes[i]));

			return this;
		}

		Playlist build()
		{
			// A cancelled builder still returns a playlist holding the tracks added so far.
			if (!this.isCancelled())
				this.state = State.DONE;

			return new Playlist(this.id, this.title, this.colorLab, this.playlistType, this.tabOrder, this.trackType, this.tracks);
		}
	}
}
