/*
 * Walks through the personal settings screens, checking what each one stores and shows in the
 * chosen units, then tests UnitConverter directly. The tests run in name order on one app state,
 * which firstRun creates once. The birth date and gender from a_ prefill b_, the body values saved
 * in c_ are read back in d_'s units, and d_'s weight is checked again in f_ before the reset. e_
 * builds new screens on the same midlet to see that Advanced Mode persists. Expected weights
 * follow 1 lb = 0.45359237 kg.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Personal Information, Body Data, Kcal Projection, Units Settings, Advanced Mode, Reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersonalTest extends AppDriver {
   // 15 June 1965, noon UTC: before 1970, so stored as negative seconds
   static final Date DOB = new Date(-143467200000L);

   @BeforeClass
   public static void start() throws Exception {
      firstRun();
   }

   /**
    * Opens a row of the personal menu at home row 2, column 1.
    */
   private static void personal(String row) throws Exception {
      home();
      menu(2, 1);
      select(row);
   }

   /**
    * Returns the selected index of the item labelled label, which is cast to ChoiceGroup, or -1
    * when no item carries that label.
    */
   private static int chosen(String label) throws Exception {
      for(int i = 0; i < form().size(); i++) {
         if(label.equals(form().get(i).getLabel())) {
            return ((ChoiceGroup) form().get(i)).getSelectedIndex();
         }
      }
      return -1;
   }

   /**
    * Saves a display unit from Units Settings and goes Back to that list, ready for the next unit.
    */
   private static void unit(String row, int index) throws Exception {
      select(row);
      assertEquals("Choose Unit", title());
      choose("Units:", index);
      press("Save");
      alert("Saved", "Display Unit Saved");
      press("Back");
   }

   /**
    * The rows of Nutrient Intake are how Advanced Mode is observed: turning it on adds a Search...
    * row and more nutrients.
    */
   private static java.util.Vector nutrients() throws Exception {
      home();
      menu(0, 1);
      select("Nutrient Intake");
      return rows();
   }

   private static double projected() throws Exception {
      // The text is read before alert handles the Kcal Projection alert.
      String shown = ((javax.microedition.lcdui.Alert) current()).getString();
      alert("Kcal Projection", "Your estimated kcal expenditure is ");
      assertTrue(shown, shown.endsWith("kcal"));
      // The prefix "Your estimated kcal expenditure is " is 35 characters long, so the number runs
      // from index 35 up to just before "kcal".
      return Double.parseDouble(shown.substring(35, shown.length() - 4));
   }

   @Test
   public void a_personalInformation() throws Exception {
      personal("Personal Information");
      type("Name:", "Ann");
      dateField().setDate(DOB);
      choose("Gender:", 1);
      press("Save");
      alert("Saved", "Information Saved");
      select("Personal Information");
      assertTrue(text(), text().startsWith("Name:Ann"));
      assertEquals(DOB.getTime() / 1000, dateField().getDate().getTime() / 1000);
      assertEquals(1, chosen("Gender:"));
   }

   @Test
   public void b_kcalProjection() throws Exception {
      personal("Kcal Projection");
      // a birth date before 1970 is prefilled as it is
      assertEquals(DOB.getTime() / 1000, dateField().getDate().getTime() / 1000);
      assertEquals(1, chosen("Gender:"));
      choose("Activity Level:", 2);
      Calendar now = Calendar.getInstance();
      // Age in completed years: MONTH counts from 0, so 15 June gives 5×100+15 = 515, and any
      // earlier date this year takes one off; on 14 June, 514 < 515 gives 1.
      int age = now.get(Calendar.YEAR) - 1965 - (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < 515 ? 1 : 0);
      // 154 lb is turned into kg, 175 cm is used as it is, and Activity Level index 2 is expected
      // to multiply by 1.55.
      double kcal = (655.1 + 9.563 * 154 * 0.45359237 + 1.850 * 175 - 4.676 * age) * 1.55;
      // a single-field unit relabels its field, and the value is read in it
      choose("Weight Units:", 1);
      type("Weight (lbs):", "154");
      type("Height (cm):", "175");
      press("OK");
      assertEquals(kcal, projected(), 0.01);
      // St/lb needs its split fields filled, so OK fails until St is typed; 11 st is 154 lb, so
      // the same kcal is expected.
      choose("Weight Units:", 2);
      press("OK");
      alert("Error", "Please enter all values");
      type("St:", "11");
      press("OK");
      assertEquals(kcal, projected(), 0.01);
   }

   @Test
   public void c_bodyData() throws Exception {
      personal("Body Data");
      assertEquals("Body Data", title());
      // With gender index 1 saved, Body Data has a Dress Size row at index 6.
      assertEquals("Dress Size: 0", rows().elementAt(6));
      select("Weight: 70kg  target: 0kg");
      // kg → lbs keeps both fields and relabels them
      choose("Weight Units:", 1);
      type("Weight (lbs):", "176");
      type("Weight Target (lbs):", "165");
      press("Save");
      alert("Body Data Saved", "Information Saved");
      // 176 lb × 0.45359237 = 79.832 kg and 165 lb = 74.843 kg; both are listed in kg.
      assertEquals("Weight: 79.832kg  target: 74.843kg", rows().elementAt(0));
      select("Weight: 79.832kg  target: 74.843kg");
      choose("Weight Units:", 1);
      // st/lb splits both values in two, kg joins them again
      choose("Weight Units:", 2);
      assertTrue(text(), text().indexOf("Weight (st/lbs):\n\nSt:\nLb:\n") > 0);
      choose("Weight Units:", 0);
      assertTrue(text(), text().indexOf("St:") < 0);
      type("Weight (kg):", "80");
      type("Weight Target (kg):", "75");
      press("Save");
      alert("Body Data Saved", "Information Saved");
      assertEquals("Weight: 80kg  target: 75kg", rows().elementAt(0));
      select("Height: 175cm");
      choose("Height Units:", 1);
      // 1.76 m is saved as 176 cm.
      type("Height (m):", "1.76");
      press("Save");
      alert("Body Data Saved", "Information Saved");
      assertEquals("Height: 176cm", rows().elementAt(1));
      select("Height: 176cm");
      choose("Height Units:", 2);
      // 5 ft 9 in = 69 in × 2.54 = 175.26 cm.
      type("Ft:", "5");
      type("In:", "9");
      press("Save");
      alert("Body Data Saved", "Information Saved");
      assertEquals("Height: 175.26cm", rows().elementAt(1));
      select("Neck: 0cm");
      choose("Neck Units:", 1);
      // 15 in × 2.54 = 38.1 cm.
      type("Neck (in):", "15");
      press("Save");
      alert("Body Data Saved", "Information Saved");
      assertEquals("Neck: 38.1cm", rows().elementAt(2));

      // with no gender stored, the gender is asked for first
      RecordStore.deleteRecordStore("fm_profile");
      personal("Body Data");
      assertEquals("Gender not saved", title());
      choose("Gender:", 1);
      press("Continue");
      // Gender index 1 again brings back the Dress Size row.
      assertEquals("Dress Size: 0", rows().elementAt(6));
   }

   @Test
   public void d_unitsSettings() throws Exception {
      personal("Units Settings");
      // Distance is the last unit row.
      assertEquals("Distance", rows().lastElement());
      unit("Weight", 2);
      unit("Height", 2);
      unit("Distance", 1);
      personal("Body Data");
      // 80 kg is 176.37 lb, which is 12 st (168 lb) plus 8.37 lb; the 75 kg target is 165.347 lb,
      // or 11 st 11.347 lb; 175.26 cm shows as 5' 9".
      assertEquals("Weight: 12st 8.37lbs  target: 11st 11.347lbs", rows().elementAt(0));
      assertEquals("Height: 5' 9\"", rows().elementAt(1));
      select("Weight: 12st 8.37lbs  target: 11st 11.347lbs");
      // 11 st 7 lb = 161 lb, saved as 161 × 0.45359237 = 73.028 kg, which f_ later expects
      // unchanged.
      type("St:", "11");
      type("Lb:", "7");
      press("Save");
      alert("Body Data Saved", "Information Saved");
      assertEquals("Weight: 11st 7lbs  target: 11st 11.347lbs", rows().elementAt(0));
      personal("Units Settings");
      unit("Weight", 0);
      personal("Body Data");
      assertEquals("Weight: 73.028kg  target: 75kg", rows().elementAt(0));

      // the activity form and the diary use the chosen distance unit
      home();
      menu(2, 0);
      select("Activities");
      select("Walking & Running");
      select((String) rows().elementAt(0));
      // With distance unit index 1, the activity form labels its field in miles.
      assertTrue(text(), text().indexOf("Distance (miles)0") >= 0);
      type("Duration (mins)", "30");
      type("Distance (miles)", "2");
      press("Save");
      alert("Activity Saved", "Distance: 2miles");
      home();
      menu(0, 1);
      select("Activity Diary");
      select((String) rows().elementAt(0));
      assertTrue(rows().toString(), ((String) rows().elementAt(0)).endsWith(" 30mins 2miles "));
   }

   @Test
   public void e_advancedMode() throws Exception {
      // Baseline row count with Advanced Mode off.
      int key = nutrients().size();
      assertFalse(nutrients().contains("Search..."));
      personal("Advanced Mode");
      assertEquals(1, chosen("Advanced Mode:"));
      choose("Advanced Mode:", 0);
      press("Save");
      alert("Saved", "Advanced mode is on");
      assertEquals("Search...", nutrients().elementAt(0));
      // Advanced Mode adds more than just the Search... row.
      assertTrue(nutrients().size() > key + 1);

      // the choice survives a restart
      screens = new ActivityScreens((com.wirefile.Application) midlet);
      // The new ActivityScreens starts the app again, showing its splash first.
      screens.onAppStarted();
      // past its splash screen, which a timer dismisses
      for(int i = 0; i < 300 && !(current() instanceof ListScreen); i++) {
         // Waits up to 300 × 50 ms = 15 s.
         Thread.sleep(50);
      }
      assertEquals("Search...", nutrients().elementAt(0));
      personal("Advanced Mode");
      assertEquals(0, chosen("Advanced Mode:"));
      choose("Advanced Mode:", 1);
      press("Save");
      alert("Saved", "Advanced mode is off");
      // Turning the mode off restores the baseline count.
      assertEquals(key, nutrients().size());
   }

   @Test
   public void f_reset() throws Exception {
      personal("Reset Application");
      assertEquals("Reset?", title());
      // Cancel leaves the data as it was, so d_'s weight is still shown.
      press("Cancel");
      personal("Body Data");
      assertEquals("Weight: 73.028kg  target: 75kg", rows().elementAt(0));
      advancedMode(true);
      personal("Reset Application");
      press("OK");
      firstRun();
      // Advanced Mode is off again, at once
      assertFalse(nutrients().contains("Search..."));
      personal("Body Data");
      // After the reset, the defaults return, and with no gender stored there is no Dress Size
      // row.
      assertEquals("[Weight: 70kg  target: 0kg, Height: 175cm, Neck: 0cm, Chest: 0cm, Waist: 0cm, Hips: 0cm, Thigh: 0cm]", rows().toString());
   }

   @Test
   public void g_unitConversions() {
      UnitConverter u = new UnitConverter();
      // a second part that rounds to a whole first part is carried over
      float[] p = u.split(u.convert(5f, 11.9999f, (byte) 11), (byte) 11);
      assertEquals(6f, p[0], 0f);
      assertEquals(0f, p[1], 0f);
      // Code 12 splits back into the 11 and 7 it was given, within 0.001.
      p = u.split(u.convert(11f, 7f, (byte) 12), (byte) 12);
      assertEquals(11f, p[0], 0f);
      assertEquals(7f, p[1], 0.001f);
      // With code 6, a zero second part gives back the first part.
      assertEquals(5f, u.split(u.convert(5f, 0f, (byte) 6), (byte) 6)[0], 0.001f);
      // The static convert with code 6 scales 1 to 1.609344.
      assertEquals(1.609344f, UnitConverter.convert(1f, (byte) 6, false), 1e-6f);
      // two-part codes are never converted by the plain convert
      assertEquals(70f, UnitConverter.convert(70f, (byte) 12, true), 0f);
   }
}
