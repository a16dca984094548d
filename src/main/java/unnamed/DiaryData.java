/*
 * Loads four UTF-8 tables from /data (nutrients, foods, activities, measures) once in the
 * constructor into parallel arrays, sizing each by counting tagged lines and then filling it in a
 * second pass. After that it serves the screens and FoodManager as shared mutable state: fillList
 * and search replace the current-list arrays, and searchResults or searchGroups map a displayed
 * row back to a table index, so a row number holds only until the next list-building call. A
 * combined food being edited lives in four parallel Vectors. keyNutrients and nutrientOrder are
 * static and are rebuilt by every construction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The model: the shipped food, activity, nutrient and measurement tables (read from /data/*.txt)
 * and the state the screens and FoodManager share.
 */
public final class DiaryData {
   // activity totals: 0 kcal burned, 1 duration, 2 distance (in the converter's base unit)
   static final String[] activityTotalNames = {"Calories Burned", "Duration", "Distance"};
   /**
    * Parallel to activityTotalNames, one unit per total.
    */
   static final String[] activityTotalUnits = {"kcal", "mins", "km"};
   // My Foods meal groups; 4 is the default for new foods
   static final String[] mealGroups = {"Breakfast", "Lunch", "Dinner", "Snacks", "Favourites"};
   // nutrients shown in simple mode, and every nutrient sorted by name
   static byte[] keyNutrients;
   /**
    * Filled by the constructor: keyNutrients holds the indexes of nutrients flagged 1 in the key
    * column, nutrientOrder every index in case-insensitive name order.
    */
   static byte[] nutrientOrder;

   // shipped nutrient table; nutrientIndexes holds the 1-based ids of the nutrients with help
   String[] nutrientNames;
   String[] nutrientUnits;
   /**
    * Being 1-based, these ids are turned back into table indexes by subtracting one in
    * selectNutrient.
    */
   byte[] nutrientIndexes;
   /**
    * Empty until selectNutrient loads a nutrient's texts.
    */
   String gdaText = "";
   String infoText = "";
   String sourcesText = "";
   /**
    * One triple per nutrient: GDA, info and sources text, each "" when its line lacks that field.
    */
   private String[][] helpTexts;

   // shipped foods and activities
   short[] foodGroupIds;
   /**
    * Replaced by fillList with the single id of the food group just opened.
    */
   short[] groupIcons;
   boolean addToMyFoodsEnabled = true;
   String[] activityGroupNames;
   private String[] foodGroups;
   private short[] foodIds;
   /**
    * Index into foodGroups of each food's group, -1 for a food listed before any group line.
    */
   private byte[] foodGroupOf;
   private short[] foodTypes;
   private short[] foodPortions;
   private short[] foodKinds;
   private String[] foodNames;
   private String[] foodValues;
   private short[] activityIds;
   private byte[] activityGroupOf;
   private float[] activityMets;
   private String[] activityNames;

   // searches: the last term and result rows, and the groups behind the rows of a group search
   short[] searchResults;
   private String searchTerm;
   /**
    * Group index behind each row of the last searchFoods or searchActivities, read by
    * getGroupItems together with searchTerm.
    */
   private byte[] searchGroups;

   // measurement categories, their lines and sample portions
   String[] measurementCategoryNames;
   /**
    * For each category and line, the category the line links to, its own index when the link field
    * is blank.
    */
   byte[][] categoryIndexTable;
   /**
    * Set by getMeasurementValues.
    */
   byte[] selectionPath;
   String[] portionGrams;
   private String[][] measureLines;
   private String[] portionNames;
   // distance unit codes of the UnitConverter: 5 km, 6 miles
   byte[] distanceUnits = {5, 6};
   byte defaultDistanceUnit = 5;

   // the current list
   short[] itemIds;
   String[] itemNames;
   short[] listFoodTypes;
   short[] listServings;
   short[] listServingUnits;
   float[] listAmounts;
   short selectedIndex;

   // the item on the open form, and the last saved entry
   short currentItemId;
   String currentItemName;
   short currentItemType;
   int currentDay;
   /**
    * Set by loadNutrients, and by selectFood, which leaves it null for ids below 1.
    */
   float[] currentNutrients;

   // diary, filled by FoodManager
   int[] entryDates;
   int[] entryCounts;
   short[] entryItemIds;
   short[] entryTypes;
   float[] entryAmounts;
   float[] entryQuantities;
   float[] entryDistances;
   int[] entryTimes;
   byte diaryIndex;
   short editIndex;
   String editName;

   // My Foods / My Activities
   short[] savedItemIds;
   short[] savedPortions;
   String[] savedItemNames;
   byte[] savedItemMeals;

   // limits and tracked items
   short[] limitItemIds;
   short[] limitPortions;
   boolean[] limitEnabled;
   float[] minLimits;
   float[] maxLimits;
   float[] targetLimits;
   short selectedLimitItem;
   short selectedItemId;
   String selectedItemName;
   short selectedPortion;

   // plans and chart values
   String planTitle;
   int[] planValidity;
   int planStartDate;
   byte planNumDays;
   int[] resultDays;
   float[] resultValues;

   // user-created items (negative ids), kept up to date by FoodManager
   short[] userItemIds;
   String[] userItemNames;

   // stored combined foods, and the parts of the one being consumed or shown
   short[] combinedFoods;
   byte[] combinedMeals;
   short[][] combinedPartIds;
   short[][] combinedPartTypes;
   float[][] combinedPartAmounts;
   short[] partFoodIds = new short[0];
   short[] partFoodTypes = new short[0];
   float[] partQuantities = new float[0];

   // the combined food being made or edited
   short editingFoodId;
   String pendingName = "";
   byte selectedMeal;
   Vector partIds = new Vector();
   Vector partTypes = new Vector();
   Vector partAmounts = new Vector();
   Vector partNames = new Vector();
   String selectedLabel = "";

   // uc is not kept: distanceUnits are UnitConverter's fixed codes
   public DiaryData(UnitConverter uc) {
      // nutrients.txt: name|unit|key|gda|info|sources
      Vector lines = this.readLines("nutrients.txt");
      int n = lines.size();
      this.nutrientNames = new String[n];
      this.nutrientUnits = new String[n];
      this.helpTexts = new String[n][];
      // Sized for every nutrient as an upper bound, then trimmed to k and h entries below.
      byte[] keys = new byte[n];
      byte[] helps = new byte[n];
      int k = 0;
      int h = 0;
      for (int i = 0; i < n; i++) {
         String[] f = split((String) lines.elementAt(i), '|');
         this.nutrientNames[i] = f[0];
         this.nutrientUnits[i] = f[1];
         if (f[2].equals("1")) {
            keys[k++] = (byte) i;
         }
         // A line with any field after the key flag counts as having help; its id is stored
         // 1-based, so the third nutrient (index 2) is recorded as 3.
         if (f.length > 3) {
            helps[h++] = (byte) (i + 1);
         }
         this.helpTexts[i] = new String[] {text(f, 3), text(f, 4), text(f, 5)};
      }
      keyNutrients = new byte[k];
      System.arraycopy(keys, 0, keyNutrients, 0, k);
      this.nutrientIndexes = new byte[h];
      System.arraycopy(helps, 0, this.nutrientIndexes, 0, h);
      // insertion sort of the indexes by name, ignoring case
      nutrientOrder = new byte[n];
      for (int i = 0; i < n; i++) {
         int j = i;
         String name = this.nutrientNames[i].toLowerCase();
         while (j > 0 && this.nutrientNames[nutrientOrder[j - 1]].toLowerCase().compareTo(name) > 0) {
            nutrientOrder[j] = nutrientOrder[j - 1];
            j--;
         }
         nutrientOrder[j] = (byte) i;
      }

      // foods.txt: G|groupId|groupName, then F|id|liquid|portion|kind|name|values
      lines = this.readLines("foods.txt");
      // Counting the tags first lets each array be allocated at its exact size and filled in one
      // more pass.
      this.foodGroupIds = new short[count(lines, 'G')];
      this.foodGroups = new String[this.foodGroupIds.length];
      n = count(lines, 'F');
      this.foodIds = new short[n];
      this.foodGroupOf = new byte[n];
      this.foodTypes = new short[n];
      this.foodPortions = new short[n];
      this.foodKinds = new short[n];
      this.foodNames = new String[n];
      this.foodValues = new String[n];
      // g starts at -1 and each G line moves it forward, so every food takes the index of the
      // nearest group line above it.
      int g = -1;
      n = 0;
      for (int i = 0; i < lines.size(); i++) {
         String[] f = split((String) lines.elementAt(i), '|');
         if (f[0].equals("G")) {
            this.foodGroupIds[++g] = Short.parseShort(f[1]);
            this.foodGroups[g] = f[2];
         } else {
            this.foodIds[n] = Short.parseShort(f[1]);
            this.foodGroupOf[n] = (byte) g;
            this.foodTypes[n] = Short.parseShort(f[2]);
            this.foodPortions[n] = Short.parseShort(f[3]);
            this.foodKinds[n] = Short.parseShort(f[4]);
            this.foodNames[n] = f[5];
            this.foodValues[n++] = f[6];
         }
      }

      // activities.txt: G|groupName, then A|id|mets|name
      lines = this.readLines("activities.txt");
      this.activityGroupNames = new String[count(lines, 'G')];
      n = count(lines, 'A');
      this.activityIds = new short[n];
      this.activityGroupOf = new byte[n];
      this.activityMets = new float[n];
      this.activityNames = new String[n];
      g = -1;
      n = 0;
      for (int i = 0; i < lines.size(); i++) {
         String[] f = split((String) lines.elementAt(i), '|');
         if (f[0].equals("G")) {
            // Activity group lines carry only a name, so f[1] is the name, unlike food groups,
            // where f[1] is an id.
            this.activityGroupNames[++g] = f[1];
         } else {
            this.activityIds[n] = Short.parseShort(f[1]);
            this.activityGroupOf[n] = (byte) g;
            this.activityMets[n] = Float.parseFloat(f[2]);
            this.activityNames[n++] = f[3];
         }
      }

      // measures.txt: C|category, M|text|link (blank = own category), P|portion|grams
      lines = this.readLines("measures.txt");
      n = count(lines, 'C');
      this.measurementCategoryNames = new String[n];
      this.measureLines = new String[n][];
      this.categoryIndexTable = new byte[n][];
      // A first pass counts the M lines under each category so its line and link arrays can be
      // allocated at the exact size.
      int[] sizes = new int[n];
      g = -1;
      for (int i = 0; i < lines.size(); i++) {
         char tag = ((String) lines.elementAt(i)).charAt(0);
         if (tag == 'C') {
            g++;
         } else if (tag == 'M') {
            sizes[g]++;
         }
      }
      n = count(lines, 'P');
      this.portionNames = new String[n];
      this.portionGrams = new String[n];
      g = -1;
      n = 0;
      for (int i = 0; i < lines.size(); i++) {
         String[] f = split((String) lines.elementAt(i), '|');
         if (f[0].equals("C")) {
            this.measurementCategoryNames[++g] = f[1];
            this.measureLines[g] = new String[sizes[g]];
            this.categoryIndexTable[g] = new byte[sizes[g]];
            // k restarts at each category and indexes that category's lines.
            k = 0;
         } else if (f[0].equals("M")) {
            this.measureLines[g][k] = f[1];
            // text returns "" for a missing field too, so an M line without a link field also
            // points to its own category g.
            this.categoryIndexTable[g][k++] = (byte) (text(f, 2).equals("") ? g : Integer.parseInt(f[2]));
         } else {
            this.portionNames[n] = f[1];
            this.portionGrams[n++] = f[2];
         }
      }
   }

   // one record a line; blank lines and # comments are skipped
   private Vector readLines(String name) {
      // Reads one char at a time; \r is dropped so CRLF files work, and the end of the stream also
      // flushes a last line with no newline. An IOException ends reading and the lines read so far
      // are returned.
      Vector lines = new Vector();
      try {
         InputStreamReader in = new InputStreamReader(this.getClass().getResourceAsStream("/data/".concat(name)), "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;
         do {
            c = in.read();
            if (c == '\n' || c == -1) {
               String s = line.toString().trim();
               if (s.length() > 0 && s.charAt(0) != '#') {
                  lines.addElement(s);
               }
               line.setLength(0);
            } else if (c != '\r') {
               line.append((char) c);
            }
         } while (c != -1);
         in.close();
      } catch (IOException e) {
      }
      return lines;
   }

   // the fields of s between the separators c; DataStore splits its responses with it too
   static String[] split(String s, char c) {
      // Empty fields are kept and n separators always give n + 1 fields: "a||b" gives {"a", "",
      // "b"}, and "" gives {""}.
      Vector parts = new Vector();
      int start = 0;
      for (int end; (end = s.indexOf(c, start)) >= 0; start = end + 1) {
         parts.addElement(s.substring(start, end));
      }
      parts.addElement(s.substring(start));
      return toArray(parts);
   }

   // field i with "\n" turned into line breaks, or "" when missing
   private static String text(String[] f, int i) {
      if (i >= f.length) {
         return "";
      }
      String s = f[i];
      // Replaces each two-character backslash-n sequence with a real line break, searching again
      // from the start each time, so a, backslash, n, b becomes "a", a line break, "b".
      for (int at; (at = s.indexOf("\\n")) >= 0; ) {
         s = s.substring(0, at).concat("\n").concat(s.substring(at + 2));
      }
      return s;
   }

   private static int count(Vector lines, char tag) {
      int n = 0;
      for (int i = 0; i < lines.size(); i++) {
         // charAt(0) cannot fail, because readLines drops empty lines.
         if (((String) lines.elementAt(i)).charAt(0) == tag) {
            n++;
         }
      }
      return n;
   }

   private static String[] toArray(Vector v) {
      String[] a = new String[v.size()];
      v.copyInto(a);
      return a;
   }

   private static int find(short[] ids, short id) {
      // A null array is treated as empty; the first match wins.
      for (int i = 0; ids != null && i < ids.length; i++) {
         if (ids[i] == id) {
            return i;
         }
      }
      return -1;
   }

   private static boolean matches(String name, String term) {
      // A null term matches every name; otherwise this is a case-insensitive substring test.
      return term == null || name.toLowerCase().indexOf(term.toLowerCase()) >= 0;
   }

   // built-in foods: type 0 solid (g), 1 liquid (ml)
   static boolean isLiquid(short type) {
      return type == 1;
   }

   String[] getMainNutrientNames() {
      // Uses the static index arrays built by the last construction.
      return this.nutrientNamesAt(keyNutrients);
   }

   String[] sortedNutrientNames() {
      return this.nutrientNamesAt(nutrientOrder);
   }

   private String[] nutrientNamesAt(byte[] indexes) {
      String[] names = new String[indexes.length];
      for (int i = 0; i < names.length; i++) {
         names[i] = this.nutrientNames[indexes[i]];
      }
      return names;
   }

   byte[] getNutrientIds() {
      return this.nutrientIndexes;
   }

   // loads the help texts of 1-based nutrient id helpId
   void selectNutrient(short helpId) {
      // Ids outside 1 to the number of nutrients, 0 included, give three empty texts rather than
      // an exception.
      String[] t = helpId >= 1 && helpId <= this.helpTexts.length ? this.helpTexts[helpId - 1] : new String[] {"", "", ""};
      this.gdaText = t[0];
      this.infoText = t[1];
      this.sourcesText = t[2];
   }

   // per-100 g/ml values of a built-in food (-1 trace, -2 unreliable), a new array each call
   float[] loadNutrients(short id) {
      // Zero-filled and sized to the nutrient count; an id of 0 or below, or one not in the table,
      // leaves every value 0.
      float[] values = new float[this.nutrientNames.length];
      int i = find(this.foodIds, id);
      if (id > 0 && i >= 0) {
         // The appended comma lets indexOf find the end of the last value; parsing stops at
         // whichever runs out first, so "12.5,-1,3" with five nutrients gives {12.5, -1, 3, 0, 0}
         // and extra values are ignored.
         String s = this.foodValues[i].concat(",");
         int start = 0;
         for (int n = 0, end; n < values.length && (end = s.indexOf(',', start)) >= 0; n++, start = end + 1) {
            values[n] = Float.parseFloat(s.substring(start, end).trim());
         }
      }
      this.currentNutrients = values;
      return values;
   }

   // the food group names, parallel to foodGroupIds
   String[] getFoodGroupNames() {
      return this.foodGroups;
   }

   String[] getFoodsInGroup(String group) {
      return this.openGroup((byte) 0, this.foodGroups, group);
   }

   String[] getActivitiesInGroup(String group) {
      return this.openGroup((byte) 1, this.activityGroupNames, group);
   }

   private String[] openGroup(byte kind, String[] groups, String group) {
      // Exact, case-sensitive name match; null when no group has that name.
      for (int g = 0; g < groups.length; g++) {
         if (groups[g].equals(group)) {
            return this.fillList(kind, g, null);
         }
      }
      return null;
   }

   // makes the foods (kind 0) or activities (1) of group g that contain term the current list
   private String[] fillList(byte kind, int g, String term) {
      String[] names = kind == 0 ? this.foodNames : this.activityNames;
      byte[] groupOf = kind == 0 ? this.foodGroupOf : this.activityGroupOf;
      // rows is sized for every item, and only its first n entries are used.
      short[] rows = new short[names.length];
      int n = 0;
      for (short i = 0; i < names.length; i++) {
         if (groupOf[i] == g && matches(names[i], term)) {
            rows[n++] = i;
         }
      }
      this.itemIds = new short[n];
      this.itemNames = new String[n];
      this.listFoodTypes = new short[n];
      // Activity lists have no serving arrays, and their listFoodTypes stay all zero.
      this.listServings = kind == 0 ? new short[n] : null;
      this.listServingUnits = kind == 0 ? new short[n] : null;
      for (int i = 0; i < n; i++) {
         int r = rows[i];
         this.itemNames[i] = names[r];
         if (kind == 0) {
            this.itemIds[i] = this.foodIds[r];
            this.listFoodTypes[i] = this.foodTypes[r];
            this.listServings[i] = this.foodPortions[r];
            this.listServingUnits[i] = this.foodKinds[r];
         } else {
            this.itemIds[i] = this.activityIds[r];
         }
      }
      if (kind == 0) {
         // Only food lists update groupIcons; an activity list leaves the previous value.
         this.groupIcons = new short[] {this.foodGroupIds[g]};
      }
      return this.itemNames;
   }

   float getMets(short id, short type) {
      int i = find(this.activityIds, id);
      // Non-positive ids and ids not in the table give 0.
      return id > 0 && i >= 0 ? this.activityMets[i] : 0.0F;
   }

   String[] searchFoods(String term) {
      return this.groupsMatching(term, this.foodGroups, this.foodGroupOf, this.foodNames);
   }

   String[] searchActivities(String term) {
      return this.groupsMatching(term, this.activityGroupNames, this.activityGroupOf, this.activityNames);
   }

   // one row for each group that has an item matching term
   private String[] groupsMatching(String term, String[] groups, byte[] groupOf, String[] names) {
      // The term and the row-to-group map are kept so getGroupItems can re-run the same filter for
      // the chosen row.
      this.searchTerm = term;
      this.searchGroups = new byte[groups.length];
      Vector rows = new Vector();
      for (int g = 0; g < groups.length; g++) {
         for (int i = 0; i < names.length; i++) {
            if (groupOf[i] == g && matches(names[i], term)) {
               // searchGroups has one slot per group and the break lets each group add at most one
               // row, so the index stays in bounds.
               this.searchGroups[rows.size()] = (byte) g;
               rows.addElement(groups[g]);
               break;
            }
         }
      }
      return toArray(rows);
   }

   // the matching items of result row `row` of the last searchFoods (kind 0) or searchActivities (1)
   String[] getGroupItems(byte row, byte kind) {
      // row must be below the row count of the last group search, and kind must name the table
      // that search ran on, since the stored group index is applied to whichever table kind picks.
      return this.fillList(kind, this.searchGroups[row], this.searchTerm);
   }

   // kind 0 My Foods, 1 My Activities, 2 nutrients, 4 sample portions; row k is searchResults[k]
   String[] search(String term, byte kind) {
      // Kind 2 searches nutrient names; every other kind starts from the sample portions, and
      // kinds 0 and 1 then replace them with the saved items.
      String[] names = kind == 2 ? this.nutrientNames : this.portionNames;
      if (kind == 0 || kind == 1) {
         // the saved items become the current list
         int n = this.savedItemIds == null ? 0 : this.savedItemIds.length;
         names = new String[n];
         for (int i = 0; i < n; i++) {
            // The saved portion is passed as the type argument of describeItem.
            names[i] = this.describeItem(this.savedItemIds[i], this.savedPortions[i], false, kind, false);
         }
         // The current list now uses the saved arrays themselves, and listFoodTypes holds the
         // saved portions, which portionOf then returns.
         this.itemIds = this.savedItemIds;
         this.itemNames = names;
         this.listFoodTypes = this.savedPortions;
         this.listServings = null;
         this.listServingUnits = null;
      }
      short[] hits = new short[names.length];
      Vector rows = new Vector();
      for (short i = 0; i < names.length; i++) {
         if (matches(names[i], term)) {
            // hits[k] is the index into names of the k-th match; only the first rows.size()
            // entries are copied out.
            hits[rows.size()] = i;
            rows.addElement(names[i]);
         }
      }
      this.searchResults = new short[rows.size()];
      System.arraycopy(hits, 0, this.searchResults, 0, rows.size());
      return toArray(rows);
   }

   // display name: built-in food (kind 0) or activity (kind 1), or a user item (id < 0)
   String describeItem(short id, short type, boolean rememberEdit, byte kind, boolean listMayChange) {
      // Negative ids are looked up among the user items, positive ones among the built-in foods or
      // activities chosen by kind; id 0 or an id not found gives "".
      String name = "";
      int i;
      if (id < 0 && (i = find(this.userItemIds, id)) >= 0) {
         name = this.userItemNames[i];
      } else if (id > 0 && kind == 0 && (i = find(this.foodIds, id)) >= 0) {
         name = this.foodNames[i];
      } else if (id > 0 && kind == 1 && (i = find(this.activityIds, id)) >= 0) {
         name = this.activityNames[i];
      }
      if (rememberEdit) {
         this.editName = name;
      }
      return name;
   }

   String[] getSamplePortions() {
      return this.portionNames;
   }

   String[] getMeasurementNames() {
      return this.measurementCategoryNames;
   }

   // the lines of category cat; selectionPath = {cat, 0, 1, ...}
   String[] getMeasurementValues(byte cat) {
      // Category 2 with three lines gives selectionPath {2, 0, 1, 2}.
      String[] values = this.measureLines[cat];
      this.selectionPath = new byte[values.length + 1];
      this.selectionPath[0] = cat;
      for (int r = 0; r < values.length; r++) {
         this.selectionPath[r + 1] = (byte) r;
      }
      return values;
   }

   short portionOf(short row) {
      // Returns 0 when there is no list or row is out of range.
      return this.listFoodTypes != null && row >= 0 && row < this.listFoodTypes.length ? this.listFoodTypes[row] : 0;
   }

   void selectFood(short row) {
      this.selectedIndex = row;
      // Only ids of 1 and above are built-in foods with nutrient values; other ids leave
      // currentNutrients null. row must be a valid index into itemIds.
      this.currentNutrients = this.itemIds[row] >= 1 ? this.loadNutrients(this.itemIds[row]) : null;
   }

   void addPart(String name, float g, short id, short type) {
      // Every part change touches all four Vectors at the same index, which keeps them parallel.
      this.partIds.addElement(new Short(id));
      this.partTypes.addElement(new Short(type));
      this.partAmounts.addElement(new Float(g));
      this.partNames.addElement(name);
   }

   void replacePart(short i, String name, float g, short id, short type) {
      // i must be an existing index, since setElementAt throws otherwise, unlike removePart, which
      // ignores bad indexes.
      this.partIds.setElementAt(new Short(id), i);
      this.partTypes.setElementAt(new Short(type), i);
      this.partAmounts.setElementAt(new Float(g), i);
      this.partNames.setElementAt(name, i);
   }

   // removes part i of the draft
   void removePart(short i) {
      if (i >= 0 && i < this.partNames.size()) {
         this.partIds.removeElementAt(i);
         this.partTypes.removeElementAt(i);
         this.partAmounts.removeElementAt(i);
         this.partNames.removeElementAt(i);
      }
   }

   // fills the draft from stored combined food id
   void loadFood(short id) {
      // The draft is cleared first, so an id not among combinedFoods leaves it empty with
      // selectedMeal unchanged.
      this.clearParts();
      int k = find(this.combinedFoods, id);
      if (k >= 0) {
         this.selectedMeal = this.combinedMeals[k];
         for (int j = 0; j < this.combinedPartIds[k].length; j++) {
            short part = this.combinedPartIds[k][j];
            short type = this.combinedPartTypes[k][j];
            // Part names are looked up as foods (kind 0), giving "" for any part not found.
            this.addPart(this.describeItem(part, type, false, (byte) 0, false), this.combinedPartAmounts[k][j], part, type);
         }
      }
   }

   void resetNewItem() {
      this.pendingName = "";
      this.editingFoodId = 0;
      this.clearParts();
   }

   private void clearParts() {
      this.partIds.removeAllElements();
      this.partTypes.removeAllElements();
      this.partAmounts.removeAllElements();
      this.partNames.removeAllElements();
   }

   // on reaching the main menu
   void resetSelection() {
      // Clears the list position, edit index, label and last search rows, then the name and draft
      // of the new item.
      this.selectedIndex = 0;
      this.editIndex = 0;
      this.selectedLabel = "";
      this.searchResults = null;
      this.resetNewItem();
   }
}
