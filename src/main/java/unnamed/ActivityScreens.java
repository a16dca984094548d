package unnamed;

import com.wirefile.Application;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ActivityScreens implements CommandListener, ItemStateListener, ItemCommandListener {
   private static final Command selectCommand = new Command("Select", 1, 1);
   private static final Command okCommand = new Command("OK", 4, 1);
   private static final Command searchCommand = new Command("Search", 1, 1);
   private static final Command saveCommand = new Command("Save", 1, 1);
   private static final Command consumeCommand = new Command("Consume", 1, 1);
   private static final Command storeCommand = new Command("Save", 1, 1);
   private static final Command addToFoodsCommand = new Command("Add to My Foods", 1, 1);
   private static final Command addToActivitiesCommand = new Command("Add to My Activities", 1, 1);
   private static final Command addNewFoodCommand = new Command("Add New Food", 1, 1);
   private static final Command addNewActivityCommand = new Command("Add New Activity", 1, 1);
   private static final Command editCommand = new Command("Edit", 8, 1);
   private static final Command continueCommand = new Command("Continue", 1, 1);
   private static final Command addFoodItemCommand;
   private static final Command deleteCommand;
   private static final Command cancelCommand;
   private static final Command portionSizesCommand;
   private static final Command measurementsCommand;
   private static final Command editItemCommand;
   private static final Command showNutrientsCommand;
   private static final Command backCommand;
   private static final Command exitCommand;
   private Display display;
   private Application application;
   private ListScreen mainMenu;
   private List currentList;
   private Form currentForm;
   private static Displayable cachedScreen;
   // screens to return to; the id of each one is kept in screenIdStack
   private Stack backStack;
   private Stack screenIdStack;
   private byte screenId;
   private byte lastState;
   private Alert alert;
   private DiaryData data;
   private FoodManager foodManager;
   private FieldSpecs chartState;
   private UnitConverter unitConverter;
   private DataStore connectTask;
   private Thread worker;
   public boolean active = true;

   static {
      new Command("Create", 8, 1);
      addFoodItemCommand = new Command("Add Food", 1, 1);
      deleteCommand = new Command("Delete", 8, 2);
      cancelCommand = new Command("Cancel", 6, 2);
      portionSizesCommand = new Command("Portion Sizes", 8, 2);
      measurementsCommand = new Command("Measurements", 8, 2);
      editItemCommand = new Command("Edit Item", 8, 2);
      showNutrientsCommand = new Command("Show Nutrients", 8, 2);
      backCommand = new Command("Back", 2, 3);
      exitCommand = new Command("Exit", 7, 4);
   }

   public ActivityScreens(Application application) {
      this.application = application;
      this.initMenu();
      this.backStack = new Stack();
      this.screenIdStack = new Stack();
      this.unitConverter = new UnitConverter();
      this.data = new DiaryData(this.unitConverter);
      this.chartState = new FieldSpecs(this.unitConverter);
      this.foodManager = new FoodManager(this.data, this, this.chartState, this.unitConverter);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Back always unwinds one screen; Cancel does the same everywhere except screen 69, where it
      // falls through to the cancel branch below and closes the connection instead.
      if(command != backCommand && (command != cancelCommand || this.screenId == 69)) {
         if(command == selectCommand || command == List.SELECT_COMMAND) {
            if(displayable == this.mainMenu) {
               this.handleMenuSelection();
               return;
            }

            byte selected = 0;
            // Screens 64 and 66 read the selection themselves further down, so the cast to List is
            // skipped here; every other select case assumes the displayable is a List.
            if(this.screenId != 64 && this.screenId != 66) {
               selected = (byte)((List)displayable).getSelectedIndex();
            }

            switch(this.screenId) {
            case 2:
               this.handleFoodMenu(selected);
               return;
            case 3:
               this.handleListChoice(selected, ((List)displayable).getString(selected), (byte)0);
               return;
            case 6:
               this.showConsumeForm(selected, false, false);
               return;
            case 7:
               this.showFoodGroup(((List)displayable).getString(selected));
               return;
            case 8:
               this.showTrackedItems(selected, (byte)0, (byte)6, null, false);
               return;
            case 9:
               this.handleAnalysisChoice(selected);
               return;
            case 10:
               this.showDiaryEntries(selected, true, (byte)0);
               return;
            case 11:
               this.showFoodPicker(selected, false);
               return;
            case 12:
               this.showFood((byte)((List)displayable).getSelectedIndex());
               return;
            case 16:
               this.handleActivityMenu(selected);
               return;
            case 17:
               this.handleListChoice(selected, ((List)displayable).getString(selected), (byte)1);
               return;
            case 18:
               this.showActivityEditor(selected, false);
               return;
            case 20:
               this.showTrackedItems(selected, (byte)1, (byte)18, null, false);
               return;
            case 22:
               this.showDiaryEntries(selected, true, (byte)1);
               return;
            case 23:
               this.showActivity((byte)((List)displayable).getSelectedIndex());
               return;
            case 24:
               this.showDetail((short)selected, DiaryData.activityTotalNames, DiaryData.activityTotalUnits, (byte)3, false, false);
               return;
            case 25:
               this.handleOptionsMenu(selected);
               return;
            case 28:
               this.showMeasurementForm(selected);
               return;
            case 30:
               this.showDetail((short)selected, FieldSpecs.fieldNames, null, (byte)0, true, false);
               return;
            case 31:
               this.handleChoice(selected, (byte)2);
               return;
            case 32:
               this.showLimitForm((short)selected, false, (byte)2);
               return;
            case 35:
               this.handleChoice(selected, (byte)3);
               return;
            case 37:
               this.showLimitForm((short)selected, false, (byte)3);
               return;
            case 45:
               this.showChart(selected);
               return;
            case 46:
               this.showFoodPicker(selected, true);
               return;
            case 47:
               this.showDetail((short)selected, DiaryData.activityTotalNames, DiaryData.activityTotalUnits, (byte)3, false, true);
               return;
            case 48:
               this.showDetail((short)selected, FieldSpecs.fieldNames, null, (byte)0, true, true);
               return;
            case 49:
               this.showUnitChooser(((List)displayable).getString(selected), selected, (byte)((List)displayable).size());
               return;
            case 51:
               this.handleConnectMenu(selected);
               return;
            case 56:
               this.handleSearchAction(selected, (byte)0);
               return;
            case 57:
               this.handleSearchAction(selected, (byte)1);
               return;
            case 61:
               this.showFoodCategory(selected, false);
               return;
            case 63:
               this.showFoodCategory(selected, true);
               return;
            case 64:
               this.selectSearchResult((short)((List)displayable).getSelectedIndex(), false, false);
               return;
            case 66:
               this.selectSearchResult((short)((List)displayable).getSelectedIndex(), true, false);
               return;
            case 67:
               this.showCategory(selected);
               return;
            case 68:
               this.showSubCategory(selected);
               return;
            case 73:
               this.showTrackedItems(selected, (byte)0, (byte)74, null, false);
               return;
            case 74:
               this.showConsumeForm(selected, false, true);
               return;
            case 82:
               this.showTrackedItems(selected, (byte)0, (byte)83, null, false);
               return;
            case 83:
               this.addItemToPlan(selected, (byte)0);
               return;
            case 85:
               this.showTrackedItems(selected, (byte)1, (byte)86, null, false);
               return;
            case 86:
               this.addItemToPlan(selected, (byte)1);
               return;
            case 87:
               this.handleHelpMenu(selected);
               return;
            case 88:
               this.showNutrientInfo(selected);
               return;
            case 89:
               this.handleChoice(selected, (byte)0);
               return;
            case 90:
               this.handleChoice(selected, (byte)1);
               return;
            case 93:
               this.showTrackedItems(selected, (byte)0, (byte)95, null, false);
               return;
            case 94:
               this.showTrackedItems(selected, (byte)1, (byte)96, null, false);
               return;
            case 95:
               this.showLimitForm((short)selected, false, (byte)0);
               return;
            case 96:
               this.showLimitForm((short)selected, false, (byte)1);
               return;
            case 106:
               this.handleLimitAction(selected, (byte)0);
               return;
            case 107:
               this.handleLimitAction(selected, (byte)1);
               return;
            case 108:
               this.selectSearchResult((short)((List)displayable).getSelectedIndex(), false, true);
               return;
            case 112:
               this.showConsumeForm(selected, false, false);
               return;
            case 115:
               this.showPlanInfo(selected, ((List)displayable).getString(selected), (byte)0);
               return;
            case 116:
               this.showPlanInfo(selected, ((List)displayable).getString(selected), (byte)1);
               return;
            }
         } else if(command == searchCommand) {
            // Every search form must hold its query TextField at index 1, because the cast here
            // fails with a ClassCastException on any other item type.
            String query = ((TextField)((Form)displayable).get(1)).getString();
            switch(this.screenId) {
            case 4:
               // The second argument picks the kind of item searched (0 foods, 1 activities, 2 and
               // 4 other sources), and the third is the screen id that the result list opens as.
               this.performSearch(query, (byte)0, (byte)8);
               return;
            case 19:
               this.performSearch(query, (byte)1, (byte)20);
               return;
            case 60:
               this.performSearch(query, (byte)2, (byte)61);
               return;
            case 62:
               this.performSearch(query, (byte)2, (byte)63);
               return;
            case 65:
               this.performSearch(query, (byte)4, (byte)66);
               return;
            case 72:
               this.performSearch(query, (byte)0, (byte)73);
               return;
            case 81:
               this.performSearch(query, (byte)0, (byte)82);
               return;
            case 84:
               this.performSearch(query, (byte)1, (byte)85);
               return;
            case 91:
               this.performSearch(query, (byte)0, (byte)93);
               return;
            case 92:
               this.performSearch(query, (byte)1, (byte)94);
               return;
            case 104:
               this.performSearch(query, (byte)0, (byte)106);
               return;
            case 105:
               this.performSearch(query, (byte)1, (byte)107);
               return;
            case 109:
               // Screen 109 names itself as the result screen, so a repeated search replaces the
               // list in place rather than opening a new screen.
               this.performSearch(query, (byte)4, (byte)109);
               return;
            }
         } else if(command == editCommand) {
            switch(this.screenId) {
            case 12:
               this.showConsumeForm((byte)((List)displayable).getSelectedIndex(), true, false);
               return;
            case 23:
               this.showActivityEditor((byte)((List)displayable).getSelectedIndex(), true);
               return;
            case 57:
               this.editEntry((byte)1, (byte)((List)displayable).getSelectedIndex(), false);
               return;
            case 106:
               this.editEntry((byte)0, (byte)((List)displayable).getSelectedIndex(), true);
               return;
            case 107:
               this.editEntry((byte)1, (byte)((List)displayable).getSelectedIndex(), true);
               return;
            case 112:
               this.editEntry((byte)0, (byte)((List)displayable).getSelectedIndex(), false);
               return;
            }
         } else if(command == deleteCommand) {
            // Delete on a list only opens a confirmation; the real deletion runs when OK is
            // pressed on the alert, keyed by the screen id that confirmDelete sets.
            this.confirmDelete((byte)((List)displayable).getSelectedIndex());
            return;
         } else if(command == consumeCommand) {
            if(this.screenId == 15) {
               this.submitConsume((Form)displayable, false);
               return;
            }
         } else if(command == saveCommand) {
            switch(this.screenId) {
            case 21:
               this.saveActivity((Form)displayable, false);
               return;
            case 26:
               this.savePersonalInfo((Form)displayable);
               return;
            case 29:
               this.saveBodyData((Form)displayable);
               return;
            case 33:
               this.saveLimit((Form)displayable, (byte)2);
               return;
            case 36:
               this.saveLimit((Form)displayable, (byte)3);
               return;
            case 41:
               this.saveCombinedFood((Form)displayable, false);
               return;
            case 42:
               this.saveNamedEntry((Form)displayable, (byte)1, false);
               return;
            case 50:
               this.saveDisplayUnit((Form)displayable);
               return;
            case 52:
               this.saveCredentials((Form)displayable);
               return;
            case 55:
               this.saveProfile((Form)displayable, false);
               return;
            case 75:
               this.applyQuantity((Form)displayable, false);
               return;
            case 79:
               this.saveNamedEntry((Form)displayable, (byte)0, false);
               return;
            case 97:
               this.saveLimit((Form)displayable, (byte)0);
               return;
            case 98:
               this.saveLimit((Form)displayable, (byte)1);
               return;
            case 111:
               this.saveAdvancedMode((Form)displayable);
               return;
            case 113:
               this.addToMealGroup((Form)displayable, false);
               return;
            case 114:
               this.addToMealGroup((Form)displayable, true);
               return;
            }
         } else if(command == storeCommand) {
            switch(this.screenId) {
            case 15:
               this.submitConsume((Form)displayable, true);
               return;
            case 21:
               this.saveActivity((Form)displayable, true);
               return;
            case 41:
               this.saveCombinedFood((Form)displayable, true);
               return;
            case 75:
               this.applyQuantity((Form)displayable, true);
               return;
            case 77:
               this.saveNamedEntry((Form)displayable, (byte)1, true);
               return;
            case 80:
               this.saveNamedEntry((Form)displayable, (byte)0, true);
               return;
            }
         } else if(command == okCommand) {
            // OK on the confirmation alert is routed by the screen id set when the alert was
            // shown, not by the screen under it.
            if(displayable.equals(this.alert)) {
               if(this.screenId == 76) {
                  this.deleteItemByLabel(this.data.selectedLabel);
                  return;
               }

               if(this.screenId == 99) {
                  this.checkLimits((byte)0);
                  return;
               }

               if(this.screenId == 100) {
                  this.checkLimits((byte)1);
                  return;
               }

               if(this.screenId == 103) {
                  this.resetData();
                  return;
               }

               // The row to delete is read from currentList at confirmation time, so currentList
               // must still be the list the alert was opened from.
               byte selected = 0;
               if(this.currentList != null) {
                  selected = (byte)this.currentList.getSelectedIndex();
               }

               switch(this.screenId) {
               case 14:
                  this.deleteFood(selected);
                  return;
               case 34:
                  this.deleteLimit(selected, (byte)2);
                  return;
               case 38:
                  this.deleteLimit(selected, (byte)3);
                  return;
               case 54:
                  this.deleteActivity(selected);
                  return;
               case 58:
                  this.deleteFoodEntry(selected, (byte)0);
                  return;
               case 59:
                  this.deleteFoodEntry(selected, (byte)1);
                  return;
               case 101:
                  this.deleteLimit(selected, (byte)0);
                  return;
               case 102:
                  this.deleteLimit(selected, (byte)1);
                  return;
               }

               // OK on an alert for any other screen id just dismisses it, with no action.
               return;
            }

            if(this.screenId == 53) {
               this.showPersonalForm();
               return;
            }

            if(this.screenId == 110) {
               this.saveProfile((Form)displayable, true);
               return;
            }
         } else if(command == continueCommand) {
            if(this.screenId == 27) {
               this.saveGender((Form)displayable, true);
               return;
            }
         } else if(command == addToFoodsCommand) {
            // currentList is dereferenced without a check, so this command must only be added to a
            // screen after a list has been shown.
            this.addItemToPlan((byte)this.currentList.getSelectedIndex(), (byte)0);
            return;
         } else if(command == addNewFoodCommand) {
            this.showSearchForm((byte)0, false, false, true, false, false, false);
            return;
         } else if(command == addToActivitiesCommand) {
            this.addItemToPlan((byte)this.currentList.getSelectedIndex(), (byte)1);
            return;
         } else if(command == addNewActivityCommand) {
            this.showSearchForm((byte)1, false, false, true, false, false, false);
            return;
         } else if(command == portionSizesCommand) {
            this.showSamplePortions(false);
            return;
         } else if(command == measurementsCommand) {
            this.showCommonMeasurements();
            return;
         } else if(command == showNutrientsCommand) {
            this.recalculateForm((Form)displayable);
            return;
         } else if(command == cancelCommand) {
            if(this.screenId == 69) {
               this.closeConnect();
               return;
            }
         } else if(command == exitCommand) {
            this.exitApp();
            return;
         }
      } else {
         this.navigateBack((byte)-1);
      }

   }

   /**
    * Handles commands attached to single form items, as opposed to whole screens.
    */
   public final void commandAction(Command command, Item item) {
      if(command == addFoodItemCommand) {
         this.showSearchForm((byte)0, true, false, false, false, false, false);
      } else if(command == deleteCommand) {
         if(this.screenId == 41) {
            // The item label is how the combined-food form identifies its parts; it is stored so
            // that deleteItemByLabel can find the part once the delete is confirmed on screen 76.
            this.data.selectedLabel = item.getLabel();
            this.confirmDelete((byte)0);
            return;
         }
      } else if(command == editItemCommand) {
         if(this.screenId == 41) {
            this.handleSelection(item.getLabel());
            return;
         }
      } else if(command == selectCommand && (this.screenId == 15 || this.screenId == 75)) {
         this.submitConsume(this.currentForm, false);
      }

   }

   /**
    * Keeps the unit shown in field labels in step with the unit ChoiceGroup, so entered numbers
    * are read in the unit the user picked.
    */
   public final void itemStateChanged(Item item) {
      if(this.screenId == 29 && item instanceof ChoiceGroup) {
         int selectedIndex = ((ChoiceGroup)item).getSelectedIndex();
         switch(this.chartState.selectedField) {
         case 0:
            // The weight pair starts at index 1, and the target field sits either 4 or 2 places
            // after the returned index, depending on whether a StringItem is present at
            // weightIndex - 4.
            int weightIndex = this.refreshFieldPair(this.currentForm, 1, "Weight", this.chartState.weightUnits, (byte)12, (byte)2);
            int targetIndex = weightIndex - 4;
            if(!(this.currentForm.get(targetIndex) instanceof StringItem)) {
               targetIndex = weightIndex - 2;
            }

            this.refreshFieldPair(this.currentForm, targetIndex, "Weight Target", this.chartState.weightUnits, (byte)12, (byte)1);
            break;
         case 1:
            this.refreshFieldPair(this.currentForm, 1, "Height", this.chartState.heightUnits, (byte)11, (byte)1);
            break;
         default:
            // selectedIndex is used to index fieldUnits directly, so the ChoiceGroup order must
            // match the fieldUnits order.
            String label = labelWithUnit(FieldSpecs.fieldNames[this.chartState.selectedField], this.unitConverter.unitNames[this.chartState.fieldUnits[selectedIndex]]);
            ((TextField)this.currentForm.get(1)).setLabel(label);
         }

      } else if(this.screenId == 21 && item instanceof ChoiceGroup) {
         // A ChoiceGroup with one entry offers no real unit choice, so the distance label is left
         // unchanged.
         if(((ChoiceGroup)item).size() > 1) {
            int selectedIndex = ((ChoiceGroup)item).getSelectedIndex();
            String label = labelWithUnit("Distance", this.unitConverter.unitNames[this.data.distanceUnits[selectedIndex]]);
            ((TextField)this.currentForm.get(2)).setLabel(label);
         }
      } else if((this.screenId == 55 || this.screenId == 110) && item instanceof ChoiceGroup) {
         // The profile form on screen 110 has one more item before the weight field than the one
         // on screen 55.
         int fieldIndex = 6;
         if(this.screenId == 110) {
            fieldIndex = 7;
         }

         this.currentForm.size();
         int weightIndex = this.refreshField(this.currentForm, fieldIndex, "Weight", this.chartState.weightUnits, (byte)12);
         // The height field is normally two items before weight; if that slot holds a TextField,
         // the layout has an extra pair and height sits four items back instead.
         int heightIndex = weightIndex - 2;
         if(this.currentForm.get(heightIndex) instanceof TextField) {
            heightIndex = weightIndex - 4;
         }

         this.refreshField(this.currentForm, heightIndex, "Height", this.chartState.heightUnits, (byte)11);
      } else if(this.screenId == 41 && item instanceof TextField) {
         this.data.enteredText = ((TextField)item).getString();
      }

   }

   /**
    * Builds a label of the form name, space, unit in parentheses, colon; for example "Weight" and
    * "kg" give "Weight (kg):".
    */
   private static String labelWithUnit(String name, String unit) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(name);
      buffer.append(" (");
      buffer.append(unit);
      buffer.append("):");
      return buffer.toString();
   }

   /**
    * Asks for confirmation, then moves screenId to a paired confirm id (12 to 14, 23 to 54, and so
    * on) that the OK handler later acts on.
    */
   private void confirmDelete(byte index) {
      String title = "Warning";
      String message = "Are you sure you want to delete this item?";
      // On the combined-food form the alert is shown and screenId becomes 76; the list check below
      // still runs against 76, which has no case in the switch.
      if(this.screenId == 41) {
         this.pushScreen(this.currentForm);
         this.showAlert(title, message, AlertType.WARNING, true, null, true);
         this.screenId = 76;
      }

      // the leading entries of these lists cannot be deleted
      if((this.screenId != 31 && this.screenId != 35 && this.screenId != 89 && this.screenId != 90 || index > 1) && (this.screenId != 56 && this.screenId != 57 || index >= 1)) {
         // The list is pushed before the alert so that Back or a finished delete returns to it.
         this.pushScreen(this.currentList);
         this.showAlert(title, message, AlertType.WARNING, true, null, true);
         switch(this.screenId) {
         case 12:
            this.screenId = 14;
            break;
         case 23:
            this.screenId = 54;
            break;
         case 31:
            this.screenId = 34;
            break;
         case 35:
            this.screenId = 38;
            break;
         case 57:
            this.screenId = 59;
            break;
         case 89:
            this.screenId = 101;
            break;
         case 90:
            this.screenId = 102;
            break;
         case 112:
            this.screenId = 58;
         }

      } else {
         this.showAlert("Select an item", "Please select an item to delete", AlertType.WARNING, false, null, true);
      }
   }

   /**
    * Pops screens together with their ids, which must stay paired; pass -1 to go back one screen,
    * or a screen id to unwind to that screen or to the main menu (id 1), whichever comes first.
    */
   public final Displayable navigateBack(byte targetScreenId) {
      byte previousScreenId = this.screenId;
      // The id is logged before popping so it reflects the screen being left.
      System.out.println((new StringBuffer()).append("beforeBackScreen: ").append(previousScreenId).toString());
      Displayable screen;
      if(!this.backStack.empty()) {
         // -1 goes back a single screen, otherwise unwind to the target or the main menu
         do {
            screen = (Displayable)this.backStack.pop();
            this.screenId = (Byte)this.screenIdStack.pop();
         } while(targetScreenId != -1 && this.screenId != targetScreenId && this.screenId != 1);

         // These screens are rebuilt rather than reshown, because the data they display may have
         // changed while the user was on a child screen.
         if(this.screenId == 10) {
            screen = this.showDiaryList((byte)0);
         } else if(this.screenId == 12 && (previousScreenId == 15 || previousScreenId == 99)) {
            screen = this.showDiaryEntries((byte)this.data.diaryIndex, false, (byte)0);
         } else if(this.screenId == 22) {
            screen = this.showDiaryList((byte)1);
         } else if(this.screenId == 23 && previousScreenId == 21) {
            screen = this.showDiaryEntries((byte)this.data.diaryIndex, false, (byte)1);
         } else if(this.screenId == 28) {
            screen = this.showBodyData();
         } else if(this.screenId == 31) {
            screen = this.showLimitChoices((byte)2, "Nutrient", this.data.nutrientNames, (byte)31);
         } else if(this.screenId == 35) {
            screen = this.showLimitChoices((byte)3, "Activity Totals", DiaryData.activityTotalNames, (byte)35);
         } else if(this.screenId == 89) {
            screen = this.createTrackedScreen((byte)0, (byte)89);
         } else if(this.screenId == 90) {
            screen = this.createTrackedScreen((byte)1, (byte)90);
         } else if(this.screenId == 56 && (previousScreenId == 41 || previousScreenId == 58 || previousScreenId == 114)) {
            screen = this.showFoodSearch((byte)0, (byte)56);
         } else if(this.screenId == 57) {
            screen = this.showActivityList((byte)1, "My Activities", (byte)57);
         } else if(this.screenId == 41) {
            // The id now on top of the stack is the screen below the form, which tells which of
            // the two form variants to rebuild.
            if(((Byte)this.screenIdStack.peek()).byteValue() == 56) {
               screen = this.showFoodForm(true, (byte)0, true);
            } else {
               screen = this.showFoodForm(false, (byte)0, true);
            }
         } else if(this.screenId == 1) {
            this.mainMenu.refresh();
            this.display.setCurrent(screen);
         } else {
            this.display.setCurrent(screen);
         }
      } else {
         // With an empty stack the main menu is the fallback, and screenId is left as it was.
         screen = this.mainMenu;
         this.mainMenu.refresh();
         this.display.setCurrent(this.mainMenu);
      }

      // Reaching the main menu clears any selection left over from the earlier screens.
      if(this.screenId == 1) {
         this.data.resetSelection();
      }

      // Keeps currentList or currentForm pointing at what is now shown, since other handlers read
      // them rather than the displayable.
      if(screen instanceof List) {
         this.currentList = (List)screen;
      } else if(screen instanceof Form) {
         this.currentForm = (Form)screen;
      }

      return screen;
   }

   private Displayable buildWelcomeScreen() {
      this.currentForm = new Form("Welcome");
      this.currentForm.append((new StringBuffer()).append("Welcome to ").append(this.getAppTitle()).append(". Please ensure the date and time are set correctly on your phone.").toString());
      long nowMillis = System.currentTimeMillis();
      // The time is passed to the formatters in whole seconds since the epoch; dividing by 1000
      // drops the milliseconds.
      long nowSeconds = nowMillis / 1000L;
      String date = formatDate(nowSeconds, true, false);
      String time = formatTime(nowSeconds, false);
      StringItem timeItem = new StringItem("Phone time/date:", (new StringBuffer()).append(time).append(" ").append(date).toString());
      this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
      this.currentForm.append(timeItem);
      this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
      // Moving on with OK while on screen 53 means the user accepts the agreement, and OK on this
      // screen opens the personal form.
      this.currentForm.append((new StringBuffer()).append("By moving to the next screen, you accept the End User Licence Agreement available at ").append(getInfoUrl()).toString());
      this.currentForm.addCommand(okCommand);
      this.currentForm.addCommand(exitCommand);
      this.currentForm.setCommandListener(this);
      this.screenId = 53;
      return this.currentForm;
   }

   private void showPersonalForm() {
      this.currentForm = (Form)this.createProfileForm("Personal", 0, (byte)0);
      this.currentForm.addCommand(saveCommand);
      this.currentForm.addCommand(exitCommand);
      this.currentForm.setCommandListener(this);
      // An item-state listener is set so that changing units on screen 55 relabels the weight and
      // height fields.
      this.currentForm.setItemStateListener(this);
      this.screenId = 55;
      this.display.setCurrent(this.currentForm);
   }
}
