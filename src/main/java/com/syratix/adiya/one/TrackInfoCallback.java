/*
 * Single-method callback through which a finished TrackInfo is handed to its consumer.
 */
package com.syratix.adiya.one;

interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
