/*
 * Runs the screens of a phone diary for foods, activities, body measurements and nutrient limits,
 * built on the MIDP lcdui toolkit. A single object receives every command, item-command and
 * item-state event and dispatches it on the byte in screenId, which each show method sets when it
 * puts up its List, Form or Alert. Most handlers push the screen they leave onto backStack, with
 * its id on screenIdStack, and navigateBack pops both to return, rebuilding list screens whose
 * data may have changed. Entries, lists and limits are read and written through FoodManager into
 * one shared DiaryData object, while FieldSpecs and UnitConverter supply body-measurement fields
 * and unit conversion. Forms are read back by fixed item positions, so each screen's build method
 * and its save method must keep the same item order.
 */
package unnamed;

import com.wirefile.Application;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import javax.microedition.lcdui.Alert;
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

/**
 * Implements all three lcdui listener interfaces so every screen it builds can point its listeners
 * at this one object. The screen a command came from is then told apart by screenId rather than by
 * the Displayable passed in.
 */
public final class ActivityScreens implements CommandListener, ItemStateListener, ItemCommandListener {
   /**
    * Commands are shared static instances, and commandAction compares them by identity, not by
    * label.
    */
   private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
   private static final Command okCommand = new Command("OK", Command.OK, 1);
   private static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
   private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
   private static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
   /**
    * Has the same "Save" label as saveCommand but is a separate object, so the two route to
    * different branches. saveCommand saves a new item, and storeCommand saves an edit. For
    * example, screen 21 calls saveActivity(form, false) for saveCommand and saveActivity(form,
    * true) for storeCommand.
    */
   private static final Command storeCommand = new Command("Save", Command.SCREEN, 1);
   private static final Command addToFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
   private static final Command addToActivitiesCommand = new Command("Add to My Activities", Command.SCREEN, 1);
   private static final Command addNewFoodCommand = new Command("Add New Food", Command.SCREEN, 1);
   private static final Command addNewActivityCommand = new Command("Add New Activity", Command.SCREEN, 1);
   /**
    * Type ITEM, so devices may offer it against the highlighted list row. Handlers read
    * getSelectedIndex of the list when it fires.
    */
   private static final Command editCommand = new Command("Edit", Command.ITEM, 1);
   private static final Command continueCommand = new Command("Continue", Command.SCREEN, 1);
   /**
    * This and the commands below are assigned in the static block that follows, with priority 2
    * for item actions, 3 for Back and 4 for Exit.
    */
   private static final Command addFoodItemCommand;
   private static final Command deleteCommand;
   private static final Command cancelCommand;
   private static final Command portionSizesCommand;
   private static final Command measurementsCommand;
   private static final Command editItemCommand;
   private static final Command showNutrientsCommand;
   private static final Command backCommand;
   private static final Command exitCommand;
   /**
    * Stays null until the first onAppStarted call fetches it, and onAppStarted uses that null to
    * tell a first start from a resume.
    */
   private Display display;
   private Application application;
   private ListScreen mainMenu;
   /**
    * The last List built or returned to. Delete confirmations and several handlers read its
    * selected index after the screen has changed, so it must still hold the list the user chose
    * from.
    */
   private List currentList;
   /**
    * The last Form built or returned to. itemStateChanged edits this form in place, and
    * recalculateForm and the portion lookups read it.
    */
   private Form currentForm;
   /**
    * Static, so it survives between pause and resume. onAppPaused stores the visible screen here
    * and onAppStarted shows it again.
    */
   private static Displayable cachedScreen;
   // screens to return to; the id of each one is kept in screenIdStack
   private Stack backStack;
   private Stack screenIdStack;
   /**
    * Id of the screen now shown. commandAction and itemStateChanged branch on it, and confirm
    * dialogs overwrite it with an id that says what OK should do. The value -1 marks screens whose
    * selections no handler reacts to.
    */
   private byte screenId;
   /**
    * Set by showConsumeForm to 15 or 75. fillSearchField navigates back to this id, so a chosen
    * portion lands in that form's quantity field.
    */
   private byte lastScreenId;
   /**
    * One Alert is reused for every message. commandAction recognises OK on it by comparing the
    * displayable with this field.
    */
   private Alert alert;
   /**
    * Shared working data that most show and save methods read and overwrite, such as itemIds,
    * itemNames, the entry arrays and the limit arrays. Its contents depend on the last load call.
    */
   private DiaryData data;
   private FoodManager foodManager;
   private FieldSpecs fieldSpecs;
   private UnitConverter unitConverter;
   /**
    * The connection task started by startConnect. closeConnect cancels it and drops the reference.
    */
   private DataStore connectTask;
   /**
    * Background thread for the first-launch loader or a connection. closeConnect interrupts it.
    */
   private Thread worker;
   /**
    * When true, nutrient lists and nutrient breakdowns are limited to the key nutrients. It is
    * loaded from FoodManager at start and after a reset, and written back by saveAdvancedMode.
    */
   public boolean basicMode = true;

   static {
      new Command("Create", Command.ITEM, 1);
      // Command priorities are hints to the device about which commands to place first. Lower
      // numbers rank higher, so item actions (2) come before Back (3) and Exit (4).
      addFoodItemCommand = new Command("Add Food", Command.SCREEN, 1);
      deleteCommand = new Command("Delete", Command.ITEM, 2);
      cancelCommand = new Command("Cancel", Command.STOP, 2);
      portionSizesCommand = new Command("Portion Sizes", Command.ITEM, 2);
      measurementsCommand = new Command("Measurements", Command.ITEM, 2);
      editItemCommand = new Command("Edit Item", Command.ITEM, 2);
      showNutrientsCommand = new Command("Show Nutrients", Command.ITEM, 2);
      backCommand = new Command("Back", Command.BACK, 3);
      exitCommand = new Command("Exit", Command.EXIT, 4);
   }

   /**
    * The main menu is built first and screenId starts at 1. One UnitConverter is shared by
    * DiaryData, FieldSpecs and FoodManager so all of them convert with the same unit tables. No
    * screen is shown here, because display is only fetched in onAppStarted.
    */
   public ActivityScreens(Application application) {
      this.application = application;
      this.initMenu();
      // Both stacks start empty, and in that state navigateBack falls back to the main menu.
      this.backStack = new Stack();
      this.screenIdStack = new Stack();
      this.unitConverter = new UnitConverter();
      this.data = new DiaryData(this.unitConverter);
      this.fieldSpecs = new FieldSpecs(this.unitConverter);
      this.foodManager = new FoodManager(this.data, this, this.fieldSpecs, this.unitConverter);
   }

   /**
    * Dispatches screen commands: first by which command fired, then by screenId. A combination
    * with no matching case does nothing. Most cases hand off to a show or save method that pushes
    * the current screen before replacing it.
    */
   public final void commandAction(Command command, Displayable displayable) {
      // Back always goes back one screen. Cancel does too, except on the connection wait screen
      // (69), where it falls through to the branch below that calls closeConnect. For example,
      // Cancel on a confirm alert with screenId 14 goes back, and Cancel with screenId 69 stops
      // the connection.
      if(command != backCommand && (command != cancelCommand || this.screenId == 69)) {
         if(command == selectCommand || command == List.SELECT_COMMAND) {
            // The main menu is a custom grid screen rather than a List, so it is recognised by
            // identity before any List cast.
            if(displayable == this.mainMenu) {
               this.handleMenuSelection();
               return;
            }

            byte selected = 0;
            // Screens 64 and 66 read their selection as a short inside their own cases, so
            // positions above 127 are not wrapped by the byte cast used here.
            if(this.screenId != 64 && this.screenId != 66) {
               selected = (byte)((List)displayable).getSelectedIndex();
            }

            // Each case forwards the selected row to the handler for the list that set this
            // screenId. The byte passed as the last argument usually tells foods (0) from
            // activities (1) or picks a limit type.
            switch(this.screenId) {
            case 2:
               this.handleFoodMenu(selected);
               return;
            case 3:
               // The row text is passed too, so a food-group row can be opened by its group name.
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
               this.handleNutrientChoice(selected, false);
               return;
            case 12:
               // Diary-day list for foods. The row is the entry index in data's entry arrays,
               // loaded by showDiaryEntries.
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
               // Activity totals list: the row is the total index, type 3 selects activity totals,
               // and the last false shows text rather than a chart.
               this.showDetail(selected, DiaryData.activityTotalNames, DiaryData.activityTotalUnits, (byte)3, false, false);
               return;
            case 25:
               this.handleOptionsMenu(selected);
               return;
            case 28:
               this.showMeasurementForm(selected);
               return;
            case 30:
               // Body data list: byTime true makes showDetail map the row through
               // fieldSpecs.fieldIndexes and read values over time.
               this.showDetail(selected, FieldSpecs.fieldNames, null, (byte)0, true, false);
               return;
            case 31:
               this.handleChoice(selected, (byte)2);
               return;
            case 32:
               this.showLimitForm(selected, false, (byte)2);
               return;
            case 35:
               this.handleChoice(selected, (byte)3);
               return;
            case 37:
               this.showLimitForm(selected, false, (byte)3);
               return;
            case 45:
               this.showChart(selected);
               return;
            case 46:
               this.handleNutrientChoice(selected, true);
               return;
            case 47:
               this.showDetail(selected, DiaryData.activityTotalNames, DiaryData.activityTotalUnits, (byte)3, false, true);
               return;
            case 48:
               this.showDetail(selected, FieldSpecs.fieldNames, null, (byte)0, true, true);
               return;
            case 49:
               // Passes the row label, the row and the list size, so showUnitChooser can tell the
               // extra "Distance" row, which is always the last row.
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
               this.handleFoundNutrient(selected, false);
               return;
            case 63:
               this.handleFoundNutrient(selected, true);
               return;
            case 64:
               // Portion list opened from a consume form: position 0 is the inserted "Search..."
               // row.
               this.selectSamplePortion((short)((List)displayable).getSelectedIndex(), false, false);
               return;
            case 66:
               this.selectSamplePortion((short)((List)displayable).getSelectedIndex(), true, false);
               return;
            case 67:
               this.showMeasurementCategory(selected);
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
               this.addToMyItems(selected, (byte)0);
               return;
            case 85:
               this.showTrackedItems(selected, (byte)1, (byte)86, null, false);
               return;
            case 86:
               this.addToMyItems(selected, (byte)1);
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
               this.showLimitForm(selected, false, (byte)0);
               return;
            case 96:
               this.showLimitForm(selected, false, (byte)1);
               return;
            case 106:
               this.handleLimitAction(selected, (byte)0);
               return;
            case 107:
               this.handleLimitAction(selected, (byte)1);
               return;
            case 108:
               // Same portion list opened from Help, where picking a portion fills no form.
               this.selectSamplePortion((short)((List)displayable).getSelectedIndex(), false, true);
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
            // Every search form has its prompt at item 0 and the search TextField at item 1, as
            // showSearchForm builds it.
            String query = ((TextField)((Form)displayable).get(1)).getString();
            // Maps each search form to a search kind (0 food, 1 activity, 2 nutrient, 4 portion)
            // and to the screen id its results list gets. For example, the food search opened from
            // the food list (4) shows results on 8, and selecting a row there opens 6-style
            // consume forms through showTrackedItems.
            switch(this.screenId) {
            case 4:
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
               // The portion search opened from Help keeps 109 for its results, and showResults
               // gives that list only a Back command.
               this.performSearch(query, (byte)4, (byte)109);
               return;
            }
         } else if(command == editCommand) {
            // Edit is offered on diary-day lists (12, 23), My Activities (57), My Foods search
            // results (106, 107) and meal-group lists (112). The index passed is the raw row, and
            // each handler adjusts for leading rows.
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
            // confirmDelete checks the row and screen and either asks for confirmation or warns
            // that nothing deletable is selected.
            this.confirmDelete((byte)((List)displayable).getSelectedIndex());
            return;
         } else if(command == consumeCommand) {
            // Only the consume form (15) has Consume. The My Foods part form (75) uses Save
            // instead.
            if(this.screenId == 15) {
               this.submitConsume((Form)displayable, false);
               return;
            }
         } else if(command == saveCommand) {
            // Save on a form creates or saves settings. Each case reads the form passed in at the
            // fixed item positions its builder used.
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
            // Save for edits: the edit forms carry storeCommand so these cases can pass the edit
            // flag true.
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
            // OK on the shared alert means a confirmation. The method that showed it set screenId
            // to the pending action right afterwards: 76 deletes a food part, 99 and 100 run the
            // limit checks after a save, 103 resets everything, and the remaining ids delete the
            // selected row.
            if(displayable.equals(this.alert)) {
               if(this.screenId == 76) {
                  // selectedLabel was set from the part button's "n:" label by the item command
                  // handler.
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

               // Delete confirmations act on the row still selected in currentList. confirmDelete
               // pushed that list and left it as currentList, so the selection is the one the user
               // chose before the alert.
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
                  this.deleteMyItem(selected, (byte)0);
                  return;
               case 59:
                  this.deleteMyItem(selected, (byte)1);
                  return;
               case 101:
                  this.deleteLimit(selected, (byte)0);
                  return;
               case 102:
                  this.deleteLimit(selected, (byte)1);
                  return;
               }

               // OK on any other alert only closes it here. Alerts shown without OK handling have
               // a null listener and close on their own.
               return;
            }

            // OK on a form: 53 is the welcome form, which leads to the first-launch profile form.
            if(this.screenId == 53) {
               this.showPersonalForm();
               return;
            }

            // 110 is the kcal projection form, so saveProfile gets its activity flag and shows a
            // projection instead of saving.
            if(this.screenId == 110) {
               this.saveProfile((Form)displayable, true);
               return;
            }
         } else if(command == continueCommand) {
            // Continue exists only on the gender prompt. Saving the gender there goes straight on
            // to Body Data.
            if(this.screenId == 27) {
               this.saveGender((Form)displayable, true);
               return;
            }
         } else if(command == addToFoodsCommand) {
            // Adds the highlighted row of the current list, such as a food in a group or search
            // result, to My Foods by way of the meal selection form.
            this.addToMyItems((byte)this.currentList.getSelectedIndex(), (byte)0);
            return;
         } else if(command == addNewFoodCommand) {
            this.showSearchForm((byte)0, false, false, true, false, false, false);
            return;
         } else if(command == addToActivitiesCommand) {
            this.addToMyItems((byte)this.currentList.getSelectedIndex(), (byte)1);
            return;
         } else if(command == addNewActivityCommand) {
            // Starts a search with isMainMenu true, which for activities gives screen 84. Its
            // results come up on 85, selecting a group row opens 86, and selecting there adds the
            // activity to My Activities.
            this.showSearchForm((byte)1, false, false, true, false, false, false);
            return;
         } else if(command == portionSizesCommand) {
            // Portion list opened from the consume form, so the form is pushed and a chosen
            // portion returns into it.
            this.showSamplePortions(false);
            return;
         } else if(command == measurementsCommand) {
            this.showCommonMeasurements();
            return;
         } else if(command == showNutrientsCommand) {
            // Shows the nutrient breakdown for the amount now typed into the consume or part form.
            this.recalculateForm((Form)displayable);
            return;
         } else if(command == cancelCommand) {
            if(this.screenId == 69) {
               this.closeConnect();
               return;
            }
         } else if(command == exitCommand) {
            // exitApp clears the display and notifies the application that it is destroyed.
            this.exitApp();
            return;
         }
      } else {
         // -1 asks navigateBack to pop a single screen.
         this.navigateBack((byte)-1);
      }

   }

   /**
    * Handles commands from items on forms, such as the "Add Food Parts..." button, part buttons
    * and the Consume button. On the combined-food form (41) the item's label "n:" identifies which
    * part was chosen.
    */
   public final void commandAction(Command command, Item item) {
      if(command == addFoodItemCommand) {
         this.showSearchForm((byte)0, true, false, false, false, false, false);
      } else if(command == deleteCommand) {
         if(this.screenId == 41) {
            // The label is stored so that OK on the confirm alert (screen 76) can find the part
            // after the alert has replaced the form.
            this.data.selectedLabel = item.getLabel();
            this.confirmDelete((byte)0);
            return;
         }
      } else if(command == editItemCommand) {
         if(this.screenId == 41) {
            // Opens the edit-quantity form for the part named by this label.
            this.handleSelection(item.getLabel());
            return;
         }
      } else if(command == selectCommand && (this.screenId == 15 || this.screenId == 75)) {
         this.submitConsume(this.currentForm, false);
      }

   }

   /**
    * Reacts to unit choices changing on the measurement (29), activity (21) and profile (55, 110)
    * forms by relabelling the value field, or by swapping it for a two-part field when the chosen
    * unit is a mixed one. On the combined-food form it copies the typed name into data.
    */
   public final void itemStateChanged(Item item) {
      // On the measurement form the selected field comes from fieldSpecs.selectedField, which
      // decides where the pairs and the unit choice sit.
      if(this.screenId == 29 && item instanceof ChoiceGroup) {
         int selectedIndex = ((ChoiceGroup)item).getSelectedIndex();
         switch(this.fieldSpecs.selectedField) {
         case 0:
            // The weight pair starts at index 1, and the target field sits either 4 or 2 places
            // before the returned size, depending on whether a StringItem is present at
            // weightIndex - 4; it never sits before index 2, where the intro text is a StringItem.
            int weightIndex = this.refreshFieldPair(this.currentForm, 1, "Weight", this.fieldSpecs.weightUnits, (byte)12, (byte)2);
            int targetIndex = weightIndex - 4;
            if(targetIndex < 2 || !(this.currentForm.get(targetIndex) instanceof StringItem)) {
               targetIndex = weightIndex - 2;
            }

            this.refreshFieldPair(this.currentForm, targetIndex, "Weight Target", this.fieldSpecs.weightUnits, (byte)12, (byte)1);
            break;
         case 1:
            // Height has no target, so its value starts at item 1 and its unit choice is one value
            // further on. dataType 1 expresses that distance.
            this.refreshFieldPair(this.currentForm, 1, "Height", this.fieldSpecs.heightUnits, (byte)11, (byte)1);
            break;
         default:
            // selectedIndex is used to index otherUnits directly, so the ChoiceGroup order must
            // match the otherUnits order.
            String label = formatLabel(FieldSpecs.fieldNames[this.fieldSpecs.selectedField], this.unitConverter.unitSymbols[this.fieldSpecs.otherUnits[selectedIndex]]);
            ((TextField)this.currentForm.get(1)).setLabel(label);
         }

      } else if(this.screenId == 21 && item instanceof ChoiceGroup) {
         // A ChoiceGroup with a single unit cannot change the unit, so the label is left as it is.
         if(((ChoiceGroup)item).size() > 1) {
            int selectedIndex = ((ChoiceGroup)item).getSelectedIndex();
            String label = formatLabel("Distance", this.unitConverter.unitSymbols[this.data.distanceUnits[selectedIndex]]);
            ((TextField)this.currentForm.get(2)).setLabel(label);
         }
      } else if((this.screenId == 55 || this.screenId == 110) && item instanceof ChoiceGroup) {
         // In createProfileForm the weight unit choice is item 6. On the kcal form the activity
         // level choice is inserted at item 1, which shifts it to item 7.
         int fieldIndex = 6;
         if(this.screenId == 110) {
            fieldIndex = 7;
         }

         this.currentForm.size();
         // refreshField returns the form size after any split or merge. The height choice is found
         // from the end of the form because a split weight field moves everything after it.
         int weightIndex = this.refreshField(this.currentForm, fieldIndex, "Weight", this.fieldSpecs.weightUnits, (byte)12);
         // Normally the height choice is two items from the end, before the single height field.
         // For example, an unsplit form of 11 items has it at 9. When height is split into label
         // plus two fields (size 13), item 11 is a TextField, so the choice is four from the end,
         // again at 9.
         int heightIndex = weightIndex - 2;
         if(this.currentForm.get(heightIndex) instanceof TextField) {
            heightIndex = weightIndex - 4;
         }

         this.refreshField(this.currentForm, heightIndex, "Height", this.fieldSpecs.heightUnits, (byte)11);
      } else if(this.screenId == 41 && item instanceof TextField) {
         // Kept in data so that showFoodForm, rebuilt after adding parts, shows the name typed so
         // far.
         this.data.pendingName = ((TextField)item).getString();
      }

   }

   /**
    * Builds a field label from a name and a unit symbol, for example ("Weight", "kg") gives
    * "Weight (kg):".
    */
   private static String formatLabel(String name, String unit) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(name);
      buffer.append(" (");
      buffer.append(unit);
      buffer.append("):");
      return buffer.toString();
   }

   /**
    * Asks before a delete. On the combined-food form the part is identified by selectedLabel. On
    * list screens the list is pushed and screenId is switched to a confirm id that commandAction's
    * OK branch turns into the delete.
    */
   private void confirmDelete(byte index) {
      String title = "Warning";
      String message = "Are you sure you want to delete this item?";
      // On the combined-food form the alert is shown, screenId becomes 76 and the method returns;
      // the list path below is for list screens only.
      if(this.screenId == 41) {
         this.pushScreen(this.currentForm);
         this.showAlert(title, message, AlertType.WARNING, true, null, true);
         this.screenId = 76;
         return;
      }

      // the leading entries of these lists cannot be deleted
      if((this.screenId != 31 && this.screenId != 35 && this.screenId != 89 && this.screenId != 90 || index > 1) && (this.screenId != 56 && this.screenId != 57 || index >= 1)) {
         // Pushing the list means navigateBack after the delete returns to it, with screenId
         // restored to the list's own id from before the switch below.
         this.pushScreen(this.currentList);
         this.showAlert(title, message, AlertType.WARNING, true, null, true);
         // Maps each list to its confirm id: 12 to 14 (diary food), 23 to 54 (diary activity), 31
         // and 35 to 34 and 38 (nutrient and activity-total limits), 57 to 59 (My Activities), 89
         // and 90 to 101 and 102 (tracked items), and 112 to 58 (meal group).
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
         // Reached for the leading rows. For example, index 1 on a limit list is the blank
         // separator row, and index 0 on My Activities is the search row.
         this.showAlert("Select an item", "Please select an item to delete", AlertType.WARNING, false, null, true);
      }
   }

   /**
    * Returns to an earlier screen and gives back the Displayable now meant to be shown. Callers
    * often pass that result to showAlert as the screen to show after the alert.
    */
   public final Displayable navigateBack(byte targetScreenId) {
      // Kept because several rebuild branches below depend on which screen the user is leaving.
      byte previousScreenId = this.screenId;
      // Debug output to the console only.
      System.out.println((new StringBuffer()).append("beforeBackScreen: ").append(previousScreenId).toString());
      Displayable screen;
      if(!this.backStack.empty()) {
         // -1 goes back a single screen, otherwise unwind to the target or the main menu
         do {
            // Each pop restores the screen together with the id it had when pushed. With a target,
            // popping continues until that id or the main menu (1) is reached. For example, target
            // 56 with ids [1, 2, 3, 56, 41] on the stack pops 41 and then stops at 56.
            screen = (Displayable)this.backStack.pop();
            this.screenId = (Byte)this.screenIdStack.pop();
         } while(targetScreenId != -1 && this.screenId != targetScreenId && this.screenId != 1);

         // Lists whose contents may have changed are rebuilt from fresh data instead of showing
         // the popped object. Each rebuild method also calls setCurrent and sets screenId again.
         if(this.screenId == 10) {
            screen = this.showDiaryList((byte)0);
         } else if(this.screenId == 12 && (previousScreenId == 15 || previousScreenId == 99)) {
            screen = this.showDiaryEntries(this.data.diaryIndex, false, (byte)0);
         } else if(this.screenId == 22) {
            screen = this.showDiaryList((byte)1);
         } else if(this.screenId == 23 && (previousScreenId == 21 || previousScreenId == 100)) {
            screen = this.showDiaryEntries(this.data.diaryIndex, false, (byte)1);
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
            screen = this.showMyFoods((byte)0, (byte)56);
         } else if(this.screenId == 57) {
            screen = this.showMyActivities((byte)1, "My Activities", (byte)57);
         } else if(this.screenId == 41) {
            // The id now on top of the stack is the screen below the form: the create variant is
            // opened from screen 3 only; any other screen below the form means an edit.
            if(((Byte)this.screenIdStack.peek()).byteValue() != 3) {
               screen = this.showFoodForm(true, (byte)0, true);
            } else {
               screen = this.showFoodForm(false, (byte)0, true);
            }
         } else if(this.screenId == 1) {
            // refresh redraws the menu before it is shown again.
            this.mainMenu.refresh();
            this.display.setCurrent(screen);
         } else {
            this.display.setCurrent(screen);
         }
      } else {
         // An empty stack falls back to the main menu, for example when Back is pressed on a
         // screen reached without a push.
         screen = this.mainMenu;
         this.mainMenu.refresh();
         this.display.setCurrent(this.mainMenu);
      }

      // Back at the main menu, the selection state kept in data is cleared, so a later flow does
      // not reuse a stale selection.
      if(this.screenId == 1) {
         this.data.resetSelection();
      }

      // Updating these fields lets handlers that read currentList or currentForm after navigation
      // see the screen now shown.
      if(screen instanceof List) {
         this.currentList = (List)screen;
      } else if(screen instanceof Form) {
         this.currentForm = (Form)screen;
      }

      return screen;
   }

   /**
    * First-launch and post-reset screen. It shows the phone's time and date so the user can check
    * them, and its OK (screen 53) leads on to the profile form.
    */
   private Displayable buildWelcomeScreen() {
      this.currentForm = new Form("Welcome");
      this.currentForm.append((new StringBuffer()).append("Welcome to ").append(this.getAppTitle()).append(". Please ensure the date and time are set correctly on your phone.").toString());
      // formatDate and formatTime take seconds since the epoch, so the millisecond clock is
      // divided by 1000.
      long nowSeconds = System.currentTimeMillis() / 1000L;
      String date = formatDate(nowSeconds, true, false);
      String time = formatTime(nowSeconds, false);
      StringItem timeItem = new StringItem("Phone time/date:", (new StringBuffer()).append(time).append(" ").append(date).toString());
      this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
      this.currentForm.append(timeItem);
      this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
      this.currentForm.append((new StringBuffer()).append("By moving to the next screen, you accept the End User Licence Agreement available at ").append(getInfoUrl()).toString());
      // OK is handled by commandAction's okCommand branch for screen 53, and Exit closes the
      // application.
      this.currentForm.addCommand(okCommand);
      this.currentForm.addCommand(exitCommand);
      this.currentForm.setCommandListener(this);
      this.screenId = 53;
      return this.currentForm;
   }

   /**
    * The first-launch profile form. Saving it (screen 55) calls saveProfile with the activity flag
    * false, which validates the values and then calls startWorker.
    */
   private void showPersonalForm() {
      this.currentForm = (Form)this.createProfileForm("Personal", 0, (byte)0);
      this.currentForm.addCommand(saveCommand);
      this.currentForm.addCommand(exitCommand);
      this.currentForm.setCommandListener(this);
      this.currentForm.setItemStateListener(this);
      // 55 also tells itemStateChanged that the weight unit choice is at item 6.
      this.screenId = 55;
      this.display.setCurrent(this.currentForm);
   }

    /**
     * The profile, weight and height are saved before the loader starts, and the wait screen is shown
     * before the thread starts.
     */
    private void startWorker(int birthDate, byte gender, float weight, float height) {
        // The profile is saved with an empty name and the entered date of birth and gender.
        foodManager.saveProfile("", birthDate, gender);
        // The third argument picks the field: 0 is weight and 1 is height, matching the field
        // order of FieldSpecs used by createProfileForm.
        foodManager.saveBody(weight, 0.0F, (byte)0, false);
        foodManager.saveBody(height, 0.0F, (byte)1, false);
        // Reloads the saved profile and body values so the loader starts from them.
        foodManager.loadProfileAndBody();
        WaitScreen screen = new WaitScreen();
        DataLoader loader = new DataLoader(this, this.foodManager, this.data, screen);
        // The wait screen is made current before the thread starts, so it is on display while the
        // loader runs.
        this.display.setCurrent(screen);
        worker = new Thread(loader);
        this.worker.start();
    }

    /**
     * Public so code outside this class can report the end of the first-launch load. It resets
     * screenId to the main menu and shows a confirmation that then gives way to the menu.
     */
    public final void showSaved() {
        this.screenId = 1;
        this.mainMenu.selectFirst();
        showAlert("Saved", "Information Saved", AlertType.INFO, false, mainMenu, true);
        System.gc();
    }

    /**
     * Creates the grid menu and registers Select on it. screenId 1 is the id that navigateBack
     * treats as the bottom of the stack.
     */
    private void initMenu() {
        this.mainMenu = new ListScreen(this);
        this.screenId = 1;
        this.mainMenu.addCommand(selectCommand);
        this.mainMenu.setCommandListener(this);
    }

    /**
     * Maps the grid cell picked on the main menu to its section. The menu is pushed first, so Back
     * from any section returns to it.
     */
    public final void handleMenuSelection() {
        this.pushScreen(this.mainMenu);
        this.mainMenu.updateSelection();
        // updateSelection is called just before this so the row and column reflect the cell
        // highlighted now.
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
            // Row 2, column 1 opens the "Personal" settings list built by showMainMenu.
            this.showMainMenu();
        } else if (row == 0 && column == 2) {
            this.showHelpMenu();
        } else if (row == 1 && column == 2) {
            this.showConnectMenu();
        } else if (row == 2 && column == 2) {
            this.exitApp();
        }

    }

    /**
     * Food section list (screen 2). The main menu was already pushed by handleMenuSelection, so
     * nothing is pushed here.
     */
    private void showFoodMenu() {
        currentList = createList("Food", new String[]{"Consume", "View Meal Plan", "Nutrient Limits", "Tracked Foods"}, new String[]{"12.png", "binoc_s.png", "myitem.png", "myitem.png"}, new Command[]{selectCommand, backCommand}, false, false);
        this.screenId = 2;
        this.display.setCurrent(currentList);
    }

    /**
     * Opens one of the four food options. The food menu is pushed first, so each option returns to
     * it.
     */
    private void handleFoodMenu(byte item) {
        this.pushScreen(this.currentList);
        switch (item) {
            case 0:
                // Builds the food list with search, My Foods and Create rows ahead of the food
                // groups. Icon type 0 names each group icon after its food group id.
                this.showItemList(this.data.getFoodGroupNames(), "Food", "Foods", (byte)3, (byte)0);
                break;
            case 1:
                this.showPlanDetails("Meal Plan", (byte)0);
                break;
            case 2:
                // Nutrient limits list, screen 31.
                this.showLimitChoices((byte)2, "Nutrient", this.data.nutrientNames, (byte)31);
                break;
            case 3:
                // Tracked foods list, screen 89.
                this.createTrackedScreen((byte)0, (byte)89);
            default:
        }

    }

    /**
     * Lists the foods of one group. When adding to My Foods is enabled the list gets screen 6 and
     * an "Add to My Foods" command. Otherwise it gets screen 7.
     */
    private void showFoodGroup(String groupName) {
        this.pushScreen(this.currentList);
        String[] foods;
        // A null or empty group shows a single placeholder row, which keeps the List from being
        // empty.
        if ((foods = data.getFoodsInGroup(groupName)) == null || foods.length == 0) {
            foods = new String[]{"No foods in group"};
        }

        String[] icons = null;
        byte screen = 7;
        Command[] commands;
        if (this.data.addToMyFoodsEnabled) {
            screen = 6;
            commands = new Command[]{selectCommand, addToFoodsCommand, backCommand};
        } else {
            commands = new Command[]{selectCommand, backCommand};
            // A single icon name is used by createList for every row.
            icons = new String[]{data.groupIcons[0] + ".png"};
        }

        this.currentList = createList("Food", foods, icons, commands, false, false);
        this.screenId = screen;
        this.display.setCurrent(this.currentList);
    }

    /**
     * Builds the food entry form in three modes: editing a diary entry (edit without myFoods),
     * editing the quantity of a combined-food part (edit with myFoods), or entering a new food to
     * consume or to add as a part. Item positions are fixed so submitConsume can read item 1 (how
     * many), 2 (quantity) and 4 (time). Spacers fill the slots a mode does not use.
     */
    private void showConsumeForm(byte index, boolean edit, boolean myFoods) {
        // The part-quantity edit is reached from the combined-food form, so that form is pushed.
        // Every other mode starts from a list.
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
        // Editing a diary entry reads its stored values by editIndex, which submitConsume reads
        // again when the edit is saved.
        if (edit && !myFoods) {
            this.data.editIndex = index;
            foodId = this.data.entryItemIds[index];
            foodType = this.data.entryTypes[index];
            title = "Edit Food";
            // Nutrients are loaded only for positive ids. Negative ids are user-created foods,
            // which have no stored nutrient values here.
            if (this.data.entryItemIds[index] > 0) {
                this.data.loadNutrients(this.data.entryItemIds[index]);
            }

            howMany = formatNumber(this.data.entryAmounts[index], (byte) 3);
            quantity = formatNumber(this.data.entryQuantities[index], (byte) 3);
            // Entry times are seconds of the day, and DateField takes milliseconds. The field
            // shows time only, so the entry's day cannot be changed.
            time = this.data.entryTimes[index] * 1000;
            foodName = this.data.describeItem(foodId, foodType, true, (byte) 0, false);
            dateMode = DateField.TIME;
        } else if (edit && myFoods) {
            // Part lists hold boxed values, so the id, type and amount are unboxed from the Vector
            // slot at selectedIndex.
            if ((foodId = (Short) this.data.partIds.elementAt(this.data.selectedIndex)) > 0) {
                this.data.loadNutrients(foodId);
            }

            foodType = (Short) this.data.partTypes.elementAt(this.data.selectedIndex);
            quantity = formatNumber(((Float) this.data.partAmounts.elementAt(this.data.selectedIndex)).floatValue(), (byte) 3);
            foodName = (String) this.data.partNames.elementAt(this.data.selectedIndex);
            title = "Edit Quantity";
        } else {
            // A new entry starts with a quantity of 100, which may then be replaced by a user
            // portion or the list's default portion.
            foodId = this.data.itemIds[index];
            foodType = this.data.portionOf(index);
            // The user portion is formatted the same way as the default portion so the two can be
            // compared as strings.
            String userPortion = formatNumber((double) this.foodManager.getUserPortion(foodId, (byte) 0), (byte) 3);
            // A portion type of -1 skips the default-portion logic and takes the user portion as
            // it is.
            if (foodType != -1) {
                // The condition amounts to foodType != -2 || myFoods: combined foods only use a
                // portion when added as a part.
                if (foodType != -2 || foodType == -2 && myFoods) {
                    String defaultPortion = "";
                    if (this.data.listServings != null) {
                        defaultPortion = formatNumber(this.data.listServings[index], (byte) 3);
                    }

                    // A user portion different from both 100 and the list default wins. For
                    // example, a user portion of 45 with a default of 30 gives quantity "45" and
                    // the note "* User Portion".
                    if (!userPortion.equals("100") && !userPortion.equals(defaultPortion)) {
                        portionNote = "* User Portion";
                        quantity = userPortion;
                    } else if (foodType != -2 && (quantity.equals("0") || quantity.equals("") || quantity.equals("100")) && this.data.listServingUnits != null) {
                        quantity = defaultPortion;
                        portionNote = "* " + getPortionName(this.data.listServingUnits[index]);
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

            // Records the chosen food in data. selectedIndex is what applyQuantity and the portion
            // handlers read later.
            this.data.selectFood(index);
            this.data.selectedIndex = index;
            foodName = this.data.itemNames[index];
            time = System.currentTimeMillis();
            dateMode = DateField.DATE_TIME;
        }

        this.data.currentItemName = foodName;
        this.data.currentItemId = foodId;
        this.data.currentItemType = foodType;
        // Negative ids mark user-created foods: they get no My Foods checkbox and no portion
        // commands, and their nutrients are not computed.
        if (foodId < 0) {
            customFood = true;
        }

        // a food type of -2 marks a food made of several parts
        if (foodType == -2) {
            composite = true;
        }

        // From here on, the items appended keep the positions submitConsume reads.
        this.currentForm = null;
        this.currentForm = new Form(title);
        this.currentForm.append(foodName + "\n");
        if (myFoods) {
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 1));
        } else {
            // "How Many" accepts decimals (for example 1.5), while quantity below takes whole
            // numbers only.
            this.currentForm.append(new TextField("How Many?", howMany, 8, TextField.DECIMAL));
        }

        // Combined foods have no quantity field, because their weight comes from their parts. Two
        // spacers keep the DateField at item 4.
        if (composite) {
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 1));
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 1));
        } else {
            String label = "Quantity (g)";
            if (DiaryData.isLiquid(foodType)) {
                label = "Quantity (ml)";
            }

            // Labelled ml for liquid foods and g otherwise, as decided by DiaryData.isLiquid on
            // the food type.
            this.currentForm.append(new TextField(label, quantity, 8, TextField.NUMERIC));
            this.currentForm.append(portionNote + "\n");
        }

        // The time field is item 4, showing date and time for new entries and time only for edits.
        if (!myFoods) {
            DateField timeField;
            (timeField = new DateField("Consume Time: ", dateMode)).setDate(new Date(time));
            this.currentForm.append(timeField);
        }

        // Item 5 is either a text line or the "Also add to My Foods" checkbox. submitConsume reads
        // the checkbox only when item 5 is a ChoiceGroup.
        if (!myFoods && !composite && !customFood) {
            if (this.foodManager.isInMyItems(foodId, (byte) 0)) {
                this.currentForm.append("This food is currently in My Foods.\n");
            } else {
                ChoiceGroup group;
                (group = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Also add to My Foods"}, null)).setSelectedIndex(0, false);
                this.currentForm.append(group);
            }
        }

        // This commitCombined call with the food's id is made before appendFoodParts, which reads
        // partFoodIds and partQuantities to list the parts.
        if (composite) {
            this.foodManager.commitCombined("", (byte) 0, null, null, null, foodId, true, false, false, false);
            this.appendFoodParts(this.currentForm);
        }

        // The portion, measurement and nutrient commands are offered on new entries and on part
        // edits, but not on diary edits.
        if (!edit || myFoods) {
            if (!customFood) {
                this.currentForm.addCommand(portionSizesCommand);
                this.currentForm.addCommand(measurementsCommand);
                this.currentForm.addCommand(showNutrientsCommand);
            }

            // The Consume button is appended last, so it cannot shift the fixed positions read by
            // submitConsume.
            if (!myFoods) {
                this.currentForm.append(new Spacer(this.currentForm.getWidth(), 5));
                StringItem button;
                (button = new StringItem("", "Consume", Item.BUTTON)).setDefaultCommand(selectCommand);
                button.setItemCommandListener(this);
                this.currentForm.append(button);
            }
        }

        // Edits get the edit Save (storeCommand). On 15 that calls submitConsume with edit true,
        // and on 75 it calls applyQuantity with overwrite true.
        if (edit) {
            this.currentForm.addCommand(storeCommand);
        }

        // Part forms are screen 75, and a new part gets saveCommand, which calls
        // applyQuantity(form, false). Diary forms are screen 15, and a new entry gets
        // consumeCommand.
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
        // Remembered so that fillSearchField can return to this form after a portion is picked
        // from the nested lists.
        this.lastScreenId = this.screenId;
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Shows the nutrients for the amount typed into the consume form (15) or part form (75). The
     * total amount is how many times quantity. For example, 2 × 150 gives 300 g, and each per-100
     * g value is scaled by 300/100.
     */
    private void recalculateForm(Form form) {
        this.pushScreen(this.currentForm);
        float count = 0.0F;
        float quantity = 0.0F;
        // Only form 15 has a "How Many" field at item 1. The part form counts as a single portion.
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
        // A zero or negative product, such as empty fields, falls back to 100, so the per-100 g
        // values are shown unchanged.
        if ((total = count * quantity) <= 0.0F) {
            total = 100.0F;
        }

        String unit = "g";
        if (DiaryData.isLiquid(this.data.currentItemType)) {
            unit = "ml";
        }

        // The nutrient form gets no new screenId, so screenId still names the entry form and Back
        // returns to it.
        this.currentForm = new Form(this.data.currentItemName);
        this.appendNutrients(this.currentForm, this.data.currentNutrients, total, unit, true);
        this.currentForm.addCommand(backCommand);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Lists the parts of the loaded combined food on a form. The describeItem calls can overwrite
     * data's list arrays, so itemIds, itemNames and listFoodTypes are copied first and restored
     * afterwards.
     */
    private void appendFoodParts(Form form) {
        // keep the current list intact while the parts are described
        short typeCount = 0;
        // A null list array is treated as empty, giving zero-length copies.
        if (this.data.listFoodTypes != null) {
            typeCount = (short) this.data.listFoodTypes.length;
        }

        short[] savedTypes = new short[typeCount];

        short i;
        for (i = 0; i < typeCount; ++i) {
            savedTypes[i] = this.data.listFoodTypes[i];
        }

        short foodCount = 0;
        if (this.data.itemIds != null) {
            foodCount = (short) this.data.itemIds.length;
        }

        short[] savedIds = new short[foodCount];
        String[] savedNames = new String[foodCount];

        for (i = 0; i < foodCount; ++i) {
            savedIds[i] = this.data.itemIds[i];
            savedNames[i] = this.data.itemNames[i];
        }

        form.append(new Spacer(this.currentForm.getWidth(), 10));
        form.append(new StringItem("", "Food Parts:\n", Item.PLAIN));

        // One row per part, for example "150g Cheese", with the amount as the item label.
        for (byte part = 0; part < this.data.partFoodIds.length; ++part) {
            String amount = formatNumber(this.data.partQuantities[part], (byte) 3) + "g ";
            String name = this.data.describeItem(this.data.partFoodIds[part], this.data.partFoodTypes[part], false, (byte) 0, true) + "\n";
            form.append(new StringItem(amount, name, Item.PLAIN));
        }

        // The restore uses new arrays of the saved lengths, so the list shown before this call
        // keeps its rows.
        this.data.itemIds = new short[foodCount];
        this.data.itemNames = new String[foodCount];

        for (i = 0; i < foodCount; ++i) {
            this.data.itemIds[i] = savedIds[i];
            this.data.itemNames[i] = savedNames[i];
        }

        this.data.listFoodTypes = new short[typeCount];

        for (i = 0; i < typeCount; ++i) {
            this.data.listFoodTypes[i] = savedTypes[i];
        }

    }

    /**
     * Turns a list serving-unit code into the note shown beside the default portion. Codes outside
     * 1 to 8 give an empty name.
     */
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

    /**
     * Appends a bold header "Values for <amount><unit>" and one line per nutrient. With scale set,
     * values are taken as per 100 g or ml and multiplied by amount/100. For example, 12.5 per 100
     * with an amount of 40 shows 5.
     */
    private void appendNutrients(Form form, float[] values, float amount, String unit, boolean scale) {
        StringItem header;
        (header = new StringItem("", "\nValues for " + formatNumber(amount, (byte) 3) + unit + "\n")).setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        header.setLayout(Item.LAYOUT_CENTER);
        form.append(header);
        String label = null;
        StringBuffer buffer = new StringBuffer();
        short count;
        // In basic mode, only the key nutrients are listed; otherwise every entry in the values
        // array is shown.
        if (this.basicMode) {
            count = (short) DiaryData.keyNutrients.length;
        } else {
            count = (short) values.length;
        }

        // In basic mode i walks keyNutrients and is mapped to a real nutrient index. Otherwise i
        // is the nutrient index itself.
        for (short i = 0; i < count; ++i) {
            short nutrient = i;
            if (this.basicMode) {
                nutrient = DiaryData.keyNutrients[i];
            }

            buffer.append(this.data.nutrientNames[nutrient]);
            buffer.append(": ");
            label = buffer.toString();
            buffer.delete(0, buffer.length());
            float value;
            // The markers -1 and -2 are shown as words and are never scaled.
            if (values[nutrient] == -1.0F) {
                buffer.append("Trace");
            } else if (values[nutrient] == -2.0F) {
                buffer.append("Unreliable");
            } else {
                value = values[nutrient];
                // Unscaled values, as passed by showFood, are already totals for the entry.
                if (scale) {
                    value = values[nutrient] / 100.0F * amount;
                }

                buffer.append(formatNumber(value, (byte) 3));
                buffer.append(this.data.nutrientUnits[nutrient]);
            }

            buffer.append("\n");
            StringItem line;
            (line = new StringItem(label, buffer.toString())).setLayout(Item.LAYOUT_LEFT);
            form.append(line);
            buffer.delete(0, buffer.length());
        }

    }

    /**
     * Validates the entry form, records the diary entry, updates the day's nutrient totals, and
     * shows a summary alert whose OK runs the limit checks. A new entry is recorded with the
     * chosen date, and an edit keeps its stored day.
     */
    private void submitConsume(Form form, boolean edit) {
        float howMany = 0.0F;
        float quantity = 0.0F;
        boolean customFood = false;
        boolean composite = false;
        boolean addToMyFoods = false;
        short foodId;
        short foodType;
        // An edit reads the entry being edited by editIndex. A new entry uses the food chosen when
        // the form was built.
        if (edit) {
            foodId = this.data.entryItemIds[this.data.editIndex];
            foodType = this.data.entryTypes[this.data.editIndex];
        } else {
            foodId = this.data.currentItemId;
            foodType = this.data.currentItemType;
        }

        if (foodType == -2) {
            composite = true;
        }

        // A user-created combined food takes its quantity as the sum of its part quantities. For
        // example, parts of 50 and 30 give 80.
        if (foodId < 0) {
            customFood = true;
            if (composite) {
                for (byte part = 0; part < this.data.partQuantities.length; ++part) {
                    quantity += this.data.partQuantities[part];
                }
            }
        }

        String text;
        // Item 1 is the "How Many" field on the consume form. An empty field leaves 0, which fails
        // the check below.
        if (!(text = ((TextField) form.get(1)).getString()).equals("")) {
            howMany = Float.parseFloat(text);
        }

        // Combined foods have a spacer at item 2, so their quantity is not read from the form.
        if (!composite) {
            if (!(text = ((TextField) form.get(2)).getString()).equals("")) {
                quantity = Float.parseFloat(text);
            }
        }

        // The DateField is always item 4 on the consume form.
        long time = ((DateField) form.get(4)).getDate().getTime();
        int date = 0;
        // Item 5 is a checkbox only when the food was not yet in My Foods. Otherwise it is plain
        // text.
        if (!customFood && form.get(5) instanceof ChoiceGroup) {
            addToMyFoods = ((ChoiceGroup) form.get(5)).isSelected(0);
        }

        int timeOfDay;
        Calendar calendar;
        // For an edit the field holds time only, and its value in seconds is stored as the time of
        // day. The date stays 0.
        if (edit) {
            timeOfDay = (int) (time / 1000L);
        } else {
            (calendar = Calendar.getInstance()).setTime(new Date(time));
            // Seconds are dropped. For example, 08:15:40 gives 8×3600 + 15×60 = 29700. The full
            // timestamp in seconds is kept as the date.
            timeOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60;
            date = (int) (time / 1000L);
        }

        boolean invalid = false;
        String fieldName = "";
        // When both fields fail, the later check sets the name, so "Quantity" is reported.
        if (howMany <= 0.0F) {
            fieldName = "How Many";
            invalid = true;
        }

        // Combined foods carry no quantity of their own, so only non-combined foods are checked.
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
            // An edit removes the entry's old contribution from the totals and adds the new one
            // through replaceTotals.
            if (edit) {
                short entry = this.data.editIndex;
                float[] previous;
                // Combined foods sum their parts for the old and the new count. Totals change only
                // when both sums exist.
                if (composite) {
                    previous = sumNutrients(this.data.entryAmounts[entry]);
                    nutrients = sumNutrients(howMany);
                    if (previous != null && nutrients != null) {
                        totals = this.foodManager.replaceTotals(nutrients, previous);
                    }
                } else if (!customFood) {
                    // scaleNutrients writes zero over negative markers in base itself, so both
                    // scalings below use the same cleaned per-100 values.
                    float[] base = this.data.loadNutrients(foodId);
                    nutrients = scaleNutrients(base, howMany, quantity);
                    previous = scaleNutrients(base, this.data.entryAmounts[entry], this.data.entryQuantities[entry]);
                    totals = this.foodManager.replaceTotals(nutrients, previous);
                }

                // The old amount, quantity and time are passed so FoodManager can find the stored
                // entry it replaces.
                this.foodManager.updateEntry(howMany, quantity, timeOfDay, foodId, foodType, this.data.entryAmounts[entry], this.data.entryQuantities[entry], this.data.entryTimes[entry]);
                name = this.data.editName;
            } else {
                // A new entry adds its nutrients to the totals of the chosen date. User-created
                // single foods leave totals null.
                if (composite) {
                    if ((nutrients = sumNutrients(howMany)) != null) {
                        totals = this.foodManager.addToTotals(nutrients, date);
                    }
                } else if (!customFood) {
                    nutrients = scaleNutrients(this.data.currentNutrients, howMany, quantity);
                    totals = this.foodManager.addToTotals(nutrients, date);
                }

                this.foodManager.addEntry(howMany, quantity, timeOfDay, foodId, foodType, date);
                // A non-combined food is also listed through addToList with the list chosen by
                // getMealFor for this id.
                if (!composite) {
                    byte list = this.foodManager.getMealFor(foodId);
                    this.foodManager.addToList(foodId, foodType, list, quantity, (byte) 0, false, false);
                }

                name = this.data.currentItemName;
            }

            // The checkbox adds the food through addToList with list 4 and its last argument true.
            if (addToMyFoods) {
                this.foodManager.addToList(foodId, foodType, (byte) 4, quantity, (byte) 0, false, true);
            }

            // checkLimits reads currentNutrients and currentDay after OK. A null totals array
            // makes it skip the nutrient limits.
            this.data.currentNutrients = totals;
            // For an edit the date is 0, so the day stored here comes from FoodManager.dayOf(0).
            this.data.currentDay = FoodManager.dayOf(date);
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(name);
            if (addToMyFoods) {
                buffer.append("\n\n");
                buffer.append("Added to My Foods");
            }

            buffer.append("\n\nHow Many: ");
            buffer.append(formatNumber(howMany, (byte) 3));
            buffer.append("\nQuantity: ");
            buffer.append(formatNumber(quantity, (byte) 3));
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
                buffer.append("Nutrients for " + formatNumber(howMany * quantity, (byte) 3) + unit + ":\n");
                // Nutrient indexes 6, 5, 4 and 3 are listed in that order, the same set
                // addNutrientRows shows on the health summary, where index 6 is the energy total.
                byte[] shown = new byte[]{6, 5, 4, 3};

                for (int i = 0; i < shown.length; ++i) {
                    buffer.append(this.data.nutrientNames[shown[i]]);
                    buffer.append(": ");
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
            // After an edit the day's entries are reloaded, so the diary list rebuilt by
            // navigateBack shows the new values.
            if (edit) {
                title = "Food Edited";
                this.foodManager.hasEntries(this.data.diaryIndex, (byte) 0, null);
            }

            // 99 tells the OK branch to run checkLimits(0) for food limits. The alert has OK only,
            // because the timeout flag is false.
            this.screenId = 99;
            showAlert(title, buffer.toString(), AlertType.INFO, true, null, false);
        }
    }

    /**
     * Scales per-100 values to an entry: value / 100 × quantity × count. For example, 20 per 100 g
     * with quantity 150 and count 2 gives 60. Negative entries are set to zero in per100 itself,
     * so the caller's array changes too.
     */
    private static float[] scaleNutrients(float[] per100, float count, float quantity) {
        int length = per100.length;
        float[] scaled = new float[per100.length];

        for (short i = 0; i < length; ++i) {
            if (per100[i] < 0.0F) {
                per100[i] = 0.0F;
            }

            // The result is a new array the same length as per100.
            scaled[i] = per100[i] / 100.0F * quantity * count;
        }

        return scaled;
    }

    /**
     * Adds up the scaled nutrients of the loaded combined food's parts for the given count. Parts
     * with negative ids (user-created) add nothing. The result is null when no part has a
     * non-negative id.
     */
    private float[] sumNutrients(float count) {
        float[] sum = null;

        for (byte part = 0; part < this.data.partFoodIds.length; ++part) {
            // The sum array is sized by nutrientNames, so each part's nutrient array must cover
            // that many entries.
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

    /**
     * Shows the sample portions with a "Search..." row inserted at position 0. The list is screen
     * 108 when opened from Help, where picking fills nothing, and screen 64 when opened from a
     * consume form.
     */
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
            // If the icon cannot be loaded the search row is left out, and the positions
            // selectSamplePortion expects then shift by one.
            this.currentList = insertListItem(this.currentList, 0, "Search...", Image.createImage("/images/binoc_s.png"), false);
        } catch (IOException ignored) {
        }

        // selectSamplePortion tells the two uses apart by the fromHelp flag passed in
        // commandAction for 108.
        if (fromList) {
            this.screenId = 108;
        } else {
            this.screenId = 64;
        }

        this.display.setCurrent(this.currentList);
    }

    /**
     * Handles a pick on a portion list. Unfiltered position 0 is the "Search..." row, and other
     * positions are portions after that row, or search results after the "Search Results:" header
     * when filtered.
     */
    private void selectSamplePortion(short position, boolean filtered, boolean fromHelp) {
        if (position == 0 && !filtered) {
            this.showSearchForm((byte) 4, false, false, false, false, false, fromHelp);
        } else {
            // A position above 0 maps to category index position - 1, through searchResults when
            // filtered; nothing happens when fromHelp is set.
            if (position > 0 && !fromHelp) {
                short index = (short) (position - 1);
                if (filtered) {
                    index = this.data.searchResults[index];
                }

                // Uses the portion's gram value as the text placed in the consume form's quantity
                // field.
                this.fillSearchField(this.data.portionGrams[index]);
            }

        }
    }

    /**
     * Lists the measurement categories from the consume form (screen 67). The form is pushed so a
     * later pick can return into it.
     */
    private void showCommonMeasurements()
    {
        this.pushScreen(currentForm);
        String[] measurements = data.getMeasurementNames();
        Command[] commands = { selectCommand, backCommand };
        currentList = this.createList("Common Measurements", measurements, new String[] { "knifefork_s.png" }, commands, false, false);
        this.screenId = 67;
        this.display.setCurrent(this.currentList);
    }

    /**
     * Lists the values in one measurement category (screen 68). The category list is pushed first.
     */
    private void showMeasurementCategory(byte category)
    {
        this.pushScreen(currentList);
        String[] foods = data.getMeasurementValues(category);
        Command[] commands = { selectCommand, backCommand };
        currentList = this.createList(data.measurementCategoryNames[category], foods, new String[] { "knifefork_s.png" }, commands, false, false);
        this.screenId = 68;
        this.display.setCurrent(currentList);
    }

    /**
     * Resolves a sub-category row to a category index through categoryIndexTable and opens that
     * category. The extra push here is harmless because pushScreen ignores a screen already on the
     * stack.
     */
    private void showSubCategory(byte subCategory)
    {
        this.pushScreen(currentList);
        int category = data.categoryIndexTable[data.selectionPath[0]][data.selectionPath[subCategory + 1]];
        this.showMeasurementCategory((byte)category);
    }

    /**
     * Returns to the consume or part form and places the portion text in its quantity field.
     */
    private void fillSearchField(String search)
    {
        // Unwinding to lastScreenId pops all the portion and measurement lists at once and makes
        // currentForm the entry form again.
        this.navigateBack(this.lastScreenId);
        // Item 2 is the quantity TextField in both consume form layouts. For example, a portion of
        // "30" replaces "100".
        TextField searchField = (TextField)this.currentForm.get(2);
        searchField.setString(search);
    }

    /**
     * Activity section list (screen 16), opened from the main menu after it was pushed.
     */
    private void showActivityMenu()
    {
        String[] labels = new String[] { "Activities", "View Activity Plan", "Activity Limits", "Tracked Activities" };
        String[] images = new String[] { "ball_s.png", "binoc_s.png", "myitem.png", "myitem.png" };
        Command[] commands = new Command[] { selectCommand, backCommand };
        this.currentList = this.createList("Activity", labels, images, commands, false, false);
        this.screenId = 16;
        this.display.setCurrent(this.currentList);
    }

    /**
     * Opens an activity option. The activity menu is pushed so each option returns to it.
     */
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

    /**
     * Lists the activities in one group (screen 18), with a placeholder row when the group is
     * empty.
     */
    private void showActivityGroup(String group)
    {
        this.pushScreen(this.currentList);
        String[] myActivities;
        if((myActivities = data.getActivitiesInGroup(group)) == null || myActivities.length == 0)
            myActivities = new String[] { "No activities in group" };
        Command[] commands = new Command[] { selectCommand, addToActivitiesCommand, backCommand };
        this.currentList = this.createList("Activities", myActivities, new String[] { "ball_s.png" }, commands, false, false);
        this.screenId = 18;
        this.display.setCurrent(this.currentList);
    }

    /**
     * Builds the activity entry form for a new entry or a diary edit. Items are: 0 name, 1
     * duration, 2 distance, 3 distance unit choice, 4 time, 5 My Activities checkbox or text, 6
     * METs text. saveActivity reads these positions, and itemStateChanged relabels item 2 when
     * item 3 changes.
     */
    private void showActivityEditor(byte index, boolean edit)
    {
        this.pushScreen(this.currentList);
        String title;
        String duration;
        String distance;
        long millis = 0L;
        short activityId = 0;
        TextField durationInput = null;
        TextField distanceInput = null;
        int dateMode = 0;
        duration = "0";
        distance = "0";
        float mets = 0.0F;
        String activityName = null;
        // Stored distance unit; -1 when none has been chosen yet
        byte distanceUnit = this.foodManager.getUnit(10);
        if(distanceUnit == -1)
            distanceUnit = this.data.defaultDistanceUnit;
        if(edit)
        {
            this.data.editIndex = index;
            activityId = this.data.entryItemIds[index];
            title = "Edit Activity";
            duration = this.formatNumber(this.data.entryQuantities[index], (byte)3);
            // Distances are stored in a metric form and converted to the display unit with the
            // true flag. saveActivity converts back with false.
            distance = this.formatNumber(UnitConverter.convert(this.data.entryDistances[index], distanceUnit, true), (byte)3);
            // Entry times are stored in seconds and DateField works in milliseconds, so the value
            // is scaled by 1000. The product is int arithmetic, which holds because entry times
            // are seconds of the day (at most 86,399, so at most 86,399,000 ms).
            millis = this.data.entryTimes[index] * 1000;
            activityName = this.data.describeItem(activityId, this.data.entryTypes[index], true, (byte)1, false);
            mets = this.data.getMets(activityId, this.data.entryTypes[index]);
            // An edited entry shows only its time; its day stays as stored.
            dateMode = DateField.TIME;
        } else
        {
            activityId = this.data.itemIds[index];
            title = "Activity";
            millis = System.currentTimeMillis();
            activityName = this.data.itemNames[index];
            // The list row is recorded as the selection, and its type is passed with the id.
            mets = this.data.getMets(activityId, this.data.portionOf(this.data.selectedIndex = index));
            // A new entry shows its date and time, starting from the current time held in millis.
            dateMode = DateField.DATE_TIME;
        }
        // From here on, the items appended keep the positions saveActivity reads.
        this.currentForm = null;
        this.currentForm = new Form(title);
        StringBuffer buffer = new StringBuffer();
        buffer.append(activityName);
        buffer.append("\n");
        this.currentForm.append(buffer.toString());
        // The field only accepts decimal numbers. The 8 caps the entry at eight characters.
        durationInput = new TextField("Duration (mins)", duration, 8, TextField.DECIMAL);
        this.currentForm.append(durationInput);
        buffer = new StringBuffer();
        buffer.append("Distance (");
        buffer.append(this.unitConverter.unitSymbols[distanceUnit]);
        buffer.append(")");
        distanceInput = new TextField(buffer.toString(), distance, 8, TextField.DECIMAL);
        this.currentForm.append(distanceInput);
        // The unit choice starts on the user's distance unit, so the distance text and the choice
        // agree.
        ChoiceGroup distanceChoices = this.createUnitChoice("Distance", this.data.distanceUnits, distanceUnit);
        this.currentForm.append(distanceChoices);
        DateField dateField = new DateField("Time: ", dateMode);
        dateField.setDate(new Date(millis));
        this.currentForm.append(dateField);
        // Only activities not already in My Activities get the checkbox, which keeps item 5 a
        // ChoiceGroup only when adding is possible.
        if(!this.foodManager.isInMyItems(activityId, (byte)1))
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
        // A diary edit gets the edit Save (storeCommand), which calls saveActivity with isEdit
        // true. A new entry gets saveCommand.
        if(edit)
            this.currentForm.addCommand(ActivityScreens.storeCommand);
        else
            this.currentForm.addCommand(saveCommand);
        this.currentForm.addCommand(backCommand);
        this.currentForm.setCommandListener(this);
        // Registered so that changing the distance unit relabels the distance field.
        this.currentForm.setItemStateListener(this);
        this.screenId = 21;
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Validates the activity form, works out calories, records or replaces the diary entry,
     * updates the activity totals and shows a summary alert whose OK checks activity limits.
     */
    private void saveActivity(Form addActivityForm, boolean isEdit)
    {
        StringBuffer buffer = null;
        int day = 0;
        int time = 0;
        float duration = 0.0F;
        float distance = 0.0F;
        boolean addToMyActivities = false;
        // Item 1 is duration in minutes. An empty field leaves 0, which fails the check below.
        String durationStr = ((TextField)addActivityForm.get(1)).getString();
        if(!durationStr.equals(""))
        {
            duration = Float.parseFloat(durationStr);
        }
        String distanceStr = ((TextField)addActivityForm.get(2)).getString();
        if(!distanceStr.equals(""))
        {
            distance = Float.parseFloat(distanceStr);
        }
        ChoiceGroup choices = (ChoiceGroup)addActivityForm.get(3);
        // The selected row maps through distanceUnits to the unit code the distance was typed in.
        byte distanceUnit = this.data.distanceUnits[(byte)choices.getSelectedIndex()];
        long millis = ((DateField)addActivityForm.get(4)).getDate().getTime();
        // An edit reads its diary entry, since the item list may be stale or never loaded.
        if((isEdit ? this.data.entryItemIds[this.data.editIndex] : this.data.itemIds[this.data.selectedIndex]) >= 0 && addActivityForm.get(5) instanceof ChoiceGroup)
        {
            choices = (ChoiceGroup)addActivityForm.get(5);
            addToMyActivities = choices.isSelected(0);
        }
        if(isEdit)
        {
            // When editing, the time-only field's value in seconds, the seconds of the day, is
            // stored as the time, and day stays 0.
            time = (int)(millis / 1000L);
        } else
        {
            // Time of day in seconds; the full timestamp gives the day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(millis));
            // Seconds are dropped, so for example 14:30:45 becomes 52200.
            time = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60;
            // The day is passed on as the full timestamp in seconds. FoodManager.dayOf reduces it
            // to a day later.
            day = (int)(millis / 1000L);
        }
        int invalid = 0;
        String errorField = "";
        // Duration must be positive, while a distance of 0 is accepted, since many activities
        // cover no distance.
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
        // When both checks fail, the distance name is the one reported.
        if(invalid != 0)
        {
            buffer = new StringBuffer();
            buffer.append("Value for \"");
            buffer.append(errorField);
            buffer.append("\" must be great than 0");
            this.showAlert("Error", buffer.toString(), AlertType.ERROR, false, null, true);
            return;
        }
        // Converts the typed distance back to the stored metric form, the inverse of the
        // conversion used to fill the form.
        float metricDistance = UnitConverter.convert(distance, distanceUnit, false);
        float calsBurned = 0.0F;
        short activityId;
        short itemType;
        float[] totals;
        String name;
        if(isEdit)
        {
            short editIndex = this.data.editIndex;
            activityId = this.data.entryItemIds[editIndex];
            itemType = this.data.entryTypes[editIndex];
            float oldCalories = this.data.entryAmounts[editIndex];
            float oldDuration = this.data.entryQuantities[editIndex];
            float oldDistance = this.data.entryDistances[editIndex];
            int oldTime = this.data.entryTimes[editIndex];
            // Only non-negative ids get calories. User-created activities (negative ids) are
            // recorded with 0 kcal.
            if(activityId >= 0)
                calsBurned = this.calculateCalories(this.data.getMets(activityId, itemType), duration);
            // Totals are adjusted by replacing the old calories, duration and distance with the
            // new ones.
            totals = this.foodManager.computeEditTotals(calsBurned, duration, metricDistance, oldCalories, oldDuration, oldDistance);
            this.foodManager.updateActivity(calsBurned, duration, metricDistance, time, activityId, itemType, oldCalories, oldDuration, oldDistance, oldTime);
            name = this.data.editName;
        } else
        {
            // The new entry's type comes from portionOf on the selected row, the same type used to
            // look up its METs.
            if(this.data.itemIds[this.data.selectedIndex] >= 0)
                calsBurned = this.calculateCalories(this.data.getMets(this.data.itemIds[this.data.selectedIndex], this.data.portionOf(this.data.selectedIndex)), duration);
            totals = this.foodManager.computeAddTotals(calsBurned, duration, metricDistance, day);
            itemType = this.data.portionOf(this.data.selectedIndex);
            activityId = this.data.itemIds[this.data.selectedIndex];
            this.foodManager.addActivity(calsBurned, duration, metricDistance, time, activityId, itemType, day);
            name = this.data.itemNames[this.data.selectedIndex];
        }
        this.data.currentItemName = name;
        this.data.currentItemId = activityId;
        this.data.currentItemType = itemType;
        // currentDay is what checkLimits compares against the current day, so limit warnings are only
        // raised for entries on the current day.
        this.data.currentDay = FoodManager.dayOf(day);
        this.data.currentNutrients = totals;
        // Adds the activity to My Activities (list 0, type 1) when the checkbox was ticked.
        if(addToMyActivities)
            this.foodManager.addToList(activityId, itemType, (byte)0, 0.0F, (byte)1, false, true);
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
        buffer.append(this.unitConverter.unitSymbols[distanceUnit]);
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
            this.foodManager.hasEntries(this.data.diaryIndex, (byte)1, null);
        }
        // 100 tells the OK branch to run checkLimits(1) for activity limits.
        this.screenId = 100;
        this.showAlert(title, buffer.toString(), AlertType.INFO, true, null, false);
    }

    /**
     * Estimates calories as the daily calorie need per minute × duration × METs. For example, 2000
     * kcal/day is 1.389 per minute, so 30 minutes at 6 METs gives about 250 kcal.
     */
    private float calculateCalories(float mets, float duration)
    {
        float caloriesBurned = 0.0F;
        double bmr = 0.0D;
        double bmrMins = 0.0D;
        bmr = this.fieldSpecs.getDailyCalories();
        // 1440 is the number of minutes in a day.
        bmrMins = bmr / 1440D;
        caloriesBurned = (float)(bmrMins * duration * mets);
        // A negative result, possible if the daily figure is negative, is clamped to 0.
        if(caloriesBurned < 0.0F)
            caloriesBurned = 0.0F;
        return caloriesBurned;
    }

    // Shared list builder for activity/food list
    private void showItemList(String[] groupNames, String title, String subtitle, byte screenId, byte iconType)
    {
        // The three fixed options always take list slots 0 to 2, and the group names come after
        // them. That is why handleListChoice treats an index above 2 as a group row.
        String[] optionLabels = { "Search", "My " + subtitle, "Create New " + title };
        String[] optionImages = { "binoc_s.png", "myitem.png", "myitem.png" };
        int len = 0;
        String[] images;
        if(groupNames != null)
            len = groupNames.length;
        // labels and images are parallel, so createList gives each row its own icon.
        String labels[] = new String[optionLabels.length + len];
        images = new String[optionLabels.length + len];
        byte i;
        for(i = 0; i < optionLabels.length; i++)
        {
            labels[i] = optionLabels[i];
            images[i] = optionImages[i];
        }

        // Activity groups share one ball icon. Food groups use an icon named after each group's
        // id, for example id 7 gives "7.png".
        if(iconType == 1)
        {
            for(byte group = 0; group < len; group++)
            {
                labels[i] = groupNames[group];
                images[i] = "ball_s.png";
                i++;
            }
        } else
        if(iconType == 0)
        {
            for(byte group = 0; group < len; group++)
            {
                labels[i] = groupNames[group];
                images[i] = "" + this.data.foodGroupIds[group] + ".png";
                i++;
            }
        }
        this.currentList = this.createList(title, labels, images, new Command[] { selectCommand, backCommand }, false, false);
        this.screenId = screenId;
        this.display.setCurrent(currentList);
    }

    // Shared list handlers
    private void handleListChoice(byte index, String name, byte type)
    {
        // Here index is the row selected in the list built by showItemList, and type
        // tells the food list (0) from the activity list (1).
        if(index == 0)
        {
            // showSearchForm pushes the current list itself, so no push happens here.
            this.showSearchForm(type, false, false, false, false, false, false);
        } else
        if(index == 1)
        {
            // showMyFoods and showMyActivities do not push, so the list is pushed here to be
            // returned to.
            this.pushScreen(currentList);
            if(type == 0)
            {
                this.showMyFoods(type, (byte)56);
            } else
            if(type == 1)
                this.showMyActivities(type, "My Activities", (byte)57);
        } else
        if(index == 2)
        {
            this.pushScreen(currentList);
            if(type == 0)
            {
                // Clears any half-built food in data so the create form opens blank.
                this.data.resetNewItem();
                this.showFoodForm(false, (byte)0, false);
            } else
            if(type == 1)
                this.showNameForm("Create a new activity", "My Activities", (byte)42, false, (byte)0, type);
        } else
        if(index > 2 && index <= this.currentList.size() - 1)
            if(type == 0)
                this.showFoodGroup(name);
            else
            if(type == 1)
                this.showActivityGroup(name);
    }

    /**
     * Builds a search form. The combination of type and flags picks the screen id, and
     * commandAction turns that id into the search kind and the results screen. For foods the flags
     * are checked in the order fromForm, isMainMenu, fromDiary, then searchMyItems, and the first
     * one set wins.
     */
    private void showSearchForm(byte type, boolean fromForm, boolean createLimit, boolean isMainMenu, boolean fromDiary, boolean searchMyItems, boolean fromHelp)
	{
		// A search from a form, or with no list yet, pushes the form so Back returns to it.
		if(!fromForm && currentList != null)
			pushScreen(currentList);
		else
			pushScreen(currentForm);
		String objective = "";
		int screenId = 0;
		String title = "Search";
		if(type == 0)
		{
			// 72 is a food search started from the combined-food form (the "Add Food Parts..."
			// button). Its results lead on to the part form.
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
			// Nutrient search: 62 when opened from the chart list, 60 from the analysis list.
			if(createLimit)
				screenId = 62;
			else
				screenId = 60;
			objective = "a nutrient";
		} else
		if(type == 4)
		{
			// Portion search: 109 from Help, where results are view-only, and 65 from a consume
			// form.
			if(fromHelp)
				screenId = 109;
			else
				screenId = 65;
			objective = "a food";
			title = "Portion Search";
		}
		currentForm = null;
		currentForm = new Form(title);
		// Item 0 is the prompt and item 1 the search field, the positions commandAction reads.
		currentForm.append("Enter " + objective + " name and press Search");
		TextField search = new TextField("Search:", "", 50, TextField.ANY);
		currentForm.append(search);
		currentForm.addCommand(searchCommand);
		currentForm.addCommand(backCommand);
		currentForm.setCommandListener(this);
		// A type with no branch here leaves the id at 0.
		this.screenId = (byte)screenId;
		display.setCurrent(currentForm);
	}

    /**
     * Runs a search and shows the results on screen scrId. The search form is pushed, so Back from
     * the results returns to it with the term still typed.
     */
    private void performSearch(String term, byte kind, byte scrId)
    {
        pushScreen(currentForm);
        // A term of only spaces counts as empty. An alert asks for a term, and no search is run.
        if((term = term.trim()).equals(""))
        {
            showAlert("Search", "Enter a search term in the box provided", AlertType.INFO, false, null, true);
            return;
        }
        String foundItems[] = null;
        String foundIcons[] = null;
        if(kind == 0)
        {
            // The My Foods search (106) marks each result by the sign of its id: negative ids,
            // user-created items, get the person icon. searchResults maps result positions to
            // itemIds positions.
            if(scrId == 106)
            {
                foundItems = this.data.search(term, kind);
                foundIcons = new String[this.data.searchResults.length];
                short k = 0;
                for(short count = (short)foundIcons.length; k < count; k++)
                    if(this.data.itemIds[this.data.searchResults[k]] < 0)
                        foundIcons[k] = "person.png";
                    else
                        foundIcons[k] = "12.png";

            } else
            {
                foundItems = this.data.searchFoods(term);
                // When the result count equals the number of food groups, the results are taken as
                // one row per group and each gets its group icon. Otherwise every row shares one
                // food icon.
                if(this.data.foodGroupIds.length == foundItems.length)
                {
                    foundIcons = new String[this.data.foodGroupIds.length];
                    short k = 0;
                    for(short count = (short)foundIcons.length; k < count; k++)
                        foundIcons[k] = "" + this.data.foodGroupIds[k] + ".png";

                } else
                {
                    foundIcons = new String[] { "12.png" };
                }
            }
        } else
        if(kind == 1)
        {
            // The My Activities search (107) marks user-created results the same way as the food
            // search.
            if(scrId == 107)
            {
                foundItems = this.data.search(term, kind);
                foundIcons = new String[this.data.searchResults.length];
                short k = 0;
                for(short count = (short)foundIcons.length; k < count; k++)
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
        if(kind == 2)
        {
            foundItems = this.data.search(term, kind);
            foundIcons = new String[] { "14.png" };
        } else
        if(kind == 4)
        {
            foundItems = this.data.search(term, kind);
            foundIcons = new String[] { "knifefork_s.png" };
        }
        // The title "Results" is the same for every kind.
        showResults("Results", foundItems, foundIcons, scrId);
    }

    /**
     * Shows search results with a "Search Results:" header inserted at row 0, which shifts every
     * result down by one. The handlers for these screens therefore subtract one before using
     * searchResults.
     */
    private void showResults(String title, String[] items, String[] icons, byte screenId)
    {
        boolean empty = false;
        Command commands[];
        // No results show one placeholder row with only Back, and no header is inserted.
        if(items == null || items.length == 0)
        {
            items = (new String[] {
                "No items found"
            });
            commands = (new Command[] {
                backCommand
            });
            icons = null;
            empty = true;
        } else
        if(screenId == 109)
            commands = (new Command[] {
                backCommand
            });
        else
            commands = (new Command[] {
                selectCommand, backCommand
            });
        // The Help portion search (109) gets only Back, so its results cannot be selected.
        currentList = createList(title, items, icons, commands, true, false);
        // The header is inserted with small text to match the small-font rows built above.
        if(!empty)
            currentList = insertListItem(currentList, 0, "Search Results:", null , true);
        display.setCurrent(currentList);
        this.screenId = screenId;
    }

    /**
     * Opens the items in one result group. group is the row picked on a results list, so row 0,
     * the header, does nothing and row n opens group n-1. scrId decides the commands and what a
     * later selection does.
     */
    private void showTrackedItems(byte group, byte type, byte scrId, String[] list, boolean back)
    {
        // back true would skip the push. The calls in this file pass false.
        if(!back)
            pushScreen(currentList);
        if(group != 0)
        {
            Command commands[] = { backCommand };
            String title = "";
            String icons[] = null;
            if(type == 0)
            {
                title = "Food";
                icons = null;
                // 74 and 95 lead on to a form, so they offer Select. 83 offers only "Add to My
                // Foods". Other food lists offer both.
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
                icons = (new String[] {
                    "ball_s.png"
                });
                if(scrId == 96)
                    commands = (new Command[] {
                        selectCommand, backCommand
                    });
                else
                    commands = (new Command[] {
                        selectCommand, addToActivitiesCommand, backCommand
                    });
            }
            // Converts the header-shifted row to a group index, for example row 1 gives group 0.
            byte currentGroup = (byte)(group - 1);
            String listData[];
            // A list passed in is shown as given. Otherwise the group's items are fetched for the
            // type.
            if(list == null)
            {
                listData = data.getGroupItems(currentGroup, type);
            } else
            {
                listData = list;
            }
            // An empty group shows a placeholder with only Back.
            if(listData == null || listData.length == 0)
            {
                listData = (new String[] {
                    "No items found"
                });
                commands = (new Command[] {
                    backCommand
                });
            }
            // Wrapped and in a small font, so long item names fit.
            currentList = createList(title, listData, icons, commands, true, true);
            screenId = scrId;
            display.setCurrent(currentList);
        }
    }

    /**
     * Runs after OK on a saved food (chartIndex 0) or activity (1) alert and warns about exceeded
     * limits. It first checks the single tracked-item limit for the saved item, then every enabled
     * nutrient or activity-total limit against currentNutrients. In both cases it goes back one
     * screen and shows any warnings over it.
     */
    private void checkLimits(byte chartIndex)
    {
        boolean hasAlerts = false;
        StringBuffer message = new StringBuffer();
        // Limits are checked only for entries on today's date, as set in currentDay by the save
        // methods.
        if(this.data.currentDay == this.foodManager.getToday())
        {
            boolean isTracked = foodManager.isTracked(this.data.currentItemId, chartIndex);
            // The length-1 and limitEnabled[0] checks rely on what isTracked leaves in the limit
            // arrays for this item.
            if(isTracked && this.data.limitItemIds != null && this.data.limitItemIds.length == 1 && this.data.limitEnabled[0])
            {
                float currentValue = foodManager.getTrackedTotal(this.data.currentItemId, chartIndex);
                float limitMax = this.data.maxLimits[0];
                float limitTarget = this.data.targetLimits[0];
                // Exceeding the maximum usually exceeds the target too, so one value can add both
                // lines.
                if(currentValue > limitMax)
                {
                    message.append("Exceeded maximum limit for ");
                    message.append(this.data.currentItemName);
                    message.append("\n");
                    hasAlerts = true;
                }
                if(currentValue > limitTarget)
                {
                    message.append("Exceeded target limit for ");
                    message.append(this.data.currentItemName);
                    message.append("\n");
                    hasAlerts = true;
                }
            }
            // 2 selects nutrient limits for food and 3 selects activity-total limits for
            // activities.
            int type = 2;
            if(chartIndex == 1)
                type = 3;
            // Loading tracked items replaces limitItemIds and the limit arrays. Any use of the
            // single-item arrays has to happen before this call.
            if(foodManager.loadLimits((byte)type) && this.data.limitItemIds != null && this.data.currentNutrients != null)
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
                // Only enabled limits are checked. Each exceeded name is added to the max list,
                // the target list or both.
                for(byte i = 0; i < this.data.limitItemIds.length; i++)
                {
                    if(this.data.limitEnabled[i])
                    {
                        short nutrientIndex = this.data.limitItemIds[i];
                        float limitMax = this.data.maxLimits[i];
                        float limitTarget = this.data.targetLimits[i];
                        // currentNutrients is indexed by the tracked nutrient or total id, so it must
                        // cover every id that can be tracked.
                        float currentValue = this.data.currentNutrients[nutrientIndex];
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
                    // Cuts the trailing ", ". For example, "Exceeded target limit for Fat, Salt, "
                    // becomes "...Fat, Salt". The target line comes before the max line.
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
        // The alert gets the screen navigateBack returns as its next screen, so dismissing it
        // lands on the rebuilt list.
        if(hasAlerts)
        {
            Displayable back = navigateBack((byte)-1);
            showAlert("Limits Warning", message.toString(), AlertType.INFO, false, back, true);
            return;
        }
        // With no warnings the screen navigateBack returns is shown directly.
        display.setCurrent(navigateBack((byte)-1));
    }

    /**
     * Builds the tracked food (type 0) or tracked activity (type 1) list from the saved limits,
     * naming each item through describeItem with its stored portion.
     */
    private Displayable createTrackedScreen(byte type, byte nextScreen)
    {
        String title = "";
        String prompt = "";
        if(type == 0)
        {
            prompt = "Choose food...";
            title = "Tracked Food";
        } else
        if(type == 1)
        {
            prompt = "Choose Activity...";
            title = "Tracked Activity";
        }
        // loadLimits replaces data.limitItemIds and limitPortions, which are read straight after.
        boolean exists = foodManager.loadLimits(type);
        short ids[] = data.limitItemIds;
        short portions[] = data.limitPortions;
        String listData[] = null;
        // The list is only built when a tracked set exists. Otherwise buildLimitsList receives
        // null as the list.
        if(exists && ids != null)
        {
            listData = new String[(byte)ids.length];
            for(byte i = 0; i < listData.length; i++)
                listData[i] = data.describeItem(ids[i], portions[i], false, type, false);

        }
        // Returned so that navigateBack can show the rebuilt list.
        return buildLimitsList(title, prompt, exists, listData, nextScreen);
    }

    /**
     * Builds the nutrient (type 2) or activity-total (type 3) limits list, naming each saved limit
     * by indexing names with its item id.
     */
    private Displayable showLimitChoices(byte type, String title, String names[], byte nextScreen) {
        String listTitle = (new StringBuffer()).append(title).append(" Limits").toString();
        String prompt = "";
        if(type == 2)
            prompt = "Choose Nutrient...";
        else
        if(type == 3)
            prompt = "Choose Activity Item...";
        boolean loaded = foodManager.loadLimits(type);
        short limitIds[] = data.limitItemIds;
        String limitNames[] = null;
        if(loaded && limitIds != null)
        {
            byte count;
            // The byte count caps the list at 127 limits. The saved limits are capped far lower by
            // chooseLimitItem.
            limitNames = new String[count = (byte)limitIds.length];
            for(byte n = 0; n < count; n++)
                limitNames[n] = names[limitIds[n]];

        }
        return buildLimitsList(listTitle, prompt, loaded, limitNames, nextScreen);
    }

    /**
     * Lays out a limits list as row 0 the prompt ("Choose ..."), row 1 a blank row, then rows 2
     * onward the numbered limits, for example "1. Fat". Delete is offered only when limits exist.
     * handleChoice, confirmDelete and deleteLimit all rely on the two leading rows.
     */
    private Displayable buildLimitsList(String title, String prompt, boolean hasLimits, String limitNames[], byte nextScreen)
    {
        Command commands[] = null;
        String items[] = null;
        int count = 0;
        // Without limits, count stays 0 even if limitNames is null, so the list holds only the
        // prompt.
        if(hasLimits)
            count = limitNames.length;
        if(count > 0)
        {
            // data.itemNames now holds the limit names in row order minus two, which showLimitForm
            // reads for existing tracked items.
            data.itemNames = limitNames;
            items = new String[count + 2];
            // The blank separator row sits at 1, and handleChoice ignores it.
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
        // Numbers start at 1 for display, while the data index is the row minus 2.
        for(byte n = 0; n < count; n++)
            items[n + 2] = (new StringBuffer()).append(n + 1).append(". ").append(limitNames[n]).toString();

        // createList gets no icons, so the rows are text only.
        currentList = createList(title, items, null, commands, false, false);
        screenId = nextScreen;
        display.setCurrent(currentList);
        return currentList;
    }

    /**
     * Handles a pick on a limits or tracked list: row 0 starts adding a limit, row 1 (blank) is
     * ignored, and rows from 2 open the saved limit at row minus 2. For example, row 3 opens limit
     * 1.
     */
    private void handleChoice(byte index, byte type)
    {
        // The blank row is not pushed, so picking it leaves the stack unchanged.
        if(index != 1)
            pushScreen(currentList);
        if(index == 0)
        {
            // Types 0 and 1 (foods and activities) start with a search, while nutrients and
            // activity totals pick from a fixed list.
            if(type != 2 && type != 3)
                chooseTrackedItem(type);
            else
                chooseLimitItem(type);
            return;
        }
        // Entries from index 2 on are the saved limits
        if(index > 1)
            showLimitForm((short)(index - 2), true, type);
    }

    /**
     * Offers the nutrients (type 2) or activity totals (type 3) to limit, refusing once the cap is
     * reached. The saved count comes from the limit arrays that the limits list loaded before this
     * call.
     */
    private void chooseLimitItem(byte type)
    {
        byte maxLimits = 0;
        byte nextScreen = 0;
        String title = "";
        String items[] = null;
        if(type == 2)
        {
            // Up to 10 nutrient limits and 3 activity-total limits can be saved.
            maxLimits = 10;
            title = "Choose Nutrient";
            // In basic mode the sorted short list is offered. showLimitForm maps its rows back
            // through nutrientOrder.
            if(basicMode)
                items = data.sortedNutrientNames();
            else
                items = data.nutrientNames;
            nextScreen = 32;
        } else
        if(type == 3)
        {
            maxLimits = 3;
            title = "Choose an item";
            items = DiaryData.activityTotalNames;
            nextScreen = 37;
        }
        int saved = 0;
        if(data.limitItemIds != null)
            saved = data.limitItemIds.length;
        // At the cap a warning is shown and the list stays as it was.
        if(saved >= maxLimits)
        {
            showAlert("Warning", (new StringBuffer()).append("Only up to ").append(maxLimits).append(" limits can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        } else
        {
            currentList = createList(title, items, null, new Command[] {
                selectCommand, backCommand
            }, false, false);
            screenId = nextScreen;
            display.setCurrent(currentList);
            return;
        }
    }

    /**
     * Starts adding a tracked food or activity, capped at 5 each. The search opens with fromDiary
     * set, giving screens 91 or 92, whose results and group lists lead to the limit form.
     */
    private void chooseTrackedItem(byte type)
    {
        byte maxItems = 0;
        if(type == 0)
            maxItems = 5;
        else
        if(type == 1)
            maxItems = 5;
        int saved = 0;
        if(data.limitItemIds != null)
            saved = data.limitItemIds.length;
        if(saved >= maxItems)
        {
            showAlert("Warning", (new StringBuffer()).append("Only up to ").append(maxItems).append(" tracked items can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        } else
        {
            // fromDiary true makes showSearchForm pick 91 for foods or 92 for activities.
            showSearchForm(type, false, false, false, true, false, false);
            return;
        }
    }

    /**
     * Builds the min/max/target form for a limit. existing true edits the saved limit at index
     * (the list row minus 2). Otherwise index is the row picked on the nutrient, activity-total or
     * tracked-item list. The item and its portion are stored in data for saveLimit.
     */
    private void showLimitForm(short index, boolean existing, byte type)
    {
        pushScreen(currentList);
        String minText = "0";
        String maxText = "0";
        String targetText = "0";
        boolean alertEnabled = false;
        short item = index;
        short portion = 0;
        // In basic mode a new nutrient row from the sorted list is mapped through nutrientOrder to
        // the real nutrient index. An existing limit replaces item just below.
        if(basicMode && type == 2)
            item = DiaryData.nutrientOrder[item];
        // Existing limits prefill the fields from the limit arrays loaded for the list.
        if(existing)
        {
            item = data.limitItemIds[index];
            if(type == 0 || type == 1)
                portion = data.limitPortions[index];
            minText = formatNumber(data.minLimits[index], (byte)3);
            maxText = formatNumber(data.maxLimits[index], (byte)3);
            targetText = formatNumber(data.targetLimits[index], (byte)3);
            alertEnabled = data.limitEnabled[index];
        }
        // saveLimit reads this for nutrient and activity-total limits.
        data.selectedLimitItem = item;
        String itemName = "";
        String unitText = "";
        byte nextScreen = 0;
        if(type == 2)
        {
            itemName = data.nutrientNames[item];
            unitText = (new StringBuffer()).append(" (").append(data.nutrientUnits[item]).append(")").toString();
            nextScreen = 33;
        } else
        if(type == 3)
        {
            itemName = DiaryData.activityTotalNames[item];
            unitText = (new StringBuffer()).append(" (").append(DiaryData.activityTotalUnits[item]).append(")").toString();
            nextScreen = 36;
        } else
        if(type == 0 || type == 1)
        {
            // For tracked items saveLimit reads selectedItemId and selectedPortion, so both are
            // set here.
            if(existing)
            {
                itemName = data.itemNames[index];
                data.selectedItemName = itemName;
                data.selectedItemId = item;
                data.selectedPortion = portion;
            } else
            {
                // A new tracked item is looked up by its row in data's item arrays, and its
                // portion comes from portionOf on that row.
                itemName = data.itemNames[item];
                data.selectedItemName = itemName;
                data.selectedItemId = data.itemIds[item];
                data.selectedPortion = data.portionOf(item);
            }
            if(type == 0)
                nextScreen = 97;
            else
                nextScreen = 98;
        }
        // Form item order is fixed: 0 is the prompt, 1 to 3 the min, max and target fields, 4 the
        // alert choice; saveLimit reads them by these positions.
        currentForm = new Form("Set Limits");
        currentForm.append((new StringBuffer()).append("Set min/max and target limits for \"").append(itemName).append("\".").toString());
        TextField limitField = new TextField((new StringBuffer()).append("Min Limit").append(unitText).append(": ").toString(), minText, 8, TextField.DECIMAL);
        currentForm.append(limitField);
        limitField = new TextField((new StringBuffer()).append("Max Limit").append(unitText).append(": ").toString(), maxText, 8, TextField.DECIMAL);
        currentForm.append(limitField);
        limitField = new TextField((new StringBuffer()).append("Target Limit").append(unitText).append(": ").toString(), targetText, 8, TextField.DECIMAL);
        currentForm.append(limitField);
        ChoiceGroup alertChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] {
            "Alert when outside limit bounds"
        }, null);
        alertChoice.setSelectedIndex(0, alertEnabled);
        currentForm.append(alertChoice);
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        screenId = nextScreen;
        display.setCurrent(currentForm);
    }

    /**
     * Reads the limit form, validates it, saves the limit through FoodManager and goes back to the
     * rebuilt limits list with a confirmation.
     */
    private void saveLimit(Form form, byte type)
    {
        String message = "";
        float minLimit = 0.0F;
        float maxLimit = 0.0F;
        float targetLimit = 0.0F;
        int nextScreen = 0;
        short portion = 0;
        String text;
        // Empty fields count as 0.
        if(!(text = ((TextField)form.get(1)).getString()).equals(""))
            minLimit = Float.parseFloat(text);
        if(!(text = ((TextField)form.get(2)).getString()).equals(""))
            maxLimit = Float.parseFloat(text);
        if(!(text = ((TextField)form.get(3)).getString()).equals(""))
            targetLimit = Float.parseFloat(text);
        boolean alertEnabled = ((ChoiceGroup)form.get(4)).isSelected(0);
        int invalid = 0;
        text = "";
        // Negative values are refused. When several are negative, the last one checked names the
        // field.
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
        // For example, min 10 with max 5 gives "Max limit is less than min limit".
        if(invalid == 0 && maxLimit < minLimit)
        {
            message = "Max limit is less than min limit";
            invalid = 1;
        }
        // A limit with all three values zero is refused as empty.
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
        int itemId = 0;
        portion = 0;
        // Each type returns to its own list: 31 nutrients, 35 activity totals, 89 tracked foods
        // and 90 tracked activities.
        if(type == 2)
        {
            nextScreen = 31;
            itemId = data.selectedLimitItem;
        } else
        if(type == 3)
        {
            nextScreen = 35;
            itemId = data.selectedLimitItem;
        } else
        if(type == 0)
        {
            nextScreen = 89;
            itemId = data.selectedItemId;
            portion = data.selectedPortion;
        } else
        if(type == 1)
        {
            nextScreen = 90;
            itemId = data.selectedItemId;
            portion = data.selectedPortion;
        }
        // The seventh argument false saves. deleteLimit passes true to remove.
        foodManager.saveLimit(itemId, portion, minLimit, maxLimit, targetLimit, alertEnabled, false, type);
        // navigateBack runs before the alert is shown, so the list is rebuilt with the new limit
        // and sits behind the alert.
        showAlert("Limits Saved", "Limits Saved", AlertType.INFO, false, navigateBack((byte)nextScreen), true);
    }

    /**
     * Removes the limit at a list row. The row minus 2 skips the prompt and blank rows, for
     * example row 2 removes limit 0.
     */
    private void deleteLimit(byte index, byte type)
    {
        // Only the item id matters for a removal, so zero values are passed for the rest.
        foodManager.saveLimit(data.limitItemIds[index - 2], (short)0, 0.0F, 0.0F, 0.0F, false, true, type);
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
        // Unwinds past the confirm alert to the list id, which navigateBack rebuilds without the
        // removed limit.
        navigateBack((byte)nextScreen);
    }

    /**
     * Shows the downloaded meal (type 0) or activity (type 1) plan as an info row followed by one
     * row per plan day.
     */
    private void showPlanDetails(String title, byte type)
    {
        // Plan days are listed only when a plan loads and its validity holds exactly a start and
        // an end; otherwise a no-data form is shown and screenId is set to -1.
        if(!foodManager.loadPlan(type) || data.planValidity == null || data.planValidity.length != 2)
        {
            currentForm = new Form(title);
            currentForm.addCommand(backCommand);
            currentForm.setCommandListener(this);
            String noDataMessage = "";
            if(type == 0)
                noDataMessage = "No Meal Plan has been downloaded. Go to the V-Clinic Menu and select Download Plans.";
            else
            if(type == 1)
                noDataMessage = "No Activity Plan has been downloaded. Go to the V-Clinic Menu and select Download Plans.";
            currentForm.append(noDataMessage);
            display.setCurrent(currentForm);
            screenId = -1;
            return;
        }
        Command commands[] = {
            selectCommand, backCommand
        };
        // One extra slot holds the "Plan Details" row at 0, so day d sits at row d + 1.
        String days[] = new String[data.planNumDays + 1];
        System.out.println((new StringBuffer()).append("fact.planNumDays: ").append(data.planNumDays).toString());
        days[0] = "Plan Details";
        // One entry per plan day, a day being 86400 seconds
        for(byte day = 0; day < data.planNumDays; day++)
            days[day + 1] = formatDate(data.planStartDate + (86400 * day), false, true);

        // 115 and 116 route a pick to showPlanInfo with the plan type.
        if(type == 0)
            screenId = 115;
        else
        if(type == 1)
            screenId = 116;
        currentList = createList(title, days, null, commands, false, false);
        display.setCurrent(currentList);
    }

    /**
     * Shows plan info for row 0, or the details of plan day index - 1 for other rows.
     */
    private void showPlanInfo(byte index, String title, byte type)
    {
        pushScreen(currentList);
        currentForm = new Form("");
        // The validity check repeats the one in showPlanDetails, so the info form is built only
        // when a start and an end exist.
        if(index == 0 && data.planValidity != null && data.planValidity.length == 2)
        {
            currentForm.setTitle("Info");
            StringItem infoItem = new StringItem("Title", data.planTitle);
            currentForm.append(infoItem);
            currentForm.append("\n");
            infoItem = new StringItem("Validity Period", (new StringBuffer()).append(formatDate(data.planValidity[0], true, true)).append(" - ").append(formatDate(data.planValidity[1], true, true)).toString());
            currentForm.append(infoItem);
        } else
        {
            currentForm.setTitle(title);
            // Row minus 1 gives the plan day, for example row 1 is day 0.
            currentForm.append(foodManager.planDetails((byte)(index - 1), type));
        }
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Lists My Activities with a search row at 0 and copies the saved items into data's list
     * arrays. Handlers can then index them by row minus one. With nothing saved a form is shown
     * instead, and null is returned.
     */
    private Displayable showMyActivities(byte type, String title, byte nextScreen)
    {
        // loadMyFoods with type 1 loads the saved activities into savedItemIds and savedPortions.
        boolean loaded = foodManager.loadMyFoods(type);
        Displayable displayable;
        if(loaded && data.savedItemIds != null)
        {
            int count;
            // The list has one slot more than the saved count, for the search row.
            String items[] = new String[(count = data.savedItemIds.length) + 1];
            items[0] = "Search My Activities...";
            float amounts[] = new float[count];
            String names[] = new String[count];
            for(short n = 0; n < count; n++)
            {
                items[n + 1] = data.describeItem(data.savedItemIds[n], data.savedPortions[n], false, type, true);
                names[n] = items[n + 1];
                // When listAmounts holds a single value it is copied into every slot. Otherwise
                // the slots stay 0.
                if(data.listAmounts != null && data.listAmounts.length == 1)
                    amounts[n] = data.listAmounts[0];
            }

            // From here on itemNames, itemIds and listFoodTypes describe My Activities in row
            // order minus one, as showActivityEditor and deleteMyItem expect.
            data.itemNames = names;
            data.itemIds = data.savedItemIds;
            data.listFoodTypes = data.savedPortions;
            data.listAmounts = amounts;
            String icons[] = new String[count + 1];
            icons[0] = "binoc_s.png";
            // User-created activities (negative ids) get the person icon.
            for(short n = 0; n < count; n++)
                if(data.itemIds[n] < 0)
                    icons[n + 1] = "person.png";
                else
                    icons[n + 1] = "ball_s.png";

            currentList = createList(title, items, icons, new Command[] {
                selectCommand, backCommand, deleteCommand, addNewActivityCommand, editCommand
            }, false, false);
            displayable = currentList;
        } else
        {
            // currentList is cleared, so the null returned tells navigateBack there is no list to
            // keep.
            currentList = null;
            currentForm = new Form(title);
            currentForm.append("No Activities Saved");
            currentForm.addCommand(backCommand);
            currentForm.addCommand(addNewActivityCommand);
            currentForm.setCommandListener(this);
            displayable = currentForm;
        }
        screenId = nextScreen;
        display.setCurrent(displayable);
        // Returns currentList, which is null in the empty case even though a form is shown.
        return currentList;
    }

    /**
     * Lists the meal groups of My Foods with a search row at 0. A row then opens its group through
     * handleSearchAction as row minus one.
     */
    private Displayable showMyFoods(byte type, byte nextScreen)
    {
        // The saved foods are loaded now, so the search row can search them.
        foodManager.loadMyFoods(type);
        byte count;
        // Row n + 1 is meal group n.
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
        // nextScreen is 56 for both callers.
        screenId = nextScreen;
        display.setCurrent(currentList);
        return currentList;
    }

    /**
     * Lists the My Foods items saved in one meal group, sorted by name, as screen 112. The sorted
     * items are written into data's list arrays so that selecting, editing and deleting by row
     * find the right item.
     */
    private Displayable showMealGroup(byte meal, String mealName)
    {
        // A non-empty meal name overrides the passed index with the matching group position; an
        // empty name means the caller already chose the group from the current list. Either way
        // My Foods is reloaded.
        if(!mealName.equals(""))
        {
            for(byte n = 0; n < DiaryData.mealGroups.length; n++)
                if(DiaryData.mealGroups[n].equals(mealName))
                {
                    meal = n;
                    break;
                }
        } else
        {
            pushScreen(currentList);
        }
        // Loading fills the parallel saved-item arrays, and savedItemMeals gives each item's meal
        // group.
        foodManager.loadMyFoods((byte)0);
        byte count = 0;
        byte total;
        // matches collects the saved-item positions in this meal, in saved order.
        byte matches[] = new byte[total = (byte)data.savedItemMeals.length];
        for(byte n = 0; n < total; n++)
            if(data.savedItemMeals[n] == meal)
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
            itemIds[n] = data.savedItemIds[matches[n]];
            portions[n] = data.savedPortions[matches[n]];
            // An item saved without its own name is named through describeItem.
            if(data.savedItemNames[matches[n]].equals(""))
                names[n] = data.describeItem(data.savedItemIds[matches[n]], data.savedPortions[matches[n]], false, (byte)0, true);
            else
                names[n] = data.savedItemNames[matches[n]];
            // Lower-cased keys make the sort case-insensitive, so "apple" and "Apple" sort
            // together.
            sortKeys[n] = names[n].toLowerCase();
            order[n] = n;
            icons[n] = "12.png";
            // The serving arrays only receive a value when listServings holds a single entry.
            // Otherwise the slots stay 0.
            if(data.listServings != null && data.listServings.length == 1)
            {
                servings[n] = data.listServings[0];
                servingUnits[n] = data.listServingUnits[0];
            }
        }

        try
        {
            // Sort the group's items by name, case-insensitively
            byte sorted[] = sortByName(sortKeys, order, (short)0, (short)(count - 1));
            // sorted[n] is the original position of the n-th name in order, and every parallel
            // array is read through it.
            data.itemNames = new String[count];
            data.itemIds = new short[count];
            data.listFoodTypes = new short[count];
            data.listServings = new short[count];
            data.listServingUnits = new short[count];
            for(byte n = 0; n < count; n++)
            {
                data.itemNames[n] = names[sorted[n]];
                data.itemIds[n] = itemIds[sorted[n]];
                data.listFoodTypes[n] = portions[sorted[n]];
                data.listServings[n] = servings[sorted[n]];
                data.listServingUnits[n] = servingUnits[sorted[n]];
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Kept so that showSelectMeal can preselect this meal when the item is edited.
        data.selectedMeal = meal;
        Command commands[] = (new Command[] {
            selectCommand, backCommand, deleteCommand, editCommand
        });
        currentList = createList(DiaryData.mealGroups[meal], data.itemNames, icons, commands, false, false);
        // 112 routes Select to showConsumeForm, Edit to editEntry and Delete to the confirm id 58.
        screenId = 112;
        display.setCurrent(currentList);
        return currentList;
    }

    // Quicksort of keys between first and last, moving the entries of order along with them
    private byte[] sortByName(String keys[], byte order[], short first, short last)
        throws Exception
    {
        short low = first;
        short high = last;
        // Zero or one element, including first > last as for an empty list, needs no work.
        if(low >= high)
            return order;
        // Two elements are compared and swapped directly.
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
        // The middle key becomes the pivot and is parked at high while the rest is partitioned.
        String pivot = keys[(low + high) / 2];
        keys[(low + high) / 2] = keys[high];
        keys[high] = pivot;
        byte pivotIndex = order[(low + high) / 2];
        order[(low + high) / 2] = order[high];
        order[high] = pivotIndex;
        // low moves right past keys not greater than the pivot, and high moves left past keys not
        // less than it. A pair out of order on both sides is swapped.
        while(low < high) 
        {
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
        // The pivot goes into the slot where low and high met, with everything before it not
        // greater and everything after it not smaller.
        keys[last] = keys[high];
        keys[high] = pivot;
        order[last] = order[high];
        order[high] = pivotIndex;
        // Each side is sorted on its own. The pivot slot is left out of both.
        sortByName(keys, order, first, (short)(low - 1));
        sortByName(keys, order, (short)(high + 1), last);
        return order;
    }

    /**
     * Handles a pick on the My Foods (type 0) or My Activities (type 1) list: row 0 opens a search
     * of that list, and row n opens meal group n-1 or activity n-1.
     */
    private void handleSearchAction(byte index, byte type)
    {
        if(index == 0)
            showSearchForm(type, false, false, false, false, true, false);
        else
        {
            // Shifts past the search row, for example row 1 gives index 0.
            byte group = (byte)(index - 1);
            if(type == 0)
                showMealGroup(group, "");
            else
            if(type == 1)
                showActivityEditor(group, false);
        }
    }

    private void handleLimitAction(byte index, byte type)
    {
        if(index > 0)
        {
            // Row 0 is skipped; category row n uses the group id stored at searchResults[n-1].
            byte group = (byte)data.searchResults[index - 1];
            if(type == 0)
                showConsumeForm(group, false, false);
            else
            if(type == 1)
                showActivityEditor(group, false);
        }
    }

    /**
     * Adds the item at a list row to My Foods or My Activities. An item already in the list is
     * skipped silently. A full list (60 items) gives a warning. Foods then go to the meal
     * selection form, and activities are added directly.
     */
    private void addToMyItems(byte index, byte type)
    {
        short itemId = data.itemIds[index];
        short portion = data.portionOf((short)index);
        StringBuffer sb;
        (sb = new StringBuffer()).append(data.itemNames[index]);
        // Nothing is shown in this case, and the screen stays as it was.
        if(foodManager.isInMyItems(itemId, type))
            return;
        boolean loaded = false;
        // Loading My Items only counts them; the list on screen keeps its own servings.
        short servings[] = data.listServings, servingUnits[] = data.listServingUnits;
        if(type == 0)
            loaded = foodManager.loadMyFoods(type);
        else
        if(type == 1)
            loaded = foodManager.loadMyFoods(type);
        // loadMyFoods may overwrite the serving arrays, so they are put back and the list on
        // screen keeps its own servings.
        data.listServings = servings;
        data.listServingUnits = servingUnits;
        int savedCount = 0;
        if(loaded && data.savedItemIds != null)
            savedCount = data.savedItemIds.length;
        // 60 is the cap for saved items in either list.
        if(savedCount != 0 && savedCount >= 60)
        {
            String listName = "My Activities";
            if(type == 0)
                listName = "My Foods";
            String message = (new StringBuffer()).append("Only up to ").append(60).append(" items can be saved, please delete an item from ").append(listName).append(" to proceed").toString();
            showAlert("Warning", message, AlertType.WARNING, false, null, true);
            return;
        }
        // Foods need a meal group, so saving happens in addToMealGroup after the form.
        if(type == 0)
        {
            showSelectMeal(index, false);
            return;
        }
        if(type == 1)
        {
            // Activities are added to list 0 with an amount of 100 and a confirmation is shown.
            foodManager.addToList(itemId, portion, (byte)0, 100F, type, false, true);
            sb.append(" has been added to My Activities.");
            showAlert("Added", sb.toString(), AlertType.INFO, false, null, true);
        }
    }

    /**
     * Meal selection form with items 0 (text) and 1 (meal ChoiceGroup), which addToMealGroup
     * reads. selectedIndex is set here because the save reads the item through it.
     */
    private void showSelectMeal(byte index, boolean editing)
    {
        pushScreen(currentList);
        data.selectedIndex = index;
        currentForm = new Form("Select Meal");
        // New items default to meal group 4. Edits start on the meal the item is in now.
        byte meal = 4;
        if(editing)
            meal = data.selectedMeal;
        currentForm.append((new StringBuffer()).append("Select a meal group for '").append(data.itemNames[index]).append("'.").toString());
        ChoiceGroup mealChoice = new ChoiceGroup("Meal:", Choice.EXCLUSIVE, DiaryData.mealGroups, null);
        mealChoice.setSelectedIndex(meal, true);
        currentForm.append(mealChoice);
        currentForm.addCommand(backCommand);
        currentForm.addCommand(saveCommand);
        currentForm.setCommandListener(this);
        // 114 (editing) returns to My Foods after saving, and 113 (adding) returns one screen
        // back.
        if(editing)
            screenId = 114;
        else
            screenId = 113;
        display.setCurrent(currentForm);
    }

    // === Form/screen field indices replacing magic numbers ===
    private static final int FORM_FIELD_NAME = 0;   // typical first field: name / meal selection
    private static final int FORM_FIELD_AMOUNT = 1; // typical second field: amount / consume qty
    private static final int FORM_FIELD_SECOND = 2; // alternate/sub field (dropdown or secondary input)

    /**
     * Saves the food at data.selectedIndex into the chosen meal group of My Foods with an amount
     * of 100 and shows a confirmation over the screen it returns to.
     */
    private void addToMealGroup(final Form form, final boolean myFoods) {
        // On the meal form, position 1 is the meal ChoiceGroup.
        final byte selectedGroupIndex = (byte) ((ChoiceGroup) form.get(FORM_FIELD_AMOUNT)).getSelectedIndex();
        final short foodId = this.data.itemIds[this.data.selectedIndex];
        final short portionSize = this.data.portionOf(this.data.selectedIndex);

        // The last argument true is the one the My Foods add paths pass.
        this.foodManager.addToList(foodId, portionSize, selectedGroupIndex, 100.0f, (byte) 0, false, true);

        final String message = new StringBuffer()
            .append(this.data.itemNames[this.data.selectedIndex])
            .append(" has been added to the ")
            .append(DiaryData.mealGroups[selectedGroupIndex])
            .append(" group in My Foods.")
            .toString();

        Displayable next = null;

        // An edit unwinds to My Foods (56), which navigateBack rebuilds. An add goes back one
        // screen.
        if (myFoods) {
            next = navigateBack((byte) 56);
        } else {
            next = navigateBack((byte) -1);
        }

        showAlert("Added", message, AlertType.INFO, false, next, true);
    }

    /**
     * Removes an item from My Foods (kind 0, from a meal-group list) or My Activities (kind 1,
     * from a list with a search row). User-created items are removed only when no diary entry uses
     * them, with a warning otherwise. Built-in items are taken off the list.
     */
    private void deleteMyItem(byte index, final byte kind) {
        // For kind 1 the list has one leading row that is not an item, so index 0 is ignored
        // and the index is shifted down by one; kind 0 has no such row.
        if (index > 0 || kind == 0) {
            if (kind == 1) {
                --index;
            }
            boolean inDiary = false;
            // Negative ids are user-created, so the item itself is removed.
            if (this.data.itemIds[index] < 0) {
                boolean isCombined = false;
                // A listFoodTypes value of -2 marks a combined food, which removeItem handles
                // differently.
                if (this.data.listFoodTypes[index] == -2) {
                    isCombined = true;
                }
                // A user-created item still used in the diary is kept, and the warning below
                // explains why.
                if (!this.foodManager.isLogged(this.data.itemIds[index], kind)) {
                    this.foodManager.removeItem(this.data.itemIds[index], kind, isCombined);
                } else {
                    inDiary = true;
                }
                
            } else {
                // A built-in item is taken off the list through addToList with its sixth argument
                // true, unlike the add paths, which pass false.
                this.foodManager.addToList(this.data.itemIds[index], (short) 0, (byte) 0, 0.0f, kind, true, true);
            }
            // The list is rebuilt by unwinding to 56 or 57 whether or not the delete happened.
            Displayable next = null;
            if (kind == 0) {
                next = navigateBack((byte) 56);
            }
            else if (kind == 1) {
                next = navigateBack((byte) 57);
            }
            // The warning is shown over the rebuilt list. After a removal no alert appears.
            if (inDiary) {
                StringBuffer sb;
                (sb = new StringBuffer()).append(this.data.itemNames[index]);
                sb.append(" has been saved in a Diary and cannot be deleted.");
                this.showAlert("Warning", sb.toString(), AlertType.WARNING, false, next, true);
            }
            
        }
    }

    /**
     * Edits an item from a meal-group list (kind 0), My Activities (kind 1) or a My Foods or
     * Activities search (selectionOnly). Built-in foods can only change meal group, and built-in
     * activities cannot be edited. User-created items can be edited unless a diary entry uses
     * them.
     */
    private void editEntry(final byte kind, final byte index, final boolean selectionOnly) {
        byte itemIndex;
        // Row 0 is a search row or header on every list here except the meal-group list, so it is
        // ignored there.
        if(index > 0 || (kind == 0 && !selectionOnly)) { itemIndex = index; } else { return; }
        
        // Shifts past the leading row. For example, row 2 on My Activities gives item 1.
        if(kind == 1 || selectionOnly) { itemIndex--; }
        // In selection mode the visible row is mapped through searchResults to the real item index.
        if(selectionOnly) { itemIndex = (byte) this.data.searchResults[itemIndex]; }

        // Positive ids are built-in items. A built-in food opens the meal selection form,
        // preselected to its current group.
        if(this.data.itemIds[itemIndex] > 0) {
            if(kind == 0) { this.showSelectMeal(itemIndex, true); }
            if(kind == 1) {
                this.showAlert("Warning", "Only user created activities can be edited", AlertType.INFO, false, null, true);
                return;
            }
        }
        else {
            // A user-created item used in the diary cannot be edited, so only a warning is shown.
            if(this.foodManager.isLogged(this.data.itemIds[itemIndex], kind)) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("\"");
                buffer.append(this.data.itemNames[itemIndex]);
                buffer.append("\" has been saved in a Diary and cannot be edited.");
                this.showAlert("Warning", buffer.toString(), AlertType.WARNING, false, null, true);
            }
            else {
                // The list is pushed so the edit form returns to it.
                this.pushScreen(this.currentList);
                if(kind == 0) {
                    // Only combined foods (type -2) have an edit form. Other user foods open
                    // nothing.
                    if(this.data.listFoodTypes[itemIndex] == -2) {
                        this.showFoodForm(true, itemIndex, false);
                    }
                }
                else if(kind == 1) {
                    this.showNameForm("Edit Activity", "My Activities", (byte) 77, true, itemIndex, kind);
                }
            }
        }
    }

    /**
     * Builds the name form for creating (screen 42) or editing (77) a user activity, with the text
     * at item 0 and the name field at item 1, where saveNamedEntry reads it.
     */
    private void showNameForm(final String title, final String listName, final byte screenId, final boolean editMode, final byte editIndex, final byte formType) {
        String name = "";
        if (editMode) {
            name = this.data.itemNames[editIndex];
            // currentItemId is read later by saveNamedEntry when the Save command is the edit variant.
            this.data.currentItemId = this.data.itemIds[editIndex];
        }
        
        // The cap counts data.itemIds, which holds whichever list was loaded last.
        byte itemCount = 0;
        if (this.data.itemIds != null) {
            itemCount = (byte) this.data.itemIds.length;
        }
        
        // At 60 items a warning replaces the form.
        if (itemCount != 0 && itemCount >= 60) {
            this.showAlert("Warning", new StringBuffer().append("Only up to ").append(60).append(" items can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        }
        this.currentForm = new Form(title);
        String kindName = "";
        if (formType == 0) { kindName = "food"; }
        else if (formType == 1) { kindName = "activity"; }
        this.currentForm.append(new StringBuffer().append("Enter a ").append(kindName).append(" name and click save. The saved ").append(kindName).append(" can be accessed from the \"").append(listName).append("\" screen.\n\n").toString());
        // Names are limited to 30 characters and start with a capital.
        this.currentForm.append(new TextField("Name: ", name, 30, TextField.INITIAL_CAPS_SENTENCE));
        this.screenId = screenId;
        this.currentForm.addCommand(ActivityScreens.backCommand);
        if (editMode) {
            this.currentForm.addCommand(ActivityScreens.storeCommand);
        }
        else {
            this.currentForm.addCommand(ActivityScreens.saveCommand);
        }
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Saves a user item name for a food (kind 0) or activity (kind 1). An empty name is refused.
     * An edit passes the item id set in showNameForm, while a new item passes 0.
     */
    private void saveNamedEntry(final Form form, final byte kind, final boolean edit) {
        // Item 1 is the name field on the name form.
        final String name = ((TextField) form.get(1)).getString();
        if (name.equals("")) {
            this.showAlert("Error", "Enter a name", AlertType.ERROR, false, null, true);
            return;
        }
        short editingId = 0;
        String title = "Saved";
        String message = new StringBuffer().append("\"").append(name).append("\" saved.").toString();
        if (edit) {
            title = "Edited";
            message = new StringBuffer().append("\"").append(name).append("\" edited.").toString();
            editingId = this.data.currentItemId;
        }
        // The return value is not needed here. saveCombinedFood uses the same call to get an id
        // for a new item.
        this.foodManager.saveItem(name, editingId, kind, edit, false, false);
        // navigateBack runs before the alert is shown, so the alert closes onto the previous list.
        this.showAlert(title, message, AlertType.INFO, false, this.navigateBack((byte) -1), true);
    }

    /**
     * Builds the combined-food form: 0 name, 1 meal choice, 2 "Add Food Parts..." button, 3
     * spacer, 4 heading, 5 spacer, then one button per part labelled "1:", "2:" and so on.
     * saveCombinedFood reads items 0 and 1, and the part buttons send their label to the item
     * command handler.
     */
    private Displayable showFoodForm(final boolean isEditing, final byte itemIndex, final boolean keepPending) {
        // This call fills data.combinedFoods so their number can be checked against the cap of 50.
        foodManager.commitCombined("", (byte)0, null, null, null, 0, false, true, false, false);
        byte length = 0;
        if (this.data.combinedFoods != null) {
            length = (byte)this.data.combinedFoods.length;
        }
        // At the cap a warning is shown and no form is built. currentForm, returned below, still
        // holds the previous form.
        if (length >= 50) {
            this.showAlert("Warning", new StringBuffer().append("Only up to ").append(50).append(" combined items can be saved, please delete a combined item from My Foods to proceed").toString(), AlertType.WARNING, false, null, true);
        } else {
            String name = null;
            // 4 is the default meal selection for a new food; it must be a valid index into
            // DiaryData.mealGroups.
            byte selectedMealGroup = 4;
            String title;
            if (isEditing) {
                title = "Edit food";
                // When keepPending is true the name, meal group and parts already in data are kept, so
                // returning from adding parts does not reload the stored food.
                if (!keepPending) {
                    name = this.data.itemNames[itemIndex];
                    this.data.editingFoodId = this.data.itemIds[itemIndex];
                    this.data.loadFood(this.data.itemIds[itemIndex]);
                    this.data.pendingName = name;
                }
                selectedMealGroup = this.data.selectedMeal;
            }
            else {
                title = "Create New Food";
            }
            this.currentForm = new Form(title);
            // The name comes from pendingName, which itemStateChanged keeps up to date, so it
            // survives rebuilding the form after parts are added.
            this.currentForm.append(new TextField("Name: ", this.data.pendingName, 30, TextField.INITIAL_CAPS_SENTENCE));
            final ChoiceGroup group;
            (group = new ChoiceGroup("Meal:", Choice.EXCLUSIVE, DiaryData.mealGroups, null)).setSelectedIndex(selectedMealGroup, true);
            // A new food starts on meal group 4. An edit starts on the meal chosen when its group
            // was opened.
            this.currentForm.append(group);
            final Item item;
            (item = new StringItem("", "Add Food Parts...\n", Item.BUTTON)).setDefaultCommand(ActivityScreens.addFoodItemCommand);
            // The button fires addFoodItemCommand, which opens the food search that leads to the
            // part form.
            item.setItemCommandListener(this);
            this.currentForm.append(item);
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
            this.currentForm.append(new StringItem("", "Food Parts:", Item.PLAIN));
            this.currentForm.append(new Spacer(this.currentForm.getWidth(), 2));
            // With no parts a text line stands where the part buttons would be.
            if (this.data.partNames == null || this.data.partNames.size() == 0) {
                this.currentForm.append("No foods have been added.");
            }
            else {
                String rowText = null;
                String amountText = null;
                for (int size = this.data.partNames.size(), i = 0; i < size; ++i) {
                    // Each row reads like "(150g) Cheese" with the label "1:". parseItemIndex
                    // turns that label back into part index 0.
                    amountText = new StringBuffer().append("(").append(this.formatNumber(((Float)this.data.partAmounts.elementAt(i)).floatValue(), (byte)3)).append("g) ").toString();
                    rowText = new StringBuffer().append(amountText).append((String)this.data.partNames.elementAt(i)).toString();
                    final Item item2;
                    (item2 = new StringItem(new StringBuffer().append(i + 1).append(":").toString(), rowText, Item.BUTTON)).setDefaultCommand(ActivityScreens.editItemCommand);
                    item2.addCommand(ActivityScreens.deleteCommand);
                    item2.setItemCommandListener(this);
                    this.currentForm.append(item2);
                    this.currentForm.append(new Spacer(this.currentForm.getWidth(), 1));
                }
            }
            // 41 makes itemStateChanged track the name field and the item command handler accept
            // part edits and deletes.
            this.screenId = 41;
            this.currentForm.addCommand(ActivityScreens.backCommand);
            if (isEditing) {
                this.currentForm.addCommand(ActivityScreens.storeCommand);
            }
            else {
                this.currentForm.addCommand(ActivityScreens.saveCommand);
            }
            this.currentForm.setCommandListener(this);
            this.currentForm.setItemStateListener(this);
            this.display.setCurrent(this.currentForm);
        }
        // Returned so that navigateBack can show the rebuilt form.
        return this.currentForm;
    }

    /**
     * Saves the quantity typed on the part form (75): overwrite replaces the part at
     * selectedIndex, otherwise a new part is added named after the selected food. It then goes
     * back to the combined-food form, which is rebuilt with the parts kept.
     */
    private void applyQuantity(final Form form, final boolean overwrite) {
        float quantity = 0.0f;
        final String text;
        // Item 2 is the quantity field on the part form, after the name (0) and a spacer (1).
        if (!(text = ((TextField)form.get(2)).getString()).equals("")) {
            quantity = Float.parseFloat(text);
        }
        if (quantity <= 0.0f) {
            this.showAlert("Error", "Quantity must be greater than 0", AlertType.ERROR, false, null, true);
            return;
        }
        final short editingId = this.data.currentItemId;
        final short editingFlag = this.data.currentItemType;
        // The id and type come from the food chosen when the part form was built.
        if (overwrite) {
            this.data.replacePart(this.data.selectedIndex, (String)this.data.partNames.elementAt(this.data.selectedIndex), quantity, editingId, editingFlag);
        }
        else {
            this.data.addPart(this.data.itemNames[this.data.selectedIndex], quantity, editingId, editingFlag);
        }
        // Unwinding to 41 makes navigateBack rebuild the combined-food form from data.
        this.navigateBack((byte) 41);
    }

    /**
     * Removes the part named by a label such as "2:" (part index 1) and rebuilds the combined-food
     * form.
     */
    private void deleteItemByLabel(final String label) {
        if (label != "") {
            this.data.removePart(parseItemIndex(label));
            this.navigateBack((byte) 41);
        }
    }

    /**
     * Opens the quantity form for the part named by a button label. An index outside the part list
     * opens nothing.
     */
    private void handleSelection(final String label) {
        this.pushScreen(this.currentForm);
        if (label != "") {
            final byte itemIndex = parseItemIndex(label);
            this.data.selectedIndex = itemIndex;
            // The form is opened in part-edit mode, where it reads the part at selectedIndex, so
            // the row argument 0 is not used.
            if (itemIndex >= 0 && itemIndex < this.data.partNames.size()) {
                this.showConsumeForm((byte) 0, true, true);
            }
        }
    }

    // Labels look like "3:"; returns the zero-based index, or -1
    private static byte parseItemIndex(final String label) {
        byte index = -1;
        if (label != "") {
            // Everything before the first ":" is the 1-based position.
            final String position = label.substring(0, label.indexOf(":"));
            try {
                // For example "12:" gives 11. A non-numeric prefix leaves -1 after printing the
                // exception.
                index = (byte)(Byte.parseByte(position) - 1);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return index;
    }

    /**
     * Validates the combined-food form, gives any unsaved parts their own ids, saves the food with
     * its parts and meal group, then returns to My Foods (edit) or the food list (new) with a
     * confirmation.
     */
    private void saveCombinedFood(final Form form, final boolean editingCombined) {
        // Items 0 and 1 are the name field and meal choice built by showFoodForm.
        final String name = ((TextField)form.get(0)).getString();
        final byte selectedMealGroup = (byte)((ChoiceGroup)form.get(1)).getSelectedIndex();
        int size = 0;
        if (this.data.partNames != null) {
            size = this.data.partNames.size();
        }
        if (name.equals("")) {
            this.showAlert("Error", "Enter a food name.", AlertType.ERROR, false, null, true);
            return;
        }
        if (size == 0) {
            this.showAlert("Error", "No items have been added to this food.", AlertType.ERROR, false, null, true);
            return;
        }
        int partId = 0;
        int partFlag = 0;
        String partName = null;
        for (byte i = 0; i < size; ++i) {
            partId = (Short)this.data.partIds.elementAt(i);
            partFlag = (Short)this.data.partTypes.elementAt(i);
            partName = (String)this.data.partNames.elementAt(i);
            // parts without a stored item are saved first so they get an id
            if (partId <= 0 && partFlag == 0) {
                partId = this.foodManager.saveItem(partName, 0, (byte)0, false, false, false);
                // The new id replaces the old one in partIds, so commitCombined below stores ids
                // for every part.
                this.data.partIds.setElementAt(new Short((short)partId), i);
            }
        }
        short editingId = 0;
        if (editingCombined) {
            editingId = this.data.editingFoodId;
        }
        // For a new food the id passed is 0, and for an edit it is editingFoodId, set when the
        // food was loaded.
        this.foodManager.commitCombined(name, selectedMealGroup, this.data.partIds, this.data.partTypes, this.data.partAmounts, editingId, false, false, false, editingCombined);
        String title = "Saved";
        String message = new StringBuffer().append("\"").append(name).append("\" saved and can be consumed from \"My Foods\".").toString();
        Displayable next;
        if (editingCombined) {
            title = "Edited";
            message = new StringBuffer().append("\"").append(name).append("\" edited and can be consumed from \"My Foods\".").toString();
            // Unwinds to My Foods (56), which navigateBack rebuilds so the edited name shows.
            next = this.navigateBack((byte) 56);
        }
        else {
            // Unwinds to the food list (3), where the create flow started.
            next = this.navigateBack((byte) 3);
        }
        this.showAlert(title, message, AlertType.INFO, false, next, true);
    }

    /**
     * Builds the "Personal" settings list (screen 25). Its rows map to handleOptionsMenu cases 0
     * to 5.
     */
    private void showMainMenu() {
        this.currentList = this.createList("Personal", new String[] { "Personal Information", "Body Data", "Kcal Projection", "Units Settings", "Advanced Mode", "Reset Application" }, new String[] { "house.png", "person.png", "binoc_s.png", "spanner_s.png", "spanner_s.png", "myitem.png" }, new Command[] { ActivityScreens.selectCommand, ActivityScreens.backCommand }, false, false);
        this.screenId = 25;
        this.display.setCurrent(this.currentList);
    }

    /**
     * Opens a settings row. The settings list is pushed first, so each screen returns to it.
     */
    private void handleOptionsMenu(final byte index) {
        this.pushScreen(this.currentList);
        switch (index) {
            case 0: {
                this.showPersonalInfo();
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
            // Reset only asks for confirmation here. resetData runs on OK.
            case 5: {
                this.confirmReset();
                break;
            }
        }
    }

    /**
     * Shows the name, date-of-birth and gender form (screen 26), with items 0, 1 and 2 in the
     * order savePersonalInfo reads them.
     */
    private void showPersonalInfo() {
        this.currentForm = new Form("Personal");
        // The call is made for its side effect of loading the profile into fieldSpecs; its return
        // value is ignored.
        this.foodManager.hasProfile();
        final String profileName = this.fieldSpecs.profileName;
        final int birthEpoch = this.fieldSpecs.birthDate;
        final byte genderFlag = this.fieldSpecs.gender;
        // The values needed are copied into locals before refresh runs.
        this.fieldSpecs.refresh();
        this.currentForm.append(new TextField("Name:", profileName, 50, TextField.ANY));
        final DateField dob = new DateField("Date of birth: ", DateField.DATE);
        // 0 means no date of birth is saved, so the field is left empty. The multiply uses a long,
        // because seconds since 1970 times 1000 exceeds the int range.
        if (birthEpoch != 0) {
            dob.setDate(new Date(birthEpoch * 1000L));
        }
        this.currentForm.append(dob);
        final ChoiceGroup genderChoice = new ChoiceGroup("Gender:", Choice.EXCLUSIVE, FieldSpecs.genderNames, null);
        // Gender 0 selects the first choice. Any other value selects the second.
        if (genderFlag == 0) {
            genderChoice.setSelectedIndex(0, true);
        }
        else {
            genderChoice.setSelectedIndex(1, true);
        }
        this.currentForm.append(genderChoice);
        this.currentForm.addCommand(ActivityScreens.saveCommand);
        this.currentForm.addCommand(ActivityScreens.backCommand);
        this.currentForm.setCommandListener(this);
        this.screenId = 26;
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Saves the personal form and returns to the settings list with a confirmation. An empty date
     * saves 0, which means no date of birth.
     */
    private void savePersonalInfo(final Form form) {
        int epochSeconds = 0;
        int gender = 0;
        // The three position constants give items 0 (name), 1 (date field) and 2 (gender choice)
        // of this form.
        final String name = ((TextField)form.get(FORM_FIELD_NAME)).getString();
        final Date date;
        if ((date = ((DateField)form.get(FORM_FIELD_AMOUNT)).getDate()) != null) {
            epochSeconds = (int)(date.getTime() / 1000L);
        }
        final int selectedIndex = ((ChoiceGroup)form.get(FORM_FIELD_SECOND)).getSelectedIndex();
        if (selectedIndex == 1) {
            gender = 1;
        }
        this.foodManager.saveProfile(name, epochSeconds, (byte)gender);
        // navigateBack runs before the alert is shown, so the alert closes onto the settings list.
        this.showAlert("Saved", "Information Saved", AlertType.INFO, false, this.navigateBack((byte)(-1)), true);
    }

    /**
     * Lists the body measurements for the saved gender with their current values. A true result
     * from hasProfile shows the gender prompt instead and returns null. Each row is the field
     * name, its value in the user's unit and, for weight, the target.
     */
    private Displayable showBodyData() {
        // The true result is taken to mean no gender is saved yet, so the prompt is shown before
        // any list is built.
        final boolean genderMissing = this.foodManager.hasProfile();
        final byte gender = this.fieldSpecs.gender;
        this.fieldSpecs.refresh();
        if (genderMissing) {
            this.showGenderPrompt();
            return null;
        }
        // Called with the final flag true, as showHealthSummary and showKcalProjection also do
        // before reading fieldSpecs.values.
        this.foodManager.saveBody(0.0f, 0.0f, (byte)0, true);
        byte rowCount = 0;
        // Counts shared fields (kind 2) plus those whose kind matches the gender, so rows and
        // fieldIndexes can be sized exactly.
        for (byte i = 0; i < FieldSpecs.fieldKinds.length; ++i) {
            if (FieldSpecs.fieldKinds[i] == (byte)2 || FieldSpecs.fieldKinds[i] == gender) {
                ++rowCount;
            }
        }
        final String[] rows = new String[rowCount];
        // fieldIndexes is rebuilt on every call. showMeasurementForm reads it through indexFor,
        // which must see the list shown now.
        this.fieldSpecs.fieldIndexes = new byte[rowCount];
        final StringBuffer sb;
        (sb = new StringBuffer()).delete(0, sb.length());
        boolean shown = false;
        byte row = 0;
        for (byte i = 0; i < FieldSpecs.fieldNames.length; ++i) {
            final byte kind;
            if ((kind = FieldSpecs.fieldKinds[i]) == (byte)2) {
                shown = true;
            }
            else if (kind == (byte)0 && gender == (byte)0) {
                shown = true;
            }
            else if (kind == (byte)1 && gender == (byte)1) {
                shown = true;
            }
            if (shown) {
                byte unit = this.foodManager.getUnit(i);
                // no unit chosen yet: use the field's default unit
                if (unit == (byte)(-1)) {
                    unit = this.fieldSpecs.defaultUnits[i];
                }
                // fieldIndexes maps each visible row back to its field index, so a selection can find
                // the field.
                this.fieldSpecs.fieldIndexes[row] = i;
                sb.append(FieldSpecs.fieldNames[i]);
                sb.append(": ");
                // values[0] holds the weight target, so field i reads values[i + 1].
                final float[] parts = this.unitConverter.split(this.fieldSpecs.values[i + 1], unit);
                // Units 11 and 12 are shown as two parts, ft/in and st/lb, so they are formatted
                // by formatMixedUnit instead of number plus symbol.
                if (unit == 12 || unit == 11) {
                    sb.append(this.formatMixedUnit(parts, unit));
                }
                else {
                    sb.append(this.formatNumber(parts[0], (byte)3));
                    sb.append(this.unitConverter.unitSymbols[unit]);
                }
                if (i == 0) {
                    final float[] targetParts = this.unitConverter.split(this.fieldSpecs.values[0], unit);
                    sb.append("  target: ");
                    if (unit == 12 || unit == 11) {
                        sb.append(this.formatMixedUnit(targetParts, unit));
                    }
                    else {
                        sb.append(this.formatNumber(targetParts[0], (byte)3));
                        sb.append(this.unitConverter.unitSymbols[unit]);
                    }
                }
                // Rows look like "Weight: 70kg  target: 65kg", or "Height: 5' 10"" for a mixed
                // unit.
                rows[row++] = sb.toString();
                sb.delete(0, sb.length());
                shown = false;
            }
        }
        // One icon serves every row. Screen 28 routes a pick to showMeasurementForm.
        this.currentList = this.createList("Body Data", rows, new String[] { "person.png" }, new Command[] { ActivityScreens.selectCommand, ActivityScreens.backCommand }, false, false);
        this.display.setCurrent(this.currentList);
        this.screenId = 28;
        return this.currentList;
    }

    /**
     * Builds the entry form for one body field (screen 29). A plain unit gives one TextField. A
     * mixed unit (11 or 12) gives a bold label plus two TextFields. Weight adds a target group of
     * the same shape, and most fields end with a unit choice. saveBodyData walks the items in this
     * order.
     */
    private void showMeasurementForm(final byte row) {
        this.pushScreen(this.currentList);
        String value = "";
        String value2 = "";
        String target = "";
        String target2 = "";
        // Turns the list row into the field index through the fieldIndexes built by showBodyData.
        final byte field = this.fieldSpecs.indexFor(row);
        byte unit;
        final byte savedUnit;
        if ((savedUnit = this.foodManager.getUnit(field)) == (byte)(-1)) {
            unit = this.fieldSpecs.defaultUnits[field];
        }
        else {
            unit = savedUnit;
        }
        // values[field + 1] holds the field, since values[0] is the weight target. split returns
        // the parts for the unit: one for plain units, two for feet and inches or stones and
        // pounds.
        final float[] parts = this.unitConverter.split(this.fieldSpecs.values[field + 1], unit);
        value = this.formatNumber(parts[0], (byte)3);
        if (unit == 11) {
            value2 = this.formatNumber(parts[1], (byte)3);
        }
        else if (unit == 12) {
            value2 = this.formatNumber(parts[1], (byte)3);
        }
        // Only weight (field 0) has a target, kept in values[0] and shown in the same unit.
        if (field == 0) {
            final float[] targetParts = this.unitConverter.split(this.fieldSpecs.values[0], unit);
            target = this.formatNumber(targetParts[0], (byte)3);
            if (unit == 11) {
                target2 = this.formatNumber(targetParts[1], (byte)3);
            }
            else if (unit == 12) {
                target2 = this.formatNumber(targetParts[1], (byte)3);
            }
        }
        this.currentForm = new Form(FieldSpecs.fieldNames[field]);
        this.currentForm.append("Enter a measurement value:\n");
        final StringBuffer sb;
        (sb = new StringBuffer()).append(FieldSpecs.fieldNames[field]);
        sb.append(" (");
        sb.append(this.unitConverter.unitSymbols[unit]);
        sb.append("):");
        // Mixed units get a bold label followed by "Ft:"/"In:" or "St:"/"Lb:" fields, so the form
        // holds three items where a plain unit needs one.
        if (unit == 11 || unit == 12) {
            String sub1 = "Ft:";
            String sub2 = "In:";
            if (unit == 12) {
                sub1 = "St:";
                sub2 = "Lb:";
            }
            final StringItem prompt;
            (prompt = new StringItem("", new StringBuffer().append(sb.toString()).append("\n").toString())).setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            this.currentForm.append(prompt);
            this.currentForm.append(new TextField(sub1, value, 10, TextField.DECIMAL));
            this.currentForm.append(new TextField(sub2, value2, 10, TextField.DECIMAL));
        }
        else {
            this.currentForm.append(new TextField(sb.toString(), value, 20, TextField.DECIMAL));
        }
        // Weight adds its target group, then the unit choice, so that saveBodyData finds the
        // choice after both groups.
        if (field == 0) {
            sb.delete(0, sb.length());
            sb.append("Weight Target");
            sb.append(" (");
            sb.append(this.unitConverter.unitSymbols[unit]);
            sb.append("):");
            if (unit == 11 || unit == 12) {
                String sub1 = "Ft:";
                String sub2 = "In:";
                if (unit == 12) {
                    sub1 = "St:";
                    sub2 = "Lb:";
                }
                final StringItem prompt;
                (prompt = new StringItem("", new StringBuffer().append(sb.toString()).append("\n").toString())).setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                this.currentForm.append(prompt);
                this.currentForm.append(new TextField(sub1, target, 10, TextField.DECIMAL));
                this.currentForm.append(new TextField(sub2, target2, 10, TextField.DECIMAL));
            }
            else {
                this.currentForm.append(new TextField(sb.toString(), target, 10, TextField.DECIMAL));
            }
            this.currentForm.append(this.createUnitChoice(FieldSpecs.fieldNames[field], this.fieldSpecs.weightUnits, unit));
        }
        else if (field == 1) {
            this.currentForm.append(this.createUnitChoice(FieldSpecs.fieldNames[field], this.fieldSpecs.heightUnits, unit));
        }
        else if (field != 6) {
            this.currentForm.append(this.createUnitChoice(FieldSpecs.fieldNames[field], this.fieldSpecs.otherUnits, unit));
        }
        this.currentForm.addCommand(ActivityScreens.saveCommand);
        this.currentForm.addCommand(ActivityScreens.backCommand);
        this.currentForm.setItemStateListener(this);
        this.currentForm.setCommandListener(this);
        // 29 makes itemStateChanged adjust the fields when the unit choice changes.
        this.screenId = 29;
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Builds an exclusive choice whose rows are the unit symbols of unitTable. The row whose code
     * equals unit is preselected, or row 0 when none matches.
     */
    private ChoiceGroup createUnitChoice(final String fieldName, final byte[] unitTable, final byte unit) {
        final String[] names = new String[unitTable.length];
        byte selected = 0;
        for (byte i = 0; i < unitTable.length; ++i) {
            names[i] = this.unitConverter.unitSymbols[unitTable[i]];
            if (unitTable[i] == unit) {
                selected = i;
            }
        }
        final ChoiceGroup choiceGroup;
        (choiceGroup = new ChoiceGroup(new StringBuffer().append(fieldName).append(" Units:").toString(), Choice.EXCLUSIVE, names, null)).setSelectedIndex(selected, true);
        return choiceGroup;
    }

    // Body Data form

    private void saveBodyData(Form form) {
        // Reads the body field form built by showMeasurementForm, converts the typed value and
        // target to stored values with the chosen unit, saves them, and goes back with a
        // confirmation.
        byte selectedField = this.fieldSpecs.selectedField;
        float valueFt = 0;
        float valueIn = 0;
        float targetFt = 0;
        float targetIn = 0;
        int formPtr = 0;
        String value = null;

        formPtr = 1;
        // A StringItem at item 1 means the value was split into two fields, so it is skipped and
        // both parts are read. Trace for weight in stones and pounds: value at 2 and 3, target
        // label at 4, target at 5 and 6, unit choice at 7.
        if ((form.get(formPtr) instanceof StringItem)) {
            formPtr++; // skip the label
            valueFt = (value = ((TextField) form.get(formPtr++)).getString()).equals("") ? 0
                            : Float.parseFloat(value);
            valueIn = (value = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(value);
        } else {
            valueFt = (value = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(value);
        }

        // Only selectedField 0 has a second value group. For every other type formPtr now points
        // straight at the unit ChoiceGroup.
        if (selectedField == 0) { // also has a second value field
            if ((form.get(formPtr) instanceof StringItem)) {
                formPtr++;
                targetFt = ((value = ((TextField) form.get(formPtr++)).getString())
                                .equals("") ? 0 : Float.parseFloat(value));
                targetIn = ((value = ((TextField) form.get(formPtr++)).getString())
                                .equals("") ? 0 : Float.parseFloat(value));
            } else {
                targetFt = ((value = ((TextField) form.get(formPtr++)).getString())
                                .equals("") ? 0 : Float.parseFloat(value));
            }
        }

        byte unit;
        // Field 6 has no unit choice on its form, so its unit is fixed at 10.
        if (selectedField == 6) {
            unit = 10;
        } else if (selectedField == 0) {
            unit = this.fieldSpecs.weightUnits[(byte) ((ChoiceGroup) form.get(formPtr)).getSelectedIndex()];
        } else if (selectedField == 1) {
            unit = this.fieldSpecs.heightUnits[(byte) ((ChoiceGroup) form.get(formPtr)).getSelectedIndex()];
        } else {
            unit = this.fieldSpecs.otherUnits[(byte) ((ChoiceGroup) form.get(formPtr)).getSelectedIndex()];
        }

        // valueFt/valueIn and targetFt/targetIn are converted with the same unit code taken from the form's
        // single ChoiceGroup.
        float realValue = unitConverter.convert(valueFt, valueIn, unit);
        float realTarget = unitConverter.convert(targetFt, targetIn, unit);
        // The last argument false saves, where showBodyData passes true before reading.
        foodManager.saveBody(realValue, realTarget, selectedField, false);
        // navigateBack runs before the alert is shown, so the alert closes onto the body data
        // list.
        showAlert("Body Data Saved", "Information Saved", AlertType.INFO,
        false, navigateBack((byte) -1), true);
    }

    /**
     * Asks for gender before body data can be shown (screen 27). Item 1 is the gender choice, and
     * Continue saves it.
     */
    private void showGenderPrompt() {
        currentForm = new Form("Gender not saved");
        currentForm.append("Please enter your gender before continuing:\n");
        currentForm.append(new ChoiceGroup("Gender:", Choice.EXCLUSIVE, FieldSpecs.genderNames,
        null));
        currentForm.addCommand(continueCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        screenId = 27;
        display.setCurrent(currentForm);
    }

    /**
     * Saves the chosen gender with an empty name and no date of birth. With prompt set it then
     * opens the body data list.
     */
    private void saveGender(Form form, boolean prompt) {
        byte genderCode = 0;
        // Index 1 is the second gender in FieldSpecs.genderNames, stored as 1. Any other pick is
        // stored as 0.
        if (((ChoiceGroup) form.get(1)).getSelectedIndex() == 1) {
            genderCode = 1;
        }
        // The profile is saved with an empty name and 0 as the date.
        foodManager.saveProfile("", 0,genderCode);
        if (prompt) {
            showBodyData();
        }
    }

    // Units Settings

    private void showUnitsMenu() {
        // Lists the body fields (screen 49) with an extra "Distance" row at the end, which
        // showUnitChooser recognises as the last row.
        try {
            // shortCat true leaves out field 6 for gender 1. settings true gives the rows a
            // spanner icon.
            showBodyFieldList("Units Settings", (byte) 49, true, true, false);
            this.currentList.append("Distance", Image.createImage("/images/spanner_s.png"));

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Form for choosing a display unit (screen 50): item 0 text, 1 spacer, 2 unit choice.
     * selectedField is set here and saveDisplayUnit reads it to pick the unit table.
     */
    private void showUnitChooser(String rowLabel, byte row, 
    byte rowCount)  {
        pushScreen(currentList);
        currentForm = new Form("Choose Unit");
        // show list of units for this category
        byte[] unitOptions;
        byte defaultSelection;
        // The last entry in the picker is the extra "Distance" row added by showUnitsMenu. It uses
        // the data unit choices and the distance type 10 instead of a fieldSpecs category.
        if (row == rowCount - 1) {
            unitOptions = data.distanceUnits;
            this.fieldSpecs.selectedField = 10; // distance
            defaultSelection = data.defaultDistanceUnit;
        } else {
            byte categoryId = this.fieldSpecs.indexFor(row);
            this.fieldSpecs.selectedField = categoryId;
            if (categoryId == 0) {
                unitOptions = this.fieldSpecs.weightUnits;
            } else if (categoryId == 1) {
                unitOptions = this.fieldSpecs.heightUnits;
            } else {
                unitOptions = this.fieldSpecs.otherUnits;
            }
            // defaultUnits is indexed by the real field index from indexFor, not by the row.
            defaultSelection = this.fieldSpecs.defaultUnits[categoryId];
        }
        // The saved unit for the field, or for distance (10), is preselected. Without one the
        // default is used.
        byte currentSelection = foodManager.getUnit(fieldSpecs.selectedField);
        if (currentSelection == -1) { // no unit saved yet
            currentSelection = defaultSelection;
        }
        
        currentForm.append(new StringBuffer().append(
        "Choose a default display unit for ").append(
        rowLabel).toString());
        currentForm.append(new Spacer(currentForm.getWidth(), 10));

        // selected stays 0 when the current unit is not in the table.
        byte selected = 0;
        String[] choices = new String[unitOptions.length];
        for (byte c = 0; c < unitOptions.length; c++) {
            choices[c] = unitConverter.unitSymbols[unitOptions[c]];
            if (unitOptions[c]==currentSelection) {
                selected = c;
            }
        }
        ChoiceGroup units = new ChoiceGroup("Units:", Choice.EXCLUSIVE,
        choices, null);
        units.setSelectedIndex(selected, true);
        currentForm.append(units);
        
        // The Save command on 50 calls saveDisplayUnit.
        screenId = 50;
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Layout from showUnitChooser: item 0 is the text, item 1 the spacer, item 2 the ChoiceGroup.
     * selectedField must still hold what showUnitChooser set, because it decides which unit table
     * the index is looked up in.
     */
    private void saveDisplayUnit(Form form) {
        // Read here because it was set by showUnitChooser and picks the table below.
        byte selectedField = this.fieldSpecs.selectedField;
        int formPtr = 1;

        formPtr++; // skip spacer
        int selected = ((ChoiceGroup) form.get(formPtr))
        .getSelectedIndex();
        byte unit;
        if (selectedField == 10) { // distance
            unit = data.distanceUnits[selected];
        } else if (selectedField == 0) {
            unit = this.fieldSpecs.weightUnits[selected];
        } else if (selectedField == 1) {
            unit = this.fieldSpecs.heightUnits[selected];
        } else {
            unit = this.fieldSpecs.otherUnits[selected];
        }
        // Only the display unit is saved. Stored values keep their metric form, and the
        // confirmation closes onto this form.
        foodManager.setDisplayUnit(selectedField, unit);
        showAlert("Saved", "Display Unit Saved", AlertType.INFO, false, null,
        true);
    }

    /**
     * Updates one value group on the measurement form after a unit change: it relabels a single
     * field, splits it into label plus two fields for a mixed unit, or merges it back. It returns
     * the new form size, from which itemStateChanged finds the next group.
     */
    private int refreshFieldPair(Form form, int labelPos, String labelBase,
    byte unitTable[], byte checkType, byte dataType) {
        // dataType is the number of single-field value groups between labelPos and the unit
        // choice: 2 for a weight value (value, then target), 1 for a target or height.
        int choicePos = labelPos + dataType;
        if ((form.get(labelPos) instanceof StringItem)) {
            // Each split group adds two items. Weight and target share one unit, so they are both
            // split or both single when the first call runs. For example, a split weight has its
            // choice at 1 + 2 + 4 = 7.
            choicePos += dataType * 2;
        }
        int selected = ((ChoiceGroup) form.get(choicePos)).getSelectedIndex();
        String fullLabel = formatLabel(labelBase,
        this.unitConverter.unitSymbols[unitTable[selected]]);

        // Splitting: item labelPos becomes the bold label and two empty fields are inserted after
        // it, so the values typed before are cleared.
        if ((unitTable[selected]==checkType)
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
            // labelPos is advanced as each item goes in, so the two fields land directly after the
            // label.
            form.set(labelPos++, prompt);
            form.insert(labelPos++, new TextField(sub1, "", 10, TextField.DECIMAL));
            form.insert(labelPos, new TextField(sub2, "", 10, TextField.DECIMAL));
        } else if ((unitTable[selected]!=checkType)
        && ((form.get((labelPos)) instanceof StringItem))) {
            // Merging: the label becomes a single empty field and the two part fields after it are
            // deleted.
            form.set(labelPos++, new TextField(fullLabel, "", 10, TextField.DECIMAL));
            form.delete(labelPos);
            form.delete(labelPos);
        } else if (unitTable[selected]!=checkType) {
            // still a single field: its label follows the unit
            ((TextField) form.get(labelPos)).setLabel(fullLabel);
        }
        // For example, splitting a weight value on a 4-item kg form gives a size of 6.
        return form.size();
    }

    /**
     * Same as refreshFieldPair for the profile forms, where the unit choice comes before its
     * value, so labelPos is the choice position and the value group starts right after it.
     */
    private int refreshField(Form form, int labelPos, String labelBase,
    byte unitTable[], byte checkType) {
        // The choice is read first, then labelPos moves to the value group it controls.
        int selected = ((ChoiceGroup) form.get(labelPos)).getSelectedIndex();
        String fullLabel = formatLabel(labelBase,
        this.unitConverter.unitSymbols[unitTable[selected]]);
        // Every case below works on the item after the choice.
        labelPos++;
        if (unitTable[selected]==checkType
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
        } else if ((unitTable[selected]!=checkType)
        && ((form.get(labelPos) instanceof StringItem))) {
            form.set(labelPos++, new TextField(fullLabel, "", 10, TextField.DECIMAL));
            form.delete(labelPos);
            form.delete(labelPos);
        } else if (unitTable[selected]!=checkType) {
            // still a single field: its label follows the unit
            ((TextField) form.get(labelPos)).setLabel(fullLabel);
        }
        return form.size();
    }

    /**
     * Formats a two-part value, for example [5, 10] with unit 11 gives "5' 10"" and [11, 4] with
     * unit 12 gives "11st 4lbs". Each part is rounded to three decimals.
     */
    private String formatMixedUnit(float[] input, byte unitType) {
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
        // Form for switching advanced mode (screen 111): item 0 text, item 1 an on/off choice that
        // saveAdvancedMode reads.
        currentForm = new Form("Advanced Mode");
        
        currentForm.append("Use Advanced Mode to view more nutrients.\n");
        ChoiceGroup mode = new ChoiceGroup("Advanced Mode:", Choice.EXCLUSIVE,
        new String[]{"on", "off"}, null);
        // Basic mode is advanced mode off, so a true result preselects "off".
        if (foodManager.isBasicMode()) {
            mode.setSelectedIndex(1, true);
        } else {
            mode.setSelectedIndex(0, true);
        }
        currentForm.append(mode);
        
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        
        // The Save command on 111 calls saveAdvancedMode.
        screenId = 111;
        display.setCurrent(currentForm);
    }

    /**
     * Choice index 0 is "on" and index 1 is "off". Index 1 sets basicMode to true and index 0 sets it
     * to false. showAdvancedModeSettings uses the same mapping when it preselects from
     * isBasicMode.
     */
    private void saveAdvancedMode(Form screen) {
        int selected = ((ChoiceGroup) screen.get(1)).getSelectedIndex();
        String text = "on";
        basicMode = false;
        if (selected==1) {
            basicMode = true;
            text = "off";
        } else {
            basicMode = false;
        }
        // The field and the stored setting are updated together, so the change applies now and
        // after the next start.
        foodManager.setBasicMode(basicMode);
        showAlert("Saved", new StringBuffer().append("Advanced mode is ").append(
        text).toString(), AlertType.INFO, false, null, true);
    }

    // Reset
    private void confirmReset() {
        // Asks before deleting all data. The settings list is pushed and screenId set to 103 for
        // the OK branch.
        pushScreen(currentList);
        showAlert("Reset?",
        "Are you sure you want to reset? All saved data will be deleted.",
        AlertType.WARNING, true, null, true);
        // Set after showAlert, so the OK branch sees 103 and calls resetData.
        screenId = 103;
    }

    /**
     * Clears all stored data and starts over at the welcome screen, as on a first launch.
     */
    private void resetData() {
        // Everything FoodManager stores is cleared.
        foodManager.clearAll();
        // The mode is read back from FoodManager after clearing instead of being set here.
        basicMode = foodManager.isBasicMode();
        // go back to the top level
        backStack = new Stack();
        // Fresh stacks drop every screen built before the reset, so Back cannot return to them.
        screenIdStack = new Stack();
        System.gc();
        // The welcome form sets screenId to 53, so OK leads to the profile form again.
        display.setCurrent(buildWelcomeScreen());
    }

    /**
     * Clears saved body data first. Date of birth and gender are kept from fieldSpecs before
     * reset() so the new profile form can be prefilled with them.
     */
    private void showKcalProjection() {
        // Called for its side effect of loading the profile into fieldSpecs, like the other
        // callers that ignore its result.
        foodManager.hasProfile();
        foodManager.saveBody(0, 0, (byte) 0, true);
        int prevDob = fieldSpecs.birthDate;
        byte gender = fieldSpecs.gender;
        fieldSpecs.reset();
        currentForm = (Form) createProfileForm("Kcal Projection", prevDob, gender);
        String levels[] = {"Sedentary", "Lightly active", "Mod. active",
        "Very active", "Extremely active"};
        ChoiceGroup intensity = new ChoiceGroup("Activity Level:", Choice.EXCLUSIVE,
        levels, null);
        // Inserting the activity level at item 1 shifts every item after it by one.
        // itemStateChanged uses 7 for the weight choice on 110, and saveProfile skips one more
        // item.
        currentForm.insert(1, intensity);
        currentForm.setItemStateListener(this);
        currentForm.setCommandListener(this);
        currentForm.addCommand(backCommand);
        // OK on 110 calls saveProfile with the activity flag, which shows the projection instead
        // of saving.
        currentForm.addCommand(okCommand);
        screenId = 110;
        display.setCurrent(currentForm);
    }

    /**
     * Builds the profile form: 0 text, 1 spacer, 2 date of birth, 3 spacer, 4 gender, 5 spacer, 6
     * weight unit choice, 7 weight field, 8 spacer, 9 height unit choice, 10 height field.
     * saveProfile and itemStateChanged rely on this order.
     */
    private Displayable createProfileForm(String heading, int prevDob, byte gender) {
        Form result = new Form(heading);

        result.append("Please enter all values.");
        result.append(new Spacer(result.getWidth(), 10));
        
        DateField dob = new DateField("Date of birth: ", DateField.DATE);
        // A saved date of birth, in seconds, prefills the field. Otherwise today's date is shown.
        if (prevDob != 0) {
            dob.setDate(new Date(prevDob * 1000l));
        } else {
            dob.setDate(new Date());
        }
        result.append(dob);
        result.append(new Spacer(result.getWidth(), 10));
        
        ChoiceGroup genderChoice = new ChoiceGroup("Gender:", Choice.EXCLUSIVE,
        FieldSpecs.genderNames, null);
        if (gender == 0) {
            genderChoice.setSelectedIndex(0, true);
        } else {
            genderChoice.setSelectedIndex(1, true);
        }
        result.append(genderChoice);
        result.append(new Spacer(result.getWidth(), 10));
        String label = formatLabel("Weight",
        this.unitConverter.unitSymbols[fieldSpecs.defaultUnits[0]]);
        // The choices start on the default units, matching the labels of the single fields that
        // follow.
        result.append(createUnitChoice(FieldSpecs.fieldNames[0],
        fieldSpecs.weightUnits, fieldSpecs.defaultUnits[0]));
        result.append(new TextField(label, "", 10,
        TextField.DECIMAL));
        result.append(new Spacer(result.getWidth(), 10));
        
        String label2 = formatLabel("Height",
        this.unitConverter.unitSymbols[fieldSpecs.defaultUnits[1]]);
        result.append(createUnitChoice(FieldSpecs.fieldNames[1],
        fieldSpecs.heightUnits, fieldSpecs.defaultUnits[1]));
        result.append(new TextField(label2,
        "", 10, TextField.DECIMAL));

        // Returned as a Displayable, and callers cast it back to Form.
        return result;
    }

    /**
     * Reads and validates the profile form. With activity set (kcal form) it shows a kcal
     * projection. Otherwise it saves the profile and starts the first-launch loader. A date of
     * birth is required, and weight and height must be non-zero in whichever unit they were typed.
     */
    private void saveProfile(Form form, boolean activity) {
        int date = 0;
        int gender = 0;
        float weightFt = 0;
        float weightIn = 0;
        float heightFt = 0;
        float heightIn = 0;
        // formPtr walks the items of createProfileForm in order, starting after the text at item
        // 0.
        int formPtr = 1;
        String value = null;

        formPtr++; // skip spacer
        if (activity) {
            formPtr++; // skip the activity level choice
        }

        Date dob;
        // Trace for the first-launch form: date at 2, gender at 4, weight choice at 6. On the kcal
        // form each is one later.
        if ((dob = ((DateField) form.get(formPtr++)).getDate()) != null) {
            date = (int) (dob.getTime() / 1000);
        }

        formPtr++; // skip spacer
        gender = ((ChoiceGroup) form.get(formPtr++)).getSelectedIndex() == 1 ? 1
        : 0;
        formPtr++; // skip spacer
        byte weightUnits = this.fieldSpecs.weightUnits[(byte) ((ChoiceGroup) form
        .get(formPtr++)).getSelectedIndex()];

        // A StringItem after the unit choice means the value is split into two parts, so both are
        // read.
        if ((form.get(formPtr) instanceof StringItem)) {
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
        byte heightUnits = this.fieldSpecs.heightUnits[(byte) ((ChoiceGroup) form
        .get(formPtr++)).getSelectedIndex()];
        // Height is the last group, so formPtr is not advanced after its final read.
        if ((form.get(formPtr) instanceof StringItem)) {
            formPtr++;
            heightFt = ((value = ((TextField) form.get(formPtr++)).getString())
                            .equals("") ? 0 : Float.parseFloat(value));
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
            // For mixed units either part may be zero, but not both. For example, 5 ft 0 in
            // passes.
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
            // Converted values are in the stored form. Height is converted once more, with unit
            // code 0, before the projection.
            if (activity) {
                // The activity level choice sits at item 1 on the kcal form.
                byte activityLevel = (byte) ((ChoiceGroup) form.get(1))
                .getSelectedIndex();
                showKcalResult(date, (byte) gender, realWeight,
                UnitConverter.convert(realHeight, (byte) 0, true),
                activityLevel);
            } else {
                // startWorker saves the profile, weight and height and then runs the loader behind
                // a wait screen.
                this.startWorker(date, (byte) gender, realWeight, realHeight);
            }

        } else {
            // An empty date of birth gives the same message as an empty measurement.
            showAlert("Error", "Please enter all values", AlertType.ERROR,
            false, null, true);
        }
    }

    // projections

    private void showKcalResult(int date, byte gender, float weightKg,
    float heightCm, byte activityLevel) {
        // One multiplier per activity level, in the order of the choice on the kcal form, from
        // sedentary to extremely active.
        double[] levels = {1.2, 1.375, 1.55, 1.725, 1.9};
        // The estimate uses the age worked out from the date of birth in seconds.
        double bmr = FieldSpecs.estimateBmr(gender, weightKg, heightCm,
        FieldSpecs.ageYears(date));
        // For example, an estimate of 1500 at level 2 gives 1500 × 1.55 = 2325.
        bmr *= levels[activityLevel];
        String bmrStr = formatNumber(bmr, (byte) 3);
        showAlert("Kcal Projection", new StringBuffer().append(
        "Your estimated kcal expenditure is ").append(bmrStr).append(
        "kcal").toString(), AlertType.INFO, false, null, true);
    }

    /**
     * Analysis list (screen 9). Its rows map to handleAnalysisChoice.
     */
    private void showAnalysisMenu() {
        currentList = createList("Analysis", new String[]{"Food Diary",
        "Nutrient Intake", "Activity Diary",
        "Activity Totals", "Body Data"}, new String[]{"12.png", "14.png",
        "ball_s.png", "ball_s.png", "person.png"}, new Command[]{selectCommand, backCommand},
        false, false);
        screenId = 9;
        display.setCurrent(currentList);
    }

    /**
     * Opens an analysis row. The list is pushed so each view returns to it. Row 1 is nutrients and
     * row 2 the activity diary, so the case order does not follow the rows.
     */
    private void handleAnalysisChoice(byte index) {
        pushScreen(currentList);
        switch (index){
            case 0:
                showDiaryList((byte) 0);
                break;
            case 2:
                showDiaryList((byte) 1);
                break;
            case 3:
                showActivityTotals("Activities", (byte) 24);
                break;
            case 1:
                showNutrientList("Nutrients", (byte) 11);
                break;
            case 4:
                showBodyFieldList("Body Data", (byte) 30, false,
                false, true);
                break;
        }
    }

    /**
     * Lists the days that have diary entries, for foods (0) or activities (1), as rows like
     * "DD/MM/YYYY (4 items)". With no days a message form is shown. The result is returned so
     * navigateBack can show it.
     */
    private Displayable showDiaryList(byte diaryType) {
        // hasItems fills entryDates and entryCounts, which are read below.
        boolean hasDays = foodManager.hasItems(diaryType, 0);
        String[] items = null;
        String label = "";
        int nextScreen = 0;
        if (diaryType == 0) {
            label = "Food Diary";
            nextScreen = 10;
        } else if (diaryType == 1) {
            label = "Activity Diary";
            nextScreen = 22;
        }
        int size = 0;
        if (hasDays && (data.entryDates != null)) {
            size = data.entryDates.length;
        }
        // The empty case sets no screenId, so Back is the only action there.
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

        // entryDates and entryCounts are parallel: one row per day.
        items = new String[size];
        StringBuffer description = new StringBuffer();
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
        // 10 and 22 route a day pick to showDiaryEntries with the diary type.
        screenId = (byte) nextScreen;
        return currentList;
    }

    /**
     * Lists the entries of one diary day. Food rows read "08:15 Apple: 2 (150g)". Activity rows
     * show kcal, minutes and distance in the user's unit. Delete and Edit act on the row through
     * screens 12 and 23.
     */
    private Displayable showDiaryEntries(byte dayRow, boolean fromList,
    byte diaryType) {
        if (fromList) {
            pushScreen(currentList);
        }
        String label = "";
        int nextScreen = 0;
        if (diaryType == 0) {
            label = "Food Diary";
            nextScreen = 12;
        } else if (diaryType == 1) {
            label = "Activity Diary";
            nextScreen = 23;
        }
        // Loads the day's entries into data's entry arrays, which every later edit and delete
        // indexes by row.
        boolean noEntries = foodManager.hasEntries(dayRow, diaryType, null);
        StringBuffer description = new StringBuffer();
        int size = 0;
        // Note the check is !noEntries here, the opposite sense of the hasItems check in
        // showDiaryList.
        if (!noEntries && (data.entryTimes != null)) {
            size = data.entryTimes.length;
        }
        String[] result = null;
        Command[] commands = null;
        if (size > 0) {
            result = new String[size];
            // The entry arrays are parallel: entry c has one time, item, type, amount, quantity
            // and, for activities, distance.
            for (short c = 0; c < data.entryTimes.length; c++) {
                description.append(formatTime(data.entryTimes[c], true));
                description.append(" ");
                description.append(data
                                .describeItem(data.entryItemIds[c], data.entryTypes[c],
                                                false, diaryType, false));
                description.append(": ");
                // Food rows show how many, then quantity in ml or g.
                if (diaryType == 0) {
                    description.append(formatNumber(data.entryAmounts[c],
                                    (byte) 3));
                    description.append(" (");
                    description.append(formatNumber(data.entryQuantities[c],
                                    (byte) 3));
                    if (DiaryData.isLiquid(data.entryTypes[c])) {
                        description.append("ml");
                    } else {
                        description.append("g");
                    }
                    description.append(")");
                } else if (diaryType == 1) {
                    // Activity rows show calories burned, minutes and distance.
                    description.append(formatNumber(data.entryAmounts[c],
                                    (byte) 3));
                    description.append("kcal ");
                    description.append(formatNumber(data.entryQuantities[c],
                                    (byte) 3));
                    description.append("mins ");
                    byte unit = foodManager.getUnit(10); // distance display unit
                    if (unit == -1) {
                        unit = data.defaultDistanceUnit;
                    }
                    // Distances are stored in metric form and converted for display, the same way
                    // the activity form fills its distance field.
                    description.append(formatNumber(UnitConverter.convert(data.entryDistances[c], unit, true),
                                    (byte) 3));
                    description.append(unitConverter.unitSymbols[unit]).append(" ");
                }
                result[c] = description.toString();
                description.delete(0, description.length());
            }
            // The list's commands; Select opens the entry's detail view.
            commands = new Command[]{deleteCommand, editCommand, selectCommand,
            backCommand};
            screenId = (byte) nextScreen;
        } else {
            result = new String[]{"No items in diary"};
            commands = new Command[]{backCommand};
            // -1 makes selections on the placeholder do nothing.
            screenId = (byte) -1;
        }

        currentList = createList(label, result, null, commands, false, false);
        
        display.setCurrent(currentList);
        return currentList;
    }

    /**
     * Shows one food diary entry with its amount, time and, when they can be worked out, the
     * nutrients for the amount eaten. Combined foods also list their parts.
     */
    private void showFood(byte entry)
    {
        pushScreen(currentList);
        
        currentForm = new Form("Food Consumed");
        
        // The false argument to describeItem matches the other diary lookups.
        String name = data.describeItem(data.entryItemIds[entry], data.entryTypes[entry], false, (byte)0, false);
        StringItem nameItem;
        
        nameItem = new StringItem("", name + "\n");
        nameItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        
        currentForm.append(nameItem);
        
        currentForm.append(new Spacer(currentForm.getWidth(), 4));
        
        currentForm.append(new StringItem("How Many: ", formatNumber(data.entryAmounts[entry], (byte)3) + "\n"));
        
        String unit = "g";
        
        if(DiaryData.isLiquid(data.entryTypes[entry]) )
            unit = "ml";

        currentForm.append(new StringItem("Quantity: ", formatNumber(data.entryQuantities[entry], (byte)3) + unit + "\n"));
        
        currentForm.append(new StringItem("Time: ", formatTime(data.entryTimes[entry], true) + "\n"));
        
        
        float [] vals = null;
        // simple is set false on both paths that fill vals, so appendNutrients always gets values
        // already scaled to the entry.
        boolean simple = true;
        
        // Composite entries (negative id, category -2) must be loaded through commitCombined first,
        // because sumNutrients scales the item that load leaves current. Positive ids are
        // scaled from loadNutrients instead.
        if(data.entryItemIds[entry] < 0 && data.entryTypes[entry] == -2)
        {
            foodManager.commitCombined("", (byte)0, null, null, null, data.entryItemIds[entry], true, false, false, false);
            appendFoodParts(currentForm);
            vals = sumNutrients(data.entryAmounts[entry]);
            simple = false;
        }
        else if(data.entryItemIds[entry] > 0)
        {
            vals = scaleNutrients(data.loadNutrients(data.entryItemIds[entry]), data.entryAmounts[entry], data.entryQuantities[entry]);
            simple = false;
        }
        
        // User-created single foods have no nutrient values, so no nutrient section is added for
        // them.
        if(vals != null)
        {
            // The header amount is how many × quantity, for example 2 × 150 = 300 g.
            appendNutrients(currentForm, vals, data.entryAmounts[entry] * data.entryQuantities[entry], unit, simple);
        }

        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }
    
    /**
     * Shows one activity diary entry: calories, duration, distance in the user's unit, and time.
     */
    private void showActivity(byte entry)
    {
        pushScreen(currentList);
        
        currentForm = new Form("Activity");
        
        String name = data.describeItem(data.entryItemIds[entry], data.entryTypes[entry], false, (byte)1, false);
        StringItem nameItem;
        
        nameItem = new StringItem("", name + "\n");
        nameItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        
        currentForm.append(nameItem);
        
        currentForm.append(new Spacer(currentForm.getWidth(), 4 ));
        
        // 10 is the distance field code used with getUnit elsewhere in this file. Without a saved
        // unit the data default is used.
        byte unitId = foodManager.getUnit(10);
        
        if(unitId == -1)
            unitId = data.defaultDistanceUnit;
        
        // The stored metric distance is converted to the display unit.
        float distance = UnitConverter.convert(data.entryDistances[entry], unitId, true);
        
        currentForm.append(new StringItem("Cals Burned; ", formatNumber(data.entryAmounts[entry], (byte)3) + "kcal\n"));
        
        currentForm.append(new StringItem("Duration: ", formatNumber(data.entryQuantities[entry], (byte)3) + "min\n"));
        
        currentForm.append(new StringItem("Distance: ", formatNumber(distance, (byte)3) + unitConverter.unitSymbols[unitId] + "\n"));
        
        currentForm.append(new StringItem("Time: ", formatTime(data.entryTimes[entry], true) + "\n"));
        
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }
    
    /**
     * Deletes the selected food diary entry after confirmation, takes its nutrients off the day's
     * totals, reloads the day and returns to the day list with the row removed.
     */
    private void deleteFood(byte entry)
    {
        // The entry's stored values identify which record to remove.
        boolean success = foodManager.removeFoodEntry(data.entryAmounts[entry], data.entryQuantities[entry],
                data.entryTimes[entry], data.entryItemIds[entry], data.entryTypes[entry]);
        
        if(success)
        {
            // Built-in foods have their nutrients scaled and subtracted. Combined foods sum their
            // parts. User-created single foods have no totals to subtract.
            if(data.entryItemIds[entry] > 0)
            {
                float [] nutrients = 
                    scaleNutrients(data.loadNutrients(data.entryItemIds[entry]),
                            data.entryAmounts[entry], data.entryQuantities[entry]);

                // The second argument is the list size minus one.
                foodManager.subtractNutrients(nutrients, currentList.size() - 1);
            }
            else if(data.entryItemIds[entry] < 0 && data.entryTypes[entry] == -2)
            {
                // The item is loaded first so sumNutrients works on this composite entry.
                foodManager.commitCombined("", (byte)0, null, null, null, data.entryItemIds[entry], true, false, false, false);
                foodManager.subtractNutrients(sumNutrients(data.entryAmounts[entry]), currentList.size() - 1);
            }
            
            // Reloads the day's entries so the entry arrays match the list after the row is
            // deleted.
            foodManager.hasEntries(data.diaryIndex, (byte)0, null);
        }
        
        // The row is removed only when the stored entry was removed, so list rows and entry arrays
        // stay aligned.
        if(success)
            currentList.delete(entry);
        
        // Pops the list pushed by confirmDelete. That list is the one shown again, and screenId
        // goes back to the food diary day id.
        navigateBack((byte)-1);
        display.setCurrent(currentList);
        // Set again because the pop restored the id the list had when confirmDelete pushed it.
        screenId = 12;
    }
    
    /**
     * Deletes the selected activity diary entry like deleteFood. Only non-negative ids subtract
     * calories, duration and distance from the totals.
     */
    private void deleteActivity(byte entry)
    {
        boolean success = foodManager.removeActivityEntry(data.entryAmounts[entry], 
                data.entryQuantities[entry],data.entryDistances[entry],
                data.entryTimes[entry],
                
                data.entryItemIds[entry],
                data.entryTypes[entry]);
        
        if(success)
        {
            // User-created activities are stored with 0 kcal, so only built-in ones change the
            // totals.
            if(data.entryItemIds[entry] >= 0)
                foodManager.subtractActivity(data.entryAmounts[entry], 
                        data.entryQuantities[entry], data.entryDistances[entry],
                        currentList.size() - 1);
            
            foodManager.hasEntries(data.diaryIndex, (byte)1, null);
        }
        
        if(success)
            currentList.delete(entry);
        
        // Returns to the activity day list, as deleteFood does for foods.
        navigateBack((byte)-1);
        display.setCurrent(currentList);
        screenId = 23;
    }

    /**
     * Shows a summary of weight, BMI, today's and average nutrients and activities, and a kcal
     * balance of energy eaten minus calories burned today.
     */
    private void showHealthSummary()
    {
        currentForm = new Form("Health Summary");
        
        // Loads the saved body values into fieldSpecs.values before they are read.
        foodManager.saveBody(0.0f, 0.0f, (byte)0, true);
        
        byte unitId = foodManager.getUnit(0);
        
        if(unitId == -1)
            unitId = fieldSpecs.defaultUnits[0];
        
        // values[1] is weight and values[2] is height, as in showMeasurementForm, where values[0]
        // is the weight target.
        float rawWeight = fieldSpecs.values[1];
        // The stored weight is converted to the display unit for the text only. BMI uses the
        // stored value.
        float weight = UnitConverter.convert(rawWeight, unitId, true);
        float bmi = 0.0f;
        float height = fieldSpecs.values[2];
        String weightText = "no value";
        String bmiText = "no value";
        
        StringBuffer buf = new StringBuffer();
        
        // A zero weight keeps "no value". Only stones and pounds (12) are split into two parts
        // here.
        if(weight != 0.0f)
        {
            if(unitId == 12)
                buf.append(formatMixedUnit(unitConverter.split(weight, unitId), unitId));
            else
            {
                buf.append(formatNumber(weight, (byte)3));
                buf.append(unitConverter.unitSymbols[unitId]);
            }
            
            buf.append("\n");
            weightText = buf.toString();
            buf.delete(0, buf.length());
        }

        StringItem dataTitle;
        
        dataTitle = new StringItem("", "Body Data\n");
        dataTitle.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
        currentForm.append(dataTitle);
        
        currentForm.append(new StringItem("Current Weight: ", weightText));
        
        // BMI needs both values non-zero, since height is squared in the divisor.
        if(height != 0.0f && rawWeight != 0.0f)
        {
            // BMI is stored weight divided by stored height squared, for example 80 and 2 give 20.
            bmi = rawWeight / (height * height);
            buf.append(formatNumber(bmi, (byte)3));
            buf.append("\n");
            bmiText = buf.toString();
            buf.delete(0, buf.length());
        }
        
        currentForm.append(new StringItem("Current BMI: ", bmiText));
        
        currentForm.append(new Spacer(currentForm.getWidth(), 10));
        
        // Today's day value, compared with the result days below to find today's figure.
        int today = foodManager.getToday();
        
        // Returns today's value of nutrient 6, the energy eaten, to start the balance.
        float balance = addNutrientRows(currentForm, today);
        
        currentForm.append(new Spacer(currentForm.getWidth(), 10));
        
        // Activity total 0, calories burned today, is subtracted.
        balance -= addActivityRows(currentForm, today);
        
        String balanceText = formatNumber(balance, (byte)3) + "kcal\n";
        
        // A positive balance gets a leading "+". Negative balances already show their sign.
        if(balance > 0)
            balanceText = "+" + balanceText;
        
        // Inserted at 3, after the title, weight and BMI items, so it appears with the body data
        // rather than at the end.
        currentForm.insert(3, new StringItem("Kcal Balance: ", balanceText));
        
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }
    
    /**
     * Appends today's value and the average for nutrients 6, 5, 4 and 3, and returns today's value
     * of nutrient 6. A nutrient with no value for today shows 0.
     */
    private float addNutrientRows(Form form, int today)
    {
        float energy = 0.0f;
        
        StringItem title = new StringItem("", "Nutrients\n");
        title.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
        form.append(title);
        
        float [] vals = new float[4];
        // avgs is indexed by loop position, in the same order as indexes, not by nutrient index.
        float [] avgs = foodManager.getAverages(null, null, true, (byte)2);
        
        byte [] indexes = new byte[]{6, 5, 4, 3};
        
        StringItem subTitle;
        
        for(byte c=0;c<indexes.length;c++)
        {
            subTitle = new StringItem("", data.nutrientNames[indexes[c]] + ":\n");
            subTitle.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.append(subTitle);
            
            // Each loadValues call replaces data.resultDays and resultValues with one nutrient's
            // daily series, searched for today's day.
            if(foodManager.loadValues(indexes[c],
                            (byte)2, false))
            {
                // Stops at the first day that matches today.
                for(byte i=0;i<data.resultDays.length;i++)
                {
                    if(data.resultDays[i] == today)
                    {
                        vals[c] = data.resultValues[i];
                        break;
                    }
                }
            }
            
            // Nutrient 6 is the energy total, so its value starts the kcal balance.
            if(indexes[c] == 6)
                energy = vals[c];
            
            form.append(new StringItem("", formatLine("Today", vals[c], data.nutrientUnits[indexes[c]])));
            // A null averages array shows 0 for every average.
            form.append(new StringItem("", formatLine("Avg", avgs == null ? 0 : avgs[c], data.nutrientUnits[indexes[c]])));
        }
        
        return energy;
    }
    
    /**
     * Appends today's value and the average for activity totals 0 and 1, and returns today's total
     * 0, the calories burned.
     */
    private float addActivityRows(Form form, int today)
    {
        float burned = 0.0f;
        
        float [] avgs = foodManager.getAverages(null, null, true, (byte)3);
        
        StringItem title = new StringItem("", "Activities\n");
        title.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
        form.append(title);
        
        float [] vals = new float[2];
        
        StringItem subTitle;
        
        // Only the first two totals are shown here, while a third total, distance, exists
        // elsewhere.
        for(byte c=0;c<2;c++)
        {
            subTitle = new StringItem("", DiaryData.activityTotalNames[c] + ":\n");
            subTitle.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.append(subTitle);
            
            if(foodManager.loadValues(c,
                            (byte)3, false))
            {
                for(byte i=0;i<data.resultDays.length;i++)
                {
                    if(data.resultDays[i] == today)
                    {
                        vals[c] = data.resultValues[i];
                        break;
                    }
                }
            }
            
            // Total 0 is calories burned, subtracted from the balance.
            if(c == 0)
                burned = vals[0];
            
            form.append(new StringItem("", formatLine("Today", vals[c], DiaryData.activityTotalUnits[c])));
            form.append(new StringItem("", formatLine("Avg", avgs == null ? 0 : avgs[c], DiaryData.activityTotalUnits[c])));
        }
        
        return burned;
    }

    /**
     * Builds one summary line, for example ("Today", 12.5, "g") gives "Today: 12.5g" and a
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
    
    /**
     * Chart list (screen 45). Its rows map to showChart.
     */
    private void showCharts()
    {
        String [] names = {"Nutrient Intake", "Activity Totals", "Body Data"};
        String [] images = 
        {
            "14.png",
            "ball_s.png",
            "person.png"
        };

        currentList = createList("Charts", names, images, new Command[]{selectCommand, backCommand}, false, false);
        
        screenId = 45;
        display.setCurrent(currentList);
    }
    
    /**
     * Opens a chart row. The chart list is pushed, and each list opened here uses a chart screen
     * id so a pick draws a chart.
     */
    private void showChart(byte index)
    {
        pushScreen(currentList);
        
        switch(index)
        {
            case 0:
                showNutrientList("Nutrient Chart", (byte)46);
            break;
            case 1:
                showActivityTotals("Activity Totals Chart", (byte)47);
            break;
            case 2:
                showBodyFieldList("Body Data Chart", (byte)48, false, false, true);
            break;
        }
    }
    
    /**
     * Shapes a value series into seven slots for ChartForm, newest last, and formats the highest
     * value and the target in the chart's unit. With fewer than seven values the earlier slots are
     * padded with 0 and "-". With no data the arrays stay null.
     */
    private void showChartForm(String title, float [] values,
            int [] ids, String unitLabel, byte unitType, float target, boolean hasData, boolean convert)
    {
        float [] adjusted = null;
        String [] dates = null;
        
        String targetVal = "";
        String highestVal = "";
        float highest = 0;
        
        // Without data nothing is arranged, and highest stays 0.
        if(hasData)
        {
            short len = (short)values.length;
            float [] rev = new float[len];
            int [] revIds = new int[len];
            short revIndex = (short)(len - 1);
            
            // Reverse the values so that the newest comes last
            for(int r=0;r<len;r++,revIndex--)
            {
                rev[revIndex] = values[r];
                revIds[revIndex] = ids[r];
            }
            
            // Exactly seven values are used as they are.
            if(len == 7)
            {
                adjusted = rev;
                dates = new String[7];
                
                for(int c=0;c<7;c++)
                    dates[c] = formatDate(revIds[c], false, false);
            }
            else
            {
                // Slots are filled from 6 downwards. For example, three values fill slots 6, 5 and
                // 4, and slots 3 to 0 get padding.
                byte slot = 6;
                
                adjusted = new float[7];
                dates = new String[7];
                
                // No more than seven values are drawn; with more, only the newest seven, rev[len-7..len-1], are used.
                int count = len;
                
                if(count > 7)
                  count = 7;
                
                // Reads from the newest end of the reversed series, pairing each value with its
                // day label.
                for(int c = len - 1; c >= len - count; c--, slot--)
                {
                    adjusted[slot] = rev[c];
                    dates[slot] = formatDate(revIds[c], false, false);

                }
                
                // Any slots left are padded so the chart always has seven bars.
                for(;slot >= 0;slot--)
                {
                    adjusted[slot] = 0.0f;
                    dates[slot] = "-";
                }
            }
            
            // highest starts at 0, so a series of negatives reports 0.
            for(int c=0;c<adjusted.length;c++)
            {
                if(adjusted[c] > highest)
                    highest = adjusted[c];
            }
        }
        
        // Without hasData, adjusted and dates stay null, highest stays 0 and both labels
        // stay empty. ChartForm receives them that way.
        if(hasData)
        {
            // Unit ids 12 and 11 are shown as mixed units through split and formatMixedUnit. Other
            // units are converted only when convert is set.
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
                if(convert)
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
        
        
        // The chart gets this object so it can call back into it.
        ChartForm chart = new ChartForm(this);
        
        // The title includes the unit label, for example "Fat (g)".
        chart.setData(title + " (" + unitLabel + ")", adjusted, dates, target, hasData, unitLabel, highest, highestVal, targetVal, this);
        
        display.setCurrent(chart);
    }
    
    /**
     * Lists nutrients for analysis (11) or charting (46). In basic mode only the main nutrients
     * are listed. Otherwise every nutrient is listed after a "Search..." row.
     */
    private void showNutrientList(String title, byte nextScreen)
    {
        Command [] commands = new Command[]{selectCommand, backCommand};
        String [] items;

        // In basic mode only the main nutrients are listed. Otherwise all nutrients are listed
        // after a "Search..." entry at index 0.
        if(this.basicMode)
            items = data.getMainNutrientNames();
        else
            items = data.nutrientNames;
        
        // One icon serves every row.
        currentList = createList(title, items, new String[]{"14.png"}, commands, false, false);
        
        if(!this.basicMode)
        {
            try
            {
                currentList = insertListItem(currentList, 0, "Search...", Image.createImage("/images/binoc_s.png"), false);
            }
            catch(IOException ie)
            {
            }
        }
        
        display.setCurrent(currentList);
        screenId = nextScreen;
    }
    
    /**
     * Maps a nutrient list row to a nutrient index and opens its detail or chart. Basic mode maps
     * through keyNutrients, and the full list subtracts the search row.
     */
    private void handleNutrientChoice(byte index, boolean chart)
    {
        if(this.basicMode)
        {
            // In basic mode the list position is mapped through keyNutrients to the real
            // nutrient index.
            showDetail(DiaryData.keyNutrients[index], data.nutrientNames,
                    data.nutrientUnits, (byte)2, false, chart);
            return;
        }
        
        // Row 0 is "Search..." only in the full list, and opens a nutrient search whose results
        // lead to handleFoundNutrient.
        if(index == 0)
        {
            showSearchForm((byte)2, false, chart, false, false, false, false);
        }
        else
            showDetail((byte)(index - 1), data.nutrientNames,
                    data.nutrientUnits, (byte)2, false, chart);
    }
    
    private void handleFoundNutrient(byte index, boolean chart)
    {
        // Position 0 opens nothing; the other positions map to searchResults shifted by one.
        if(index > 0)
            showDetail(data.searchResults[index - 1], data.nutrientNames,
                    data.nutrientUnits, (byte)2, false, chart);
    }

    /**
     * Activity totals list for analysis (24) or charting (47). The rows are the totals in their
     * stored order.
     */
    private void showActivityTotals(String title, byte nextScreen)
    {
        String images[] = new String[]{"ball_s.png"};
        Command [] commands = new Command[]{selectCommand, backCommand};
        
        currentList = createList(title, DiaryData.activityTotalNames,
                images, commands, false, false);
        
        display.setCurrent(currentList);
        screenId = nextScreen;
    }
    
    /**
     * Lists the body fields for the saved gender, optionally without field 6 (shortCat, for gender
     * 1) and with a BMI row at the end. fieldIndexes maps each row to its real field, with 8
     * standing for BMI.
     */
    private void showBodyFieldList(String title, byte nextScreen, boolean shortCat, boolean settings, boolean bmi)
    {
        // Loads the profile so fieldSpecs.gender is the saved gender.
        foodManager.hasProfile();

        byte type = fieldSpecs.gender;
        
        fieldSpecs.refresh();
        
        short len = 0;
        
        // Counts shared fields (kind 2) and fields for this gender.
        for(byte p=0;p<FieldSpecs.fieldKinds.length;p++)
            if(FieldSpecs.fieldKinds[p] == 2
                    || FieldSpecs.fieldKinds[p] == type)
                len++;
        
        // Drops field 6 from the count when it is left out below.
        if(type == 1 && shortCat)
            len--;
        
        // One more row for BMI.
        if(bmi)
            len++;
        
        String [] names = new String[len];
        fieldSpecs.fieldIndexes = new byte[len];
        
        boolean included = false;
        
        byte count = 0;
        
        // included marks a field to include. Included fields are written
        // compactly, and fieldIndexes keeps each field's real index so showDetail can map list
        // positions back.
        for(byte field=0;field<FieldSpecs.fieldNames.length;field++)
        {
            byte kind = FieldSpecs.fieldKinds[field];
            
            if(kind == 2)
                included = true;
            else if(kind == 0 && type == 0)
                included = true;
            else if(kind == 1 && type == 1)
            {
                included = true;
                
                if(field == 6)
                {
                    if(shortCat)
                      included = false;
                }
            }
            
            if(included)
            {
                fieldSpecs.fieldIndexes[count] = field;
                
                names[count] = FieldSpecs.fieldNames[field];
                included = false;
                count++;
            }
        }

        // BMI takes the row after the last field, and 8 is the index showDetail treats as BMI.
        if(bmi)
        {
            names[count] = "BMI";
            fieldSpecs.fieldIndexes[count] = 8;
        }
        
        String [] images = new String[]{"person.png"};
        
        // Both branches add Select, and settings changes only the icon.
        Command [] commands = new Command[2];
        
        commands[0] = backCommand;
            
        if(settings)
        {
            commands[1] = selectCommand;
            images[0] = "spanner_s.png";
        }
        else
            commands[1] = selectCommand;
        
        // nextScreen is 30, 48 or 49, so a pick opens the detail, the chart or the unit chooser.
        currentList = createList(title, names,
                images, commands, false, false);
        
        display.setCurrent(currentList);
        screenId = nextScreen;
    }

    /**
     * Shows a value series as text or as a chart. byTime true reads body data by day from
     * fieldSpecs, with BMI worked out from weight and height. Otherwise it reads a nutrient (type
     * 2) or activity total (type 3) from data with its target.
     */
    private void showDetail(short index, String [] titles, String [] units,
            byte type, boolean byTime, boolean chart)
    {
        pushScreen(currentList);

        String title = "";
        
        String unit = "";
        
        boolean convert = false;
        
        float [] results;
        
        // Stays false when the load fails, which shows "No values have been saved" or an empty
        // chart.
        boolean loaded = false;
        
        short key = index;
        
        if(byTime)
        {
            // For body data, index arrives as a list position and is mapped through fieldIndexes
            // to the real field index. The load key is that index plus one.
            index = fieldSpecs.fieldIndexes[index];
            key = (short)(index + 1);
        }
        
        // BMI over time is calculated from the weight and height values
        if(index == 8 && byTime)
        {
            title = "BMI";
        }
        else
        {
            // Each load replaces the shared result arrays, read straight after.
            loaded = foodManager.loadValues(key, type, byTime);
            title = titles[index];
        }
        
        // unitId 10 is the default, used for BMI and for series that need no unit conversion.
        float target = 0;
        byte unitId = 10;
        
        int [] ids;
        
        if(byTime)
        { 
            // Body data series come back in fieldSpecs, not in data.
            ids = fieldSpecs.resultDays;
            
            results = fieldSpecs.resultValues;
            
            if(index != 8)
            {
                unitId = foodManager.getUnit(index);
                if(unitId == -1)
                      unitId = fieldSpecs.defaultUnits[index];
                convert = true;
            }
            
            // Each loadValues call replaces fieldSpecs.resultValues. The weight series is
            // therefore copied before key 0 is loaded for the target, and the first value of that
            // load becomes the target.
            if(index == 0)
            {
                // Copying the weight series keeps it before the target load replaces the shared
                // array.
                if(fieldSpecs.resultValues != null && results.length != 0)
                {
                    results = new float[fieldSpecs.resultValues.length];

                    for(short u=0;u<results.length;u++)
                        results[u] = fieldSpecs.resultValues[u];

                    foodManager.loadValues(0, type, byTime);

                    float [] targets = fieldSpecs.resultValues;

                    if(targets != null)
                        target = targets[0];
                }
            }
            else if(index == 8)
            {
                // The weight and height arrays are held in locals before the next load replaces
                // the shared fieldSpecs fields.
                boolean hasWeights = foodManager.loadValues(1, type, byTime);
                float [] weights = fieldSpecs.resultValues;
                int [] weightDays = fieldSpecs.resultDays;

                boolean hasHeights = foodManager.loadValues(2, type, byTime);
                float [] heights = fieldSpecs.resultValues;
                int [] heightDays = fieldSpecs.resultDays;
                
                // Values are paired by position. A pair whose days differ, or whose height is 0,
                // gives a BMI of 0.
                if(hasWeights && hasHeights)
                {
                    loaded = true;
                    results = new float[weights.length];

                    for(byte p=0;p<weights.length;p++)
                    {
                        // For example, 80 and 2 give 80 / 4 = 20.
                        if(weightDays[p] == heightDays[p] && heights[p] != 0.0f)
                            results[p] = weights[p] /
                                    (heights[p] * heights[p]);
                        else
                            results[p] = 0.0f;
                    }
                }
                
                // The BMI series takes the day labels of the last load, the height series.
                ids = fieldSpecs.resultDays;
                unitId = 10;
            }
            
            unit = unitConverter.unitSymbols[unitId];
        }
        else
        {
            // Nutrient and activity-total series come back in data.
            ids = data.resultDays;
            results = data.resultValues;

            // The target is the saved limit target for this item.
            target = foodManager.getTarget(index, type);
            
            // Activity total 2 is a distance, so it uses the user's distance unit, falling back to
            // data.defaultDistanceUnit when getUnit returns -1. It is converted like the body data
            // fields.
            if(type == 3 && index == 2)
            {
                unitId = foodManager.getUnit(10);
                
                if(unitId == -1)
                    unitId = data.defaultDistanceUnit;
                
                unit = unitConverter.unitSymbols[unitId];
                convert = true;
            }
            else
                unit = units[index];
        }
        
        // A chart gets the raw series and lets showChartForm reorder and format it.
        if(chart)
        {
            showChartForm(title, results, ids, unit, unitId, target, loaded, convert);
        }
        else
        {
            currentForm = null;
            currentForm = new Form(title);
            
            StringBuffer buf = new StringBuffer();
            
            buf.append("Values for \"");
            buf.append(title);
            buf.append("\"");
            buf.append("\n");
            buf.append("\n");
            
            if(index == 8 && byTime)
                buf.append("Underweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater\n\n");
            
            // The text form lists one line per day, such as "DD/MM/YYYY 70kg  target: 65kg" for
            // weight.
            if(!loaded || results == null || results.length == 0)
                buf.append("No values have been saved");
            else
            {
                for(short c=0;c<results.length;c++)
                {
                    // Result days are seconds, shown with the year.
                    buf.append(formatDate(ids[c], true, false));
                    buf.append(" ");
                    
                    if(unitId == 12)
                        buf.append(formatMixedUnit(unitConverter.split(results[c], unitId), unitId));
                    else if(unitId == 11)
                        buf.append(formatMixedUnit(unitConverter.split(results[c], unitId), unitId));
                    else if((byTime && index != 8) || (type == 3 && index == 2))
                    {
                        buf.append(formatNumber(
                                UnitConverter.convert(results[c], unitId, true), (byte)3));
                        buf.append(unit);
                    }
                    else
                    {
                        buf.append(formatNumber(results[c], (byte)3));
                        buf.append(unit);
                    }
                    
                    // Only the weight series repeats its target on each line.
                    if(byTime && index == 0)
                    {
                        buf.append("  target: ");
                        
                        if(unitId == 12)
                            buf.append(formatMixedUnit(unitConverter.split(target, unitId), unitId));
                        else
                        {
                            buf.append(formatNumber(UnitConverter.convert(target, unitId, true), (byte)3));
                            buf.append(unit);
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

    /**
     * Connection menu (screen 51) with help, account, upload, download and update rows.
     */
    private void showConnectMenu() {
        String[] list = {"Help", "Username", "Upload Diaries", "Download Plans/Limits", "Update My Foods"};
        String[] images = {"help_s.png", "myitem.png", "up.png", "down.png" , "updown.png"};
        Command[] commands = {selectCommand, backCommand};
        // The title names the remote service.
        currentList = createList("Nutriva Connect", list, images, commands, false, false);
        screenId = 51;
        display.setCurrent(currentList);
    }

    /**
     * Opens a connection row. The menu is pushed so every form returns to it.
     */
    private void handleConnectMenu(byte index) {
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

    /**
     * Plain help text with only Back.
     */
    private void showConnectHelp() {
        currentForm = new Form("Connect Help");
        currentForm.append("Go to www.nutriva.example to get your username/web account and to save your data for more detailed analysis.");
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Account form (screen 52): item 0 text, 1 username, 2 password, as saveCredentials reads
     * them.
     */
    private void showCredentialsForm() {
        currentForm = new Form("Username/Password");
        // Saved credentials prefill the username, with the password left blank.
        String[] creds = foodManager.getCredentials();
        String username = "";
        if (creds != null) {
            username = creds[0];
        }
        currentForm.append("Please enter your Nutriva username and password below\n");
        currentForm.append(new TextField("Username:", username, 30, TextField.ANY));
        // PASSWORD masks the typed text.
        currentForm.append(new TextField("Password:", "", 30, TextField.PASSWORD));
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        // 52 routes Save to saveCredentials.
        screenId = 52;
        display.setCurrent(currentForm);
    }

    /**
     * Saves the username and password, then either confirms or goes on to the connection the user
     * picked on the connect menu.
     */
    private void saveCredentials(Form form) {
        String user = ((TextField) form.get(1)).getString();
        String pass = ((TextField) form.get(2)).getString();
        // Both values are required.
        if (user.equals("") || pass.equals("")) {
            showAlert("Username/Password", "Please enter both username and password", AlertType.INFO, false, null, true);
        } else {
            // currentList is still the connect menu, because the account form did not replace it.
            foodManager.storeCredentials(user, pass);
            // The selection still held on the connect menu decides what happens after saving:
            // the row is shifted down by one, so Username (1) returns with a confirmation, while
            // Upload (2), Download (3) and Update (4) go straight on to connect types 0, 1 and 2.
            byte index = (byte) (currentList.getSelectedIndex() - 1);
            if (index == 0) {
                showAlert("Username/Password", "Username & Password saved", AlertType.INFO, false, navigateBack((byte) -1), true);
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
     * Without saved credentials the account form is shown first, and saving it continues with the
     * upload.
     */
    private void uploadDiaries() {
        if (foodManager.getCredentials() == null) {
            showCredentialsForm();
        } else {
            startConnect((byte) 0);
        }
    }

    private void downloadPlans() {
        if (foodManager.getCredentials() == null) {
            showCredentialsForm();
        } else {
            startConnect((byte) 1);
        }
    }

    private void updateMyFoods() {
        if (foodManager.getCredentials() == null) {
            showCredentialsForm();
        } else {
            startConnect((byte) 2);
        }
    }

    /**
     * Shows a wait screen with Cancel and runs a connection of the given type (0 upload, 1
     * download, 2 update) on a new thread. onConnectResult reports the outcome.
     */
    private void startConnect(byte type) {
        // A new wait screen is made for each connection.
        WaitScreen wait = new WaitScreen();
        wait.addCommand(cancelCommand);
        wait.setCommandListener(this);
        // The task gets the shared data objects and the wait screen to report progress on.
        connectTask = new DataStore(this, foodManager, fieldSpecs, data, wait, type);
        // 69 makes Cancel on the wait screen call closeConnect instead of going back.
        screenId = 69;
        display.setCurrent(wait);
        // The wait screen is current before the thread starts.
        worker = new Thread(connectTask);
        worker.start();
    }

    /**
     * Public callback for the connection task: returns to the connect menu and shows the message
     * there.
     */
    public final void onConnectResult(String msg) {
        // Unwinds to 51, so any account form in between is dropped.
        navigateBack((byte) 51);
        showAlert("Connect Result", msg, AlertType.INFO, false, currentList, true);
        // Set again in case the alert call changed nothing, so later picks go to
        // handleConnectMenu.
        screenId = 51;
        System.gc();
    }

    /**
     * Stops a running connection and goes back one screen from the wait screen.
     */
    private void closeConnect() {
        if (connectTask != null) {
            // The task is told to cancel before its thread is interrupted.
            connectTask.cancel();
        }
        if (worker != null) {
            worker.interrupt();
        }
        connectTask = null;
        worker = null;
        System.gc();
        // The stack still holds the screen from before the wait screen, which becomes current.
        navigateBack((byte) -1);
    }

    /**
     * Help list (screen 87). Its rows map to handleHelpMenu.
     */
    private void showHelpMenu() {
        String[] list = {"Abbreviations", "About", "Menu Options", "Measurements", "Nutrients", "Portions"};
        Command[] commands = {selectCommand, backCommand};
        currentList = createList("Help", list, new String[]{"help_s.png"}, commands, false, false);
        screenId = 87;
        display.setCurrent(currentList);
    }

    /**
     * Opens a help row. The help list is pushed so each page returns to it.
     */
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
                // Opens the sample portions from the help list, where a pick fills nothing.
                showSamplePortions(true);
                break;
        }
    }

    /**
     * Lists every measurement category with its values as plain text, built from the same data as
     * the measurement lists.
     */
    private void showMeasurements() {
        String[] names = data.getMeasurementNames();
        currentForm = new Form("Measurements");
        for (byte i = 0; i < names.length; i++) {
            StringItem nameItem = new StringItem("", names[i] + ":\n");
            nameItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            currentForm.append(nameItem);
            // The byte index doubles as the category number.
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
     * Lists the nutrients that have help text (screen 88). Each id is 1-based, so id j names
     * nutrientNames[j-1], for example id 3 names the third nutrient.
     */
    private void showNutrients() {
        byte[] ids = data.getNutrientIds();
        short total = (short) ids.length;
        String[] nutrients = new String[total];
        short allNutrients = (short) data.nutrientNames.length;
        for (byte i = 0; i < total; i++) {
            // An id with no matching name leaves a null row.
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
        // Maps the row through nutrientIndexes and loads that nutrient's help texts into data.
        data.selectNutrient(data.nutrientIndexes[selection]);
        currentForm = new Form(currentList.getString(selection));
        currentForm.append("These are guidelines only and not a substitute for professional advice.");
        String[] sections = {"GDA:\n", "Information:\n", "Sources:\n"};
        String[] values = {data.gdaText, data.infoText, data.sourcesText};
        // Each of the three sections gets a spacer, a bold heading and its text.
        for (byte i = 0; i < 3; i++) {
            currentForm.append(new Spacer(currentForm.getWidth(), 5));
            StringItem header = new StringItem("", sections[i]);
            header.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            currentForm.append(header);
            currentForm.append(values[i]);
        }
        currentForm.append(new Spacer(currentForm.getWidth(), 5));
        currentForm.append("Consult a health professional for advice.");
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Names and descriptions are parallel arrays shown as "name: description" lines.
     */
    private void showAbbreviations() {
        String[] names = {"Avg", "BMI", "BMR", "cm", "ft", "g", "in", "kg", "m", "Max", "mg", "Min", "Oz", "Tgt"};
        String[] desc = {"Average.", "Body Mass Index. \nUnderweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater",
                "Basal Metabolic Rate.", "Centimetre. There are 100 centimetres in a metre.", "Foot. There are 12 inches in a foot.", "Gram or gramme. There are one thousand grammes in a kilogram. Converting ml to g depends on the density of the liquid. Mass = Density x Volume. For example density of Coke=1.040. so for 40ml coke the mass = 40x1.04 = 41.6g",
                "Inch. There are 12 inches in a foot.", "Kilogram. There are one thousand grammes in a kilogram.", "Metre. There are 100 centimetres in a metre.", "Maximum.",
                "Milligram. There are one thousand milligrams in a gram.", "Minimum.", "Ounces, 10oz is 283.5g", "Target."};
        // showInfoForm pairs the arrays by position.
        showInfoForm("Abbreviations", names, desc);
    }

    /**
     * About form built from the application properties.
     */
    private void showAbout() {
        currentForm = new Form("About");
        // Title and version come from the application descriptor.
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

    /**
     * Describes each main menu section. The link text comes from the descriptor.
     */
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
     * Shows labels[i] with info[i] as one line each. info must have at least as many entries as
     * labels.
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
     * Shows the shared alert. ok true adds OK and Cancel and routes them to commandAction, which
     * uses screenId to decide what OK does. ok false leaves only OK with no listener, so it just
     * closes the alert. timeout false removes Cancel. next, when given, is the screen shown after
     * the alert.
     */
    private void showAlert(String title, String msg, AlertType type, boolean ok, Displayable next, boolean timeout) {
        // The alert is created once and its title, type, text and commands are reset on each call.
        if (alert == null) {
            alert = new Alert(title);
        }
        alert.setTitle(title);
        alert.setType(type);
        alert.setString(msg);
        // FOREVER keeps the alert up until a command closes it.
        alert.setTimeout(Alert.FOREVER);
        // These alerts are confirmations, handled in commandAction's OK branch.
        if (ok) {
            alert.addCommand(okCommand);
            alert.addCommand(cancelCommand);
            alert.setCommandListener(this);
        } else {
            // Both commands are removed before OK is added again, so the alert never holds Cancel
            // here.
            alert.removeCommand(cancelCommand);
            alert.removeCommand(okCommand);
            alert.addCommand(okCommand);
            alert.setCommandListener(null);
        }
        // With timeout false only OK remains, as on the food and activity summaries.
        if (!timeout) {
            alert.removeCommand(cancelCommand);
        }
        if (next != null) {
            // The host shows setCurrent(alert, next) at once but queues setCurrent(next), so a
            // screen set just before would cover the alert; both are queued, in order, instead.
            display.setCurrent(next);
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert);
        }
    }

    /**
     * A screen is pushed only if it is not already on the stack, so pressing select again on the
     * same menu adds no second entry. backStack and screenIdStack are always pushed together, which
     * keeps them the same depth.
     */
    private void pushScreen(Displayable screen) {
        // Stack.search compares with equals, and a screen already on the stack is not pushed
        // again.
        if (backStack.search(screen) == -1) {
            backStack.push(screen);
            screenIdStack.push(new Byte(screenId));
        }
    }

    /**
     * Builds an implicit List with the given rows, icons and commands. images must hold one name
     * per row or a single name for every row. Other counts give no icons. With fitPolicy, text
     * wraps. With small, every row uses the small font.
     */
    private List createList(String title, String[] choices, String[] images, Command[] commands, boolean fitPolicy, boolean small) {
        Image[] picts = null;
        // A null or empty icon array gives a text-only list.
        if (images != null && images.length != 0) {
            try {
                short total = (short) images.length;
                short items = (short) choices.length;
                // For example, 4 rows with 4 names give one icon each, and 4 rows with 1 name
                // share it.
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
                            // An empty name gives that row no icon.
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
                // One failed image load drops every icon, so the list is shown without images.
                picts = null;
            }
        }
        // IMPLICIT lists fire List.SELECT_COMMAND on a pick, which commandAction treats like
        // Select.
        List newList = new List(title, Choice.IMPLICIT, choices, picts);
        if (fitPolicy) {
            newList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        // The font is set per row because the List has no font for all rows.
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
        // Every list reports to this object, which tells them apart by screenId.
        newList.setCommandListener(this);
        return newList;
    }

    /**
     * Inserts a row and, when small is set, puts every row in the small font again, including the
     * new one.
     */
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
     * Formats seconds since the epoch as "DD/MM" or "DD/MM/YYYY", or with monthNames as "DD Month"
     * or "DD Month YYYY". Day and month numbers are zero-padded to two digits.
     */
    private static String formatDate(long seconds, boolean includeYear, boolean monthNames) {
        Calendar calendar = Calendar.getInstance();
        // The multiply uses a long, so dates past the int range of milliseconds format correctly.
        calendar.setTime(new Date(seconds * 1000));
        StringBuffer date = new StringBuffer();
        String value = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (value.length() == 1) {
            date.append("0");
        }
        date.append(value);
        // The separator is a space for month names and "/" for numbers.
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
            // Calendar months start at 0, so 1 is added. For example, MONTH 2 gives "03".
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
     * Formats a time as "HH:MM". With normalise, time is taken as seconds after midnight and
     * today's midnight is added first. Otherwise it is taken as seconds since the epoch.
     */
    private static String formatTime(long time, boolean normalise) {
        Calendar calendar = Calendar.getInstance();
        // Midnight is now minus the seconds elapsed today. For example, 29700 seconds after
        // midnight formats as "08:15".
        if (normalise) {
            int second = calendar.get(Calendar.SECOND);
            int minute = calendar.get(Calendar.MINUTE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int secondsOfDay = (hour * 60 * 60) + (minute * 60) + second;
            Date currentTime = calendar.getTime();
            int nowSeconds = (int) (currentTime.getTime() / 1000);
            int midnight = nowSeconds - secondsOfDay;
            time += midnight;
        }
        // The multiply uses a long, so epoch seconds do not overflow.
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
     * Rounds to the given number of decimal places, half up, and drops a trailing ".0". For
     * example, 2.34567 with 3 places gives 2.346, and 150.0 gives "150".
     */
    private String formatNumber(double number, byte places) {
        int factor = 1;
        for (byte i = 0; i < places; i++) {
            factor *= 10;
        }
        // Adding 0.5 before the cast rounds to the nearest step for positive numbers: 2345.67 +
        // 0.5 gives 2346.
        long rounded = (long) (number * factor + 0.5);
        return formatDouble((double) rounded / factor);
    }

    /**
     * Turns the double into text and removes a trailing ".0", so whole numbers print without
     * decimals.
     */
    private static String formatDouble(double number) {
        String value = String.valueOf(number);
        if (value.endsWith(".0")) {
            value = value.substring(0, value.length() - 2);
        }
        return value;
    }

    /**
     * Reads the version from the application descriptor. getAppProperty returns null when the
     * property is absent.
     */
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
        // Only logs to the console. exitApp calls it before notifying the application.
        System.out.println("**** App destoyed ****");
    }

    /**
     * Remembers the visible screen so onAppStarted can show it again on resume.
     */
    public final void onAppPaused() {
        System.out.println("**** App paused ****");
        cachedScreen = display.getCurrent();
    }

    /**
     * Runs on every start and resume. On the first call it fetches the display and hands the first
     * screen to the splash screen. On later calls it shows the screen cached at pause, or the
     * first screen when none was cached.
     */
    public final void onAppStarted() {
        System.out.println("**** App starting ****");
        Displayable first;
        // A first launch gets the welcome form. Otherwise the menu is filled and the saved mode is
        // loaded.
        if (foodManager.isFirstLaunch()) {
            first = buildWelcomeScreen();
        } else {
            mainMenu.populate();
            first = mainMenu;
            basicMode = foodManager.isBasicMode();
        }
        // first time launch?
        if (display == null) {
            // display is fetched once, and its being null is how the first call is recognised.
            display = Display.getDisplay(application);
            // The splash screen receives the display and the first screen, together with this
            // object.
            new SplashScreen(display, first, this);
        } else { // not first time launch
            // A screen cached at pause takes priority over the first screen built above.
            if (cachedScreen != null) {
                display.setCurrent(cachedScreen);
            } else {
                display.setCurrent(first);
            }
        }
    }

    /**
     * Closes the application: clears the display, logs, then tells the application it is
     * destroyed.
     */
    private void exitApp() {
        // setCurrent(null) asks the device to move the application to the background before it
        // ends.
        display.setCurrent(null);
        onAppDestroyed();
        // notifyDestroyed tells the platform the application has entered the destroyed state.
        application.notifyDestroyed();
    }
}
