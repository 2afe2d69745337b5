package com.solvarex.ajlive;

import android.content.Intent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the app on this machine: the server stand-in on the brand ini's port (8765), the
 * launcher activity of the manifest, the host's part only; prints what the main screen shows.
 * Run by the README's start command, not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// If port 8765 is taken, this process cannot serve and prints something other than
		// "listening". The run then goes on against the server already on that port.
		Process server = new ProcessBuilder(java, "stubs/Server.java", "stubs/content", "8765").redirectErrorStream(true).start();
		// This blocks until the server's first line or its exit.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.out.println("stand-in: " + (line != null && line.startsWith("listening") ? line : "port 8765 taken, using the stand-in already there"));
		try
		{
			Host.start();
			Appli appli = (Appli) RuntimeEnvironment.getApplication();
			Intent launcher = appli.getPackageManager().getLaunchIntentForPackage(appli.getPackageName());
			// The launcher activity is taken from the manifest, so this follows whatever the
			// manifest names.
			Class<? extends ActivityBase> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(ActivityBase.class);
			ActivityController<? extends ActivityBase> main = Robolectric.buildActivity(activity, launcher).setup();
			CatalogViewBase catalog = CatalogTest.find(main.get().getWindow().getDecorView(), CatalogViewBase.class);
			TextView status = (TextView) main.get().findViewById(R.id.status_view_status);
			// The rows come first. An empty status line means loading is over.
			Host.waitFor(() -> catalog.getItemCount() > 0);
			Host.waitFor(() -> status.getText().length() == 0);
			for (int i = 0; i < catalog.getItemCount(); ++i)
			{
				CatalogViewBase.Item item = catalog.getItem(i);
				// indexOf gives -1 for a status that is not among the catalog's icons.
				System.out.println("row: " + item.title + " | " + item.description + " | icon status " + Arrays.asList(catalog.statusIcons).indexOf(item.status));
			}
			System.out.println("status line: \"" + status.getText() + "\"");
			main.pause().stop().destroy();
		}
		finally
		{
			// This is in finally so the server process does not outlive a failed run.
			server.destroy();
		}
	}
}
