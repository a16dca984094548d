package unnamed;

import com.wirefile.Application;
import java.util.Date;
import java.util.Stack;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ActivityScreens implements CommandListener, ItemStateListener, ItemCommandListener {

    private Display display;
    private Application application;

    // === Commands (UI navigation) ===
    private static final Command CMD_SELECT = new Command("Select", Command.SCREEN, 1);
    private static final Command CMD_SEARCH = new Command("Search", Command.SCREEN, 1);
    private static final Command CMD_SAVE = new Command("Save", Command.SCREEN, 1);
    private static final Command CMD_CONSUME = new Command("Consume", Command.SCREEN, 1);
    private static final Command CMD_SAVE_EDIT = new Command("Save", Command.SCREEN, 1);
    private static final Command CMD_ADD_NEW_FOOD = new Command("Add New Food", Command.SCREEN, 1);
    private static final Command CMD_ADD_NEW_ACTIVITY = new Command("Add New Activity", Command.SCREEN, 1);
    private static final Command CMD_EDIT = new Command("Edit", Command.ITEM, 1);
    private static final Command CMD_CONTINUE = new Command("Continue", Command.SCREEN, 1);
    private static final Command CMD_ADD_FOOD;
    private static final Command CMD_DELETE;
    private static final Command CMD_CANCEL;
    private static final Command CMD_DELETE_MINI;
    private static final Command CMD_DETAILS;
    private static final Command CMD_BACK;

    // === Screen and UI state ===
    private List currentList;
    private Form currentForm;
    private byte screenId; // ID of current screen
    private Stack formStack;
    private DiaryData data; // current data model
    private FoodManager activityLog;
    private FieldSpecs chartState;
    private UnitConverter unitConverter;

    // === Form/screen field indices replacing magic numbers ===
    private static final int FORM_FIELD_NAME = 0;   // typical first field: name / meal selection
    private static final int FORM_FIELD_AMOUNT = 1; // typical second field: amount / consume qty
    private static final int FORM_FIELD_SECOND = 2; // alternate/sub field (dropdown or secondary input)

    /**
     * Adds the selected item to the chosen meal group of My Foods and confirms with an alert.
     */
    private void addToMealGroup(final Form form, final boolean myFoods) {
        // Index 1 holds the meal-group ChoiceGroup in the chooser form.
        final byte selectedGroupIndex = (byte) ((ChoiceGroup) form.get(FORM_FIELD_AMOUNT)).getSelectedIndex();
        final short foodId = this.data.itemIds[this.data.selectedIndex];
        final short portionSize = this.data.getPortion(this.data.selectedIndex);

        // A 100% portion is always logged as a saved item, not a diary entry.
        this.activityLog.addEntry(foodId, portionSize, selectedGroupIndex, 100.0f, (byte) 0, false, true);

        final String message = new StringBuffer()
            .append(this.data.itemNames[this.data.selectedIndex])
            .append(" has been added to the ")
            .append(DiaryData.groupNames[selectedGroupIndex])
            .append(" group in My Foods.")
            .toString();

        Displayable next = null;

        // With myFoods the return goes to screen 56, the My Foods list; otherwise to the previous
        // stacked screen.
        if (myFoods) {
            next = navigateBack((byte) 56);
        } else {
            next = navigateBack((byte) -1);
        }

        showAlert("Added", message, AlertType.INFO, false, next, true);
    }

    /**
     * Deletes or hides a food or activity, refusing to delete items already used in a diary.
     */
    private void deleteFoodEntry(byte intent, final byte mealGroup) {
        // For meal group 1 the list has one leading row that is not an item, so index 0 is ignored
        // and the index is shifted down by one; group 0 has no such row.
        if (intent > 0 || mealGroup == 0) {
            if (mealGroup == 1) {
                --intent;
            }
            boolean inDiary = false;
            // Only negative ids are removed outright, and only if no diary entry uses them;
            // non-negative ids go to addEntry with the hide flag set.
            if (this.data.itemIds[intent] < 0) {
                boolean isCombined = false;
                // An itemFlags value of -2 marks a combined food, which removeItem handles
                // differently.
                if (this.data.itemFlags[intent] == -2) {
                    isCombined = true;
                }
                if (!this.activityLog.isLogged(this.data.itemIds[intent], mealGroup)) {
                    this.activityLog.removeItem(this.data.itemIds[intent], mealGroup, isCombined);
                } else {
                    inDiary = true;
                }
                
            } else {
                this.activityLog.addEntry(this.data.itemIds[intent], (short) 0, (byte) 0, 0.0f, mealGroup, true, true);
            }
            Displayable next = null;
            if (mealGroup == 0) {
                next = navigateBack((byte) 56);
            }
            else if (mealGroup == 1) {
                next = navigateBack((byte) 57);
            }
            if (inDiary) {
                StringBuffer sb;
                (sb = new StringBuffer()).append(this.data.itemNames[intent]);
                sb.append(" has been saved in a Diary and cannot be deleted.");
                this.showAlert("Warning", sb.toString(), AlertType.WARNING, false, next, true);
            }
            
        }
    }

    private void editEntry(final byte kind, final byte index, final boolean SelectionOnly) {
        byte itemIndex;
        // Index 0 is a valid item only for kind 0 in full-list mode; otherwise row 0 is a header
        // and is skipped.
        if(index > 0 || (kind == 0 && !SelectionOnly)) { itemIndex = index; } else { return; }
        
        if(kind == 1 || SelectionOnly) { itemIndex--; }
        // In selection mode the visible row is mapped through sortOrder to the real item index.
        if(SelectionOnly) { itemIndex = (byte) this.data.sortOrder[itemIndex]; }

        // Positive ids are built-in items: a food only gets a meal-group chooser, while an
        // activity cannot be edited.
        if(this.data.itemIds[itemIndex] > 0) {
            if(kind == 0) { this.showMealGroupChooser(itemIndex, true); }
            if(kind == 1) {
                this.showAlert("Warning", "Only user created activities can be edited", AlertType.INFO, false, null, true);
                return;
            }
        }
        else {
            if(this.activityLog.isLogged(this.data.itemIds[itemIndex], kind)) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("\"");
                buffer.append(this.data.itemNames[itemIndex]);
                buffer.append("\" has been saved in a Diary and cannot be edited.");
                this.showAlert("Warning", buffer.toString(), AlertType.WARNING, false, null, true);
            }
            else {
                this.pushScreen(this.currentList);
                if(kind == 0) {
                    // Only foods flagged -2, which are combined foods, open the edit form; others
                    // get no form, though the list is already pushed.
                    if(this.data.itemFlags[itemIndex] == -2) {
                        this.showFoodForm(true, itemIndex, false);
                    }
                }
                else if(kind == 1) {
                    this.showNameForm("Edit Activity", "My Activities", (byte) 77, true, itemIndex, kind);
                }
            }
        }
    }

    private void showNameForm(final String title, final String string2, final byte screenId, final boolean editMode, final byte editIndex, final byte formType) {
        String s = "";
        if (editMode) {
            s = this.data.itemNames[editIndex];
            // editingId is read later by saveNamedEntry when the Save command is the edit variant.
            this.data.editingId = this.data.itemIds[editIndex];
        }
        
        byte maxSize = 0;
        if (this.data.itemIds != null) {
            maxSize = (byte) this.data.itemIds.length;
        }
        
        // The list is capped at 60 items. Its length is cast to byte, so a list longer than 127
        // would wrap to a negative value and slip past this check.
        if (maxSize != 0 && maxSize >= 60) {
            this.showAlert("Warning", new StringBuffer().append("Only up to ").append(60).append(" items can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        }
        this.currentForm = new Form(title);
        String s2 = "";
        if (formType == 0) { s2 = "food"; }
        else if (formType == 1) { s2 = "activity"; }
        this.currentForm.append(new StringBuffer().append("Enter a ").append(s2).append(" name and click save. The saved ").append(s2).append(" can be accessed from the \"").append(string2).append("\" screen.\n\n").toString());
        final TextField textField = new TextField("Name: ", s, 30, TextField.INITIAL_CAPS_SENTENCE);
        this.currentForm.append(textField);
        this.screenId = screenId;
        this.currentForm.addCommand(ActivityScreens.CMD_BACK);
        if (editMode) {
            this.currentForm.addCommand(ActivityScreens.CMD_SAVE_EDIT);
        }
        else {
            this.currentForm.addCommand(ActivityScreens.CMD_SAVE);
        }
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    private void saveNamedEntry(final Form form, final byte kind, final boolean save) {
        // Index 1 is the TextField, because showNameForm appends the instruction text first at
        // index 0.
        final String trim = ((TextField) form.get(1)).getString();
        if (trim.equals("")) {
            this.showAlert("Error", "Enter a name", AlertType.ERROR, false, null, true);
            return;
        }
        short editingId = 0;
        String title = "Saved";
        String string = new StringBuffer().append("\"").append(trim).append("\" saved.").toString();
        if (save) {
            title = "Edited";
            string = new StringBuffer().append("\"").append(trim).append("\" edited.").toString();
            editingId = this.data.editingId;
        }
        this.activityLog.saveItem(trim, editingId, kind, save, false, false);
        final Displayable navigateBack = this.navigateBack((byte) -1);
        this.showAlert(title, string, AlertType.INFO, false, navigateBack, true);
    }

    private Displayable showFoodForm(final boolean isEditing, final byte n, final boolean b) {
        // This call with an empty name and null lists runs before the size check; its effect comes
        // from commitCombined itself, so the check below reads combinedFoods only after it.
        activityLog.commitCombined("", (byte)0, null, null, null, 0, false, true, false, false);
        byte length = 0;
        if (this.data.combinedFoods != null) {
            length = (byte)this.data.combinedFoods.length;
        }
        // Combined foods are capped at 50; at or above the cap only a warning is shown, but the
        // method still returns currentForm, which may be the previous screen's form.
        if (length >= 50) {
            this.showAlert("Warning", new StringBuffer().append("Only up to ").append(50).append(" combined items can be saved, please delete a combined item from My Foods to proceed").toString(), AlertType.WARNING, false, null, true);
        } else {
            Object o = null;
            // 4 is the default meal selection for a new food; it must be a valid index into
            // DiaryData.groupNames.
            byte selectedMealGroup = 4;
            String title;
            if (isEditing) {
                title = "Edit food";
                // When b is true the name, meal group and parts already in data are kept, so
                // returning from adding parts does not reload the stored food.
                if (!b) {
                    o = this.data.itemNames[n];
                    this.data.editingFoodId = this.data.itemIds[n];
                    this.data.loadFood(this.data.itemIds[n]);
                    this.data.pendingName = (String)o;
                    selectedMealGroup = this.data.mealGroup;
                }
            }
            else {
                title = "Create New Food";
            }
            this.currentForm = new Form(title);
            final TextField textField = new TextField("Name: ", this.data.pendingName, 30, TextField.INITIAL_CAPS_SENTENCE);
            this.currentForm.append(textField);
            final ChoiceGroup group;
            (group = new ChoiceGroup("Meal:", 1, DiaryData.groupNames, null)).setSelectedIndex(selectedMealGroup, true);
            this.currentForm.append(group);
            final Item item;
            (item = new StringItem("", "Add Food Parts...\n", Item.BUTTON)).setDefaultCommand(ActivityScreens.CMD_ADD_FOOD);
            item.setItemCommandListener(this);
            this.currentForm.append(item);
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
            this.currentForm.append(new StringItem("", "Food Parts:", Item.PLAIN));
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 2));
            if (this.data.partNames == null || this.data.partNames.size() == 0) {
                this.currentForm.append("No foods have been added.");
            }
            else {
                Object o2 = null;
                Object o3 = null;
                for (int size = this.data.partNames.size(), i = 0; i < size; ++i) {
                    // Each row reads "(amount g) name", for example "(150g) Rice"; its label is
                    // the one-based position "i+1:", which parseItemIndex turns back into i.
                    o3 = new StringBuffer().append("(").append(this.formatNumber((double)((Float)this.data.partAmounts.elementAt(i)).floatValue(), (byte)3)).append("g) ").toString();
                    o2 = new StringBuffer().append((String)o3).append((String)this.data.partNames.elementAt(i)).toString();
                    final Item item2;
                    (item2 = new StringItem(new StringBuffer().append(i + 1).append(":").toString(), (String)o2, Item.BUTTON)).setDefaultCommand(ActivityScreens.CMD_DETAILS);
                    item2.addCommand(ActivityScreens.CMD_DELETE);
                    item2.setItemCommandListener(this);
                    this.currentForm.append(item2);
                    this.currentForm.append(new Spacer(this.currentForm.getWidth(), 1));
                }
            }
            this.screenId = 41;
            this.currentForm.addCommand(ActivityScreens.CMD_BACK);
            if (isEditing) {
                this.currentForm.addCommand(ActivityScreens.CMD_SAVE_EDIT);
            }
            else {
                this.currentForm.addCommand(ActivityScreens.CMD_SAVE);
            }
            this.currentForm.setCommandListener(this);
            this.currentForm.setItemStateListener(this);
            this.display.setCurrent(this.currentForm);
        }
        return this.currentForm;
    }

    private void applyQuantity(final Form form, final boolean overwrite) {
        float parseFloat = 0.0f;
        final String trim;
        if (!(trim = ((TextField)form.get(2)).getString()).equals("")) {
            // An empty field leaves the quantity at 0, which fails the check below; text the
            // platform accepts but Float.parseFloat rejects throws NumberFormatException, which is
            // not caught here.
            parseFloat = Float.parseFloat(trim);
        }
        // Zero and negative quantities are rejected, so every stored part amount is strictly
        // positive.
        if (parseFloat <= 0.0f) {
            this.showAlert("Error", "Quantity must be greater than 0", AlertType.ERROR, false, null, true);
            return;
        }
        final short editingId = this.data.editingId;
        final short editingFlag = this.data.editingFlag;
        if (overwrite) {
            // Overwrite replaces the part at selectedIndex and keeps its existing name; the add
            // path takes the name from itemNames, so selectedIndex means a part position in one
            // case and a list position in the other.
            this.data.replacePart(this.data.selectedIndex, (String)this.data.partNames.elementAt(this.data.selectedIndex), parseFloat, editingId, editingFlag);
        }
        else {
            this.data.addPart(this.data.itemNames[this.data.selectedIndex], parseFloat, editingId, editingFlag);
        }
        this.navigateBack((byte) 41);
    }

    private void addItemByLabel(final String s) {
        // This compares references, not contents, so only the empty literal itself is skipped; an
        // empty string built at runtime still reaches parseItemIndex.
        if (s != "") {
            this.data.selectItem(parseItemIndex(s));
            this.navigateBack((byte) 41);
        }
    }

    private void handleSelection(final String s) {
        this.pushScreen(this.currentForm);
        if (s != "") {
            final byte itemIndex = parseItemIndex(s);
            this.data.selectedIndex = itemIndex;
            // parseItemIndex returns -1 on bad input, and the range check keeps such an index from
            // opening the consume form.
            if (itemIndex >= 0 && itemIndex < this.data.partNames.size()) {
                this.showConsumeForm((byte) 0, true, true);
            }
        }
    }

    // Labels look like "3:"; returns the zero-based index, or -1
    private static byte parseItemIndex(final String s) {
        byte b = -1;
        if (s != "") {
            // A label without ':' makes indexOf return -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException, which the catch below does not handle.
            final String substring = s.substring(0, s.indexOf(":"));
            try {
                // The label is one-based and the result is zero-based: "3:" gives 2. A number
                // above 128 overflows Byte.parseByte and is caught, leaving -1.
                b = (byte)(Byte.parseByte(substring) - 1);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Validates the name and parts, saves any unsaved parts, then commits the combined food.
     */
    private void saveCombinedFood(final Form form, final boolean editingCombined) {
        final String trim = ((TextField)form.get(0)).getString();
        final byte selectedSlot = (byte)((ChoiceGroup)form.get(1)).getSelectedIndex();
        int size = 0;
        if (this.data.partNames != null) {
            size = this.data.partNames.size();
        }
        // Both checks run before anything is written, so a rejected save leaves the part lists
        // unchanged.
        if (trim.equals("")) {
            this.showAlert("Error", "Enter a food name.", AlertType.ERROR, false, null, true);
            return;
        }
        if (size == 0) {
            this.showAlert("Error", "No items have been added to this food.", AlertType.ERROR, false, null, true);
            return;
        }
        int n = 0;
        int n2 = 0;
        Object o = null;
        for (byte b = 0; b < size; ++b) {
            n = (Short)this.data.partIds.elementAt(b);
            n2 = (Short)this.data.partFlags.elementAt(b);
            o = (String)this.data.partNames.elementAt(b);
            // parts without a stored item are saved first so they get an id
            if (n <= 0 && n2 == 0) {
                n = this.activityLog.saveItem((String)o, 0, (byte)0, false, false, false);
                this.data.partIds.setElementAt(new Short((short)n), b);
            }
        }
        short n3 = 0;
        if (editingCombined) {
            n3 = this.data.editingFoodId;
        }
        this.activityLog.commitCombined(trim, selectedSlot, this.data.partIds, this.data.partFlags, this.data.partAmounts, n3, false, false, false, editingCombined);
        String title = "Saved";
        String string = new StringBuffer().append("\"").append(trim).append("\" saved and can be consumed from \"My Foods\".").toString();
        Displayable next;
        if (editingCombined) {
            title = "Edited";
            string = new StringBuffer().append("\"").append(trim).append("\" edited and can be consumed from \"My Foods\".").toString();
            next = this.navigateBack((byte) 56);
        }
        else {
            next = this.navigateBack((byte) 3);
        }
        this.showAlert(title, string, AlertType.INFO, false, next, true);
    }

    private void showMainMenu() {
        this.currentList = this.createList("Personal", new String[] { "Personal Information", "Body Data", "Kcal Projection", "Units Settings", "Advanced Mode", "Reset Application" }, new String[] { "house.png", "person.png", "binoc_s.png", "spanner_s.png", "spanner_s.png", "myitem.png" }, new Command[] { ActivityScreens.CMD_SELECT, ActivityScreens.CMD_BACK }, false, false);
        this.screenId = 25;
        this.display.setCurrent(this.currentList);
    }

    private void handleMenuSelection(final byte b) {
        this.pushScreen(this.currentList);
        switch (b) {
            case 0: {
                this.showPersonalForm2();
                return;
            }
            case 1: {
                this.showBodyData();
                return;
            }
            case 2: {
                this.showKcalProjection();
                return;
            }
            case 3: {
                this.showUnitsMenu();
                return;
            }
            case 4: {
                this.showAdvancedModeSettings();
                return;
            }
            case 5: {
                this.confirmReset();
                break;
            }
        }
    }

    private void showPersonalForm2() {
        this.currentForm = new Form("Personal");
        // The call is made for its side effect of loading the profile into chartState; its return
        // value is ignored.
        this.activityLog.hasProfile();
        final String profileName = this.chartState.profileName;
        final int birthEpoch = this.chartState.birthEpoch;
        final byte genderFlag = this.chartState.gender;
        this.chartState.refresh();
        final TextField textField = new TextField("Name:", profileName, 50, TextField.ANY);
        this.currentForm.append(textField);
        final DateField form_DATE_FIELD_DMY = new DateField("Date of birth: ", DateField.DATE);
        if (birthEpoch != 0) {
            // The birth date is stored as seconds in an int; it is widened to long before
            // multiplying by 1000, which prevents overflow.
            form_DATE_FIELD_DMY.setDate(new Date(birthEpoch * 1000L));
        }
        this.currentForm.append(form_DATE_FIELD_DMY);
        final ChoiceGroup group = new ChoiceGroup("Gender:", 1, FieldSpecs.genderNames, null);
        // Any gender value other than 0 selects the second choice.
        if (genderFlag == 0) {
            group.setSelectedIndex(0, true);
        }
        else {
            group.setSelectedIndex(1, true);
        }
        this.currentForm.append(group);
        this.currentForm.addCommand(ActivityScreens.CMD_SAVE);
        this.currentForm.addCommand(ActivityScreens.CMD_BACK);
        this.currentForm.setCommandListener(this);
        this.screenId = 26;
        this.display.setCurrent(this.currentForm);
    }

    private void savePersonalInfo(final Form form) {
        int epochSeconds = 0;
        int gender = 0;
        final String string = ((TextField)form.get(FORM_FIELD_NAME)).getString();
        final Date date;
        if ((date = ((DateField)form.get(FORM_FIELD_AMOUNT)).getDate()) != null) {
            // This stores seconds in an int, which holds dates up to early 2038.
            epochSeconds = (int)(date.getTime() / 1000L);
        }
        final int selectedIndex = ((ChoiceGroup)form.get(FORM_FIELD_SECOND)).getSelectedIndex();
        if (selectedIndex == 1) {
            gender = 1;
        }
        this.activityLog.saveProfile(string, epochSeconds, (byte)gender);
        final Displayable navigateBack = this.navigateBack((byte)(-1));
        this.showAlert("Saved", "Information Saved", AlertType.INFO, false, navigateBack, true);
    }

    /**
     * Builds the Body Data list, one row per field that applies to the profile's gender.
     */
    private Displayable showBodyData() {
        final boolean hasProfile = this.activityLog.hasProfile();
        final byte gender = this.chartState.gender;
        this.chartState.refresh();
        // A true result sends the user to the gender prompt instead of the list; the field below
        // is only built when it returns false.
        if (hasProfile) {
            this.showGenderPrompt();
            return null;
        }
        this.activityLog.setTargets(0.0f, 0.0f, (byte)0, true);
        byte b = 0;
        for (byte b2 = 0; b2 < FieldSpecs.fieldKinds.length; ++b2) {
            // Kind 2 fields apply to everyone, and kinds 0 and 1 apply to one gender only; this
            // count must match the rows added in the second loop.
            if (FieldSpecs.fieldKinds[b2] == (byte)2 || FieldSpecs.fieldKinds[b2] == gender) {
                ++b;
            }
        }
        final String[] array = new String[b];
        this.chartState.rowIndex = new byte[b];
        final StringBuffer sb;
        (sb = new StringBuffer()).delete(0, sb.length());
        boolean b3 = false;
        byte b4 = 0;
        for (byte b5 = 0; b5 < FieldSpecs.fieldNames.length; ++b5) {
            final byte b6;
            if ((b6 = FieldSpecs.fieldKinds[b5]) == (byte)2) {
                b3 = true;
            }
            else if (b6 == (byte)0 && gender == (byte)0) {
                b3 = true;
            }
            else if (b6 == (byte)1 && gender == (byte)1) {
                b3 = true;
            }
            if (b3) {
                byte b7 = this.activityLog.kindOf(b5);
                // no unit chosen yet: use the field's default unit
                if (b7 == (byte)(-1)) {
                    b7 = this.chartState.defaultUnits[b5];
                }
                // rowIndex maps each visible row back to its field index, so a selection can find
                // the field.
                this.chartState.rowIndex[b4] = b5;
                sb.append(FieldSpecs.fieldNames[b5]);
                sb.append(": ");
                // values[0] holds the weight target, so field b5 reads values[b5 + 1].
                final float[] convert = this.unitConverter.convert(this.chartState.values[b5 + 1], b7);
                // Units 11 and 12 are shown as two parts, ft/in and st/lb, so they are formatted
                // by formatMeasurement instead of number plus symbol.
                if (b7 == 12 || b7 == 11) {
                    sb.append(this.formatMeasurement(convert, b7));
                }
                else {
                    sb.append(this.formatNumber(convert[0], (byte)3));
                    sb.append(this.unitConverter.unitSymbols[b7]);
                }
                // Field 0 shows its target on the same row.
                if (b5 == 0) {
                    final float[] convert2 = this.unitConverter.convert(this.chartState.values[0], b7);
                    sb.append("  target: ");
                    if (b7 == 12 || b7 == 11) {
                        sb.append(this.formatMeasurement(convert2, b7));
                    }
                    else {
                        sb.append(this.formatNumber(convert2[0], (byte)3));
                        sb.append(this.unitConverter.unitSymbols[b7]);
                    }
                }
                array[b4++] = sb.toString();
                sb.delete(0, sb.length());
                b3 = false;
            }
        }
        this.currentList = this.createList("Body Data", array, new String[] { "person.png" }, new Command[] { ActivityScreens.CMD_SELECT, ActivityScreens.CMD_BACK }, false, false);
        this.display.setCurrent(this.currentList);
        this.screenId = 28;
        return this.currentList;
    }

    /**
     * Opens the edit form for one body field, with a target field and unit choice where they
     * apply.
     */
    private void showMeasurementForm(final byte b) {
        this.pushScreen(this.currentList);
        String s = "";
        String s2 = "";
        String formatMeasurement = "";
        String formatMeasurement2 = "";
        final byte indexFor = this.chartState.indexFor(b);
        byte b3;
        final byte b4;
        // A unit of -1 means none has been chosen, so the field's default is used.
        if ((b4 = this.activityLog.kindOf(indexFor)) == (byte)(-1)) {
            b3 = this.chartState.defaultUnits[indexFor];
        }
        else {
            b3 = b4;
        }
        final float[] convert = this.unitConverter.convert(this.chartState.values[indexFor + 1], b3);
        s = this.formatNumber(convert[0], (byte)3);
        if (b3 == 11) {
            s2 = this.formatNumber(convert[1], (byte)3);
        }
        else if (b3 == 12) {
            s2 = this.formatNumber(convert[1], (byte)3);
        }
        if (indexFor == 0) {
            final float[] convert2 = this.unitConverter.convert(this.chartState.values[0], b3);
            formatMeasurement = this.formatNumber(convert2[0], (byte)3);
            if (b3 == 11) {
                formatMeasurement2 = this.formatNumber(convert2[1], (byte)3);
            }
            else if (b3 == 12) {
                formatMeasurement2 = this.formatNumber(convert2[1], (byte)3);
            }
        }
        this.currentForm = new Form(FieldSpecs.fieldNames[indexFor]);
        this.currentForm.append("Enter a measurement value:\n");
        final StringBuffer sb;
        (sb = new StringBuffer()).append(FieldSpecs.fieldNames[indexFor]);
        sb.append(" (");
        sb.append(this.unitConverter.unitSymbols[b3]);
        sb.append("):");
        // Two-part units get two text fields, so the form's item indices differ from single-unit
        // fields; the save logic must read them to match.
        if (b3 == 11 || b3 == 12) {
            String string = "Ft:";
            String s3 = "In:";
            if (b3 == 12) {
                string = "St:";
                s3 = "Lb:";
            }
            final StringItem stringItem;
            (stringItem = new StringItem("", new StringBuffer().append(sb.toString()).append("\n").toString())).setFont(Font.getFont(0, 1, 0));
            this.currentForm.append(stringItem);
            this.currentForm.append(new TextField(string, s, 10, TextField.DECIMAL));
            this.currentForm.append(new TextField(s3, s2, 10, TextField.DECIMAL));
        }
        else {
            final TextField textField;
            this.currentForm.append(textField = new TextField(sb.toString(), s, 20, TextField.DECIMAL));
        }
        if (indexFor == 0) {
            sb.delete(0, sb.length());
            sb.append("Weight Target");
            sb.append(" (");
            sb.append(this.unitConverter.unitSymbols[b3]);
            sb.append("):");
            if (b3 == 11 || b3 == 12) {
                String string2 = "Ft:";
                String s4 = "In:";
                if (b3 == 12) {
                    string2 = "St:";
                    s4 = "Lb:";
                }
                final StringItem stringItem2;
                (stringItem2 = new StringItem("", new StringBuffer().append(sb.toString()).append("\n").toString())).setFont(Font.getFont(0, 1, 0));
                this.currentForm.append(stringItem2);
                this.currentForm.append(new TextField(string2, formatMeasurement, 10, TextField.DECIMAL));
                this.currentForm.append(new TextField(s4, formatMeasurement2, 10, TextField.DECIMAL));
            }
            else {
                this.currentForm.append(new TextField(sb.toString(), formatMeasurement, 10, TextField.DECIMAL));
            }
            this.currentForm.append(this.createUnitChoice(FieldSpecs.fieldNames[indexFor], this.chartState.primaryUnits, b3));
        }
        else if (indexFor == 1) {
            this.currentForm.append(this.createUnitChoice(FieldSpecs.fieldNames[indexFor], this.chartState.secondaryUnits, b3));
        }
        else if (indexFor != 6) {
            this.currentForm.append(this.createUnitChoice(FieldSpecs.fieldNames[indexFor], this.chartState.tertiaryUnits, b3));
        }
        this.currentForm.addCommand(ActivityScreens.CMD_SAVE);
        this.currentForm.addCommand(ActivityScreens.CMD_BACK);
        this.currentForm.setItemStateListener(this);
        this.currentForm.setCommandListener(this);
        this.screenId = 29;
        this.display.setCurrent(this.currentForm);
    }

    private ChoiceGroup createUnitChoice(final String s, final byte[] array, final byte b) {
        final String[] array2 = new String[array.length];
        byte b2 = 0;
        for (byte b3 = 0; b3 < array.length; ++b3) {
            array2[b3] = this.unitConverter.unitNames[array[b3]];
            // If the current unit is not in the list, the first entry stays selected.
            if (array[b3] == b) {
                b2 = b3;
            }
        }
        final ChoiceGroup choiceGroup;
        (choiceGroup = new ChoiceGroup(new StringBuffer().append(s).append(" Units:").toString(), 1, array2, null)).setSelectedIndex(b2, true);
        return choiceGroup;
    }
}
