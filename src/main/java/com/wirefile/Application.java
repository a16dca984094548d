// The MIDlet: builds ActivityScreens once and hands it the lifecycle calls.
package com.wirefile;

import javax.microedition.midlet.MIDlet;

import unnamed.ActivityScreens;

public class Application extends MIDlet {
   // kept so that DataStore can read application properties
   private static Application instance;
   private ActivityScreens screens;

   /**
    * instance is set here, so getProperty returns null until the constructor has run.
    */
   public Application() {
      instance = this;
   }

   protected void startApp() {
      // Built only once, because startApp runs again after every pause and a second build would
      // lose the screens' state.
      if(this.screens == null) {
         this.screens = new ActivityScreens(this);
      }
      this.screens.onAppStarted();
   }

   protected void pauseApp() {
      if(this.screens != null) {
         this.screens.onAppPaused();
      }
   }

   // exitApp calls notifyDestroyed itself, so nothing is destroyed here
   protected void destroyApp(boolean unconditional) {
      ActivityScreens.onAppDestroyed();
   }

   public static String getProperty(String key) {
      return instance == null ? null : instance.getAppProperty(key);
   }
}
