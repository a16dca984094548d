// "Please Wait" form with a message and a running gauge, shown while a worker thread runs.
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class WaitScreen extends Form {
   private StringItem message;

   WaitScreen() {
      super("Please Wait");
      this.message = new StringItem(null, "Please wait...");
      this.append(this.message);
      // An indefinite, continuously running gauge animates by itself; the worker never updates
      // progress.
      this.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
   }

   public void setMessage(String text) {
      this.message.setText(text);
   }
}
