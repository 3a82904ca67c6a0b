/*
 * Robolectric tests for the alarm path. The device list is saved and TAlarmService is started; it
 * must get an id from the cloud server run by Rig and send its subscription. Alarms the server
 * then pushes must raise a notification or a toast, vibrate, and store a picture in TApp.PathAlm,
 * each as the "almarm set" preferences allow. Further tests cover the subscription text,
 * resubscribing after the server forgets the phone, rejecting picture names that leave the folder,
 * the polling schedule from boot, and the newest-first picture grid in actAlarmImgLst. Several
 * tests sleep to let UDP exchanges finish.
 */
package com.privivel.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Alarm service, polling and alarm pictures. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends Rig
{
	static NotificationManager notifications() {
		return (NotificationManager) Rig.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * listFiles returns null when PathAlm does not exist, so callers that read length rely on the
	 * folder being there.
	 */
	static File[] pictures() {
		return new File(TApp.PathAlm).listFiles();
	}

	/** The alarm service with its id from the server and its subscription sent. */
	static TAlarmService subscribed(TDevNode... nodes) throws Exception {
		// The list is saved first so the service reads these nodes when it builds its
		// subscription. An 8-character uuid shows the server has answered, and the sleep gives the
		// subscription time to arrive.
		TApp.SaveToFile(new ArrayList<>(Arrays.asList(nodes)));
		TAlarmService s = Rig.startAlarmService();
		Rig.await(() -> s.uuid.length() == 8);
		Thread.sleep(300);
		return s;
	}

	@Test
	public void alarmServiceSubscribesAndNotifies() throws Exception {
		Rig.camera("stubs/data/camera.state");
		TDevNode p2p = Rig.node("cam00002", "Garage", "", "", 4);
		p2p.UID = "UIDCAM2";
		Rig.cloud("cam00002,4,UIDCAM2,0,0");
		TAlarmService s = subscribed(Rig.node("cam00001", "Front door", "127.0.0.1", "80", 2), p2p);
		assertEquals(s.uuid, Rig.app().getSharedPreferences("almarm set", 0).getString("uuid", ""));
		// The alarm text is device, then a number and event, then an optional picture URL,
		// separated by ~. This one points at the camera server's snapshot, so the picture is
		// downloaded.
		Rig.cloud.alarm("CAM00001~1,Motion~http://127.0.0.1:" + Rig.camera.port() + "/snap.jpg");
		Rig.await(() -> shadowOf(notifications()).size() == 1 && pictures().length == 1);
		Notification n = shadowOf(notifications()).getNotification(0);
		assertEquals("Camera alarm", n.tickerText.toString());
		assertEquals(main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf((Vibrator) Rig.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The picture name uses the device id as the alarm spelled it, an 8-digit date and a
		// 9-digit time with milliseconds, which is the form getTimeFromFileName parses.
		assertTrue(pictures()[0].getName().matches("CAM00001_\\d{8}_\\d{9}\\.jpg"));
		assertEquals(320, android.graphics.BitmapFactory.decodeFile(pictures()[0].getPath()).getWidth());

		Rig.openMain(); // in front: a toast, and the icon as picture when the alarm has none
		Rig.cloud.alarm("cam00001~1,Sound");
		Rig.await(() -> "cam00001:Sound".equals(ShadowToast.getTextOfLatestToast()) && pictures().length == 2);
		// With main in front the alarm is shown as a toast, so the notification count stays at
		// one.
		assertEquals(1, shadowOf(notifications()).size());
		Rig.cloud.alarm("cam00002~2,Motion"); // a P2P device, subscribed by its UID
		Rig.await(() -> "cam00002:Motion".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void forgottenPhoneIsAskedForItsSubscriptionAgain() throws Exception {
		TAlarmService s = subscribed(Rig.node("cam00001", "Front door", "127.0.0.1", "80", 2));
		Rig.cloud.stop(); // the server restarts and knows no phone
		Rig.cloud = standin.CloudServer.start(Rig.registry);
		Rig.app().startService(new Intent(Rig.app(), TAlarmService.class)); // heartbeat, answered sendsnlst
		// Runs the start so the heartbeat goes out; the sleep lets the sendsnlst reply bring the
		// subscription back before the alarm is sent.
		Rig.runStartedServices();
		Thread.sleep(500);
		Rig.cloud.alarm("cam00001~1,Motion");
		// The notification can only come if the subscription was sent again to the new server.
		Rig.await(() -> shadowOf(notifications()).size() == 1);
	}

	@Test
	public void alarmSettingsDecideVibrationAndPictures() throws Exception {
		Rig.app().getSharedPreferences("almarm set", 0).edit().putBoolean("vib", false).putBoolean("sound", false)
				.putBoolean("capture", false).commit();
		TAlarmService s = subscribed(Rig.node("cam00001", "Front door", "127.0.0.1", "80", 2));
		// With vibration, sound and capture all off, the message carries the uuid and language but
		// no device.
		assertEquals("s" + s.uuid + "/0", s.msg); // nothing wanted: no device subscribed
		Rig.app().getSharedPreferences("almarm set", 0).edit().putBoolean("sound", true).commit();
		// Turning sound back on makes the device wanted again; the sleep lets the new subscription
		// reach the server before the alarm.
		s.setmsg();
		Thread.sleep(300);
		Rig.cloud.alarm("cam00001~1,Motion");
		Rig.await(() -> shadowOf(notifications()).size() == 1);
		Thread.sleep(300);
		// The alarm still notifies, but vib off means no vibration and capture off means no
		// picture.
		assertFalse(shadowOf((Vibrator) Rig.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(0, pictures().length);
	}

	@Test
	public void subscriptionNamesTheLanguageAndEachDevice() throws Exception {
		TDevNode p2p = Rig.node("cam00002", "Garage", "", "", 4);
		p2p.UID = "UIDCAM2";
		TApp.SaveToFile(new ArrayList<>(Arrays.asList(Rig.node("cam00001", "Front door", "127.0.0.1", "80", 2), p2p)));
		Rig.app().getSharedPreferences("almarm set", 0).edit().putString("uuid", "x").commit();
		TAlarmService s = Rig.startAlarmService();
		// The expected text is the language code followed by each device's id, with the UID
		// standing in for the P2P device. Before any LANGUAGE choice is stored the code is 0.
		assertEquals("/0/cam00001/UIDCAM2", s.msg);
		int[] choice = { 0, 1, 2, 3 };
		// Choices 0 to 3 map to codes 1, 2, 0 and 3, so choice 2 shares code 0 with the unset
		// case.
		String[] code = { "1", "2", "0", "3" };
		for (int i = 0; i < choice.length; i++) {
			Rig.app().getSharedPreferences("LANGUAGE", 0).edit().putInt("choice", choice[i]).commit();
			s.setmsg();
			assertEquals("/" + code[i] + "/cam00001/UIDCAM2", s.msg);
		}
	}

	@Test
	public void alarmPicturesStayInTheAlarmFolder() throws Exception {
		Rig.camera("stubs/data/camera.state");
		TAlarmService s = subscribed(Rig.node("cam00001", "Front door", "127.0.0.1", "80", 2));
		// Tudp's private skt is read by reflection only to learn the local port, so a datagram can
		// be sent straight to the service.
		Field skt = Tudp.class.getDeclaredField("skt");
		skt.setAccessible(true);
		int port = ((DatagramSocket) skt.get(s.udp)).getLocalPort();
		// The device part starts with ../../ and the text ends with a NUL, as the service expects.
		byte[] alarm = ("../../cam00001~1,Motion~http://127.0.0.1:" + Rig.camera.port() + "/snap.jpg\0").getBytes();
		DatagramSocket server = new DatagramSocket(); // a server sending a name that leaves the folder
		server.send(new DatagramPacket(alarm, alarm.length, InetAddress.getByName("127.0.0.1"), port));
		server.close();
		Thread.sleep(1500);
		assertEquals(0, pictures().length);
		// Two parents up is where ../../ would have placed the file, so finding no cam00001_ name
		// there shows nothing escaped.
		File top = new File(TApp.PathAlm).getCanonicalFile().getParentFile().getParentFile();
		assertFalse(Arrays.toString(top.list()).contains("cam00001_"));
	}

	@Test
	public void pollingStartsTheAlarmServiceAtBootAndEveryInterval() throws Exception {
		// The boot broadcast must lead to a TPollingService start.
		Rig.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Rig.idle();
		assertEquals(TPollingService.class.getName(), shadowOf(Rig.app()).peekNextStartedService().getComponent().getClassName());
		// Running that start must start TAlarmService at once, before any interval has passed.
		Rig.runStartedServices();
		assertTrue(Rig.services.containsKey(TAlarmService.class));
		// With the default 60 s interval nothing is started at 59 s, and the next start comes
		// exactly at 60 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(shadowOf(Rig.app()).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(TAlarmService.class.getName(), shadowOf(Rig.app()).getNextStartedService().getComponent().getClassName());

		// Reporting the polling service as running makes actSplash stop it and start it again.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(Rig.app(), TPollingService.class);
		shadowOf((ActivityManager) Rig.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		Robolectric.buildActivity(actSplash.class).setup();
		assertEquals(TPollingService.class.getName(), shadowOf(Rig.app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(TPollingService.class.getName(), shadowOf(Rig.app()).getNextStartedService().getComponent().getClassName());

		// After destroy the pending post is removed, so five minutes pass with no start.
		Rig.services.remove(TPollingService.class).destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertNull(shadowOf(Rig.app()).getNextStartedService());
	}

	/**
	 * Writes a 64x48 JPEG and sets its modified time, so list order depends on that time and not
	 * on the name.
	 */
	static void picture(String name, long modified) throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffe53935);
		File f = new File(TApp.PathAlm + name);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		f.setLastModified(modified);
	}

	static String caption(GridView g, int i) {
		// The caption is the second child of each grid item layout.
		return ((TextView) ((LinearLayout) g.getAdapter().getView(i, null, g)).getChildAt(1)).getText().toString();
	}

	@Test
	public void alarmPicturesAreListedNewestFirstOpenedAndDeleted() throws Exception {
		// The modified times order the files 3, 2, 1, and the captions show the time from each
		// name with milliseconds dropped.
		picture("cam00001_20261201_080000.jpg", 1000000);
		picture("cam00001_20261203_101500123.jpg", 3000000);
		picture("cam00002_20261202_093000.jpg", 2000000);
		actAlarmImgLst a = Robolectric.buildActivity(actAlarmImgLst.class).setup().get();
		GridView g = (GridView) a.findViewById(com.privivel.wifiipcam.R.id.gv_imglist_imglist);
		Rig.await(() -> g.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("2026-12-03 10:15:00", "2026-12-02 09:30:00", "2026-12-01 08:00:00"),
				Arrays.asList(caption(g, 0), caption(g, 1), caption(g, 2)));

		// Position 1 is the second newest, cam00002, which opens in an image viewer.
		g.performItemClick(null, 1, 1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertTrue(view.getData().getPath().endsWith("/alarm/cam00002_20261202_093000.jpg"));

		// A long press on position 0 followed by the first dialog item deletes the newest file.
		g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		GridView g2 = (GridView) a.findViewById(com.privivel.wifiipcam.R.id.gv_imglist_imglist);
		Rig.await(() -> g2.getAdapter().getCount() == 2);
		assertFalse(new File(TApp.PathAlm + "cam00001_20261203_101500123.jpg").exists());

		// Menu item 0 confirmed with OK deletes every picture and empties the grid.
		Rig.menu(a, 0);
		Rig.ok(ShadowAlertDialog.getLatestAlertDialog());
		Rig.await(() -> pictures().length == 0 && g2.getAdapter().getCount() == 0);

		picture("cam00001_20261204_080000.jpg", 4000000);
		picture("cam00001_20261205_080000.jpg", 5000000);
		picture("cam00001_20261206_080000.jpg", 6000000);
		// A paused executor holds the background thumbnail loads, so a delete can land while they
		// are still pending.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		actAlarmImgLst b = Robolectric.buildActivity(actAlarmImgLst.class).setup().get();
		loads.runAll(); // the three thumbnails wait on the UI thread
		// Delivers one finished thumbnail to the UI thread; the other two are still waiting.
		shadowOf(Looper.getMainLooper()).runOneTask();
		GridView g3 = (GridView) b.findViewById(com.privivel.wifiipcam.R.id.gv_imglist_imglist);
		g3.getOnItemLongClickListener().onItemLongClick(g3, null, 0, 0); // deleted while loading
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		loads.runAll();
		Rig.idle();
		// The late results must not bring the deleted entry back, so two items remain.
		assertEquals(2, g3.getAdapter().getCount());
	}
}
