package unnamed;

/**
 * First-launch worker, started by startWorker once the profile, weight and height are stored.
 * It refills the model from the record stores, which a reset may have emptied since start-up,
 * and always ends on the "Information Saved" screen, because the wait screen has no Cancel.
 */
public class DataLoader implements Runnable {
   private ActivityScreens screens;
   private FoodManager foodManager;

   public DataLoader(ActivityScreens screens, FoodManager foodManager, DiaryData data, WaitScreen wait) {
      this.screens = screens;
      this.foodManager = foodManager;
   }

   public void run() {
      try {
         // user items and combined foods, then My Foods
         this.foodManager.commitCombined("", (byte) 0, null, null, null, 0, false, true, false, false);
         this.foodManager.loadMyFoods((byte) 0);
      } catch (Throwable t) {
         // the profile is stored already; the main menu is shown regardless
      } finally {
         this.screens.showSaved();
      }
   }
}
