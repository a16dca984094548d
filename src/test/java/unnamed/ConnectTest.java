/*
 * Tests the Connect menu end to end against an HTTP server loaded by reflection and started on
 * port 8080, which serves and stores per-user files in a temporary folder. Test methods run in
 * name order and build on each other: b saves the credentials the later ones rely on, c downloads
 * the plan that e expects still to be there, and f stops the server for the rest of the class.
 * Each test starts and ends at the main menu and reaches Connect through cell (1, 2).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Connect against the server stand-in on the Connect-URL port, then with it stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest extends AppDriver {
   /**
    * Root of the server's files: users.txt plus one folder per user with that user's plans,
    * limits, My Foods and uploaded diaries.
    */
   static Path dir;
   /**
    * Loaded with Class.forName because a class in the default package cannot be imported from a
    * named package; its class object is also the lock held in e.
    */
   static Class server; // stubs/ConnectServer, in the default package
   static HttpServer http;

   @BeforeClass
   public static void setUp() throws Exception {
      firstRun();
      dir = Files.createTempDirectory("connect");
      write("users.txt", "ann|secret");
      // The first plan has two D lines and the second one; the row counts in c rest on that.
      write("ann/plans.txt", "P|0|Low salt week|1767225600|1798675200|2\nD|Porridge and fruit\nD|Soup and bread\n"
            + "P|1|Walking plan|1767225600|1798675200|1\nD|Walk 30 minutes");
      write("ann/myfoods.txt", "M|303|0|1|\nM|101|0|0|");
      server = Class.forName("ConnectServer");
      // start is a static method taking the port and the root folder and returning the running
      // server.
      http = (HttpServer) server.getMethod("start", int.class, File.class).invoke(null, 8080, dir.toFile());
   }

   @AfterClass
   public static void stopServer() throws Exception {
      http.stop(0);
      // Deletes the deepest paths first, since a folder can only be deleted once empty.
      Files.walk(dir).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
   }

   private static void write(String name, String text) throws Exception {
      Files.createDirectories(dir.resolve(name).getParent());
      Files.write(dir.resolve(name), text.getBytes("UTF-8"));
   }

   private static void credentials(String pass) throws Exception {
      // Must be called on the Connect list, and leaves the app back on it.
      select("Username");
      type("Username:", "ann");
      type("Password:", pass);
      press("Save");
      alert("Username/Password", "Username & Password saved");
      assertTrue(title().endsWith("Connect"));
   }

   @Test
   public void a_helpAndBothFieldsNeeded() throws Exception {
      menu(1, 2);
      select("Help");
      assertTrue(text().indexOf("username/web account") >= 0);
      press("Back");
      select("Username");
      type("Username:", "ann");
      // Only the username is filled in, so the save is refused and the form stays open.
      press("Save");
      alert("Username/Password", "Please enter both username and password");
      assertEquals("Username/Password", title());
      home();
   }

   @Test
   public void b_uploadAsksForCredentialsThenSendsDiaries() throws Exception {
      // Gives the diaries something to upload: one food consumed and one 30-minute activity.
      menu(1, 0);
      select("Consume");
      select("Search");
      type("Search:", "Apple");
      press("Search");
      select("Fruit & Vegetables");
      select("Apple");
      press("Consume");
      alert("Food Consumed", "Apple");
      home();
      menu(2, 0);
      select("Activities");
      select("Search");
      type("Search:", "brisk");
      press("Search");
      select("Walking & Running");
      select("Walking, brisk (4 mph)");
      type("Duration (mins)", "30");
      press("Save");
      press("OK");
      home();

      menu(1, 2);
      // With no credentials saved yet, Upload Diaries first shows the username form, and the
      // upload follows its Save.
      select("Upload Diaries");
      type("Username:", "ann");
      type("Password:", "secret");
      press("Save");
      alert("Connect Result", "Diaries uploaded");
      assertTrue(title().endsWith("Connect"));
      Path up = dir.resolve("ann/upload.txt");
      String sent = new String(Files.readAllBytes(up), "UTF-8");
      // The file must begin with a U| line and hold lines starting B|, A| and F|, some F| line
      // containing the field 101; (?s) lets the dots cross line breaks.
      assertTrue(sent, sent.startsWith("U|") && sent.indexOf("\nB|") > 0 && sent.indexOf("\nA|") > 0);
      assertTrue(sent, sent.matches("(?s).*\nF\\|[^\n]*\\|101\\|.*"));

      // a wrong password: a readable answer and nothing stored
      Files.delete(up);
      credentials("wrong");
      select("Upload Diaries");
      alert("Connect Result", "Wrong username or password");
      assertFalse(Files.exists(up));
      // Restores the right password for the tests that follow.
      credentials("secret");
      home();
   }

   @Test
   public void c_downloadPlansAndLimits() throws Exception {
      // a bad record anywhere in the answer: nothing of it is stored
      write("ann/limits.txt", "L|2|99|0|0|1|1|1");
      menu(1, 2);
      select("Download Plans/Limits");
      alert("Connect Result", "Invalid server response");
      home();
      menu(1, 0);
      select("View Meal Plan");
      // The refused answer left no meal plan behind, although plans.txt itself was valid.
      assertTrue(text().indexOf("No Meal Plan has been downloaded.") >= 0);
      home();
      // With two valid L records the same download now succeeds.
      write("ann/limits.txt", "L|2|6|0|0|2500|2000|1\nL|3|1|0|30|0|45|0");
      menu(1, 2);
      select("Download Plans/Limits");
      alert("Connect Result", "2 plan(s) and 2 limit(s) downloaded");
      home();
      menu(1, 0);
      select("View Meal Plan");
      // Plan Details plus one row for each of the first plan's two D lines.
      assertEquals(3, rows().size());
      select("Plan Details");
      assertEquals("Info", title());
      // text() joins each label to its value, hence TitleLow salt week.
      assertTrue(text(), text().startsWith("TitleLow salt week") && text().indexOf("Validity Period") > 0);
      press("Back");
      // Row 2 is the second day, whose only line is Soup and bread.
      select((String) rows().elementAt(2));
      assertEquals("Soup and bread\n", text());
      press("Back");
      press("Back");
      select("Nutrient Limits");
      assertTrue(rows().contains("1. Energy"));
      home();
      menu(2, 0);
      select("View Activity Plan");
      select((String) rows().elementAt(1));
      assertEquals("Walk 30 minutes\n", text());
      press("Back");
      press("Back");
      select("Activity Limits");
      assertTrue(rows().contains("1. Duration"));
      home();
   }

   /** Connect → Update My Foods, then Consume → My Foods. */
   private static void updateMyFoods() throws Exception {
      menu(1, 2);
      select("Update My Foods");
      alert("Connect Result", "2 My Foods updated");
      home();
      menu(1, 0);
      select("Consume");
      select("My Foods");
   }

   @Test
   public void d_updateMyFoodsIntoTheirMeals() throws Exception {
      updateMyFoods();
      select("Lunch");
      assertEquals("Lunch", title());
      assertEquals("[Salmon, grilled]", rows().toString());
      home();

      // the sample user's My Foods name shipped foods
      write("ann/myfoods.txt", new String(Files.readAllBytes(java.nio.file.Paths.get("stubs/data/demo/myfoods.txt")), "UTF-8"));
      updateMyFoods();
      select("Favourites");
      assertEquals("[Orange]", rows().toString());
      select("Orange");
      assertEquals("Consume Food", title());
      assertTrue(text(), text().indexOf("Orange") >= 0);
      press("Back");
      press("Back");
      select("Breakfast");
      select("Porridge Oats");
      assertTrue(text(), text().indexOf("Porridge Oats") >= 0);
      home();
   }

   @Test
   public void e_cancelStopsTheDownload() throws Exception {
      write("ann/plans.txt", "P|0|Another plan|1767225600|1798675200|1\nD|Fish");
      menu(1, 2);
      synchronized(server) { // holds the server's request handler
         select("Download Plans/Limits");
         // While this thread holds the lock the server cannot answer, so the wait screen stays up
         // long enough to cancel.
         assertEquals("Please Wait", title());
         press("Cancel");
         assertTrue(title().endsWith("Connect"));
      }
      // Once the lock is released the held request can complete; the pause gives it time, and the
      // app must stay on Connect and keep the earlier plan.
      Thread.sleep(1500);
      assertTrue(title().endsWith("Connect"));
      home();
      menu(1, 0);
      select("View Meal Plan");
      select("Plan Details");
      // Greater than 0 because the form's text starts with the Title label.
      assertTrue(text().indexOf("Low salt week") > 0);
      home();
   }

   @Test
   public void f_noServer() throws Exception {
      // The server stays stopped for the rest of the class.
      http.stop(0);
      menu(1, 2);
      select("Upload Diaries");
      // The credentials saved in b let the upload start at once, and the refused connection yields
      // this alert.
      alert("Connect Result", "Connection failed, please try again later");
      assertTrue(title().endsWith("Connect"));
      home();
   }
}
