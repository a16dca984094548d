package unnamed;

import com.wirefile.Application;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ActivityScreens implements CommandListener, ItemStateListener, ItemCommandListener {
    private Display display;
    private Application application;
    private static final Command selectCommand = new Command("Select", 1, 1);
    private static final Command okCommand = new Command("OK", 4, 1);
    private static final Command searchCommand = new Command("Search", 1, 1);
    private static final Command saveCommand = new Command("Save", 1, 1);
    private static final Command consumeCommand = new Command("Consume", 1, 1);
    private static final Command addToMyFoodsCommand = new Command("Add to My Foods", 1, 1);
    private static final Command addToMyActivitiesCommand = new Command("Add to My Activities", 1, 1);
    private static final Command addNewActivityCommand = new Command("Add New Activity", 1, 1);
    private static final Command editCommand = new Command("Edit", 8, 1);
    private static final Command deleteCommand;
    private static final Command backCommand;
    private ListScreen listScreen;
    private List currentList;
    private Form currentForm;
    private byte currentScreen;
    private byte secondaryScreen;
    private DiaryData diaryData;
    private FoodManager foodManager;
    public boolean useSortedNutrients = true;

    private Displayable showLimits(byte type, String title, String names[], byte nextScreen) {
        String listTitle = (new StringBuffer()).append(title).append(" Limits").toString();
        String prompt = "";
        if(type == 2)
            prompt = "Choose Nutrient...";
        else
        if(type == 3)
            prompt = "Choose Activity Item...";
        boolean loaded = foodManager.loadLimits(type);
        short limitIds[] = diaryData.limitItemIds;
        String limitNames[] = null;
        if(loaded && limitIds != null)
        {
            byte count;
            // Limit ids index straight into names, so every saved id must be a valid position in
            // that array.
            limitNames = new String[count = (byte)limitIds.length];
            for(byte n = 0; n < count; n++)
                limitNames[n] = names[limitIds[n]];

        }
        return buildLimitsList(listTitle, prompt, loaded, limitNames, nextScreen);
    }

    private Displayable buildLimitsList(String title, String prompt, boolean hasLimits, String limitNames[], byte nextScreen)
    {
        Command commands[] = null;
        String items[] = null;
        int count = 0;
        if(hasLimits)
            count = limitNames.length;
        if(count > 0)
        {
            diaryData.listItemNames = limitNames;
            // Two leading rows hold the prompt and a blank spacer, so limit n shows at row n+2,
            // numbered from 1.
            items = new String[count + 2];
            items[1] = " ";
            commands = (new Command[] {
                selectCommand, backCommand, deleteCommand
            });
        } else
        {
            items = new String[1];
            commands = (new Command[] {
                selectCommand, backCommand
            });
        }
        items[0] = prompt;
        // count is 0 when nothing is loaded, so only the prompt row is filled and the list has no
        // delete command.
        for(byte n = 0; n < count; n++)
            items[n + 2] = (new StringBuffer()).append(n + 1).append(". ").append(limitNames[n]).toString();

        currentList = createList(title, items, null, commands, false, false);
        currentScreen = nextScreen;
        display.setCurrent(currentList);
        return currentList;
    }

    private void onLimitsListSelect(byte index, byte type)
    {
        // Index 1 is the blank separator row, so selecting it neither records a screen to go back
        // to nor opens anything.
        if(index != 1)
            rememberScreen(currentList);
        if(index == 0)
        {
            if(type != 2 && type != 3)
                chooseTrackedItem(type);
            else
                chooseLimitItem(type);
            return;
        }
        // Entries from index 2 on are the saved limits
        if(index > 1)
            showSetLimits((short)(index - 2), true, type);
    }

    private void chooseLimitItem(byte type)
    {
        byte maxLimits = 0;
        byte nextScreen = 0;
        Object title = "";
        String items[] = null;
        if(type == 2)
        {
            // Up to 10 nutrient limits and 3 activity limits can be saved, counted from the ids
            // that are currently loaded.
            maxLimits = 10;
            title = "Choose Nutrient";
            if(useSortedNutrients)
                items = diaryData.sortedNutrientNames();
            else
                items = diaryData.nutrientNames;
            nextScreen = 32;
        } else
        if(type == 3)
        {
            maxLimits = 3;
            title = "Choose an item";
            items = DiaryData.activityItems;
            nextScreen = 37;
        }
        int saved = 0;
        if(diaryData.limitItemIds != null)
            saved = diaryData.limitItemIds.length;
        if(saved >= maxLimits)
        {
            showAlert("Warning", (new StringBuffer()).append("Only up to ").append(maxLimits).append(" limits can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        } else
        {
            currentList = createList(((String) (title)), items, null, new Command[] {
                selectCommand, backCommand
            }, false, false);
            currentScreen = nextScreen;
            display.setCurrent(currentList);
            return;
        }
    }

    private void chooseTrackedItem(byte type)
    {
        byte maxItems = 0;
        // Both kinds of tracked item are capped at 5.
        if(type == 0)
            maxItems = 5;
        else
        if(type == 1)
            maxItems = 5;
        int saved = 0;
        if(diaryData.limitItemIds != null)
            saved = diaryData.limitItemIds.length;
        if(saved >= maxItems)
        {
            showAlert("Warning", (new StringBuffer()).append("Only up to ").append(maxItems).append(" tracked items can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        } else
        {
            showItemSearch(type, false, false, false, true, false, false);
            return;
        }
    }

    private void showSetLimits(short index, boolean existing, byte type)
    {
        rememberScreen(currentList);
        String minText = "0";
        String maxText = "0";
        String targetText = "0";
        boolean alert = false;
        short item = index;
        short portion = 0;
        // For nutrients picked from the sorted list the row index is mapped back to the real
        // nutrient id; an existing limit then overrides item with its stored id.
        if(useSortedNutrients && type == 2)
            item = (short)DiaryData.nutrientOrder[item];
        if(existing)
        {
            item = diaryData.limitItemIds[index];
            if(type == 0 || type == 1)
                portion = diaryData.limitPortions[index];
            minText = formatNumber((double)diaryData.minLimits[index], (byte)3);
            maxText = formatNumber((double)diaryData.maxLimits[index], (byte)3);
            targetText = formatNumber((double)diaryData.targetLimits[index], (byte)3);
            alert = diaryData.limitAlerts[index];
        }
        diaryData.selectedLimitItem = item;
        Object itemName = "";
        String unitText = "";
        byte nextScreen = 0;
        if(type == 2)
        {
            itemName = diaryData.nutrientNames[item];
            unitText = (new StringBuffer()).append(" (").append(diaryData.nutrientUnits[item]).append(")").toString();
            nextScreen = 33;
        } else
        if(type == 3)
        {
            itemName = DiaryData.activityItems[item];
            unitText = (new StringBuffer()).append(" (").append(DiaryData.activityItemUnits[item]).append(")").toString();
            nextScreen = 36;
        } else
        if(type == 0 || type == 1)
        {
            // An existing tracked item takes its name from the limits list by limit index, a new
            // one from the search list by row index, so index means different things in the two
            // paths.
            if(existing)
            {
                itemName = diaryData.listItemNames[index];
                diaryData.selectedItemName = ((String) (itemName));
                diaryData.selectedItemId = item;
                diaryData.selectedPortion = portion;
            } else
            {
                itemName = diaryData.listItemNames[item];
                diaryData.selectedItemName = ((String) (itemName));
                diaryData.selectedItemId = diaryData.listItemIds[item];
                diaryData.selectedPortion = diaryData.portionOf(item);
            }
            if(type == 0)
                nextScreen = 97;
            else
                nextScreen = 98;
        }
        // Form item order is fixed: 0 is the prompt, 1 to 3 the min, max and target fields, 4 the
        // alert choice; saveLimits reads them by these positions.
        currentForm = new Form("Set Limits");
        currentForm.append((new StringBuffer()).append("Set min/max and target limits for \"").append(((String) (itemName))).append("\".").toString());
        TextField textfield = new TextField((new StringBuffer()).append("Min Limit").append(unitText).append(": ").toString(), minText, 8, 5);
        currentForm.append(textfield);
        textfield = new TextField((new StringBuffer()).append("Max Limit").append(unitText).append(": ").toString(), maxText, 8, 5);
        currentForm.append(textfield);
        textfield = new TextField((new StringBuffer()).append("Target Limit").append(unitText).append(": ").toString(), targetText, 8, 5);
        currentForm.append(textfield);
        ChoiceGroup alertChoice = new ChoiceGroup("", 2, new String[] {
            "Alert when outside limit bounds"
        }, null);
        alertChoice.setSelectedIndex(0, alert);
        currentForm.append(alertChoice);
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        currentScreen = nextScreen;
        display.setCurrent(currentForm);
    }

    private void saveLimits(Form form, byte type)
    {
        String message = "";
        float minLimit = 0.0F;
        float maxLimit = 0.0F;
        float targetLimit = 0.0F;
        int nextScreen = 0;
        short portion = 0;
        String text;
        // An empty field counts as 0; the fields accept only numeric input, so parseFloat sees
        // digits or a decimal point.
        if(!(text = ((TextField)form.get(1)).getString()).equals(""))
            minLimit = Float.parseFloat(text);
        if(!(text = ((TextField)form.get(2)).getString()).equals(""))
            maxLimit = Float.parseFloat(text);
        if(!(text = ((TextField)form.get(3)).getString()).equals(""))
            targetLimit = Float.parseFloat(text);
        boolean alert = ((ChoiceGroup)form.get(4)).isSelected(0);
        int invalid = 0;
        text = "";
        // Only the last negative field is named in the message when several are negative.
        if(minLimit < 0.0F)
        {
            text = "Min Limit";
            invalid = 1;
        }
        if(maxLimit < 0.0F)
        {
            text = "Max Limit";
            invalid = 1;
        }
        if(targetLimit < 0.0F)
        {
            text = "Target Limit";
            invalid = 1;
        }
        if(invalid != 0)
            message = (new StringBuffer()).append("Value for \"").append(text).append("\" must be greater than 0").toString();
        // Rejects a max below the min, although the message words it the other way round.
        if(invalid == 0 && maxLimit < minLimit)
        {
            message = "Max limit is greater than min limit";
            invalid = 1;
        }
        // A limit with all three values at zero is rejected; deleteLimit uses zeros with the
        // delete flag instead.
        if(invalid == 0 && minLimit == 0.0F && maxLimit == 0.0F && targetLimit == 0.0F)
        {
            message = "Min, Max and Target limits are all zero";
            invalid = 1;
        }
        if(invalid != 0)
        {
            showAlert("Error", message, AlertType.ERROR, false, null, true);
            return;
        }
        nextScreen = 0;
        int myIntItemId = 0;
        portion = 0;
        if(type == 2)
        {
            nextScreen = 31;
            myIntItemId = diaryData.selectedLimitItem;
        } else
        if(type == 3)
        {
            nextScreen = 35;
            myIntItemId = diaryData.selectedLimitItem;
        } else
        if(type == 0)
        {
            nextScreen = 89;
            myIntItemId = diaryData.selectedItemId;
            portion = (short)diaryData.selectedPortion;
        } else
        if(type == 1)
        {
            nextScreen = 90;
            myIntItemId = diaryData.selectedItemId;
            portion = (short)diaryData.selectedPortion;
        }
        foodManager.saveLimit(myIntItemId, portion, minLimit, maxLimit, targetLimit, alert, false, type);
        // The target screen is shown first so the confirmation alert returns to it once dismissed.
        Displayable displayable = showScreen((byte)nextScreen);
        showAlert("Limits Saved", "Limits Saved", AlertType.INFO, false, displayable, true);
    }

    private void deleteLimit(byte index, byte type)
    {
        // index is a list row, so 2 is subtracted to reach the saved limit, matching the layout
        // built in buildLimitsList.
        foodManager.saveLimit(diaryData.limitItemIds[index - 2], (short)0, 0.0F, 0.0F, 0.0F, false, true, type);
        int nextScreen = 0;
        if(type == 2)
            nextScreen = 31;
        else
        if(type == 3)
            nextScreen = 35;
        else
        if(type == 0)
            nextScreen = 89;
        else
        if(type == 1)
            nextScreen = 90;
        showScreen((byte)nextScreen);
    }

    private void showPlanDays(String title, byte type)
    {
        boolean isPlanAvailable = false;
        // Plan days are listed only when a plan loads and its validity holds exactly a start and
        // an end; otherwise a no-data form is shown and currentScreen is set to -1.
        if(!(isPlanAvailable = foodManager.loadPlan(type)) || diaryData.planValidity == null || diaryData.planValidity.length != 2)
        {
            currentForm = new Form(title);
            currentForm.addCommand(backCommand);
            currentForm.setCommandListener(this);
            String nodataMessage = "";
            if(type == 0)
                nodataMessage = "No Meal Plan has been downloaded. Go to the V-Clinic Menu and select Download Plans.";
            else
            if(type == 1)
                nodataMessage = "No Activity Plan has been downloaded. Go to the V-Clinic Menu and select Download Plans.";
            currentForm.append(nodataMessage);
            display.setCurrent(currentForm);
            currentScreen = -1;
            return;
        }
        Command commands[] = {
            selectCommand, backCommand
        };
        String days[] = new String[diaryData.planNumDays + 1];
        System.out.println((new StringBuffer()).append("fact.planNumDays: ").append(diaryData.planNumDays).toString());
        days[0] = "Plan Details";
        // One entry per plan day, a day being 86400 seconds
        for(byte day = 0; day < diaryData.planNumDays; day++)
            days[day + 1] = formatDate(diaryData.planStartDate + (86400 * day), false, true);

        if(type == 0)
            currentScreen = 115;
        else
        if(type == 1)
            currentScreen = 116;
        currentList = createList(title, days, null, commands, false, false);
        display.setCurrent(currentList);
    }

    private void showPlanInfo(byte index, String title, byte type)
    {
        rememberScreen(currentList);
        currentForm = new Form("");
        if(index == 0 && diaryData.planValidity != null && diaryData.planValidity.length == 2)
        {
            currentForm.setTitle("Info");
            StringItem stringitem = new StringItem("Title", diaryData.planTitle);
            currentForm.append(stringitem);
            currentForm.append("\n");
            stringitem = new StringItem("Validity Period", (new StringBuffer()).append(formatDate(diaryData.planValidity[0], true, true)).append(" - ").append(formatDate(diaryData.planValidity[1], true, true)).toString());
            currentForm.append(stringitem);
        } else
        {
            currentForm.setTitle(title);
            // Row 0 is the info entry, so row n asks for plan day n-1; it also falls here when the
            // validity data is missing.
            String details = foodManager.planDetails((byte)(index - 1), type);
            currentForm.append(details);
        }
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    private Displayable showMyActivities(byte type, String title, byte nextScreen)
    {
        boolean loaded = foodManager.loadMyActivities(type);
        Displayable displayable;
        if(loaded && diaryData.savedItemIds != null)
        {
            int count;
            // Row 0 is the search entry, so saved item n is shown at row n+1.
            String items[] = new String[(count = diaryData.savedItemIds.length) + 1];
            items[0] = "Search My Activities...";
            float amounts[] = new float[count];
            String names[] = new String[count];
            for(short n = 0; n < count; n++)
            {
                items[n + 1] = diaryData.describeItem(diaryData.savedItemIds[n], diaryData.savedPortions[n], false, type, true);
                names[n] = items[n + 1];
                // A single shared amount is copied to every item; otherwise the amounts stay at
                // zero.
                if(diaryData.listAmounts != null && diaryData.listAmounts.length == 1)
                    amounts[n] = diaryData.listAmounts[0];
            }

            diaryData.listItemNames = names;
            diaryData.listItemIds = diaryData.savedItemIds;
            diaryData.listPortions = diaryData.savedPortions;
            diaryData.listAmounts = amounts;
            String icons[] = new String[count + 1];
            icons[0] = "binoc_s.png";
            for(short n = 0; n < count; n++)
                if(diaryData.listItemIds[n] < 0)
                    icons[n + 1] = "person.png";
                else
                    icons[n + 1] = "ball_s.png";

            currentList = createList(title, items, icons, new Command[] {
                selectCommand, backCommand, deleteCommand, addNewActivityCommand, editCommand
            }, false, false);
            displayable = currentList;
        } else
        {
            currentList = null;
            String emptyMessage = "No Activities Saved";
            currentForm = new Form(title);
            currentForm.append(emptyMessage);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(addNewActivityCommand);
            currentForm.setCommandListener(this);
            displayable = currentForm;
        }
        currentScreen = nextScreen;
        display.setCurrent(displayable);
        // Returns currentList, which is null when the empty-message form is shown instead.
        return currentList;
    }

    private Displayable showMyFoods(byte type, byte nextScreen)
    {
        foodManager.loadMyFoods(type);
        byte count;
        // Each meal group is a row after the search row; row n+1 opens group n.
        String items[] = new String[(count = (byte)DiaryData.mealGroups.length) + 1];
        items[0] = "Search My Foods";
        String icons[] = new String[count + 1];
        icons[0] = "binoc_s.png";
        for(short n = 0; n < count; n++)
        {
            items[n + 1] = DiaryData.mealGroups[n];
            icons[n + 1] = "12.png";
        }

        currentList = createList("", items, icons, new Command[] {
            selectCommand, backCommand
        }, false, false);
        List list = currentList;
        currentScreen = nextScreen;
        display.setCurrent(list);
        return currentList;
    }

    private Displayable showMealGroup(byte meal, String mealName)
    {
        // A non-empty meal name overrides the passed index with the matching group position and
        // reloads My Foods; an empty name means the caller already chose the group from the
        // current list.
        if(!mealName.equals(""))
        {
            for(byte n = 0; n < DiaryData.mealGroups.length; n++)
                if(DiaryData.mealGroups[n].equals(mealName))
                {
                    meal = n;
                    break;
                }

            foodManager.loadMyFoods((byte)0);
        } else
        {
            rememberScreen(currentList);
        }
        byte count = 0;
        byte total;
        // Indices are stored as bytes, so this assumes no more saved items than a byte can index;
        // addToMyItems caps the saved count at 60.
        byte matches[] = new byte[total = (byte)diaryData.savedItemMeals.length];
        for(byte n = 0; n < total; n++)
            if(diaryData.savedItemMeals[n] == meal)
            {
                matches[count] = n;
                count++;
            }

        short servings[] = new short[count];
        short servingUnits[] = new short[count];
        short itemIds[] = new short[count];
        short portions[] = new short[count];
        String sortKeys[] = new String[count];
        String names[] = new String[count];
        String icons[] = new String[count];
        byte order[] = new byte[count];
        for(byte n = 0; n < count; n++)
        {
            itemIds[n] = diaryData.savedItemIds[matches[n]];
            portions[n] = diaryData.savedPortions[matches[n]];
            if(diaryData.savedItemNames[matches[n]].equals(""))
                names[n] = diaryData.describeItem(diaryData.savedItemIds[matches[n]], diaryData.savedPortions[matches[n]], false, (byte)0, true);
            else
                names[n] = diaryData.savedItemNames[matches[n]];
            sortKeys[n] = names[n].toLowerCase();
            order[n] = n;
            icons[n] = "12.png";
            // Serving values are copied only when exactly one shared serving exists; otherwise
            // every entry keeps zero.
            if(diaryData.listServings != null && diaryData.listServings.length == 1)
            {
                servings[n] = diaryData.listServings[0];
                servingUnits[n] = diaryData.listServingUnits[0];
            }
        }

        try
        {
            // Sort the group's items by name, case-insensitively
            byte sorted[] = sortByName(sortKeys, order, (short)0, (short)(count - 1));
            diaryData.listItemNames = new String[count];
            diaryData.listItemIds = new short[count];
            diaryData.listPortions = new short[count];
            diaryData.listServings = new short[count];
            diaryData.listServingUnits = new short[count];
            // The list arrays are rebuilt in sorted order; sorted[n] is the original position of
            // the n-th name, so ids, portions and servings stay paired with their names.
            for(byte n = 0; n < count; n++)
            {
                diaryData.listItemNames[n] = names[sorted[n]];
                diaryData.listItemIds[n] = itemIds[sorted[n]];
                diaryData.listPortions[n] = portions[sorted[n]];
                diaryData.listServings[n] = servings[sorted[n]];
                diaryData.listServingUnits[n] = servingUnits[sorted[n]];
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        diaryData.selectedMeal = meal;
        Command commands[] = (new Command[] {
            selectCommand, backCommand, deleteCommand, editCommand
        });
        currentList = createList(DiaryData.mealGroups[meal], diaryData.listItemNames, icons, commands, false, false);
        currentScreen = 112;
        display.setCurrent(currentList);
        return currentList;
    }

    // Quicksort of keys between first and last, moving the entries of order along with them
    private byte[] sortByName(String keys[], byte order[], short first, short last)
        throws Exception
    {
        short low = first;
        short high = last;
        if(low >= high)
            return order;
        // Two elements are ordered directly; the general partition below needs at least three to
        // leave a distinct pivot slot.
        if(low == high - 1)
        {
            if(keys[low].compareTo(keys[high]) > 0)
            {
                String swapKey = keys[low];
                keys[low] = keys[high];
                keys[high] = swapKey;
                byte swapIndex = order[low];
                order[low] = order[high];
                order[high] = swapIndex;
            }
            return order;
        }
        // Median-of-three is not used: the middle key becomes the pivot and is parked at high, so
        // the scan runs over low..high-1 and the pivot is dropped back into place afterwards.
        String pivot = keys[(low + high) / 2];
        keys[(low + high) / 2] = keys[high];
        keys[high] = pivot;
        byte pivotIndex = order[(low + high) / 2];
        order[(low + high) / 2] = order[high];
        order[high] = pivotIndex;
        while(low < high) 
        {
            // Both scans stop at low == high, so neither index passes the other and the pivot slot
            // is never read as an ordinary key.
            while(keys[low].compareTo(pivot) <= 0 && low < high) 
                low++;
            while(pivot.compareTo(keys[high]) <= 0 && low < high) 
                high--;
            if(low < high)
            {
                String swapKey = keys[low];
                keys[low] = keys[high];
                keys[high] = swapKey;
                byte swapIndex = order[low];
                order[low] = order[high];
                order[high] = swapIndex;
            }
        }
        // Puts the pivot at its final position high, moving the key there to the slot the pivot
        // was parked in; order gets the same swap so it keeps tracking the keys.
        keys[last] = keys[high];
        keys[high] = pivot;
        order[last] = order[high];
        order[high] = pivotIndex;
        // Recurses on both sides of the pivot; with first equal to 0 and low at 0 the bound
        // becomes -1, which the low >= high check returns from at once.
        sortByName(keys, order, first, (short)(low - 1));
        sortByName(keys, order, (short)(high + 1), last);
        return order;
    }

    private void onMyItemsSelect(byte index, byte type)
    {
        if(index == 0)
            showItemSearch(type, false, false, false, false, true, false);
        else
        {
            // Rows after the search row map to groups shifted by one.
            byte group = (byte)(index - 1);
            if(type == 0)
                showMealGroup(group, "");
            else
            if(type == 1)
                showActivityGroup(group, false);
        }
    }

    private void onCategorySelect(byte index, byte type)
    {
        if(index > 0)
        {
            // Row 0 is skipped; category row n uses the group id stored at categoryIndices[n-1].
            byte group = (byte)diaryData.categoryIndices[index - 1];
            if(type == 0)
                showFoodGroup(group, false, false);
            else
            if(type == 1)
                showActivityGroup(group, false);
        }
    }

    private void addToMyItems(byte index, byte type)
    {
        short myShortItemId = diaryData.listItemIds[index];
        short myShortPortion = diaryData.portionOf((short)index);
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(diaryData.listItemNames[index]);
        // An item already in My Items is skipped silently with no alert.
        if(foodManager.isInMyItems(myShortItemId, type))
            return;
        boolean loaded = false;
        if(type == 0)
            loaded = foodManager.loadMyFoods(type);
        else
        if(type == 1)
            loaded = foodManager.loadMyActivities(type);
        int savedCount = 0;
        if(loaded && diaryData.savedItemIds != null)
            savedCount = diaryData.savedItemIds.length;
        // My Foods and My Activities each hold at most 60 items; the zero check adds nothing
        // because 0 is never at least 60.
        if(savedCount != 0 && savedCount >= 60)
        {
            String listName = "My Activities";
            if(type == 0)
                listName = "My Foods";
            String message = (new StringBuffer()).append("Only up to ").append(60).append(" items can be saved, please delete an item from ").append(listName).append(" to proceed").toString();
            showAlert("Warning", message, AlertType.WARNING, false, null, true);
            return;
        }
        // Foods need a meal group first, so saving happens after the meal form; activities are
        // saved at once.
        if(type == 0)
        {
            showSelectMeal(index, false);
            return;
        }
        if(type == 1)
        {
            foodManager.saveMyItem(myShortItemId, myShortPortion, (byte)0, 100F, type, false, true);
            stringbuffer.append(" has been added to My Activities.");
            showAlert("Added", stringbuffer.toString(), AlertType.INFO, false, null, true);
        }
    }

    private void showSelectMeal(byte index, boolean editing)
    {
        rememberScreen(currentList);
        diaryData.selectedListIndex = index;
        currentForm = new Form("Select Meal");
        // A new food defaults to meal group 4; editing starts from the meal currently chosen.
        byte meal = 4;
        if(editing)
            meal = diaryData.selectedMeal;
        currentForm.append((new StringBuffer()).append("Select a meal group for '").append(diaryData.listItemNames[index]).append("'.").toString());
        ChoiceGroup mealChoice = new ChoiceGroup("Meal:", 1, DiaryData.mealGroups, null);
        mealChoice.setSelectedIndex(meal, true);
        currentForm.append(mealChoice);
        currentForm.addCommand(backCommand);
        currentForm.addCommand(saveCommand);
        currentForm.setCommandListener(this);
        if(editing)
            currentScreen = 114;
        else
            currentScreen = 113;
        display.setCurrent(currentForm);
    }
}
