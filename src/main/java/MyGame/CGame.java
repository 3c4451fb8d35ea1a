/*
 * Application entry point: the constructor captures the display, stores the single instance so
 * static code can call requestExit, builds the game screen (whose constructor starts the game-loop
 * thread) and probes for vibration. startApp shows that screen, pauseApp wipes held-key state so
 * no key stays stuck across a pause, and quit ends the application through destroyApp and then
 * notifyDestroyed.
 */
package MyGame;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.SoundPlayer;

public class CGame extends MIDlet {

	public static Display display;
	public GameScreen gameScreen;

	private static CGame instance;

	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	public static boolean vibrationSupported = false;
	public static int maxLives = 2; 
	

	public static SoundPlayer soundPlayer = null;
	public static final String[] soundFiles = new String[]{	
		"/0 - titlesong.nokia",
		"/1 - gameover.nokia",
		"/2 - leben_weg.nokia",
		"/3 - autsch.nokia",	
		"/4 - hammond.nokia",
		"/5 - gefunden01.nokia",
		"/6 - getroffen.nokia",
	    "/7 - einfalten.nokia", 
	};

	public CGame() {
		display = Display.getDisplay(this);
		instance = this;

		gameScreen = new GameScreen();

		// A 100 ms vibration serves as the probe, and any exception from it marks vibration as
		// unsupported.
		try {
			DeviceControl.startVibra(0, 100);
			vibrationSupported = true;
		} catch (Exception e) {
			vibrationSupported = false;
		}

	}
	public static void requestExit() {
		instance.quit();
	}

	public void quit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	public void startApp() {
		display.setCurrent(this.gameScreen);

	}

	public void pauseApp() {
		GameScreen.clearKeyStates();
		
	}

	public void destroyApp(boolean unconditional) {
		
	}
}
