/*
 * Runs the MIDlet's game loop as a Runnable that re-queues itself on the display thread with
 * callSerially. Each run initialises once, applies a pending resume, then measures frame time,
 * advances the shared clock and calls update before queueing the next run. startApp, pauseApp and
 * destroyApp set the started, paused, quitting and scheduled flags that decide whether another run
 * is queued, and the scheduled flag, changed under the instance lock, stops startApp from queueing
 * a second run while one is pending. Subclasses implement rendering, updating, input and setState,
 * which gets 2 after first initialisation, 1 on resume, 0 on pause and 3 on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameApp extends MIDlet implements Runnable {
   private long lastTime;
   private int sampleIndex;
   /**
    * Ring of the last eight raw frame times in ms; frameTimeSum keeps their sum with each sample
    * capped at 500.
    */
   private int[] frameSamples;
   private int frameTimeSum;
   private boolean started;
   private boolean initialized;
   protected boolean quitting;
   private boolean unconditional;
   private boolean paused;
   private boolean resumeRequested;
   private boolean scheduled;
   private static GameApp instance;
   private static Thread gameThread;
   private static boolean timeResetRequested;
   private boolean stopped;
   private static boolean ready;

   protected GameApp() {
      this.stopped = false;
      instance = this;
      Resources.attach(this);
   }

   public static GameApp getInstance() {
      return instance;
   }

   public void run() {
      try {
         if (!this.stopped) {
            if (!this.initialized) {
               // Setup happens in the first run call on the display thread; frameSamples must
               // exist before resetTiming fills it.
               this.frameSamples = new int[8];
               this.resetTiming();
               Resources.initialize();
               this.setState(2);
               this.initialized = true;
            }

            // Set by startApp on resume; clearing paused here lets the same call go on to run a
            // frame.
            if (this.resumeRequested) {
               this.setState(1);
               Resources.notifyState(1);
               this.paused = false;
               this.resumeRequested = false;
               Resources.flushState();
            }

            if (ready) {
            }

            if (!this.paused && !this.quitting) {
               int elapsed = this.updateFrameTime();
               // After requestTimeReset the clock skips advancing for exactly one frame.
               if (!timeResetRequested) {
                  Resources.getClock().advance(this.lastFrameTime());
               }

               timeResetRequested = false;
               Resources.beginFrame();
               this.update(elapsed);
               Resources.notifyState(2);
               Resources.flushState();
            }

            Thread.yield();
         } else {
            Resources.stopAll();
            Resources.releaseAll();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // schedule the next frame unless the app is paused or quitting
         if (!this.quitting && !this.paused) {
            Display.getDisplay(this).callSerially(this);
         } else {
            // Clearing scheduled under the lock lets a later startApp queue the loop again.
            synchronized(this) {
               this.scheduled = false;
            }
         }

      }

      // A conditional quit, as openUrl requests, is finished here; by now no further run has been
      // queued.
      if (this.quitting && !this.unconditional) {
         Resources.stopAll();
         Resources.releaseAll();
         this.setState(3);
         this.notifyDestroyed();
      }

   }

   protected void destroyApp(boolean unconditional) {
      Resources.stopAll();
      Resources.releaseAll();
      this.unconditional = unconditional;
      this.quitting = true;
      if (unconditional) {
         this.setState(3);

         try {
            if (gameThread != null) {
               gameThread.join();
               gameThread = null;
            }
         } catch (Exception e) {
         }

      }
   }

   protected void pauseApp() {
      if (!this.paused) {
         Resources.pauseAll();
         Resources.stopAll();
         this.setState(0);
         Resources.notifyState(0);
         this.paused = true;
      }
   }

   protected void startApp() {
      if (this.started && this.paused) {
         // Restarting the timestamp keeps the paused interval out of the next frame sample.
         this.lastTime = System.currentTimeMillis();
         this.resumeRequested = true;
         synchronized(this) {
            if (this.paused && !this.scheduled) {
               this.scheduled = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
      } else if (!this.started) {
         Resources.startAll(true);
         synchronized(this) {
            if (!this.scheduled) {
               this.scheduled = true;
               Display.getDisplay(this).callSerially(this);
            }
         }

         this.started = true;
      }

   }

   public abstract void render(Graphics g);

   public abstract void update(int elapsed);

   public abstract void handleInput(int key, int type);

   public abstract void setState(int state);

   public MenuView createScene() {
      return new ItemMenu();
   }

   public void resetTiming() {
      this.lastTime = System.currentTimeMillis();
      this.sampleIndex = 0;

      for(int i = 0; i < 8; ++i) {
         this.frameSamples[i] = 40;
      }

      // Eight seeded samples of 40 ms sum to 320, so the first average is 40.
      this.frameTimeSum = 320;
   }

   // rolling average of the last eight frame times, each capped at 500 ms
   protected int updateFrameTime() {
      long now = System.currentTimeMillis();
      int delta = (int)(now - this.lastTime);
      this.lastTime = now;
      // The leaving sample is capped the same way it was added, keeping the sum exact; e.g. seven
      // 40s plus a 1000 ms frame sum to 780 and average 97.
      this.frameTimeSum -= Math.min(this.frameSamples[this.sampleIndex], 500);
      this.frameTimeSum += Math.min(delta, 500);
      this.frameSamples[this.sampleIndex] = delta;
      this.sampleIndex = this.sampleIndex + 1 & 7;
      return this.frameTimeSum >> 3;
   }

   /**
    * Returns the newest raw, uncapped sample, the slot just before sampleIndex.
    */
   public int lastFrameTime() {
      int index = this.sampleIndex - 1;
      if (index < 0) {
         index = 7;
      }

      return this.frameSamples[index];
   }

   public void paintOverlay(Graphics g) {
   }

   public static void setDisplayable(Displayable displayable) {
      Display.getDisplay(instance).setCurrent(displayable);
   }

   public static boolean openUrl(String url) {
      boolean success;
      try {
         // Under MIDP, true means the MIDlet must exit before the request can proceed, so it quits
         // conditionally and run then calls notifyDestroyed.
         if (instance.platformRequest(url)) {
            instance.destroyApp(false);
         }

         success = true;
      } catch (Exception e) {
         success = false;
      }

      return success;
   }

   public static void requestTimeReset() {
      timeResetRequested = true;
   }
}
