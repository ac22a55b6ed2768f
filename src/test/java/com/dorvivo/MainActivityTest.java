/*
 * Robolectric tests that drive the activity against a local HTTP server on port 8642, which serves
 * 100000 random bytes under /apk/. The ranges flag controls whether the server honours Range and
 * advertises Accept-Ranges, and the drop flag makes it send half of each body. The tests check the
 * catalog rows, isReview counting, downloading, installing, updating, opening and store links, and
 * they run DownloadManagerPro directly with a proxy listener that records the callback names.
 */
package com.dorvivo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.TextView;

import com.download.core.DownloadManagerPro;
import com.download.report.listener.DownloadManagerListener;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import superemulator.nes.snes.gba.gbc.arcadeclassic.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final byte[] apk = new byte[100000];
	private boolean ranges = true, drop = false;
	private int rangeRequests;
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// Seed 1 gives the same bytes on every run, so downloads can be compared byte for byte.
		new Random(1).nextBytes(apk);
		// FileProvider keeps its roots across tests, and each test has its own external storage
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
		server.createContext("/apk/", ex -> {
			// With ranges off, the Range header is ignored and Accept-Ranges is not sent, so the
			// client must take one whole 200 response.
			String range = ranges ? ex.getRequestHeaders().getFirst("Range") : null;
			int from = 0, to = apk.length - 1;
			if (ranges) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			if (range != null) {
				// substring(6) drops the "bytes=" prefix, so bytes=0-9999 gives from 0 and to
				// 9999.
				String[] r = range.substring(6).split("-");
				from = Integer.parseInt(r[0]);
				to = Integer.parseInt(r[1]);
				rangeRequests++;
			}
			boolean head = ex.getRequestMethod().equals("HEAD");
			// Content-Length is set by hand so that a HEAD reply, which sends no body (-1), still
			// reports the size.
			ex.getResponseHeaders().set("Content-Length", "" + (to - from + 1));
			ex.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : to - from + 1);
			// drop sends half of each range, for example 5000 of 10000 bytes, so the client's
			// chunk length check fails.
			if (!head) ex.getResponseBody().write(apk, from, drop ? (to - from + 1) / 2 : to - from + 1);
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static MainActivity start() {
		// setup runs create, start and resume, so the list is built before this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Button button(MainActivity a, int row) {
		return a.gameList.getChildAt(row).findViewById(R.id.gameButton);
	}

	private static File apkFile(byte[] bytes) throws Exception {
		// This is the path the app downloads the NES apk to; with null bytes it only creates the
		// folder and returns the path.
		File f = new File(Environment.getExternalStorageDirectory(), DownloadHandler.DOWNLOAD_FOLDER + "nes.apk");
		f.getParentFile().mkdirs();
		if (bytes != null) Files.write(f.toPath(), bytes);
		return f;
	}

	private static void installed(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Polls up to 1000 times, 10 ms apart, idling the main looper each round so posted UI work
	 * runs while the download thread progresses.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private void assertInstallerStarted(MainActivity a) throws Exception {
		// Once the installer intent appears, the file must hold exactly the served bytes and be
		// offered through a content URI with the apk MIME type.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertArrayEquals(apk, Files.readAllBytes(apkFile(null).toPath()));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://superemulator.nes.snes.gba.gbc.arcadeclassic.FileProvider/downloads/nes.apk", intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void startShowsTheCatalogRows() {
		MainActivity a = start();
		assertSame(a, MainActivity.instance);
		assertEquals(3, a.gameList.getChildCount());
		assertEquals("NES Player", ((TextView) a.gameList.getChildAt(1).findViewById(R.id.gameName)).getText());
		assertEquals("Plays NES games\nSave states", ((TextView) a.gameList.getChildAt(1).findViewById(R.id.gameDescription)).getText().toString());
		// No game is installed or downloaded yet, so every row offers Download.
		for (int row = 0; row < 3; row++) assertEquals("Download", button(a, row).getText());
	}

	@Test
	public void reviewEndsOnceStartsPassNOpenReview() {
		// Each start reads and bumps the stored open count, so isReview holds for three starts and
		// ends on the fourth.
		for (int i = 0; i < 3; i++) assertTrue(start().emulatorInfo.isReview);
		assertFalse(start().emulatorInfo.isReview);
	}

	@Test
	public void downloadFetchesRangesAndAsksToInstall() throws Exception {
		MainActivity a = start();
		button(a, 1).performClick();
		assertInstallerStarted(a);
		assertEquals("Install", button(a, 1).getText());
		// 100000 bytes split into ten ranges means one Range request per chunk.
		assertEquals(10, rangeRequests);
	}

	@Test
	public void failedDownloadPutsTheRowBack() throws Exception {
		File folder = apkFile(null).getParentFile();
		// A plain file where the folder should be means the download folder cannot be made, so the
		// start fails and the row shows its Download button again.
		folder.delete();
		folder.createNewFile();
		MainActivity a = start();
		button(a, 1).performClick();
		assertEquals("Download", button(a, 1).getText());
		assertTrue(button(a, 1).isShown());
	}

	@Test
	public void installSavesVersionAndShowsOpenOnReturn() throws Exception {
		// The served bytes are already at the download path before the activity starts.
		apkFile(apk);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		button(c.get(), 1).performClick();
		assertInstallerStarted(c.get());
		// The game's version is recorded as 2 by the time the installer starts.
		assertEquals(2, c.get().getGameVersion("nes", 0));
		installed("com.example.nes");
		// Pausing and resuming lets onResume refresh the rows, so the now-installed package shows
		// Open.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Open", button(c.get(), 1).getText());
	}

	@Test
	public void openStartsTheGame() {
		installed("com.example.gba");
		MainActivity a = start();
		button(a, 2).performClick();
		// Open launches the installed app's activity by its explicit class name.
		assertEquals("com.example.gba.MainActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateDownloadsTheNewApk() throws Exception {
		installed("com.example.nes");
		apkFile(new byte[]{1});
		// A stored version 1 and a one-byte stale apk make the row offer Update; the installer
		// check then requires the served bytes to replace the stale file.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.TAG, 0).edit().putInt("nes", 1).commit();
		MainActivity a = start();
		assertEquals("Update", button(a, 1).getText());
		button(a, 1).performClick();
		assertInstallerStarted(a);
	}

	@Test
	public void storeItemOpensItsPage() {
		MainActivity a = start();
		button(a, 0).performClick();
		// Row 0 is a store item, so its button opens the store page instead of downloading.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.arcade", shadowOf(a).getNextStartedActivity().getDataString());
	}

	private List<String> download(File folder) throws Exception {
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		DownloadManagerPro dm = new DownloadManagerPro(RuntimeEnvironment.getApplication());
		dm.init(folder.getPath(), 10, (DownloadManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{DownloadManagerListener.class}, (p, m, args) -> events.add(m.getName()) ? null : null));
		// overwrite true deletes any file left from an earlier run first.
		dm.startDownload(dm.addTask("nes", "http://localhost:8642/apk/nes.apk", true, false));
		// Either final callback ends the wait.
		waitFor(() -> events.contains("OnDownloadCompleted") || events.contains("connectionLost"));
		return events;
	}

	@Test
	public void downloadWithoutRangesArrivesWholeInOrder() throws Exception {
		// With ranges off, the manager uses a single chunk but still reports the start first, then
		// finishing, rebuilding and completion last in that order.
		ranges = false;
		File folder = Files.createTempDirectory("dl").toFile();
		List<String> events = download(folder);
		assertEquals("OnDownloadStarted", events.get(0));
		assertEquals(Arrays.asList("OnDownloadFinished", "OnDownloadRebuildStart", "OnDownloadRebuildFinished", "OnDownloadCompleted"),
				events.subList(events.size() - 4, events.size()));
		assertArrayEquals(apk, Files.readAllBytes(new File(folder, "nes.apk").toPath()));
	}

	@Test
	public void droppedConnectionIsLost() throws Exception {
		// Every chunk arrives half short, so the first length check throws and the joined file is
		// never written.
		drop = true;
		File folder = Files.createTempDirectory("dl").toFile();
		List<String> events = download(folder);
		assertEquals("connectionLost", events.get(events.size() - 1));
		assertFalse(new File(folder, "nes.apk").exists());
	}

	@Test
	public void catalogRules() throws Exception {
		// org.json accepts the unquoted names and values here.
		JSONObject o = new JSONObject("{isReview:true,isAdmob:true,nRate:5,bannerID:b,pageID:p,nTimeReview:0,nOpenReview:2,arAds:[],"
				+ "arGame:[{name:n,description:'a#b',apk:'http://h/x/nes.apk',packageName:p,activityClass:c,icon:i,version:3}],"
				+ "updateInfo:{key:k,content:c,action:1}}");
		EmulatorInfo info = new EmulatorInfo(o);
		GameItemInfo game = info.arrGame.get(0);
		// The id comes from the apk file name without its extension, and the description splits on
		// '#'.
		assertEquals("nes", game.id);
		assertArrayEquals(new String[]{"a", "b"}, game.getDescription());
		assertTrue(info.isAdmob && info.nRate == 5 && info.nOpenReview == 2);
		assertFalse(info.updateInfo.isUpdate);
		o.getJSONObject("updateInfo").put("url", "u");
		// isUpdate becomes true once updateInfo carries a url.
		assertTrue(new EmulatorInfo(o).updateInfo.isUpdate);
	}

	@Test
	public void checkReviewBranches() throws Exception {
		EmulatorInfo info = new EmulatorInfo(new JSONObject());
		long now = System.currentTimeMillis();
		info.nTimeReview = 1000;
		info.isReview = true;
		// Started now with a 1000 ms nTimeReview, isReview stays true.
		info.checkReview(now, 1);
		assertTrue(info.isReview);
		// A start time 2000 ms back passes that limit and ends isReview.
		info.checkReview(now - 2000, 1);
		assertFalse(info.isReview);
		info.isReview = true;
		info.nTimeReview = info.nOpenReview = 0;
		// With both limits at zero, isReview ends at once.
		info.checkReview(now, 1);
		assertFalse(info.isReview);
	}
}
