/*
 * ArrayAdapter over the game list. It builds rows backed by a GameItemView kept in each row's tag,
 * and it runs the install, update, download and open actions. DownloadHandler's callbacks arrive
 * in startDownload, progressDownload, failDownload and successDownload. Each of these switches to
 * the UI thread, finds the row's GameItemView by list position and updates it. On success it
 * checks that the APK exists and starts the install through installAPK.
 */
package com.dorvivo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import superemulator.nes.snes.gba.gbc.arcadeclassic.R;

public class GameAdapter extends ArrayAdapter<GameItemInfo> {
	
	ArrayList<GameItemInfo> gameList = null;
	
	public GameAdapter(Context context, ArrayList<GameItemInfo> gList){
		super(context, 0, gList);
		// The same list object passed to super, so gameList.get(position) matches what the adapter
		// shows.
		gameList = gList;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GameItemView itemView;
		
	    if (convertView == null) {
	    	convertView = LayoutInflater.from(getContext()).inflate(R.layout.game_item, parent, false);	    	
	    	// A new row gets its own GameItemView; a recycled row reuses the one already stored in
	    	// its tag.
	    	itemView = new GameItemView();
	    	itemView.loadView(convertView);
	    	
	    } else {
	    	itemView = (GameItemView)convertView.getTag();
	    }
	    
	    itemView.gameInfo = gameList.get(position);
	    // For new rows this is where the tag is first set; getItemViewPosition and recycling both
	    // depend on it.
	    convertView.setTag(itemView);
	    itemView.updateInfo(position);
	    
	    return convertView;
	}
	
	/**
	 * Returns the live child for visible positions. Example: with first visible 5 and 4 children,
	 * the visible range is 5 to 8, and pos 7 maps to child index 2. For positions outside that
	 * range it builds a detached view through getView. Any exception gives null.
	 */
	public View getViewByPosition(int pos) {
		View view = null;
		try {
			 ListView listView = MainActivity.instance.gameList;
		     final int firstListItemPosition = listView.getFirstVisiblePosition();
		     final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		     if (pos < firstListItemPosition || pos > lastListItemPosition ) {
		         view = listView.getAdapter().getView(pos, null, listView);
		     } else {
		         final int childIndex = pos - firstListItemPosition;
		         view = listView.getChildAt(childIndex);
		     }
		} catch (Exception e) { e.printStackTrace(); }
		
		return view;
	}
	
	public GameItemView getItemViewPosition(int pos){
		GameItemView tag = null;
		try {
			 View view = getViewByPosition(pos);			 
			 // A null view throws here, is caught, and null is returned.
			 tag = (GameItemView) view.getTag();
		}catch (Exception e){ e.printStackTrace(); }
		return tag;
	}
	
	/**
	 * Runs on the UI thread. If the APK exists, it saves the feed version, sets
	 * isWaitInstallPackage and opens the package installer; otherwise it starts a download.
	 */
	public void installAPK(final int position){
		MainActivity.instance.runOnUiThread(new Runnable() { 
			public void run() {

				final GameItemInfo gInfo = gameList.get(position);
				MainActivity.instance.makeLog("Install Game" + position + " : " + gInfo.toString());
				String path = DownloadHandler.instance().getFilePath(gInfo.id);
				File f = new File(path);
				if (f.exists()) {
					MainActivity.instance.saveGameVersion(gInfo.id, gInfo.version);
					MainActivity.instance.isWaitInstallPackage = true;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
						Uri downloaded_apk = FileProvider.getUriForFile(MainActivity.instance,
								MainActivity.instance.getPackageName() + ".FileProvider",
								f);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(downloaded_apk, "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						MainActivity.instance.startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MainActivity.instance.startActivity(intent);
					}
				} else {
					downloadAPK(position);
				}
			} 
		});
	}
	
	public void updateAPK(final int position){
		GameItemInfo gInfo = gameList.get(position);
		MainActivity.instance.makeLog("Update Game" + position + " : " + gInfo.toString());		
		if (gInfo != null){
			String path = DownloadHandler.instance().getFilePath(gInfo.id);
			MainActivity.instance.makeLog("Update apk " + path);
			File f = new File(path);
			// The old APK is deleted so installAPK, which checks only whether the file exists,
			// cannot reuse a stale build once the new download completes.
			if (f.exists()) { f.delete(); }	
			downloadAPK(position);
		}
	}
	
	public void downloadAPK(int position){
		GameItemInfo gInfo = gameList.get(position);		
		// Play Store links are opened as a URL; any other link is downloaded, with the row first
		// shown at zero percent.
		if (gInfo.isAPKDownload()){
			gInfo.doDownload();
			getItemViewPosition(position).processDownloading(0);
			MainActivity.instance.makeLog("Download APK " + position + " : " + gInfo.toString());
			// The position is stored with the task, and later callbacks address the row by this
			// position.
			DownloadHandler.instance().downloadFile(gInfo.id, gInfo.apk, position);		
		} else {
			MainActivity.instance.openURL(gInfo.apk);
		}	
	}
	
	public void openGame(int position)
	{
		GameItemInfo gInfo = gameList.get(position);
		MainActivity.instance.makeLog("Open Game" + position + " : " + gInfo.toString());
		MainActivity.instance.openAnotherApp(gInfo.packageName, gInfo.activityClass);
	}
	
	public void startDownload(final int position){
		// Download callbacks may come from a worker thread, so the row update is posted to the UI
		// thread.
		MainActivity.instance.runOnUiThread(new Runnable() { 
			public void run() {
				getItemViewPosition(position).processDownloading(0);
			}
		});
	}
	
	public void progressDownload(final int pos, String id, double per){
		MainActivity.instance.runOnUiThread(new Runnable() { 
			public void run() {
				GameItemView gItem = getItemViewPosition(pos);
				// The percentage is truncated, so 42.7 is shown as 42.
				gItem.processDownloading((int)per);
			}
		});
	}
	
	public void failDownload(final int pos, String id){
		MainActivity.instance.runOnUiThread(new Runnable() { 
			public void run() {
				GameItemView gItem = getItemViewPosition(pos);
				gItem.processDownloading();
			}
		});
	}
	
	public void successDownload(final int pos, final String id){
		MainActivity.instance.runOnUiThread(new Runnable() { 
			public void run() {
				GameItemView gItem = getItemViewPosition(pos);
				gItem.processDownloading();

				// The installer is started only if the file is present at the expected path.
				boolean isReady = DownloadHandler.instance().checkFile(id);				
				if (isReady){
					installAPK(pos);
				}
			}
		});
	}
}
