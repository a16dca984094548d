/*
 * Drives the app's screens through AppDriver to check nutrient, activity and tracked-item limits,
 * the caps on each list and the Limits Warning that follows a save. The tests run in name order on
 * one app state, which firstRun sets up once, so each test builds on the limits and diary entries
 * left by earlier ones. For example, d_ relies on the apple logged today in a_, e_ counts the
 * limits left by a_ to c_, and f_ consumes against the Energy limit from a_. The helpers open a
 * list from the home menu, save a limit through the Set Limits form, and log a food, returning
 * whatever screen that leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Nutrient and activity limits, tracked foods and activities, their caps and the Limits Warning. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LimitsTest extends AppDriver {
   @BeforeClass
   public static void start() throws Exception {
      firstRun();
   }

   /** Checks the screen is titled t. */
   private static void on(String t) throws Exception {
      assertEquals(t, title());
   }

   /**
    * Goes home first so every call starts from the same menu, then opens item from menu row row,
    * column 0, and checks that the screen reached is titled list.
    */
   private static void open(int row, String item, String list) throws Exception {
      home();
      menu(row, 0);
      select(item);
      on(list);
   }

   /** On a limits list: picks the item (through a search when term is set) and saves min/max/target. */
   private static void limit(String item, String term, String min, String max, String target, boolean alert) throws Exception {
      // The list title is kept so the last step can check that Save returned to the same list.
      String list = title();
      // Row 0 of each limits list is its Choose... entry, which leads to the picker.
      select((String) rows().elementAt(0));
      if(term != null) {
         on("Search");
         type("Search:", term);
         press("Search");
         on("Results");
         // Takes the result row at index 1, passing over index 0.
         select((String) rows().elementAt(1));
      }
      select(item);
      on("Set Limits");
      String[] v = {min, max, target};
      // Fields 1 to 3 of the Set Limits form hold min, max and target in that order; field 0 is
      // not written.
      for(int i = 0; i < 3; i++) {
         ((TextField) form().get(i + 1)).setString(v[i]);
      }
      // When alert is set, option 0 of the form's unlabelled choice is chosen before saving; e_
      // always passes false.
      if(alert) {
         choose("", 0);
      }
      press("Save");
      alert("Limits Saved", "Limits Saved");
      on(list);
   }

   /**
    * Logs grams of food for the given date and returns what follows the Food Consumed alert: the
    * warning text when another Alert is showing, or else the current title, such as "Food" when no
    * limit is passed.
    */
   private static String consume(String group, String food, String grams, Date when) throws Exception {
      open(1, "Consume", "Food");
      select(group);
      select(food);
      on("Consume Food");
      type("Quantity (g)", grams);
      dateField().setDate(when);
      button("Consume");
      alert("Food Consumed", food);
      return current() instanceof javax.microedition.lcdui.Alert ? text() : title();
   }

   @Test
   public void a_nutrientLimitWarnsAfterConsumingTodayOnly() throws Exception {
      open(1, "Nutrient Limits", "Nutrient Limits");
      // Energy is saved first and Fat second, which puts Fat at row index 3 for b_.
      limit("Energy", null, "0", "300", "100", true);
      limit("Fat", null, "0", "50", "20", true);
      assertEquals("[Choose Nutrient...,  , 1. Energy, 2. Fat]", rows().toString());
      // 200 g apple = 104 kcal on a past day: past its target, but only today's entries are checked
      assertEquals("Food", consume("Fruit & Vegetables", "Apple", "200", new Date(System.currentTimeMillis() - 86400000L)));
      // Today's 200 g passes the Energy target of 100 but not its max of 300, and nothing for Fat,
      // so one line is reported.
      String warning = consume("Fruit & Vegetables", "Apple", "200", new Date());
      assertEquals("Limits Warning", title());
      assertEquals("Exceeded target limit for Energy\n", warning);
   }

   @Test
   public void b_selectEditsErrorsAndDelete() throws Exception {
      open(1, "Nutrient Limits", "Nutrient Limits");
      select("2. Fat");
      on("Set Limits");
      // The max saved in a_ reads back as 50.
      assertEquals("50", field("Max Limit (g): ").getString());
      // Each row holds min, max, target and the error it must raise: a negative min, a max below
      // the min, and all three zero.
      String[][] bad = {{"-1", "5", "5", "Value for \"Min Limit\" must be greater than 0"},
            {"50", "10", "20", "Max limit is less than min limit"}, {"0", "0", "0", "Min, Max and Target limits are all zero"}};
      for(int i = 0; i < bad.length; i++) {
         type("Min Limit (g): ", bad[i][0]);
         type("Max Limit (g): ", bad[i][1]);
         type("Target Limit (g): ", bad[i][2]);
         press("Save");
         alert("Error", bad[i][3]);
         on("Set Limits");
      }
      // Min and target still hold 0 from the last bad row, so 0/60/0 is what gets saved.
      type("Max Limit (g): ", "60");
      press("Save");
      alert("Limits Saved", "Limits Saved");
      on("Nutrient Limits");
      select("2. Fat");
      on("Set Limits");
      assertEquals("60", field("Max Limit (g): ").getString());
      press("Back");
      on("Nutrient Limits");
      ((List) current()).setSelectedIndex(3, true);
      press("Delete");
      alert("Warning", "Are you sure");
      on("Nutrient Limits");
      assertEquals("[Choose Nutrient...,  , 1. Energy]", rows().toString());
   }

   @Test
   public void c_activityLimitAndTrackedActivityWarnAfterSaving() throws Exception {
      open(2, "Activity Limits", "Activity Totals Limits");
      limit("Duration", null, "0", "20", "10", true);
      limit("Calories Burned", null, "0", "5000", "4000", true);
      open(2, "Tracked Activities", "Tracked Activity");
      // Jogging is tracked but never logged here, so it draws no warning.
      limit("Jogging", "n", "0", "1", "1", true);
      limit("Walking, slow (2 mph)", "n", "5", "20", "10", true);
      assertEquals("[Choose Activity...,  , 1. Jogging, 2. Walking, slow (2 mph)]", rows().toString());
      open(2, "Activities", "Activity");
      select("Walking & Running");
      select("Walking, slow (2 mph)");
      on("Activity");
      // 30 minutes passes Walking's max of 20 and target of 10, and the same pair on the Duration
      // total; Calories Burned is not reported.
      type("Duration (mins)", "30");
      press("Save");
      alert("Activity Saved", "Duration: 30mins");
      on("Limits Warning");
      assertEquals("Exceeded maximum limit for Walking, slow (2 mph)\nExceeded target limit for Walking, slow (2 mph)\n"
            + "Exceeded target limit for Duration\nExceeded maximum limit for Duration\n", text());
   }

   @Test
   public void d_trackedFoodWarnsPastItsMaximum() throws Exception {
      open(1, "Tracked Foods", "Tracked Food");
      // Max 300, target 250: today's 200 g from a_ plus 200 g now makes 400 g, which passes both;
      // startsWith lets Energy lines follow.
      limit("Apple", "apple", "0", "300", "250", true);
      assertEquals("[Choose food...,  , 1. Apple]", rows().toString());
      // today's apples: 200 g before, 200 g now
      assertTrue(consume("Fruit & Vegetables", "Apple", "200", new Date()).startsWith("Exceeded maximum limit for Apple\nExceeded target limit for Apple\n"));
   }

   @Test
   public void e_capsOnLimitsAndTrackedItems() throws Exception {
      open(2, "Activity Limits", "Activity Totals Limits");
      // Distance is the third activity limit after Duration and Calories Burned from c_, which
      // fills the cap of 3.
      limit("Distance", null, "0", "100", "100", false);
      select("Choose Activity Item...");
      alert("Warning", "Only up to 3 limits can be saved");
      open(2, "Tracked Activities", "Tracked Activity");
      // With Jogging and Walking from c_, these make 5 tracked activities.
      String[] more = {"Walking, moderate (3 mph)", "Walking, brisk (4 mph)", "Running (6 mph)"};
      for(int i = 0; i < more.length; i++) {
         limit(more[i], "n", "0", "100", "100", false);
      }
      select("Choose Activity...");
      alert("Warning", "Only up to 5 tracked items can be saved");
      open(1, "Nutrient Limits", "Nutrient Limits");
      // Energy from a_ plus these 8 make 9 nutrient limits, since Fat was deleted in b_.
      String[] names = {"Calcium", "Carbohydrate", "Cholesterol", "Fibre", "Iron", "Potassium", "Protein", "Sodium"};
      for(int i = 0; i < names.length; i++) {
         limit(names[i], null, "0", "1", "1", false);
      }
      // Advanced Mode lists the nutrients in table order (Water first), and the pick stays Water
      advancedMode(true);
      open(1, "Nutrient Limits", "Nutrient Limits");
      select("Choose Nutrient...");
      on("Choose Nutrient");
      assertEquals("Water", rows().elementAt(0));
      press("Back");
      on("Nutrient Limits");
      limit("Water", null, "0", "1", "1", false);
      // Index 11 is two leading rows followed by ten numbered limits.
      assertEquals("10. Water", rows().elementAt(11));
      select("Choose Nutrient...");
      alert("Warning", "Only up to 10 limits can be saved");
   }

   @Test
   public void f_consumingOwnFoodCountsTowardsNutrientLimit() throws Exception {
      open(1, "Consume", "Food");
      select("Create New Food");
      on("Create New Food");
      button("Add Food Parts...\n");
      on("Search");
      type("Search:", "banana");
      press("Search");
      on("Results");
      // Row index 1 of the results, as in limit.
      select((String) rows().elementAt(1));
      select("Banana");
      on("Add food to my food");
      type("Quantity (g)", "300");
      press("Save");
      on("Create New Food");
      type("Name: ", "Mix");
      press("Save");
      alert("Saved", "\"Mix\" saved");
      select("My Foods");
      select("Favourites");
      select("Mix");
      on("Consume Food");
      // Mix is consumed today on top of the apples from a_ and d_, passing Energy's max of 300 as
      // well as its target.
      button("Consume");
      alert("Food Consumed", "Mix");
      on("Limits Warning");
      assertEquals("Exceeded target limit for Energy\nExceeded maximum limit for Energy\n", text());
   }
}
