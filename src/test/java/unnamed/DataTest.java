/*
 * Checks the data shipped with the app by reading what its screens show: the Consume and
 * Activities lists, food and activity searches, the portion and measurement lists reached from the
 * consume form, and the Help pages. Beyond the first run in class setup the tests share no steps,
 * and each begins by going to the main menu, so their order does not matter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped foods, activities, searches, portions, measurements and Help pages. */
public class DataTest extends AppDriver {
   @BeforeClass
   public static void start() throws Exception {
      firstRun();
   }

   private static void has(String part) throws Exception {
      // The whole screen text is the failure message, so a mismatch shows what was on screen.
      assertTrue(text(), text().indexOf(part) >= 0);
   }

   private static void search(String term) throws Exception {
      // Expects a list whose Search row opens a form with a Search: field and a Search command.
      select("Search");
      type("Search:", term);
      press("Search");
   }

   private static void consume() throws Exception {
      home();
      menu(1, 0);
      select("Consume");
   }

   @Test
   public void consumeListsGroupsFoodsAndForm() throws Exception {
      consume();
      assertEquals(Arrays.asList("Search", "My Foods", "Create New Food", "Fruit & Vegetables", "Bread, Cereals & Grains",
            "Meat, Fish & Eggs", "Milk & Dairy", "Drinks"), rows());
      select("Fruit & Vegetables");
      assertTrue(rows().containsAll(Arrays.asList("Apple", "Banana", "Potatoes, boiled")));
      select("Apple");
      assertEquals("Consume Food", title());
      // The quantity label carries the unit and a StringItem below names the portion in use; the
      // milk below shows ml and a 200 ml glass.
      has("Apple\n\nHow Many?1\nQuantity (g)112\n* Average, Each\n");
      press("Back");
      press("Back");
      select("Milk & Dairy");
      select("Semi-skimmed Milk");
      has("How Many?1\nQuantity (ml)200\n* Average Glass\n");
   }

   @Test
   public void foodSearchBlankNoMatchAndHits() throws Exception {
      consume();
      // A term of only spaces is refused with an alert, after which the search form is still there
      // to type into.
      search("  ");
      alert("Search", "Enter a search term in the box provided");
      type("Search:", "zzqx");
      press("Search");
      // No match gives a one-row list saying so, not an alert.
      assertEquals(Arrays.asList("No items found"), rows());
      press("Back");
      type("Search:", "APPLE");
      press("Search");
      // Upper-case APPLE still matches; hits come under a header row, one row per group holding a
      // match.
      assertEquals(Arrays.asList("Search Results:", "Fruit & Vegetables", "Drinks"), rows());
      select("Drinks");
      assertEquals(Arrays.asList("Apple Juice"), rows());
      select("Apple Juice");
      has("Apple Juice\n\nHow Many?1\nQuantity (ml)200\n");
   }

   @Test
   public void activitiesAndActivitySearch() throws Exception {
      home();
      menu(2, 0);
      select("Activities");
      assertEquals(Arrays.asList("Search", "My Activities", "Create New Activity", "Walking & Running", "Sports & Exercise",
            "Home & Garden"), rows());
      select("Home & Garden");
      assertEquals(Arrays.asList("Cooking", "Vacuuming", "Gardening", "Mowing the lawn"), rows());
      select("Gardening");
      assertEquals("Activity", title());
      has("Gardening\n\n");
      has("Mets Value: 3.8");
      press("Back");
      press("Back");
      search("swim");
      assertEquals(Arrays.asList("Search Results:", "Sports & Exercise"), rows());
      select("Sports & Exercise");
      select("Swimming, easy front crawl");
      has("Mets Value: 5.8");
   }

   @Test
   public void portionsAndMeasurementsOnConsumeForm() throws Exception {
      consume();
      select("Meat, Fish & Eggs");
      select("Egg, boiled");
      press("Show Nutrients");
      has("Values for 50g");
      has("Sugars: Trace");
      has("Energy: 77.5kcal");
      press("Back");
      press("Portion Sizes");
      // Row 0 is the Search... entry and the portions follow it.
      assertEquals("Search...", rows().elementAt(0));
      assertEquals("Slice of bread", rows().elementAt(1));
      select("Slice of bread");
      assertEquals("Consume Food", title());
      // Choosing a portion returns to the consume form with its weight in the quantity field.
      has("Quantity (g)36\n");
      press("Portion Sizes");
      select("Search...");
      type("Search:", "pot");
      press("Search");
      assertEquals(Arrays.asList("Search Results:", "Pot of yogurt"), rows());
      select("Pot of yogurt");
      assertEquals("Consume Food", title());
      // A portion found by search also fills the quantity, here 125, while the food stays Egg,
      // boiled.
      has("Egg, boiled\n\nHow Many?1\nQuantity (g)125\n");
      press("Measurements");
      assertEquals(Arrays.asList("Volume", "Weight", "Energy", "Distance"), rows());
      select("Volume");
      assertEquals("Volume", title());
      assertTrue(rows().contains("1 cup = 240 ml"));
      // This row of the Volume list opens the Weight list rather than being a plain entry.
      select("1 ml of water weighs 1 g");
      assertEquals("Weight", title());
      assertTrue(rows().contains("1 pound (lb) = 454 g"));
   }

   @Test
   public void helpPages() throws Exception {
      home();
      menu(0, 2);
      select("Abbreviations");
      has("BMI: ");
      press("Back");
      select("About");
      assertEquals("About", title());
      // The version text follows the App-Title property read from the JAD.
      has(midlet.getAppProperty("App-Title") + " version 1.0.0");
      press("Back");
      select("Menu Options");
      has("Connect: ");
      press("Back");
      select("Measurements");
      has("Volume:\n\n1 teaspoon = 5 ml\n");
      has("Distance:\n\n1 mile = 1.609 km\n");
      press("Back");
      select("Nutrients");
      assertEquals(13, rows().size());
      assertEquals("Fibre", rows().elementAt(0));
      select("Sodium");
      assertEquals("Sodium", title());
      has("GDA:\n\nAdults: 2.4 g");
      has("Information:\n\nSodium helps");
      has("Sources:\n\nSalt added");
      press("Back");
      press("Back");
      select("Portions");
      // Only the first three rows are compared, since the list goes on.
      assertEquals(Arrays.asList("Search...", "Slice of bread", "Medium apple"), rows().subList(0, 3));
      select("Search...");
      assertEquals("Portion Search", title());
      type("Search:", "medium");
      press("Search");
      assertEquals(Arrays.asList("Search Results:", "Medium apple", "Medium banana", "Medium egg"), rows());
   }
}
