// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// The backlight and the vibrator are the phone's own; this only keeps what it was last told.
package com.nokia.mid.ui;

public class DeviceControl
{
	private static int lightLevel = 100;
	private static int vibraFrequency;
	private static long vibraDuration;

	public static void setLights(int num, int level)
	{
		lightLevel = level;
	}

	public static void startVibra(int freq, long duration)
	{
		vibraFrequency = freq;
		vibraDuration = duration;
	}
}
