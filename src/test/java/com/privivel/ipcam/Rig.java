/*
 * Shared base for the device tests: JUnit calls reset before each test and tearDown after, and
 * static fields hold the cloud registry server, the CameraServer, main's controller and the
 * services created so far, which the helpers share. Helpers do what the system would under
 * Robolectric: they run started services, deliver screen results, open screens in the order
 * splash, main, then a device's functions screen, and click menus and dialog buttons. Every helper
 * that acts on the UI idles the main looper afterwards, so posted work has run before the test
 * asserts.
 */
package com.privivel.ipcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.CameraServer;
import standin.CloudServer;

/** The host's part under Robolectric: servers on 127.0.0.1, started services, the start sequence. */
public class Rig
{
	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void after() {
		tearDown();
	}

	/**
	 * Created on the first cloud call of a test and stopped in tearDown.
	 */
	static CloudServer cloud;
	static File registry;
	static CameraServer camera;
	/**
	 * Set by launch and openMain; result() pauses and resumes this main.
	 */
	static ActivityController<main> mainController;
	/**
	 * The Intent that next() last opened a screen with.
	 */
	static Intent started;
	static File cameraState;
	/**
	 * One controller per service class, so a repeated start reaches the same instance, as on a
	 * device.
	 */
	static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Fresh paths under this test's external storage, no screens, no services, no devices. */
	static void reset() throws Exception {
		Configuration config = new Configuration();
		// English, so tests compare against English strings whatever locale a previous test chose.
		config.locale = Locale.ENGLISH;
		app().getResources().updateConfiguration(config, app().getResources().getDisplayMetrics());
		// the device's sounds (notification, camera click) play as empty media
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// The app object and the static lists outlive a test, so they are replaced or cleared
		// here.
		main.App = new TApp();
		main.KillLst.clear();
		main.NodeLst.clear();
		services.clear();
		// Deletes the saved device list, so each test starts with no devices.
		new File(TApp.xmlFileName).delete();
		// Starts the registry server with no device lines.
		cloud("");
	}

	static void tearDown() {
		main.App.IsBackGround = true;
		// Destroys every service this test created.
		for (ServiceController<? extends Service> s : services.values())
			s.destroy();
		if (camera != null)
			camera.stop();
		camera = null;
		cloud.stop(); // a fresh server each test: no phone of an earlier test stays subscribed
		cloud = null;
	}

	/** The server replacement (started once a test) with these registry lines. */
	static CloudServer cloud(String... lines) throws Exception {
		// Only the first call of a test creates the file and starts the server; later calls just
		// rewrite the lines.
		if (cloud == null) {
			registry = File.createTempFile("registry", ".txt");
			cloud = CloudServer.start(registry);
		}
		// Replaces the whole registry, so the lines of an earlier call do not stay.
		Files.write(registry.toPath(), Arrays.asList(lines));
		return cloud;
	}

	/** A camera stand-in on a free port with a copy of the given state file; the lib reaches it. */
	static CameraServer camera(String stateFile) throws Exception {
		// Works on a copy, so the server's writes never change the shared state file; state()
		// reads this copy.
		cameraState = File.createTempFile("camera", ".state");
		Files.copy(new File(stateFile).toPath(), cameraState.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the server pick a free port, read back through camera.port().
		camera = CameraServer.start(cameraState, 0);
		// Set before any search, so the camera library looks for cameras on this port.
		System.setProperty("thSDK.cameras", "127.0.0.1:" + camera.port());
		return camera;
	}

	/** Restarts the camera on its port with this state text. */
	static void restartCamera(String state) throws Exception {
		// Writes the new state first, then restarts on the same port, so ports already saved in
		// devices stay valid.
		Files.write(cameraState.toPath(), state.getBytes());
		int port = camera.port();
		camera.stop();
		camera = CameraServer.start(cameraState, port);
	}

	static String state() throws Exception {
		return new String(Files.readAllBytes(cameraState.toPath()));
	}

	/**
	 * Every node gets data port 7000 and the manual flag; callers change other fields afterwards.
	 */
	static TDevNode node(String sn, String name, String ip, String httpPort, int connType) {
		TDevNode n = new TDevNode();
		n.SN = sn;
		n.DevName = name;
		n.DevIP = ip;
		n.HttpPort = httpPort;
		n.DataPort = "7000";
		n.ConnType = connType;
		n.IsManualAdd = true;
		return n;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, for at most 15 s. */
	static void await(Callable<Boolean> cond) throws Exception {
		// Checks every 50 ms, idling before each check so posted callbacks and results have run.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			if (cond.call())
				return;
		}
		throw new AssertionError("timed out");
	}

	/** Runs every service started since the last call, as the system would. */
	@SuppressWarnings("unchecked")
	static void runStartedServices() throws Exception {
		// Drains the queue, so a service started by another service in this loop is run too.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			service(cls, i).withIntent(i).startCommand(0, 1);
		}
	}

	static ServiceController<? extends Service> service(Class<? extends Service> cls, Intent i) {
		ServiceController<? extends Service> s = services.get(cls);
		if (s == null) {
			// Created only once; the binder is registered so later bindService calls on this class
			// receive it.
			s = Robolectric.buildService(cls, i).create();
			services.put(cls, s);
			shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), s.get().onBind(i));
		}
		return s;
	}

	/** The start: splash, the service it starts, and main about 2 s later. */
	static main launch() throws Exception {
		Activity splash = Robolectric.buildActivity(actSplash.class).setup().get();
		// The second pass runs the service the first one started, as the polling service starts
		// the alarm service.
		runStartedServices();
		runStartedServices();
		// Waits past the splash delay, then idles so the splash starts main.
		Thread.sleep(2100);
		idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		mainController = Robolectric.buildActivity(main.class, next).setup();
		idle();
		return mainController.get();
	}

	/** Creates the alarm service the way binding to it would, then opens main. */
	static main openMain() throws Exception {
		// main expects the alarm service to exist, so it is created unless a test already started
		// it.
		if (!services.containsKey(TAlarmService.class))
			service(TAlarmService.class, new Intent(app(), TAlarmService.class));
		mainController = Robolectric.buildActivity(main.class).setup();
		idle();
		return mainController.get();
	}

	static TAlarmService startAlarmService() throws Exception {
		app().startService(new Intent(app(), TAlarmService.class));
		runStartedServices();
		return (TAlarmService) services.get(TAlarmService.class).get();
	}

	/** Opens the screen that the given one started last, with the Intent it built. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity consumes the Intent, and it is also kept in started for a later
		// result.
		Intent i = started = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** Saves the device, opens main and taps it: the device's functions screen. */
	static actDevFunction functions(TDevNode node) throws Exception {
		TApp.SaveToFile(new ArrayList<>(Arrays.asList(node)));
		// A registry line matching the node, so the lookup keeps its type and address; type 4
		// gives the UID as the address.
		cloud(node.SN + "," + node.ConnType + "," + (node.ConnType == 4 ? node.UID : node.DevIP) + "," + node.HttpPort + ",7000");
		main m = openMain();
		ListView list = (ListView) m.findViewById(com.privivel.wifiipcam.R.id.list);
		// Taps row 0, the only saved device, which makes main start the functions screen.
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		return next(m);
	}

	/** The camera stand-in's device, on the LAN. */
	static TDevNode lanCamera() throws Exception {
		camera("stubs/data/camera.state");
		return node("cam00001", "Front door", "127.0.0.1", Integer.toString(camera.port()), 2);
	}

	/** Draws one frame the way the host's GL thread would. */
	static void frame(GLSurfaceView v) throws Exception {
		// The renderer is read from a private field by reflection and drawn once on the calling
		// thread.
		Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		((GLSurfaceView.Renderer) f.get(v)).onDrawFrame(null);
		idle();
	}

	/** Hands a finished screen's result back to main, which was paused meanwhile. */
	static void result(Intent started, Activity finished) {
		// Pausing before the result and resuming after follows the lifecycle a returning screen
		// would cause.
		mainController.pause();
		shadowOf(mainController.get()).receiveResult(started, 0, shadowOf(finished).getResultIntent());
		mainController.resume();
		idle();
	}

	static void awaitAlert(String message) throws Exception {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Clicks item index of the activity's options menu. */
	static void menu(Activity a, int index) {
		// A fresh menu each call, filled by the activity's own onCreateOptionsMenu, so item
		// indexes follow its order.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(index)).click();
		idle();
	}

	static void screenshot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a zero size, so the activity must already be laid out.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
