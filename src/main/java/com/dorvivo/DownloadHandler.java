/*
 * Singleton that connects a download manager library to the game list UI. init must run first: it
 * creates the storage folder on external storage and hands the folder, a limit and this listener
 * to the manager. downloadFile records each task id against a DownloadState, because the listener
 * callbacks only receive the task id. The callbacks use that record to find the list position and
 * game id and forward them to the adapter through the CB methods. An entry is removed when its
 * download completes or fails to start.
 */
package com.dorvivo;

import android.os.Environment;
import android.util.Log;

import com.download.core.DownloadManagerPro;
import com.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadHandler implements DownloadManagerListener {
	
	/**
	 * Has a leading and a trailing slash, so getFilePath can append the id straight after the
	 * external storage path.
	 */
	public static final String DOWNLOAD_FOLDER = "/SuperEmulator/";
	public static final String DOWNLOAD_TAG = "SuperEmulator";
	/**
	 * Passed to the manager in init together with the folder and this listener.
	 */
	private static final int MAX_FILE_DOWNLOAD = 10;
	
	private DownloadManagerPro dm = null;
	
	private String folderStorage = "";
	/**
	 * Keys are Long because the listener callbacks pass long ids, while addTask returns an int
	 * that must be widened before use as a key.
	 */
	private Map<Long, DownloadState> downloads = new HashMap<Long, DownloadState>();
	
	private static DownloadHandler _inst;
    /**
     * Creates the instance on first call; init still has to be called before downloadFile, or dm
     * is null.
     */
    public static DownloadHandler instance() {
        if (_inst == null) {
            _inst = new DownloadHandler();
        }
        return _inst;
    }
    
    public void init(){
    	folderStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_FOLDER;
    	File f = new File(folderStorage);
    	if (!f.exists()){
			// mkdir creates only the last directory level; the external storage root is expected
			// to exist already.
			f.mkdir();
		}
    	
        // Requires MainActivity.instance to be set before init runs.
        dm = new DownloadManagerPro(MainActivity.instance.getApplicationContext());
        dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);  
    }
    
    public void downloadFile(String id, String url, int pos){
    	Log.i(DOWNLOAD_TAG, "DownloadFile "+id+" : "+url);
    	
    	final int taskID = dm.addTask(id, url, true, true);
    	DownloadState nState = new DownloadState(id, url, pos);
    	// The entry is stored before startDownload so OnDownloadStarted can find it.
    	downloads.put((long)taskID, nState);
    	
    	try {
			dm.startDownload(taskID);	
			Log.i(DOWNLOAD_TAG, "StartDownload "+taskID + " | " + nState.toString());
    	} catch (IOException e) {
			e.printStackTrace();
			// The (long) cast matters: an Integer key would never equal the stored Long, and
			// remove would silently do nothing.
			downloads.remove((long)taskID);
			failDownloadCB(nState.pos, nState.id);
		}
    	
    }
    
    public boolean checkFile(String id){
    	String path = getFilePath(id);
    	File f = new File(path);
    	// A directory with the same name does not count as a downloaded file.
    	return f.exists() && f.isFile();
    }
    
    public String getFolderStorage(){
    	return folderStorage;
    }
    
    public String getFilePath(String id){
    	// Example: id "snes" gives the external storage path followed by
    	// "/SuperEmulator/snes.apk".
    	return folderStorage + id + ".apk";
    }
    
    ////// CALL BACK FUNCTION /////////////
    public void startDownloadCB(int pos){
    	// All four CB methods go through gameAdapter, which moves the work onto the UI thread
    	// itself.
    	MainActivity.instance.gameAdapter.startDownload(pos);
    }
    
    public void progressDownloadCB(int pos, String id, double per){
    	MainActivity.instance.gameAdapter.progressDownload(pos, id, per);
    }
    
    public void successDownloadCB(int pos, String id){
    	MainActivity.instance.gameAdapter.successDownload(pos, id);
    }
    
    public void failDownloadCB(int pos, String id){
    	MainActivity.instance.gameAdapter.failDownload(pos, id);
    }
    ///////////////////////////////////////

	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadStarted " + taskId + " vs "+downloads.toString());	
		DownloadState nState = downloads.get(taskId);
		startDownloadCB(nState.pos);
	}

	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadPaused " + taskId);	
	}

	@Override
	public void onDownloadProcess(long taskId, double percent,
			long downloadedLength) {
		Log.i(DOWNLOAD_TAG, "onDownloadProcess " + taskId + " : " + percent + " : " +downloadedLength);	
		DownloadState nState = downloads.get(taskId);
		// The last percent is kept in the state record and also passed on; the adapter truncates
		// it to an int.
		nState.per = percent;
		progressDownloadCB(nState.pos, nState.id, percent);
	}


	@Override
	public void OnDownloadFinished(long taskId) {
		// Only logged; the success path and the install prompt run from OnDownloadCompleted.
		Log.i(DOWNLOAD_TAG, "OnDownloadFinished " + taskId);	
	}

	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildStart " + taskId);	
	}

	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildFinished " + taskId);	
	}

	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadCompleted " + taskId);	
		DownloadState nState = downloads.get(taskId);
		successDownloadCB(nState.pos, nState.id);
		// Removed after notifying, so the map holds only tasks still in progress.
		downloads.remove(taskId);
		
	}

	@Override
	public void connectionLost(long taskId) {
		// Only logged; the entry stays in downloads.
		Log.i(DOWNLOAD_TAG, "connectionLost " + taskId);		
	}
}
