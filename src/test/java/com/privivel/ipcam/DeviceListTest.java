package com.privivel.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.privivel.wifiipcam.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device list jobs on main. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest
{
	@Before
	public void setUp() throws Exception {
		Rig.reset();
	}

	@After
	public void tearDown() {
		Rig.tearDown();
	}

	static String row(ListView list, int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	// J1
	@Test
	public void startOpensMainListingSavedDevices() throws Exception {
		TApp.SaveToFile(new ArrayList<>(Arrays.asList(Rig.node("cam00001", "Front door", "127.0.0.1", "80", 2),
				Rig.node("cam00002", "Garage", "127.0.0.1", "80", 2))));
		main m = Rig.launch();
		assertTrue(Rig.services.containsKey(TPollingService.class));
		assertTrue(Rig.services.containsKey(TAlarmService.class));
		ListView list = (ListView) m.findViewById(R.id.list);
		Rig.await(() -> list.getChildCount() == 2);
		assertEquals("Front door", row(list, 0, R.id.edtDevName));
		assertEquals("Garage", row(list, 1, R.id.edtDevName));
		assertTrue(row(list, 1, R.id.edtSN).startsWith("cam00002["));
	}
}
