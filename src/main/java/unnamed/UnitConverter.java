// Unit codes and conversions between stored base values (kg, m, km) and display units.
package unnamed;

public final class UnitConverter {
   // base units per display unit, by code: 0 cm, 1 m, 2 in, 3 kg, 4 lbs, 5 km, 6 miles
   private static final float[] FACTORS = {0.01f, 1f, 0.0254f, 1f, 0.45359237f, 1f, 1.609344f};
   // 7-9 reserved, 10 no unit, 11 feet and inches, 12 stones and pounds
   public String[] unitSymbols = {"cm", "m", "in", "kg", "lbs", "km", "miles", "", "", "", "", "ft/in", "st/lbs"};

   /**
    * true converts a base value to the display unit, false the other way. Codes without a factor
    * (10, 11, 12) return v unchanged; two-part units go through split.
    */
   public static float convert(float v, byte unit, boolean toDisplay) {
      if(unit < 0 || unit >= FACTORS.length) {
         return v;
      }
      // E.g. 10 lbs entered: 10 * 0.45359237 = 4.536 kg stored; toDisplay divides back.
      return toDisplay ? v / FACTORS[unit] : v * FACTORS[unit];
   }

   // Two form fields to a base value; sub is only read for units 11 and 12.
   public float convert(float main, float sub, byte unit) {
      if(unit == 11) {
         // Feet and inches to inches, then metres: 5 ft 10 in = 70 in = 1.778 m.
         return (main * 12f + sub) * FACTORS[2];
      }
      if(unit == 12) {
         // Stones and pounds to pounds, then kg: 11 st 0 lbs = 154 lbs = 69.85 kg.
         return (main * 14f + sub) * FACTORS[4];
      }
      return convert(main, unit, false);
   }

   /**
    * A base value as two display parts: {ft, in} for 11, {st, lb} for 12, else {value, 0}. A
    * second part that rounds (3 places) to a whole first part is carried over.
    */
   public float[] split(float base, byte unit) {
      float[] parts = new float[2];
      if(unit == 11 || unit == 12) {
         float per = unit == 11 ? 12f : 14f;
         float total = base / FACTORS[unit == 11 ? 2 : 4];
         parts[0] = (float)Math.floor(total / per);
         parts[1] = total - parts[0] * per;
         // E.g. total 23.9996 in gives 1 ft 11.9996 in, which rounds to 12.000, so it becomes 2 ft
         // 0 in.
         if((long)(parts[1] * 1000f + 0.5f) >= (long)(per * 1000f)) {
            parts[0]++;
            parts[1] = 0f;
         }
      } else {
         // parts[1] stays 0 for single-part units.
         parts[0] = convert(base, unit, true);
      }
      return parts;
   }
}
