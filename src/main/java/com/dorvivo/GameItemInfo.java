/*
 * One game entry parsed from JSON. The id is taken from the APK link's file name, and a missing
 * key sets id to null so EmulatorInfo drops the entry. Other methods check whether the game is
 * installed, whether its APK has been downloaded, and whether the feed version differs from the
 * saved one.
 */
package com.dorvivo;

import org.json.JSONException;
import org.json.JSONObject;

public class GameItemInfo {
	public String id;
	public String name;
	public String description;
	public String packageName;
	public String activityClass;
	public String apk;
	public String icon;
	
	public int version;
	
	public boolean isDownloading;
	
	public GameItemInfo(JSONObject gI){
		try {
			id = getGameID(gI.getString("apk"));
			name = gI.getString("name");
			description = gI.getString("description");
			apk = gI.getString("apk");
			packageName = gI.getString("packageName");
			activityClass = gI.getString("activityClass");
			icon = gI.getString("icon");
			version = gI.getInt("version");
			isDownloading = false;
		} catch (JSONException e) {
			id = null;
			e.printStackTrace();
		}
	}
	
	public String getGameID(String apk){
		// Takes the text between the last slash and the last dot: "games/snes.apk" gives "snes".
		return apk.substring(apk.lastIndexOf("/")+1, apk.lastIndexOf("."));
	}
	
	public String[] getDescription(){
		// Example: "Line one#Line two" gives two elements; text without '#' gives one.
		if (description.indexOf("#")>-1)
			return description.split("#");
		else
			return new String[] { description };	
	}
	
	public void doDownload(){
		isDownloading = true;	
	}
	
	public boolean checkGameAvailable(){
		return MainActivity.instance.isPackageExisted(packageName);
	}
	
	public boolean checkAPKAvailable(){
		return DownloadHandler.instance().checkFile(id);
	}
	
	public boolean checkUpdateGame(){
		int curVersion = MainActivity.instance.getGameVersion(id, version);
		// The feed version is passed as the second argument; an update is reported when the saved
		// value differs, for example saved 3 against feed 4.
		if (curVersion != version)
			return true;
		else
			return false;
	}
	
	public boolean isAPKDownload(){
		// A link containing play.google.com is treated as a store page, not a direct APK download.
		if (apk.contains("play.google.com"))
			return false;
		else 
			return true;
	}
	
	public String toString(){
		String s = "ID : " + id+ "|";
		String s1 = "PackageName : " + packageName + "|";
		String s2 = "APK : " + apk + "|";
		String s3 = "Version : " + version + "|";
		return s+s1+s2+s3;
	}
}
