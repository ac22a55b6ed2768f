/*
 * Hosts the game list and publishes itself as the static instance that rows call back through. On
 * create it loads the bundled catalog into EmulatorInfo, counts launches for checkReview,
 * initialises downloads and attaches the adapter. Shared preferences hold the launch record and
 * each game's saved version.
 */
package com.dorvivo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import org.json.JSONObject;

import java.util.Scanner;

import superemulator.nes.snes.gba.gbc.arcadeclassic.R;

public class MainActivity extends Activity {
	
	public static final String TAG = "SuperEmulator";
	
	public static MainActivity instance;
	
	public GameAdapter gameAdapter;
	public ListView gameList;
	public EmulatorInfo emulatorInfo;
	public boolean isWaitInstallPackage = false;
	
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		gameList = findViewById(R.id.gameList);
		prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		
		emulatorInfo = new EmulatorInfo(loadCatalog());
		// timeInit defaults to now only on the first launch and is then kept, while timeOpen grows
		// by one per create (1, 2, 3, and so on).
		long timeInit = prefs.getLong("timeInit", System.currentTimeMillis());
		int timeOpen = prefs.getInt("timeOpen", 0) + 1;
		prefs.edit().putLong("timeInit", timeInit).putInt("timeOpen", timeOpen).apply();
		emulatorInfo.checkReview(timeInit, timeOpen);
		
		DownloadHandler.instance().init();
		gameAdapter = new GameAdapter(this, emulatorInfo.arrGame);
		gameList.setAdapter(gameAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When an install was being waited on, refresh the rows so their buttons re-read the
		// install state.
		if (isWaitInstallPackage) {
			isWaitInstallPackage = false;
			gameAdapter.notifyDataSetChanged();
		}
	}
	
	private JSONObject loadCatalog() {
		try (Scanner s = new Scanner(getAssets().open("emulator.json"), "UTF-8")) {
			// The \\A delimiter makes next() return the whole asset as one token.
			return new JSONObject(s.useDelimiter("\\A").next());
		} catch (Exception e) {
			e.printStackTrace();
			// Any read or parse failure, including an empty asset, gives an empty catalog instead
			// of a crash.
			return new JSONObject();
		}
	}
	
	public void makeLog(String msg) {
		Log.i(TAG, msg);
	}
	
	public void saveGameVersion(String id, int version) {
		// Versions are stored in the same preferences as timeInit and timeOpen, keyed by game id.
		prefs.edit().putInt(id, version).apply();
	}
	
	public int getGameVersion(String id, int defaultVersion) {
		return prefs.getInt(id, defaultVersion);
	}
	
	public void openURL(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	public void openAnotherApp(String packageName, String activityClass) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(packageName, activityClass);
		// Starts the other app's activity by explicit class, in a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public boolean isPackageExisted(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
