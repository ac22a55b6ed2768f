/*
 * Record that DownloadHandler keeps for each download: game id, url, list position, last percent
 * and a state code. Every new record starts in the downloading state at zero percent.
 */
package com.dorvivo;

public class DownloadState {
	public static final int STATE_SUCCESS	= 0;
	public static final int STATE_FAIL		= 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_PAUSE		  = 3;
	
	public String id;
	public String url;
	public int pos;
	public double per;
	public int state;
	
	public DownloadState(String _id, String _url, int _pos){
		id = _id;
		url = _url;
		pos = _pos;
		per = 0;
		state = STATE_DOWNLOADING;
	}
	
	public String toString(){
		// Log form, for example "snes|42.5|2".
		return id+"|"+per+"|"+state;
	}
}
