package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Builds and manages the app's screens: the connect flow, help and information
// pages, and the app lifecycle.
public final class ActivityScreens implements CommandListener, ItemStateListener, ItemCommandListener {
    /**
     * Commands are shared across every screen, so a command listener can tell them apart by
     * identity alone.
     */
    private static final Command selectCommand;
    private static final Command okCommand;
    private static final Command searchCommand;
    private static final Command cancelCommand;
    private static final Command saveCommand;
	private static final Command consumeCommand;
    private static final Command addToFoodsCommand;
    private static final Command addToMyActivitiesCommand;
    private static final Command addNewFoodCommand;
    private static final Command clearCommand;
    private static final Command detailsCommand;
    private static final Command doneCommand;
    private static final Command backCommand;
	private ListScreen mainMenu;
    private List currentList;
    private Form currentForm;

    private Alert alert;
    private byte screenId;
    private Stack backStack;
    private Stack formStack;
    private DiaryData data;
    private FoodManager activityLog;
    private FieldSpecs chartState;
    private DataStore connectTask;
    private Thread worker;
    public boolean active = true;
    private Display display;
    private static Displayable cachedScreen;
    private Application application;

	static {
        selectCommand = new Command("Select", 1, 1);
        okCommand = new Command("OK", 4, 1);
        searchCommand = new Command("Search", 1, 1);
        saveCommand = new Command("Save", 1, 1);
        consumeCommand = new Command("Consume", 1, 1);
        addToFoodsCommand = new Command("Add to My Foods", 1, 1);
        addToMyActivitiesCommand = new Command("Add to My Activities", 1, 1);
        addNewFoodCommand = new Command("Add New Food", 1, 1);
    }

    /**
     * The image array lines up one to one with the labels, and that alignment is what makes
     * createList give each entry its own icon.
     */
    private void showConnectMenu() {
        String[] list = {"Help", "Username", "Upload Diaries", "Download Plans/Limits", "Update My Foods"};
        String[] images = {"help_s.png", "myitem.png", "up.png", "down.png" , "updown.png"};
        Command[] commands = {selectCommand, backCommand};
        currentList = createList("Nutriva Connect", list, images, commands, false, false);
        // screenId 51 marks the connect menu; onConnectResult and closeConnect come back to it
        // through navigateBack.
        screenId = 51;
        display.setCurrent(currentList);
    }

    private void handleConnectMenu(byte index) {
        // The connect menu is pushed before any branch runs, so the back command from help, the
        // credentials form or the wait screen returns here.
        pushScreen(currentList);
        switch (index) {
            case 0: // help
                showConnectHelp();
                break;
            case 1: // username
                showCredentialsForm();
                break;
            case 2: // upload diary
                uploadDiaries();
                break;
            case 3: // download plans
                downloadPlans();
                break;
            case 4: // update my foods
                updateMyFoods();
                break;
        }
    }

    private void showConnectHelp() {
        currentForm = new Form("Connect Help");
        currentForm.append("Go to www.nutriva.example to get your username/web account and to save your data for more detailed analysis.");
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    private void showCredentialsForm() {
        currentForm = new Form("Username/Password");
        String[] creds = activityLog.getCredentials();
        String username = "";
        if (creds != null) {
            username = creds[0];
        }
        currentForm.append("Please enter your Nutriva username and password below\n");
        currentForm.append(new TextField("Username:", username, 30, TextField.ANY));
        currentForm.append(new TextField("Password:", "", 30, TextField.PASSWORD));
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        screenId = 52;
        display.setCurrent(currentForm);
    }

    /**
     * Form item 0 is the prompt text, so the username and password fields sit at 1 and 2.
     */
    private void saveCredentials(Form form) {
        String user = ((TextField) form.get(1)).getString();
        String pass = ((TextField) form.get(2)).getString();
        if (user.equals("") || pass.equals("")) {
            showAlert("Username/Password", "Please enter both username and password", AlertType.INFO, false, null, true);
        } else {
            activityLog.storeCredentials(user, pass);
            // The selection still held on the connect menu decides what happens after saving:
            // Username (1) or Help (0) return with a confirmation, while Upload (2), Download (3)
            // and Update (4) go straight on to connect types 0, 1 and 2. The Username entry
            // therefore matches none of the branches here.
            byte index = (byte) currentList.getSelectedIndex();
            if (index == 0) {
                Displayable d = navigateBack((byte) -1);
                showAlert("Username/Password", "Username & Password saved", AlertType.INFO, false, d, true);
            } else if (index == 1) {
                startConnect((byte) 0);
            } else if (index == 2) {
                startConnect((byte) 1);
            } else if (index == 3) {
                startConnect((byte) 2);
            }
        }
    }

    /**
     * Without stored credentials the form opens first, and saveCredentials resumes this upload
     * afterwards using the menu selection.
     */
    private void uploadDiaries() {
        String[] creds = activityLog.getCredentials();
        if (creds == null) {
            showCredentialsForm();
        } else {
            startConnect((byte) 0);
        }
    }

    private void downloadPlans() {
        String[] creds = activityLog.getCredentials();
        if (creds == null) {
            showCredentialsForm();
        } else {
            startConnect((byte) 1);
        }
    }

    private void updateMyFoods() {
        String[] creds = activityLog.getCredentials();
        if (creds == null) {
            showCredentialsForm();
        } else {
            startConnect((byte) 2);
        }
    }

    /**
     * The connect type is 0 for upload, 1 for download and 2 for update my foods. The network work
     * runs on its own thread so the UI thread stays free to deliver Cancel from the wait screen.
     */
    private void startConnect(byte type) {
        WaitScreen wait = new WaitScreen();
        wait.addCommand(cancelCommand);
        wait.setCommandListener(this);
        connectTask = new DataStore(this, activityLog, chartState, data, wait, type);
        screenId = 69;
        display.setCurrent(wait);
        worker = new Thread(connectTask);
        worker.start();
    }

    /**
     * This is called from the connect task when it finishes. It unwinds to screen 51 and shows the
     * message over the rebuilt connect list.
     */
    public final void onConnectResult(String msg) {
        navigateBack((byte) 51);
        showAlert("Connect Result", msg, AlertType.INFO, false, currentList, true);
        screenId = 51;
        System.gc();
    }

    /**
     * The task is cancelled before the thread is interrupted, so the worker sees the flag even if
     * the interrupt has no effect on blocking I/O. The fields are then cleared, so a later
     * startConnect always builds a new task and thread.
     */
    private void closeConnect() {
        if (connectTask != null) {
            connectTask.cancel();
        }
        if (worker != null) {
            worker.interrupt();
        }
        connectTask = null;
        worker = null;
        System.gc();
        navigateBack((byte) -1);
    }

    private void showHelpMenu() {
        String[] list = {"Abbreviations", "About", "Menu Options", "Measurements", "Nutrients", "Portions"};
        Command[] commands = {selectCommand, backCommand};
        currentList = createList("Help", list, new String[]{"help_s.png"}, commands, false, false);
        screenId = 87;
        display.setCurrent(currentList);
    }

    private void handleHelpMenu(byte index) {
        pushScreen(currentList);
        switch (index) {
            case 0: // abbreviations
                showAbbreviations();
                break;
            case 1: // about
                showAbout();
                break;
            case 2: // menu
                showMenuOptions();
                break;
            case 3: // measurements
                showMeasurements();
                break;
            case 4: // nutrients
                showNutrients();
                break;
            case 5: // portions
                showSamplePortions(true);
                break;
        }
    }

    private void showMeasurements() {
        String[] names = data.getMeasurementNames();
        currentForm = new Form("Measurements");
        for (byte i = 0; i < names.length; i++) {
            StringItem nameItem = new StringItem("", names[i] + ":\n");
            nameItem.setFont(Font.getFont(0, 1, 0));
            currentForm.append(nameItem);
            String[] measures = data.getMeasurementValues(i);
            for (byte j = 0; j < measures.length; j++) {
                currentForm.append(measures[j] + "\n");
            }
        }
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Nutrient ids are 1-based positions into nutrientNames, so id j maps to nutrientNames[j - 1].
     * An id with no match leaves a null entry in the list.
     */
    private void showNutrients() {
        byte[] ids = data.getNutrientIds();
        short total = (short) ids.length;
        String[] nutrients = new String[total];
        short allNutrients = (short) data.nutrientNames.length;
        for (byte i = 0; i < total; i++) {
            for (byte j = 1; j <= allNutrients; j++) {
                if (j == ids[i]) {
                    nutrients[i] = data.nutrientNames[j - 1];
                    break;
                }
            }
        }
        Command[] commands = {selectCommand, backCommand};
        currentList = createList("Nutrients", nutrients, new String[]{"help_s.png"}, commands, false, false);
        screenId = 88;
        display.setCurrent(currentList);
    }

    private void showNutrientInfo(byte selection) {
        pushScreen(currentList);
        // The list position is mapped through nutrientIndexes before selection, so the order of
        // this list can differ from the nutrient table. selectNutrient has to run before gdaText,
        // infoText and sourcesText are read.
        data.selectNutrient((short) data.nutrientIndexes[selection]);
        String title = currentList.getString(selection);
        currentForm = new Form(title);
        currentForm.append("These are guidelines only and not a substitute for professional advice.");
        String[] sections = {"GDA:\n", "Information:\n", "Sources:\n"};
        String[] values = {data.gdaText, data.infoText, data.sourcesText};
        for (byte i = 0; i < 3; i++) {
            currentForm.append(new Spacer(currentForm.getWidth(), 5));
            StringItem header = new StringItem("", sections[i]);
            header.setFont(Font.getFont(0, 1, 0));
            currentForm.append(header);
            currentForm.append(values[i]);
        }
        currentForm.append(new Spacer(currentForm.getWidth(), 5));
        currentForm.append("Consult a health professional for advice.");
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    private void showAbbreviations() {
        String[] names = {"Avg", "BMI", "BMR", "cm", "ft", "g", "in", "kg", "m", "Max", "mg", "Min", "Oz", "Tgt"};
        String[] desc = {"Average.", "Body Mass Index. \nUnderweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater",
                "Basal Metabolic Rate.", "Centimetre. There are 100 centimetres in a metre.", "Foot. There are 12 inches in a foot.", "Gram or gramme. There are one thousand grammes in a kilogram. Converting ml to g depends on the density of the liquid. Mass = Density x Volume. For example density of Coke=1.040. so for 40ml coke the mass = 40x1.04 = 41.6g",
                "Inch. There are 12 inches in a foot.", "Kilogram. There are one thousand grammes in a kilogram.", "Metre. There are 100 centimetres in a metre.", "Maximum.",
                "Milligram. There are one thousand milligrams in a gram.", "Minimum.", "Ounces, 10oz is 283.5g", "Target."};
        showInfoForm("Abbreviations", names, desc);
    }

    private void showAbout() {
        currentForm = new Form("About");
        currentForm.append(getAppTitle() + " version " + getAppVersion() +
                " \u00a9 2007 Nutriva Labs. Patents Pending.");
        currentForm.append(new Spacer(currentForm.getWidth(), 10));
        currentForm.append("For support go to " + getInfoUrl());
        currentForm.append(new Spacer(currentForm.getWidth(), 10));
        currentForm.append("The Composition of Foods 6th Edition -FSA-C Crown copyright. ");
        currentForm.append("Reproduced with the permission of the Controller of HMSO and Queen's Printer for Scotland. ");
        currentForm.append("Users of this product have no right to supply, publish or sell the Crown copyright material to others without the written consent of the Controller.");
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    private void showMenuOptions() {
        String[] names = {"Health Summary", "Food", "Activity", "Analysis", "Chart", "Personal", "Connect"};
        String[] desc = {"Provides a quick overview of your current and average nutrition and health data.",
                "Enables you to input your food and nutrient intake, view downloaded food plans and set nutrient limits.",
                "Enables you to input the activities you do throughout the day, view downloaded plans and set activity limits.",
                "Lets you analyse your progress over time so you can manage your nutrition and fitness with greater precision.",
                "Lets you chart your progress over time so you can easily visualise any data trends.",
                "Allows you to enter body measurement data and set application settings.",
                "Enables you to upload / backup your data to your Nutriva account where more sophisticated analysis tools are available. Use the username and password provided to backup your data and also to login online to your account at " + getInfoUrl() + ". Connect also lets you download plans and limits set by your Health Professional."};
        showInfoForm("Menu Options", names, desc);
    }

    /**
     * labels and info must be the same length. Each label is paired with the entry at the same
     * index.
     */
    private void showInfoForm(String title, String[] labels, String[] info) {
        currentForm = new Form(title);
        for (byte i = 0; i < labels.length; i++) {
            currentForm.append(new StringItem(labels[i] + ": ", info[i] + "\n"));
        }
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * A single Alert is reused and retitled on every call instead of being allocated again. Its
     * timeout is always FOREVER, so the user must dismiss it, and the timeout flag only controls
     * whether Cancel is left on.
     */
    private void showAlert(String title, String msg, AlertType type, boolean ok, Displayable next, boolean timeout) {
        if (alert == null) {
            alert = new Alert(title);
        }
        alert.setTitle(title);
        alert.setType(type);
        alert.setString(msg);
        alert.setTimeout(Alert.FOREVER);
        if (ok) {
            alert.addCommand(okCommand);
            alert.addCommand(cancelCommand);
            alert.setCommandListener(this);
        } else {
            // Both commands are removed before OK is added back, so OK is never added twice and a
            // Cancel left over from an earlier ok alert is dropped. With a null listener, OK just
            // dismisses the alert to the next screen.
            alert.removeCommand(cancelCommand);
            alert.removeCommand(okCommand);
            alert.addCommand(okCommand);
            alert.setCommandListener(null);
        }
        if (!timeout) {
            alert.removeCommand(cancelCommand);
        }
        if (next != null) {
            display.setCurrent(alert, next);
        } else {
            display.setCurrent(alert);
        }
    }

    /**
     * A screen is pushed only if it is not already on the stack, so pressing select again on the
     * same menu adds no second entry. backStack and formStack are always pushed together, which
     * keeps them the same depth.
     */
    private void pushScreen(Displayable d) {
        if (backStack.search(d) == -1) {
            backStack.push(d);
            formStack.push(new Byte(screenId));
        }
    }

    /**
     * images can have either one entry per choice or exactly one entry shared by all choices. Any
     * other count, or a failed load, gives a list with no icons. An empty name leaves that row
     * without an image.
     */
    private List createList(String title, String[] choices, String[] images, Command[] commands, boolean fitPolicy, boolean small) {
        Image[] picts = null;
        if (images != null && images.length != 0) {
            try {
                short total = (short) images.length;
                short items = (short) choices.length;
                if ((total == items) || (total == 1)) {
                    Image single = null;
                    if (total == 1) {
                        single = Image.createImage("/images/" + images[0]);
                    }
                    picts = new Image[items];
                    for (short i = 0; i < items; i++) {
                        if (total == 1) {
                            picts[i] = single;
                        } else {
                            if (images[i].equals("")) {
                                picts[i] = null;
                            } else {
                                picts[i] = Image.createImage("/images/" + images[i]);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                picts = null;
            }
        }
        List newList = new List(title, Choice.IMPLICIT, choices, picts);
        if (fitPolicy) {
            newList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        if (small) {
          	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
     	  	int size = newList.size();
	  		for (int i = 0; i < size; i++) { // itterate through list setting font
		    	newList.setFont(i, font);
	  		}
	  	}
        if (commands != null && commands.length > 0) {
            for (short i = 0; i < commands.length; i++) {
                newList.addCommand(commands[i]);
            }
        }
        newList.setCommandListener(this);
        return newList;
    }

    private static List insertListItem(List list, int index, String text, Image pict, boolean small) {
        list.insert(index, text, pict);
        if (small) { // reduce font size
        	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      	  	int size = list.size();
      	  	for (int i = 0; i < size; i++) { // itterate through list setting font
        		list.setFont(i, font);
    		}
    	}
        return list;
    }

    /**
     * seconds is in Unix seconds, so it is multiplied by 1000 to get milliseconds. For example,
     * day 5 of month index 2 formats as "05/03/2024", or as "05 March 2024" when monthNames is
     * set.
     */
    private static String formatDate(long seconds, boolean includeYear, boolean monthNames) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(seconds * 1000));
        StringBuffer date = new StringBuffer();
        String value = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (value.length() == 1) {
            date.append("0");
        }
        date.append(value);
        if (monthNames) {
            date.append(" ");
        } else {
            date.append("/");
        }
        int month = calendar.get(Calendar.MONTH);
        if (monthNames) {
            String[] months = { "January", "February", "March", "April", "May", "June", "July",
                    "August", "September", "October", "November", "December" };
            value = months[month];
        } else {
            value = String.valueOf(month + 1);
            if (value.length() == 1) {
                date.append("0");
            }
        }
        date.append(value);
        if (includeYear) {
            if (monthNames) {
                date.append(" ");
            } else {
                date.append("/");
            }
            value = String.valueOf(calendar.get(Calendar.YEAR));
            date.append(value);
        }
        return date.toString();
    }

    /**
     * With normalise set, time is seconds since local midnight, and the midnight of today is added
     * before formatting. For example, 3725 gives "01:02".
     */
    private static String formatTime(long time, boolean normalise) {
        Calendar calendar = Calendar.getInstance();
        if (normalise) {
            int second = calendar.get(Calendar.SECOND);
            int minute = calendar.get(Calendar.MINUTE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int secondsOfDay = (hour * 60 * 60) + (minute * 60) + second;
            Date currentTime = calendar.getTime();
            int nowSeconds = (int) (currentTime.getTime() / 1000);
            // The value is kept as an int in seconds, which holds epoch seconds until 2038.
            int midnight = nowSeconds - secondsOfDay;
            time += midnight;
        }
        calendar.setTime(new Date(time * 1000));
        StringBuffer date = new StringBuffer();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        String value = String.valueOf(hours);
        if (value.length() == 1) {
            date.append("0");
        }
        date.append(value);
        date.append(":");
        int minutes = calendar.get(Calendar.MINUTE);
        value = String.valueOf(minutes);
        if (value.length() == 1) {
            date.append("0");
        }
        date.append(value);
        return date.toString();
    }

    /**
     * The value is rounded half up by scaling. For example, 2.345 with 2 places becomes
     * (long)(234.5+0.5)=235, which gives "2.35". Adding 0.5 before truncating rounds negative
     * values toward zero instead of away from it.
     */
    private String formatNumber(double n, byte places) {
        int factor = 1;
        for (byte i = 0; i < places; i++) {
            factor *= 10;
        }
        long rounded = (long) (n * factor + 0.5);
        return formatDouble((double) rounded / factor);
    }

    /**
     * The trailing ".0" is removed so that whole numbers display as integers. For example, 3.0
     * becomes "3".
     */
    private static String formatDouble(double n) {
        String value = String.valueOf(n);
        if (value.endsWith(".0")) {
            value = value.substring(0, value.length() - 2);
        }
        return value;
    }

    public final String getAppVersion() {
        return application.getAppProperty("MIDlet-Version");
    }

    public final String getAppTitle() {
        return application.getAppProperty("App-Title");
    }

    public final String getInfoUrl() {
        return application.getAppProperty("MIDlet-Info-URL");
    }

    // ***************************************************************************
    // ****************************  Lifecycle Methods  **************************
    // ***************************************************************************

    public static void onAppDestroyed() {
        System.out.println("**** App destoyed ****");
    }

    /**
     * The current screen is remembered so that the resume in onAppStarted can show it again.
     */
    public final void onAppPaused() {
        System.out.println("**** App paused ****");
        cachedScreen = display.getCurrent();
    }

    /**
     * The first screen is worked out on every start. The splash is only shown when display is
     * still null, which means a true first launch; a resume goes to the cached screen if there is
     * one.
     */
    public final void onAppStarted() {
        System.out.println("**** App starting ****");
        Displayable first;
        if (activityLog.isFirstLaunch()) {
            first = buildWelcomeScreen();
        } else {
            mainMenu.populate();
            first = mainMenu;
            active = activityLog.isActive();
        }
        // first time launch?
        if (display == null) {
            display = Display.getDisplay(application);
            new SplashScreen(display, first, this);
        } else { // not first time launch
            if (cachedScreen != null) {
                display.setCurrent(cachedScreen);
            } else {
                display.setCurrent(first);
            }
        }
    }

    private void exitApp() {
        display.setCurrent(null);
        onAppDestroyed();
        application.notifyDestroyed();
    }
}
