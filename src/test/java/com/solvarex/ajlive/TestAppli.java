package com.solvarex.ajlive;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The application as the tests start it: Appli itself, unless a test gives it another brand ini,
 * which then stands in the private folder in place of the asset's copy.
 */
public class TestAppli extends Appli
{
	/**
	 * The tests set this before the application copies its ini, and tearDown resets it. Null means
	 * the asset's own ini.
	 */
	static String ini = null;

	@Override
	void copyIniFile()
	{
		if (ini == null)
		{
			super.copyIniFile();
			return;
		}
		// Written where the asset's copy would go, so the app reads this one instead.
		try (FileOutputStream os = new FileOutputStream(getPrivatePath() + "/" + getBrand() + ".ini"))
		{
			os.write(ini.getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
