/*
 * Walks the app from a fresh start. It passes the welcome screen and fills the personal form,
 * where the first save must fail. It then opens every main-menu cell and returns home, and checks
 * that pausing, restarting and starting ActivityScreens all leave the list menu showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import org.junit.Test;

/** The first run, the next start, pause and resume, every main-menu cell. */
public class StartTest extends AppDriver {
   @Test
   public void firstRunThenEveryMenuCell() throws Exception {
      assertEquals("Welcome", title());
      assertTrue(text().indexOf("Welcome to Food and Activity Diary.") >= 0);
      press("OK");
      assertEquals("Personal", title());
      dateField().setDate(new java.util.Date(315532800000L));
      type("Weight (kg):", "70");
      press("Save");
      // Height is still blank, so the save is refused and the form stays open.
      alert("Error", "Please enter all values");
      assertEquals("Personal", title());
      type("Height (cm):", "175");
      press("Save");
      alert("Saved", "Information Saved");
      assertTrue(current() instanceof ListScreen);

      // Each inner array is indexed by menu's second argument, so cells[c][r] names the cell
      // reached by menu(r, c).
      String[][] cells = {{"Health Summary", "Food", "Activity"}, {"Analysis", "Charts", "Personal"}, {"Help", "Connect"}};
      for(int c = 0; c < cells.length; c++) {
         for(int r = 0; r < cells[c].length; r++) {
            menu(r, c);
            // The actual title is the failure message, and endsWith lets a title carry a prefix
            // before the label.
            assertTrue(title(), title().endsWith(cells[c][r]));
            home();
         }
      }

      // the next start goes straight to the main menu, with the profile kept
      screens.onAppPaused();
      screens.onAppStarted();
      assertTrue(current() instanceof ListScreen);
      new ActivityScreens((com.wirefile.Application) midlet).onAppStarted();
      // The wait lets any delayed screen change happen before the check.
      Thread.sleep(3000);
      assertTrue(current() instanceof ListScreen);

      menu(2, 2);
      Thread.sleep(500);
      // After this cell, the emulator's current MIDlet is no longer this app.
      assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
   }
}
