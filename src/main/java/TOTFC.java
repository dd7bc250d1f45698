/*
 * Entry point of the application: the first startApp initializes the static classes, reads
 * application properties, shows the canvas and starts a thread running run(). run calls
 * updateFrame about every 60 ms while not paused; pauseApp and startApp toggle paused. destroyApp
 * nulls gameThread, which ends the loop because run compares its own thread with it. exitGame
 * releases music, destroys and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TOTFC extends MIDlet implements Runnable {
	/**
	 * volatile so the loop sees the null written by destroyApp from another thread.
	 */
	public volatile Thread gameThread;
	public static String appName;
	public static String appVersion;
	/**
	 * Written by platform callbacks on another thread, hence volatile.
	 */
	public volatile boolean paused;
	public GameCanvas gameCanvas;
	public long frameStart;
	public long frameTime;
	public static boolean cheatEnabled;
	public static boolean soundSupported;
	public static boolean vibrateSupported;
	
	public static final Runtime runtime = Runtime.getRuntime();
	
    public void startApp() throws MIDletStateChangeException {
	    // startApp can be called again after a pause, so a non-null thread means setup has already
	    // run and must not repeat; the loop resumes.
	    paused = false;
	    if (gameThread == null) {
		// Calling a static method on each class forces its static initialization here, before the
		// canvas is built.
		GameCanvas.yieldThread(); 
		LevelManager.yieldThread();
		MenuScreen.yieldThread();
		SpritePool.init();
		Piece.yieldThread();
		BoardEntity.yieldThread();
		BiggsTongue.yieldThread();
	    cheatEnabled = isPropertyEnabled("Enable-Cheat");
		soundSupported = isPropertyEnabled("Sound-Support");
		vibrateSupported = isPropertyEnabled("Vibrate-Support");
	    appVersion = this.getAppProperty("MIDlet-Version").toUpperCase();	
	    appName = this.getAppProperty("MIDlet-Name");
	    gameCanvas = new GameCanvas(this);
	    Display.getDisplay(this).setCurrent(gameCanvas);
	    gameThread = new Thread(this);
	    gameThread.start();
	    GameCanvas.collectGarbage();
	    GameCanvas.logMessage("Heap at TOTFC ctor exit (after Engine constructor): " + runtime.freeMemory());
	    }
	}
    
    public void pauseApp() {
        paused = true;
	}
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	    gameThread = null; // ends the loop in run()
	}

    public void run() {
		Thread thisThread = Thread.currentThread();
		try {
		    while (thisThread == gameThread) {
				frameStart = System.currentTimeMillis();
				
				if (! paused) {
					if (gameCanvas != null) {
					    gameCanvas.updateFrame(frameStart);
					}
				
					frameTime = System.currentTimeMillis() - frameStart;
					// aim for a frame every 60 ms
					if (frameTime < 60L){
						synchronized(this) {
							wait(60L - frameTime);
						}
					} else {
						Thread.yield();
					}
					
				} else {
					Thread.yield();
				}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }
    public final void exitGame() {
	try {
		GameCanvas.releaseMusic();
	    destroyApp(false);
	} catch (Exception e) {
		System.out.println("Trouble exiting game: " + e.toString());
	}
	notifyDestroyed();
    }
    
    /**
     * Absent, or exactly "OFF" (case-sensitive), gives false; any other value gives true.
     */
    public boolean isPropertyEnabled(String property) {
    	String propValue = this.getAppProperty(property);
    	if (propValue == null || propValue.equals("OFF")) {
    		return false;
    	}
    	return true;
    }
}
