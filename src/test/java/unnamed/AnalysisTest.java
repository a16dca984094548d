/*
 * Seeds eight days of food and activity entries and checks the figures that the Health Summary,
 * the Analysis lists and the chart forms derive from them. Tests run in name order: a checks the
 * empty state first, then each later test calls entries, which seeds only once and records each
 * walk's shown calories in kcal for later comparison. The seeding also sets a 40-minute duration
 * limit, a 65 kg weight target and lbs and miles display units, so expected strings are in those
 * units. Charts are checked by reading ChartForm's private fields through get after one paint.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Health Summary, Analysis (Nutrient Intake, Activity Totals, Body Data), Charts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalysisTest extends AppDriver {
   /**
    * The Cals Burned text of each walk, indexed by days ago; it stays null until entries runs, and
    * it also serves as entries' run-once flag.
    */
   static String[] kcal = new String[8];

   @BeforeClass
   public static void start() throws Exception {
      firstRun();
   }

   /**
    * Today's date with the hour set to 12, moved back daysAgo days, as epoch milliseconds.
    */
   static long noon(int daysAgo) {
      Calendar c = Calendar.getInstance();
      c.set(Calendar.HOUR_OF_DAY, 12);
      c.add(Calendar.DATE, -daysAgo);
      return c.getTime().getTime();
   }

   static String date(int daysAgo, boolean year) {
      Calendar c = Calendar.getInstance();
      c.setTime(new Date(noon(daysAgo)));
      // dd/MM with zero padding; Calendar.MONTH counts from 0, so months before October (value
      // below 9) get a leading 0, and 5 March gives 05/03.
      String s = (c.get(Calendar.DATE) < 10 ? "0" : "") + c.get(Calendar.DATE) + "/" + (c.get(Calendar.MONTH) < 9 ? "0" : "") + (c.get(Calendar.MONTH) + 1);
      return year ? s + "/" + c.get(Calendar.YEAR) : s;
   }

   static Object get(Object o, String name) throws Exception {
      // getDeclaredField only sees fields declared on the object's own class, not inherited ones.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   /** An Apple (i+1 x 100 g) and a walk (10(i+1) min, i+1 km) i days ago, i = 0..7; weight target 65 kg, lbs, miles, Duration target. */
   static void entries() throws Exception {
      // home runs before the guard, so every caller starts from the main menu whether or not the
      // data is already seeded.
      home();
      if(kcal[0] != null) {
         return;
      }
      // menu(1, 0) is Food, cell index 1.
      menu(1, 0);
      select("Consume");
      select("Fruit & Vegetables");
      for(int i = 0; i < 8; i++) {
         select("Apple");
         // Entry i is dated i days back at noon; with i + 1 apples of 100 g each, day i holds 52 x
         // (i + 1) kcal of energy.
         dateField().setDate(new Date(noon(i)));
         type("How Many?", "" + (i + 1));
         type("Quantity (g)", "100");
         button("Consume");
         alert("Food Consumed", "Date: " + date(i, true));
      }
      home();
      menu(2, 0);
      select("Activities");
      select("Walking & Running");
      for(int i = 0; i < 8; i++) {
         select("Walking, moderate (3 mph)");
         dateField().setDate(new Date(noon(i)));
         type("Duration (mins)", "" + 10 * (i + 1));
         type("Distance (km)", "" + (i + 1));
         press("Save");
         String t = text();
         // 13 is the length of "Cals Burned: ", so this keeps the number up to its unit.
         kcal[i] = t.substring(t.indexOf("Cals Burned: ") + 13, t.indexOf("kcal"));
         alert("Activity Saved", "Date: " + date(i, true));
      }
      home();
      menu(2, 0);
      select("Activity Limits");
      select("Choose Activity Item...");
      select("Duration");
      // This 40-minute Duration limit becomes the target on the Duration chart.
      type("Target Limit (mins): ", "40");
      press("Save");
      home();
      menu(2, 1);
      select("Body Data");
      select((String) rows().elementAt(0));
      // 65 kg shows as 143.3 lbs once the weight unit is switched.
      type("Weight Target (kg):", "65");
      press("Save");
      alert("Body Data Saved", "Information Saved");
      home();
      // Pass 0 sets Weight and pass 1 sets Distance to their second unit, lbs and miles.
      for(int i = 0; i < 2; i++) {
         menu(2, 1);
         select("Units Settings");
         select(i == 0 ? "Weight" : "Distance");
         choose("Units:", 1);
         press("Save");
         home();
      }
   }

   static float f(String s) {
      return Float.parseFloat(s);
   }

   static String after(String t, String label) {
      int i = t.indexOf(label) + label.length();
      // Returns the value between the label and the next newline, as in "Current BMI: 22.857\n".
      return t.substring(i, t.indexOf('\n', i));
   }

   static ChartForm chart(String list, String row) throws Exception {
      // menu(1, 1) is Charts, cell index 4.
      menu(1, 1);
      select(list);
      select(row);
      ChartForm c = (ChartForm) current();
      // Paints the chart once on a 176x208 off-screen image before the test reads its fields.
      c.paint(Image.createImage(176, 208).getGraphics());
      return c;
   }

   @Test
   public void a_nothingSavedYet() throws Exception {
      menu(0, 1);
      select("Nutrient Intake");
      select("Energy");
      assertEquals("Values for \"Energy\"\n\nNo values have been saved\n", text());
      home();
      ChartForm c = chart("Activity Totals", "Duration");
      // With nothing saved, the chart's hasData flag is false.
      assertEquals(Boolean.FALSE, get(c, "hasData"));
      home();
      menu(0, 0);
      assertTrue(text(), text().indexOf("Energy:\n\nToday: 0kcal\n\nAvg: 0kcal") >= 0);
      assertEquals("0kcal", after(text(), "Kcal Balance: "));
   }

   @Test
   public void b_healthSummary() throws Exception {
      entries();
      menu(0, 0);
      assertEquals("Health Summary", title());
      String t = text();
      // 70 kg is 154.324 lbs (70 / 0.45359237 = 154.3236), and the BMI is 70 / 1.75^2 = 22.857.
      assertEquals("154.324lbs", after(t, "Current Weight: "));
      assertEquals("22.857", after(t, "Current BMI: "));
      // Energy averages 52 x (1 + ... + 8) / 8 = 234 and protein 0.3 x 4.5 = 1.35, while duration
      // averages 360 / 8 = 45 mins.
      assertTrue(t, t.indexOf("Energy:\n\nToday: 52kcal\n\nAvg: 234kcal") >= 0);
      assertTrue(t, t.indexOf("Protein:\n\nToday: 0.3g\n\nAvg: 1.35g") >= 0);
      assertTrue(t, t.indexOf("Duration:\n\nToday: 10mins\n\nAvg: 45mins") >= 0);
      assertEquals(kcal[0] + "kcal", after(t, "Calories Burned:\n\nToday: "));
      float sum = 0;
      for(String k : kcal) {
         sum += f(k);
      }
      String avg = after(t, "Calories Burned:\n\nToday: " + kcal[0] + "kcal\n\nAvg: ");
      // Drops the trailing "kcal" (4 characters) and compares the rest with the mean of the eight
      // recorded walks.
      assertEquals(sum / 8, f(avg.substring(0, avg.length() - 4)), 0.002);
      String bal = after(t, "Kcal Balance: ");
      assertTrue(bal, bal.startsWith("+") && bal.endsWith("kcal"));
      // The balance is today's 52 kcal eaten minus today's walk, shown with a plus sign.
      assertEquals(52 - f(kcal[0]), f(bal.substring(1, bal.length() - 4)), 0.002);
   }

   @Test
   public void c_nutrientIntake() throws Exception {
      entries();
      menu(0, 1);
      select("Nutrient Intake");
      select("Energy");
      StringBuffer b = new StringBuffer("Values for \"Energy\"\n\n");
      for(int i = 0; i < 8; i++) {
         // Rows run newest first, at 52 kcal per apple per day.
         b.append(date(i, true) + " " + 52 * (i + 1) + "kcal\n");
      }
      assertEquals(b + "\n", text());
      // Advanced Mode: every nutrient, a search, and a nutrient that basic mode does not list
      advancedMode(true);
      home();
      menu(0, 1);
      select("Nutrient Intake");
      // Advanced mode lists 15 rows, with Search... first.
      assertEquals(15, rows().size());
      assertEquals("Search...", rows().elementAt(0));
      select("Water");
      // Water scales with the apples too: 85.6 g per 100 g apple, doubled the day before.
      assertTrue(text(), text().startsWith("Values for \"Water\"\n\n" + date(0, true) + " 85.6g\n" + date(1, true) + " 171.2g\n"));
      press("Back");
      select("Search...");
      type("Search:", "vit");
      press("Search");
      select("Vitamin C");
      assertTrue(text(), text().startsWith("Values for \"Vitamin C\"\n\n" + date(0, true) + " 4.6mg\n"));
   }

   @Test
   public void d_activityTotals() throws Exception {
      entries();
      menu(0, 1);
      select("Activity Totals");
      String[] rows = {"Calories Burned", "Duration", "Distance"};
      for(int r = 0; r < 3; r++) {
         select(rows[r]);
         String[] l = text().split("\n");
         assertEquals("Values for \"" + rows[r] + "\"", l[0]);
         // A title, a blank line, then one row per day; split drops trailing empty strings,
         // leaving 10 parts.
         assertEquals(10, l.length);
         // 1 km is 0.621 miles and 8 km is 4.971 miles (8 / 1.609344 = 4.97097).
         assertEquals(date(0, true) + " " + new String[] {kcal[0] + "kcal", "10mins", "0.621miles"}[r], l[2]);
         assertEquals(date(7, true) + " " + new String[] {kcal[7] + "kcal", "80mins", "4.971miles"}[r], l[9]);
         press("Back");
      }
   }

   @Test
   public void e_bodyData() throws Exception {
      entries();
      menu(0, 1);
      select("Body Data");
      select("Weight");
      // Only today's weight exists, shown with the 65 kg target as 143.3 lbs.
      assertEquals("Values for \"Weight\"\n\n" + date(0, true) + " 154.324lbs  target: 143.3lbs\n\n", text());
      press("Back");
      select("BMI");
      assertEquals("Values for \"BMI\"\n\nUnderweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \n"
            + "Obesity = BMI of 30 or greater\n\n" + date(0, true) + " 22.857\n\n", text());
   }

   @Test
   public void f_charts() throws Exception {
      entries();
      ChartForm c = chart("Nutrient Intake", "Energy");
      assertEquals("Energy (kcal)", get(c, "title"));
      // The chart holds seven days, oldest first: day 6 (7 apples, 364) down to today (52), so the
      // eighth day is left out.
      assertArrayEquals(new float[] {364, 312, 260, 208, 156, 104, 52}, (float[]) get(c, "values"), 0.001f);
      for(int i = 0; i < 7; i++) {
         // dates[i] matches day 6 - i, without the year.
         assertEquals(date(6 - i, false), ((String[]) get(c, "dates"))[i]);
      }
      assertEquals("364", get(c, "highestVal"));
      press("Back");
      assertEquals("Nutrient Chart", title());
      home();

      c = chart("Activity Totals", "Duration");
      assertArrayEquals(new float[] {70, 60, 50, 40, 30, 20, 10}, (float[]) get(c, "values"), 0.001f);
      // The target is the 40-minute limit set in entries.
      assertEquals(40f, ((Float) get(c, "target")).floatValue(), 0.001f);
      assertEquals("40", get(c, "targetVal"));
      press("Back");
      assertEquals("Activity Totals Chart", title());
      home();

      c = chart("Body Data", "Weight");
      assertEquals("Weight (lbs)", get(c, "title"));
      // Values stay in kg while highestVal is the lbs text; days with no weight hold 0 and are
      // dated "-".
      assertArrayEquals(new float[] {0, 0, 0, 0, 0, 0, 70}, (float[]) get(c, "values"), 0.001f);
      assertEquals(date(0, false), ((String[]) get(c, "dates"))[6]);
      assertEquals("-", ((String[]) get(c, "dates"))[0]);
      assertEquals("154.324", get(c, "highestVal"));
      assertEquals("143.3", get(c, "targetVal"));
      press("Back");
      assertEquals("Body Data Chart", title());
      select("BMI");
      // The BMI chart also has only today's value, in slot 6.
      assertEquals(22.857f, ((float[]) get(current(), "values"))[6], 0.001f);
   }
}
