package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Date;
import java.util.Stack;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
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

    // --- shared commands ---
    private final static Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private final static Command okCommand = new Command("OK", Command.OK, 1);
    private final static Command searchCommand = new Command("Search", Command.SCREEN, 1);
    private final static Command saveCommand = new Command("Save", Command.SCREEN, 1);
    private final static Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
    private final static Command saveEditCommand = new Command("Save", Command.SCREEN, 1);
    private final static Command addToFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
    private final static Command editCommand = new Command("Edit", Command.ITEM, 1);
    private final static Command continueCommand = new Command("Continue", Command.SCREEN, 1);
    private final static Command addFoodItemCommand;
    private final static Command deleteCommand;
    private final static Command cancelCommand;
    private final static Command deleteCommand2;
    private final static Command clearCommand;
    private final static Command detailsCommand;
    private final static Command doneCommand;
    private final static Command backCommand;

    // --- UI state ---
    private List currentList;
    private Form currentForm;
    private byte screenId;

    // --- navigation stacks ---
    private Stack backStack;
    private Stack formStack;

    // --- services ---
    private DiaryData data;
    private FoodManager activityLog;
    private FieldSpecs chartState;
    private UnitConverter unitConverter;
    public boolean active = true;

    // Body Data form

    private void saveBodyData(Form form) {
        byte unitType = this.chartState.unitType;
        float feet = 0;
        float inches = 0;
        float stone = 0;
        float pounds = 0;
        int formPtr = 0;
        String weightStr = null;

        formPtr = 1;
        Item heightItem = (Item) form.get(formPtr);
        // A StringItem here means the value is split into two TextFields, for example feet and
        // inches.
        if ((heightItem instanceof StringItem)) {
            formPtr++; // skip the label
            feet = (weightStr = ((TextField) form.get(formPtr++)).getString()).equals("") ? 0
                            : Float.parseFloat(weightStr);
            inches = (weightStr = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(weightStr);
        } else {
            feet = (weightStr = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(weightStr);
        }

        // Only unitType 0 has a second value group. For every other type formPtr now points
        // straight at the unit ChoiceGroup.
        if (unitType == 0) { // also has a second value field
            Item weightItem = (Item) form.get(formPtr);
            if ((weightItem instanceof StringItem)) {
                formPtr++;
                stone = ((weightStr = ((TextField) form.get(formPtr++)).getString())
                                .equals("") ? 0 : Float.parseFloat(weightStr));
                pounds = ((weightStr = ((TextField) form.get(formPtr++)).getString())
                                .equals("") ? 0 : Float.parseFloat(weightStr));
            } else {
                stone = ((weightStr = ((TextField) form.get(formPtr++)).getString())
                                .equals("") ? 0 : Float.parseFloat(weightStr));
            }
        }

        byte unit;
        // Type 6 has no unit choice on the form, so a fixed unit code of 10 is used.
        if (unitType == 6) {
            unit = 10;
        } else if (unitType == 0) {
            unit = this.chartState.weightUnits[(byte) ((ChoiceGroup) form.get(formPtr)).getSelectedIndex()];
        } else if (unitType == 1) {
            unit = this.chartState.heightUnits[(byte) ((ChoiceGroup) form.get(formPtr)).getSelectedIndex()];
        } else {
            unit = this.chartState.otherUnits[(byte) ((ChoiceGroup) form.get(formPtr)).getSelectedIndex()];
        }

        // feet/inches and stone/pounds are converted with the same unit code taken from the form's
        // single ChoiceGroup.
        float weight = unitConverter.convert(feet, inches, unit);
        float height = unitConverter.convert(stone, pounds, unit);
        activityLog.saveBody(weight, height, unitType, false);
        Displayable back = navigateBack((byte) -1);
        showAlert("Body Data Saved", "Information Saved", AlertType.INFO,
        false, back, true);
    }

    private void showGenderPrompt() {
        currentForm = new Form("Gender not saved");
        currentForm.append("Please enter your gender before continuing:\n");
        Item genderChoice = new ChoiceGroup("Gender:", Choice.EXCLUSIVE, FieldSpecs.genderOptions,
        null);
        currentForm.append(genderChoice);
        currentForm.addCommand(continueCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        screenId = 27;
        display.setCurrent(currentForm);
    }

    /**
     * Item 0 is the prompt text and item 1 the gender choice. Index 1 maps to code 1 and anything
     * else to 0.
     */
    private void saveGender(Form form, boolean prompt) {
        byte genderCode = 0;
        if (((ChoiceGroup) form.get(1)).getSelectedIndex() == 1) {
            genderCode = 1;
        }
        activityLog.saveSetting("", 0,genderCode);
        if (prompt) {
            showBodyData();
        }
    }

    // Units Settings

    private void showUnitsMenu() {
        try {
            showActivityPicker("Units Settings", (byte) 49, true, true, false);
            this.currentList.append("Distance", Image.createImage("/images/spanner_s.png"));

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    private void showUnitChooser(String activityLabel, byte activityIndex, 
    byte activityCount)  {
        clearList(currentList);
        currentForm = new Form("Choose Unit");
        // show list of units for this category
        byte[] unitOptions;
        byte defaultSelection;
        // The last entry in the picker is the extra "Distance" row added by showUnitsMenu. It uses
        // the data unit choices and the distance type 10 instead of a chartState category.
        if (activityIndex == activityCount - 1) {
            unitOptions = data.unitChoices;
            this.chartState.selectedType = 10; // distance
            defaultSelection = data.defaultUnit;
        } else {
            byte categoryId = this.chartState.unitFor(activityIndex);
            this.chartState.selectedType = categoryId;
            if (categoryId == 0) {
                unitOptions = this.chartState.weightUnits;
            } else if (categoryId == 1) {
                unitOptions = this.chartState.heightUnits;
            } else {
                unitOptions = this.chartState.otherUnits;
            }
            defaultSelection = this.chartState.defaultUnits[categoryId];
        }
        byte currentSelection = activityLog.getUnit((int) chartState.selectedType);
        // -1 from getUnit means nothing is saved, so the category default is preselected.
        if (currentSelection == -1) { // no unit saved yet
            currentSelection = defaultSelection;
        }
        
        currentForm.append(new StringBuffer().append(
        "Choose a default display unit for ").append(
        activityLabel).toString());
        currentForm.append(new Spacer(currentForm.getWidth(), 10));

        byte selected = 0;
        String[] choices = new String[unitOptions.length];
        // If no option matches the saved unit, the first choice stays selected. A byte counter
        // limits this to 127 options.
        for (byte c = 0; c < unitOptions.length; c++) {
            choices[c] = unitConverter.unitNames[unitOptions[c]];
            if (unitOptions[c]==currentSelection) {
                selected = c;
            }
        }
        ChoiceGroup units = new ChoiceGroup("Units:", Choice.EXCLUSIVE,
        choices, null);
        units.setSelectedIndex(selected, true);
        currentForm.append(units);
        
        screenId = 50;
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Layout from showUnitChooser: item 0 is the text, item 1 the spacer, item 2 the ChoiceGroup.
     * selectedType must still hold what showUnitChooser set, because it decides which unit table
     * the index is looked up in.
     */
    private void saveDisplayUnit(Form form) {
        byte chartState = this.chartState.selectedType;
        int formPtr = 1;

        formPtr++; // skip spacer
        int unitType = ((ChoiceGroup) form.get(formPtr))
        .getSelectedIndex();
        byte unit;
        if (chartState == 10) { // distance
            unit = data.unitChoices[unitType];
        } else if (chartState == 0) {
            unit = this.chartState.weightUnits[unitType];
        } else if (chartState == 1) {
            unit = this.chartState.heightUnits[unitType];
        } else {
            unit = this.chartState.otherUnits[unitType];
        }
        activityLog.setDisplayUnit(chartState, unit);
        showAlert("Saved", "Display Unit Saved", AlertType.INFO, false, null,
        true);
    }

    /**
     * Keeps a label/unit pair of fields in step with the chosen unit and returns the new form
     * size. When the chosen unit equals checkType and the field is still a single TextField, the
     * field becomes a bold StringItem plus two TextFields. When the unit differs and the split is
     * present, it collapses back to one TextField. The caller must use the returned size, because
     * later items move by two.
     */
    private int refreshFieldPair(Form form, int labelPos, String labelBase,
    byte unitTable[], byte checkType, byte dataType) {
        // The unit ChoiceGroup sits dataType positions past the label. When the field is already
        // split into a StringItem and two TextFields, it sits 2*dataType further on. With dataType
        // 1, that is labelPos+1 unsplit and labelPos+3 split.
        int choicePos = labelPos + dataType;
        Item heightItem = (Item) form.get(labelPos);
        if ((heightItem instanceof StringItem)) {
            choicePos += dataType * 2;
        }
        int unitType = ((ChoiceGroup) form.get(choicePos)).getSelectedIndex();
        String fullLabel = formatLabel(labelBase,
        this.unitConverter.unitSuffixes[unitTable[unitType]]);

        if ((unitTable[unitType]==checkType)
        && ((form.get(labelPos) instanceof TextField))) {
            String sub1 = "Ft:";
            String sub2 = "In:";
            if (checkType == 12) { // stones and pounds
               sub1 = "St:";
               sub2 = "Lb:";
            }
            StringItem prompt = new StringItem("",
            new StringBuffer().append(fullLabel).append("\n").toString());
            prompt.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // Order matters: the StringItem replaces the label first, then the two inserts follow
            // it. Later code treats a StringItem at this slot as the sign that two TextFields come
            // next.
            form.set(labelPos++, prompt);
            form.insert(labelPos++, new TextField(sub1, "", 10, TextField.DECIMAL));
            form.insert(labelPos, new TextField(sub2, "", 10, TextField.DECIMAL));
        } else if ((unitTable[unitType]!=checkType)
        && ((form.get((labelPos)) instanceof StringItem))) {
            form.set(labelPos++, new TextField(fullLabel, "", 10, TextField.DECIMAL));
            // Both deletes use the same index because the first delete shifts the second TextField
            // down into labelPos.
            form.delete(labelPos);
            form.delete(labelPos);
        }
        return form.size();
    }

    /**
     * Works like refreshFieldPair, except that the ChoiceGroup comes right before the value field.
     * That is the layout createProfileForm builds (unit choice, then TextField).
     */
    private int refreshField(Form form, int labelPos, String labelBase,
    byte unitTable[], byte checkType) {
        int unitType = ((ChoiceGroup) form.get(labelPos)).getSelectedIndex();
        String fullLabel = formatLabel(labelBase,
        this.unitConverter.unitSuffixes[unitTable[unitType]]);
        labelPos++;
        if (unitTable[unitType]==checkType
        && form.get(labelPos) instanceof TextField) {
            String sub1 = "Ft:";
            String sub2 = "In:";
            if (checkType == 12) { // stones and pounds
                sub1 = "St:";
                sub2 = "Lb:";
            }
            StringItem prompt = new StringItem("",
            new StringBuffer().append(fullLabel).append("\n").toString());
            prompt.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.set(labelPos++, prompt);
            form.insert(labelPos++, new TextField(sub1, "", 10, TextField.DECIMAL));
            form.insert(labelPos, new TextField(sub2, "", 10, TextField.DECIMAL));
        } else if ((unitTable[unitType]!=checkType)
        && ((form.get(labelPos) instanceof StringItem))) {
            form.set(labelPos++, new TextField(fullLabel, "", 10, TextField.DECIMAL));
            form.delete(labelPos);
            form.delete(labelPos);
        }
        return form.size();
    }

    /**
     * Builds a two-part value such as 5' 10" by default, or 11st 3lbs when unitType is 12, with
     * each part formatted to 3.
     */
    private String formatMeasurement(float[] input, byte unitType) {
        String unit1 = "\' ";
        String unit2 = "\"";
        if (unitType == 12) { // stones and pounds
            unit1 = "st ";
            unit2 = "lbs";
        }
        StringBuffer output;
        (output = new StringBuffer()).append(
        formatNumber(input[0], (byte) 3));
        output.append(unit1).append(
        formatNumber(input[1], (byte) 3));
        output.append(unit2);
        return output.toString();
    }

    // Advanced Mode
    private void showAdvancedModeSettings() {
        currentForm = new Form("Advanced Mode");
        
        currentForm.append("Use Advanced Mode to view more nutrients.\n");
        ChoiceGroup mode = new ChoiceGroup("Advanced Mode:", Choice.EXCLUSIVE,
        new String[]{"on", "off"}, null);
        boolean saved = activityLog.isAdvancedMode();
        if (saved) {
            mode.setSelectedIndex(1, true);
        } else {
            mode.setSelectedIndex(0, true);
        }
        currentForm.append(mode);
        
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        
        screenId = 111;
        display.setCurrent(currentForm);
    }

    /**
     * Choice index 0 is "on" and index 1 is "off". Index 1 sets active to true and index 0 sets it
     * to false. showAdvancedModeSettings uses the same mapping when it preselects from
     * isAdvancedMode.
     */
    private void saveAdvancedMode(Form screen) {
        int call = ((ChoiceGroup) screen.get(1)).getSelectedIndex();
        String text = "on";
        active = false;
        if (call==1) {
            active = true;
            text = "off";
        } else {
            active = false;
        }
        activityLog.setAdvancedMode(active);
        showAlert("Saved", new StringBuffer().append("Advanced mode is ").append(
        text).toString(), AlertType.INFO, false, null, true);
    }

    // Reset
    private void confirmReset() {
        clearList(currentList);
        showAlert("Reset?",
        "Are you sure you want to reset? All saved data will be deleted.",
        AlertType.WARNING, true, null, true);
        screenId = 103;
    }

    /**
     * Clears stored data and replaces both navigation stacks, so Back cannot return to screens
     * that show deleted data.
     */
    private void resetData() {
        activityLog.clearAll();
        // go back to the top level
        backStack = new Stack();
        formStack = new Stack();
        System.gc();
        display.setCurrent(buildWelcomeScreen());
    }

    /**
     * Clears saved body data first. Date of birth and gender are kept from chartState before
     * reset() so the new profile form can be prefilled with them.
     */
    private void showKcalProjection() {
        activityLog.clearBodyData();
        activityLog.saveBody(0, 0, (byte) 0, true);
        int prevDob = chartState.birthDate;
        byte gender = chartState.genderCode;
        chartState.reset();
        currentForm = (Form) createProfileForm("Kcal Projection", prevDob, gender);
        String levels[] = {"Sedentary", "Lightly active", "Mod. active",
        "Very active", "Extremely active"};
        ChoiceGroup intensity = new ChoiceGroup("Activity Level:", Choice.EXCLUSIVE,
        levels, null);
        // Inserting at 1 puts the activity level before the first spacer. saveProfile skips one
        // extra item when activity is true and reads the level from index 1.
        currentForm.insert(1, intensity);
        currentForm.setItemStateListener(this);
        currentForm.setCommandListener(this);
        currentForm.addCommand(backCommand);
        currentForm.addCommand(okCommand);
        screenId = 110;
        display.setCurrent(currentForm);
    }

    /**
     * Layout: text, spacer, date, spacer, gender, spacer, weight unit choice, weight field,
     * spacer, height unit choice, height field. saveProfile and refreshField depend on this order.
     */
    private Displayable createProfileForm(String heading, int prevDob, byte gender) {
        Form result = new Form(heading);

        result.append("Please enter all values.");
        result.append(new Spacer(result.getWidth(), 10));
        
        DateField dob = new DateField("Date of birth: ", DateField.DATE);
        if (prevDob > 0) {
            // prevDob is stored in seconds. The l suffix makes the multiply long, because prevDob
            // * 1000 in int overflows for dates past about 25 days after the epoch.
            dob.setDate(new Date(prevDob * 1000l));
        } else {
            dob.setDate(new Date());
        }
        result.append(dob);
        result.append(new Spacer(result.getWidth(), 10));
        
        ChoiceGroup genderChoice = new ChoiceGroup("Gender:", Choice.EXCLUSIVE,
        FieldSpecs.genderOptions, null);
        if (gender == 0) {
            genderChoice.setSelectedIndex(0, true);
        } else {
            genderChoice.setSelectedIndex(1, true);
        }
        result.append(genderChoice);
        result.append(new Spacer(result.getWidth(), 10));
        String label = formatLabel("Weight",
        this.unitConverter.unitSuffixes[chartState.defaultUnits[0]]);
        result.append(createUnitChoice(FieldSpecs.labels[0],
        chartState.weightUnits, chartState.defaultUnits[0]));
        result.append(new TextField(label, "", 10,
        TextField.DECIMAL));
        result.append(new Spacer(result.getWidth(), 10));
        
        String label2 = formatLabel("Height",
        this.unitConverter.unitSuffixes[chartState.defaultUnits[1]]);
        result.append(createUnitChoice(FieldSpecs.labels[1],
        chartState.heightUnits, chartState.defaultUnits[1]));
        result.append(new TextField(label2,
        "", 10, TextField.DECIMAL));

        return result;
    }

    /**
     * Reads the form built by createProfileForm and returns with an error alert when the date of
     * birth or a needed value is missing. Date 0, meaning no date or the epoch itself, is treated
     * as missing.
     */
    private void saveProfile(Form form, boolean activity) {
        int date = 0;
        int gender = 0;
        float weightFt = 0;
        float weightIn = 0;
        float heightFt = 0;
        float heightIn = 0;
        int formPtr = 1;
        String value = null;

        formPtr++; // skip spacer
        if (activity) {
            formPtr++; // skip the activity level choice
        }

        Date dob;
        if ((dob = ((DateField) form.get(formPtr++)).getDate()) != null) {
            // Stored as whole seconds in an int, which matches the prevDob handling in
            // createProfileForm.
            date = (int) (dob.getTime() / 1000);
        }

        formPtr++; // skip spacer
        gender = ((ChoiceGroup) form.get(formPtr++)).getSelectedIndex() == 1 ? 1
        : 0;
        formPtr++; // skip spacer
        byte weightUnits = this.chartState.weightUnits[(byte) ((ChoiceGroup) form
        .get(formPtr++)).getSelectedIndex()];

        Item weight = (Item) form.get(formPtr);
        if ((weight instanceof StringItem)) {
            formPtr++;
            weightFt = ((value = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(value));
            weightIn = ((value = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(value));
        } else {
            weightFt = ((value = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(value));
        }

        formPtr++; // skip spacer
        byte heightUnits = this.chartState.heightUnits[(byte) ((ChoiceGroup) form
        .get(formPtr++)).getSelectedIndex()];
        Item height = (Item) form.get(formPtr);
        if ((height instanceof StringItem)) {
            formPtr++;
            heightFt = ((value = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(value));
            // formPtr is not advanced here because this is the last field on the form.
            heightIn = ((value = ((TextField) form.get(formPtr)).getString()).equals("") ? 0
                            : Float.parseFloat(value));
        } else {
            heightFt = ((value = ((TextField) form.get(formPtr)).getString()).equals("") ? 0
                            : Float.parseFloat(value));
        }

        if (date != 0) { // must have dob
            // weight unit 12 is stones and pounds, height unit 11 is feet and inches
            if (weightFt == 0 && weightUnits != 12) {
                showAlert("Error", "Please enter all values",
                AlertType.ERROR, false, null, true);
                return;
            }
            if (heightFt == 0 && heightUnits != 11) {
                showAlert("Error", "Please enter all values",
                AlertType.ERROR, false, null, true);
                return;
            }
            if (weightFt == 0 && weightIn == 0 && weightUnits == 12) {
                showAlert("Error", "Please enter all values",
                AlertType.ERROR, false, null, true);
                return;
            }
            if (heightFt == 0 && heightIn == 0 && heightUnits == 11) {
                showAlert("Error", "Please enter all values",
                AlertType.ERROR, false, null, true);
                return;
            }
            float realWeight = unitConverter.convert(weightFt, weightIn, weightUnits);
            float realHeight = unitConverter.convert(heightFt, heightIn, heightUnits);
            if (activity) {
                byte activityLevel = (byte) ((ChoiceGroup) form.get(1))
                .getSelectedIndex();
                // The projection takes height converted with unit code 0 and the flag true. The
                // weight goes in as converted above.
                showKcalResult(date, (byte) gender, realWeight,
                UnitConverter.convert(realHeight, (byte) 0, true),
                activityLevel);
            } else {
                this.startWorker(date, (byte) gender, realWeight, realHeight);
            }

        } else {
            showAlert("Error", "Please enter all values", AlertType.ERROR,
            false, null, true);
        }
    }

    // projections

    private void showKcalResult(int date, byte gender, float weightKg,
    float heightCm, byte activityLevel) {
        // Activity multipliers, in the same order as the levels shown on the Kcal Projection form.
        // Index 2 (Mod. active) scales the estimate by 1.55.
        double[] levels = {1.2, 1.375, 1.55, 1.725, 1.9};
        double bmr = FieldSpecs.estimateBmr(gender, weightKg, heightCm,
        FieldSpecs.ageYears(date));
        bmr *= levels[activityLevel];
        String bmrStr = formatNumber(bmr, (byte) 3);
        showAlert("Kcal Projection", new StringBuffer().append(
        "Your estimated kcal expenditure is ").append(bmrStr).append(
        "kcal").toString(), AlertType.INFO, false, null, true);
    }

    private void showAnalysisMenu() {
        currentList = createList("Analysis", new String[]{"Food Diary",
        "Nutrient Intake", "Activity Diary",
        "Activity Totals", "Body Data"}, new String[]{"12.png", "14.png",
        "ball_s.png", "ball_s.png", "person.png"}, new Command[]{selectCommand, backCommand},
        false, false);
        screenId = 9;
        display.setCurrent(currentList);
    }

    private void handleAnalysisChoice(byte currentCode) {
        clearList(currentList);
        switch (currentCode){
            case 0:
                showDiaryList((byte) 0);
                break;
            case 2:
                showDiaryList((byte) 1);
                break;
            case 3:
                showActivityList("Activities", (byte) 24);
                break;
            case 1:
                showList("Nutrients", (byte) 11);
                break;
            case 4:
                showActivityPicker("Body Data", (byte) 30, false,
                false, true);
                break;
        }
    }

    private Displayable showDiaryList(byte diaryType) {
        boolean foods = activityLog.hasItems(diaryType, 0);
        String[] items = null;
        String label = "";
        int codeForLater = 0;
        if (diaryType == 0) {
            label = "Food Diary";
            codeForLater = 10;
        } else if (diaryType == 1) {
            label = "Activity Diary";
            codeForLater = 22;
        }
        int size = 0;
        // entryDates is only trusted after hasItems reports data. With no entries, a plain form
        // with only Back replaces the list.
        if (foods && (data.entryDates != null)) {
            size = data.entryDates.length;
        }
        if (size==0) {
            String message = "";
            if (diaryType == 0) {
                message = "No Foods have been saved.";
            } else if (diaryType == 1) {
                message = "No Activities have been saved.";
            }
            currentForm = null;
            currentForm = new Form(label);
            currentForm.append(message);
            currentForm.addCommand(backCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
            return currentForm;
        }

        items = new String[size];
        StringBuffer description = new StringBuffer();
        // One reused buffer is cleared after each row, so no new StringBuffer is made per entry.
        for (short c = 0; c < data.entryDates.length; c++) {
            description.append(formatDate(data.entryDates[c], true, false));
            description.append(" (");
            description.append(data.entryCounts[c]);
            description.append(" items)");
            items[c] = description.toString();
            description.delete(0, description.length());
        }

        currentList = createList(label, items, null, new Command[]{selectCommand, backCommand},
        false, false);
        
        display.setCurrent(currentList);
        screenId = (byte) codeForLater;
        return currentList;
    }

    private Displayable showDiaryEntries(byte date, boolean items,
    byte diaryType) {
        if (items) {
            clearList(currentList);
        }
        String label = "";
        int call = 0;
        if (diaryType == 0) {
            label = "Food Diary";
            call = 12;
        } else if (diaryType == 1) {
            label = "Activity Diary";
            call = 23;
        }
        boolean foods = activityLog.hasEntries(date, diaryType, null);
        StringBuffer description = new StringBuffer();
        int size = 0;
        // Note the check is !foods here, the opposite sense of the hasItems check in
        // showDiaryList.
        if (!foods && (data.itemDates != null)) {
            size = data.itemDates.length;
        }
        String[] result = null;
        Command[] commands = null;
        if (size > 0) {
            result = new String[size];
            for (short c = 0; c < data.itemDates.length; c++) {
                description.append(formatTime(data.itemDates[c], true));
                description.append(" ");
                description.append(data
                                .describe(data.itemCodes[c], data.itemUnits[c],
                                                false, diaryType, false));
                description.append(": ");
                if (diaryType == 0) {
                    description.append(formatNumber(data.itemEnergy[c],
                                    (byte) 3));
                    description.append(" (");
                    description.append(formatNumber(data.itemAmounts[c],
                                    (byte) 3));
                    if (DiaryData.isLiquidUnit(data.itemUnits[c])) {
                        description.append("ml");
                    } else {
                        description.append("g");
                    }
                    description.append(")");
                } else if (diaryType == 1) {
                    description.append(formatNumber(data.itemEnergy[c],
                                    (byte) 3));
                    description.append("kcal ");
                    description.append(formatNumber(data.itemAmounts[c],
                                    (byte) 3));
                    description.append("mins ");
                    // Distances are shown in the saved distance unit, falling back to the data
                    // default when none is saved (-1).
                    byte unit = activityLog.getUnit(10); // distance display unit
                    if (unit == -1) {
                        unit = data.defaultUnit;
                    }
                    description.append(formatNumber(UnitConverter.convert(data.itemQuantities[c], unit, true),
                                    (byte) 3));
                    description.append(unitConverter.unitSuffixes[unit]).append(" ");
                }
                result[c] = description.toString();
                description.delete(0, description.length());
            }
            commands = new Command[]{deleteCommand, editCommand, selectCommand,
            backCommand};
            screenId = (byte) call;
        } else {
            result = new String[]{"No items in diary"};
            commands = new Command[]{backCommand};
            // -1 marks the empty list, so no item selection is processed for it.
            screenId = (byte) -1;
        }

        currentList = createList(label, result, null, commands, false, false);
        
        display.setCurrent(currentList);
        return currentList;
    }

    
}
