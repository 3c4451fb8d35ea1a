/*
 * Full-screen canvas that owns the game-loop thread and the key input. The constructor allocates
 * the key arrays, loads the start script and starts a thread whose run loop calls updateFrame,
 * plays queued sounds and then requests a repaint, which paint fulfils by drawing TileMap. Key
 * events map device key codes through keyMap pairs to slot numbers and record, for each slot,
 * press and release tick stamps and a down flag in static arrays shared with the rest of the game.
 * The static flags painting and repaintPending keep at most one repaint queued at a time.
 */
package unnamed;

import MyGame.CGame;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Pairs of device key codes: entries 2n and 2n+1 both map to key slot n, so 60 entries give
	 * slots 0 to 29. Filled through bindKey.
	 */
	private static int[] keyMap;
	/**
	 * Tick of the latest press per slot. Slot 30 holds the first press since the last clear, and
	 * slot 31 is stamped when the screen is hidden.
	 */
	public static int[] pressTicks;
    /**
     * Tick of the latest release per slot, with slots 30 and 31 used the same way as in
     * pressTicks.
     */
    public static int[] releaseTicks;
    public static byte[] keyDown;
    public static int lastPressedKey;
	/**
	 * Floor for tickCount, so no new stamp is ever below baseTick.
	 */
	public static int baseTick = 0;
	private static int tickCount = 0;
	/**
	 * Milliseconds between successive loop deadlines in run.
	 */
	public static int frameDelay;
	private Thread loopThread;
	public static boolean updating = false;
	public static long lastFrameTime;
	public static long lastLightsTime;
	public static long nowTime;
	public static long lastKeyTime;
	private static boolean lightsOn = false;
	
	private long fpsWindowStart = 0L;
	private long frameNow = 0L;
	private long framesInWindow = 0L;
	private int fps;
	private int loadAverage;
	
	private long paintWindowStart = 0L;
	private long paintNow = 0L;
	private long paintFrames = 0L;
	private int paintFps;
	public static boolean painting = false;
	public static boolean repaintPending = false;
	private long loopNow = 0L;
	private long nextFrameTime = 0L;
	private long sleepBudget = 0L;
	public static int timeScale = 1;
	/**
	 * Ring of the last 16 fps readings. loadAverage holds their running sum, not a mean.
	 */
	private int[] loadHistory = new int[16];
	private int historyIndex = 0;
	
	public GameScreen() {
		keyMap = new int[60];
		keyDown = new byte[32];
		pressTicks = new int[32];
        releaseTicks = new int[32];
        clearKeyStates();
		ScriptSprite.startLevel("Startscript.bin");
           
           System.gc();
           loopThread = new Thread(this);
           loopThread.start();	   
           lastFrameTime = 0L;
           lastKeyTime = System.currentTimeMillis();
	}
    public static void bindKey(int position, int keyCode) {
        keyMap[position] = keyCode;
    }
    private void handleKey(int keyCode, boolean pressed) {
        // tickCount rises by one per key event, first jumping up to baseTick if baseTick is ahead.
        // For example, baseTick 50 and tickCount 10 give a stamp of 51.
        if (baseTick > tickCount) {
            tickCount = baseTick;
        }
        tickCount++;
        int slot;
        // each key slot has two key codes bound to it
        for (slot = 0; slot < keyMap.length; slot += 2) {
            if (pressed) {
                if (keyMap[slot] == keyCode || keyMap[slot + 1] == keyCode) {
                    pressTicks[slot / 2] = tickCount;
                    keyDown[slot / 2] = 1;
                    // Slot 30 keeps only the first press since the last clear, because
                    // clearKeyStates resets it to 0.
                    if (pressTicks[30] == 0) {
                        pressTicks[30] = tickCount;
                    }

                    // Only slots 0 to 12 update lastPressedKey. Higher slots still record their
                    // own stamps.
                    if(slot / 2 < 13) {
                        lastPressedKey = slot / 2;
                    }
                }
            } else if (keyMap[slot] == keyCode || keyMap[slot + 1] == keyCode) {
                releaseTicks[slot / 2] = tickCount;
                keyDown[slot / 2] = 0;
                if (releaseTicks[30] == 0) {
                    releaseTicks[30] = tickCount;
                }
            }
        }
    }
    public void keyPressed(int keyCode) {
        GameScreen.lastKeyTime = System.currentTimeMillis();
        this.handleKey(keyCode, true);
    }
    public void keyReleased(int keyCode) {
        GameScreen.lastKeyTime = System.currentTimeMillis();
        this.handleKey(keyCode, false);
    }
    public static void clearKeyStates() {
        int i;
        // Wipes all 32 slots, including the summary slots 30 and 31.
        for (i = 0; i < 32; ++i) {
            GameScreen.keyDown[i] = 0;
            GameScreen.releaseTicks[i] = 0;
            GameScreen.pressTicks[i] = 0;
        }

    }
    public void showNotify() {
        GameScreen.clearKeyStates();
        // Stamping release slots 30 and 31 with baseTick after the wipe means that, unless
        // baseTick is 0, a later release does not overwrite slot 30.
        GameScreen.releaseTicks[31] = baseTick;
        GameScreen.releaseTicks[30] = baseTick;
    }
    public void hideNotify() {
        GameScreen.clearKeyStates();
        // The same stamping for the press slots, so a press arriving after hiding does not set
        // slot 30 unless baseTick is 0.
        GameScreen.pressTicks[31] = baseTick;
        GameScreen.pressTicks[30] = baseTick;
    }
    public void paint(Graphics g) {
        // Reentry guard: a paint arriving while another is still running returns at once.
        if(painting) {
            return;
        }

        GameScreen.painting = true;
        if(TileMap.updateEnabled) {
        	TileMap.draw(g);
        }
        
        paintNow = System.currentTimeMillis();
        this.paintFrames += 1L;
        // Paints are counted over windows longer than 999 ms. For example, 12 paints within 1003
        // ms give paintFps 12.
        if(paintNow - paintWindowStart > 999L) {
            paintFps = (int)paintFrames;
            paintFrames = 0L;
            paintWindowStart = System.currentTimeMillis();
        }
        painting = false;
        // Clearing repaintPending lets run queue the next repaint.
        repaintPending = false;
    }
    public void updateFrame() {
        if(updating) {
            TileMap.update();
        }
        frameNow = System.currentTimeMillis();
        this.framesInWindow += 1L;
        if(frameNow - fpsWindowStart > 999L) {
            this.fps = (int)framesInWindow;
            this.framesInWindow = 0L;
            this.fpsWindowStart = System.currentTimeMillis();
        }

        GameScreen.nowTime = System.currentTimeMillis();
        // backlight goes off after a minute without key input
        if(GameScreen.nowTime > GameScreen.lastKeyTime + 60000L) {
            if(GameScreen.lightsOn) {
                DeviceControl.setLights(0, 0);
            }

            GameScreen.lightsOn = false;
        }
        else if(GameScreen.nowTime >= 1000L + GameScreen.lastLightsTime) {
            GameScreen.lastLightsTime = GameScreen.nowTime;
            DeviceControl.setLights(0, 100);
            GameScreen.lightsOn = true;
        }

        GameScreen.lastFrameTime = GameScreen.nowTime;
    }

    public void run() {
        nextFrameTime = System.currentTimeMillis() + frameDelay;
        while(true) {
            this.updateFrame();
            if(CGame.soundPlayer != null) {
                CGame.soundPlayer.playPending();
            }

          
            // The index wraps through the 16 entries with a mask (15 becomes 0). The oldest
            // reading is subtracted and the newest added, so loadAverage stays the sum of the last
            // 16 fps values.
            historyIndex++;
            this.historyIndex &= 15;
            this.loadAverage -= this.loadHistory[this.historyIndex];
            this.loadAverage += this.fps;
            this.loadHistory[this.historyIndex] = this.fps;

            // A new repaint is requested only after the previous paint has finished.
            // serviceRepaints waits for it, so updating and painting do not overlap.
            if(!GameScreen.repaintPending) {
                GameScreen.repaintPending = true;
                this.repaint();
                this.serviceRepaints();
            }

            this.loopNow = System.currentTimeMillis();

            try {
                // After sleeping, the next deadline is frameDelay after the one just reached. A late
                // pass only advances the deadline by frameDelay and runs again at once to catch up.
                if(this.nextFrameTime > this.loopNow) {
                    Thread.sleep(this.nextFrameTime - this.loopNow);
                    this.nextFrameTime += frameDelay;
                    continue;
                }

                this.nextFrameTime += frameDelay;
            }
            catch(InterruptedException e) {

            
            }
        }

    }
}
