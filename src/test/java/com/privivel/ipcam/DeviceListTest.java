/*
 * Exercises the device list screen main and the screens it opens, under Robolectric, with each
 * test starting from the empty state that Rig.reset sets up. Tests seed the saved list through
 * TApp.SaveToFile, open main through Rig.launch or Rig.openMain, and drive views, dialogs and
 * menus by clicking. Each test then checks both the static main.NodeLst and what TApp.LoadFromFile
 * reads back from disk. Work that finishes off the main thread (search, connection lookup, smart
 * config) is awaited with Rig.await, which keeps idling the main looper until a condition holds.
 * Child screens such as actDevAddIP are built from the Intent main started, and their result is
 * handed back through Rig.result.
 */
package com.privivel.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.laomo.zxing.CaptureActivity;
import com.privivel.wifiipcam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device list jobs on main. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends Rig
{
	/**
	 * Reads the text of view id in the i-th laid-out row; only rows that exist as ListView
	 * children count, so callers first await getChildCount before reading one.
	 */
	static String row(ListView list, int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	/**
	 * Replaces the saved device file with exactly these nodes, in this order; the array is copied
	 * into an ArrayList because SaveToFile takes one.
	 */
	static void save(TDevNode... nodes) {
		TApp.SaveToFile(new ArrayList<>(Arrays.asList(nodes)));
	}

	/**
	 * Loads into a fresh list, so assertions see what reached the file rather than the in-memory
	 * main.NodeLst.
	 */
	static ArrayList<TDevNode> saved() throws Exception {
		ArrayList<TDevNode> l = new ArrayList<>();
		TApp.LoadFromFile(l);
		return l;
	}

	/**
	 * Makes the shadow WifiManager report this SSID as the connected network, which search and
	 * smart config then read.
	 */
	static void setSsid(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) Rig.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Drives the add/change form that main started and hands its result back to main. */
	static void form(main m, String sn, String name, String user, String psd) {
		// getNextStartedActivity consumes the Intent, so each call handles the next screen main
		// started exactly once.
		Intent started = shadowOf(m).getNextStartedActivity();
		actDevAddIP form = Robolectric.buildActivity(actDevAddIP.class, started).setup().get();
		((EditText) form.findViewById(R.id.edtSN)).setText(sn);
		((EditText) form.findViewById(R.id.edtDevName)).setText(name);
		((EditText) form.findViewById(R.id.edtUserName)).setText(user);
		((EditText) form.findViewById(R.id.edtPassword)).setText(psd);
		// Done validates the fields, and finishing proves the input was accepted; a refused form
		// stays open and the assertion below fails.
		form.findViewById(R.id.BtnDone).performClick();
		assertTrue(form.isFinishing());
		// Pauses main, delivers the form's result Intent and resumes it, so main applies the add,
		// change or delete.
		Rig.result(started, form);
	}

	@Test
	public void startOpensMainListingSavedDevices() throws Exception {
		// Two saved nodes, so the list must show exactly two rows in saved order.
		save(Rig.node("cam00001", "Front door", "127.0.0.1", "80", 2), Rig.node("cam00002", "Garage", "127.0.0.1", "80", 2));
		main m = Rig.launch();
		assertTrue(Rig.services.containsKey(TPollingService.class));
		assertTrue(Rig.services.containsKey(TAlarmService.class));
		ListView list = (ListView) m.findViewById(R.id.list);
		// Rows appear only after layout on the looper, hence the wait instead of a direct read.
		Rig.await(() -> list.getChildCount() == 2);
		assertEquals("Front door", row(list, 0, R.id.edtDevName));
		assertEquals("Garage", row(list, 1, R.id.edtDevName));
		// The serial cell starts with the serial and then a bracketed connection-type label,
		// traced in listRowsNameTheConnectionTypeInItsColour.
		assertTrue(row(list, 1, R.id.edtSN).startsWith("cam00002["));

		Configuration land = new Configuration(m.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change recreates the screen, and an adapter count of 2 shows the list
		// is rebuilt from state that outlives it.
		Rig.mainController.configurationChange(land); // the turned screen still lists both
		assertEquals(2, ((ListView) m.findViewById(R.id.list)).getAdapter().getCount());

		// A second splash is opened and left with Back; the 2100 ms sleep is longer than the
		// roughly 2 s delay Rig.launch waits for main, so main would have started had Back not
		// stopped it.
		Activity splash = Robolectric.buildActivity(actSplash.class).setup().get();
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Thread.sleep(2100);
		Rig.idle();
		assertNull(shadowOf(splash).getNextStartedActivity()); // left before main opened
	}

	@Test
	public void searchMergesFoundCamerasWithManualOnesAndSavesThem() throws Exception {
		// The CameraServer answers the search with the device cam00001.
		Rig.camera("stubs/data/camera.state");
		save(Rig.node("man00001", "Manual", "127.0.0.1", "81", 2));
		main m = Rig.openMain();
		m.findViewById(R.id.BtnSearch).performClick();
		Rig.await(() -> "Search finished".equals(ShadowToast.getTextOfLatestToast()));
		// The manual node keeps index 0 and the found camera is appended at index 1.
		assertEquals(2, main.NodeLst.size());
		TDevNode found = main.NodeLst.get(1);
		assertEquals("cam00001", found.SN);
		// The found HTTP port is the one the CameraServer actually listens on, which Rig.camera
		// picks at random.
		assertEquals(Integer.toString(Rig.camera.port()), found.HttpPort);
		assertEquals("UIDCAM00001", found.UID);
		assertEquals("cam00001", saved().get(1).SN);
		assertEquals(2, ((ListView) m.findViewById(R.id.list)).getAdapter().getCount());
		// No Wi-Fi setup offer, unlike searchOnTheCameraAccessPointOffersWifiSetup, because no
		// camera access point SSID is set.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchUpdatesAKnownSerialAndDropsSearchedDevicesNoLongerFound() throws Exception {
		Rig.camera("stubs/data/camera.state");
		// Marked as not added by hand, so a search that no longer finds it must drop it.
		TDevNode gone = Rig.node("old00001", "Gone", "127.0.0.1", "80", 2);
		gone.IsManualAdd = false;
		// cam00001 is saved with an empty address and port, and the search must fill them in from
		// the found record.
		save(Rig.node("cam00001", "Mine", "", "", 2), gone);
		main m = Rig.openMain();
		m.findViewById(R.id.BtnSearch).performClick();
		Rig.await(() -> "Search finished".equals(ShadowToast.getTextOfLatestToast()));
		ArrayList<TDevNode> l = saved();
		// Only the found serial remains: the known entry is updated in place and the searched-only
		// one is removed.
		assertEquals(Arrays.asList("cam00001"), sns(l));
		assertEquals("127.0.0.1", l.get(0).DevIP);
		assertEquals("IPCAM_cam00001", l.get(0).DevName);
		assertEquals("7000", l.get(0).DataPort);
		assertEquals("", l.get(0).DDNSServer); // NULL in the search record
		assertEquals("cam00001.example.net", l.get(0).DDNSHost);
		// The update keeps the manual flag of the saved entry instead of the found record's.
		assertTrue(l.get(0).IsManualAdd);
	}

	@Test
	public void deviceListSurvivesASaveAndLoad() throws Exception {
		TDevNode n = Rig.node("cam00005", "Shed", "127.0.0.1", "8085", 4);
		n.DataPort = "7005";
		n.DevMAC = "00:11:22:33:44:66";
		n.DDNSServer = "ddns.example.net";
		n.DDNSHost = "shed.example.net";
		n.UID = "UIDSHED";
		n.UserName = "root";
		n.Password = "pw";
		n.UIDPsd = "654321";
		// Non-default flags, so the round trip is seen to keep both true and false values.
		n.IsManualAdd = false;
		n.IsVibrate = true;
		n.IsCapture = true;
		save(n, Rig.node("cam00006", "Barn", "", "", 2));
		ArrayList<TDevNode> l = saved();
		assertEquals(2, l.size());
		TDevNode r = l.get(0);
		assertEquals(Arrays.asList("cam00005", "Shed", "127.0.0.1", "8085", "7005", "00:11:22:33:44:66", "ddns.example.net",
				"shed.example.net", "UIDSHED", "root", "pw", "654321"), Arrays.asList(r.SN, r.DevName, r.DevIP, r.HttpPort,
				r.DataPort, r.DevMAC, r.DDNSServer, r.DDNSHost, r.UID, r.UserName, r.Password, r.UIDPsd));
		assertEquals(4, r.ConnType);
		// IsSound is never set here, so false shows an unset flag also survives the save and load.
		assertEquals(Arrays.asList(false, true, false, true), Arrays.asList(r.IsManualAdd, r.IsVibrate, r.IsSound, r.IsCapture));
		// The second node keeps the manual flag that Rig.node gives every node.
		assertTrue(l.get(1).IsManualAdd);
	}

	@Test
	public void listRowsNameTheConnectionTypeInItsColour() throws Exception {
		save(Rig.node("cam00001", "A", "127.0.0.1", "80", 2), Rig.node("cam00002", "B", "", "", 2));
		main m = Rig.openMain();
		ListView list = (ListView) m.findViewById(R.id.list);
		// Labels by ConnType index 0 to 5: Unavailable, No network, LAN, DDNS, P2P, Offline; P2P
		// shows the UID instead of the IP address.
		String[] expected = { "cam00001[Unavailable]127.0.0.1", "cam00001[No network]127.0.0.1", "cam00001[LAN]127.0.0.1",
				"cam00001[DDNS]127.0.0.1", "cam00002[P2P]UIDCAM2", "cam00001[Offline]127.0.0.1" };
		// Red marks the three unreachable states and blue the three connected ones.
		int[] colour = { Color.RED, Color.RED, Color.BLUE, Color.BLUE, Color.BLUE, Color.RED };
		for (int type = 0; type < 6; type++) {
			// Type 4 (P2P) is tried on row 1, whose empty IP leaves only the UID to show; every
			// other type is tried on row 0.
			int i = type == 4 ? 1 : 0;
			main.NodeLst.get(i).ConnType = type;
			main.NodeLst.get(i).UID = "UIDCAM2";
			// A new adapter builds a fresh row view, so the ConnType just set shows without
			// refreshing main's own list.
			TextView text = (TextView) m.new listAdapter(m).getView(i, null, list).findViewById(R.id.edtSN);
			assertEquals(expected[type], text.getText().toString());
			Spanned sp = (Spanned) text.getText();
			assertEquals(colour[type], sp.getSpans(0, sp.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		}
	}

	@Test
	public void searchOnTheCameraAccessPointOffersWifiSetup() throws Exception {
		Rig.camera("stubs/data/camera.state");
		// An SSID in the camera's access-point form makes the search offer Wi-Fi setup instead of
		// only listing the camera.
		setSsid("IPCAM_AP_cam00001");
		main m = Rig.openMain();
		m.findViewById(R.id.BtnSearch).performClick();
		Rig.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The offer names the device as IPCAM_ followed by its serial.
		assertEquals("IPCAM_cam00001", shadowOf(d).getMessage().toString());
		Rig.ok(d);
		Intent wifi = shadowOf(m).getNextStartedActivity();
		assertEquals(actWifiSet.class.getName(), wifi.getComponent().getClassName());
		// The setup screen gets the camera's real HTTP port as the "httpport" extra.
		assertEquals(Integer.toString(Rig.camera.port()), wifi.getStringExtra("httpport"));
		actWifiSet w = Robolectric.buildActivity(actWifiSet.class, wifi).setup().get();
		assertEquals("HomeNet", CameraTest.text(CameraTest.join(w, 0).nme)); // the new camera is the selected one
		// Accepting the offer also made the found camera main's selected node.
		assertEquals("cam00001", main.App.SelectNode.SN);
	}

	@Test
	public void addAppendsAndSavesANewDevice() throws Exception {
		main m = Rig.openMain();
		m.findViewById(R.id.BtnAdd).performClick();
		// The serial is typed in upper case and expected back in lower case.
		form(m, "CAM00077", "Yard", "admin", "pw");
		assertEquals(1, main.NodeLst.size());
		assertEquals("cam00077", main.NodeLst.get(0).SN);
		assertEquals("Yard", saved().get(0).DevName);
		assertTrue(saved().get(0).IsManualAdd);
		assertTrue(new File(m.getFilesDir(), "DevLst.xml").exists()); // passwords stay private
		// Nothing is written to external storage, the other place a DevLst.xml could be read from.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "DevLst.xml").exists());
	}

	@Test
	public void addRefusesEmptyFieldsAndKnownSerials() throws Exception {
		save(Rig.node("cam00077", "Yard", "", "", 2));
		main m = Rig.openMain();
		m.findViewById(R.id.BtnAdd).performClick();
		Intent started = shadowOf(m).getNextStartedActivity();
		actDevAddIP form = Robolectric.buildActivity(actDevAddIP.class, started).setup().get();
		((EditText) form.findViewById(R.id.edtSN)).setText("cam00088");
		// Only the serial is filled, so the form refuses it with a toast and stays open.
		form.findViewById(R.id.BtnDone).performClick(); // the password is still empty
		assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		m.findViewById(R.id.BtnAdd).performClick();
		// The form itself accepts a known serial (form() asserts it finishes), but main does not
		// add it: the count stays 1 and the first name is kept.
		form(m, "cam00077", "Twice", "admin", "pw");
		assertEquals(1, main.NodeLst.size());
		assertEquals("Yard", saved().get(0).DevName);
	}

	@Test
	public void scanFillsTheAddFormFromAQrCode() throws Exception {
		// Encodes the serial in mixed case as a 200 by 200 QR matrix.
		BitMatrix qr = new QRCodeWriter().encode("CAM00042", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Set modules become opaque black pixels and the rest opaque white.
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				bmp.setPixel(x, y, qr.get(x, y) ? 0xff000000 : 0xffffffff);
		// The image is written as qrcode.png on external storage before the scanner screen is
		// built, and that screen is then expected to finish at once with a result.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "qrcode.png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Intent add = new Intent(Rig.app(), actDevAddIP.class).putExtra("type", "add");
		actDevAddIP form = Robolectric.buildActivity(actDevAddIP.class, add).setup().get();
		// Starts the scanner; the form's next started Intent must be CaptureActivity.
		form.findViewById(R.id.BtnDelete).performClick(); // labelled Scan in add mode
		Intent scan = shadowOf(form).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		assertTrue(capture.isFinishing());
		// Delivers the scan result with code 0, the code this form reads a scan from.
		shadowOf(form).receiveResult(scan, 0, shadowOf(capture).getResultIntent());
		// The scanned serial is lowercased and the name defaults to IPCAM_ followed by the serial.
		assertEquals("cam00042", ((EditText) form.findViewById(R.id.edtSN)).getText().toString());
		assertEquals("IPCAM_cam00042", ((EditText) form.findViewById(R.id.edtDevName)).getText().toString());
		// A cancelled scan with no data must not crash or clear the form.
		shadowOf(form).receiveResult(scan, Activity.RESULT_CANCELED, null); // backed out of the scanner
		// A URL result fills the serial with its host part, here cam7.
		shadowOf(form).receiveResult(scan, 0, new Intent().putExtra("str", "http://cam7:80"));
		assertEquals("cam7", ((EditText) form.findViewById(R.id.edtSN)).getText().toString());
	}

	@Test
	public void changeUpdatesTheChosenDevice() throws Exception {
		save(Rig.node("cam00001", "Front door", "", "", 2), Rig.node("cam00002", "Garage", "", "", 2));
		main m = Rig.openMain();
		ListView list = (ListView) m.findViewById(R.id.list);
		// A long click on row 1 opens the row menu, where item 1 is change.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// peek leaves the Intent queued, so form() below can still take the same one.
		Intent change = shadowOf(m).peekNextStartedActivity();
		actDevAddIP shown = Robolectric.buildActivity(actDevAddIP.class, change).setup().get();
		// The change form opens filled with the chosen device's current values.
		assertEquals("Garage", ((EditText) shown.findViewById(R.id.edtDevName)).getText().toString());
		form(m, "cam00002", "Carport", "root", "secret");
		assertEquals("Carport", main.NodeLst.get(1).DevName);
		assertEquals("root", saved().get(1).UserName);
		assertEquals("secret", saved().get(1).Password);
		// The other device is saved unchanged.
		assertEquals("Front door", saved().get(0).DevName);
	}

	@Test
	public void deleteRemovesADeviceFromTheListMenuOrTheForm() throws Exception {
		save(Rig.node("cam00001", "Front door", "", "", 2), Rig.node("cam00002", "Garage", "", "", 2),
				Rig.node("cam00003", "Attic", "", "", 2));
		main m = Rig.openMain();
		ListView list = (ListView) m.findViewById(R.id.list);
		// Long click on row 0, then menu item 0 deletes it straight from the list.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Arrays.asList("cam00002", "cam00003"), sns(saved()));
		// The thumbnail list is reloaded to one entry per remaining row.
		assertEquals(2, main.ImgLst.size()); // one thumbnail a row, reloaded

		// Row 1 (now cam00003) is deleted instead from the change form's Delete button.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent started = shadowOf(m).getNextStartedActivity();
		actDevAddIP form = Robolectric.buildActivity(actDevAddIP.class, started).setup().get();
		form.findViewById(R.id.BtnDelete).performClick();
		Rig.result(started, form);
		assertEquals(Arrays.asList("cam00002"), sns(saved()));
		// main's list shows the removal after the form's result is handled.
		assertEquals(1, list.getAdapter().getCount());
	}

	/**
	 * Serials in list order, so whole saved lists compare in one assertion.
	 */
	static ArrayList<String> sns(ArrayList<TDevNode> l) {
		ArrayList<String> r = new ArrayList<>();
		for (TDevNode n : l)
			r.add(n.SN);
		return r;
	}

	@Test
	public void connectionLookupUpdatesTypeAndAddress() throws Exception {
		// Registry lines read serial, connection type, address (the UID for type 4), HTTP port and
		// data port.
		Rig.cloud("cam00001,2,127.0.0.1,8081,7001", "cam00002,4,UIDCAM2,0,0");
		save(Rig.node("cam00001", "Front door", "", "", 2), Rig.node("cam00002", "Garage", "", "", 2));
		main m = Rig.openMain();
		ListView list = (ListView) m.findViewById(R.id.list);
		// Waits for at least one finished lookup and for row 1 to show the UID, since the two
		// answers may arrive in either order.
		Rig.await(() -> main.GetConnInfoFromSvr_Total > 0 && list.getChildCount() == 2
				&& row(list, 1, R.id.edtSN).contains("UIDCAM2"));
		assertEquals("127.0.0.1", main.NodeLst.get(0).DevIP);
		assertEquals("8081", main.NodeLst.get(0).HttpPort);
		assertEquals("cam00001[LAN]127.0.0.1", row(list, 0, R.id.edtSN));
		assertEquals("cam00002[P2P]UIDCAM2", row(list, 1, R.id.edtSN));
		// A P2P answer sets the UID but leaves the IP address empty.
		assertEquals("", main.NodeLst.get(1).DevIP);
	}

	@Test
	public void connectionLookupWithoutAnswerOrNetwork() throws Exception {
		save(Rig.node("cam00001", "Front door", "127.0.0.1", "80", 3));
		ConnectivityManager cm = (ConnectivityManager) Rig.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The original network is kept to restore it later; with none active, the lookup cannot
		// run.
		shadowOf(cm).setActiveNetworkInfo(null);
		main m = Rig.openMain();
		// Without a network the device ends in ConnType 5, the Offline label.
		Rig.await(() -> main.NodeLst.get(0).ConnType == 5);
		ListView list = (ListView) m.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping an offline device only shows a toast and opens no screen.
		assertEquals("The camera is not available", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(m).getNextStartedActivity());

		// The registry has no line for cam00001, so once the network returns the lookup falls back
		// to LAN, type 2.
		shadowOf(cm).setActiveNetworkInfo(network); // the registry does not know cam00001: LAN
		Rig.await(() -> main.NodeLst.get(0).ConnType == 2);
	}

	@Test
	public void smartConfigHandsTheNetworkToTheCamerasAndReportsThem() throws Exception {
		Rig.camera("stubs/data/camera.state");
		setSsid("HomeNet5");
		ActivityController<actSmartConfig> c = Robolectric.buildActivity(actSmartConfig.class).setup();
		actSmartConfig sc = c.get();
		// The SSID field is prefilled with the connected network.
		assertEquals("HomeNet5", sc.edtSSID.getText().toString());
		sc.btnStart.performClick();
		// The first Start has an empty password, so it is refused with a toast.
		assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
		sc.edtPassword.setText("secret123");
		sc.btnStart.performClick();
		// Start stays disabled while configuring, which blocks a second parallel run.
		assertFalse(sc.btnStart.isEnabled());
		// The SSID and password reached the camera and were written into its state file.
		assertTrue(Rig.state().contains("wifi_SSID_STA=HomeNet5\nwifi_Password_STA=secret123"));
		// Each camera that answers is reported by its address in a toast.
		Rig.await(() -> "127.0.0.1".equals(ShadowToast.getTextOfLatestToast()));
		// Cancelling the progress dialog ends the run and re-enables Start.
		ShadowDialog.getLatestDialog().cancel();
		Rig.await(() -> sc.btnStart.isEnabled());
		sc.btnStart.performClick();
		// Destroying the screen during a run must leave no dialog showing.
		c.pause().stop().destroy(); // closed while configuring
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void languageChoiceReloadsTheScreenAndIsKept() throws Exception {
		main m = Rig.openMain();
		m.findViewById(R.id.BtnLanguage).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// List item 0 picks the first language; OK applies it and main redraws its title at once.
		d.getListView().performItemClick(null, 0, 0);
		Rig.ok(d);
		assertEquals("摄像机列表", ((TextView) m.findViewById(R.id.lblTitle)).getText().toString());
		// The choice is kept as its list index under "choice" in the "LANGUAGE" preferences.
		assertEquals(0, m.getSharedPreferences("LANGUAGE", 0).getInt("choice", -1));
		// A fresh main reads the saved choice and starts in that language.
		main again = Rig.openMain();
		assertEquals("摄像机列表", ((TextView) again.findViewById(R.id.lblTitle)).getText().toString());
		again.findViewById(R.id.BtnLanguage).performClick(); // Traditional Chinese has its own strings
		AlertDialog tw = ShadowAlertDialog.getLatestAlertDialog();
		tw.getListView().performItemClick(null, 1, 1);
		Rig.ok(tw);
		assertEquals("攝影機列表", ((TextView) again.findViewById(R.id.lblTitle)).getText().toString());
		again.findViewById(R.id.BtnLanguage).performClick();
		AlertDialog th = ShadowAlertDialog.getLatestAlertDialog();
		th.getListView().performItemClick(null, 4, 4);
		Rig.ok(th);
		// Item 4 switches the application locale's language to "th", not only main's views.
		assertEquals("th", Rig.app().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void helpShowsTheInstructions() throws Exception {
		main m = Rig.openMain();
		m.findViewById(R.id.BtnHelp).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Help", shadowOf(d).getTitle().toString());
		// The help dialog's body is a TextView with the instructions text.
		assertTrue(((TextView) shadowOf(d).getView()).getText().toString().startsWith("Search finds cameras"));
	}

	@Test
	public void alarmSettingsAreSavedAndRefreshTheService() throws Exception {
		// The service is started before main opens, so main's changes reach this instance.
		TAlarmService service = Rig.startAlarmService();
		main m = Rig.openMain();
		// Vibration is on by default.
		assertTrue(service.vib);
		Rig.menu(m, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Toggles tg11 and tg33 before OK; the assertions below show vibration and capture turned
		// off and sound on.
		d.findViewById(R.id.tg11).performClick();
		d.findViewById(R.id.tg33).performClick();
		Rig.ok(d);
		assertFalse(m.getSharedPreferences("almarm set", 0).getBoolean("vib", true));
		assertTrue(m.getSharedPreferences("almarm set", 0).getBoolean("sound", false));
		assertFalse(m.getSharedPreferences("almarm set", 0).getBoolean("capture", true));
		// The running service sees the new settings without a restart.
		assertFalse(service.vib);
		assertFalse(service.capture);
	}

	@Test
	public void pushIntervalIsSavedAndRestartsPolling() throws Exception {
		main m = Rig.openMain();
		// Reports polling as running, so main stops it before starting it again.
		ActivityManager.RunningServiceInfo polling = new ActivityManager.RunningServiceInfo();
		polling.service = new ComponentName(m, TPollingService.class);
		shadowOf((ActivityManager) m.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(polling));
		Rig.menu(m, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getListView().performItemClick(null, 0, 0);
		Rig.ok(d);
		// Item 0 of the interval list is saved as timer 0 under "almarm set".
		assertEquals(0, m.getSharedPreferences("almarm set", 0).getInt("timer", 1));
		assertEquals(TPollingService.class.getName(), shadowOf(Rig.app()).getNextStoppedService().getComponent().getClassName());
		// Rig.runStartedServices runs the restarted polling service.
		Rig.runStartedServices(); // polling, which starts the alarm service at once
		assertTrue(Rig.services.containsKey(TAlarmService.class));
		// After 30 s of looper time, polling has started the alarm service again.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		assertEquals(TAlarmService.class.getName(), shadowOf(Rig.app()).getNextStartedService().getComponent().getClassName());

		// A tap followed by Cancel, then OK with no tap, must both leave the saved timer
		// unchanged.
		Rig.menu(m, 2); // a tap then Cancel, then OK without a tap: the saved choice stays
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Rig.menu(m, 2);
		Rig.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, m.getSharedPreferences("almarm set", 0).getInt("timer", 1));
	}

	@Test
	public void exitFinishesEveryScreenAndClearsNotifications() throws Exception {
		main m = Rig.openMain();
		m.onKeyDown(KeyEvent.KEYCODE_BACK, null); // posts the notification
		// A second open screen, which exit must also finish.
		actDevAddIP form = Robolectric.buildActivity(actDevAddIP.class,
				new Intent(Rig.app(), actDevAddIP.class).putExtra("type", "add")).setup().get();
		// Options item 0 exits.
		Rig.menu(m, 0);
		assertTrue(m.isFinishing());
		assertTrue(form.isFinishing());
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exit also clears the notification that Back posted.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void backGoesHomeAndLeavesANotificationThatReopensMain() throws Exception {
		main m = Rig.openMain();
		m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		Intent home = shadowOf(m).getNextStartedActivity();
		// Back goes to the home screen instead of finishing main, and flags the app as
		// backgrounded.
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(main.App.IsBackGround);
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0's tap Intent reopens main.
		android.app.Notification n = shadowOf(nm).getNotification(0);
		assertEquals(main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Pausing main releases the wake lock it holds while shown.
		Rig.mainController.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
