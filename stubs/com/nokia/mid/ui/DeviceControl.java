package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: there is no vibra motor or backlight here, so vibration
 * is only reported on standard output.
 */
public class DeviceControl {

	public static void startVibra(int freq, long duration) {
		System.out.println("vibra: frequency " + freq + ", " + duration + " ms");
	}

	/**
	 * Does nothing, unlike Nokia's, which sets the lights.
	 */
	public static void setLights(int num, int level) {
	}
}
