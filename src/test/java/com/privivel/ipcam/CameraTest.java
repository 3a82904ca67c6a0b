/*
 * Robolectric tests of the per-device screens against a camera HTTP server run by Rig. They cover
 * the function list, live view controls and PTZ, GPIO switches, the recordings list and playback,
 * camera settings, device information, alarm settings and Wi-Fi setup. LAN nodes are addressed by
 * IP and port with ConnType 2; P2P nodes use ConnType 4 and a UID. The helpers chain screens:
 * functions opens actDevFunction, live and settings wait for its check and then tap a row, and
 * Rig.next returns the activity started from the previous one. What reached the camera is checked
 * in Rig.state(), the server's text with one key=value per line.
 */
package com.privivel.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privivel.thSDK.lib;
import com.privivel.wifiipcam.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Per-device jobs against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends Rig
{
	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static void tap(ListView list, int position) {
		// Calls the listener directly with no view and the position as id, then idles so posted
		// work runs.
		list.getOnItemClickListener().onItemClick(list, null, position, position);
		Rig.idle();
	}

	static actPlayLive live(TDevNode node) throws Exception {
		actDevFunction f = Rig.functions(node);
		// && binds tighter than ||, so this reads: the SD check has finished, or a P2P node has
		// its tunnel connected.
		Rig.await(() -> f._sd || node.ConnType == 4 && f._p2pConnected);
		tap(f.list, 0);
		actPlayLive live = Rig.next(f);
		// A brightness of 128 from the camera state shows the video values have loaded.
		Rig.await(() -> live.VIDEO_Brightness == 128);
		return live;
	}

	static void awaitState(String line) throws Exception {
		// The trailing newline makes the match exact, so GPIO=10 does not match a line GPIO=100.
		Rig.await(() -> Rig.state().contains(line + "\n"));
	}

	@Test
	public void functionsScreenChecksTheSdCardBeforeRecordings() throws Exception {
		actDevFunction f = Rig.functions(Rig.lanCamera());
		// Three rows: live view at 0, recordings at 1 and settings at 2.
		assertEquals(3, f.list.getAdapter().getCount());
		Rig.await(() -> f._sd);
		tap(f.list, 1);
		assertEquals(actRemoteFileLst.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void functionsScreenWithoutSdCardOrCamera() throws Exception {
		Rig.camera("stubs/data/camera.state");
		Rig.restartCamera(Rig.state().replace("INFO_ExistSD=1", "INFO_ExistSD=0"));
		actDevFunction f = Rig.functions(Rig.node("cam00001", "Front door", "127.0.0.1", Integer.toString(Rig.camera.port()), 2));
		// _sd stays false without a card, so there is nothing to await and a fixed sleep lets the
		// check finish.
		Thread.sleep(500);
		tap(f.list, 1);
		assertEquals("The camera has no SD card", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(f).getNextStartedActivity());

		Rig.camera.stop();
		actDevFunction gone = Rig.functions(Rig.node("cam00001", "Front door", "127.0.0.1", Integer.toString(Rig.camera.port()), 2));
		// With the camera stopped, the screen finishes itself and shows a toast.
		Rig.await(() -> gone.isFinishing());
		assertEquals("The camera is not available", ShadowToast.getTextOfLatestToast());
		Rig.camera = null;
	}

	@Test
	public void p2pFunctionsWaitForTheTunnelAndRefresh() throws Exception {
		TDevNode p2p = Rig.node("cam00001", "Front door", "", "", 4);
		p2p.UID = "UIDCAM00001";
		// With the property empty, the first tunnel attempt finds no camera, so the screen keeps
		// loading until the refresh icon appears.
		System.setProperty("thSDK.cameras", "");
		actDevFunction f = Rig.functions(p2p);
		tap(f.list, 0);
		assertEquals("Loading p2p state...", ShadowToast.getTextOfLatestToast());
		Rig.await(() -> f.img_ref.getVisibility() == View.VISIBLE); // after 10 s
		Rig.camera("stubs/data/camera.state");
		// Once the camera is up, refresh must connect, close the loading dialog and complete the
		// SD check.
		f.img_ref.performClick();
		Rig.await(() -> f._p2pConnected && !f.mydialog.isShowing());
		assertTrue(f._sd);
		tap(f.list, 0);
		assertEquals(actPlayLive.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void liveViewPlaysAndTheFirstFrameSavesTheListThumbnail() throws Exception {
		actDevFunction f = Rig.functions(Rig.lanCamera());
		Rig.await(() -> f._sd);
		tap(f.list, 0);
		actPlayLive live = Rig.next(f);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// jopengl_Render returns 1 while the channel renders and 0 after exit.
		assertEquals(1, lib.jopengl_Render(actPlayLive.Chl));
		// The first frame closes the loading dialog and saves a 320-wide list thumbnail named
		// after the device id.
		Rig.frame(live.mPlayer);
		assertFalse(loading.isShowing());
		Bitmap thumb = BitmapFactory.decodeFile(TApp.PathNodeLstIcon + "cam00001.jpg");
		assertEquals(320, thumb.getWidth());
		Rig.await(() -> live.VIDEO_Brightness == 128 && live.VIDEO_Contrast == 120 && live.VIDEO_Sharpness == 100);
		live.exit(null);
		assertEquals(0, lib.jopengl_Render(actPlayLive.Chl));
	}

	@Test
	public void liveControlsSnapshotRecordAudioTalkResolution() throws Exception {
		actPlayLive live = live(Rig.lanCamera());
		// The first tap shows both control bars; the second tap at the end hides them and the
		// preset panel.
		live.onGlClick(null);
		assertEquals(View.VISIBLE, live.ctltop.getVisibility());
		assertEquals(View.VISIBLE, live.ctlbtm.getVisibility());

		live.capBtn.performClick();
		assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
		File[] snaps = new File(TApp.PathAlm).listFiles();
		assertEquals(1, snaps.length);
		assertTrue(snaps[0].getName().startsWith("cam00001_"));
		// The snapshot comes from the current stream, 240 high before the resolution switch and
		// 480 after it.
		assertEquals(240, BitmapFactory.decodeFile(snaps[0].getPath()).getHeight());

		live.recBtn.performClick();
		assertEquals("Recording...", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		live.recBtn.performClick();
		assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());
		File[] recs = new File(TApp.PathRec + "cam00001").listFiles();
		// The recording is an mp4 under PathRec in a folder named after the device id.
		assertTrue(recs[0].getName().endsWith(".mp4") && recs[0].length() > 0);

		// The audio button unmutes, and each stereo click toggles talking.
		live.audBtn.performClick();
		assertFalse(live.IsAudioMute);
		live.stereoBtn.performClick();
		assertTrue(live._isSpeeching);
		live.stereoBtn.performClick();
		assertFalse(live._isSpeeching);

		live.resolutionBtn.performClick();
		assertEquals(0, live.StreamType);
		lib.jlocal_SnapShot(actPlayLive.Chl, TApp.PathAlm + "hd.jpg");
		assertEquals(480, BitmapFactory.decodeFile(TApp.PathAlm + "hd.jpg").getHeight());

		live.onGlClick(null);
		assertEquals(View.GONE, live.ctltop.getVisibility());
		assertEquals(View.GONE, live.preView.getVisibility());
	}

	@Test
	public void ptzFlingMirrorToursAndPresets() throws Exception {
		actPlayLive live = live(Rig.lanCamera());
		// A leftward fling sends PTZ cmd=5; the upward fling in the P2P test sends cmd=1.
		live.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 110, 0), 0, 0);
		awaitState("cmd=5");
		// The three PTZ buttons set mirror, flip and the auto tour, each checked in the camera
		// state.
		live.ptzBtn1.performClick();
		awaitState("VIDEO_IsMirror=1");
		live.ptzBtn2.performClick();
		awaitState("VIDEO_IsFlip=1");
		live.ptzBtn3.performClick();
		awaitState("autotype=1");
		live.preBtn.performClick();
		assertEquals(View.VISIBLE, live.preView.getVisibility());
		// In call mode a preset sends cmd=41 with its point. After setpreBtn it sends cmd=40, and
		// clearpreBtn sends cmd=39.
		live.preView.findViewById(R.id.pre3).performClick();
		awaitState("cmd=41");
		awaitState("point=3");
		live.setpreBtn.performClick();
		live.preView.findViewById(R.id.pre5).performClick();
		awaitState("cmd=40");
		awaitState("point=5");
		live.clearpreBtn.performClick();
		awaitState("cmd=39");
	}

	@Test
	public void videoValuesStartFromTheCameraAndAreSent() throws Exception {
		actPlayLive live = live(Rig.lanCamera());
		live.lightBtn.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar brightness = (SeekBar) d.findViewById(R.id.seekbar1);
		// Both seek bars start from the camera's values.
		assertEquals(128, brightness.getProgress());
		assertEquals(120, ((SeekBar) d.findViewById(R.id.seekbar2)).getProgress());
		brightness.setProgress(200);
		Rig.ok(d);
		awaitState("VIDEO_Brightness=200");
		// Only brightness changed, but contrast and sharpness are sent back unchanged.
		assertTrue(Rig.state().contains("VIDEO_Contrast=120\n"));
		assertTrue(Rig.state().contains("VIDEO_Sharpness=100\n"));
	}

	@Test
	public void gpioShowsTheSwitchStateAndSetsIt() throws Exception {
		// A password with &, space and # only works if it is URL-encoded in the request.
		actPlayLive live = live(withPassword(Rig.lanCamera(), "a&b #1"));
		live.ledBtn.performClick();
		actGpioCtrl gpio = Rig.next(live);
		// _sta1 becomes 1 once the GPIO state has been read from the camera.
		Rig.await(() -> gpio._sta1 == 1);
		gpio.switch1.performClick();
		assertTrue(gpio.open.isChecked());
		gpio.switch3.performClick();
		gpio.open.performClick();
		gpio.switch2.performClick();
		assertTrue(gpio.close.isChecked()); // Set sends what the screen shows
		gpio.set(null);
		Rig.awaitAlert("Set successfully");
		// The sent GPIO value follows the radio shown for each switch.
		assertTrue(Rig.state().contains("GPIO=100\n"));
		Rig.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(gpio.isFinishing());
		// The second set is sent after the screen has finished, so its reply must not open an
		// alert.
		ShadowAlertDialog.reset();
		gpio.open.performClick();
		gpio.set(null); // its reply comes after the screen was left
		awaitState("GPIO=110");
		Thread.sleep(300);
		Rig.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	static TDevNode withPassword(TDevNode node, String password) throws Exception {
		node.Password = password;
		// The camera state and the node must carry the same password, or every request fails.
		Rig.restartCamera(Rig.state().replace("Psd=admin", "Psd=" + password));
		return node;
	}

	@Test
	public void gpioSetOnACameraWithoutGpioFails() throws Exception {
		TDevNode node = Rig.lanCamera();
		// With the GPIO line removed the camera cannot apply the set, so it fails and _sta3 stays
		// -1.
		Rig.restartCamera(Rig.state().replace("GPIO=100\n", ""));
		actPlayLive live = live(node);
		live.ledBtn.performClick();
		actGpioCtrl gpio = Rig.next(live);
		gpio.switch3.performClick();
		gpio.open.performClick();
		gpio.set(null);
		Rig.awaitAlert("Setting failed");
		assertEquals(-1, gpio._sta3);
	}

	@Test
	public void recordingsListShowsNamesAndSizesAndRefreshes() throws Exception {
		actDevFunction f = Rig.functions(Rig.lanCamera());
		Rig.await(() -> f._sd);
		tap(f.list, 1);
		actRemoteFileLst files = Rig.next(f);
		Rig.await(() -> files.list.getAdapter() != null && files.list.getChildCount() == 2);
		assertEquals("Front door", text(files.title));
		// Names carry two leading spaces, and sizes are shown in MB with two decimals.
		assertEquals("  cam00001_20261201_080000.mp4", text(files.list.getChildAt(0).findViewById(R.id.maintext)));
		assertEquals("1.50(MB)", text(files.list.getChildAt(0).findViewById(R.id.size)));
		assertEquals("3.00(MB)", text(files.list.getChildAt(1).findViewById(R.id.size)));
		assertEquals(640, actRemoteFileLst.recFileLst.get(0).Width);

		// Dropping the first REC line leaves one recording for the refresh to find.
		Rig.restartCamera(Rig.state().replaceFirst("REC=[^\n]*\n", ""));
		files.search.performClick();
		Thread.sleep(1000); // fetched; the two shown rows stay until the list is replaced
		tap(files.list, 1);
		Rig.await(() -> files.list.getChildCount() == 1);
		assertEquals("3.00(MB)", text(files.list.getChildAt(0).findViewById(R.id.size)));

		Rig.camera.stop();
		files.search.performClick(); // refresh with the camera gone
		Rig.awaitAlert("Could not load the recordings"); // after 5 s
		Rig.camera = null;
	}

	@Test
	public void aRecordingPlaysFromTheList() throws Exception {
		actDevFunction f = Rig.functions(Rig.lanCamera());
		Rig.await(() -> f._sd);
		tap(f.list, 1);
		actRemoteFileLst files = Rig.next(f);
		Rig.await(() -> files.list.getAdapter() != null);
		tap(files.list, 1);
		// Tapping marks the row as checked and starts playback of that file's path.
		assertTrue(actRemoteFileLst.recFileLst.get(1).IsChecked);
		actPlayRemote play = Rig.next(files);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("/sd/20261202/cam00001_20261202_093000.mp4", play.mRecoder.SelectRecNode.FileName);
		assertEquals(1, lib.jopengl_Render(actPlayRemote.Chl));
		Rig.frame(play.mRecoder);
		assertFalse(loading.isShowing());
		play.exit(null);
		assertEquals(0, lib.jopengl_Render(actPlayRemote.Chl));
	}

	static actIpcamSet settings(TDevNode node) throws Exception {
		actDevFunction f = Rig.functions(node);
		Rig.await(() -> f._sd || f._p2pConnected);
		tap(f.list, 2);
		actIpcamSet set = Rig.next(f);
		// isFinished marks the end of loading the settings; the short sleep lets the screen
		// settle.
		Rig.await(() -> set.isFinished);
		Thread.sleep(200);
		return set;
	}

	@Test
	public void cameraSettingsListOpensInfoAndWifi() throws Exception {
		actIpcamSet set = settings(Rig.lanCamera());
		ListView lv = set.getListView();
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Device information", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		assertEquals(actDevInfo.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		lv.performItemClick(null, 2, 2);
		assertEquals(actWifiSet.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, set.pixChoice); // 320 wide at 25 frames
	}

	@Test
	public void pixelAndFrameRateChoiceAndMissingWifi() throws Exception {
		TDevNode node = Rig.lanCamera();
		String base = Rig.state();
		// Each case is width, frame rate and the expected pixChoice; 640 at 30 frames matches no
		// choice and gives -1. Every case also turns Wi-Fi off.
		String[][] cases = { { "320", "30", "2" }, { "320", "10", "0" }, { "640", "30", "-1" }, { "640", "15", "3" } };
		for (String[] c : cases) {
			Rig.restartCamera(base.replace("VIDEO_Width1=320", "VIDEO_Width1=" + c[0])
					.replace("VIDEO_FrameRate1=25", "VIDEO_FrameRate1=" + c[1]).replace("INFO_ExistWiFi=1", "INFO_ExistWiFi=0"));
			// Rig.reset clears the previous screens so each case opens fresh.
			Rig.reset();
			actIpcamSet set = settings(node);
			assertEquals(c[0] + "/" + c[1], Integer.parseInt(c[2]), set.pixChoice);
		}
		actIpcamSet set = settings(node);
		set.getListView().performItemClick(null, 2, 2);
		assertEquals("The camera has no Wi-Fi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deviceInfoShowsElevenRows() throws Exception {
		actIpcamSet set = settings(Rig.lanCamera());
		set.getListView().performItemClick(null, 0, 0);
		actDevInfo info = Rig.next(set);
		Rig.await(() -> info.list.getAdapter() != null);
		// Each row is " Label: value", with the value taken from the camera.
		assertEquals(11, info.list.getAdapter().getCount());
		assertEquals(" Name: IPCAM_cam00001", info.list.getAdapter().getItem(0));
		assertEquals(" Model: IPC-100", info.list.getAdapter().getItem(1));
		assertEquals(" Disk size: 7580MB", info.list.getAdapter().getItem(4));
		assertEquals(" Ethernet: On", info.list.getAdapter().getItem(6));
		assertEquals(" DDNS domain: cam00001.example.net", info.list.getAdapter().getItem(10));
	}

	@Test
	public void deviceInfoFailureAlerts() throws Exception {
		actIpcamSet set = settings(Rig.lanCamera());
		Rig.camera.stop();
		Rig.camera = null;
		set.getListView().performItemClick(null, 0, 0);
		org.robolectric.Robolectric.buildActivity(actDevInfo.class, shadowOf(set).getNextStartedActivity())
				.setup().pause().stop().destroy(); // left at once
		ShadowAlertDialog.reset();
		Thread.sleep(5500);
		Rig.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		set.getListView().performItemClick(null, 0, 0);
		actDevInfo info = Rig.next(set);
		// On failure the alert shows and rows keep their labels with empty values.
		Rig.awaitAlert("Could not load the device information"); // after 5 s
		assertEquals(" Name: ", info.list.getAdapter().getItem(0));
	}

	@Test
	public void alarmSettingsGoToTheCameraAndThePhone() throws Exception {
		actIpcamSet set = settings(withPassword(Rig.lanCamera(), "a&b #1"));
		set.getListView().performItemClick(null, 1, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The toggles start from the camera: motion detection on, sound detection off.
		assertTrue(set.tg4.isChecked()); // motion detection is on in the camera
		assertFalse(set.tg5.isChecked());
		set.tg5.performClick();
		set.tg1.performClick();
		Rig.ok(d);
		// tg5 goes to the camera as sound detection, while tg1 is only saved on the phone as the
		// node's IsVibrate.
		awaitState("AUDIO_SoundTouchActive=1");
		assertTrue(Rig.state().contains("MD_Active=1\n"));
		java.util.ArrayList<TDevNode> saved = new java.util.ArrayList<>();
		TApp.LoadFromFile(saved);
		assertTrue(saved.get(0).IsVibrate);
		assertFalse(saved.get(0).IsSound);
	}

	static actWifiSet wifi(TDevNode node) throws Exception {
		actIpcamSet set = settings(node);
		set.getListView().performItemClick(null, 2, 2);
		actWifiSet w = Rig.next(set);
		Rig.await(() -> w.wifiSteFinished && !w.mydialog.isShowing());
		return w;
	}

	@Test
	public void wifiStateScanAndAccessPointMode() throws Exception {
		actWifiSet w = wifi(Rig.lanCamera());
		assertTrue(w.staBtn.isChecked());
		assertTrue(w.wifiBox.isChecked());
		assertEquals("HomeNet", text(w.curLink));
		// The extra WIFI line adds a third scanned network.
		Rig.restartCamera(Rig.state() + "WIFI=name:My Home signal:60 type:WPA x:x auth:WPA2PSK enc=AES\n");
		w.search.performClick();
		Rig.await(() -> w.list.getAdapter() != null && w.list.getChildCount() == 3);
		assertEquals("  HomeNet", text(w.list.getChildAt(0).findViewById(R.id.maintext)));
		assertEquals("  My Home", text(w.list.getChildAt(2).findViewById(R.id.maintext)));
		assertEquals("Signal: 80", text(w.list.getChildAt(0).findViewById(R.id.signal)));

		// AP mode fills in the name IPCAM_AP_ and the device id; passwords shorter than 8
		// characters are refused before anything is sent.
		w.apBtn.performClick();
		assertEquals("IPCAM_AP_cam00001", w.nme.getText().toString());
		w.pwd.setText("short");
		w.set(null);
		assertEquals("The password needs at least 8 characters", ShadowToast.getTextOfLatestToast());
		w.nme.setText("MyCam AP");
		w.pwd.setText("apsecret9");
		w.set(null);
		Rig.awaitAlert("The camera restarts to use the new network");
		assertTrue(Rig.state().contains("wifi_IsAPMode=1\nwifi_SSID_AP=MyCam AP\nwifi_Password_AP=apsecret9\n"));
		// Reopening with the same intent must read AP mode back from the camera.
		actWifiSet again = org.robolectric.Robolectric.buildActivity(actWifiSet.class, Rig.started).setup().get();
		Rig.await(() -> again.wifiSteFinished && !again.mydialog.isShowing());
		assertTrue(again.apBtn.isChecked());
		assertEquals("MyCam AP", text(again.curLink));
	}

	static actWifiSetInputRoute join(actWifiSet w, int position) throws Exception {
		w.search.performClick();
		Rig.await(() -> w.list.getAdapter() != null);
		tap(w.list, position);
		return Rig.next(w);
	}

	@Test
	public void joiningANetworkSendsItAndReportsTheName() throws Exception {
		actWifiSet w = wifi(Rig.lanCamera());
		actWifiSetInputRoute in = join(w, 0);
		assertEquals("HomeNet", text(in.nme));
		in.pwd.setText("1234567");
		in.set(null);
		assertEquals("The password needs at least 8 characters", ShadowToast.getTextOfLatestToast());
		// Spaces are removed before sending, so "new pass 99" arrives as newpass99. auth and enc
		// come from the scanned network.
		in.pwd.setText("new pass 99");
		in.set(null);
		Rig.await(() -> in.isFinishing());
		assertEquals("Settings sent", ShadowToast.getTextOfLatestToast());
		assertTrue(Rig.state().contains("wifi_SSID_STA=HomeNet\nwifi_Password_STA=newpass99\n"));
		assertTrue(Rig.state().contains("wifi_auth=2\nwifi_enc=2\n"));
		// Handing the result back updates the current link and shows the restart notice.
		shadowOf(w).receiveResult(Rig.started, 0, shadowOf(in).getResultIntent());
		assertEquals("HomeNet", text(w.curLink));
		assertEquals("The camera restarts to use the new network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		actWifiSetInputRoute unreachable = join(w, 0);
		Rig.camera.stop();
		Rig.camera = null;
		unreachable.pwd.setText("new pass 99");
		// With the camera gone the screen still finishes, but with a failure toast and no result.
		unreachable.set(null);
		Rig.await(() -> unreachable.isFinishing());
		assertEquals("Setting failed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unreachable).getResultIntent());
	}

	@Test
	public void wepKeysHaveFiveTenThirteenOrTwentySixCharacters() throws Exception {
		actWifiSet w = wifi(Rig.lanCamera());
		actWifiSetInputRoute in = join(w, 1);
		// Lengths 4, 6, 11 and 27 are refused; the 10-character key is sent with EncryptType=1 and
		// auth=1.
		for (String bad : new String[] { "1234", "123456", "12345678901", "123456789012345678901234567" }) {
			in.pwd.setText(bad);
			in.set(null);
			assertEquals("A WEP key has 5, 10, 13 or 26 characters", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(Rig.state().contains("wifi_SSID_STA=OldRouter"));
		in.pwd.setText("abcdefghij");
		in.set(null);
		awaitState("wifi_SSID_STA=OldRouter\nwifi_Password_STA=abcdefghij");
		assertTrue(Rig.state().contains("wifi_EncryptType=1\n"));
		assertTrue(Rig.state().contains("wifi_auth=1\n"));
	}

	@Test
	public void p2pDeviceRequestsGoThroughTheTunnel() throws Exception {
		Rig.camera("stubs/data/camera.state");
		TDevNode p2p = Rig.node("cam00001", "Front door", "", "", 4);
		p2p.UID = "UIDCAM00001";
		actPlayLive live = live(p2p);
		// An upward fling sends cmd=1; this request and the following GPIO, alarm, info and Wi-Fi
		// requests all go through the P2P tunnel.
		live.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 100, 0), 0, 0);
		awaitState("cmd=1");
		live.ledBtn.performClick();
		actGpioCtrl gpio = Rig.next(live);
		Rig.await(() -> gpio._sta1 == 1);
		gpio.switch3.performClick();
		gpio.open.performClick();
		gpio.set(null);
		awaitState("GPIO=101");

		Rig.reset();
		actIpcamSet set = settings(p2p);
		set.getListView().performItemClick(null, 1, 1);
		assertTrue(set.tg4.isChecked());
		// tg6 turns on mail alarms, sent as SMTP_Active=1.
		set.tg6.performClick();
		Rig.ok(ShadowAlertDialog.getLatestAlertDialog());
		awaitState("SMTP_Active=1");
		set.getListView().performItemClick(null, 0, 0);
		actDevInfo info = Rig.next(set);
		Rig.await(() -> info.list.getAdapter() != null);
		assertEquals(" SN: cam00001", info.list.getAdapter().getItem(2));
		set.getListView().performItemClick(null, 2, 2);
		actWifiSet w = Rig.next(set);
		Rig.await(() -> w.wifiSteFinished);
		assertTrue(w.staBtn.isChecked());
	}
}
