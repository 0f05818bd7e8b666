import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class ShopMenu implements Listener {

  /** Singleton instance. */
  private static ShopMenu instance;

  /** Reference to the main battle engine. */
  private BattleEngine game;

  /** Settings loaded when the shop is created. */
  private Settings settings;

  /** Item descriptions for shop items; indexed [itemIndex][0]=name, [1]=description. */
  private String[][] itemDetails = {
      {"\u8d2d\u4e70\u91d1\u5e01", "\u7acb\u5373\u83b7\u5f97100000\u91d1\u5e01\u3002\u53ea\u9700\u652f\u4ed82\u5143\u3002"},
      {"\u53cc\u500d\u7ecf\u9a8c",
          "\u8d2d\u4e70#6\u53cc\u500d\u7ecf\u9a8c#0\uff0c\u8ba9\u60a8\u5347\u7ea7\u66f4\u52a0\u8f7b\u677e\u3002\u53ea\u9700\u652f\u4ed82\u5143\u3002"},
      {"\u6740\u751f\u77f3",
          "\u8d2d\u4e70#6\u6740\u751f\u77f3#0\uff0c\u79d2\u6740\u6218\u6597\u4e2d\u7684\u4efb\u4f55\u654c\u4eba\u3002\u7b2c\u4e00\u6b21\u8d2d\u4e70\u83b7\u5f97\u4e09\u5757\uff0c\u7b2c\u4e8c\u6b21\u8d2d\u4e70\u83b7\u5f97\u56db\u5757\uff0c\u4ee5\u6b64\u7c7b\u63a8\u3002\u53ea\u9700\u652f\u4ed82\u5143\u3002"},
      {"\u98de\u9f99\u5750\u9a91",
          "\u8d2d\u4e70\u7279\u6b8a\u9053\u5177#4\u98de\u9f99\u5750\u9a91#0\uff0c\u7acb\u523b\u83b7\u5f97\u8d85\u9177\u98de\u9f99\uff0c\u9020\u578b\u62c9\u98ce\uff0c\u79fb\u52a8\u901f\u5ea6\u52a0\u500d\uff0c\u5e76\u53ef\u4e0d\u9047\u654c\u3002\u53ea\u9700\u652f\u4ed82\u5143\u3002"},
      {"\u9f99\u795e\u8d60\u793c",
          "\u6d88\u8d39\u6ee14\u5143\uff0c\u65e2\u53ef\u83b7\u5f97#2\u5927\u6cbb\u7597\u836f#0\u4e09\u74f6\u3001#2\u5927\u9b54\u6cd5\u836f#0\u4e09\u74f6\u548c#6\u6740\u751f\u77f3#0\u4e00\u5757\u3002#n\u6d88\u8d39\u6ee16\u5143\uff0c\u65e2\u53ef\u83b7\u5f97\u795e\u5947\u7684\u9b54\u6cd5\u6212\u6307\u201c#4\u9b54\u5973\u7684\u8bc5\u5492#0\u201d\u3002#n\u6d88\u8d39\u6ee18\u5143\uff0c\u65e2\u53ef\u83b7\u5f97\u795e\u5947\u65e0\u6bd4\u7684\u201c#5\u5bfb\u5b9d\u6212\u6307#0\u201d\u3002#n\u6d88\u8d39\u6ee110\u5143\uff0c\u65e2\u53ef\u83b7\u5f97\u9f99\u795e\u7684\u793c\u7269\u201c#6\u795e\u6012\u9879\u94fe#0\u201d\u3002"},
      {"\u6b63\u7248\u9a8c\u8bc1",
          "\u795e\u79d8\u7684\u94f6\u53d1\u5c11\u5973\u5230\u5e95\u9690\u85cf\u7740\u600e\u6837\u7684#4\u79d8\u5bc6#0\uff1f\u83b1\u6069\u7684#6\u6bd5\u4e1a\u8bd5\u70bc#0\u53c8\u80fd\u5426\u987a\u5229\u5b8c\u6210\uff1f\u8d2d\u4e70#6\u6b63\u7248\u9a8c\u8bc1#0\uff0c\u7ee7\u7eed\u4f53\u9a8c\u60ca\u9669\u523a\u6fc0\u7684\u5192\u9669\u65c5\u7a0b\u3002\u53ea\u9700\u652f\u4ed82\u5143\u3002"},
      {"\u539f\u5730\u590d\u6d3b",
          "\u8d2d\u4e70\u7279\u6b8a\u6280\u80fd#6\u539f\u5730\u590d\u6d3b#0\uff0c\u65e2\u53ef\u6ee1\u72b6\u6001\u539f\u5730\u590d\u6d3b\uff0c\u53e6\u8d60\u9001\u4e24\u5757#6\u6740\u751f\u77f3#0\uff0c\u79d2\u6740\u4e00\u5207\u5f3a\u654c\u3002\u53ea\u9700\u652f\u4ed82\u5143\u3002"},};

  /** Texts passed to the SMS payment dialog; [itemIndex][0]=item name, [1]=detailed desc. */
  private String[][] itemSummaries = {
      {"\u8d2d\u4e70\u91d1\u5e01",
          "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u83b7\u5f97100000\u91d1\u5e01\u3002"},
      {"\u53cc\u500d\u7ecf\u9a8c",
          "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\uff0c\u8ba9\u60a8\u5347\u7ea7\u66f4\u52a0\u8f7b\u677e\u3002"},
      {"\u6740\u751f\u77f3",
          "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u83b7\u5f97\u6740\u751f\u77f3\uff0c\u79d2\u6740\u6218\u6597\u4e2d\u7684\u4efb\u4f55\u654c\u4eba\u3002"},
      {"\u98de\u9f99\u5750\u9a91", "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u83b7\u5f97\u7279\u6b8a\u9053\u5177\u98de\u9f99\u5750\u9a91\u3002"},
      {"\u9f99\u795e\u8d60\u793c",
          "\u6d88\u8d39\u6ee14\u5143\uff0c\u65e2\u53ef\u83b7\u5f97\u5927\u6cbb\u7597\u836f\u4e09\u74f6\u3001\u5927\u9b54\u6cd5\u836f\u4e09\u74f6\u548c\u6740\u751f\u77f3\u4e00\u5757\u3002\u6d88\u8d39\u6ee16\u5143\uff0c\u65e2\u53ef\u83b7\u5f97\u795e\u5947\u7684\u9b54\u6cd5\u6212\u6307\u201c\u9b54\u5973\u7684\u8bc5\u5492\u201d\u3002\u6d88\u8d39\u6ee18\u5143\uff0c\u65e2\u53ef\u83b7\u5f97\u795e\u5947\u65e0\u6bd4\u7684\u201c\u5bfb\u5b9d\u6212\u6307\u201d\u3002\u6d88\u8d39\u6ee110\u5143\uff0c\u65e2\u53ef\u83b7\u5f97\u9f99\u795e\u7684\u793c\u7269\u201c\u795e\u6012\u9879\u94fe\u201d\u3002"},
      {"\u6b63\u7248\u9a8c\u8bc1",
          "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u83b7\u5f97\u6b63\u7248\u9a8c\u8bc1\uff0c\u7ee7\u7eed\u4f53\u9a8c\u60ca\u9669\u523a\u6fc0\u7684\u5192\u9669\u65c5\u7a0b\u3002"},
      {"\u539f\u5730\u590d\u6d3b", "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5c06\u83b7\u5f97\u7279\u6b8a\u6280\u80fd\u539f\u5730\u590d\u6d3b\u3002"},};

  /** Wrapped description lines of the selected item. */
  private StringBuffer[] descLines;

  /** Saved game state to return to when the shop closes; -1 if none. */
  private int savedState;

  /** Saved screen mode before entering the shop. */
  private byte savedMode;

  /** Saved selection cursor values for restoring after the shop. */
  private byte[] savedSlots = new byte[5];

  /**
   * Shop menu state; 0=item selection list, 1=purchase confirmation/processing.
   * @see #paint
   * @see #advance
   * @see #handleKey
   */
  private byte menuState;

  /**
   * Selected item index in the shop catalog (into itemRules array).
   * @see #startPurchase
   */
  private byte selectedIndex;

  /**
   * Purchase flow stage; -1=idle, 0=confirmation prompt, 1-2=sending SMS, 3=payment failed,
   * 4-14=payment succeeded, 15=auto-saving, 16-22=save message, 24-33=success message.
   * @see #advance
   * @see #paint
   * @see #startPurchase
   */
  private byte stage = -1;

  /**
   * Item IDs in display order. Maps display slot to the index into itemDetails, itemSummaries
   * and itemRules.
   * @see #paint
   */
  private byte[] itemIds = {0, 1, 2, 3, 4, 5, 6};

  /** Total spending thresholds for the gift tiers. @see #applyReward */
  private byte[] rewardCosts = {4, 6, 8, 10};

  /**
   * Per-item purchase rules: [price, required message count, damageTable2 index].
   * @see #itemIds
   * @see #selectedIndex
   */
  private byte[][] itemRules = {{2, 1, 0}, {2, 1, 1}, {2, 1, 2}, {2, 1, 3}, {0, 1, 4}, {2, 1, 5}, {2, 1, 6}};

  /**
   * True when the shop was opened directly on an item's detail page; leaving it then closes the shop.
   * @see #open
   */
  private boolean closeOnLeave;

  /** Base number of stones granted by item 2. */
  private int bonusBase;

  /** Per-item codes passed to the SMS dialog. */
  private String[] itemCodes;

  /** SMS payment dialog. @see #advance */
  private SmsDialog smsDialog;

  /** Number of dialogs opened for the current purchase; reset when a result arrives. */
  private int sendCount;

  /**
   * Private constructor; stores the engine and loads the settings.
   *
   * @param engine the main battle engine instance
   */
  private ShopMenu(BattleEngine engine) {
    itemCodes = new String[] {"01", "02", "03", "04", "05", "06", "07"};
    // Stones granted by item 2 are this base plus the count of earlier purchases kept in
    // damageTable2[9], so the first purchase gives 3, the next 4, and so on.
    bonusBase = 3;
    this.game = engine;
    instance = this;
    try {
      this.settings = new Settings(BattleEngine.app.config);
      Settings.load(1);
      Settings.load(2);
      Settings.apply();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Gets the singleton ShopMenu instance.
   * @param engine the main battle engine
   * @return the shop menu instance
   */
  public static ShopMenu getInstance(BattleEngine engine) {
    if (instance == null) {
      instance = new ShopMenu(engine);
    }
    return instance;
  }

  /**
   * Opens the shop menu. Optionally saves the current game state, resets the list cursor and
   * selects the specified item.
   *
   * @param mode initial menu state; 1 opens the item's detail page directly
   * @param itemIndex item identifier 0-6; item 5 is available even when purchases are not allowed
   * @param triggeredByGame true to save the current game state and restore it on closing
   */
  public final void open(int mode, int itemIndex, boolean triggeredByGame) {
    // Item 5 opens even when the player may not buy; every other item returns without changing any
    // state.
    if (itemIndex != 5 && !BattleEngine.player.isPurchaseAllowed()) {
      return;
    }
    if (triggeredByGame) {
      savedState = game.eventId;
      savedMode = BattleEngine.player.screenMode;
      for (int i = 0; i < savedSlots.length; i++) {
        savedSlots[i] = BattleEngine.cursors[0][i];
      }
    } else {
      savedState = -1;
    }
    // Puts the engine into the shop state; closeShop puts the saved state back, or -10 if none was
    // saved.
    game.eventId = -40;
    if (mode == 1) {
      closeOnLeave = true;
      GameCanvas.instance.refresh();
    } else {
      closeOnLeave = false;
    }
    menuState = (byte) mode;
    stage = -1;
    byte index = 0;
    // If itemIndex is not in itemIds, index ends at itemIds.length, past the last slot.
    while (index < itemIds.length && itemIds[index] != itemIndex) {
      index += 1;
    }
    BattleEngine.cursors[0][0] = index;
    BattleEngine.cursors[0][1] = 0;
    BattleEngine.cursors[0][2] = 0;
    // cursors[0] layout: 0 = selected slot, 1 = first visible slot, 2 = lowest index, 3 = highest
    // index (7 items, 0-6), 4 = visible window size.
    BattleEngine.cursors[0][3] = 6;
    BattleEngine.cursors[0][4] = 7;
    selectedIndex = (byte) itemIndex;
    game.loadMenuFrames(0);
    if (mode == 1) {
      wrapDescription(BattleEngine.cursors[0][0]);
    }
  }

  /**
   * Renders the shop screen. In item-selection mode draws the item list with the total spent;
   * in purchase mode draws the SMS/success/payment-failure messages based on {@link #stage}.
   */
  public final void paint() {
    game.drawMenuFrame(0, 29, 120, 160, 0);
    game.drawImageSway(BattleEngine.player.images[0], BattleEngine.player.frames[2][0], BattleEngine.player.frames[2][1],
        BattleEngine.player.frames[2][2], BattleEngine.player.frames[2][3], false);
    game.drawFrameSprite(7, 25, 46, 190, 210);
    game.drawFrameSprite(9, 25, 259, 190, 30);
    game.drawMenuFrame(0, 35, 120, 160, 0);
    game.drawString("\u77ed\u4fe1\u5546\u57ce", 120, 15, 17, 0, 0);
    game.drawString("\u603b\u6d88\u8d39:" + getTotalSpent() + "\u5143", 120, 274, 3, 0, 0);
    if (menuState == 0) {
      int slotSpacing = 33;
      // Number of visible slots: the item count (last index + 1) or the window size, whichever is
      // smaller. With 7 items and a window of 7 this is 7, centring 7 x 33 = 231 px, so startY =
      // 39 + (210 - 231) / 2 = 29.
      int count = BattleEngine.cursors[0][3] + 1 < BattleEngine.cursors[0][4] ? BattleEngine.cursors[0][3] + 1 : BattleEngine.cursors[0][4];
      int startY = 39 + (210 - count * slotSpacing) / 2;
      int idx = BattleEngine.cursors[0][1];
      int posInRow = 0;
      while (idx < BattleEngine.cursors[0][1] + BattleEngine.cursors[0][4] && idx <= BattleEngine.cursors[0][3]) {
        boolean selected = idx == BattleEngine.cursors[0][0];
        game.drawFrameSprite(selected ? 1 : 0, 35, startY + (idx - BattleEngine.cursors[0][1]) * slotSpacing, 155, 30);
        game.drawString(itemDetails[itemIds[idx]][0], 50, startY + 5 + posInRow * slotSpacing, 20, selected ? 0 : 20, 2);
        idx += 1;
        posInRow += 1;
      }
      count = BattleEngine.cursors[0][3] - BattleEngine.cursors[0][2] + 1 > BattleEngine.cursors[0][4]
          ? BattleEngine.cursors[0][4] : BattleEngine.cursors[0][3] - BattleEngine.cursors[0][2] + 1;
      game.drawScrollBar(198, startY, count * slotSpacing - 5, BattleEngine.cursors[0][3], BattleEngine.cursors[0][0]);
      game.drawBanners(true, true);
    } else if (menuState == 1) {
      game.drawScrollingLines(descLines, 35, 51, 200, 0, 0, 20, 0);
      String text = "";
      boolean showLeftArrow = true;
      boolean showRightArrow = true;
      if (stage >= 0) {
        if (stage == 0) {
          int filled = itemRules[selectedIndex][2] < 0
              ? 0 : BattleEngine.player.damageTable2[itemRules[selectedIndex][2]];
          text = "\u60a8\u5df2\u53d1\u9001" + filled + "\u6761\u77ed\u4fe1\u3002"
              + "\u8d2d\u4e70\u6b64\u9879\uff0c\u8fd8\u9700\u53d1\u9001" + (itemRules[selectedIndex][1] - filled)
              + "\u6761\u77ed\u4fe1\u3002" + "\u786e\u8ba4\u53d1\u9001\u77ed\u4fe1\u5417\uff1f";
        } else if (stage == 1 || stage == 2) {
          text = "\u4fe1\u606f\u53d1\u9001\u4e2d...";
          showLeftArrow = false;
          showRightArrow = false;
        } else if (stage == 3) {
          text = "\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff01";
          showLeftArrow = false;
        } else if ((stage > 3 && stage < 15) || (stage > 23 && stage < 34)) {
          text = "\u8d2d\u4e70\u5df2\u6210\u529f\uff01";
          showLeftArrow = false;
          showRightArrow = false;
          if (stage > 23 && stage < 34) {
            // paint moves the success-message stages forward itself, one per frame, until advance
            // turns 34 into -1.
            stage += 1;
          }
        } else if (stage == 15) {
          text = "\u81ea\u52a8\u4fdd\u5b58\u6e38\u620f\u3002";
          showLeftArrow = false;
          showRightArrow = false;
        } else if (stage < 23) {
          text = "\u4fdd\u5b58\u6e38\u620f\u6210\u529f\u3002";
          // Counts frames of the save message from 16 up to 23, where advance ends the flow.
          stage += 1;
          showLeftArrow = false;
          showRightArrow = false;
        }
        game.showDialog(text, 124, 0, false);
      }
      // Item 4 cannot be bought directly (confirm never starts a purchase for it), so its confirm
      // arrow is hidden.
      if (itemIds[BattleEngine.cursors[0][0]] == 4) {
        showLeftArrow = false;
      }
      game.drawBanners(showLeftArrow, showRightArrow);
    }
  }

  /**
   * Wraps the selected item's description into displayable lines. For item 2 appends the
   * number of stones this purchase grants.
   *
   * @param index the display slot index in the shop list
   */
  private void wrapDescription(int index) {
    descLines = game.wrapLines(itemDetails[itemIds[index]][1]
        + (itemIds[index] == 2
        ? "#6\uff08\u672c\u6b21\u8d2d\u4e70\u83b7\u5f97#3" + (bonusBase + BattleEngine.readUnsigned(BattleEngine.player.damageTable2[9], true)) + "#6\u4e2a\uff09"
        : ""), 168);
  }

  /**
   * Advances the purchase flow by one step based on the current stage. Handles:
   * <ul>
   *   <li>Stage 1 &rarr; 2</li>
   *   <li>Stage 2: opens the SMS payment dialog once</li>
   *   <li>Stage 4: records the payment and grants the gift rewards</li>
   *   <li>Stages &gt;3 and &lt;15: advance; the item effect is applied when stage 14 is passed</li>
   *   <li>Stage 15: saves the game</li>
   *   <li>Stage 23 &rarr; -1 / 34 &rarr; -1: final cleanup, return to the list or close the shop</li>
   * </ul>
   */
  public final void advance() {
    if (stage == 1) {
      stage = 2;
    } else if (stage == 2) {
      // Stage 2 is entered again on every advance call until the dialog reports a result, so this
      // guard keeps it to one dialog per attempt.
      if (sendCount == 0) {
        sendCount++;
        smsDialog = new SmsDialog(RPGMIDlet.instance, GameCanvas.instance,
            "406", "095", itemCodes[selectedIndex], null,
            itemRules[selectedIndex][0], itemSummaries[selectedIndex][0],
            itemSummaries[selectedIndex][1], "010-55550100");
        Display.getDisplay(RPGMIDlet.instance).setCurrent(smsDialog);
        smsDialog.setListener(this);
      }
      System.out.println(sendCount + "aaaaaaaaaa");
      // stage was set to 2 just above and nothing in this branch changes it, so this block never
      // runs here; the payment result is handled in startPurchase.
      if (stage == 4) {
        addSpent(itemRules[selectedIndex][0]);
        applyReward(false);
        if (itemRules[selectedIndex][1] > 1) {
          BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] += 1;
          if (BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] == itemRules[selectedIndex][1]) {
            BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] = 0;
          } else {
            stage = 0;
          }
        }
        game.accessRecord(8, BattleEngine.player.damageTable2, 2);
        game.accessRecord(8, null, 4);
      }
    }
    // Runs for every stage, including the 4 just set by startPurchase: each call moves stage one
    // step toward 15, so the item effect lands once, on the call that passes 14.
    if (stage > 3 && stage < 15) {
      // Post-increment: the switch sees the old value, so the effect is granted exactly once, as
      // stage goes from 14 to 15, and never again for the same purchase.
      if (stage++ == 14) {
        switch (selectedIndex) {
          case 0:
            game.gold += 100000;
            break;
          case 1:
            BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] = 127;
            break;
          case 2:
            int itemCount = BattleEngine.readUnsigned(BattleEngine.player.damageTable2[9], true);
            // Grants the current amount, then raises the stored count, so the next purchase gives
            // one more stone.
            game.addAmount(2, 23, bonusBase + itemCount);
            itemCount += 1;
            BattleEngine.player.damageTable2[9] = (byte) itemCount;
            break;
          case 3:
            BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] = 127;
            break;
          case 4:
            break;
          case 5:
            BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] = 127;
            break;
          case 6:
            // Item 6 ends the turn straight after granting two stones; at stage 15 it skips
            // saveProgress.
            game.addAmount(2, 23, 2);
            game.finishTurn();
            break;
          default:
            break;
        }
      }
    } else if (stage == 15) {
      // Item 0 in state 125 with a key held writes money straight into record 7 instead of a full
      // save: bytes 1-4 hold money low byte first, e.g. 100000 gives 0xA0, 0x86, 0x01, 0x00.
      if (selectedIndex == 0 && savedState == 125 && GameCanvas.keyHeld) {
        byte[] output = game.accessRecord(7, null, 1);
        output[1] = (byte) game.gold;
        output[2] = (byte) (game.gold >> 8);
        output[3] = (byte) (game.gold >> 16);
        // Unsigned shift for the top byte; after the cast to byte it gives the same result as a
        // signed shift.
        output[4] = (byte) (game.gold >>> 24);
        game.accessRecord(7, output, 2);
        game.accessRecord(0, null, 4);
      } else if (selectedIndex == 2 && savedState == 20) {
        game.saveItems();
        game.accessRecord(0, null, 4);
      } else if (selectedIndex != 6) {
        game.saveProgress();
      }
      // From 16 the save message stays up while paint bumps stage each frame until it reaches 23.
      stage = 16;
    } else if (stage == 23) {
      stage = -1;
      if (closeOnLeave) {
        closeShop();
      } else {
        menuState = 0;
      }
      // Items 1, 3 and 5 are one-time purchases kept across new games.
      if (selectedIndex == 1 || selectedIndex == 3 || selectedIndex == 5) {
        game.showMessage("\u65b0\u6e38\u620f\u540e\u4e0d\u9700\u91cd\u65b0\u8d2d\u4e70\u3002", -1);
      }
    } else if (stage == 34) {
      stage = -1;
    }
  }

  /**
   * Receives the payment result from the SMS dialog and continues the purchase flow.
   *
   * @param success true if the payment succeeded
   */
  public final void startPurchase(boolean success) {
    if (success) {
      stage = 4;
    } else {
      stage = 3;
    }
    // Cleared so the next confirmation can open a new SMS dialog; advance opens one only while
    // sendCount is 0.
    sendCount = 0;
    if (stage == 4) {
      // Records the spend and claims at most one gift tier before the item itself is granted; the
      // total must already include this price for applyReward to compare it with rewardCosts.
      addSpent(itemRules[selectedIndex][0]);
      applyReward(false);
      // Only items needing more than one message keep a running count in damageTable2; with every
      // itemRules entry at 1, this branch is skipped and stage stays 4.
      if (itemRules[selectedIndex][1] > 1) {
        BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] += 1;
        if (BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] == itemRules[selectedIndex][1]) {
          BattleEngine.player.damageTable2[itemRules[selectedIndex][2]] = 0;
        } else {
          // The purchase still needs messages, so the flow drops back to the confirmation prompt
          // instead of granting the item; advance does nothing at stage 0.
          stage = 0;
        }
      }
      game.accessRecord(8, BattleEngine.player.damageTable2, 2);
      game.accessRecord(8, null, 4);
    }
    // Continues the flow at once so the success stages start from the callback.
    advance();
  }

  /**
   * Handles key input. In selection mode navigates the item list and enters confirmation;
   * in confirmation mode confirms or cancels the purchase. Before confirming item 2 the
   * stack limit is checked via {@link BattleEngine#findItem} / {@link BattleEngine#getItem}.
   *
   * @param key unified key code (navigation or confirm/cancel)
   */
  public final void handleKey(int key) {
    // While the app is busy, keys are dropped without being cleared.
    if (BattleEngine.app.isBusy()) {
      return;
    }
    if (menuState == 0) {
      if (BattleEngine.isVerticalKey(key)) {
        game.moveCursor(BattleEngine.cursors[0], BattleEngine.cursors[0][2], BattleEngine.cursors[0][3], BattleEngine.cursors[0][4], key);
      } else if (BattleEngine.isConfirmKey(key)) {
        // Items 1 and 3 set their flag to 127 when bought, so a second purchase is refused with a
        // message.
        if ((itemIds[BattleEngine.cursors[0][0]] == 1 || itemIds[BattleEngine.cursors[0][0]] == 3) && BattleEngine.player.damageTable2[itemRules[itemIds[BattleEngine.cursors[0][0]]][2]] == 127) {
          game.showMessage("\u5df2\u8d2d\u4e70", 0);
        } else {
          menuState = 1;
          wrapDescription(BattleEngine.cursors[0][0]);
        }
      } else if (key == -7) {
        closeShop();
      }
    } else if (menuState == 1) {
      // Cancel works only while no payment is in progress: idle, at the prompt, after a failure,
      // or at stage 24.
      if ((stage == -1 || stage == 0 || stage == 3 || stage == 24) && key == -7) {
        if (stage == -1) {
          if (itemIds[BattleEngine.cursors[0][0]] == 5 || itemIds[BattleEngine.cursors[0][0]] == 6 || closeOnLeave) {
            closeShop();
          } else {
            menuState = 0;
          }
        } else {
          stage = -1;
        }
      } else if ((stage == -1 || stage == 0) && BattleEngine.isConfirmKey(key)) {
        // Before buying item 2, this purchase's stones plus the stack already held must not exceed
        // 99; with no stack held (-1) there is no limit.
        int stoneSlot = game.findItem(2, 23);
        int stonesToGrant = BattleEngine.readUnsigned(BattleEngine.player.damageTable2[9], true) + bonusBase;
        // selectedIndex is set from the cursor only on confirm; after that, advance and
        // startPurchase use it to index itemRules, itemCodes and itemSummaries.
        selectedIndex = itemIds[BattleEngine.cursors[0][0]];
        if (selectedIndex != 2 || stoneSlot == -1 || game.getItem(2, stoneSlot)[2] + stonesToGrant <= 99) {
          // Item 4 is never bought directly; its gifts come only from applyReward as the total
          // spent rises.
          if (selectedIndex != 4) {
            stage = 1;
          }
        } else {
          game.showMessage("\u6570\u91cf\u4e0a\u9650\uff0c\u65e0\u6cd5\u653e\u5165\u3002", -1);
        }
      }
    }
    // Key state is cleared on every call, even when the key was ignored.
    BattleEngine.clearKey();
  }

  /** Closes the shop and restores the saved game state, if any. */
  private void closeShop() {
    descLines = null;
    game.unloadMenuFrames(0);
    if (savedState != -1) {
      game.eventId = savedState;
      BattleEngine.player.screenMode = savedMode;
      for (int i = 0; i < savedSlots.length; i++) {
        BattleEngine.cursors[0][i] = savedSlots[i];
      }
      if (game.eventId == 24) {
        BattleEngine.player.refresh();
      }
    } else {
      game.eventId = -10;
    }
  }

  /** @return total amount spent, decoded from two stored bytes. */
  private int getTotalSpent() {
    return (0xFF & BattleEngine.player.damageTable2[8])
        | ((0xFF & BattleEngine.player.damageTable2[7]) << 8);
  }

  /** @param amount amount to add to the total spent. */
  private void addSpent(int amount) {
    int total = getTotalSpent() + amount;
    BattleEngine.player.damageTable2[8] = (byte) total;
    // Totals above 65535 wrap, because only the low 16 bits are stored.
    BattleEngine.player.damageTable2[7] = (byte) (total >> 8);
  }

  /**
   * Gift rewards by total spending. If {@code regrant} is true, grants again the
   * equipment of every gift tier already reached. Otherwise, gives the next-tier reward if the
   * total spent reaches its threshold and increments the tier.
   *
   * @param regrant true to re-grant the reached tiers; false to claim the next tier
   */
  public final void applyReward(boolean regrant) {
    // Gift tier counter, stored in damageTable2 at item 4's index.
    byte giftLevel = BattleEngine.player.damageTable2[itemRules[4][2]];
    if (regrant) {
      if (giftLevel > 0) {
        game.addEquipment(1, 28, new short[] {-1, -1, -1, -1, -1, -1, -1, -1});
      }
      if (giftLevel >= 2) {
        game.addEquipment(1, 29, new short[] {-1, -1, -1, -1, -1, -1, -1, -1});
      }
      if (giftLevel >= 3) {
        game.addEquipment(1, 35, new short[] {-1, -1, -1, -1, -1, -1, -1, -1});
      }
    } else if (giftLevel < rewardCosts.length && getTotalSpent() >= rewardCosts[giftLevel]) {
      if (giftLevel == 0) {
        game.addAmount(2, 1, 3);
        game.addAmount(2, 3, 3);
        game.addAmount(2, 23, 1);
      } else if (giftLevel == 1) {
        game.addEquipment(1, 28, new short[] {-1, -1, -1, -1, -1, -1, -1, -1});
      } else if (giftLevel == 2) {
        game.addEquipment(1, 29, new short[] {-1, -1, -1, -1, -1, -1, -1, -1});
      } else if (giftLevel == 3) {
        game.addEquipment(1, 35, new short[] {-1, -1, -1, -1, -1, -1, -1, -1});
      }
      game.saveItems();
      game.accessRecord(0, null, 4);
      game.showMessage("\u606d\u559c\u83b7\u5f97" + rewardCosts[giftLevel] + "\u5143\u793c\u5305!", -1);
      // Raised after the tier's threshold has been used in the message, so the next call compares
      // against the next threshold.
      BattleEngine.player.damageTable2[itemRules[4][2]] += 1;
    }
  }

  public ShopMenu() {
  }

  /**
   * Opens (creating if needed) the record store named after the given parameters.
   *
   * @return the store, or null if it could not be opened
   */
  private static RecordStore openStore(String appId, String channel, String code, String extra, int version) {
    RecordStore store = null;
    try {
      // An empty or null code becomes "00", so those stores share one name.
      if (code == null || code.length() == 0) {
        code = "00";
      }
      if (extra != null) {
        extra.length();
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("dcn").append(appId).append(channel).append(code).append(version);
      // The store is created if it is missing; any failure is printed and null is returned.
      store = RecordStore.openRecordStore(buffer.toString(), true, 1, true);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return store;
  }

  /**
   * Reads the first record of the store. The remaining fields are read only when the stored
   * count is below {@code version}.
   *
   * @return the record, or null if the store is missing, empty or unreadable
   */
  public static RecordData loadRecord(String appId, String channel, String code, String extra, int version) {
    RecordStore store = openStore(appId, channel, code, extra, version);
    if (store == null) {
      return null;
    }
    try {
      if (store.getNumRecords() == 0) {
        return null;
      }
      byte[] bytes = new byte[store.getRecordSize(1)];
      int length = store.getRecord(1, bytes, 0);
      ByteArrayInputStream input = new ByteArrayInputStream(bytes, 0, length);
      DataInputStream data = new DataInputStream(input);
      RecordData record = new RecordData();
      int count = data.readInt();
      record.setCount(count);
      // The other fields are present only when the stored count is below version; the length check
      // stops reads past a record that holds only the count.
      if (count < version && bytes.length > 4) {
        record.setId(data.readInt());
        record.setName(data.readUTF());
        record.setCode(data.readUTF());
        record.setNumber(data.readUTF());
        record.setPrice(data.readInt());
        record.setTitle(data.readUTF());
        record.setText(data.readUTF());
        record.setPaid(data.readBoolean());
        record.setState(data.readInt());
        record.setTime(data.readLong());
      }
      input.close();
      data.close();
      return record;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    } finally {
      try {
        store.closeRecordStore();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Writes the record as the first record of the store. The remaining fields are written only
   * when the record's count is below {@code version}.
   */
  public static void saveRecord(RecordData record, String appId, String channel, String code, String extra,
      int version) {
    RecordStore store = openStore(appId, channel, code, extra, version);
    if (store != null) {
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(record.getCount());
        // Must match the condition in loadRecord, or the fields would be read out of step with how
        // they were written.
        if (record.getCount() < version) {
          data.writeInt(record.getId());
          data.writeUTF(record.getName());
          data.writeUTF(record.getCode());
          data.writeUTF(record.getNumber());
          data.writeInt(record.getPrice());
          data.writeUTF(record.getTitle());
          data.writeUTF(record.getText());
          data.writeBoolean(record.isPaid());
          data.writeInt(record.getState());
          data.writeLong(record.getTime());
        }
        byte[] bytes = output.toByteArray();
        // Only record id 1 is used; the first save adds it, and later saves overwrite it.
        if (store.getNumRecords() == 0) {
          store.addRecord(bytes, 0, bytes.length);
        } else {
          store.setRecord(1, bytes, 0, bytes.length);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        try {
          store.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
          ex.printStackTrace();
        } catch (RecordStoreException ex) {
          ex.printStackTrace();
        }
      }
    }
  }
}
