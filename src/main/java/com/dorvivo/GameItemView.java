/*
 * Binds one list row to a GameItemInfo: it shows the name, the description lines and the icon,
 * then either a progress bar while downloading or a button. The button's label is a string
 * resource id that also decides what a click does. loadView must run before updateInfo, and
 * gameInfo must be set before updateInfo. Clicks go to the activity's shared adapter with the row
 * position.
 */
package com.dorvivo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import superemulator.nes.snes.gba.gbc.arcadeclassic.R;

public class GameItemView implements View.OnClickListener {
	
	/**
	 * Icon cache shared by every row and keyed by icon URL; a failed decode is not stored, so the
	 * next bind tries again.
	 */
	private static final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	
	public GameItemInfo gameInfo;
	
	private ImageView icon;
	private TextView name;
	private TextView description;
	private ProgressBar progress;
	private Button button;
	private int position;
	private int action;
	
	public void loadView(View v){
		icon = v.findViewById(R.id.gameIcon);
		name = v.findViewById(R.id.gameName);
		description = v.findViewById(R.id.gameDescription);
		progress = v.findViewById(R.id.gameProgress);
		button = v.findViewById(R.id.gameButton);
		button.setOnClickListener(this);
	}
	
	public void updateInfo(int pos){
		position = pos;
		name.setText(gameInfo.name);
		description.setText(TextUtils.join("\n", gameInfo.getDescription()));
		loadIcon();
		// A row that is already downloading keeps the bar's current value instead of resetting it.
		if (gameInfo.isDownloading)
			processDownloading(progress.getProgress());
		else
			processDownloading();
	}
	
	public void processDownloading(int percent){
		progress.setVisibility(View.VISIBLE);
		progress.setProgress(percent);
		button.setVisibility(View.GONE);
	}
	
	public void processDownloading(){
		gameInfo.isDownloading = false;
		progress.setVisibility(View.GONE);
		// An installed game becomes Update or Open before a downloaded apk counts as Install; with
		// neither, the action is Download.
		if (gameInfo.checkGameAvailable())
			action = gameInfo.checkUpdateGame() ? R.string.update : R.string.open;
		else if (gameInfo.checkAPKAvailable())
			action = R.string.install;
		else
			action = R.string.download;
		button.setText(action);
		button.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v){
		GameAdapter adapter = MainActivity.instance.gameAdapter;
		// Any other action value falls through to download.
		if (action == R.string.open)
			adapter.openGame(position);
		else if (action == R.string.update)
			adapter.updateAPK(position);
		else if (action == R.string.install)
			adapter.installAPK(position);
		else
			adapter.downloadAPK(position);
	}
	
	private void loadIcon(){
		final String url = gameInfo.icon;
		if (icons.containsKey(url)) {
			icon.setImageBitmap(icons.get(url));
			return;
		}
		icon.setImageResource(R.drawable.icon_placeholder);
		new Thread(new Runnable() {
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap == null) return;
					// The bitmap is decoded on the worker thread; the cache write and the view
					// update run on the UI thread through post.
					icon.post(new Runnable() {
						public void run() {
							icons.put(url, bitmap);
							// The row may have been rebound to another game while the icon loaded,
							// so the image is set only if the URL still matches.
							if (url.equals(gameInfo.icon)) icon.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					MainActivity.instance.makeLog("Icon " + url + " : " + e);
				}
			}
		}).start();
	}
}
