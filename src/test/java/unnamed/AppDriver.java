/*
 * Drives the app from JUnit through its lcdui objects. Class setup boots the emulator headless on
 * its own thread, then polls until the app's screens object and Display exist and a screen other
 * than the splash is up. Each helper first waits for the screen to settle through current(), then
 * acts by firing command listeners, setting items or sending key codes directly, so no real key or
 * pointer events are involved. Reflection reaches the emulator's non-public lcdui methods and
 * fields and the app's private fields. The static state is shared by all tests of a class, so each
 * test must leave the app where the next expects it, and home() helps with that.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator (one per test class, as surefire forks a JVM per class) and presses its keys. */
public abstract class AppDriver {
   static MIDlet midlet;
   static Display display;
   /**
    * The app's own screens object; choose() also reports choice changes to it by hand.
    */
   static ActivityScreens screens;

   @BeforeClass
   public static void startApp() throws Exception {
      // Runs the emulator on a separate thread; the loops below poll for the objects it creates
      // instead of waiting on this thread.
      new Thread(new Runnable() {
         public void run() {
            // The MIDlet's record stores are kept in memory, so each JVM starts from a first run
            // with the Welcome screen; the JAD path comes from the app.jad system property.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                  "com.wirefile.Application", "--propertiesjad", System.getProperty("app.jad")});
         }
      }).start();
      Field f = ActivityScreens.class.getDeclaredField("display");
      f.setAccessible(true);
      // Polls every 50 ms, at most 600 times (about 30 s), until a MIDlet is current, its screens
      // field is set and that object's display field is set; on timeout the loop just ends.
      for(int i = 0; i < 600 && (screens() == null || f.get(screens()) == null); i++) {
         Thread.sleep(50);
      }
      midlet = MIDletBridge.getCurrentMIDlet();
      screens = screens();
      // the app's own Display: asking for one while the app makes it could make a second
      display = (Display) f.get(screens);
      // Waits again, for at most about 30 s, until some screen other than the splash is shown, so
      // the first test starts on the app's first real screen.
      for(int i = 0; i < 600 && (display.getCurrent() == null || display.getCurrent() instanceof SplashScreen); i++) {
         Thread.sleep(50);
      }
   }

   /**
    * Returns null while no MIDlet is current; getDeclaredField looks only at the MIDlet's own
    * class, so the field must be declared there, not inherited.
    */
   private static ActivityScreens screens() throws Exception {
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      if(m == null) {
         return null;
      }
      Field f = m.getClass().getDeclaredField("screens");
      f.setAccessible(true);
      return (ActivityScreens) f.get(m);
   }

   /**
    * Invokes a no-argument method declared on type itself, whatever its access. Since
    * getDeclaredMethod ignores inherited methods, type must be the declaring class, which is why
    * callers pass Displayable.class or Item.class rather than the object's class.
    */
   static Object call(Object target, Class type, String name) throws Exception {
      Method m = type.getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(target);
   }

   /** The screen shown once the host's event queue has shown what was set before. */
   static Displayable current() throws Exception {
      // Each round notes the shown screen, queues an empty runnable with callSerially and waits
      // for it to run, so events queued before it have been handled. The loop stops once a round
      // after the first finds the same screen as at its start; at most 10 rounds of up to 5 s
      // each.
      for(int i = 0; i < 10; i++) {
         Object d = display.getCurrent(), lock = new Object();
         // The lock is taken before queueing, so the runnable cannot notify until wait has
         // released the lock and the notify cannot be missed.
         synchronized(lock) {
            display.callSerially(() -> { synchronized(lock) { lock.notify(); } });
            lock.wait(5000);
         }
         if(display.getCurrent() == d && i > 0) {
            break;
         }
      }
      return display.getCurrent();
   }

   static String title() throws Exception {
      return current().getTitle();
   }

   /** Presses the soft key with this label on the current screen. */
   static void press(String label) throws Exception {
      Displayable d = current();
      // getCommands and getCommandListener are reached by reflection, and the command is then
      // fired straight at the listener without any key event.
      Vector commands = (Vector) call(d, Displayable.class, "getCommands");
      for(int i = 0; i < commands.size(); i++) {
         Command c = (Command) commands.elementAt(i);
         // The first command whose label matches exactly, case included, is the one fired.
         if(c.getLabel().equals(label)) {
            ((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
            return;
         }
      }
      fail("no command " + label + " on " + d.getTitle());
   }

   /** Chooses the row with this text on the current list. */
   static void select(String row) throws Exception {
      List list = (List) current();
      // Duplicate row texts resolve to the first; the row is selected before SELECT_COMMAND is
      // sent so the listener sees it as the chosen one.
      int i = rows(list).indexOf(row);
      assertTrue(row + " not in " + rows(list), i >= 0);
      list.setSelectedIndex(i, true);
      ((CommandListener) call(list, Displayable.class, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
   }

   /**
    * A Vector is a java.util.List, so tests compare it directly with Arrays.asList(...), which
    * checks the same strings in the same order.
    */
   static Vector rows(List list) {
      Vector v = new Vector();
      for(int i = 0; i < list.size(); i++) {
         v.addElement(list.getString(i));
      }
      return v;
   }

   static Vector rows() throws Exception {
      return rows((List) current());
   }

   /**
    * Throws ClassCastException rather than an assertion failure if the current screen is not a
    * Form.
    */
   static Form form() throws Exception {
      return (Form) current();
   }

   /** The text field with this label on the current form. */
   static TextField field(String label) throws Exception {
      Form f = form();
      for(int i = 0; i < f.size(); i++) {
         // The first TextField whose label matches exactly is used; an item with a null label
         // never matches.
         if(f.get(i) instanceof TextField && label.equals(f.get(i).getLabel())) {
            return (TextField) f.get(i);
         }
      }
      fail("no field " + label);
      // Reached only for the compiler, since fail always throws.
      return null;
   }

   static void type(String label, String text) throws Exception {
      // Sets the text in code, so no item state event reaches the app.
      field(label).setString(text);
   }

   static void choose(String label, int index) throws Exception {
      Form f = form();
      for(int i = 0; i < f.size(); i++) {
         if(f.get(i) instanceof ChoiceGroup && label.equals(f.get(i).getLabel())) {
            ChoiceGroup group = (ChoiceGroup) f.get(i);
            group.setSelectedIndex(index, true);
            // MIDP does not pass changes made in code to the ItemStateListener, so the app's
            // screens object is told here as it would be for a user's choice.
            screens.itemStateChanged(group);
            return;
         }
      }
      fail("no choice " + label);
   }

   /**
    * Unlike field(), returns null rather than failing when the form has no DateField; the first
    * one found is used.
    */
   static DateField dateField() throws Exception {
      Form f = form();
      for(int i = 0; i < f.size(); i++) {
         if(f.get(i) instanceof DateField) {
            return (DateField) f.get(i);
         }
      }
      return null;
   }

   /** Presses the button item with this text on the current form. */
   static void button(String text) throws Exception {
      Form f = form();
      for(int i = 0; i < f.size(); i++) {
         Item item = f.get(i);
         // A button is a StringItem matched by its text; its private default command is read and
         // fired at its item command listener, as activating the item would.
         if(item instanceof StringItem && text.equals(((StringItem) item).getText())) {
            Field c = Item.class.getDeclaredField("defaultCommand");
            c.setAccessible(true);
            ((ItemCommandListener) call(item, Item.class, "getItemCommandListener")).commandAction((Command) c.get(item), item);
            return;
         }
      }
      fail("no button " + text);
   }

   /** All the text on the current form, one item a line. */
   static String text() throws Exception {
      Displayable d = current();
      if(d instanceof Alert) {
         return ((Alert) d).getString();
      }
      // For example a field labelled "How Many?" holding 1 adds "How Many?1\n"; items other than
      // StringItem and TextField, such as a DateField, add only their label and the newline.
      StringBuffer b = new StringBuffer();
      Form f = (Form) d;
      for(int i = 0; i < f.size(); i++) {
         Item item = f.get(i);
         String label = item.getLabel();
         b.append(label == null ? "" : label);
         if(item instanceof StringItem) {
            b.append(((StringItem) item).getText());
         } else if(item instanceof TextField) {
            b.append(((TextField) item).getString());
         }
         b.append('\n');
      }
      return b.toString();
   }

   /** Checks the alert now shown and presses its OK. */
   static void alert(String title, String textPart) throws Exception {
      Displayable d = current();
      // Waits up to 100 × 50 ms, 5 s, so an alert raised a little later still counts.
      for(int i = 0; i < 100 && !(d instanceof Alert); i++) {
         Thread.sleep(50);
         d = current();
      }
      assertTrue("no alert but " + d.getTitle(), d instanceof Alert);
      assertEquals(title, d.getTitle());
      // Only checks that the text contains textPart; the full alert text is the failure message.
      assertTrue(((Alert) d).getString(), ((Alert) d).getString().indexOf(textPart) >= 0);
      press("OK");
      // Then waits up to 40 × 20 ms for the alert to go, so the next step sees the screen behind
      // it.
      for(int i = 0; i < 40 && current() == d; i++) {
         Thread.sleep(20);
      }
   }

   /** Opens a cell of the main menu with the keys: rows top to bottom, columns left to right. */
   static void menu(int row, int column) throws Exception {
      ListScreen menu = (ListScreen) current();
      // Runs before selectedRow and selectedColumn are read so they match the highlighted cell.
      menu.updateSelection();
      // The counters assume a 3 × 3 grid that wraps: going from row 2 to row 1 takes two DOWN
      // presses, 2 → 0 → 1; a row or column outside 0 to 2 never ends the loop.
      for(int r = menu.selectedRow; r != row; r = (r + 1) % 3) {
         menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
      }
      for(int c = menu.selectedColumn; c != column; c = (c + 1) % 3) {
         menu.keyPressed(menu.getKeyCode(Canvas.RIGHT));
      }
      menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
   }

   /** That day's date and time, dayOffset days from today. */
   static java.util.Date at(int dayOffset, int hour, int minute) {
      // Seconds and milliseconds keep the current time's values; only the day, hour and minute are
      // changed.
      java.util.Calendar c = java.util.Calendar.getInstance();
      c.add(java.util.Calendar.DATE, dayOffset);
      c.set(java.util.Calendar.HOUR_OF_DAY, hour);
      c.set(java.util.Calendar.MINUTE, minute);
      return c.getTime();
   }

   /** dd/mm/yyyy of the day offset days from today, as the diaries show it. */
   static String day(int offset) {
      return new java.text.SimpleDateFormat("dd/MM/yyyy").format(at(offset, 12, 0));
   }

   /** Personal → Advanced Mode turned on or off. */
   static void advancedMode(boolean on) throws Exception {
      home();
      // Cell (2, 1) of the main menu holds the Advanced Mode row; on that form choice index 0
      // means on and 1 off.
      menu(2, 1);
      select("Advanced Mode");
      choose("Advanced Mode:", on ? 0 : 1);
      press("Save");
      alert("Saved", on ? "Advanced mode is on" : "Advanced mode is off");
   }

   /** Back until the main menu shows. */
   static void home() throws Exception {
      // At most 20 steps: an Alert is dismissed with OK and any other screen left with Back; the
      // assertion fails if the main menu is still not shown.
      for(int i = 0; i < 20 && !(current() instanceof ListScreen); i++) {
         if(current() instanceof Alert) {
            press("OK");
         } else {
            press("Back");
         }
      }
      assertTrue(current() instanceof ListScreen);
   }

   /** The first run: Welcome, then the Personal form filled in and saved. */
   static void firstRun() throws Exception {
      // Works only on a fresh start, when Welcome is the first screen, so each subclass calls it
      // once in its own class setup.
      assertEquals("Welcome", title());
      press("OK");
      dateField().setDate(new java.util.Date(315532800000L));
      type("Weight (kg):", "70");
      type("Height (cm):", "175");
      press("Save");
      alert("Saved", "Information Saved");
      assertTrue(current() instanceof ListScreen);
   }
}
