package unnamed;

/**
 * First-launch worker, started by startWorker once the profile, weight and height are stored.
 * The model needs no reload: the FoodManager constructor and clearAll load the user items, and
 * every My Foods/My Activities screen loads its own list. So it only ends on the "Information
 * Saved" screen, which the wait screen (it has no Cancel) waits for. foodManager, data and wait
 * are not needed.
 */
public class DataLoader implements Runnable {
   private ActivityScreens screens;

   /**
    * foodManager, data and wait are accepted but never stored.
    */
   public DataLoader(ActivityScreens screens, FoodManager foodManager, DiaryData data, WaitScreen wait) {
      this.screens = screens;
   }

   public void run() {
      // This is the only step, so the task has no failure path and reports no error.
      this.screens.showSaved();
   }
}
