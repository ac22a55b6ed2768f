/*
 * Builds the app configuration from a JSON object. It reads the game list (arAds first, then
 * arGame), the review and ad flags, the rate, the ad ids and the review thresholds, plus an
 * optional updateInfo block. If any required key is missing, parsing stops there and the remaining
 * fields keep their Java defaults. checkReview can later switch review mode off based on elapsed
 * time or open count.
 */
package com.dorvivo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmulatorInfo {
	public ArrayList<GameItemInfo> arrGame;
	
	public boolean isReview;
	public boolean isAdmob;
	
	public int nRate;
	
	public String bannerID;
	public String pageID;
	
	public int nTimeReview;
	public int nOpenReview;
	
	class UpdateInfo{
		public String id;
		public String content;
		public int action;
		public String url;
		
		public boolean isUpdate = false;

		public UpdateInfo() {}

		/**
		 * isUpdate becomes true only if all four keys parse; a failure partway leaves the earlier
		 * fields set but isUpdate false.
		 */
		public void setInfo(JSONObject obj){
			try {
				id = obj.getString("key");
				content = obj.getString("content");
				action = obj.getInt("action");
				url = obj.getString("url");
				isUpdate = true;
			} catch (Exception e) {
				isUpdate = false;
			}
		}
	}
	
	public UpdateInfo updateInfo;
	
	public EmulatorInfo(JSONObject obj){
		updateInfo = new UpdateInfo();
		
		try {
			// Runs first, so if either game array is missing, none of the flags or ids below are
			// read.
			loadGames(obj);
			
			isReview = obj.getBoolean("isReview");
			isAdmob = obj.getBoolean("isAdmob");
			nRate = obj.getInt("nRate");
			bannerID = obj.getString("bannerID");
			pageID = obj.getString("pageID");
			nTimeReview = obj.getInt("nTimeReview");
			nOpenReview = obj.getInt("nOpenReview");
			
			if (obj.has("updateInfo")){
				updateInfo.setInfo(obj.getJSONObject("updateInfo"));
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void loadGames(JSONObject obj) throws JSONException{
		arrGame = new ArrayList<GameItemInfo>();
		
		JSONArray ar = obj.getJSONArray("arAds");
		for (int i=0; i<ar.length(); i++){
			GameItemInfo gI = new GameItemInfo(ar.getJSONObject(i));
			// A null id means the item's JSON failed to parse, so that item is skipped; ad entries
			// end up ahead of games in the list.
			if (gI.id != null)
				arrGame.add(gI);
		}
		
		ar = obj.getJSONArray("arGame");
		for (int i=0; i<ar.length(); i++){
			GameItemInfo gI = new GameItemInfo(ar.getJSONObject(i));
			if (gI.id != null)
				arrGame.add(gI);
		}
	}
	
	/**
	 * timeInit is a millisecond timestamp and nTimeReview is compared as milliseconds: with 60000,
	 * review turns off once more than 60 seconds have passed. With nOpenReview 2, a timeOpen of 3
	 * turns it off. If both thresholds are zero, it turns off straight away.
	 */
	public void checkReview(long timeInit, int timeOpen){
		if (isReview && nTimeReview > 0){
			if (System.currentTimeMillis() - timeInit > nTimeReview)
				isReview = false;
		}
		
		if (isReview && nOpenReview > 0){
			if (timeOpen > nOpenReview)
				isReview = false;
		}
		
		if (isReview && nTimeReview == 0 && nOpenReview == 0){
			isReview = false;
		}
	}
}
