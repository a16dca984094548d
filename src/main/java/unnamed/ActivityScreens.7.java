package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class ActivityScreens implements CommandListener, ItemStateListener, ItemCommandListener {

    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
    private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    private static final Command continueCommand = new Command("Continue", Command.SCREEN, 1);
    private List currentList;
    private Form currentForm;
    private static final Command addPortionCommand;
    private static final Command addFoodItemCommand;
    private static final Command cancelCommand;

    private static final Command backCommand;
    private static final Command deleteCommand;
    private byte screenId;

    private Application application;

    private Display display;

    private FoodManager foodManager;
    private DiaryData data;
    private UnitConverter unitConverter;
    private FieldSpecs chartState;
    
    public boolean active = true;

    private void showFood(byte whichSelected)
    {
        pushScreen(currentList);
        
        currentForm = new Form("Food Consumed");
        
        String sL = data.describeEntry(data.entryItemIds[whichSelected], data.entryCategories[whichSelected], false, (byte)0, false);
        StringItem str;
        
        str = new StringItem("", sL + "\n");
        str.setFont(Font.getFont(0, 1, 0));
        
        currentForm.append(str);
        
        currentForm.append(new Spacer(currentForm.getWidth(), 4));
        
        currentForm.append(new StringItem("How Many: ", formatNumber(data.entryAmounts[whichSelected], (byte)3) + "\n"));
        
        String label = "g";
        
        // Liquid categories show their quantity in ml, and all others in g.
        if(DiaryData.isLiquid(data.entryCategories[whichSelected]) )
            label = "ml";

        currentForm.append(new StringItem("Quantity: ", formatNumber(data.entryQuantities[whichSelected], (byte)3) + label + "\n"));
        
        currentForm.append(new StringItem("Time: ", formatTime(data.entryTimes[whichSelected], true) + "\n"));
        
        
        float [] vals = null;
        boolean simple = true;
        
        // Composite entries (negative id, category -2) must be loaded through loadItem first,
        // because scaleSimpleNutrients scales the item that load leaves current. Positive ids are
        // scaled from lookupItem instead.
        if(data.entryItemIds[whichSelected] < 0 && data.entryCategories[whichSelected] == -2)
        {
            foodManager.loadItem("", (byte)0, null, null, null, data.entryItemIds[whichSelected], true, false, false, false);
            appendFoodParts(currentForm);
            vals = scaleSimpleNutrients(data.entryAmounts[whichSelected]);
            simple = false;
        }
        else if(data.entryItemIds[whichSelected] > 0)
        {
            vals = scaleNutrients(data.lookupItem(data.entryItemIds[whichSelected]), data.entryAmounts[whichSelected], data.entryQuantities[whichSelected]);
            simple = false;
        }
        
        if(vals != null)
        {
            // The nutrients are scaled to the total amount eaten, for example 2 portions × 150 =
            // 300g.
            appendNutrients(currentForm, vals, data.entryAmounts[whichSelected] * data.entryQuantities[whichSelected], label, simple);
        }

        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }
    
    private void showActivity(byte whichSelected)
    {
        pushScreen(currentList);
        
        currentForm = new Form("Activity");
        
        String str = data.describeEntry(data.entryItemIds[whichSelected], data.entryCategories[whichSelected], false, (byte)1, false);
        StringItem stry;
        
        stry = new StringItem("", str + "\n");
        stry.setFont(Font.getFont(0, 1, 0));
        
        currentForm.append(stry);
        
        currentForm.append(new Spacer(currentForm.getWidth(), 4 ));
        
        // -1 from getUnit means no unit chosen, so the diary's distance unit is used.
        byte unitId = foodManager.getUnit(10);
        
        if(unitId == -1)
            unitId = data.distanceUnit;
        
        float convDist = UnitConverter.convert(data.entryDistances[whichSelected], unitId, true);
        
        currentForm.append(new StringItem("Cals Burned; ", formatNumber(data.entryAmounts[whichSelected], (byte)3) + "kcal\n"));
        
        currentForm.append(new StringItem("Duration: ", formatNumber(data.entryQuantities[whichSelected], (byte)3) + "min\n"));
        
        currentForm.append(new StringItem("Distance: ", formatNumber(convDist, (byte)3) + unitConverter.unitLabels[unitId] + "\n"));
        
        currentForm.append(new StringItem("Time: ", formatTime(data.entryTimes[whichSelected], true) + "\n"));
        
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }
    
    private void commitFood(byte whichSelected)
    {
        // Totals are adjusted only after the stored entry was removed. If removal fails, the list
        // and totals stay unchanged.
        boolean success = foodManager.removeFoodEntry(data.entryAmounts[whichSelected], data.entryQuantities[whichSelected],
                data.entryTimes[whichSelected], data.entryItemIds[whichSelected], data.entryCategories[whichSelected]);
        
        if(success)
        {
            if(data.entryItemIds[whichSelected] > 0)
            {
                float [] s = 
                    scaleNutrients(data.lookupItem(data.entryItemIds[whichSelected]),
                            data.entryAmounts[whichSelected], data.entryQuantities[whichSelected]);

                // The day index passed is the last list position, read before the item is deleted
                // below.
                foodManager.subtractNutrients(s, currentList.size() - 1);
            }
            else if(data.entryItemIds[whichSelected] < 0 && data.entryCategories[whichSelected] == -2)
            {
                // The item is loaded first so scaleSimpleNutrients works on this composite entry.
                foodManager.loadItem("", (byte)0, null, null, null, data.entryItemIds[whichSelected], true, false, false, false);
                float [] s = scaleSimpleNutrients(data.entryAmounts[whichSelected]);
                
                foodManager.subtractNutrients(s, currentList.size() - 1);
            }
            
            // Totals are recomputed for the log day after the subtraction so they reflect the
            // removal.
            foodManager.updateTotals((byte)data.logDay, (byte)0, null);
        }
        
        if(success)
            currentList.delete(whichSelected);
        
        navigateBack((byte)-1);
        display.setCurrent(currentList);
        // The screen id is restored to the food list screen, since navigateBack may have changed
        // it.
        screenId = 12;
    }
    
    private void commitActivity(byte whichSelected)
    {
        boolean success = foodManager.removeActivityEntry(data.entryAmounts[whichSelected], 
                data.entryQuantities[whichSelected],data.entryDistances[whichSelected],
                data.entryTimes[whichSelected],
                
                data.entryItemIds[whichSelected],
                data.entryCategories[whichSelected]);
        
        if(success)
        {
            // Only entries with a non-negative id are subtracted from the activity totals; the
            // stored entry is removed either way.
            if(data.entryItemIds[whichSelected] >= 0)
                foodManager.subtractActivity(data.entryAmounts[whichSelected], 
                        data.entryQuantities[whichSelected], data.entryDistances[whichSelected],
                        currentList.size() - 1);
            
            foodManager.updateTotals((byte)data.logDay, (byte)1, null);
        }
        
        if(success)
            currentList.delete(whichSelected);
        
        navigateBack((byte)-1);
        display.setCurrent(currentList);
        // The screen id is restored to the activity list screen.
        screenId = 23;
    }

    private void showHealthSummary()
    {
        currentForm = new Form("Health Summary");
        
        foodManager.calculateBasics(0.0f, 0.0f, (byte)0, true);
        
        byte uID = foodManager.getUnit(0);
        
        if(uID == -1)
            uID = chartState.defaultUnits[0];
        
        float rawWeight = chartState.bodyValues[1];
        float weight = UnitConverter.convert(rawWeight, uID, true);
        float bmi = 0.0f;
        float height = chartState.bodyValues[2];
        String sW = "no value";
        String sB = "no value";
        
        StringBuffer sBuf = new StringBuffer();
        
        if(weight != 0.0f)
        {
            // Unit 12 is shown as a mixed unit from split and formatMixedUnit instead of one
            // number and label.
            if(uID == 12)
                sBuf.append(formatMixedUnit(unitConverter.split(weight, uID), uID));
            else
            {
                sBuf.append(formatNumber(weight, (byte)3));
                sBuf.append(unitConverter.unitLabels[uID]);
            }
            
            sBuf.append("\n");
            sW = sBuf.toString();
            sBuf.delete(0, sBuf.length());
        }

        StringItem dataTitle;
        
        dataTitle = new StringItem("", "Body Data\n");
        dataTitle.setFont(Font.getFont(0, 4, 0x10));
        currentForm.append(dataTitle);
        
        currentForm.append(new StringItem("Current Weight: ", sW));
        
        if(height != 0.0f && rawWeight != 0.0f)
        {
            // BMI is taken from the raw stored weight and height, not from the converted display
            // weight, so the chosen weight unit never changes the BMI figure. For example, a
            // stored 70 and 1.75 give 70 / 3.0625 ≈ 22.86.
            bmi = rawWeight / (height * height);
            sBuf.append(formatNumber(bmi, (byte)3));
            sBuf.append("\n");
            sB = sBuf.toString();
            sBuf.delete(0, sBuf.length());
        }
        
        currentForm.append(new StringItem("Current BMI: ", sB));
        
        currentForm.append(new Spacer(currentForm.getWidth(), 10));
        
        int today = foodManager.getToday();
        
        float digest = addNutrientRows(currentForm, today);
        
        currentForm.append(new Spacer(currentForm.getWidth(), 10));
        
        // The balance is today's value for nutrient 6, as returned by addNutrientRows, minus
        // today's activity total 0, as returned by addActivityRows. For example, 2000 - 350 shows
        // as "+1650kcal".
        digest -= addActivityRows(currentForm, today);
        
        String bal = formatNumber(digest, (byte)3) + "kcal\n";
        
        // Only a positive balance gets an explicit "+"; zero is shown without a sign.
        if(digest > 0)
            bal = "+" + bal;
        
        // Index 3 sits right after the title, weight and BMI items, so the balance is shown as the
        // fourth line of Body Data, ahead of the spacer. This only holds while exactly three items
        // are appended before the first spacer.
        currentForm.insert(3, new StringItem("Kcal Balance: ", bal));
        
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }
    
    private float addNutrientRows(Form f, int id)
    {
        float fat = 0.0f;
        
        StringItem title = new StringItem("", "Nutrients\n");
        title.setFont(Font.getFont(0, 4, 16));
        f.append(title);
        
        float [] vals = new float[4];
        // avgs is indexed by loop position, in the same order as labels, not by nutrient index.
        float [] avgs = foodManager.getAverages(null, null, true, (byte)2);
        
        // Nutrient 6 must stay in this array, because its today value is what the method returns
        // for the balance.
        byte [] labels = new byte[]{6, 5, 4, 3};
        
        StringItem subTitle;
        
        for(byte c=0;c<labels.length;c++)
        {
            subTitle = new StringItem("", data.nutrientNames[labels[c]] + ":\n");
            subTitle.setFont(Font.getFont(0, 1, 0));
            f.append(subTitle);
            
            boolean d = foodManager.loadValues((short)labels[c],
                            (byte)2, false);
            
            if(d)
            {
                // A day with no stored value leaves 0 in vals, so "Today" shows 0.
                for(byte i=0;i<data.resultDays.length;i++)
                {
                    if(data.resultDays[i] == id)
                    {
                        vals[c] = data.resultValues[i];
                        break;
                    }
                }
            }
            
            if(labels[c] == 6)
                fat = vals[c];
            
            f.append(new StringItem("", formatLine("Today", vals[c], data.nutrientUnits[labels[c]])));
            f.append(new StringItem("", formatLine("Avg", avgs == null ? 0 : avgs[c], data.nutrientUnits[labels[c]])));
        }
        
        return fat;
    }
    
    private float addActivityRows(Form f, int id)
    {
        float duration = 0.0f;
        
        float [] avgs = foodManager.getAverages(null, null, true, (byte)3);
        
        StringItem title = new StringItem("", "Activities\n");
        title.setFont(Font.getFont(0, 4, 16));
        f.append(title);
        
        float [] vals = new float[2];
        
        StringItem subTitle;
        
        for(byte c=0;c<2;c++)
        {
            subTitle = new StringItem("", DiaryData.activityTotalNames[c] + ":\n");
            subTitle.setFont(Font.getFont(0, 1, 0));
            f.append(subTitle);
            
            boolean d = foodManager.loadValues((short)c,
                            (byte)3, false);
            
            if(d)
            {
                for(byte i=0;i<data.resultDays.length;i++)
                {
                    if(data.resultDays[i] == id)
                    {
                        vals[c] = data.resultValues[i];
                        break;
                    }
                }
            }
            
            // Activity total 0 is returned for subtraction in the kcal balance.
            if(c == 0)
                duration = vals[0];
            
            f.append(new StringItem("", formatLine("Today", vals[c], DiaryData.activityTotalUnits[c])));
            f.append(new StringItem("", formatLine("Avg", avgs == null ? 0 : avgs[c], DiaryData.activityTotalUnits[c])));
        }
        
        return duration;
    }

    /**
     * For example, "Today", 12.5 and "g" produce a line such as "Today: 12.5g" followed by a
     * newline.
     */
    private String formatLine(String title, float amount, String unit) 
    {
        StringBuffer buf;
        
        buf = new StringBuffer();
        buf.append(title);
        buf.append(": ");
        buf.append(formatNumber(amount, (byte)3));
        buf.append(unit);
        buf.append("\n");
        
        return buf.toString();
    }
    
    private void showCharts()
    {
        String [] sa = {"Nutrient Intake", "Activity Totals", "Body Data"};
        String [] ica = 
        {
            "14.png",
            "ball_s.png",
            "person.png"
        };

        currentList = createList("Charts", sa, ica, new Command[]{selectCommand, backCommand}, false, false);
        
        screenId = 45;
        display.setCurrent(currentList);
    }
    
    private void showChart(byte whichSelected)
    {
        pushScreen(currentList);
        
        // Each chart type opens a different list screen: 46 for nutrients, 47 for activity totals,
        // and 48 for body data, which also includes BMI.
        switch(whichSelected)
        {
            case 0:
                showList("Nutrient Chart", (byte)46);
            break;
            case 1:
                showActivityList("Activity Totals Chart", (byte)47);
            break;
            case 2:
                showActivityPicker("Body Data Chart", (byte)48, false, false, true);
            break;
        }
    }
    
    private void showChartForm(String title, float [] values,
            int [] ids, String unitLabel, byte unitType, float target, boolean duration, boolean loal)
    {
        float [] adjusted = null;
        String [] dates = null;
        
        String targetVal = "";
        String highestVal = "";
        float highest = 0;
        
        if(duration)
        {
            short len = (short)values.length;
            float [] rev = new float[len];
            int [] revID = new int[len];
            short ss = (short)(len - 1);
            
            // Reverse the values so that the newest comes last
            for(int r=0;r<len;r++,ss--)
            {
                rev[ss] = values[r];
                revID[ss] = ids[r];
            }
            
            // Exactly seven values fill the chart as they are. Any other count goes into a fixed
            // seven-slot array instead.
            if(len == 7)
            {
                adjusted = rev;
                dates = new String[7];
                
                for(int c=0;c<7;c++)
                    dates[c] = formatDate(revID[c], false, false);
            }
            else
            {
                byte as = 6;
                
                adjusted = new float[7];
                dates = new String[7];
                
                // No more than seven values are drawn; with more, only rev[0..6] are used.
                int su = len;
                
                if(su > 7)
                  su = 7;
                
                // Values fill from slot 6 downwards. For example, with three values, slots 4 to 6
                // get data and slots 0 to 3 are padded below.
                for(int c = (int)(su - 1);c>=0;c--,as--)
                {
                    adjusted[as] = rev[c];
                    dates[as] = formatDate(revID[c], false, false);

                }
                
                // Unused leading slots are shown as a zero bar dated "-", so the chart always has
                // seven columns.
                for(;as >= 0;as--)
                {
                    adjusted[as] = 0.0f;
                    dates[as] = "-";
                }
            }
            
            // highest starts at 0, so with all-zero or negative values it stays 0.
            for(int c=0;c<adjusted.length;c++)
            {
                if(adjusted[c] > highest)
                    highest = adjusted[c];
            }
        }
        
        // Without duration data, adjusted and dates stay null, highest stays 0 and both labels
        // stay empty. ChartForm receives them that way.
        if(duration)
        {
            // Unit ids 12 and 11 are shown as mixed units through split and formatMixedUnit. Other
            // units are converted only when loal is set.
            if(unitType == 12)
            {
                highestVal = formatMixedUnit(unitConverter.split(highest, unitType), unitType);
                targetVal = formatMixedUnit(unitConverter.split(target, unitType), unitType);
            }
            else if(unitType == 11)
            {
                highestVal = formatMixedUnit(unitConverter.split(highest, unitType), unitType);
                targetVal = formatMixedUnit(unitConverter.split(target, unitType), unitType);
            }
            else
            {
                if(loal)
                {
                    highestVal = formatNumber(
                            UnitConverter.convert(highest, unitType, true), (byte)3
                            );
                    
                    targetVal = formatNumber(
                            UnitConverter.convert(target, unitType, true), (byte)3
                            );
                }
                else
                {
                    highestVal = formatNumber(highest, (byte)3);
                    targetVal = formatNumber(target, (byte)3);
                }
            }
        }
        
        
        ChartForm cF = new ChartForm(this);
        
        cF.setData(title + " (" + unitLabel + ")", adjusted, dates, target, duration, unitLabel, highest, highestVal, targetVal, this);
        
        display.setCurrent(cF);
    }
    
    private void showList(String title, byte screenID)
    {
        Command [] commands = new Command[]{selectCommand, backCommand};
        String [] items;

        // In active mode only the main nutrients are listed. Otherwise all nutrients are listed
        // after a "Search..." entry at index 0.
        if(this.active)
            items = data.getMainNutrientNames();
        else
            items = data.nutrientNames;
        
        currentList = createList(title, items, new String[]{"14.png"}, commands, false, false);
        
        if(!this.active)
        {
            try
            {
                // If the icon cannot be loaded, the list is shown without the search entry.
                currentList = insertListItem(currentList, 0, "Search...", Image.createImage("/images/binoc_s.png"), false);
            }
            catch(IOException ie)
            {
            }
        }
        
        display.setCurrent(currentList);
        screenId = screenID;
    }
    
    private void showFoodPicker(byte whichSelected, boolean chart)
    {
        if(this.active)
        {
            // In active mode the list position is mapped through mainNutrientIndexes to the real
            // nutrient index.
            showDetail((short)DiaryData.mainNutrientIndexes[whichSelected], data.nutrientNames,
                    data.nutrientUnits, (byte)2, false, chart);
            return;
        }
        
        if(whichSelected == 0)
        {
            showSearchForm((byte)2, false, chart, false, false, false, false);
        }
        else
            showDetail((byte)(whichSelected - 1), data.nutrientNames,
                    data.nutrientUnits, (byte)2, false, chart);
    }
    
    private void showFoodCategory(byte whichSelected, boolean chart)
    {
        // Position 0 opens nothing; the other positions map to categoryIndexes shifted by one.
        if(whichSelected > 0)
            showDetail(data.categoryIndexes[whichSelected - 1], data.nutrientNames,
                    data.nutrientUnits, (byte)2, false, chart);
    }

    private void showActivityList(String title, byte screenID)
    {
        String active[] = new String[]{"ball_s.png"};
        Command [] labels = new Command[]{selectCommand, backCommand};
        
        currentList = createList(title, DiaryData.activityTotalNames,
                active, labels, false, false);
        
        display.setCurrent(currentList);
        screenId = screenID;
    }
    
    private void showActivityPicker(String title, byte screenID, boolean shortCat, boolean category, boolean bmi)
    {
        foodManager.loadBodyData();

        byte type = chartState.profileType;
        
        chartState.refresh();
        
        short len = 0;
        
        // The count here must match the entries filled in the loop below. These are every type-2
        // field plus every field whose type equals the profile type, with field 6 dropped when
        // shortCat is set for type 1, plus one for BMI.
        for(byte p=0;p<FieldSpecs.fieldTypes.length;p++)
            if(FieldSpecs.fieldTypes[p] == 2
                    || FieldSpecs.fieldTypes[p] == type)
                len++;
        
        if(type == 1 && shortCat)
            len--;
        
        if(bmi)
            len++;
        
        String [] names = new String[len];
        chartState.fieldIndexes = new byte[len];
        
        StringBuffer buffa = new StringBuffer();
        boolean ignored = false;
        
        byte skipped = 0;
        
        // Despite its name, ignored marks a field to include. Included fields are written
        // compactly, and fieldIndexes keeps each field's real index so showDetail can map list
        // positions back.
        for(byte o=0;o<FieldSpecs.fieldNames.length;o++)
        {
            byte cType = FieldSpecs.fieldTypes[o];
            
            if(cType == 2)
                ignored = true;
            else if(cType == 0 && type == 0)
                ignored = true;
            else if(cType == 1 && type == 1)
            {
                ignored = true;
                
                // For profile type 1, field 6 is left out when shortCat is set, matching the len--
                // above.
                if(o == 6)
                {
                    if(shortCat)
                      ignored = false;
                }
            }
            
            if(ignored)
            {
                chartState.fieldIndexes[skipped] = o;
                
                names[skipped] = FieldSpecs.fieldNames[o];
                ignored = false;
                skipped++;
            }
        }

        if(bmi)
        {
            names[skipped] = "BMI";
            // 8 is the pseudo index that showDetail treats as the BMI calculated from weight and
            // height.
            chartState.fieldIndexes[skipped] = 8;
        }
        
        String [] active = new String[]{"person.png"};
        
        Command [] cA = new Command[2];
        
        cA[0] = backCommand;
            
        if(category)
        {
            cA[1] = selectCommand;
            active[0] = "spanner_s.png";
        }
        else
            cA[1] = selectCommand;
        
        currentList = createList(title, names,
                active, cA, false, false);
        
        display.setCurrent(currentList);
        screenId = screenID;
    }

    private void showDetail(short whichE, String [] titles, String [] units,
            byte type, boolean byTime, boolean chart)
    {
        pushScreen(currentList);

        String unit = "";
        
        String times = "";
        
        boolean sM = false;
        
        float [] results;
        
        boolean value = false;
        
        short set = whichE;
        
        if(byTime)
        {
            // For body data, whichE arrives as a list position and is mapped through fieldIndexes
            // to the real field index. The load key is that index plus one.
            whichE = (short)chartState.fieldIndexes[whichE];
            set = (short)(whichE + 1);
        }
        
        // BMI over time is calculated from the weight and height values
        if(whichE == 8 && byTime)
        {
            unit = "BMI";
        }
        else
        {
            value = foodManager.loadValues(set, type, byTime);
            unit = titles[whichE];
        }
        
        float target = 0;
        byte uID = 10;
        
        int [] ids;
        
        if(byTime)
        { 
            ids = chartState.resultDays;
            
            results = chartState.resultValues;
            
            if(whichE != 8)
            {
                uID = foodManager.getUnit(whichE);
                if(uID == -1)
                      uID = chartState.defaultUnits[whichE];
                sM = true;
            }
            
            // Each loadValues call replaces chartState.resultValues. The weight series is
            // therefore copied before key 0 is loaded for the target, and the first value of that
            // load becomes the target.
            if(whichE == 0)
            {
                if(chartState.resultValues != null && results.length != 0)
                {
                    results = new float[chartState.resultValues.length];

                    for(short u=0;u<results.length;u++)
                        results[u] = chartState.resultValues[u];

                    foodManager.loadValues((short)0, type, byTime);

                    float [] targets = chartState.resultValues;

                    if(targets != null)
                        target = targets[0];
                }
            }
            else if(whichE == 8)
            {
                // The weight and height arrays are held in locals before the next load replaces
                // the shared chartState fields.
                boolean hasWeights = foodManager.loadValues((short)1, type, byTime);
                float [] weights = chartState.resultValues;
                int [] weightDays = chartState.resultDays;

                boolean hasHeights = foodManager.loadValues((short)2, type, byTime);
                float [] sup = chartState.resultValues;
                int [] sctx = chartState.resultDays;
                
                if(hasWeights && hasHeights)
                {
                    value = true;
                    results = new float[weights.length];

                    // A BMI is computed only where the weight and height share the same day and
                    // the height is non-zero; every other day shows 0. The loop indexes the height
                    // arrays by the weight positions, so both series are expected to have at least
                    // as many entries as the weights.
                    for(byte p=0;p<weights.length;p++)
                    {
                        if(weightDays[p] == sctx[p] && sup[p] != 0.0f)
                            results[p] = weights[p] /
                                    (sup[p] * sup[p]);
                        else
                            results[p] = 0.0f;
                    }
                }
                
                // These days come from the height load, the last one made.
                ids = chartState.resultDays;
                uID = 10;
            }
            
            times = unitConverter.unitLabels[uID];
        }
        else
        {
            ids = data.resultDays;
            results = data.resultValues;

            target = foodManager.getTarget(whichE, type);
            
            // Activity total 2 is a distance, so it uses the user's distance unit, falling back to
            // data.distanceUnit when getUnit returns -1. It is converted like the body data
            // fields.
            if(type == 3 && whichE == 2)
            {
                uID = foodManager.getUnit(10);
                
                if(uID == -1)
                    uID = data.distanceUnit;
                
                times = unitConverter.unitLabels[uID];
                sM = true;
            }
            else
                times = units[whichE];
        }
        
        if(chart)
        {
            showChartForm(unit, results, ids, times, uID, target, value, sM);
        }
        else
        {
            currentForm = null;
            currentForm = new Form(unit);
            
            StringBuffer buf = new StringBuffer();
            
            buf.append("Values for \"");
            buf.append(unit);
            buf.append("\"");
            buf.append("\n");
            buf.append("\n");
            
            if(whichE == 8 && byTime)
                buf.append("Underweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater\n\n");
            
            // With no loaded series or an empty one, the form shows a single message instead of
            // rows.
            if(!value || results == null || results.length == 0)
                buf.append("No values have been saved");
            else
            {
                for(short c=0;c<results.length;c++)
                {
                    buf.append(formatDate(ids[c], true, false));
                    buf.append(" ");
                    
                    if(uID == 12)
                        buf.append(formatMixedUnit(unitConverter.split(results[c], uID), uID));
                    else if(uID == 11)
                        buf.append(formatMixedUnit(unitConverter.split(results[c], uID), uID));
                    else if((byTime && whichE != 8) || (type == 3 && whichE == 2))
                    {
                        buf.append(formatNumber(
                                UnitConverter.convert(results[c], uID, true), (byte)3));
                        buf.append(times);
                    }
                    else
                    {
                        buf.append(formatNumber(results[c], (byte)3));
                        buf.append(times);
                    }
                    
                    // Field 0 repeats its single target on every row.
                    if(byTime && whichE == 0)
                    {
                        buf.append("  target: ");
                        
                        if(uID == 12)
                            buf.append(formatMixedUnit(unitConverter.split(target, uID), uID));
                        else
                        {
                            buf.append(formatNumber(target, (byte)3));
                            buf.append(times);
                        }
                    }

                    buf.append("\n");
                }
            }
            
            currentForm.append(buf.toString());
            currentForm.addCommand(backCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
        }
    }
}
