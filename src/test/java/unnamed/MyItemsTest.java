/*
 * Exercises My Foods, My Activities, combined foods built from parts, and the caps on stored
 * items, driving the screens through AppDriver in name order so each test reuses what earlier ones
 * saved. a_ starts a fresh app. The foods it adds, the Rice bowl built in c_ and renamed in d_,
 * and the logging of that food in e_ all feed the later searches, edit locks and counts. Some
 * steps reach past the screens: get reads private fields of the shared screens instance by
 * reflection. This is used to fire the delete command on a food part, and in h_ to fill the stores
 * straight through FoodManager so the caps can be reached quickly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** My Foods, My Activities, items of your own, combined foods and the caps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyItemsTest extends AppDriver {
   /**
    * Reads a private field of ActivityScreens from the shared screens instance; if the field is
    * renamed, this fails with NoSuchFieldException.
    */
   private static Object get(String name) throws Exception {
      Field f = ActivityScreens.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(screens);
   }

   /**
    * Marks row as selected without firing it, so a command pressed next acts on that row; fails
    * and shows the list when row is absent.
    */
   private static void pick(String row) throws Exception {
      int i = rows().indexOf(row);
      assertTrue(row + " not in " + rows(), i >= 0);
      ((List) current()).setSelectedIndex(i, true);
   }

   /**
    * Asserts that each part appears in the screen text, and reports the whole text on failure.
    */
   private static void shows(String... parts) throws Exception {
      for(int i = 0; i < parts.length; i++) {
         assertTrue(text(), text().indexOf(parts[i]) >= 0);
      }
   }

   /**
    * Always goes home first, then to menu row 1, column 0, and opens the Consume list.
    */
   private static void consume() throws Exception {
      home();
      menu(1, 0);
      select("Consume");
   }

   /**
    * A null group stops on the My Foods group list.
    */
   private static void myFoods(String group) throws Exception {
      consume();
      select("My Foods");
      if(group != null) {
         select(group);
      }
   }

   /** Types the food name as a user would, so the form hears of it. */
   private static void name(String text) throws Exception {
      type("Name: ", text);
      screens.itemStateChanged(field("Name: "));
   }

   /**
    * Runs the Add Food Parts search and saves grams of the chosen food as a part; the form it
    * returns to is checked by the callers.
    */
   private static void addPart(String term, String group, String food, String grams) throws Exception {
      button("Add Food Parts...\n");
      type("Search:", term);
      press("Search");
      select(group);
      select(food);
      assertEquals("Add food to my food", title());
      type("Quantity (g)", grams);
      press("Save");
   }

   /** Delete on the food part whose text starts with text. */
   private static void deletePart(String text) throws Exception {
      Form f = form();
      // Only StringItems are checked, in form order, so the first match is the one deleted.
      for(int i = 0; i < f.size(); i++) {
         if(f.get(i) instanceof StringItem && ((StringItem) f.get(i)).getText().startsWith(text)) {
            // Fires the private deleteCommand as if it came from that item; the caller answers the
            // prompt that follows with OK or Cancel.
            screens.commandAction((Command) get("deleteCommand"), f.get(i));
            return;
         }
      }
      throw new AssertionError("no part " + text + " in " + text());
   }

   @Test
   public void a_addToMyFoodsFromSearchAndList() throws Exception {
      firstRun();
      consume();
      select("Search");
      // The partial term "arrot" is enough to find Carrots, raw.
      type("Search:", "arrot");
      press("Search");
      select("Fruit & Vegetables");
      pick("Carrots, raw");
      press("Add to My Foods");
      // Meal option 0 files the food under Breakfast; Banana below keeps the default meal and
      // lands in Favourites.
      choose("Meal:", 0);
      press("Save");
      alert("Added", "Carrots, raw has been added to the Breakfast group in My Foods.");
      consume();
      select("Fruit & Vegetables");
      pick("Banana");
      press("Add to My Foods");
      press("Save");
      alert("Added", "Banana has been added to the Favourites group in My Foods.");
      // the list on screen keeps its own default portions
      select("Orange");
      shows("Quantity (g)160\n* Average, Each");
      press("Back");
      pick("Apple");
      press("Add to My Foods");
      choose("Meal:", 0);
      press("Save");
      alert("Added", "Apple has been added to the Breakfast group in My Foods.");
      // Adding Apple a second time opens no form, so the screen stays on Food.
      pick("Apple");
      press("Add to My Foods");
      assertEquals("Food", title());
   }

   @Test
   public void b_myFoodsGroupsSelectEditDelete() throws Exception {
      myFoods(null);
      // Five meal groups follow the search row.
      assertEquals(Arrays.asList("Search My Foods", "Breakfast", "Lunch", "Dinner", "Snacks", "Favourites"), rows());
      select("Breakfast");
      assertEquals(Arrays.asList("Apple", "Carrots, raw"), rows());
      select("Apple");
      assertEquals("Consume Food", title());
      press("Back");
      pick("Apple");
      press("Edit");
      // Option 3 moves Apple to Snacks.
      choose("Meal:", 3);
      press("Save");
      alert("Added", "Apple has been added to the Snacks group in My Foods.");
      select("Snacks");
      assertEquals(Arrays.asList("Apple"), rows());
      // Delete on the only row, confirmed with OK, empties Snacks, and Apple is gone for the later
      // tests.
      press("Delete");
      press("OK");
      select("Snacks");
      assertEquals(0, rows().size());
   }

   @Test
   public void c_createCombinedFood() throws Exception {
      consume();
      select("Create New Food");
      // The name is checked before the parts: with neither given, the name error comes first.
      press("Save");
      alert("Error", "Enter a food name.");
      name("Rice bowl");
      press("Save");
      alert("Error", "No items have been added to this food.");
      addPart("rice", "Bread, Cereals & Grains", "White Rice, boiled", "150");
      assertEquals("Create New Food", title());
      shows("(150g) White Rice, boiled");
      addPart("chick", "Meat, Fish & Eggs", "Chicken Breast, grilled", "100");
      // Pressing the rice part opens Edit Quantity for it.
      button("(150g) White Rice, boiled");
      assertEquals("Edit Quantity", title());
      type("Quantity (g)", "200");
      press("Save");
      // Cancel on the delete prompt keeps the chicken part and the 200 g edit.
      deletePart("(100g) Chicken");
      press("Cancel");
      assertEquals("Create New Food", title());
      shows("(200g) White Rice, boiled", "(100g) Chicken Breast, grilled");
      deletePart("(100g) Chicken");
      press("OK");
      assertTrue(text(), text().indexOf("Chicken") < 0);
      addPart("chick", "Meat, Fish & Eggs", "Chicken Breast, grilled", "100");
      // Adding a part rebuilds the form but keeps the typed name.
      assertEquals("Rice bowl", field("Name: ").getString());
      // Meal option 1 is Lunch, which d_ reads back.
      choose("Meal:", 1);
      press("Save");
      alert("Saved", "\"Rice bowl\" saved and can be consumed from \"My Foods\".");
      myFoods("Lunch");
      assertEquals(Arrays.asList("Rice bowl"), rows());
   }

   @Test
   public void d_editCombinedFood() throws Exception {
      myFoods("Lunch");
      pick("Rice bowl");
      press("Edit");
      assertEquals("Edit food", title());
      // Form item 1 is the meal choice, and it is back at 1 for Lunch.
      assertEquals(1, ((ChoiceGroup) form().get(1)).getSelectedIndex());
      shows("(200g) White Rice, boiled", "(100g) Chicken Breast, grilled");
      addPart("broc", "Fruit & Vegetables", "Broccoli, boiled", "50");
      assertEquals("Edit food", title());
      // the rebuilt form keeps the food's meal group
      assertEquals(1, ((ChoiceGroup) form().get(1)).getSelectedIndex());
      // This leaves chicken at 100 g and broccoli at 50 g, the parts e_ expects.
      deletePart("(200g) White Rice");
      press("OK");
      assertEquals("Edit food", title());
      name("Chicken bowl");
      press("Save");
      alert("Edited", "\"Chicken bowl\" edited");
      select("Lunch");
      assertEquals(Arrays.asList("Chicken bowl"), rows());
   }

   @Test
   public void e_consumeCombinedFood() throws Exception {
      myFoods("Lunch");
      select("Chicken bowl");
      assertEquals("Consume Food", title());
      shows("100g Chicken Breast, grilled", "50g Broccoli, boiled");
      press("Consume");
      // The energy is summed over the 100 g of chicken and 50 g of broccoli; f_ relies on this
      // diary entry.
      alert("Food Consumed", "Energy: 182.5kcal");
   }

   @Test
   public void f_searchMyFoodsThenDeleteOrEditLogged() throws Exception {
      myFoods(null);
      select("Search My Foods");
      type("Search:", "o");
      press("Search");
      // Of the foods left, only these two contain "o"; Banana has none.
      assertEquals(Arrays.asList("Search Results:", "Carrots, raw", "Chicken bowl"), rows());
      select("Chicken bowl");
      shows("Chicken bowl", "Food Parts:");
      // a group opened after the search reads My Foods afresh
      press("Back");
      press("Back");
      press("Back");
      select("Breakfast");
      select("Carrots, raw");
      shows("Quantity (g)100\n");
      myFoods("Lunch");
      pick("Chicken bowl");
      // Because it was logged in e_, the bowl cannot be deleted or edited; the warning leaves the
      // group list showing, so Lunch is reopened.
      press("Delete");
      press("OK");
      alert("Warning", "Chicken bowl has been saved in a Diary and cannot be deleted.");
      select("Lunch");
      assertEquals(Arrays.asList("Chicken bowl"), rows());
      press("Edit");
      alert("Warning", "\"Chicken bowl\" has been saved in a Diary and cannot be edited.");
   }

   @Test
   public void g_myActivities() throws Exception {
      home();
      menu(2, 0);
      select("Activities");
      select("Walking & Running");
      select("Jogging");
      // Jogging is saved with option 0 of the unlabelled choice set, and is later listed in My
      // Activities along with the added and created ones.
      choose("", 0);
      type("Duration (mins)", "30");
      press("Save");
      alert("Activity Saved", "Jogging");
      // Walking, slow is only picked here, not logged, before it is added.
      pick("Walking, slow (2 mph)");
      press("Add to My Activities");
      alert("Added", "Walking, slow (2 mph) has been added to My Activities.");
      press("Back");
      select("Create New Activity");
      press("Save");
      alert("Error", "Enter a name");
      type("Name: ", "Rowing");
      press("Save");
      alert("Saved", "\"Rowing\" saved.");
      select("My Activities");
      assertEquals(Arrays.asList("Search My Activities...", "Jogging", "Walking, slow (2 mph)", "Rowing"), rows());
      select("Jogging");
      shows("Jogging", "This activity is currently in My Activities.");
      press("Back");
      pick("Jogging");
      // Only created activities can be edited, so Jogging from the catalogue is refused.
      press("Edit");
      alert("Warning", "Only user created activities can be edited");
      pick("Rowing");
      press("Edit");
      assertEquals("Edit Activity", title());
      type("Name: ", "Rowing machine");
      press("Save");
      alert("Edited", "\"Rowing machine\" edited.");
      select("Search My Activities...");
      // All three names contain "ing".
      type("Search:", "ing");
      press("Search");
      assertEquals(Arrays.asList("Search Results:", "Jogging", "Walking, slow (2 mph)", "Rowing machine"), rows());
      select("Rowing machine");
      assertEquals("Activity", title());
      shows("Rowing machine");
      // Three Backs return from the search result to the My Activities list.
      for(int i = 0; i < 3; i++) {
         press("Back");
      }
      pick("Jogging");
      press("Delete");
      press("OK");
      pick("Rowing machine");
      press("Delete");
      press("OK");
      // Only the added Walking, slow (2 mph) remains.
      assertEquals(Arrays.asList("Search My Activities...", "Walking, slow (2 mph)"), rows());
   }

   @Test
   public void h_caps() throws Exception {
      // Both objects are read from screens, so the direct writes below reach the same stores the
      // screens count.
      FoodManager fm = (FoodManager) get("foodManager");
      DiaryData data = (DiaryData) get("data");
      Vector ids = new Vector(), types = new Vector(), grams = new Vector();
      ids.addElement(new Short((short) 101));
      types.addElement(new Short((short) 0));
      grams.addElement(new Float(100));
      // Tops combined foods up to 50, each with one 100 g part of food 101 in meal byte 4, which
      // is where Favourites finds them. Names follow the slot index, so with one food already
      // stored they run from Mix 1 to Mix 49.
      for(int i = data.combinedFoods.length; i < 50; i++) {
         fm.commitCombined("Mix " + i, (byte) 4, ids, types, grams, 0, false, false, false, false);
      }
      consume();
      select("Create New Food");
      alert("Warning", "Only up to 50 combined items can be saved");
      myFoods("Favourites");
      // Deleting one food frees a slot, so Create New Food opens again below.
      pick("Mix 7");
      press("Delete");
      press("OK");
      select("Favourites");
      assertTrue(rows().indexOf("Mix 7") < 0 && rows().indexOf("Mix 8") >= 0);
      consume();
      select("Create New Food");
      assertEquals("Create New Food", title());
      consume();
      // Adds saved items with ids from 1000 until 60 are stored, reloading My Foods before each
      // one; the loop also ends if loadMyFoods returns false.
      for(short id = 1000; fm.loadMyFoods((byte) 0) && data.savedItemIds.length < 60; id++) {
         fm.addToList(id, (short) 0, (byte) 4, 0, (byte) 0, false, true);
      }
      select("Fruit & Vegetables");
      pick("Orange");
      press("Add to My Foods");
      // At 60 items the add is refused and the screen stays on Food.
      alert("Warning", "Only up to 60 items can be saved, please delete an item from My Foods to proceed");
      assertEquals("Food", title());
      // past the screens' own checks, what they report is stored
      select("Orange");
      shows("Quantity (g)160\n* Average, Each");
      // Option 0 of the unlabelled choice adds Orange to My Foods as it is consumed, and the alert
      // confirms this even though the cap has been reached.
      choose("", 0);
      press("Consume");
      alert("Food Consumed", "Added to My Foods");
      consume();
      select("Create New Food");
      name("Combo extra");
      // This fills the slot freed by deleting Mix 7.
      addPart("rice", "Bread, Cereals & Grains", "White Rice, boiled", "150");
      press("Save");
      alert("Saved", "\"Combo extra\" saved");
      myFoods("Favourites");
      assertTrue(rows().toString(), rows().contains("Orange") && rows().contains("Combo extra"));
   }
}
