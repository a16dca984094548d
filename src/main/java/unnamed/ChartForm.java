// Bar chart of seven values of a series, oldest on the left, with its target line; Back leaves it.
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every bar and date slot is read from values[0..6] and dates[0..6], so both arrays need at least
 * seven entries.
 */
public final class ChartForm extends Canvas implements CommandListener {
   private ActivityScreens screens;
   private String title;
   private float[] values;
   private String[] dates;
   private float target;
   private boolean hasData;
   private float highest;
   private String highestVal;
   private String targetVal;

   ChartForm(ActivityScreens screens) {
      this.screens = screens;
      this.addCommand(new Command("Back", Command.BACK, 1));
      this.setCommandListener(this);
   }

   // values, highest and target are in the base unit; the two strings are already formatted for display.
   // unitLabel is in the title already; listener is the constructor's screens.
   void setData(String title, float[] values, String[] dates, float target, boolean hasData, String unitLabel, float highest, String highestVal, String targetVal, ActivityScreens listener) {
      this.title = title;
      this.values = values;
      this.dates = dates;
      this.target = target;
      this.hasData = hasData;
      this.highest = highest;
      this.highestVal = highestVal;
      this.targetVal = targetVal;
      this.repaint();
   }

   // the only command is Back; ActivityScreens ignores a Back that is not its own
   public void commandAction(Command command, Displayable displayable) {
      this.screens.navigateBack((byte)-1);
   }

   protected void paint(Graphics g) {
      int w = this.getWidth();
      int h = this.getHeight();
      Font f = g.getFont();
      Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      int lh = f.getHeight();
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, w, h);
      g.setColor(0);
      g.drawString(this.title, w / 2, 2, Graphics.HCENTER | Graphics.TOP);
      if(!this.hasData) {
         g.drawString("No values have been saved", w / 2, 4 + lh, Graphics.HCENTER | Graphics.TOP);
         return;
      }
      g.drawString("Max: " + this.highestVal, 2, 4 + lh, Graphics.LEFT | Graphics.TOP);
      int top = 8 + 2 * lh;
      if(this.target > 0) {
         g.drawString("Target: " + this.targetVal, 2, top, Graphics.LEFT | Graphics.TOP);
         top += lh;
      }
      int bottom = h - small.getHeight() - 4;
      // Each of the seven slots gets an equal share of the width less a 2 px margin each side. For
      // example, w 176 gives 172 / 7 = 24 px.
      int bw = (w - 4) / 7;
      // The larger of highest and target fills the plot height, so both the tallest bar and the
      // target line fit. Scale is 0 only when both are 0.
      float scale = Math.max(this.highest, this.target);
      g.drawLine(2, bottom, w - 3, bottom);
      // dates that do not fit side by side are thinned out, keeping the newest
      int step = 1;
      // The gap between labels is widened to every step-th slot until "00/00" fits. For example,
      // with a 30 px label and bw 24, step 1 leaves 22 px, which is too narrow. Step 2 leaves 46
      // px, so every second date is drawn.
      while(step < 7 && small.stringWidth("00/00") > bw * step - 2) {
         step++;
      }
      g.setFont(small);
      for(int i = 0; i < 7; i++) {
         int x = 2 + i * bw;
         // Zero or negative values draw no bar, and this check also keeps a zero scale from being
         // divided by.
         if(scale > 0 && this.values[i] > 0) {
            int bh = (int)(this.values[i] / scale * (bottom - top));
            g.setColor(0x3060C0);
            g.fillRect(x + 1, bottom - bh, bw - 2, bh);
         }
         // Counting from the right keeps slot 6, the newest date, always labelled.
         if((6 - i) % step == 0) {
            g.setColor(0);
            g.drawString(this.dates[i], x + bw / 2, bottom + 2, Graphics.HCENTER | Graphics.TOP);
         }
      }
      if(this.target > 0) {
         // target > 0 makes scale at least target, so there is no division by zero. A target equal
         // to scale lands on top.
         int y = bottom - (int)(this.target / scale * (bottom - top));
         g.setColor(0xE00000);
         g.drawLine(2, y, w - 3, y);
      }
   }
}
