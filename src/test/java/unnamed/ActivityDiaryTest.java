/*
 * Drives the app's screens to log, list, edit and delete activities, and checks the calories,
 * diary rows and totals they show. The tests run in name order and share one app state from
 * firstRun: a saves a Jogging entry today, b adds a Running entry today and a Cooking entry
 * yesterday, c starts a fresh UI over the stored records and edits the jog, d deletes the run and
 * the whole earlier day, and e switches distance display to miles. Each test goes back to the main
 * menu with home, so the next one starts from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Log activities with their calories, the Activity Diary, edit, delete, distance units. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityDiaryTest extends AppDriver {
   @BeforeClass
   public static void start() throws Exception {
      firstRun();
   }

   @Test
   public void a_logActivityRejectsBadValues() throws Exception {
      // menu(0, 1) reaches Analysis, the grid cell at row 0, column 1, which ListScreen indexes as
      // 1 * 3 + 0 = 3.
      menu(0, 1);
      select("Activity Diary");
      assertEquals("No Activities have been saved.\n", text());
      home();
      open("Walking & Running", "Jogging");
      assertTrue(text(), text().indexOf("Mets Value: 7") >= 0);
      // Sets the entry to 08:15 today, the time later tests expect in its diary row.
      dateField().setDate(at(0, 8, 15));
      type("Duration (mins)", "0");
      press("Save");
      alert("Error", "\"Duration\" must be great than 0");
      type("Duration (mins)", "30");
      type("Distance (km)", "-1");
      press("Save");
      alert("Error", "\"Distance\" must be great than 0");
      type("Distance (km)", "5");
      press("Save");
      String saved = text();
      // Expected calories come from kcal: the first-run profile's daily energy, spread over the
      // minutes and scaled by the 7 METs shown above.
      assertEquals(kcal(7, 30), num(saved, "Cals Burned: "), 0.001);
      assertTrue(saved, saved.startsWith("Jogging\n\nDuration: 30mins\nDistance: 5km\nCals Burned: ")
            && saved.endsWith("kcal\nTime: 08:15\nDate: " + day(0)));
      alert("Activity Saved", "Jogging");
      assertEquals("Activities", title());
      home();
   }

   @Test
   public void b_diaryListsDaysAndEntriesInTheirUnits() throws Exception {
      open("Walking & Running", "Running (6 mph)");
      dateField().setDate(at(0, 18, 30));
      type("Duration (mins)", "20");
      type("Distance (km)", "2");
      // Units index 1 is miles, so the 2 entered means 2 miles and shows as 3.219 km in the diary
      // (2 x 1.609344 = 3.218688).
      choose("Distance Units:", 1);
      choose("", 0);
      press("Save");
      alert("Activity Saved", "Added to My Activities\n\nDuration: 20mins\nDistance: 2miles\n");
      home();
      open("Walking & Running", "Running (6 mph)");
      // The save also added this activity to My Activities, as its alert said, and reopening the
      // activity shows that.
      assertTrue(text().indexOf("This activity is currently in My Activities.") >= 0);
      home();
      open("Home & Garden", "Cooking");
      // One day back at 07:00 gives the diary a second day.
      dateField().setDate(at(-1, 7, 0));
      type("Duration (mins)", "10");
      press("Save");
      alert("Activity Saved", "Cooking");
      home();

      menu(0, 1);
      select("Activity Diary");
      // Days are listed newest first, each with its entry count.
      assertEquals(Arrays.asList(day(0) + " (2 items)", day(-1) + " (1 items)"), rows());
      select(day(0) + " (2 items)");
      String jog = (String) rows().elementAt(0), run = (String) rows().elementAt(1);
      assertTrue(jog, jog.startsWith("08:15 Jogging: ") && jog.endsWith("kcal 30mins 5km "));
      assertTrue(run, run.startsWith("18:30 Running (6 mph): ") && run.endsWith("kcal 20mins 3.219km "));
      // The run's calories imply 9.8 METs for Running (6 mph).
      assertEquals(kcal(9.8, 20), num(run, ": "), 0.001);
      select(run);
      assertEquals("Activity", title());
      assertTrue(text(), text().indexOf("Duration: 20min\n\nDistance: 3.219km\n\nTime: 18:30") >= 0);
      home();
   }

   @Test
   public void c_editAfterRestartRecomputesCaloriesAndTotals() throws Exception {
      // the next start of the app: a fresh UI and model over the stored records
      screens = new ActivityScreens((com.wirefile.Application) midlet);
      screens.onAppStarted();
      // past its splash screen, which a timer dismisses
      for(int i = 0; i < 200 && !(current() instanceof ListScreen); i++) {
         // Polls every 50 ms for up to 200 tries, about 10 s, well past the splash's 2.5 s timer.
         Thread.sleep(50);
      }
      today();
      ((List) current()).setSelectedIndex(0, true);
      press("Edit");
      assertEquals("Edit Activity", title());
      type("Duration (mins)", "60");
      press("Save");
      assertEquals(kcal(7, 60), num(text(), "Cals Burned: "), 0.001);
      alert("Activity Edited", "Duration: 60mins\nDistance: 5km");
      assertEquals("Activity Diary", title());
      String jog = (String) rows().elementAt(0);
      assertTrue(jog, jog.startsWith("08:15 Jogging: ") && jog.endsWith("kcal 60mins 5km "));
      assertEquals(kcal(7, 60), num(jog, ": "), 0.001);
      home();
      // The day's total is the edited jog plus the unchanged run, so it reflects an edit made
      // after the restart.
      assertEquals(kcal(7, 60) + kcal(9.8, 20), todayBurned(), 0.01);
   }

   @Test
   public void d_deleteLeavesListDaysAndTotals() throws Exception {
      today();
      ((List) current()).setSelectedIndex(1, true);
      press("Delete");
      alert("Warning", "Are you sure you want to delete this item?");
      assertEquals(1, rows().size());
      assertTrue(((String) rows().elementAt(0)).startsWith("08:15 Jogging: "));
      press("Back");
      assertEquals(Arrays.asList(day(0) + " (1 items)", day(-1) + " (1 items)"), rows());
      // the last entry of a day takes the day with it
      select(day(-1) + " (1 items)");
      press("Delete");
      alert("Warning", "Are you sure");
      press("Back");
      assertEquals(Arrays.asList(day(0) + " (1 items)"), rows());
      home();
      // Only the jog is left in today's total.
      assertEquals(kcal(7, 60), todayBurned(), 0.01);
   }

   @Test
   public void e_distanceShowsInTheSavedUnit() throws Exception {
      menu(2, 1);
      select("Units Settings");
      select("Distance");
      choose("Units:", 1);
      press("Save");
      alert("Saved", "Display Unit Saved");
      home();
      today();
      // The stored 5 km now reads 3.107 miles (5 / 1.609344 = 3.10686).
      assertTrue(rows().toString(), ((String) rows().elementAt(0)).endsWith("kcal 60mins 3.107miles "));
      home();
      open("Walking & Running", "Jogging");
      // The add form's distance label follows the display unit as well.
      field("Distance (miles)");
      home();
   }

   /** Activity → Activities → group → activity: the add form. */
   private static void open(String group, String activity) throws Exception {
      menu(2, 0);
      select("Activities");
      select(group);
      select(activity);
      assertEquals("Activity", title());
   }

   /** Analysis → Activity Diary → the newest day. */
   private static void today() throws Exception {
      menu(0, 1);
      select("Activity Diary");
      select((String) rows().elementAt(0));
      assertEquals("Activity Diary", title());
   }

   /** Daily kcal of the first-run profile (male, 70 kg, 175 cm, born 1 Jan 1980) / 1440 × minutes × METs. */
   private static double kcal(double mets, double mins) {
      // Age is this year minus 1980, so the expected values move with the calendar year.
      int age = Calendar.getInstance().get(Calendar.YEAR) - 1980;
      // Harris-Benedict for men: at age 40 the daily figure is 66.5 + 962.5 + 875.525 - 270.2 =
      // 1634.325, and 30 minutes at 7 METs gives 1634.325 / 1440 x 30 x 7 = 238.339 kcal.
      return (66.5 + 13.75 * 70 + 5.003 * 175 - 6.755 * age) / 1440 * mins * mets;
   }

   /** The number that follows the first after in text. */
   private static double num(String text, String after) {
      // Scans only digits and dots, so a sign or a unit ends the number: "Cals Burned:
      // 238.339kcal" yields 238.339.
      int i = text.indexOf(after) + after.length(), j = i;
      while(j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
         j++;
      }
      return Double.parseDouble(text.substring(i, j));
   }

   /** Today's Calories Burned on the Health Summary. */
   private static double todayBurned() throws Exception {
      menu(0, 0);
      String t = text();
      // Cutting at the Calories Burned heading makes "Today: " match that section and not another
      // section's Today line.
      double v = num(t.substring(t.indexOf("Calories Burned:")), "Today: ");
      home();
      return v;
   }
}
