// Main menu: a 3x3 grid of icons and captions, column by column, with a wrapping cursor.
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen extends Canvas {
   // cell (row, column) is index column * 3 + row, the order handleMenuSelection maps
   private static final String[] captions = {"Health Summary", "Food", "Activity", "Analysis", "Charts", "Personal", "Help", "Connect", "Exit"};
   /**
    * Icon names in the same index order as captions; populate loads each one from
    * /images/menu_<name>.png.
    */
   private static final String[] icons = {"health", "food", "activity", "analysis", "charts", "personal", "help", "connect", "exit"};
   private ActivityScreens screens;
   private Image[] images;
   /**
    * The cursor: row and column each run 0 to 2, wrapped by keyPressed and set directly by
    * pointerPressed, and paint highlights this cell.
    */
   private int row;
   private int column;
   /**
    * Copies of the cursor, taken only when updateSelection runs.
    */
   public int selectedRow;
   public int selectedColumn;

   ListScreen(ActivityScreens screens) {
      this.screens = screens;
   }

   void updateSelection() {
      this.selectedRow = this.row;
      this.selectedColumn = this.column;
   }

   // loads the icons once; a missing icon leaves its caption alone
   void populate() {
      // Once the array exists, later refresh calls skip loading, including icons that failed the
      // first time.
      if(this.images != null) {
         return;
      }
      this.images = new Image[9];
      for(int i = 0; i < 9; i++) {
         try {
            // A failed load is swallowed and leaves null in that slot, which paint checks before
            // drawing.
            this.images[i] = Image.createImage("/images/menu_" + icons[i] + ".png");
         } catch(Exception e) {
         }
      }
   }

   void refresh() {
      this.populate();
      this.repaint();
   }

   // may run on a worker thread, so it only sets the cursor and asks for a repaint
   void selectFirst() {
      this.row = 0;
      this.column = 0;
      this.repaint();
   }

   protected void paint(Graphics g) {
      int w = this.getWidth();
      int h = this.getHeight();
      Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Both bars are one small-font line plus 4 pixels, and the three rows share what is left:
      // with a 14-pixel font on a 176x208 screen, bar is 18, cw is 58 and ch is (208 - 36) / 3 =
      // 57.
      int bar = f.getHeight() + 4;
      int cw = w / 3;
      int ch = (h - 2 * bar) / 3;
      g.setFont(f);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, w, h);
      g.setColor(0x204080);
      g.fillRect(0, 0, w, bar);
      g.fillRect(0, h - bar, w, bar);
      g.setColor(0xFFFFFF);
      g.drawString(this.screens.getAppTitle(), w / 2, 2, Graphics.HCENTER | Graphics.TOP);
      // The bottom bar shows the full caption of the cursor cell, using the same column * 3 + row
      // index.
      g.drawString(captions[this.column * 3 + this.row], w / 2, h - bar + 2, Graphics.HCENTER | Graphics.TOP);
      for(int c = 0; c < 3; c++) {
         for(int r = 0; r < 3; r++) {
            int x = c * cw;
            int y = bar + r * ch;
            int i = c * 3 + r;
            if(r == this.row && c == this.column) {
               g.setColor(0xC0D0F0);
               g.fillRect(x + 1, y + 1, cw - 2, ch - 2);
            }
            // Without an icon, the caption is centred vertically in its cell and drawn downward
            // from ty.
            int ty = y + (ch - f.getHeight()) / 2;
            if(this.images != null && this.images[i] != null) {
               // With an icon, icon and caption are centred as one block, and ty is both the
               // icon's bottom and the caption's top: a 32-pixel icon in a 57-pixel cell with a
               // 14-pixel font gives ty = y + (57 + 32 - 14) / 2 = y + 37.
               ty = y + (ch + this.images[i].getHeight() - f.getHeight()) / 2;
               g.drawImage(this.images[i], x + cw / 2, ty, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // a caption too wide for its cell keeps its first word; the bottom bar has all of it
            String text = captions[i];
            // indexOf(' ') > 0 needs a space after the first character, so a single wide word is
            // drawn whole.
            if(f.stringWidth(text) > cw && text.indexOf(' ') > 0) {
               text = text.substring(0, text.indexOf(' '));
            }
            g.setColor(0);
            g.drawString(text, x + cw / 2, ty, Graphics.HCENTER | Graphics.TOP);
         }
      }
   }

   protected void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      // Selection returns before the repaint and leaves the cursor as it is.
      if(action == FIRE || keyCode == KEY_NUM5) {
         this.screens.handleMenuSelection();
         return;
      }
      if(action == UP) {
         // Adding 2 modulo 3 steps back one with wrap-around, so UP from row 0 goes to row 2; LEFT
         // does the same for columns.
         this.row = (this.row + 2) % 3;
      } else if(action == DOWN) {
         this.row = (this.row + 1) % 3;
      } else if(action == LEFT) {
         this.column = (this.column + 2) % 3;
      } else if(action == RIGHT) {
         this.column = (this.column + 1) % 3;
      }
      this.repaint();
   }

   protected void pointerPressed(int x, int y) {
      int bar = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
      // The row is the offset below the top bar divided by paint's cell height; taps on the top
      // bar, or at row 3 or beyond such as the bottom bar, are ignored.
      int r = (y - bar) / ((this.getHeight() - 2 * bar) / 3);
      if(y < bar || r > 2) {
         return;
      }
      this.row = r;
      // Math.min puts an x equal to the width in column 2; a tap selects at once, with no separate
      // FIRE.
      this.column = Math.min(x * 3 / this.getWidth(), 2);
      this.repaint();
      this.screens.handleMenuSelection();
   }
}
