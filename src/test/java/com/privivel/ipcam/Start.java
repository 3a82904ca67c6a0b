package com.privivel.ipcam;

import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with the server replacement and one camera stand-in fed from
 * stubs/data, two saved devices, and leaves a screenshot of main in target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends Rig
{
	@Test
	public void start() throws Exception {
		Rig.camera("stubs/data/camera.state");
		String port = Integer.toString(Rig.camera.port());
		Rig.cloud(new String(Files.readAllBytes(Paths.get("stubs/data/registry.txt"))).replace("8080", port));
		TApp.SaveToFile(new java.util.ArrayList<>(java.util.Arrays.asList(
				Rig.node("cam00001", "Front door", "", "", 2), Rig.node("cam00002", "Garage", "", "", 2))));
		main m = Rig.launch();
		ListView list = (ListView) m.findViewById(com.privivel.wifiipcam.R.id.list);
		// Waits until the list has both rows and the second device's ConnType has reached 4, not
		// only until the list fills.
		Rig.await(() -> list.getChildCount() == 2 && main.NodeLst.get(1).ConnType == 4);
		Thread.sleep(200);
		Rig.idle();
		Rig.screenshot(m, "main");
		System.out.println("main lists " + list.getCount() + " devices; screenshot in target/main.png");
	}
}
