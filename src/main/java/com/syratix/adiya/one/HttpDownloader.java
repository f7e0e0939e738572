/*
 * Rejects non-2xx responses and any listed MIME type before reading the body, then copies the body
 * into dest in reads of up to 8192 bytes. The callback first gets the total size, then progress
 * about every interval bytes and once at the end. Returning true from onProgress stops the copy
 * and deletes dest. The finally block disconnects the connection on success and on failure.
 */
package com.syratix.adiya.one;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one URI over HTTP into a file, reporting progress to a callback that may stop it.
 */
final class HttpDownloader {
	
	interface Callback {
		/**
		 * The number of bytes between progress reports; values below 1 are treated as 1.
		 */
		int getProgressInterval();
		
		/**
		 * Receives getContentLengthLong, which is -1 when the server sends no length.
		 */
		void setTotalBytes(long totalBytes);
		
		/**
		 * @return True to stop the download
		 */
		boolean onProgress(long progressBytes);
	}
	
	private HttpDownloader() {
	}
	
	static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		try {
			if(acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 fails with an IOException carrying the code and the
			// message.
			if(code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + uri);
			String contentType = connection.getContentType();
			// "text/html; charset=utf-8" is matched by its MIME type alone.
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
			// A missing Content-Type becomes the empty string, which is rejected only if the set
			// lists it.
			if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
			callback.setTotalBytes(connection.getContentLengthLong());
			int interval = Math.max(callback.getProgressInterval(), 1);
			boolean stopped = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long reportedBytes = 0;
				int count;
				while(!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// Reports once at least interval bytes have arrived since the last report.
					// With an interval of 10000 and full 8192-byte reads, reports come at 16384
					// and 32768.
					if(progressBytes - reportedBytes >= interval) {
						reportedBytes = progressBytes;
						stopped = callback.onProgress(progressBytes);
					}
				}
				// The end is reported too, unless the last interval ended exactly there.
				if(!stopped && (progressBytes != reportedBytes || progressBytes == 0))
					stopped = callback.onProgress(progressBytes);
			} finally {
				// Only a stop by the callback deletes the partly written file.
				if(stopped)
					dest.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
	
}
