/*
 * Performs one Connect exchange on a worker thread and reports one message to
 * screens.onConnectResult. run reads the server URL from the application properties and the stored
 * credentials, builds the request, adding the profile and diary records only for an upload, posts
 * it and splits the reply into lines. apply reads the reply twice: a dry pass that throws on any
 * bad record, then, under the object's lock and only if cancel has not run, a pass that stores.
 * cancel takes the same lock, so it waits for a running collect or store, and then closes the
 * streams to unblock network calls.
 */
package unnamed;

import com.wirefile.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Connect task: type 0 uploads the diaries, 1 downloads plans and limits, 2 updates My Foods.
// Request (POST, UTF-8 lines): user, pass, type, app version, then for an upload the records
// U|name|birth|gender, B|key|day|value, F|day|time|id|type|count|qty, A|day|time|id|type|kcal|mins|dist.
// Response: "OK" or "ERR <message>", then P|type|title|start|end|nDays plus nDays lines D|text,
// L|type|id|itemType|min|max|target|alert(0/1) and M|foodId|type|meal|name, one per line.
public final class DataStore implements Runnable {
   private final ActivityScreens screens;
   private final FoodManager foodManager;
   private final FieldSpecs fieldSpecs;
   private final DiaryData data;
   private final WaitScreen wait;
   private final byte type;
   /**
    * Read without the lock in post, so volatile makes a cancel from another thread visible there.
    */
   private volatile boolean cancelled;
   /**
    * conn, in and out are opened in post and closed by close, which cancel may call from another
    * thread while post is blocked.
    */
   private HttpConnection conn;
   private InputStream in;
   private OutputStream out;

   public DataStore(ActivityScreens screens, FoodManager foodManager, FieldSpecs fieldSpecs, DiaryData data, WaitScreen wait, byte type) {
      this.screens = screens;
      this.foodManager = foodManager;
      this.fieldSpecs = fieldSpecs;
      this.data = data;
      this.wait = wait;
      this.type = type;
   }

   public void run() {
      String msg = null;
      String[] checked = null;
      try {
         // Application.getProperty gives null when no MIDlet instance exists, which ends in the
         // not-configured branch.
         String url = Application.getProperty("Connect-URL");
         String[] credentials = this.foodManager.getCredentials();
         if (url == null || url.length() == 0) {
            msg = "Connect server not configured";
         } else if (credentials == null) {
            msg = "Please enter your username and password";
         } else {
            StringBuffer request = new StringBuffer();
            request.append(credentials[0]).append('\n').append(credentials[1]).append('\n').append(this.type).append('\n');
            request.append(this.screens.getAppVersion()).append('\n');
            // The cancel check and collect share the lock with cancel(), so a cancel either stops
            // the profile from being read at all or waits until collect is done.
            synchronized (this) {
               // collect loads the profile into fieldSpecs, which cancel() must stop
               if (this.cancelled) {
                  return;
               }
               if (this.type == 0) {
                  this.collect(request);
               }
            }
            this.wait.setMessage("Connecting...");
            String[] response = this.post(url, request.toString());
            // A non-200 status also arrives here: 503 gives the line "ERR Server error 503" and
            // the message "Server error 503".
            if (response[0].startsWith("ERR ")) {
               msg = response[0].substring(4);
            } else if (!response[0].equals("OK")) {
               msg = "Invalid server response";
            } else {
               // Any bad number, missing field or unexpected record throws a RuntimeException,
               // which the catch below turns into "Invalid server response", so nothing is stored.
               this.apply(response, false); // validate everything before storing anything
               checked = response;
            }
         }
      } catch (SecurityException e) {
         msg = "Network access not allowed";
      } catch (IOException e) {
         msg = "Connection failed, please try again later";
      } catch (RuntimeException e) {
         msg = "Invalid server response";
      } finally {
         this.close();
      }
      // A cancel that arrived during the network phase drops the result here: nothing is stored
      // and no callback is made.
      synchronized (this) {
         if (this.cancelled) {
            return;
         }
         if (checked != null) {
            // The storing pass returns the summary message that replaces the null msg.
            msg = this.apply(checked, true);
         }
         this.screens.onConnectResult(msg);
      }
   }

   // Stops the task: no callback and no writes after this returns.
   public void cancel() {
      // Taking the lock waits for any collect or store in run to finish before the flag is set.
      synchronized (this) {
         this.cancelled = true;
      }
      // Closing outside the lock lets a read or connect blocked in post fail with IOException,
      // after which run sees the flag and returns.
      this.close();
   }

   // Appends the profile, then every body value and diary entry, as upload records.
   private void collect(StringBuffer request) {
      // The boolean result is not checked; the U record is always written from fieldSpecs.
      this.foodManager.hasProfile();
      request.append("U|").append(this.fieldSpecs.profileName).append('|').append(this.fieldSpecs.birthDate);
      request.append('|').append(this.fieldSpecs.gender).append('\n');
      this.foodManager.appendRecords(request);
   }

   // Posts the request and returns the response lines; another status than 200 becomes an ERR line.
   private String[] post(String url, String body) throws IOException {
      this.conn = (HttpConnection) Connector.open(url);
      // A cancel that ran before conn was assigned could not close it, so the flag is checked here
      // and the throw lets the finally in run close the new connection.
      if (this.cancelled) {
         throw new IOException();
      }
      // Content-Length counts UTF-8 bytes, not characters: a body of "é" is 2 bytes.
      byte[] b = body.getBytes("UTF-8");
      this.conn.setRequestMethod(HttpConnection.POST);
      this.conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
      this.conn.setRequestProperty("Content-Length", String.valueOf(b.length));
      this.out = this.conn.openOutputStream();
      this.out.write(b);
      this.out.flush();
      int code = this.conn.getResponseCode();
      if (code != HttpConnection.HTTP_OK) {
         return new String[] {"ERR Server error " + code};
      }
      this.in = this.conn.openInputStream();
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      b = new byte[512];
      // Reads chunks until the stream reports its end; the whole body is held in memory.
      for (int n; (n = this.in.read(b)) > 0; ) {
         received.write(b, 0, n);
      }
      // split always returns at least one element, so response[0] exists even for an empty body,
      // which then fails the OK check.
      return DiaryData.split(new String(received.toByteArray(), "UTF-8"), '\n');
   }

   // Checks (save false) or stores (save true) the records after the OK line; returns the result.
   private String apply(String[] lines, boolean save) {
      // Index 0 is the status line, so parsing starts at 1; count holds the number of L records
      // for each limit type 0 to 3.
      int plans = 0, items = 0, added = 0;
      int[] count = new int[4];
      for (int i = 1; i < lines.length; i++) {
         if (lines[i].length() == 0) {
            continue;
         }
         String[] f = DiaryData.split(lines[i], '|');
         // Record letters are tied to the task type: P and L are accepted only for type 1, M only
         // for type 2, so any record in an upload reply is rejected.
         if (f[0].equals("P") && this.type == 1) {
            int days = Integer.parseInt(f[5]);
            if (days < 1 || days > 127 || i + days >= lines.length) {
               throw new IllegalArgumentException();
            }
            String[] dayTexts = new String[days];
            for (int j = 0; j < days; j++) {
               // The pre-increment moves i onto each D line, so the outer loop resumes after the
               // last one.
               if (!lines[++i].startsWith("D|")) {
                  throw new IllegalArgumentException();
               }
               dayTexts[j] = lines[i].substring(2);
            }
            byte planType = range(f[1], 1);
            int start = Integer.parseInt(f[3]);
            int end = Integer.parseInt(f[4]);
            if (save) {
               this.foodManager.savePlan(planType, f[2], start, end, dayTexts);
            }
            plans++;
         } else if (f[0].equals("L") && this.type == 1) {
            byte limitType = range(f[1], 3);
            int id = Integer.parseInt(f[2]);
            short itemType = (short) Integer.parseInt(f[3]);
            float min = Float.parseFloat(f[4]);
            float max = Float.parseFloat(f[5]);
            float target = Float.parseFloat(f[6]);
            // count starts at zero on each call, so the caps from FoodManager.CAPS hold the same
            // way in both passes; type 2 ids must index nutrientNames and type 3 ids lie from 0 to
            // 2.
            if (++count[limitType] > FoodManager.CAPS[limitType] || (limitType == 2 && (id < 0 || id >= this.data.nutrientNames.length))
                  || (limitType == 3 && (id < 0 || id > 2))) {
               throw new IllegalArgumentException();
            }
            if (save) {
               this.foodManager.saveLimit(id, itemType, min, max, target, range(f[7], 1) == 1, false, limitType);
            }
            items++;
         } else if (f[0].equals("M") && this.type == 2) {
            short id = (short) Integer.parseInt(f[1]);
            short foodType = (short) Integer.parseInt(f[2]);
            byte meal = range(f[3], DiaryData.mealGroups.length - 1);
            // The cap of 60 counts every M record, while added counts only those addToList reports
            // as added, so the summary can be lower than the record count.
            if (++items > 60) {
               throw new IllegalArgumentException();
            }
            if (save && this.foodManager.addToList(id, foodType, meal, 100f, (byte) 0, false, true)) {
               added++;
            }
         } else {
            throw new IllegalArgumentException();
         }
      }
      if (this.type == 0) {
         return "Diaries uploaded";
      }
      // For example 2 plans and 5 limits give "2 plan(s) and 5 limit(s) downloaded".
      return this.type == 1 ? plans + " plan(s) and " + items + " limit(s) downloaded" : added + " My Foods updated";
   }

   // Parses v as a number from 0 to max.
   private static byte range(String v, int max) {
      // A non-numeric value throws NumberFormatException, itself an IllegalArgumentException, so
      // both failures reach run's RuntimeException catch.
      int x = Integer.parseInt(v);
      if (x < 0 || x > max) {
         throw new IllegalArgumentException();
      }
      return (byte) x;
   }

   /**
    * Each resource is closed in its own try so a failure on one still closes the others; the
    * fields are not cleared, so a second call closes them again.
    */
   private void close() {
      try {
         if (this.in != null) {
            this.in.close();
         }
      } catch (IOException e) {
      }
      try {
         if (this.out != null) {
            this.out.close();
         }
      } catch (IOException e) {
      }
      try {
         if (this.conn != null) {
            this.conn.close();
         }
      } catch (IOException e) {
      }
   }
}
