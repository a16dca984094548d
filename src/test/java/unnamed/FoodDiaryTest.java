/*
 * Walks one food diary through its life in name order, t1 to t5, each test building on the entries
 * and totals the one before left: an Apple and an Orange Juice are added today and White Bread
 * yesterday, then the bread is edited and all but the juice deleted. The stored energy totals
 * under Analysis → Nutrient Intake are checked after each change. TODAY and YESTERDAY are the
 * diary's day labels, worked out once when the class loads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Consume a food, Show Nutrients, the day's totals, the Food Diary (view, edit, delete). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FoodDiaryTest extends AppDriver {
   static final String TODAY = day(0), YESTERDAY = day(-1);

   @BeforeClass
   public static void start() throws Exception {
      firstRun();
   }

   private static void open(String group, String food) throws Exception {
      // Starts from the main menu each time; cell (1, 0) leads to Consume.
      home();
      menu(1, 0);
      select("Consume");
      select(group);
      select(food);
   }

   private static void consume(String howMany, String qty, Date when) throws Exception {
      type("How Many?", howMany);
      // The quantity is item 2, reached by position since its label carries the food's unit, g or
      // ml.
      type(form().get(2).getLabel(), qty);
      dateField().setDate(when);
   }

   private static void diary(String dayRow) throws Exception {
      home();
      menu(0, 1);
      select("Food Diary");
      if(dayRow != null) {
         select(dayRow);
      }
   }

   private static void pick(int row) throws Exception {
      ((List) current()).setSelectedIndex(row, true);
   }

   /** Analysis → Nutrient Intake → Energy: the stored day totals. */
   private static String energy() throws Exception {
      home();
      menu(0, 1);
      select("Nutrient Intake");
      select("Energy");
      return text();
   }

   @Test
   public void t1_consumeRejectsZeroAndListsWhatWasEaten() throws Exception {
      diary(null);
      assertTrue(text().indexOf("No Foods have been saved.") >= 0);
      open("Fruit & Vegetables", "Apple");
      consume("0", "150", at(0, 8, 15));
      // Zero portions are refused first; then a blank quantity, submitted through the form's
      // Consume button item rather than the soft key.
      press("Consume");
      alert("Error", "Value for \"How Many\" must be greater than 0");
      consume("2", "", at(0, 8, 15));
      button("Consume");
      alert("Error", "Value for \"Quantity\" must be greater than 0");
      consume("2", "150", at(0, 8, 15));
      // The unlabelled choice set to index 0 is what adds the food to My Foods, as the alert then
      // says.
      choose("", 0);
      press("Consume");
      // Nutrients are for 2 × 150 g = 300 g, and 156 kcal for 300 g is 52 kcal per 100 g.
      alert("Food Consumed", "Apple\n\nAdded to My Foods\n\nHow Many: 2\nQuantity: 150g\nTime: 08:15\nDate: " + TODAY
            + "\n\nNutrients for 300g:\nEnergy: 156kcal\nProtein: 0.9g\nCarbohydrate: 41.4g\nFat: 0.6g");
      open("Fruit & Vegetables", "Apple");
      // Reopening the food offers the 150 g just used as a user portion.
      assertTrue(text(), text().indexOf("150\n* User Portion\n") > 0);
      assertTrue(text().indexOf("This food is currently in My Foods.") > 0);
   }

   @Test
   public void t2_showNutrientsForTheAmountEntered() throws Exception {
      open("Bread, Cereals & Grains", "White Rice, boiled");
      type("How Many?", "2");
      type("Quantity (g)", "50");
      press("Show Nutrients");
      assertEquals("White Rice, boiled", title());
      String t = text();
      // 2 × 50 g gives the 100 g shown; Water stays hidden until Advanced Mode is on.
      assertTrue(t, t.indexOf("Values for 100g") > 0 && t.indexOf("Sugars: Trace") > 0 && t.indexOf("Energy: 130kcal") > 0);
      assertTrue(t.indexOf("Water") < 0);
      press("Back");
      type("Quantity (g)", "");
      press("Show Nutrients");
      assertTrue(text().indexOf("Values for 100g") > 0);
      advancedMode(true);
      open("Fruit & Vegetables", "Potatoes, boiled");
      press("Show Nutrients");
      t = text();
      // Advanced Mode adds water and flags unreliable values: 135.625 g of water in 175 g is 77.5
      // g per 100 g.
      assertTrue(t, t.indexOf("Values for 175g") > 0 && t.indexOf("Water: 135.625g") > 0 && t.indexOf("Vitamin C: Unreliable") > 0);
      advancedMode(false);
   }

   @Test
   public void t3_diaryListsDaysEntriesAndTotals() throws Exception {
      open("Drinks", "Orange Juice");
      consume("1", "250", at(0, 12, 30));
      press("Consume");
      alert("Food Consumed", "Quantity: 250ml");
      open("Bread, Cereals & Grains", "White Bread");
      consume("3", "36", at(-1, 19, 0));
      press("Consume");
      alert("Food Consumed", "Date: " + YESTERDAY);
      diary(null);
      // Days are listed newest first with their entry counts, written as "(1 items)" even for one.
      assertEquals(Arrays.asList(TODAY + " (2 items)", YESTERDAY + " (1 items)"), rows());
      select(TODAY + " (2 items)");
      assertEquals(Arrays.asList("08:15 Apple: 2 (150g)", "12:30 Orange Juice: 1 (250ml)"), rows());
      select("08:15 Apple: 2 (150g)");
      String t = text();
      assertTrue(t, t.indexOf("How Many: 2\n") > 0 && t.indexOf("Values for 300g") > 0 && t.indexOf("Energy: 156kcal") > 0);
      t = energy();
      // Today is 156 + 112.5 = 268.5 kcal; yesterday's 3 × 36 g = 108 g of bread gives 287.28
      // kcal, which is 266 kcal per 100 g.
      assertTrue(t, t.indexOf(TODAY + " 268.5kcal") > 0 && t.indexOf(YESTERDAY + " 287.28kcal") > 0);
   }

   @Test
   public void t4_editChangesEntryAndTotals() throws Exception {
      diary(YESTERDAY + " (1 items)");
      pick(0);
      press("Edit");
      assertEquals("Edit Food", title());
      assertEquals("3", field("How Many?").getString());
      assertEquals("36", field("Quantity (g)").getString());
      type("How Many?", "2");
      press("Save");
      alert("Food Edited", "White Bread\n\nHow Many: 2\nQuantity: 36g\nTime: 19:00");
      assertEquals(Arrays.asList("19:00 White Bread: 2 (36g)"), rows());
      String t = energy();
      // Two slices are 72 g, and 0.72 × 266 = 191.52 kcal, while today's total is unchanged.
      assertTrue(t, t.indexOf(TODAY + " 268.5kcal") > 0 && t.indexOf(YESTERDAY + " 191.52kcal") > 0);
   }

   @Test
   public void t5_deleteAsksThenRemovesEntryAndTotals() throws Exception {
      diary(TODAY + " (2 items)");
      pick(0);
      press("Delete");
      press("Cancel");
      // Cancel on the warning keeps both entries.
      assertEquals(2, rows().size());
      pick(0);
      press("Delete");
      // alert() checks the warning and presses its OK, which carries out the delete.
      alert("Warning", "Are you sure you want to delete this item?");
      assertEquals(Arrays.asList("12:30 Orange Juice: 1 (250ml)"), rows());
      diary(YESTERDAY + " (1 items)");
      pick(0);
      press("Delete");
      alert("Warning", "delete");
      assertEquals(0, rows().size());
      press("Back");
      // A day with no entries left disappears from the day list.
      assertEquals(Arrays.asList(TODAY + " (1 items)"), rows());
      String t = energy();
      // Only the juice is left today, 112.5 kcal, and yesterday no longer appears in the totals.
      assertTrue(t, t.indexOf(TODAY + " 112.5kcal") > 0 && t.indexOf(YESTERDAY) < 0);
   }
}
