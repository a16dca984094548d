// Splash shown on the first start: image, title and version, then the next screen after 2.5 s or a key.
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas {
   private Display display;
   private Displayable next;
   private ActivityScreens screens;
   private Image image;
   private Timer timer;
   private boolean done;

   // Shows itself and returns at once; the timer moves on to next.
   SplashScreen(Display display, Displayable next, ActivityScreens screens) {
      this.display = display;
      this.next = next;
      this.screens = screens;
      try {
         this.image = Image.createImage("/images/splash.png");
      } catch(Exception e) {
         // text only
      }
      // Shown before the timer is scheduled, so the 2.5 s count starts with the splash on screen.
      display.setCurrent(this);
      this.timer = new Timer();
      // Runs on the timer thread, while keys and taps call dismiss on the event thread.
      this.timer.schedule(new TimerTask() {
         public void run() {
            SplashScreen.this.dismiss();
         }
      }, 2500L);
   }

   private void dismiss() {
      // Only the first caller gets past the flag; later calls from either thread return.
      synchronized(this) {
         if(this.done) {
            return;
         }
         this.done = true;
      }
      // Stops the pending task after a key or tap dismissed early.
      this.timer.cancel();
      this.display.setCurrent(this.next);
   }

   protected void paint(Graphics g) {
      int w = this.getWidth();
      int y = this.getHeight() / 2;
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, w, this.getHeight());
      if(this.image != null) {
         g.drawImage(this.image, w / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
      }
      g.setColor(0);
      g.drawString(this.screens.getAppTitle(), w / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
      g.drawString("version " + this.screens.getAppVersion(), w / 2, y + 8 + g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
   }

   // shown again from the paused-screen cache after it was dismissed
   protected void showNotify() {
      // Sends the display straight on to next once dismissed.
      if(this.done) {
         this.display.setCurrent(this.next);
      }
   }

   protected void keyPressed(int keyCode) {
      this.dismiss();
   }

   protected void pointerPressed(int x, int y) {
      this.dismiss();
   }
}
