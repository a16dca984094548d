// Body data field table, unit tables, the profile, the latest body values and the last loaded series.
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class FieldSpecs {
   public static final String[] fieldNames = {"Weight", "Height", "Neck", "Chest", "Waist", "Hips", "Dress Size", "Thigh"};
   // 2 = every gender, 0 = gender 0 only, 1 = gender 1 only
   public static final byte[] fieldKinds = {2, 2, 2, 2, 2, 2, 1, 2};
   public static final String[] genderNames = {"Male", "Female"};

   // [0] weight target, [i + 1] latest value of field i, in base units (kg, m)
   public float[] values = new float[fieldNames.length + 1];
   public String profileName = "";
   public int birthDate;
   public byte gender;
   // unit choices, in ChoiceGroup order (UnitConverter codes)
   public byte[] weightUnits = {3, 4, 12};
   public byte[] heightUnits = {0, 1, 11};
   public byte[] otherUnits = {0, 2};
   // per field, when no unit is saved; field 6 has no unit
   public byte[] defaultUnits = {3, 0, 0, 0, 0, 0, 10, 0};
   // list row -> field index (8 = BMI), written by the list builders
   public byte[] fieldIndexes;
   public byte selectedField;
   // body data series (epoch s, base units), written by FoodManager.loadValues
   public int[] resultDays;
   public float[] resultValues;
   private double dailyCalories;

   // The conversions used here are static, so the converter is not kept.
   public FieldSpecs(UnitConverter converter) {
   }

   // Harris-Benedict resting kcal per day; gender 1 is female.
   public static double estimateBmr(byte gender, float weightKg, float heightCm, int age) {
      // An age of 0 (unknown) drops the age term, so the estimate is higher than for any real age.
      if(gender == 1) {
         return 655.1 + 9.563 * weightKg + 1.850 * heightCm - 4.676 * age;
      }
      // Example: gender 0, 70 kg, 175 cm, age 30 gives 66.5 + 962.5 + 875.525 - 202.65 = 1701.875
      // kcal.
      return 66.5 + 13.75 * weightKg + 5.003 * heightCm - 6.755 * age;
   }

   // Whole years from the birth date (epoch s) to now; 0 means unknown.
   public static int ageYears(int birthSeconds) {
      if(birthSeconds == 0) {
         return 0;
      }
      // Today's date is read before setTime reuses the calendar for the birth date.
      Calendar cal = Calendar.getInstance();
      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH);
      int day = cal.get(Calendar.DAY_OF_MONTH);
      // The long 1000L keeps the product from overflowing int, which any value above 2147483
      // seconds would.
      cal.setTime(new Date(birthSeconds * 1000L));
      int age = year - cal.get(Calendar.YEAR);
      // birthday not reached yet this year
      if(month < cal.get(Calendar.MONTH) || month == cal.get(Calendar.MONTH) && day < cal.get(Calendar.DAY_OF_MONTH)) {
         // Example: born on the 20th, today the 10th of the same month, so one year is taken off.
         age--;
      }
      return age;
   }

   // Maps a row of the last built list to its field and makes it the selected one.
   public byte indexFor(byte row) {
      // fieldIndexes is null until a list builder runs and again after reset, and row must be
      // below its length.
      this.selectedField = this.fieldIndexes[row];
      return this.selectedField;
   }

   // Recomputes the cached daily kcal; without a weight the last figure is kept.
   public void refresh() {
      // values[1] is field 0, the weight in kg; values[2] is field 1, the height in m, passed
      // through UnitConverter for estimateBmr.
      if(this.values[1] > 0f) {
         this.dailyCalories = estimateBmr(this.gender, this.values[1], UnitConverter.convert(this.values[2], (byte)0, true), ageYears(this.birthDate));
      }
   }

   // Clears profile, values and series; the cached daily kcal stays for calorie burning.
   public void reset() {
      this.profileName = "";
      this.birthDate = 0;
      this.gender = 0;
      // All zero, so refresh keeps the previous daily kcal until a weight is loaded again.
      this.values = new float[fieldNames.length + 1];
      this.resultDays = null;
      this.resultValues = null;
      this.fieldIndexes = null;
      this.selectedField = 0;
   }

   // BMR kcal per day (no activity factor), from the current values when they are loaded.
   public double getDailyCalories() {
      this.refresh();
      return this.dailyCalories;
   }
}
