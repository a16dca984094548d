package unnamed;

import com.wirefile.Application;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// Part of the ActivityScreens class: the screens for choosing and editing activities, the search
// and result lists, and the saving of activity entries with limit checks. Its other members are
// declared in the other parts of the class.
public final class ActivityScreens implements CommandListener, ItemStateListener, ItemCommandListener {

    private Display display;
    private Application application;
    private static Displayable cachedScreen;

    // UI Controls
    private static final Command selectCommand            = new Command("Select",                Command.SCREEN, 1);
    private static final Command okCommand                = new Command("OK",                    Command.OK,     1);
    private static final Command searchCommand            = new Command("Search",                Command.SCREEN, 1);
    private static final Command saveCommand              = new Command("Save",                  Command.SCREEN, 1);
    private static final Command consumeCommand           = new Command("Consume",               Command.SCREEN, 1);
    private static final Command saveEditCommand          = new Command("Save",                  Command.SCREEN, 1);
    private static final Command addToFoodsCommand        = new Command("Add to My Foods",       Command.SCREEN, 1);
    private static final Command addToMyActivitiesCommand = new Command("Add to My Activities",  Command.SCREEN, 1);
    private static final Command addNewFoodCommand        = new Command("Add New Food",          Command.SCREEN, 1);
    private static final Command addNewActivityCommand    = new Command("Add New Activity",      Command.SCREEN, 1);
    private static final Command editCommand              = new Command("Edit",                  Command.ITEM,   1);
    private static final Command continueCommand          = new Command("Continue",              Command.SCREEN, 1);
    private static final Command deleteCommand2;
    private static final Command backCommand;

    // Screen Current
    private ListScreen mainMenu;
    private List currentList;
    private Form currentForm;
    private byte screenId;

    private byte lastState;
    private DiaryData data;
    private FoodManager activityLog;
    private FieldSpecs chartState;
    private UnitConverter unitConverter;

    private void showCommonMeasurements()
    {
        this.pushScreen(currentForm);
        String[] measurements = data.getCommonMeasurements();
        Command[] commands = { selectCommand, backCommand };
        currentList = this.createList("Common Measurements", measurements, new String[] { "knifefork_s.png" }, commands, false, false);
        this.screenId = 67;
        this.display.setCurrent(this.currentList);
    }

    private void showCategory(byte category)
    {
        this.pushScreen(currentList);
        String[] foods = data.getMeasurements(category);
        Command[] commands = { selectCommand, backCommand };
        currentList = this.createList(data.measurementCategoryNames[category], foods, new String[] { "knifefork_s.png" }, commands, false, false);
        this.screenId = 68;
        this.display.setCurrent(currentList);
    }

    private void showSubCategory(byte subCategory)
    {
        this.pushScreen(currentList);
        int index = data.selectionPath[0];
        int subScreen = data.categoryIndexTable[index][data.selectionPath[subCategory + 1]];
        this.showCategory((byte)subScreen);
    }

    private void fillSearchField(String search)
    {
        this.navigateBack(this.lastState);
        TextField searchField = (TextField)this.currentForm.get(2);
        searchField.setString(search);
    }

    private void showActivityMenu()
    {
        String[] labels = new String[] { "Activities", "View Activity Plan", "Activity Limits", "Tracked Activities" };
        String[] images = new String[] { "ball_s.png", "binoc_s.png", "myitem.png", "myitem.png" };
        Command[] commands = new Command[] { selectCommand, backCommand };
        this.currentList = this.createList("Activity", labels, images, commands, false, false);
        this.screenId = 16;
        this.display.setCurrent(this.currentList);
    }

    private void handleActivityMenu(byte index)
    {
        pushScreen(currentList);
        switch(index)
        {
			case 0:
				showItemList(data.activityGroupNames, "Activity", "Activities", (byte)17, (byte)1);
				break;
			case 1:
				showPlanDetails("Activity Plan", (byte)1);
				break;
			case 2:
				showLimitChoices((byte)3, "Activity Totals", DiaryData.activityTotalNames, (byte)35);
				break;
			case 3:
				createTrackedScreen((byte)1, (byte)90);
				break;
			default:
				break;
		}
    }

    private void showMyActivities(String group)
    {
        this.pushScreen(this.currentList);
        String[] myActivities;
        if((myActivities = data.getActivitiesInGroup(group)) == null || myActivities.length == 0)
            myActivities = new String[] { "No activities in group" };
        Command[] commands = new Command[] { selectCommand, addToMyActivitiesCommand, backCommand };
        this.currentList = this.createList("Activities", myActivities, new String[] { "ball_s.png" }, commands, false, false);
        this.screenId = 18;
        this.display.setCurrent(this.currentList);
    }

    private void showActivityEditor(byte index, boolean edit)
    {
        this.pushScreen(this.currentList);
        String title;
        String duration;
        String distance;
        long millis = 0L;
        short activityId = 0;
        javax.microedition.lcdui.TextField durationInput = null;
        javax.microedition.lcdui.TextField distanceInput = null;
        int typeDateTime = 0;
        duration = "0";
        distance = "0";
        float mets = 0.0F;
        String activityName = null;
        // Stored distance unit; -1 when none has been chosen yet
        byte distanceUnit = this.activityLog.getSetting(10);
        if(distanceUnit == -1)
            distanceUnit = this.data.defaultDistanceUnit;
        if(edit)
        {
            this.data.editIndex = (short)index;
            activityId = this.data.entryIds[index];
            title = "Edit Activity";
            duration = this.formatNumber(this.data.entryDurations[index], (byte)3);
            distance = this.formatNumber(UnitConverter.convert(this.data.entryDistances[index], distanceUnit, true), (byte)3);
            // Entry times are stored in seconds and DateField works in milliseconds, so the value
            // is scaled by 1000. The product is int arithmetic and is only widened to long
            // afterwards, so a timestamp above about 2,147,483 seconds wraps before it reaches
            // millis.
            millis = this.data.entryTimes[index] * 1000;
            activityName = this.data.getItemName(activityId, this.data.entryTypes[index], true, (byte)1, false);
            mets = this.data.getMets(activityId, this.data.entryTypes[index]);
            // DateField mode 2 is DATE_TIME. An edited entry shows both its date and its time.
            typeDateTime = 2;
        } else
        {
            activityId = this.data.itemIds[index];
            title = "Activity";
            millis = System.currentTimeMillis();
            activityName = this.data.itemNames[index];
            // The add path passes the list index first and the id second, while the edit path
            // passes the id first and the entry type second.
            mets = this.data.getMets(index, activityId);
            // DateField mode 3 is TIME. A new entry shows only the time of day, and the date comes
            // from the current time held in millis.
            typeDateTime = 3;
        }
        this.currentForm = null;
        this.currentForm = new Form(title);
        StringBuffer buffer = new StringBuffer();
        buffer.append(activityName);
        buffer.append("\n");
        this.currentForm.append(buffer.toString());
        // TextField constraint 5 is DECIMAL, so the field only accepts decimal numbers. The 8 caps
        // the entry at eight characters.
        durationInput = new TextField("Duration (mins)", duration, 8, 5);
        this.currentForm.append(durationInput);
        buffer = new StringBuffer();
        buffer.append("Distance (");
        buffer.append(this.unitConverter.unitLabels[distanceUnit]);
        buffer.append(")");
        distanceInput = new TextField(buffer.toString(), distance, 8, 5);
        this.currentForm.append(distanceInput);
        ChoiceGroup distanceChoices = this.createUnitChoice("Distance", this.data.distanceUnits, distanceUnit);
        this.currentForm.append(distanceChoices);
        DateField dateField = new DateField("Time: ", typeDateTime);
        Date d1 = new Date(millis);
        dateField.setDate(d1);
        this.currentForm.append(dateField);
        // The "Also add to My Activities" choice is appended only when the activity is not already
        // one of the user's items. saveActivity reads form item 5 as a ChoiceGroup only in that
        // case, so the order of the items above must not change.
        if(!this.activityLog.isInMyItems(activityId, (byte)1))
        {
            ChoiceGroup addToMyActivities = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "Also add to My Activities" }, null);
            addToMyActivities.setSelectedIndex(0, false);
            this.currentForm.append(addToMyActivities);
        } else
        {
            this.currentForm.append("This activity is currently in My Activities.\n");
        }
        buffer = new StringBuffer();
        buffer.append("\nMets Value: ");
        buffer.append(this.formatNumber(mets, (byte)3));
        this.currentForm.append(buffer.toString());
        if(edit)
            this.currentForm.addCommand(ActivityScreens.saveEditCommand);
        else
            this.currentForm.addCommand(saveCommand);
        this.currentForm.addCommand(backCommand);
        this.currentForm.setCommandListener(this);
        this.currentForm.setItemStateListener(this);
        this.screenId = 21;
        this.display.setCurrent(this.currentForm);
    }

    private void saveActivity(javax.microedition.lcdui.Form addActivityForm, boolean isEdit)
    {
        StringBuffer buffer = null;
        int day = 0;
        int time = 0;
        float duration = 0.0F;
        float distance = 0.0F;
        boolean addToMyActivities = false;
        // The form items are read by position: 1 is duration, 2 is distance, 3 is the unit choice
        // and 4 is the date. An empty field counts as zero. Text that is not a number makes
        // parseFloat throw NumberFormatException.
        String durationStr = ((javax.microedition.lcdui.TextField)addActivityForm.get(1)).getString();
        if(!durationStr.equals(""))
        {
            duration = java.lang.Float.parseFloat(durationStr);
        }
        String distanceStr = ((javax.microedition.lcdui.TextField)addActivityForm.get(2)).getString();
        if(!distanceStr.equals(""))
        {
            distance = java.lang.Float.parseFloat(distanceStr);
        }
        javax.microedition.lcdui.ChoiceGroup choices = (javax.microedition.lcdui.ChoiceGroup)addActivityForm.get(3);
        // The selected choice index is mapped through distanceUnits to get the stored unit code.
        // This relies on createUnitChoice listing the units in the same order as that array.
        byte distanceUnit = this.data.distanceUnits[(byte)choices.getSelectedIndex()];
        long millis = ((javax.microedition.lcdui.DateField)addActivityForm.get(4)).getDate().getTime();
        if(this.data.itemIds[this.data.selectedItem] >= 0 && addActivityForm.get(5) instanceof javax.microedition.lcdui.ChoiceGroup)
        {
            choices = (javax.microedition.lcdui.ChoiceGroup)addActivityForm.get(5);
            addToMyActivities = choices.isSelected(0);
        }
        if(isEdit)
        {
            // When editing, the whole timestamp is stored in seconds as the time, and day stays 0.
            time = (int)(millis / 1000L);
        } else
        {
            // Time of day in seconds; the full timestamp gives the day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(millis));
            // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE. Seconds are dropped, so for
            // example 14:30:45 becomes 52200.
            time = calendar.get(11) * 60 * 60 + calendar.get(12) * 60;
            // The day is passed on as the full timestamp in seconds. FoodManager.toDay reduces it
            // to a day later.
            day = (int)(millis / 1000L);
        }
        int invalid = 0;
        String errorField = "";
        // The distance check runs second, so when both values are invalid the alert names only
        // Distance. A duration of zero is rejected, but a distance of zero is allowed.
        if(duration <= 0.0F)
        {
            invalid = 1;
            errorField = "Duration";
        }
        if(distance < 0.0F)
        {
            invalid = 1;
            errorField = "Distance";
        }
        if(invalid != 0)
        {
            buffer = new StringBuffer();
            buffer.append("Value for \"");
            buffer.append(errorField);
            buffer.append("\" must be great than 0");
            this.showAlert("Error", buffer.toString(), AlertType.ERROR, false, null, true);
            return;
        }
        // The distance is converted to the metric base before it is stored. The alert further down
        // still shows the value as the user entered it, in the chosen unit.
        float metricDistance = UnitConverter.convert(distance, distanceUnit, false);
        float calsBurned = 0.0F;
        short activityId;
        short itemType;
        float[] totals;
        String name;
        if(isEdit)
        {
            short editIndex = this.data.editIndex;
            activityId = this.data.entryIds[editIndex];
            itemType = this.data.entryTypes[editIndex];
            float oldCalories = this.data.entryCalories[editIndex];
            float oldDuration = this.data.entryDurations[editIndex];
            float oldDistance = this.data.entryDistances[editIndex];
            int oldTime = this.data.entryTimes[editIndex];
            // Entries with a negative id burn no calories, so calsBurned stays 0. The totals and
            // the stored entry then show 0 kcal.
            if(activityId >= 0)
                calsBurned = this.calculateCalories(this.data.getMets(activityId, itemType), duration);
            // The new totals are computed before updateActivity, while the old calorie, duration
            // and distance values of the entry are still at hand. The difference between old and
            // new is applied to the day's totals.
            totals = this.activityLog.computeEditTotals(calsBurned, duration, metricDistance, oldCalories, oldDuration, oldDistance);
            this.activityLog.updateActivity(calsBurned, duration, metricDistance, time, activityId, itemType, oldCalories, oldDuration, oldDistance, oldTime);
            name = this.data.editName;
        } else
        {
            if(this.data.itemIds[this.data.selectedItem] >= 0)
                calsBurned = this.calculateCalories(this.data.itemMets[this.data.selectedItem], duration);
            totals = this.activityLog.computeAddTotals(calsBurned, duration, metricDistance, day);
            itemType = this.data.getItemType(this.data.selectedItem);
            activityId = this.data.itemIds[this.data.selectedItem];
            this.activityLog.addActivity(calsBurned, duration, metricDistance, time, activityId, itemType, day);
            name = this.data.itemNames[this.data.selectedItem];
        }
        this.data.lastName = name;
        this.data.lastId = activityId;
        this.data.lastType = itemType;
        // lastDay is what checkLimits compares against the current day, so limit warnings are only
        // raised for entries on the current day.
        this.data.lastDay = FoodManager.toDay(day);
        this.data.lastTotals = totals;
        if(addToMyActivities)
            this.activityLog.addToMyItems(activityId, itemType, (byte)0, 0.0F, (byte)1, false, true);
        buffer = new StringBuffer();
        buffer.append(name);
        if(addToMyActivities)
        {
            buffer.append("\n\n");
            buffer.append("Added to My Activities");
        }
        buffer.append("\n\nDuration: ");
        buffer.append(this.formatNumber(duration, (byte)3));
        buffer.append("mins\nDistance: ");
        buffer.append(this.formatNumber(distance, (byte)3));
        buffer.append(this.unitConverter.unitLabels[distanceUnit]);
        buffer.append("\nCals Burned: ");
        buffer.append(this.formatNumber(calsBurned, (byte)3));
        buffer.append("kcal\nTime: ");
        buffer.append(formatTime(time, true));
        if(!isEdit)
        {
            buffer.append("\nDate: ");
            buffer.append(formatDate(day, true, false));
        }
        String title = "Activity Saved";
        if(isEdit)
        {
            title = "Activity Edited";
            // After an edit the diary page is redrawn from the stored data so the changed entry
            // shows there.
            this.activityLog.refreshDiary((byte)this.data.currentPage, (byte)1, null);
        }
        this.screenId = 100;
        this.showAlert(title, buffer.toString(), AlertType.INFO, true, null, false);
    }

    /**
     * Calories are estimated as the daily calorie figure spread over the 1440 minutes of a day,
     * times the minutes of activity, times the METs. For example, 2000 kcal / 1440 × 30 min × 8
     * METs ≈ 333.3 kcal. A negative result is clamped to zero.
     */
    private float calculateCalories(float mets, float duration)
    {
        float caloriesBurned = 0.0F;
        double bmr = 0.0D;
        double bmrMins = 0.0D;
        bmr = this.chartState.getDailyCalories();
        bmrMins = bmr / 1440D;
        caloriesBurned = (float)(bmrMins * (double)duration * (double)mets);
        if(caloriesBurned < 0.0F)
            caloriesBurned = 0.0F;
        return caloriesBurned;
    }

    // Shared list builder for activity/food list
    private void showItemList(String[] data, String title, String subtitle, byte screenId, byte iconType)
    {
        // The three fixed options always take list slots 0 to 2, and the group names come after
        // them. That is why handleListChoice treats an scrId above 2 as a group row.
        String[] optionLabels = { "Search", "My " + subtitle, "Create New " + title };
        String[] optionImages = { "binoc_s.png", "myitem.png", "myitem.png" };
        int len = 0;
        String[] images;
        if(data != null)
            len = data.length;
        String labels[] = new String[optionLabels.length + len];
        images = new String[optionLabels.length + len];
        byte i;
        for(i = 0; i < optionLabels.length; i++)
        {
            labels[i] = optionLabels[i];
            images[i] = optionImages[i];
        }

        if(iconType == 1)
        {
            for(byte b = 0; b < len; b++)
            {
                labels[i] = data[b];
                images[i] = "ball_s.png";
                i++;
            }
        } else
        if(iconType == 0)
        {
            for(byte b = 0; b < len; b++)
            {
                labels[i] = data[b];
                // The food group icon file is named after the group id. The loop relies on
                // foodGroupIds having at least as many entries as the group names passed in.
                images[i] = "" + this.data.foodGroupIds[b] + ".png";
                i++;
            }
        }
        this.currentList = this.createList(title, labels, images, new Command[] { selectCommand, backCommand }, false, false);
        this.screenId = screenId;
        this.display.setCurrent(currentList);
    }

    // Shared list handlers
    private void handleListChoice(byte scrId, String name, byte selectedIndex)
    {
        // Here scrId is the row selected in the list built by showItemList, and selectedIndex
        // tells the food list (0) from the activity list (1).
        if(scrId == 0)
        {
            this.showSearchForm(selectedIndex, false, false, false, false, false, false);
        } else
        if(scrId == 1)
        {
            this.pushScreen(currentList);
            if(selectedIndex == 0)
            {
                this.showFoodSearch(selectedIndex, (byte)56);
            } else
            if(selectedIndex == 1)
                this.showActivityList(selectedIndex, "My Activities", (byte)57);
        } else
        if(scrId == 2)
        {
            this.pushScreen(currentList);
            if(selectedIndex == 0)
            {
                this.data.resetNewItem();
                this.showFoodForm(false, (byte)0, false);
            } else
            if(selectedIndex == 1)
                this.showNameForm("Create a new activity", "My Activities", (byte)42, false, (byte)0, selectedIndex);
        } else
        if(scrId > 2 && scrId <= this.currentList.size() - 1)
            if(selectedIndex == 0)
                this.showFoodGroup(name);
            else
            if(selectedIndex == 1)
                this.showMyActivities(name);
    }

    private void showSearchForm(byte type, boolean fromForm, boolean createLimit, boolean isMainMenu, boolean fromDiary, boolean searchMyItems, boolean combository)
	{
		// The search form is pushed from the current list unless it was opened from a form or
		// there is no list yet. Going back then returns to the right screen.
		if(!fromForm && currentList != null)
			pushScreen(currentList);
		else
			pushScreen(currentForm);
		String objective = "";
		int screenId = 0;
		String title = "Search";
		// The screenId set here decides how the search command is handled later. Each origin of
		// the search (form, main menu, diary, or own items) gets its own id so the results can go
		// back to where the search started.
		if(type == 0)
		{
			if(fromForm)
				screenId = 72;
			else
			if(isMainMenu)
				screenId = 81;
			else
			if(fromDiary)
				screenId = 91;
			else
			if(searchMyItems){
				screenId = 104;
				title = "Search My Foods";
			} else
				screenId = 4;
			objective = "a food";
		} else
		if(type == 1)
		{
			if(isMainMenu)
				screenId = 84;
			else
			if(fromDiary)
				screenId = 92;
			else
			if(searchMyItems){
				screenId = 105;
				title = "Search My Activities";
			}else	
				screenId = 19;
			objective = "an activity";
		} else
		if(type == 2)
		{
			if(createLimit)
				screenId = 62;
			else
				screenId = 60;
			objective = "a nutrient";
		} else
		if(type == 4)
		{
			if(combository)
				screenId = 109;
			else
				screenId = 65;
			objective = "a food";
			title = "Portion Search";
		}
		currentForm = null;
		currentForm = new Form(title);
		currentForm.append("Enter " + objective + " name and press Search");
		TextField search = new TextField("Search:", "", 50, TextField.ANY);
		currentForm.append(search);
		currentForm.addCommand(searchCommand);
		currentForm.addCommand(backCommand);
		currentForm.setCommandListener(this);
		this.screenId = (byte)screenId;
		display.setCurrent(currentForm);
	}

    private void performSearch(String term, byte group, byte scrId)
    {
        pushScreen((Displayable)currentForm);
        // A term that is blank after trimming shows a hint and does not push a results screen.
        if((term = term.trim()).equals(""))
        {
            showAlert("Search", "Enter a search term in the box provided", AlertType.INFO, false, null, true);
            return;
        }
        String foundItems[] = null;
        java.lang.String foundIcons[] = null;
        if(group == 0)
        {
            // Screen 106 searches the user's own items. Entries with a negative id are
            // user-created and get the person icon.
            if(scrId == 106)
            {
                foundItems = this.data.search(term, group);
                foundIcons = new String[this.data.searchResults.length];
                short k = 0;
                for(short j = (short)foundIcons.length; k < j; k++)
                    if(this.data.itemIds[this.data.searchResults[k]] < 0)
                        foundIcons[k] = "person.png";
                    else
                        foundIcons[k] = "12.png";

            } else
            {
                foundItems = this.data.searchFoods(term);
                // Food group icons are only used when the result count matches the number of
                // groups. Any other count uses a single generic icon.
                if(this.data.foodGroupIds.length == foundItems.length)
                {
                    foundIcons = new String[this.data.foodGroupIds.length];
                    short k = 0;
                    for(short j = (short)foundIcons.length; k < j; k++)
                        foundIcons[k] = "" + this.data.foodGroupIds[k] + ".png";

                } else
                {
                    foundIcons = new String[] { "12.png" };
                }
            }
        } else
        if(group == 1)
        {
            if(scrId == 107)
            {
                foundItems = this.data.search(term, group);
                foundIcons = new String[this.data.searchResults.length];
                short k = 0;
                for(short j = (short)foundIcons.length; k < j; k++)
                    if(this.data.itemIds[this.data.searchResults[k]] < 0)
                        foundIcons[k] = "person.png";
                    else
                        foundIcons[k] = "ball_s.png";

            } else
            {
                foundItems = this.data.searchActivities(term);
                foundIcons = new String[] { "ball_s.png" };
            }
        } else
        if(group == 2)
        {
            foundItems = this.data.search(term, group);
            foundIcons = new String[] { "14.png" };
        } else
        if(group == 4)
        {
            foundItems = this.data.search(term, group);
            foundIcons = new String[] { "knifefork_s.png" };
        }
        showResults("Results", foundItems, foundIcons, scrId);
    }

    private void showResults(String title, String[] data, String[] img, byte screenId)
    {
        boolean empty = false;
        Command commandList[];
        if(data == null || data.length == 0)
        {
            data = (new String[] {
                "No items found"
            });
            commandList = (new Command[] {
                backCommand
            });
            img = null;
            empty = true;
        } else
        if(screenId == 109)
            commandList = (new Command[] {
                backCommand
            });
        else
            commandList = (new Command[] {
                selectCommand, backCommand
            });
        currentList = createList(title, data, img, commandList, true, false);
        if(!empty)
            currentList = insertListItem(currentList, 0, "Search Results:", null , true);
        display.setCurrent(currentList);
        this.screenId = screenId;
    }

    private void showTrackedItems(byte group, byte type, byte scrId, String[] list, boolean back)
    {
        if(!back)
            pushScreen(currentList);
        // A group of 0 builds nothing. Other values are 1-based and are shifted down by one before
        // the lookup.
        if(group != 0)
        {
            Command commands[] = { backCommand };
            String title = "";
            String img[] = null;
            if(type == 0)
            {
                title = "Food";
                img = null;
                if(scrId == 74 || scrId == 95)
                    commands = (new Command[] {
                        selectCommand, backCommand
                    });
                else
                if(scrId == 83)
                    commands = (new Command[] {
                        addToFoodsCommand, backCommand
                    });
                else
                    commands = (new Command[] {
                        selectCommand, addToFoodsCommand, backCommand
                    });
            } else
            if(type == 1)
            {
                title = "Activity";
                img = (new String[] {
                    "ball_s.png"
                });
                if(scrId == 96)
                    commands = (new Command[] {
                        selectCommand, backCommand
                    });
                else
                    commands = (new Command[] {
                        selectCommand, addToMyActivitiesCommand, backCommand
                    });
            }
            byte currentGroup = (byte)(group - 1);
            String listData[];
            if(list == null)
            {
                listData = data.getGroupItems(currentGroup, type);
            } else
            {
                listData = list;
            }
            // An empty group shows one placeholder row with Back as its only command, so the
            // placeholder cannot be selected.
            if(listData == null || listData.length == 0)
            {
                listData = (new String[] {
                    "No items found"
                });
                commands = (new Command[] {
                    backCommand
                });
            }
            currentList = createList(title, listData, img, commands, true, true);
            screenId = scrId;
            display.setCurrent(currentList);
        }
    }

    private void checkLimits(byte chartIndex)
    {
        boolean hasAlerts = false;
        StringBuffer message = new StringBuffer();
        if(this.data.lastDay == this.activityLog.getCurrentDay())
        {
            boolean isTracked = activityLog.isTracked((int)this.data.lastId, chartIndex);
            // The single-item check only applies when exactly one tracked item is loaded, and it
            // uses the limits at slot 0. It runs against whatever tracked list was loaded before
            // this call.
            if(isTracked && this.data.trackedIds != null && this.data.trackedIds.length == 1 && this.data.limitEnabled[0])
            {
                float currentValue = activityLog.getTrackedTotal(this.data.lastId, chartIndex);
                float limitMax = this.data.maxLimits[0];
                float limitTarget = this.data.targetLimits[0];
                if(currentValue > limitMax)
                {
                    message.append("Exceeded maximum limit for ");
                    message.append(this.data.lastName);
                    message.append("\n");
                    hasAlerts = true;
                }
                if(currentValue > limitTarget)
                {
                    message.append("Exceeded target limit for ");
                    message.append(this.data.lastName);
                    message.append("\n");
                    hasAlerts = true;
                }
            }
            int type = 2;
            if(chartIndex == 1)
                type = 3;
            // Loading tracked items replaces trackedIds and the limit arrays. Any use of the
            // single-item arrays has to happen before this call.
            if(activityLog.loadTrackedItems((byte)type) && this.data.trackedIds != null)
            {
                StringBuffer maxMessage = new StringBuffer();
                StringBuffer targetMessage = new StringBuffer();
                boolean exceedMax = false;
                boolean exceedTarget = false;
                maxMessage.append("Exceeded maximum limit for ");
                targetMessage.append("Exceeded target limit for ");
                String names[] = null;
                if(type == 2)
                    names = this.data.nutrientNames;
                else
                if(type == 3)
                    names = DiaryData.activityTotalNames;
                for(byte i = 0; i < this.data.trackedIds.length; i++)
                {
                    if(this.data.limitEnabled[i])
                    {
                        short nutrientIndex = this.data.trackedIds[i];
                        float limitMax = this.data.maxLimits[i];
                        float limitTarget = this.data.targetLimits[i];
                        // lastTotals is indexed by the tracked nutrient or total id, so it must
                        // cover every id that can be tracked.
                        float currentValue = this.data.lastTotals[nutrientIndex];
                        if(currentValue > limitMax)
                        {
                            maxMessage.append(names[nutrientIndex]);
                            maxMessage.append(", ");
                            exceedMax = true;
                        }
                        if(currentValue > limitTarget)
                        {
                            targetMessage.append(names[nutrientIndex]);
                            targetMessage.append(", ");
                            exceedTarget = true;
                        }
                    }
                }

                // Drop the trailing ", " from each list
                if(exceedTarget)
                {
                    String limits = targetMessage.toString();
                    // Targets are listed before maximums, and the last two characters are removed
                    // so the list does not end with ", ".
                    message.append(limits.substring(0, limits.length() - 2));
                    message.append("\n");
                    hasAlerts = true;
                }
                if(exceedMax)
                {
                    String limits = maxMessage.toString();
                    message.append(limits.substring(0, limits.length() - 2));
                    message.append("\n");
                    hasAlerts = true;
                }
            }
        }
        if(hasAlerts)
        {
            // When there are warnings, the screen to go back to is passed to the alert, which
            // returns there after it is dismissed. Otherwise that screen is shown straight away.
            Displayable back = navigateBack((byte)-1);
            showAlert("Limits Warning", message.toString(), AlertType.INFO, false, back, true);
            return;
        }
        display.setCurrent(navigateBack((byte)-1));
    }

    private Displayable createTrackedScreen(byte type, byte imgStartType)
    {
        String createMessage = "";
        String msg = "";
        if(type == 0)
        {
            msg = "Choose food...";
            createMessage = "Tracked Food";
        } else
        if(type == 1)
        {
            msg = "Choose Activity...";
            createMessage = "Tracked Activity";
        }
        boolean exists = activityLog.loadTrackedItems(type);
        short ids[] = data.trackedIds;
        short amounts[] = data.trackedTypes;
        String listData[] = null;
        // The list is only built when a tracked set exists. Otherwise showTrackedList receives
        // null as the list.
        if(exists && ids != null)
        {
            // The length is cast to byte, so more than 127 tracked ids would give a wrong or
            // negative array size.
            listData = new String[(byte)ids.length];
            for(byte i = 0; i < listData.length; i++)
                listData[i] = data.getItemName(ids[i], amounts[i], false, type, false);

        }
        return showTrackedList(createMessage, msg, exists, listData, imgStartType);
    }
}
