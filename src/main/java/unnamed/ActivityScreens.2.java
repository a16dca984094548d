package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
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

public final class ActivityScreens implements CommandListener, ItemStateListener, ItemCommandListener {
    private Display display;
    private static Displayable savedScreen;
    private ListScreen mainMenu;
    private DiaryData data;
    private FoodManager activityLog;
    private Thread worker;
    public boolean active = true;

    /**
     * The search and both filters are set before the loader starts, and the wait screen is shown
     * before the thread starts.
     */
    private void startWorker(int search, byte cmd, float arg1, float arg2) {
        activityLog.setSearch("", search, cmd);
        activityLog.setFilter(arg1, 0.0F, (byte)0, false);
        activityLog.setFilter(arg2, 0.0F, (byte)1, false);
        activityLog.prepareSearch();
        WaitScreen screen = new WaitScreen();
        DataLoader loader = new DataLoader(this, this.activityLog, this.data, screen);
        this.display.setCurrent(screen);
        worker = new Thread(loader);
        this.worker.start();
    }

    public final void showSaved() {
        this.screenId = 1;
        this.mainMenu.selectFirst();
        showAlert("Saved", "Information Saved", AlertType.INFO, false, mainMenu, true);
        System.gc();
    }

    private static final Command selectCommand = new Command("Select", 1, 1);
    private static final Command cancelCommand;
    private static final Command deleteCommand2;
    private static final Command clearCommand;
    private static final Command doneCommand;
    private static final Command okCommand = new Command("OK", 4, 1);
    private static final Command searchCommand = new Command("Search", 1, 1);
    private static final Command addPortionCommand;
    private static final Command saveCommand = new Command("Save", 1, 1);
    private static final Command consumeCommand = new Command("Consume", 1, 1);
    private static final Command saveEditCommand = new Command("Save", 1, 1);
    private static final Command backCommand;
    private static final Command addToFoodsCommand = new Command("Add to My Foods", 1, 1);
    private static final Command addToMyActivitiesCommand = new Command("Add to My Activities", 1, 1);
    private static final Command addNewActivityCommand = new Command("Add New Activity", 1, 1);
    private static final Command editCommand = new Command("Edit", 8, 1);
    private List currentList;
    private Form currentForm;
    private byte screenId;
    private byte lastState;

    private void initMenu() {
        this.mainMenu = new ListScreen(this);
        this.screenId = 1;
        this.mainMenu.addCommand(selectCommand);
        this.mainMenu.setCommandListener(this);
    }

    public final void handleMenuSelection() {
        this.pushScreen(this.mainMenu);
        this.mainMenu.updateSelection();
        int row = this.mainMenu.selectedRow;
        int column = this.mainMenu.selectedColumn;
        if (row == 0 && column == 0) {
            this.showHealthSummary();
        } else if (row == 1 && column == 0) {
            this.showFoodMenu();
        } else if (row == 2 && column == 0) {
            this.showActivityMenu();
        } else if (row == 0 && column == 1) {
            this.showAnalysisMenu();
        } else if (row == 1 && column == 1) {
            this.showCharts();
        } else if (row == 2 && column == 1) {
            this.showMainMenu();
        } else if (row == 0 && column == 2) {
            this.showHelpMenu();
        } else if (row == 1 && column == 2) {
            this.showConnectMenu();
        } else if (row == 2 && column == 2) {
            this.exitApp();
        }

    }

    private void showFoodMenu() {
        currentList = createList("Food", new String[]{"Consume", "View Meal Plan", "Nutrient Limits", "Tracked Foods"}, new String[]{"12.png", "binoc_s.png", "myitem.png", "myitem.png"}, new Command[]{selectCommand, backCommand}, false, false);
        this.screenId = 2;
        this.display.setCurrent(currentList);
    }

    private void handleFoodMenu(byte item) {
        this.pushScreen(this.currentList);
        switch (item) {
            case 0:
                this.showItemList(this.data.getGroupCount(), "Food", "Foods", (byte)3, (byte)0);
                break;
            case 1:
                this.showPlanDetails("Meal Plan", (byte)0);
                break;
            case 2:
                this.showLimitChoices((byte)2, "Nutrient", this.data.nutrientNames, (byte)31);
                break;
            case 3:
                // There is no break here, but the default branch is empty, so nothing else runs.
                this.createTrackedScreen((byte)0, (byte)89);
            default:
        }

    }

    private void showFoodGroup(String groupName) {
        this.pushScreen(this.currentList);
        String[] foods;
        if ((foods = data.getFoodsInGroup(groupName)) == null || foods.length == 0) {
            foods = new String[]{"No foods in group"};
        }

        String[] icons = null;
        // Screen 6 is used when adding to My Foods is enabled, and 7 otherwise.
        byte screen = 7;
        Command[] commands;
        if (this.data.addToMyFoodsEnabled) {
            screen = 6;
            commands = new Command[]{selectCommand, addToFoodsCommand, backCommand};
        } else {
            commands = new Command[]{selectCommand, backCommand};
            icons = new String[]{data.groupIcons[0] + ".png"};
        }

        this.currentList = createList("Food", foods, icons, commands, false, false);
        this.screenId = screen;
        this.display.setCurrent(this.currentList);
    }

    private void showConsumeForm(byte index, boolean edit, boolean myFoods) {
        if (edit && myFoods) {
            this.pushScreen(this.currentForm);
        } else {
            this.pushScreen(this.currentList);
        }

        String howMany = "1";
        String quantity = "100";
        String portionNote = "";
        long time = 0L;
        int dateMode = 0;
        boolean customFood = false;
        boolean composite = false;
        short foodId;
        short foodType;
        String title;
        String foodName;
        if (edit && !myFoods) {
            this.data.editIndex = (short) index;
            foodId = this.data.entryFoodIds[index];
            foodType = this.data.entryFoodTypes[index];
            title = "Edit Food";
            if (this.data.entryFoodIds[index] > 0) {
                this.data.loadNutrients(this.data.entryFoodIds[index]);
            }

            howMany = formatNumber((double) this.data.entryCounts[index], (byte) 3);
            quantity = formatNumber((double) this.data.entryQuantities[index], (byte) 3);
            // Entry times are held in seconds and the date field needs milliseconds.
            time = this.data.entryTimes[index] * 1000;
            foodName = this.data.describeFood(foodId, foodType, true, (byte) 0, false);
            dateMode = 2;
        } else if (edit && myFoods) {
            if ((foodId = (Short) this.data.myFoodIds.elementAt(this.data.currentIndex)) > 0) {
                this.data.loadNutrients(foodId);
            }

            foodType = (Short) this.data.myFoodTypes.elementAt(this.data.currentIndex);
            quantity = formatNumber((double) ((Float) this.data.myFoodQuantities.elementAt(this.data.currentIndex)).floatValue(), (byte) 3);
            foodName = (String) this.data.myFoodNames.elementAt(this.data.currentIndex);
            title = "Edit Quantity";
        } else {
            foodId = this.data.listFoodIds[index];
            foodType = this.data.getFoodType((short) index);
            String userPortion = formatNumber((double) this.activityLog.getUserPortion(foodId, (byte) 0), (byte) 3);
            // Type -1 always starts from the user portion, without any portion note.
            if (foodType != -1) {
                if (foodType != -2 || foodType == -2 && myFoods) {
                    String defaultPortion = "";
                    if (this.data.listPortionSizes != null) {
                        defaultPortion = formatNumber((double) this.data.listPortionSizes[index], (byte) 3);
                    }

                    // A stored user portion wins only when it differs from both 100 and the list's
                    // default portion; otherwise the default portion and its name replace the 100
                    // g starting value.
                    if (!userPortion.equals("100") && !userPortion.equals(defaultPortion)) {
                        portionNote = "* User Portion";
                        quantity = userPortion;
                    } else if (foodType != -2 && (quantity.equals("0") || quantity.equals("") || quantity.equals("100")) && this.data.listPortionKinds != null) {
                        quantity = defaultPortion;
                        portionNote = "* " + getPortionName(this.data.listPortionKinds[index]);
                    }
                }
            } else {
                quantity = userPortion;
            }

            if (myFoods) {
                title = "Add food to my food";
            } else {
                title = "Consume Food";
            }

            this.data.selectFood(index);
            this.data.currentIndex = (short) index;
            foodName = this.data.listFoodNames[index];
            time = System.currentTimeMillis();
            dateMode = 3;
        }

        this.data.currentFoodName = foodName;
        this.data.currentFoodId = foodId;
        this.data.currentFoodType = foodType;
        if (foodId < 0) {
            customFood = true;
        }

        // a food type of -2 marks a food made of several parts
        if (foodType == -2) {
            composite = true;
        }

        this.currentForm = null;
        this.currentForm = new Form(title);
        this.currentForm.append(foodName + "\n");
        if (myFoods) {
            // A spacer stands in for the count field so the later fields keep the same positions
            // as on the consume form.
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 1));
        } else {
            TextField countField = new TextField("How Many?", howMany, 8, 5);
            this.currentForm.append(countField);
        }

        // Two spacers take the place of the quantity field and portion note, so the form keeps the
        // same item positions either way.
        if (composite) {
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 1));
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 1));
        } else {
            String label = "Quantity (g)";
            if (DiaryData.isLiquid(foodType)) {
                label = "Quantity (ml)";
            }

            TextField quantityField = new TextField(label, quantity, 8, 2);
            this.currentForm.append(quantityField);
            this.currentForm.append(portionNote + "\n");
        }

        if (!myFoods) {
            DateField timeField;
            (timeField = new DateField("Consume Time: ", dateMode)).setDate(new Date(time));
            this.currentForm.append(timeField);
        }

        if (!myFoods && !composite && !customFood) {
            if (this.activityLog.isInList(foodId, (byte) 0)) {
                this.currentForm.append("This food is currently in My Foods.\n");
            } else {
                ChoiceGroup group;
                (group = new ChoiceGroup("", 2, new String[]{"Also add to My Foods"}, (Image[]) null)).setSelectedIndex(0, false);
                this.currentForm.append(group);
            }
        }

        if (composite) {
            this.activityLog.loadFood("", (byte) 0, null, null, null, foodId, true, false, false, false);
            this.appendFoodParts(this.currentForm);
        }

        if (!edit || myFoods) {
            if (!customFood) {
                this.currentForm.addCommand(deleteCommand2);
                this.currentForm.addCommand(clearCommand);
                this.currentForm.addCommand(doneCommand);
            }

            if (!myFoods) {
                this.currentForm.append(new Spacer(this.currentForm.getWidth(), 5));
                StringItem button;
                (button = new StringItem("", "Consume", 2)).setDefaultCommand(selectCommand);
                button.setItemCommandListener(this);
                this.currentForm.append(button);
            }
        }

        if (edit) {
            this.currentForm.addCommand(saveEditCommand);
        }

        if (myFoods) {
            this.screenId = 75;
            if (!edit) {
                this.currentForm.addCommand(saveCommand);
            }
        } else {
            this.screenId = 15;
            if (!edit) {
                this.currentForm.addCommand(consumeCommand);
            }
        }

        this.currentForm.addCommand(backCommand);
        this.currentForm.setCommandListener(this);
        // The screen id is remembered so the form can be recognised when control returns to it.
        this.lastState = this.screenId;
        this.display.setCurrent(this.currentForm);
    }

    private void recalculateForm(Form form) {
        this.pushScreen(this.currentForm);
        float count = 0.0F;
        float quantity = 0.0F;
        // Screen 15 is the consume form, which has a count field at position 1; the My Foods form
        // has a spacer there, so its count is taken as 1.
        if (this.screenId == 15) {
            String countText;
            if (!(countText = ((TextField) form.get(1)).getString()).equals("")) {
                count = Float.parseFloat(countText);
            }
        } else {
            count = 1.0F;
        }

        String quantityText;
        if (!(quantityText = ((TextField) form.get(2)).getString()).equals("")) {
            quantity = Float.parseFloat(quantityText);
        }

        float total;
        // An empty or zero amount falls back to 100, matching the per-100 base of the stored
        // values.
        if ((total = count * quantity) <= 0.0F) {
            total = 100.0F;
        }

        String unit = "g";
        if (DiaryData.isLiquid(this.data.currentFoodType)) {
            unit = "ml";
        }

        this.currentForm = new Form(this.data.currentFoodName);
        this.appendNutrients(this.currentForm, this.data.currentNutrients, total, unit, true);
        this.currentForm.addCommand(backCommand);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    private void appendFoodParts(Form form) {
        // keep the current list intact while the parts are described
        short typeCount = 0;
        if (this.data.listFoodTypes != null) {
            typeCount = (short) this.data.listFoodTypes.length;
        }

        // The list arrays are copied out here and rebuilt below because describing the parts can
        // replace them; without the restore, the list the user came from would index the wrong
        // foods.
        short[] savedTypes = new short[typeCount];

        short i;
        for (i = 0; i < typeCount; ++i) {
            savedTypes[i] = this.data.listFoodTypes[i];
        }

        short foodCount = 0;
        if (this.data.listFoodIds != null) {
            foodCount = (short) this.data.listFoodIds.length;
        }

        short[] savedIds = new short[foodCount];
        String[] savedNames = new String[foodCount];

        for (i = 0; i < foodCount; ++i) {
            savedIds[i] = this.data.listFoodIds[i];
            savedNames[i] = this.data.listFoodNames[i];
        }

        form.append(new Spacer(this.currentForm.getWidth(), 10));
        form.append(new StringItem("", "Food Parts:\n", 0));

        for (byte part = 0; part < this.data.partFoodIds.length; ++part) {
            String amount = formatNumber((double) this.data.partQuantities[part], (byte) 3) + "g ";
            String name = this.data.describeFood(this.data.partFoodIds[part], this.data.partFoodTypes[part], false, (byte) 0, true) + "\n";
            form.append(new StringItem(amount, name, 0));
        }

        // Fresh arrays are allocated rather than writing back into the current ones, since those
        // may now be different lengths after the parts were described.
        this.data.listFoodIds = new short[foodCount];
        this.data.listFoodNames = new String[foodCount];

        for (i = 0; i < foodCount; ++i) {
            this.data.listFoodIds[i] = savedIds[i];
            this.data.listFoodNames[i] = savedNames[i];
        }

        this.data.listFoodTypes = new short[typeCount];

        for (i = 0; i < typeCount; ++i) {
            this.data.listFoodTypes[i] = savedTypes[i];
        }

    }

    private static String getPortionName(short kind) {
        String name = null;
        switch (kind) {
            case 1:
                name = "Average Tablespoon";
                break;
            case 2:
                name = "Average Portion";
                break;
            case 3:
                name = "Average, Each";
                break;
            case 4:
                name = "Metric Portion";
                break;
            case 5:
                name = "Average Glass";
                break;
            case 6:
                name = "Average Cup";
                break;
            case 7:
                name = "Average Teaspoon";
                break;
            case 8:
                name = "Pint, Each";
                break;
            default:
                name = "";
        }

        return name;
    }

    private void appendNutrients(Form form, float[] values, float amount, String unit, boolean scale) {
        StringItem header;
        (header = new StringItem("", "\nValues for " + formatNumber((double) amount, (byte) 3) + unit + "\n")).setFont(Font.getFont(0, 1, 0));
        header.setLayout(3);
        form.append(header);
        String label = null;
        StringBuffer buffer = new StringBuffer();
        short count;
        // When active, only the key nutrients are listed; otherwise every entry in the values
        // array is shown.
        if (this.active) {
            count = (short) DiaryData.keyNutrients.length;
        } else {
            count = (short) values.length;
        }

        for (short i = 0; i < count; ++i) {
            short nutrient = i;
            if (this.active) {
                nutrient = (short) DiaryData.keyNutrients[i];
            }

            buffer.append(this.data.nutrientNames[nutrient]);
            buffer.append(": ");
            label = buffer.toString();
            buffer.delete(0, buffer.length());
            float value;
            // -1 and -2 are markers for Trace and Unreliable and are shown as words rather than
            // scaled.
            if (values[nutrient] == -1.0F) {
                buffer.append("Trace");
            } else if (values[nutrient] == -2.0F) {
                buffer.append("Unreliable");
            } else {
                value = values[nutrient];
                if (scale) {
                    value = values[nutrient] / 100.0F * amount;
                }

                buffer.append(formatNumber((double) value, (byte) 3));
                buffer.append(this.data.nutrientUnits[nutrient]);
            }

            buffer.append("\n");
            StringItem line;
            (line = new StringItem(label, buffer.toString())).setLayout(1);
            form.append(line);
            buffer.delete(0, buffer.length());
        }

    }

    private void submitConsume(Form form, boolean edit) {
        float howMany = 0.0F;
        float quantity = 0.0F;
        boolean customFood = false;
        boolean composite = false;
        boolean addToMyFoods = false;
        short foodId;
        short foodType;
        if (edit) {
            foodId = this.data.entryFoodIds[this.data.editIndex];
            foodType = this.data.entryFoodTypes[this.data.editIndex];
        } else {
            foodId = this.data.currentFoodId;
            foodType = this.data.currentFoodType;
        }

        if (foodType == -2) {
            composite = true;
        }

        if (foodId < 0) {
            customFood = true;
            if (composite) {
                for (byte part = 0; part < this.data.partQuantities.length; ++part) {
                    quantity += this.data.partQuantities[part];
                }
            }
        }

        String text;
        if (!(text = ((TextField) form.get(1)).getString()).equals("")) {
            howMany = Float.parseFloat(text);
        }

        if (!composite) {
            if (!(text = ((TextField) form.get(2)).getString()).equals("")) {
                quantity = Float.parseFloat(text);
            }
        }

        // The form positions match the layout built in showConsumeForm: 1 is the count field, 2
        // the quantity field, 4 the time field and 5 the optional My Foods choice.
        long time = ((DateField) form.get(4)).getDate().getTime();
        int date = 0;
        // Position 5 is a ChoiceGroup only when the food was not already in My Foods, so the type
        // check guards against the plain text item.
        if (!customFood && form.get(5) instanceof ChoiceGroup) {
            addToMyFoods = ((ChoiceGroup) form.get(5)).isSelected(0);
        }

        int timeOfDay;
        Calendar calendar;
        if (edit) {
            // On edit the date field is in time-only mode, so its milliseconds are taken as
            // seconds of the day; a new entry instead takes hour and minute from the calendar,
            // dropping seconds.
            timeOfDay = (int) (time / 1000L);
        } else {
            (calendar = Calendar.getInstance()).setTime(new Date(time));
            // Fields 11 and 12 are the hour of day and the minute, so 14:30 gives 14 * 3600 + 30 *
            // 60 = 52200 seconds.
            timeOfDay = calendar.get(11) * 60 * 60 + calendar.get(12) * 60;
            // The date is kept in whole seconds, which fits an int only for times before early
            // 2038.
            date = (int) (time / 1000L);
        }

        boolean invalid = false;
        String fieldName = "";
        if (howMany <= 0.0F) {
            fieldName = "How Many";
            invalid = true;
        }

        // Quantity is checked last, so when both fields are invalid the alert names Quantity.
        if (quantity <= 0.0F && !composite) {
            fieldName = "Quantity";
            invalid = true;
        }

        if (invalid) {
            showAlert("Error", "Value for \"" + fieldName + "\" must be greater than 0", AlertType.ERROR, false, null, true);
        } else {
            float[] nutrients = null;
            float[] totals = null;
            String name;
            if (edit) {
                short entry = this.data.editIndex;
                float[] previous;
                if (composite) {
                    // The old and new sums are both computed from the current part list, with only
                    // the count changing, so totals move by the difference in count.
                    previous = sumNutrients(this.data.entryCounts[entry]);
                    nutrients = sumNutrients(howMany);
                    if (previous != null && nutrients != null) {
                        totals = this.activityLog.replaceTotals(nutrients, previous);
                    }
                } else if (!customFood) {
                    float[] base = this.data.loadNutrients(foodId);
                    nutrients = scaleNutrients(base, howMany, quantity);
                    previous = scaleNutrients(base, this.data.entryCounts[entry], this.data.entryQuantities[entry]);
                    totals = this.activityLog.replaceTotals(nutrients, previous);
                }

                this.activityLog.updateEntry(howMany, quantity, timeOfDay, foodId, foodType, this.data.entryCounts[entry], this.data.entryQuantities[entry], this.data.entryTimes[entry]);
                name = this.data.editFoodName;
            } else {
                if (composite) {
                    if ((nutrients = sumNutrients(howMany)) != null) {
                        totals = this.activityLog.addToTotals(nutrients, date);
                    }
                } else if (!customFood) {
                    nutrients = scaleNutrients(this.data.currentNutrients, howMany, quantity);
                    totals = this.activityLog.addToTotals(nutrients, date);
                }

                this.activityLog.addEntry(howMany, quantity, timeOfDay, foodId, foodType, date);
                if (!composite) {
                    byte list = this.activityLog.getListFor(foodId);
                    this.activityLog.addToList(foodId, foodType, list, quantity, (byte) 0, false, false);
                }

                name = this.data.currentFoodName;
            }

            if (addToMyFoods) {
                this.activityLog.addToList(foodId, foodType, (byte) 4, quantity, (byte) 0, false, true);
            }

            // The current nutrients are replaced by the day totals, and become null when nothing
            // was added, as for custom foods.
            this.data.currentNutrients = totals;
            this.data.currentDay = FoodManager.dayOf(date);
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(name);
            if (addToMyFoods) {
                buffer.append("\n\n");
                buffer.append("Added to My Foods");
            }

            buffer.append("\n\nHow Many: ");
            buffer.append(formatNumber((double) howMany, (byte) 3));
            buffer.append("\nQuantity: ");
            buffer.append(formatNumber((double) quantity, (byte) 3));
            String unit = "g";
            if (DiaryData.isLiquid(foodType)) {
                unit = "ml";
            }

            buffer.append(unit);
            buffer.append("\nTime: ");
            buffer.append(formatTime(timeOfDay, true));
            if (!edit) {
                buffer.append("\nDate: ");
                buffer.append(formatDate(date, true, false));
            }

            if (nutrients != null) {
                buffer.append("\n\n");
                buffer.append("Nutrients for " + formatNumber((double) (howMany * quantity), (byte) 3) + unit + ":\n");
                // Nutrients 6, 5, 4 and 3 are listed in that order in the summary.
                byte[] shown = new byte[]{6, 5, 4, 3};

                for (int i = 0; i < shown.length; ++i) {
                    buffer.append(this.data.nutrientNames[shown[i]]);
                    buffer.append(": ");
                    // The markers are tested at the loop index while the value shown is read at
                    // the shown nutrient index.
                    if (nutrients[i] == -1.0F) {
                        buffer.append("Trace");
                    } else if (nutrients[i] == -2.0F) {
                        buffer.append("Unreliable");
                    } else {
                        buffer.append(formatNumber((double) nutrients[shown[i]], (byte) 3));
                        buffer.append(this.data.nutrientUnits[shown[i]]);
                    }

                    buffer.append("\n");
                }
            }

            String title = "Food Consumed";
            if (edit) {
                title = "Food Edited";
                this.activityLog.reloadDiary((byte) this.data.diaryView, (byte) 0, null);
            }

            this.screenId = 99;
            showAlert(title, buffer.toString(), AlertType.INFO, true, null, false);
        }
    }

    private static float[] scaleNutrients(float[] per100, float count, float quantity) {
        int length = per100.length;
        float[] scaled = new float[per100.length];

        for (short i = 0; i < length; ++i) {
            if (per100[i] < 0.0F) {
                // This clamps negative markers in the caller's array itself, so a Trace (-1) or
                // Unreliable (-2) value is turned into 0 in the source array and is lost for any
                // later display of it.
                per100[i] = 0.0F;
            }

            // The per-100 value is scaled by quantity and count, so 12.5 per 100 g with quantity
            // 200 and count 2 gives 12.5 / 100 * 200 * 2 = 50.
            scaled[i] = per100[i] / 100.0F * quantity * count;
        }

        return scaled;
    }

    private float[] sumNutrients(float count) {
        float[] sum = null;

        // Parts with a negative id are skipped, so a composite made only of such parts returns
        // null and no totals are changed.
        for (byte part = 0; part < this.data.partFoodIds.length; ++part) {
            if (this.data.partFoodIds[part] >= 0) {
                if (sum == null) {
                    sum = new float[this.data.nutrientNames.length];
                }

                float[] partValues = scaleNutrients(this.data.loadNutrients(this.data.partFoodIds[part]), count, this.data.partQuantities[part]);

                for (short i = 0; i < sum.length; ++i) {
                    sum[i] += partValues[i];
                }
            }
        }

        return sum;
    }

    private void showSamplePortions(boolean fromList) {
        if (fromList) {
            this.pushScreen(this.currentList);
        } else {
            this.pushScreen(this.currentForm);
        }

        String[] portions = this.data.getSamplePortions();
        Command[] commands = new Command[]{selectCommand, backCommand};
        this.currentList = createList("Sample Portions", portions, new String[]{"knifefork_s.png"}, commands, false, false);

        try {
            // If the icon cannot be loaded, the Search entry is not added and the list is shown
            // without it.
            this.currentList = insertListItem(this.currentList, 0, "Search...", Image.createImage("/images/binoc_s.png"), false);
        } catch (IOException ignored) {
        }

        if (fromList) {
            this.screenId = 108;
        } else {
            this.screenId = 64;
        }

        this.display.setCurrent(this.currentList);
    }

    private void navigateBack(short position, boolean filtered, boolean myFoods) {
        if (position == 0 && !filtered) {
            this.showSearchForm((byte) 4, false, false, false, false, false, myFoods);
        } else {
            // A position above 0 maps to category index position - 1, through filteredIndices when
            // filtered; nothing happens for My Foods.
            if (position > 0 && !myFoods) {
                short index = (short) (position - 1);
                if (filtered) {
                    index = this.data.filteredIndices[index];
                }

                this.showCategory(this.data.categoryNames[index]);
            }

        }
    }
}
