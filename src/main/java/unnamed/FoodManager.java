package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The model: profile, settings, body data, diaries, day totals, My Foods/My Activities, user
 * items, limits and plans, one record store each, every record written with DataOutputStream.
 * Dates are int epoch seconds, and a day is the seconds of its local midnight (dayOf).
 * The public methods are synchronized, because the DataStore thread shares the instance, and
 * none of them throws: on failure they return false, null or their default.
 */
public class FoodManager {
   // record stores; the activity stores follow their food stores, so FOOD + kind picks one
   private static final String[] NAMES = {"fm_profile", "fm_settings", "fm_creds", "fm_body",
      "fm_food", "fm_act", "fm_foodtot", "fm_acttot", "fm_my", "fm_user", "fm_limits", "fm_plans"};
   /**
    * Indexes into NAMES; FOODTOT + type - 2 sends series type 2 to fm_foodtot and type 3 to
    * fm_acttot.
    */
   private static final int PROFILE = 0, SETTINGS = 1, CREDS = 2, BODY = 3, FOOD = 4, ACT = 5,
      FOODTOT = 6, ACTTOT = 7, MY = 8, USER = 9, LIMITS = 10, PLANS = 11;
   // the prefix every record starts with: finds the record of a one-record store
   private static final byte[] ANY = new byte[0];
   // limits per type: tracked foods, tracked activities, nutrients, activity totals (DataStore checks them too)
   static final int[] CAPS = {5, 5, 10, 3};

   private DiaryData data;
   private FieldSpecs fieldSpecs;
   // the diary day loaded by hasEntries; edits, deletes and their totals act on it
   private int loadedDay;
   // records of the last read, in record id order, and their ids
   private byte[][] recs;
   private int[] recIds;
   // the My record last parsed by parseMy
   private short myId, myType;
   private byte myMeal;
   private float myQty;
   private boolean myShown;
   /**
    * One shared buffer: writer() resets it, so a record's bytes() must be taken before the next
    * writer() call. updateEntry builds two records in turn and relies on this.
    */
   private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   private DataOutputStream out = new DataOutputStream(this.buffer);

   /**
    * Loads the profile and the latest body values into fieldSpecs and the user-item table into
    * data. screens and uc are not needed.
    */
   public FoodManager(DiaryData data, ActivityScreens screens, FieldSpecs fieldSpecs, UnitConverter uc) {
      this.data = data;
      this.fieldSpecs = fieldSpecs;
      this.loadProfileAndBody();
      this.loadUsers();
   }

   // Profile, body data and settings

   /** Stores the profile. An empty name or a birth date of 0 keeps the stored one. */
   public synchronized void saveProfile(String name, int birthSecs, byte gender) {
      FieldSpecs f = this.fieldSpecs;
      // Loads the stored name and birth date so that empty arguments keep them, and leaves
      // fm_profile in recs for match below.
      this.hasProfile();
      if (name.length() > 0) {
         f.profileName = name;
      }
      if (birthSecs != 0) {
         f.birthDate = birthSecs;
      }
      f.gender = gender;
      try {
         // hasProfile has just read the store
         int i = this.match(ANY);
         DataOutputStream o = this.writer();
         o.writeUTF(f.profileName);
         o.writeInt(f.birthDate);
         o.writeByte(gender);
         this.write(PROFILE, i, this.bytes());
      } catch (IOException e) {
      }
      // Gender and birth date feed the daily kcal.
      f.refresh();
   }

   /** Loads the profile into fieldSpecs. Returns TRUE when no profile or no gender is stored. */
   public synchronized boolean hasProfile() {
      FieldSpecs f = this.fieldSpecs;
      f.profileName = "";
      f.birthDate = 0;
      f.gender = 0;
      try {
         int i = this.find(PROFILE, ANY);
         if (i >= 0) {
            DataInputStream in = reader(this.recs[i]);
            f.profileName = in.readUTF();
            f.birthDate = in.readInt();
            byte gender = in.readByte();
            // A negative gender counts as unset: true is returned and gender stays 0, though name
            // and birth date were loaded.
            if (gender >= 0) {
               f.gender = gender;
               return false;
            }
         }
      } catch (IOException e) {
      }
      return true;
   }

   /**
    * Saves field's value (kg, m) in today's body record, which starts as a copy of the latest
    * one; the weight target is saved only with field 0. With loadOnly the other arguments are
    * ignored. Either way fieldSpecs.values gets the latest values: [0] weight target, [k+1] field k.
    */
   public synchronized void saveBody(float value, float weightTarget, byte field, boolean loadOnly) {
      try {
         this.read(BODY);
         // i is today's record, found by its big-endian day prefix, or -1 so that a record is
         // added.
         int today = this.getToday(), i = this.match(prefix(today, 4)), last = -1;
         for (int j = 0; j < this.recs.length; j++) {
            // The newest day wins; among equal days the first record read is kept.
            if (last < 0 || intAt(this.recs[j], 0) > intAt(this.recs[last], 0)) {
               last = j;
            }
         }
         float[] v = last < 0 ? new float[0] : vec(this.recs[last], BODY);
         // At least the target and every field; a longer stored vector is kept whole. An empty
         // store gives nine zeros.
         float[] t = new float[Math.max(FieldSpecs.fieldNames.length + 1, v.length)];
         System.arraycopy(v, 0, t, 0, v.length);
         if (!loadOnly) {
            // field must be 0..7 so that field + 1 lies inside t.
            t[field + 1] = value;
            if (field == 0) {
               t[0] = weightTarget;
            }
            DataOutputStream o = this.writer();
            o.writeInt(today);
            // The count is one byte, as vec reads it back.
            o.writeByte(t.length);
            for (int k = 0; k < t.length; k++) {
               o.writeFloat(t[k]);
            }
            this.write(BODY, i, this.bytes());
         }
         // When reading fails, the previous values stay.
         this.fieldSpecs.values = t;
      } catch (IOException e) {
      }
      this.fieldSpecs.refresh();
   }

   /** Reloads the profile and the latest body values into fieldSpecs (first run, start-up). */
   public synchronized void loadProfileAndBody() {
      this.hasProfile();
      this.saveBody(0, 0, (byte) 0, true);
   }

   /** The display unit saved for a key (0..7 body field, 10 distance), or -1 when none is. */
   public synchronized byte getUnit(int key) {
      // Keys 0..10 map to s[1..11].
      return this.settings()[key + 1];
   }

   /**
    * Overwrites one unit and stores the whole settings record.
    */
   public synchronized void setDisplayUnit(int key, byte unit) {
      byte[] s = this.settings();
      s[key + 1] = unit;
      // settings() has just read fm_settings, which settings(s) needs to replace its record.
      this.settings(s);
   }

   /** The stored flag: true (the default) means basic view, i.e. advanced mode off. */
   public synchronized boolean isBasicMode() {
      return this.settings()[0] != 0;
   }

   public synchronized void setBasicMode(boolean basicMode) {
      byte[] s = this.settings();
      s[0] = (byte) (basicMode ? 1 : 0);
      this.settings(s);
   }

   /** True while no profile is stored: a fresh install, or after clearAll. */
   public synchronized boolean isFirstLaunch() {
      this.read(PROFILE);
      // Only saveProfile creates this record, so a profile with a negative gender still ends the
      // first launch.
      return this.recs.length == 0;
   }

   /** Deletes every store, credentials included, and empties what was loaded from them. */
   public synchronized void clearAll() {
      for (int i = 0; i < NAMES.length; i++) {
         try {
            RecordStore.deleteRecordStore(NAMES[i]);
         } catch (RecordStoreException e) {
            // never created
         }
      }
      // The loaded diary day belonged to the deleted stores.
      this.loadedDay = 0;
      // With the stores gone, this empties the profile and sets every body value to 0.
      this.loadProfileAndBody();
      this.loadUsers();
   }

   /** {user, pass}, or null when none are stored. */
   public synchronized String[] getCredentials() {
      try {
         int i = this.find(CREDS, ANY);
         if (i >= 0) {
            DataInputStream in = reader(this.recs[i]);
            return new String[] {in.readUTF(), in.readUTF()};
         }
      } catch (IOException e) {
      }
      return null;
   }

   /**
    * Replaces the single credentials record, or adds it when there is none.
    */
   public synchronized void storeCredentials(String user, String pass) {
      try {
         int i = this.find(CREDS, ANY);
         DataOutputStream o = this.writer();
         o.writeUTF(user);
         o.writeUTF(pass);
         this.write(CREDS, i, this.bytes());
      } catch (IOException e) {
      }
   }

   // Days

   /** The epoch seconds of the local midnight of the day that holds secs. */
   public static synchronized int dayOf(int secs) {
      Calendar c = Calendar.getInstance();
      // 1000L keeps the millisecond product from overflowing int.
      c.setTime(new Date(secs * 1000L));
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      // Midnight in the default time zone: every second of one local day maps to the same value,
      // the day key of every record.
      return (int) (c.getTime().getTime() / 1000L);
   }

   public synchronized int getToday() {
      return dayOf((int) (System.currentTimeMillis() / 1000L));
   }

   // Diaries (kind 0 food, 1 activity)

   /**
    * Fills data.entryDates (newest first, at most 127 rows) and data.entryCounts (entries per
    * day). True when a day exists. fromDay is always 0, no lower bound, and is ignored.
    */
   public synchronized boolean hasItems(byte kind, int fromDay) {
      this.read(FOOD + kind);
      int m = this.recs.length, n = 0;
      int[] days = new int[m];
      int[] counts = new int[m];
      // newest records first, so the days arrive nearly sorted
      for (int i = m - 1; i >= 0; i--) {
         // The record's day is in its first four bytes.
         int day = intAt(this.recs[i], 0), j = n - 1;
         // Scans back from the last day added, which is usually the match.
         while (j >= 0 && days[j] != day) {
            j--;
         }
         if (j < 0) {
            days[j = n++] = day;
         }
         counts[j]++;
      }
      // Newest day first; the counts move with their days.
      sort(days, counts, n, true);
      // Capped at 127 so that every row fits the byte dayRow of hasEntries.
      n = Math.min(n, 127);
      this.data.entryDates = trim(days, n);
      this.data.entryCounts = trim(counts, n);
      return n > 0;
   }

   /**
    * Loads the entries of day row dayRow of the last hasItems list, sorted by time (ties by
    * record id), and remembers the row in data.diaryIndex and the day for the edits.
    * Returns FALSE when entries were loaded; true when there are none or the row is invalid.
    */
   public synchronized boolean hasEntries(byte dayRow, byte kind, Object unused) {
      DiaryData d = this.data;
      // The result is inverted: true means nothing was loaded.
      if (d.entryDates == null || dayRow < 0 || dayRow >= d.entryDates.length) {
         return true;
      }
      d.diaryIndex = dayRow;
      // Set before the read, so even an empty day becomes the target of later edits.
      this.loadedDay = d.entryDates[dayRow];
      this.read(FOOD + kind);
      int n = 0;
      int[] times = new int[this.recs.length];
      int[] at = new int[this.recs.length];
      for (int i = 0; i < at.length; i++) {
         if (intAt(this.recs[i], 0) == this.loadedDay) {
            // The time of day sits at byte offset 4, after the day.
            times[n] = intAt(this.recs[i], 4);
            at[n++] = i;
         }
      }
      // Ascending by time. The stable sort keeps record id order for equal times, because at was
      // filled in that order.
      sort(times, at, n, false);
      n = Math.min(n, 127);
      d.entryTimes = new int[n];
      d.entryItemIds = new short[n];
      d.entryTypes = new short[n];
      d.entryAmounts = new float[n];
      d.entryQuantities = new float[n];
      d.entryDistances = new float[n];
      try {
         for (int j = 0; j < n; j++) {
            DataInputStream in = reader(this.recs[at[j]]);
            // Skips the day.
            in.readInt();
            d.entryTimes[j] = in.readInt();
            d.entryItemIds[j] = in.readShort();
            d.entryTypes[j] = in.readShort();
            d.entryAmounts[j] = in.readFloat();
            d.entryQuantities[j] = in.readFloat();
            // Food records end after the quantity; only activity records carry a distance.
            d.entryDistances[j] = kind == 0 ? 0 : in.readFloat();
         }
      } catch (IOException e) {
         // The arrays may already be partly filled.
         return true;
      }
      return n == 0;
   }

   /** dateSecs is a full timestamp, reduced to its day; the time of day is stored as given. */
   public synchronized void addEntry(float count, float qty, int timeOfDay, short foodId, short foodType, int dateSecs) {
      this.write(FOOD, -1, this.entry(FOOD, dayOf(dateSecs), timeOfDay, foodId, foodType, count, qty, 0));
   }

   public synchronized void updateEntry(float count, float qty, int time, short id, short type, float oldCount, float oldQty, int oldTime) {
      // The old values must equal the stored ones exactly, floats included, because the whole old
      // record is matched byte for byte. Only the first equal record is replaced.
      this.change(FOOD, this.entry(FOOD, this.loadedDay, oldTime, id, type, oldCount, oldQty, 0),
         this.entry(FOOD, this.loadedDay, time, id, type, count, qty, 0));
   }

   /** False when no entry of the loaded day matched, so nothing was deleted. */
   public synchronized boolean removeFoodEntry(float count, float qty, int time, short id, short type) {
      // Of several equal entries, only the first is removed.
      return this.change(FOOD, this.entry(FOOD, this.loadedDay, time, id, type, count, qty, 0), null);
   }

   /** Adds to the nutrient totals of dateSecs's day and returns the day's whole vector. */
   public synchronized float[] addToTotals(float[] nutrients, int dateSecs) {
      return this.total(FOODTOT, dayOf(dateSecs), nutrients, null, false);
   }

   /**
    * Applies an edit to the loaded day: adds the new vector and takes away the old one.
    */
   public synchronized float[] replaceTotals(float[] newNutr, float[] oldNutr) {
      return this.total(FOODTOT, this.loadedDay, newNutr, oldNutr, false);
   }

   /** remaining is the number of entries left on the loaded day; at 0 its totals are deleted. */
   public synchronized void subtractNutrients(float[] nutrients, int remaining) {
      // remaining == 0 deletes the day's totals record instead of storing the new vector.
      this.total(FOODTOT, this.loadedDay, null, nutrients, remaining == 0);
   }

   /**
    * dateSecs is reduced to its day as in addEntry; the record also carries the distance.
    */
   public synchronized void addActivity(float kcal, float mins, float dist, int timeOfDay, short id, short type, int dateSecs) {
      this.write(ACT, -1, this.entry(ACT, dayOf(dateSecs), timeOfDay, id, type, kcal, mins, dist));
   }

   /**
    * Same exact-match rule as updateEntry, distance included.
    */
   public synchronized void updateActivity(float kcal, float mins, float dist, int time, short id, short type, float oldKcal, float oldMins, float oldDist, int oldTime) {
      this.change(ACT, this.entry(ACT, this.loadedDay, oldTime, id, type, oldKcal, oldMins, oldDist),
         this.entry(ACT, this.loadedDay, time, id, type, kcal, mins, dist));
   }

   public synchronized boolean removeActivityEntry(float kcal, float mins, float dist, int time, short id, short type) {
      return this.change(ACT, this.entry(ACT, this.loadedDay, time, id, type, kcal, mins, dist), null);
   }

   /** The activity totals {kcal, minutes, distance} of dateSecs's day after the add. */
   public synchronized float[] computeAddTotals(float kcal, float mins, float dist, int dateSecs) {
      return this.total(ACTTOT, dayOf(dateSecs), new float[] {kcal, mins, dist}, null, false);
   }

   public synchronized float[] computeEditTotals(float kcal, float mins, float dist, float oldKcal, float oldMins, float oldDist) {
      return this.total(ACTTOT, this.loadedDay, new float[] {kcal, mins, dist}, new float[] {oldKcal, oldMins, oldDist}, false);
   }

   public synchronized void subtractActivity(float kcal, float mins, float dist, int remaining) {
      this.total(ACTTOT, this.loadedDay, null, new float[] {kcal, mins, dist}, remaining == 0);
   }

   // My Foods / My Activities and user items

   /**
    * Updates the one My record of (kind, id): type and meal, the portion when qty > 0 (100 for
    * a new record), shown when show, hidden when remove. True when the record was written.
    */
   public synchronized boolean addToList(short id, short type, byte meal, float qty, byte kind, boolean remove, boolean show) {
      try {
         // Loads the existing record into the my* fields, or the defaults: type 0, meal 4, portion
         // 100, hidden.
         int i = this.my(kind, id);
         if (remove) {
            this.myShown = false;
         } else {
            this.myType = type;
            this.myMeal = meal;
            // OR keeps an item shown when an update passes show false; only remove hides it.
            this.myShown |= show;
            // qty <= 0 keeps the stored portion, or 100 for a new record.
            if (qty > 0) {
               this.myQty = qty;
            }
         }
         DataOutputStream o = this.writer();
         o.writeByte(kind);
         o.writeShort(id);
         o.writeShort(this.myType);
         o.writeByte(this.myMeal);
         o.writeFloat(this.myQty);
         o.writeBoolean(this.myShown);
         // Record ids start at 1, so 0 only ever means that write failed.
         return this.write(MY, i, this.bytes()) != 0;
      } catch (IOException e) {
         return false;
      }
   }

   public synchronized boolean isInMyItems(short id, byte kind) {
      // False when there is no record, from the parseMy defaults.
      this.my(kind, id);
      return this.myShown;
   }

   /** The stored meal group of the food, or 4. */
   public synchronized byte getMealFor(short foodId) {
      // Kind 0: the food's My record.
      this.my(0, foodId);
      return this.myMeal;
   }

   /** The stored portion, or exactly 100 when none is stored. */
   public synchronized float getUserPortion(short id, byte kind) {
      this.my(kind, id);
      return this.myQty;
   }

   /**
    * Fills data.saved* with the visible items of a kind, zero-length when none. True when there
    * is one. The user portions stay with getUserPortion.
    */
   public synchronized boolean loadMyFoods(byte kind) {
      DiaryData d = this.data;
      this.read(MY);
      int n = this.visible(kind);
      d.savedItemIds = new short[n];
      d.savedPortions = new short[n];
      d.savedItemMeals = new byte[n];
      d.savedItemNames = new String[n];
      // one shared default portion, which showMealGroup and showMyActivities copy to every item
      d.listAmounts = new float[] {100};
      d.listServings = new short[] {100};
      d.listServingUnits = new short[1];
      // Stops once all n visible records are taken. listed applies the same test as visible, so i
      // stays in range.
      for (int i = 0, j = 0; j < n; i++) {
         if (this.listed(i, kind)) {
            this.parseMy(i);
            d.savedItemIds[j] = this.myId;
            d.savedPortions[j] = this.myType;
            d.savedItemMeals[j] = this.myMeal;
            // Only user items, which have negative ids, get a name from the table loadUsers
            // filled; all others get "".
            d.savedItemNames[j++] = this.myId < 0 ? this.nameOf(this.myId) : "";
         }
      }
      return n > 0;
   }

   /**
    * Creates a user food or activity (type -1) and returns its id, -recordId; a new item is also
    * shown in its My list. With edit, renames item id. u1 and u2 are unused.
    */
   public synchronized int saveItem(String name, int id, byte kind, boolean edit, boolean u1, boolean u2) {
      try {
         this.read(USER);
         // Ids are -recordId, so -id is the record id. The result is -1 when the item is absent,
         // and then even an edit adds a new item.
         int i = this.indexOf(-id);
         DataOutputStream o = this.writer();
         if (edit && i >= 0) {
            // only the name between the type and the parts changes
            byte[] r = this.recs[i];
            // Offset just past the name: kind byte, type short, two-byte UTF length, then the
            // name's bytes. A 3-byte name gives 5 + 3 = 8.
            int rest = 5 + ((r[3] & 255) << 8 | r[4] & 255);
            // Keeps the kind and type bytes.
            o.write(r, 0, 3);
            o.writeUTF(name);
            o.write(r, rest, r.length - rest);
            this.write(USER, i, this.bytes());
         } else {
            o.writeByte(kind);
            o.writeShort(-1);
            o.writeUTF(name);
            // Zero parts: a simple item.
            o.writeByte(0);
            // write returns 0 on failure, so id becomes 0.
            id = -this.write(USER, -1, this.bytes());
            if (id != 0) {
               // qty 0 leaves the new record's portion at 100; meal 4 is the same default as for a
               // missing record.
               this.addToList((short) id, (short) -1, (byte) 4, 0, kind, false, true);
            }
         }
      } catch (IOException e) {
      }
      // Refreshes the cached names so that nameOf sees the change.
      this.loadUsers();
      // The given id after an edit, 0 when adding failed.
      return id;
   }

   /**
    * loadParts: fills data.partFood*, partQuantities (zero-length when not found) and selectedMeal
    * from combined food id. loadList: reloads the user items and combined foods. Otherwise saves
    * a combined food (type -2) from the part Vectors (Short, Short, Float), new or (edit) id,
    * and shows it in My Foods under meal.
    */
   public synchronized void commitCombined(String name, byte meal, Vector partIds, Vector partTypes, Vector partAmounts,
         int id, boolean loadParts, boolean loadList, boolean unused, boolean edit) {
      DiaryData d = this.data;
      if (loadList) {
         this.loadUsers();
      } else if (loadParts) {
         // Searches the table loadUsers filled, not the store.
         int i = d.combinedFoods.length - 1;
         while (i >= 0 && d.combinedFoods[i] != id) {
            i--;
         }
         // These are the table's own arrays, not copies.
         d.partFoodIds = i < 0 ? new short[0] : d.combinedPartIds[i];
         d.partFoodTypes = i < 0 ? new short[0] : d.combinedPartTypes[i];
         d.partQuantities = i < 0 ? new float[0] : d.combinedPartAmounts[i];
         if (i >= 0) {
            // selectedMeal keeps its value when the id is not found.
            d.selectedMeal = d.combinedMeals[i];
         }
      } else {
         try {
            this.read(USER);
            // An edit of an unknown id adds a new record.
            int i = edit ? this.indexOf(-id) : -1, n = partIds.size();
            DataOutputStream o = this.writer();
            o.writeByte(0);
            o.writeShort(-2);
            o.writeUTF(name);
            // The part count is stored in one byte.
            o.writeByte(n);
            for (int k = 0; k < n; k++) {
               short part = ((Short) partIds.elementAt(k)).shortValue();
               short type = ((Short) partTypes.elementAt(k)).shortValue();
               o.writeShort(part);
               // a part without a stored item was just created by saveItem as a user food
               o.writeShort(part < 0 && type == 0 ? -1 : type);
               o.writeFloat(((Float) partAmounts.elementAt(k)).floatValue());
            }
            int rid = this.write(USER, i, this.bytes());
            if (rid != 0) {
               // On an edit rid is the existing record id, so the same My record is updated.
               this.addToList((short) -rid, (short) -2, meal, 0, (byte) 0, false, true);
            }
         } catch (IOException e) {
         }
         this.loadUsers();
      }
   }

   /** True when a diary entry of that kind uses the id. */
   public synchronized boolean isLogged(short id, byte kind) {
      this.read(FOOD + kind);
      for (int i = 0; i < this.recs.length; i++) {
         // Bytes 6..9 hold the end of the time and the id; the cast keeps bytes 8 and 9, the id.
         if ((short) intAt(this.recs[i], 6) == id) {
            return true;
         }
      }
      return false;
   }

   /** Deletes a user item (simple or combined), its My record and its tracked limit. */
   public synchronized void removeItem(short id, byte kind, boolean combined) {
      this.read(USER);
      // Each write uses the recIds of the read just before it, so USER is written before my() and
      // find read other stores.
      this.write(USER, this.indexOf(-id), null);
      this.write(MY, this.my(kind, id), null);
      // The limit key uses kind as limit type: kind 0 is a tracked food, kind 1 a tracked
      // activity.
      this.write(LIMITS, this.find(LIMITS, itemKey(kind, id)), null);
      this.loadUsers();
   }

   // Limits (type 0 tracked food, 1 tracked activity, 2 nutrient, 3 activity total)

   /** Fills the data.limit* arrays, in record order, empty when there are none. */
   public synchronized boolean loadLimits(byte type) {
      return this.limits(type, 0, true);
   }

   /** delete removes (type, id); otherwise it is inserted or replaced, within the caps. */
   public synchronized void saveLimit(int id, short itemType, float min, float max, float target, boolean alert, boolean delete, byte type) {
      byte[] k = itemKey(type, id);
      // find leaves fm_limits in recs for the count below.
      int i = this.find(LIMITS, k), n = 0;
      if (delete) {
         this.write(LIMITS, i, null);
         return;
      }
      for (int j = 0; j < this.recs.length; j++) {
         // Byte 0 is the limit type.
         if (this.recs[j][0] == type) {
            n++;
         }
      }
      // A replacement is always allowed; only a new limit is held to the cap, so a fourth activity
      // total is dropped.
      if (i < 0 && n >= CAPS[type]) {
         return;
      }
      try {
         DataOutputStream o = this.writer();
         // The key already holds the type and id that limits reads back.
         o.write(k, 0, 3);
         o.writeShort(itemType);
         o.writeFloat(min);
         o.writeFloat(max);
         o.writeFloat(target);
         o.writeBoolean(alert);
         this.write(LIMITS, i, this.bytes());
      } catch (IOException e) {
      }
   }

   /** Loads just that item's limit of type kind into the limit arrays (length 1), if it has one. */
   public synchronized boolean isTracked(int id, byte kind) {
      return this.limits(kind, id, false);
   }

   /** Today's total of the item: food sum of count x g/ml, activity sum of minutes. */
   public synchronized float getTrackedTotal(int id, byte kind) {
      float total = 0;
      int today = this.getToday();
      this.read(FOOD + kind);
      try {
         for (int i = 0; i < this.recs.length; i++) {
            byte[] r = this.recs[i];
            if (intAt(r, 0) == today && (short) intAt(r, 6) == id) {
               DataInputStream in = reader(r);
               // Skips day, time, id and type: 4 + 4 + 2 + 2 bytes.
               in.skipBytes(12);
               float a = in.readFloat(), b = in.readFloat();
               // Example: a count of 2 at 150 g adds 300.
               total += kind == 0 ? a * b : b;
            }
         }
      } catch (IOException e) {
      }
      return total;
   }

   /** The stored target of nutrient or activity total key (type 2|3), or 0. */
   public synchronized float getTarget(int key, byte type) {
      try {
         int i = this.find(LIMITS, itemKey(type, key));
         if (i >= 0) {
            DataInputStream in = reader(this.recs[i]);
            // Skips type byte, id, item type, min and max: 1 + 2 + 2 + 4 + 4 = 13 bytes.
            in.skipBytes(13);
            return in.readFloat();
         }
      } catch (IOException e) {
      }
      return 0;
   }

   // Series

   /**
    * One value per stored day, newest first (at most 127): type 0 body key (0 weight target,
    * k+1 field k), 2 nutrient key, 3 activity total key. Into fieldSpecs.resultDays/resultValues
    * when toChartState, else data's; both null when there is none.
    */
   public synchronized boolean loadValues(int key, byte type, boolean toChartState) {
      int store = type == 0 ? BODY : FOODTOT + type - 2;
      this.read(store);
      int n = this.recs.length;
      int[] days = new int[n];
      int[] at = new int[n];
      for (int i = 0; i < n; i++) {
         // at runs from the newest record id down, so on equal days the stable sort keeps the
         // newer record first.
         at[i] = n - 1 - i;
         days[i] = intAt(this.recs[at[i]], 0);
      }
      sort(days, at, n, true);
      n = Math.min(n, 127);
      int[] rd = n == 0 ? null : trim(days, n);
      float[] rv = n == 0 ? null : new float[n];
      try {
         for (int i = 0; i < n; i++) {
            // A key past the stored vector reads as 0.
            rv[i] = val(vec(this.recs[at[i]], store), key);
         }
      } catch (IOException e) {
      }
      if (toChartState) {
         this.fieldSpecs.resultDays = rd;
         this.fieldSpecs.resultValues = rv;
      } else {
         this.data.resultDays = rd;
         this.data.resultValues = rv;
      }
      return n > 0;
   }

   /**
    * The average per stored day of each key, in the keys' order; null keys mean {6,5,4,3}
    * (type 2) or {0,1,2} (type 3). Null when no day is stored. days is ignored.
    */
   public synchronized float[] getAverages(short[] keys, int[] days, boolean unused, byte type) {
      if (keys == null) {
         keys = type == 2 ? new short[] {6, 5, 4, 3} : new short[] {0, 1, 2};
      }
      int store = FOODTOT + type - 2;
      this.read(store);
      int n = this.recs.length;
      if (n == 0) {
         return null;
      }
      float[] avg = new float[keys.length];
      try {
         for (int i = 0; i < n; i++) {
            float[] v = vec(this.recs[i], store);
            for (int k = 0; k < keys.length; k++) {
               // Dividing each day's value by n sums to the mean: 1500 and 2100 kcal over two days
               // give 1800. A day without the key counts as 0.
               avg[k] += val(v, keys[k]) / n;
            }
         }
      } catch (IOException e) {
      }
      return avg;
   }

   // Plans (type 0 meal, 1 activity)

   /** Fills data.planTitle, planValidity {start, end}, planStartDate and planNumDays. */
   public synchronized boolean loadPlan(byte type) {
      try {
         // A plan record starts with its one-byte type.
         int i = this.find(PLANS, prefix(type, 1));
         if (i >= 0) {
            DataInputStream in = reader(this.recs[i]);
            in.readByte();
            this.data.planTitle = in.readUTF();
            int start = in.readInt();
            this.data.planValidity = new int[] {start, in.readInt()};
            this.data.planStartDate = start;
            // The day count is one byte.
            this.data.planNumDays = in.readByte();
            return true;
         }
      } catch (IOException e) {
      }
      return false;
   }

   /** The text of plan day n (0-based), "" when there is none (n can be -1). */
   public synchronized String planDetails(byte day, byte type) {
      try {
         int i = this.find(PLANS, prefix(type, 1));
         if (i >= 0 && day >= 0) {
            DataInputStream in = reader(this.recs[i]);
            in.readByte();
            in.readUTF();
            // Skips start and end.
            in.skipBytes(8);
            // day must be below the stored day count.
            if (day < in.readByte()) {
               for (int k = 0; k < day; k++) {
                  in.readUTF();
               }
               return in.readUTF();
            }
         }
      } catch (IOException e) {
      }
      return "";
   }

   /** Stores a downloaded plan (DataStore), replacing the one of that type. */
   public synchronized void savePlan(byte type, String title, int start, int end, String[] days) {
      try {
         int i = this.find(PLANS, prefix(type, 1));
         DataOutputStream o = this.writer();
         o.writeByte(type);
         o.writeUTF(title);
         o.writeInt(start);
         o.writeInt(end);
         // The day count in one byte, as loadPlan reads it.
         o.writeByte(days.length);
         for (int k = 0; k < days.length; k++) {
            o.writeUTF(days[k]);
         }
         this.write(PLANS, i, this.bytes());
      } catch (IOException e) {
      }
   }

   /**
    * Appends every body value and diary entry as DataStore's upload lines, in record order:
    * B|key|day|value (key 0 weight target, k+1 field k), F|day|time|id|type|count|qty and
    * A|day|time|id|type|kcal|mins|dist.
    */
   public synchronized void appendRecords(StringBuffer b) {
      try {
         this.read(BODY);
         for (int i = 0; i < this.recs.length; i++) {
            float[] v = vec(this.recs[i], BODY);
            for (int k = 0; k < v.length; k++) {
               // k is the vector index: 0 is the weight target, k+1 is field k.
               b.append("B|").append(k).append('|').append(intAt(this.recs[i], 0));
               b.append('|').append(v[k]).append('\n');
            }
         }
         for (int kind = 0; kind < 2; kind++) {
            this.read(FOOD + kind);
            for (int i = 0; i < this.recs.length; i++) {
               DataInputStream in = reader(this.recs[i]);
               b.append(kind == 0 ? "F|" : "A|").append(in.readInt()).append('|').append(in.readInt());
               b.append('|').append(in.readShort()).append('|').append(in.readShort());
               // Food has count and quantity; activity adds the distance.
               for (int k = 0; k < 2 + kind; k++) {
                  b.append('|').append(in.readFloat());
               }
               b.append('\n');
            }
         }
      } catch (IOException e) {
      }
   }

   // Record store helpers

   /** Reads every record of a store into recs, in record id order; a missing store is empty. */
   private void read(int store) {
      // Emptied first, so a missing store leaves nothing from an earlier read.
      this.recs = new byte[0][];
      this.recIds = new int[0];
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(NAMES[store], false);
         byte[][] r = new byte[rs.getNumRecords()][];
         int[] ids = new int[r.length];
         // Deleted ids are skipped; the loop ends once every record is found, since live ids stay
         // below getNextRecordID.
         for (int id = 1, i = 0, next = rs.getNextRecordID(); id < next && i < r.length; id++) {
            try {
               r[i] = rs.getRecord(id);
               ids[i++] = id;
            } catch (InvalidRecordIDException e) {
               // deleted
            }
         }
         this.recs = r;
         this.recIds = ids;
      } catch (RecordStoreException e) {
         // not created yet
      } finally {
         close(rs);
      }
   }

   /** Adds rec (i < 0), or replaces or (rec null) deletes record i of the last read of the store. Returns its id, 0 on failure. */
   private int write(int store, int i, byte[] rec) {
      // Deleting a record that was not found does nothing and returns 0.
      if (i < 0 && rec == null) {
         return 0;
      }
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(NAMES[store], true);
         if (i < 0) {
            return rs.addRecord(rec, 0, rec.length);
         }
         if (rec == null) {
            // i indexes the last read, which must be of this same store.
            rs.deleteRecord(this.recIds[i]);
         } else {
            rs.setRecord(this.recIds[i], rec, 0, rec.length);
         }
         return this.recIds[i];
      } catch (RecordStoreException e) {
         return 0;
      } finally {
         close(rs);
      }
   }

   /**
    * Closes a store opened here and ignores failures; rs is null when opening failed.
    */
   private static void close(RecordStore rs) {
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (RecordStoreException e) {
      }
   }

   /** Reads a store; the index of its first record that starts with k, or -1. */
   private int find(int store, byte[] k) {
      this.read(store);
      return this.match(k);
   }

   /**
    * The first record of the last read that starts with k; the empty key ANY matches any record.
    */
   private int match(byte[] k) {
      for (int i = 0; i < this.recs.length; i++) {
         if (starts(this.recs[i], k)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Compares only k.length bytes; r must be at least that long.
    */
   private static boolean starts(byte[] r, byte[] k) {
      for (int j = 0; j < k.length; j++) {
         if (r[j] != k[j]) {
            return false;
         }
      }
      return true;
   }

   /** The index of record id rid in the last read, or -1. */
   private int indexOf(int rid) {
      int i = this.recIds.length - 1;
      while (i >= 0 && this.recIds[i] != rid) {
         i--;
      }
      return i;
   }

   /**
    * Empties the shared buffer; anything written before is lost.
    */
   private DataOutputStream writer() {
      this.buffer.reset();
      return this.out;
   }

   /**
    * A new array, so it outlives the next writer() call.
    */
   private byte[] bytes() {
      return this.buffer.toByteArray();
   }

   private static DataInputStream reader(byte[] r) {
      return new DataInputStream(new ByteArrayInputStream(r));
   }

   /** The first len bytes of a record that starts with v: an int day, a byte type. */
   private static byte[] prefix(int v, int len) {
      // Big-endian like writeInt and writeShort: prefix(0x01020304, 4) gives 01 02 03 04, and
      // prefix(type, 1) gives the low byte.
      byte[] k = new byte[len];
      while (len-- > 0) {
         k[len] = (byte) v;
         v >>= 8;
      }
      return k;
   }

   /** The start of a My or limit record: byte kind or type, short id. */
   private static byte[] itemKey(int kind, int id) {
      // Example: itemKey(1, -5) gives 01 ff fb, the bytes of writeByte(1) and writeShort(-5).
      return prefix(kind << 16 | id & 0xffff, 3);
   }

   private static int intAt(byte[] r, int o) {
      // Big-endian like readInt; only the first byte keeps its sign.
      return r[o] << 24 | (r[o + 1] & 255) << 16 | (r[o + 2] & 255) << 8 | r[o + 3] & 255;
   }

   private static int[] trim(int[] a, int n) {
      int[] t = new int[n];
      System.arraycopy(a, 0, t, 0, n);
      return t;
   }

   private static float val(float[] a, int k) {
      return a != null && k < a.length ? a[k] : 0;
   }

   /** Stable insertion sort of a[0..n), ascending or (desc) newest first, moving b along. */
   private static void sort(int[] a, int[] b, int n, boolean desc) {
      for (int i = 1; i < n; i++) {
         int x = a[i], y = b[i], j = i - 1;
         // The strict comparison leaves equal keys in their original order.
         for (; j >= 0 && (desc ? a[j] < x : a[j] > x); j--) {
            a[j + 1] = a[j];
            b[j + 1] = b[j];
         }
         a[j + 1] = x;
         b[j + 1] = y;
      }
   }

   /** The values of a body or totals record (after its int day). */
   private static float[] vec(byte[] r, int store) throws IOException {
      DataInputStream in = reader(r);
      in.readInt();
      // Food totals store a short count, body records a byte count, and activity totals always
      // hold 3 floats.
      float[] v = new float[store == FOODTOT ? in.readShort() : store == BODY ? in.readByte() : 3];
      for (int k = 0; k < v.length; k++) {
         v[k] = in.readFloat();
      }
      return v;
   }

   /** A diary record: food (a count, b g/ml) or activity (a kcal, b minutes, c distance). */
   private byte[] entry(int store, int day, int time, short id, short type, float a, float b, float c) {
      DataOutputStream o = this.writer();
      try {
         o.writeInt(day);
         o.writeInt(time);
         o.writeShort(id);
         o.writeShort(type);
         o.writeFloat(a);
         o.writeFloat(b);
         // Food records stop after b at 20 bytes; activity records are 24.
         if (store == ACT) {
            o.writeFloat(c);
         }
      } catch (IOException e) {
         // a byte array stream does not fail
      }
      return this.bytes();
   }

   /** Replaces (rec) or deletes (null) the diary record equal to old; false when there is none. */
   private boolean change(int store, byte[] old, byte[] rec) {
      // old is a whole record, so only a record equal in every byte matches.
      int i = this.find(store, old);
      return i >= 0 && this.write(store, i, rec) != 0;
   }

   /** Adds plus - minus (either may be null) to a day's totals, clamped at 0; drop deletes them. Returns the vector. */
   private float[] total(int store, int day, float[] plus, float[] minus, boolean drop) {
      try {
         int i = this.find(store, prefix(day, 4));
         float[] v = i < 0 ? null : vec(this.recs[i], store);
         // Food totals never shrink: the vector takes the larger of the stored length and the
         // nutrient count.
         float[] t = new float[store == ACTTOT ? 3 : Math.max(v == null ? 0 : v.length, this.data.nutrientNames.length)];
         DataOutputStream o = this.writer();
         o.writeInt(day);
         if (store == FOODTOT) {
            o.writeShort(t.length);
         }
         for (int k = 0; k < t.length; k++) {
            // Example: a stored 200 minus 250 stores 0, not -50.
            t[k] = Math.max(0, val(v, k) + val(plus, k) - val(minus, k));
            o.writeFloat(t[k]);
         }
         // drop deletes the record; when there is no record, nothing is written.
         this.write(store, i, drop ? null : this.bytes());
         return t;
      } catch (IOException e) {
         return null;
      }
   }

   private byte[] settings() {
      // [0] the basic mode flag, [key+1] the display unit of key 0..10
      byte[] s = {1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      try {
         int i = this.find(SETTINGS, ANY);
         if (i >= 0) {
            DataInputStream in = reader(this.recs[i]);
            s[0] = (byte) (in.readBoolean() ? 1 : 0);
            // Reads up to n units. A shorter record leaves -1 for the rest, and extra units are
            // ignored.
            for (int k = 1, n = in.readByte(); k <= n && k < s.length; k++) {
               s[k] = in.readByte();
            }
         }
      } catch (IOException e) {
      }
      return s;
   }

   /** Stores s; the caller's settings() has just read the store. */
   private void settings(byte[] s) {
      try {
         int i = this.match(ANY);
         DataOutputStream o = this.writer();
         o.writeBoolean(s[0] != 0);
         // Always all 11 units, s[1..11].
         o.writeByte(11);
         o.write(s, 1, 11);
         this.write(SETTINGS, i, this.bytes());
      } catch (IOException e) {
      }
   }

   /** Reads fm_my and parses the record of (kind, id) into the my* fields; its index or -1. */
   private int my(int kind, int id) {
      return this.parseMy(this.find(MY, itemKey(kind, id)));
   }

   /** Parses My record i of the last read into the my* fields; defaults when i < 0. */
   private int parseMy(int i) {
      // myId is not reset, so after a miss it still holds the last parsed id.
      this.myType = 0;
      this.myMeal = 4;
      this.myQty = 100;
      this.myShown = false;
      try {
         if (i >= 0) {
            DataInputStream in = reader(this.recs[i]);
            in.readByte();
            this.myId = in.readShort();
            this.myType = in.readShort();
            this.myMeal = in.readByte();
            this.myQty = in.readFloat();
            this.myShown = in.readBoolean();
         }
      } catch (IOException e) {
      }
      return i;
   }

   /** Whether My record i of the last read is a visible item of the kind (the flag is last). */
   private boolean listed(int i, int kind) {
      byte[] r = this.recs[i];
      // addToList writes the shown flag as the last byte.
      return r[0] == kind && r[r.length - 1] != 0;
   }

   /**
    * Counts the records that listed accepts.
    */
   private int visible(int kind) {
      int n = 0;
      for (int i = 0; i < this.recs.length; i++) {
         if (this.listed(i, kind)) {
            n++;
         }
      }
      return n;
   }

   private String nameOf(short id) {
      // Uses the table from the last loadUsers, not the store.
      for (int i = 0; i < this.data.userItemIds.length; i++) {
         if (this.data.userItemIds[i] == id) {
            return this.data.userItemNames[i];
         }
      }
      return "";
   }

   /** Loads all limits of a type, or just the one of item id, into the data.limit* arrays. */
   private boolean limits(byte type, int id, boolean all) {
      this.read(LIMITS);
      // all matches the one-byte type; otherwise the 3-byte key of a single item.
      byte[] k = all ? prefix(type, 1) : itemKey(type, id);
      int n = 0;
      int[] at = new int[this.recs.length];
      for (int i = 0; i < at.length; i++) {
         if (starts(this.recs[i], k)) {
            at[n++] = i;
         }
      }
      // A missing single limit leaves the arrays as they were.
      if (!all && n == 0) {
         return false;
      }
      DiaryData d = this.data;
      d.limitItemIds = new short[n];
      d.limitPortions = new short[n];
      d.minLimits = new float[n];
      d.maxLimits = new float[n];
      d.targetLimits = new float[n];
      d.limitEnabled = new boolean[n];
      try {
         for (int j = 0; j < n; j++) {
            DataInputStream in = reader(this.recs[at[j]]);
            in.readByte();
            d.limitItemIds[j] = in.readShort();
            d.limitPortions[j] = in.readShort();
            d.minLimits[j] = in.readFloat();
            d.maxLimits[j] = in.readFloat();
            d.targetLimits[j] = in.readFloat();
            d.limitEnabled[j] = in.readBoolean();
         }
      } catch (IOException e) {
         return false;
      }
      return n > 0;
   }

   /** Fills the user-item table and the combined foods, with their My Foods meal, in data. */
   private void loadUsers() {
      DiaryData d = this.data;
      this.read(USER);
      // Kept aside, because reading fm_my below replaces recs and recIds.
      byte[][] r = this.recs;
      int[] ids = this.recIds;
      int c = 0;
      for (int i = 0; i < r.length; i++) {
         // type -2 (0xfffe): a combined food
         if (r[i][2] == -2) {
            c++;
         }
      }
      this.read(MY);
      d.userItemIds = new short[r.length];
      d.userItemNames = new String[r.length];
      d.combinedFoods = new short[c];
      d.combinedMeals = new byte[c];
      d.combinedPartIds = new short[c][];
      d.combinedPartTypes = new short[c][];
      d.combinedPartAmounts = new float[c][];
      try {
         for (int i = 0, j = 0; i < r.length; i++) {
            DataInputStream in = reader(r[i]);
            // User item ids are the negated record ids.
            short id = (short) -ids[i];
            d.userItemIds[i] = id;
            in.readByte();
            boolean combined = in.readShort() == -2;
            d.userItemNames[i] = in.readUTF();
            if (combined) {
               int n = in.readByte();
               // Meal 4 when the combined food has no My record.
               this.parseMy(this.match(itemKey(0, id)));
               d.combinedFoods[j] = id;
               d.combinedMeals[j] = this.myMeal;
               d.combinedPartIds[j] = new short[n];
               d.combinedPartTypes[j] = new short[n];
               d.combinedPartAmounts[j] = new float[n];
               for (int k = 0; k < n; k++) {
                  d.combinedPartIds[j][k] = in.readShort();
                  d.combinedPartTypes[j][k] = in.readShort();
                  d.combinedPartAmounts[j][k] = in.readFloat();
               }
               j++;
            }
         }
      } catch (IOException e) {
      }
   }
}
