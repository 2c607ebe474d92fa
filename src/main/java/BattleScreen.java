/*
 * Runs one battle view: it takes battle results as commands, turns them into per-unit orders,
 * draws both sides and a bottom bar of slots, and maps number keys to card plays and calls.
 * Results reach applyCommand, which either applies them at once through flushPending and its own
 * loop or queues them in commandQueue for paint to release through loadQueuedOp. loadQueuedOp
 * turns each entry into Order objects on the target units, and Unit.update, called from drawUnits,
 * consumes them. updateInput reads Game.command and sends plays through Game.sendCommand and
 * Game.sendAction, gated by the recharge counters. Static fields such as phase, pendingKey,
 * slotGroups, slotCursor and selfId are shared by every instance, and reset must run before a new
 * battle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields describe the battle in progress and are set back by reset; the static fields
 * keep their values across resets unless reset clears them.
 */
public final class BattleScreen
{
    /**
     * Together with Game.flags[9], lets reset keep pendingKey and autoRepeat, so the auto-played
     * key carries into the next battle.
     */
    public static boolean autoUnlocked = false;
    /** 是否处于按组自动出卡模式 */
    public boolean groupMode = false;
    /**
     * Set once flushPending has drained the queue and applied all unit orders; queuing a new
     * command in applyCommand clears it so the next flush runs again.
     */
    public boolean resolved;
    /** 自动出卡时每个数字键对应的卡片序号组 */
    public static int[][] slotGroups = new int[5][];
    /** 当前组内轮到的位置 */
    public static int slotCursor;
    /** 下一次自动释放的待触发指令键 */
    public static int pendingKey = 0;
    /**
     * When true, updateInput re-issues pendingKey by itself once recharge is full and autoTimer
     * has run down.
     */
    public boolean autoRepeat = false;
    /** 指令队列未被消耗的帧数 */
    public int idleFrames = 0;
    /** 待处理指令队列 */
    public Vector commandQueue = new Vector();
    /** 选中槽位的游标图 */
    public static Image cursorSprite;
    /** 选中单位的标记图 */
    public static Image markerImage;
    public static UnitType[] unitTypes;
    /**
     * Starts at 2 and is passed to drawUnits as the page for every unit update.
     */
    public int menuPage = 2;
    public int selectedSlot = -1;
    /** 卡片目标规则表，按卡片类型索引 */
    public static int[][] cardRules = { { 1, 1, 1 }, { 4, 0, 5 }, { 4, 0, 5 }, { 6, 1, 1 }, { 5, 1, 5 }, { 2, 1, 1 }, { 4, 0, 5 }, { 3, 0, 1 },
            { 0, 1, 5 }, { 3, 0, 5 }, { 4, 0, 5 }, { 7, 1, 1 }, { 8, 0, 1 }, { 10, 1, 1 }, { 9, 1, 0 } };
    /** 选中槽位游标动画帧，每项为 {x 偏移, y 偏移, 帧参数} */
    public int[][] cursorFrames = { { 0, 4, 0 }, { 0, 0, 1 }, { 8, 0, 1 }, { 16, 4, 2 }, { 8, 16, 3 }, { 0, 16, 3 } };
    /**
     * Counts paint calls; tick % 3 picks the marker frame and tick % 6 picks the cursorFrames
     * entry.
     */
    public long tick = 0L;
    /** 底栏阶段：0=出卡 / 1=召唤与求救 / 2=按组自动出卡 */
    public static int phase = 0;
    /**
     * The full value of rechargeLeft; updateRecharge derives it from the player's speed, and a
     * slot is ready when rechargeLeft is at least this.
     */
    public int rechargeMax = 6000;
    /**
     * Full values for readyA and readyB, the two gauges that gate calling a side 2 or side 3
     * helper in phase 1.
     */
    public int readyAMax = 3000;
    public int readyBMax = 3000;
    /**
     * Set to 0 whenever a card or slot is used; the code that raises it again lies outside this
     * class.
     */
    public int rechargeLeft = 6000;
    public int readyA = 3000;
    public int readyB = 3000;
    /**
     * Frames left before an automatic repeat fires; pressing a number key sets it to 0, so later
     * repeats fire as soon as recharge allows.
     */
    public int autoTimer = 20;
    /** 屏幕宽、高 */
    public int screenWidth = 128;
    public int screenHeight = 128;
    /**
     * Half of this is added to the enemy column's x and taken from the player column's x in
     * layoutUnits.
     */
    public int panelOffset = 0;
    /**
     * Up to six slots from Battle.slots whose unit side is 2 or 3, gathered when phase 1 is
     * entered and indexed by number key in that phase.
     */
    public Vector selectedTargets = new Vector();
    /** 各 UI 组件矩形 {x,y,w,h} */
    public static int[][] frameRects = { { 0, 0, 9, 9 }, { 9, 0, 3, 7 }, { 12, 0, 28, 8 }, { 44, 0, 16, 17 }, { 0, 10, 21, 3 },
            { 22, 10, 21, 3 } };
    /**
     * Passed unchanged to every Unit.update call in drawUnits.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Units drawn on the right in layoutUnits; findUnit searches this list after enemyUnits.
     */
    public Vector playerUnits = new Vector( 5 );
    /**
     * Units drawn on the left; the removal code sends units of kind 3 to this list and all others
     * to playerUnits.
     */
    public Vector enemyUnits = new Vector( 5 );

    /**
     * The op fields hold the entry most recently taken from commandQueue by loadQueuedOp, laid out
     * as in applyCommand's parameters.
     */
    public byte[] targetIds;
    public byte opCode;
    public byte opSplit;
    public byte[] opEffects;
    public short[] opValues1;
    public short[] opValues2;
    public byte[] opModes;
    /**
     * Id of the player's own unit; paint draws its hp and energy, and phase 2 targets it when the
     * card rule does not match the viewed side.
     */
    public static byte selfId = 0;
    /**
     * The local side number; a code of -sideId means this side won, and (sideId == 1) is compared
     * with onPlayerSide to decide which side counts as friendly.
     */
    public byte sideId;
    public boolean turnEnded = false;
    /** 战斗结束标志，防止重复发结束消息 */
    public boolean battleOver = false;
    /**
     * Only meaningful once battleOver is set; it chooses which of the two end messages is pushed.
     */
    public boolean playerWon = false;
    /**
     * Which list the cursor walks: playerUnits when true, enemyUnits when false.
     */
    public boolean onPlayerSide = true;
    /**
     * Index into the list chosen by onPlayerSide; it is passed through Game.wrap with that list's
     * size before being used as a target.
     */
    public int cursorIndex = 0;

    /** 清空所有单位及待处理命令 */
     public final void clearQueues()
     {
         // Each unit's clear runs before the list is emptied, for enemies and then for players.
         int count;
         // With an empty list the loop and removeAllElements are skipped.
         if( ( count = this.enemyUnits.size() ) > 0 )
         {
             for( int index = 0; index < count; ++index )
             {
                 ( ( Unit )this.enemyUnits.elementAt( index ) ).clear();
             }

             this.enemyUnits.removeAllElements();
         }

         if( ( count = this.playerUnits.size() ) > 0 )
         {
             for( int index = 0; index < count; ++index )
             {
                 ( ( Unit )this.playerUnits.elementAt( index ) ).clear();
             }

             this.playerUnits.removeAllElements();
         }

         this.commandQueue.removeAllElements();
     }

      /**
       * Must run before a new battle: it empties the unit lists and queue, then resets counters,
       * cursor and end flags to their starting values.
       */
      public final void reset()
      { 
          // Becomes autoTimer, so the first automatic repeat in a battle waits 8 frames.
          final int transitionDelay = 8;

          // Clearing first means no unit or queued entry from the last battle is left to be found
          // by id.
          this.clearQueues();

          // 初始化核心状态

          this.groupMode = false;
          this.resolved = false;
          BattleScreen.slotCursor = 0;

          // The auto key survives the reset only when both autoUnlocked and Game.flags[9] are set.
          if( !BattleScreen.autoUnlocked || !Game.flags[9] )
          {
              BattleScreen.pendingKey = 0;
              this.autoRepeat = false;
          }

          this.idleFrames = 0;
          this.selectedSlot = -1;

          this.tick = 0L;

          this.rechargeMax = 6000;
          // Runs after the 6000 default is set, so rechargeMax ends up speed-based, with a floor
          // of 2000.
          this.updateRecharge();

          this.readyAMax = 3000;
          this.readyBMax = 3000;
          // rechargeLeft starts at 6000, which is at least any rechargeMax updateRecharge can
          // give, so slots are ready as soon as the battle opens.
          this.rechargeLeft = 6000;
          this.readyA = 3000;
          this.readyB = 3000;
          this.autoTimer = transitionDelay;

          this.selectedTargets.removeAllElements();

          // 重置单位队列相关标记，避免沿用上一场战斗的状态

          BattleScreen.selfId = 0;
          this.sideId = 0;
          this.turnEnded = false;
          this.battleOver = false;
          this.playerWon = false;
          this.onPlayerSide = true;
          this.cursorIndex = 0;
      } 

      /**
       * Applies and removes every order on the unit that carries data, in list order; orders with
       * null data stay queued. The data layout is the one built in loadQueuedOp.
       */
      private void applyUnitQueue( Unit unit ) 
      { 
          short[] data;
          for( int index = 0; index < unit.orders.size(); ++index )
          {
              Order order;
              if( ( order = ( Order )unit.orders.elementAt( index ) ).data != null )
              {
                  // data[1] is the command code; only -50 gets its own handling.
                  switch( ( data = ( short[] )order.data )[1] )
                  {
                  // Removes the unit from its list by kind and lays out the rest; the case then
                  // falls into the default steps, so the order is still consumed and its values
                  // applied.
                  case -50:
                      if( unit.kind == 3 )
                      {
                          this.enemyUnits.removeElement( unit );
                      }
                      else
                      {
                          this.playerUnits.removeElement( unit );
                      }

                      this.layoutUnits();
                  // From here the order's effect and values are written straight onto the unit,
                  // skipping any delay.
                  default:
                      unit.waitTicks = 0;
                      unit.orders.removeElementAt( index );
                      // Steps back because removeElementAt shifted the next order into this index.
                      --index;
                      unit.effect = ( byte )data[3];
                      // data[6] is the mode: 0 writes hp and energy, 1 writes hp only, 2 writes
                      // energy from the first value, and any other mode writes neither.
                      if( data[6] == 0 )
                      {
                          unit.hp      = data[4];
                          unit.energy  = data[5];
                      }
                      else if( data[6] == 1 )
                      {
                          unit.hp = data[4];
                      }
                      else if( data[6] == 2 )
                      {
                          unit.energy = data[4];
                      }

                      // Effect 32 marks a unit at or below zero hp; paint stops autoRepeat when
                      // the player's unit shows it.
                      if( unit.hp <= 0 )
                      {
                          unit.effect = 32;
                      }
                  }
              }
          }

          // The end check runs only when turnEnded is set.
          if( this.turnEnded )
          {
              this.checkBattleEnd();
          }
      } 

      /**
       * Brings everything up to date in one call: it converts all queued entries into unit orders
       * and then applies each unit's orders at once. It does nothing more until resolved is
       * cleared again.
       */
      public final void flushPending()
      { 
          if( !this.resolved )
          {
              if( !this.commandQueue.isEmpty() )
              {
                  // The loop ends because loadQueuedOp removes the head entry before it can return
                  // early on an unknown unit id.
                  while( !this.commandQueue.isEmpty() )
                  {
                      this.loadQueuedOp();
                  }

                  this.commandQueue.removeAllElements();
              }

              int index;
              // A removal order takes the unit out of the list; the next unit moves into this
              // index and is not skipped.
              for( index = 0; index < this.enemyUnits.size(); ++index )
              {
                  Unit unit;
                  if( !( unit = ( Unit )this.enemyUnits.elementAt( index ) ).orders.isEmpty() )
                  {
                      this.applyUnitQueue( unit );
                      // A removal order takes the unit out of the list; the next unit moves into
                      // this index and is not skipped.
                      if( !this.enemyUnits.contains( unit ) )
                      {
                          --index;
                      }
                  }
              }

              for( index = 0; index < this.playerUnits.size(); ++index )
              {
                  Unit unit;
                  if( !( unit = ( Unit )this.playerUnits.elementAt( index ) ).orders.isEmpty() )
                  {
                      this.applyUnitQueue( unit );
                      if( !this.playerUnits.contains( unit ) )
                      {
                          --index;
                      }
                  }
              }

              // Later calls return at once until applyCommand queues a new entry or reset runs.
              this.resolved = true;
          }
      } 

      /**
       * Receives one battle result: target ids with per-target effect, two values and a mode. It
       * acts only in Game.mode 5 and before the end screen 3; when connected it applies the result
       * now, otherwise it queues it for paint.
       */
      public final void applyCommand( byte[] ids, byte code, byte split, byte[] effects, short[] values1, short[] values2, byte[] modes )
      { 
           int index;
           if( Game.mode == 5 && Game.screen != 3 )
          { 
              if( Game.connected )
              {
                  // Flushing first applies all older queued results before this one, so they
                  // cannot overwrite it later.
                  this.flushPending();
                  // Codes from -1 to -49 end the battle; for example with sideId 2 a code of -2
                  // sets playerWon, and any other value in that range is a loss.
                  if( code < 0 && code > -50 && !this.battleOver )
                  {
                      this.battleOver = true;
                      // The push and screen change happen here at once, and battleOver stops
                      // loadQueuedOp from marking the end a second time.
                      this.playerWon = code == -this.sideId;
                      String message = this.playerWon ? "\u6218\u6597\u80dc\u5229\uff01" : "\u6218\u6597\u5931\u8d25\uff01";
                      Game.messageBox.push( message, 65280 );
                      Game.screen = 3;
                      return;
                  }

                   // An id that matches no unit ends the loop; targets before it have already been
                   // changed.
                   int length = ids.length;

                   for (index = 0; index < length; ++index)
                  { 
                       Unit unit;
                       byte id;
                       // A negative id names the unit -id and keeps its energy: the caller's
                       // values2 entry is overwritten with the current energy before the mode is
                       // applied.
                       if( ( id = ids[index] ) >= 0 )
                      {
                          if( ( unit = this.findUnit( id ) ) == null )
                          {
                              return;
                          }
                      }
                      else
                      {
                          if( ( unit = this.findUnit( ( byte )( -id ) ) ) == null )
                          {
                              return;
                          }

                          values2[index] = unit.energy;
                      }

                      unit.waitTicks = 0;
                      unit.effect = effects[index];
                      // Code -50 removes each listed unit and lays out the rest, and no values are
                      // applied to it.
                      if( code == -50 )
                      {
                          if( unit.kind == 3 )
                          {
                              this.enemyUnits.removeElement( unit );
                          }
                          else
                          {
                              this.playerUnits.removeElement( unit );
                          }

                          this.layoutUnits();
                      }
                      else
                      {
                          // Same mode meanings as in applyUnitQueue: 0 writes both values, 1 hp
                          // only, 2 energy from values1.
                          if( modes[index] == 0 )
                          {
                              unit.hp      = values1[index];
                              unit.energy  = values2[index];
                          }
                          else if( modes[index] == 1 )
                          {
                              unit.hp = values1[index];
                          }
                          else if( modes[index] == 2 )
                          {
                              unit.energy = values1[index];
                          }

                          if( unit.hp <= 0 )
                          {
                              unit.effect = 32;
                          }
                      }
                  } 

                  return;
              }
              else
              {
                  // Clearing resolved lets the next flushPending process this entry and the unit
                  // orders it produces.
                  this.resolved = false;
                  this.commandQueue.addElement( new Object[] { ids, new Byte( code ), new Byte( split ), effects, values1, values2, modes } );
                  return;
              }
          } 
      } 

      /**
       * Handles one key command per frame. Arrow codes move the cursor, 0 switches phases and the
       * digit keys play cards or calls by phase. Game.command is cleared only by cases that break,
       * so the return paths leave it as it is.
       */
      public final void updateInput() 
      { 
          // Every card play and slot-5 or slot-6 action needs this; each play sets rechargeLeft to
          // 0 until it refills to rechargeMax.
          boolean rechargeReady = this.rechargeMax <= this.rechargeLeft;

          if( rechargeReady )
          {
              this.selectedSlot = -1;
          }

          // The two gauges that gate calls to side 2 and side 3 units in phase 1.
          boolean readyAFull = this.readyAMax <= this.readyA;
          boolean readyBFull = this.readyBMax <= this.readyB;

          // 自动重复上一次按下的数字键
          if( this.autoRepeat && rechargeReady && BattleScreen.phase != 1 && BattleScreen.pendingKey != 0 && Game.command == 0 )
          {
              // While autoTimer is above zero it only counts down; at zero pendingKey is injected
              // as the command and handled below in the same call.
              if( this.autoTimer <= 0 )
              {
                  Game.command = BattleScreen.pendingKey;
              }
              else
              {
                  --this.autoTimer;
              }
          }

          // Codes -4 and -3 pick the player or enemy list, and -2 and -1 step the cursor, each
          // time passing the index through Game.wrap with the chosen list's size.
          switch( Game.command )
          {
              // Stops the automatic repeat by forgetting pendingKey; autoRepeat itself is left
              // set.
              case -7:
                  BattleScreen.pendingKey = 0;
                  return;
              case -6:
                  break;
              case -4:
                  this.onPlayerSide = true;
                  this.cursorIndex = Game.wrap( this.cursorIndex, ( this.onPlayerSide ? this.playerUnits : this.enemyUnits ).size() );
                  break;
              case -3:
                  this.onPlayerSide = false;
                  this.cursorIndex = Game.wrap( this.cursorIndex, ( this.onPlayerSide ? this.playerUnits : this.enemyUnits ).size() );
                  break;
              case -2:
                  ++this.cursorIndex;
                  this.cursorIndex = Game.wrap( this.cursorIndex, ( this.onPlayerSide ? this.playerUnits : this.enemyUnits ).size() );
                  break;
              case -1:
                  --this.cursorIndex;
                  this.cursorIndex = Game.wrap( this.cursorIndex, ( this.onPlayerSide ? this.playerUnits : this.enemyUnits ).size() );
                  break;
              case Canvas.KEY_POUND:
                  // The page cycles 0, 1, 2 and is passed to drawUnits as its page argument.
                  this.menuPage = ( this.menuPage + 1 ) % 3;
                  break;
              case Canvas.KEY_STAR:
                  Tribe.messages.show( -10, 15, "" );
                  break;
              // Key 0 toggles phases 0 and 1; from phase 2 it returns to phase 1. Leaving phase 1
              // while groupMode is set also stops the repeat.
              case Canvas.KEY_NUM0:
                  if( BattleScreen.phase == 1 )
                  {
                      if( this.groupMode )
                      {
                          this.autoRepeat = false;
                      }

                      BattleScreen.phase = 0;
                      this.groupMode = false;
                  }
                  else
                  {
                      BattleScreen.phase = 1;
                  }

                  // On entering phase 1 the target list is rebuilt from Battle.slots, keeping the
                  // first six slots whose unit side is 2 or 3.
                  if( 1 == BattleScreen.phase )
                  {
                      int added = 0;

                      this.selectedTargets.removeAllElements();

                      for( int index = 0; index < Battle.slots.size(); ++index )
                      {
                          UnitSlot unitSlot;
                          if( ( unitSlot = ( UnitSlot )Battle.slots.elementAt( index ) ).unit.side == 2 || unitSlot.unit.side == 3 )
                          {
                              this.selectedTargets.addElement( unitSlot );

                              if( ++added >= 6 )
                              {
                                  break;
                              }
                          }
                      }
                  }

                  break;
              case Canvas.KEY_NUM1:
              case Canvas.KEY_NUM2:
              case Canvas.KEY_NUM3:
              case Canvas.KEY_NUM4:
              case Canvas.KEY_NUM5:
              case Canvas.KEY_NUM6:
              case Canvas.KEY_NUM7:
              {
                  // A manual key press cancels any remaining repeat delay.
                  this.autoTimer = 0;

                  if( this.battleOver )
                  {
                      return;
                  }

                  // Keys 1 to 7 map to slots 0 to 6; slots 0 to 4 are cards in phase 0 and groups
                  // in phase 2.
                  int slot = Game.command - Canvas.KEY_NUM1;
                  if( BattleScreen.phase == 0 )
                  { 
                      // The key is remembered and repeat is armed even when recharge is not ready,
                      // so the play fires once it is.
                      BattleScreen.pendingKey = Game.command;
                      this.autoRepeat = true;
                      if( !rechargeReady )
                      {
                          return;
                      }

                      if( Game.cards.size() > slot )
                      {
                          Card card = ( Card )Game.cards.elementAt( slot );
                          // A rule whose third column is 5 needs no target: the card is sent with
                          // target 0.
                          if( BattleScreen.cardRules[card.type][2] == 5 )
                          {
                              Game.sendCommand( new byte[] { 0, card.type }, 5 );
                              this.rechargeLeft = 0;
                              this.selectedSlot = slot;
                          }
                          else
                          {
                              // The cursor is brought within range before it is used to pick the
                              // target unit.
                              this.cursorIndex = Game.wrap( this.cursorIndex, ( this.onPlayerSide ? this.playerUnits : this.enemyUnits ).size() );

                              // The card applies only when its second rule column matches the
                              // viewed side. Example: sideId 1 viewing players gives true on the
                              // right; a rule of 0 gives true on the left, so the card goes to the
                              // unit at cursorIndex.
                              if( ( BattleScreen.cardRules[card.type][1] == 0 ) == ( ( this.sideId == 1 ) == this.onPlayerSide ) )
                              {
                                  if( this.onPlayerSide )
                                  {
                                      if( this.playerUnits.size() > 0 )
                                      {
                                          Game.sendCommand( new byte[] { ( ( Unit )this.playerUnits.elementAt( this.cursorIndex ) ).id, card.type }, 5 );
                                      }
                                  }
                                  else if( this.enemyUnits.size() > 0 )
                                  {
                                      Game.sendCommand( new byte[] { ( ( Unit )this.enemyUnits.elementAt( this.cursorIndex ) ).id, card.type }, 5 );
                                  }

                                  this.selectedSlot = slot;
                                  this.rechargeLeft = 0;
                              }
                              else
                              {
                                  // On a mismatch nothing is sent and the cursor jumps to the
                                  // first unit on the other side, so a repeat of the same key then
                                  // hits the matching side.
                                  this.onPlayerSide = !this.onPlayerSide;
                                  this.cursorIndex = 0;
                              }
                          }
                      }
                      else if( slot == 6 )
                      {
                          // Slot 6 (key 7) sends action 72 and ends the automatic repeat.
                          this.autoRepeat = false;
                          Game.sendAction( null, 72 );
                          this.selectedSlot = slot;
                          this.rechargeLeft = 0;
                      }
                      else if( slot == 5 )
                      {
                          this.cursorIndex = Game.wrap( this.cursorIndex, ( this.onPlayerSide ? this.playerUnits : this.enemyUnits ).size() );

                          // Slot 5 (key 6) sends code 111 only to a unit on the side where (sideId
                          // == 1) differs from onPlayerSide; otherwise it flips the viewed side
                          // and resets the cursor.
                          if( ( this.sideId == 1 ) != this.onPlayerSide )
                          {
                              if( this.onPlayerSide )
                              {
                                  if( this.playerUnits.size() > 0 )
                                  {
                                      Game.sendCommand( new byte[] { ( ( Unit )this.playerUnits.elementAt( this.cursorIndex ) ).id, 111 }, 5 );
                                  }
                              }
                              else if( this.enemyUnits.size() > 0 )
                              {
                                  Game.sendCommand( new byte[] { ( ( Unit )this.enemyUnits.elementAt( this.cursorIndex ) ).id, 111 }, 5 );
                              }

                              this.selectedSlot = slot;
                              this.rechargeLeft = 0;
                          }
                          else
                          {
                              this.onPlayerSide = !this.onPlayerSide;
                              this.cursorIndex = 0;
                          }
                      }
                      else
                      {
                          // Any other slot past the held cards stops the repeat without sending.
                          this.autoRepeat = false;
                      }
                  }
                  else if( BattleScreen.phase == 1 )
                  {
                      // Slot 6 moves to phase 2 and sets groupMode, so that key 0 later returns to
                      // phase 1 and clears the repeat.
                      if( slot == 6 )
                      {
                          if( !this.groupMode )
                          {
                              this.autoRepeat = false;
                          }

                          BattleScreen.phase = 2;
                          this.groupMode = true;
                          break;
                      }

                      // Slot 5 here sends action 73 and pushes a notice to the message box,
                      // whatever the gauges show.
                      if( slot == 5 )
                      {
                          this.autoRepeat = false;
                          Game.sendAction( null, 73 );
                          Game.messageBox.push( "\u6c42\u6551\u4fe1\u606f\u5df2\u7ecf\u53d1\u51fa\uff01", 16711680 );
                          break;
                      }

                      int count;
                      // Slots beyond the gathered targets are ignored.
                      if( ( count = this.selectedTargets.size() ) == 0 )
                      {
                          return;
                      }

                      if( count <= slot )
                      {
                          return;
                      }

                      UnitSlot unitSlot;
                      if( ( unitSlot = ( UnitSlot )this.selectedTargets.elementAt( slot ) ) != null )
                      {
                          // A side 2 unit is requested only when readyA is full, and a side 3 unit
                          // only when readyB is full; each request empties its own gauge.
                          if( unitSlot.unit.side == 2 && readyAFull )
                          {
                              Game.unitControl.request( unitSlot.unit, 78 );
                              this.readyA = 0;
                          }

                          if( unitSlot.unit.side == 3 && readyBFull )
                          {
                              Game.unitControl.request( unitSlot.unit, 78 );
                              this.readyB = 0;
                          }
                      }
                  }
                  else if( BattleScreen.phase == 2 )
                  {
                      // Phase 2 plays the cards listed in slotGroups[slot] in turn; keys past the
                      // groups repeat the phase 0 handling of slots 5 and 6.
                      BattleScreen.pendingKey = Game.command;
                      if( !rechargeReady )
                      {
                          return;
                      }

                      // slotGroups has five entries, so only slots 5 and 6 take this branch.
                      if( BattleScreen.slotGroups.length <= slot )
                      {
                          if( slot == 6 )
                          {
                              this.autoRepeat = false;
                              Game.sendAction( null, 72 );
                              this.selectedSlot = slot;
                              this.rechargeLeft = 0;
                              return;
                          }

                          if( slot == 5 )
                          {
                              this.cursorIndex = Game.wrap( this.cursorIndex, ( this.onPlayerSide ? this.playerUnits : this.enemyUnits ).size() );

                              if( ( this.sideId == 1 ) != this.onPlayerSide )
                              {
                                  if( this.onPlayerSide )
                                  {
                                      if( this.playerUnits.size() > 0 )
                                      {
                                          Game.sendCommand( new byte[] { ( ( Unit )this.playerUnits.elementAt( this.cursorIndex ) ).id, 111 }, 5 );
                                      }
                                  }
                                  else if( this.enemyUnits.size() > 0 )
                                  {
                                      Game.sendCommand( new byte[] { ( ( Unit )this.enemyUnits.elementAt( this.cursorIndex ) ).id, 111 }, 5 );
                                  }

                                  this.selectedSlot = slot;
                                  this.rechargeLeft = 0;
                                  return;
                              }

                              this.onPlayerSide = !this.onPlayerSide;
                              this.cursorIndex = 0;
                              return;
                          }

                          this.autoRepeat = false;
                          return;
                      }

                      // A null or empty group plays nothing and stops the repeat.
                      if( BattleScreen.slotGroups[slot] != null && BattleScreen.slotGroups[slot].length > 0 )
                      {
                          int length = BattleScreen.slotGroups[slot].length;
                          // slotCursor is shared by all groups, so it is brought within the chosen
                          // group's length first. Example: group {2, 0} with cursor 3 gives 1, so
                          // card 0 is used.
                          BattleScreen.slotCursor %= length;
                          int cardIndex = BattleScreen.slotGroups[slot][BattleScreen.slotCursor];
                          this.autoRepeat = true;
                          if( !rechargeReady )
                          {
                              return;
                          }

                          // The cursor advances only when a card is actually played, so a group
                          // like {2, 0} plays 2, then 0, then 2 again.
                          ++BattleScreen.slotCursor;

                          if( Game.cards.size() > cardIndex )
                          {
                              Card card = ( Card )Game.cards.elementAt( cardIndex );
                              if( BattleScreen.cardRules[card.type][2] == 5 )
                              {
                                  Game.sendCommand( new byte[] { 0, card.type }, 5 );
                                  this.rechargeLeft = 0;
                                  this.selectedSlot = slot;
                              }
                              else
                              {
                                  this.cursorIndex = Game.wrap( this.cursorIndex, ( this.onPlayerSide ? this.playerUnits : this.enemyUnits ).size() );

                                  // When the card's rule does not match the viewed side and that
                                  // side is the one where (sideId == 1) differs from onPlayerSide,
                                  // the card goes to selfId instead of the cursor unit. In all
                                  // other cases it goes to the cursor unit without flipping sides.
                                  if( ( BattleScreen.cardRules[card.type][1] == 0 ) != ( ( this.sideId == 1 ) == this.onPlayerSide ) && ( this.sideId == 1 ) != this.onPlayerSide )
                                  {
                                      Game.sendCommand( new byte[] { BattleScreen.selfId, card.type }, 5 );
                                      this.selectedSlot = slot;
                                      this.rechargeLeft = 0;
                                      return;
                                  }

                                  if( this.onPlayerSide )
                                  {
                                      if( this.playerUnits.size() > 0 )
                                      {
                                          Game.sendCommand( new byte[] { ( ( Unit )this.playerUnits.elementAt( this.cursorIndex ) ).id, card.type }, 5 );
                                      }
                                  }
                                  else if( this.enemyUnits.size() > 0 )
                                  {
                                      Game.sendCommand( new byte[] { ( ( Unit )this.enemyUnits.elementAt( this.cursorIndex ) ).id, card.type }, 5 );
                                  }

                                  this.selectedSlot = slot;
                                  this.rechargeLeft = 0;
                              }
                          }
                      }
                      else
                      {
                          this.autoRepeat = false;
                      }
                  }

                  break;
              }
              default:
                  return;
          } 

          // Reached only through break, which marks the command as consumed.
          Game.command = 0;
      } 

       /**
        * Draws one frame and advances the queued battle flow. It draws the background, the
        * player's stats and the cursor marker, releases at most one queued entry, updates the
        * units, then draws the bottom bar for the current phase.
        */
       public final void paint( Graphics g )
       {
           ++this.tick;

           g.drawImage( Game.background, 0, 0, 0 );

           try
           {
               Unit self;
               // The stats come from the unit with id selfId, if either list holds one.
               if( ( self = this.findUnit( BattleScreen.selfId ) ) != null )
               {
                   Game.drawUnitInfo( g, self.hp, self.maxHp, self.energy, self.maxEnergy );

                   // Once the player's unit shows effect 32, automatic repeat is switched off.
                   if( self.effect == 32 )
                   {
                       this.autoRepeat = false;
                   }
               }

               if( this.onPlayerSide )
               {
                   if( this.playerUnits.size() > this.cursorIndex )
                   {
                       // tick % 3 gives 0, 1, 2, so drawMarker shows its even frame twice and its
                       // odd frame once in every three frames.
                       drawMarker( g, ( ( Unit )this.playerUnits.elementAt( this.cursorIndex ) ).screenPos(), ( int )( this.tick % 3L ) );
                   }
               }
               else if( this.enemyUnits.size() > this.cursorIndex )
               {
                   drawMarker( g, ( ( Unit )this.enemyUnits.elementAt( this.cursorIndex ) ).screenPos(), ( int )( this.tick % 3L ) );
               }

               // One entry is released per three frames: loading sets idleFrames to 0, and the
               // increment below makes it 1, 2 and 3 on the next frames, so it loads again on the
               // third. A backlog of more than four entries loads one every frame.
               if( !this.commandQueue.isEmpty() && ( this.idleFrames > 2 || this.commandQueue.size() > 4 ) )
               {
                   this.loadQueuedOp();
               }

               ++this.idleFrames;
               this.drawUnits( g, this.menuPage );
           }
          catch( Exception ex )
           {
               // A failure while drawing units is logged with the message prefixed by "bf:", and
               // the bottom bar is still drawn.
               Game.logError( -1, 1, "bf:" + ex.getMessage(), -1 );
           } 

          // All eight slot frames are drawn, then the selected one is drawn again in another color
          // with the animated cursor sprite over it.
          for( int index = 0; index < 8; ++index )
           {
               this.drawSlot( g, index, 8026746 );
           }

           if( this.selectedSlot != -1 && BattleScreen.phase != 1 )
           {
               this.drawSlot( g, this.selectedSlot, 11206656 );
               // The x and y offsets and the frame value all come from the same cursorFrames row,
               // chosen by tick % 6.
               Game.drawSprite( g, BattleScreen.cursorSprite, -1 + this.selectedSlot * 16 + this.cursorFrames[( int )( this.tick % 6L )][0], this.screenHeight - 17 + this.cursorFrames[( int )( this.tick % 6L )][1], 0, 0, 1, 8, this.cursorFrames[( int )( this.tick % 6L )][2] );
           }

           if( BattleScreen.phase == 1 )
           {
               UnitSlot unitSlot;
               for( int index = 0; index < this.selectedTargets.size(); ++index )
               {
                  unitSlot = ( UnitSlot )this.selectedTargets.elementAt( index );
                   unitSlot.unit.drawIcon( g, 0 + index * 16, this.screenHeight - 16 );
                   // Each gathered target shows its icon, its first stat divided by 100, and the
                   // gauge for its side.
                   Game.drawNumber( g, unitSlot.unit.stats[0] / 100, 0 + index * 16, this.screenHeight - 16 );
                   if( unitSlot.unit.side == 2 )
                   {
                       // The bar height is readyA * 15 / readyAMax; for example 1500 of 3000 gives
                       // 7.
                       drawBar( g, 0 + index * 16, this.screenHeight - 16, this.readyA * 15 / this.readyAMax );
                   }

                   if( unitSlot.unit.side == 3 )
                   {
                       drawBar( g, 0 + index * 16, this.screenHeight - 16, this.readyB * 15 / this.readyBMax );
                   }
               }

               g.drawImage( Card.icon( ( byte )119 ), 96, this.screenHeight - 16, 0 );
               g.drawImage( Card.icon( ( byte )116 ), 80, this.screenHeight - 16, 0 );
               g.drawImage( Card.icon( ( byte )118 ), 112, this.screenHeight - 16, 0 );
               Game.drawText( g, 0, 114, this.screenHeight - 14, 16777215 );
               Game.drawText( g, 7, 98, this.screenHeight - 14, 16777215 );
               Game.drawText( g, 6, 82, this.screenHeight - 14, 16777215 );
               // Phase 1 returns here, so the shared slot 5 to 7 icons and recharge bars below are
               // drawn only in phases 0 and 2.
               return;
           }

           if( BattleScreen.phase == 2 )
           {
               // Groups are drawn left to right until the first null or empty one.
               for( int index = 0; index < BattleScreen.slotGroups.length && BattleScreen.slotGroups[index] != null && BattleScreen.slotGroups[index].length != 0; ++index )
               {
                   byte iconType = 119;

                   // A group holding a single card that exists shows that card's icon; any other
                   // group shows icon 119.
                   if( BattleScreen.slotGroups[index].length == 1 && Game.cards.size() > BattleScreen.slotGroups[index][0] )
                   {
                       iconType = ( ( Card )Game.cards.elementAt( BattleScreen.slotGroups[index][0] ) ).type;
                   }

                   g.drawImage( Card.icon( iconType ), 0 + index * 16, this.screenHeight - 16, 0 );
                   drawBar( g, 0 + index * 16, this.screenHeight - 16, this.rechargeLeft * 15 / this.rechargeMax );
                   Game.drawText( g, index + 1, 2 + index * 16, this.screenHeight - 14, 16777215 );
               }
           }
           else if( BattleScreen.phase == 0 )
           {
               int count;
               // At most five cards are drawn, matching the five card keys.
               if( ( count = Game.cards.size() ) > 5 )
               {
                   count = 5;
               }

               for( int index = 0; index < count; ++index )
               {
                   g.drawImage( Card.icon( ( ( Card )Game.cards.elementAt( index ) ).type ), 0 + index * 16, this.screenHeight - 16, 0 );
                   drawBar( g, 0 + index * 16, this.screenHeight - 16, this.rechargeLeft * 15 / this.rechargeMax );
                   Game.drawText( g, index + 1, 2 + index * 16, this.screenHeight - 14, 16777215 );
               }
           }

           // The three icons at x 80, 96 and 112 sit over slots 5, 6 and 7; slots 5 and 6 also
           // show the recharge bar.
           g.drawImage( Card.icon( ( byte )115 ), 80, this.screenHeight - 16, 0 );
           g.drawImage( Card.icon( ( byte )117 ), 96, this.screenHeight - 16, 0 );
           g.drawImage( Card.icon( ( byte )118 ), 112, this.screenHeight - 16, 0 );
           // Example: rechargeLeft 3000 of 6000 gives a bar height of 7.
           drawBar( g, 80, this.screenHeight - 16, this.rechargeLeft * 15 / this.rechargeMax );
           drawBar( g, 96, this.screenHeight - 16, this.rechargeLeft * 15 / this.rechargeMax );
           Game.drawText( g, 6, 82, this.screenHeight - 14, 16777215 );
           Game.drawText( g, 7, 98, this.screenHeight - 14, 16777215 );
           Game.drawText( g, 0, 114, this.screenHeight - 14, 16777215 );
       }

      /** 取出队首指令，拆分为各单位的待执行指令 */
      private void loadQueuedOp()
      { 
          // Restarts the frame count paint uses to space out releases.
          this.idleFrames = 0;
           Object[] entry = ( Object[] )this.commandQueue.firstElement();
          // The head entry is removed before any check, so an early return below still drops it.
          this.commandQueue.removeElementAt( 0 );
          this.targetIds = ( byte[] )entry[0];
          this.opCode    = ( Byte )entry[1];
          this.opSplit   = ( Byte )entry[2];
          this.opEffects = ( byte[] )entry[3];
          this.opValues1 = ( short[] )entry[4];
          this.opValues2 = ( short[] )entry[5];
          this.opModes   = ( byte[] )entry[6];
          // Codes from -1 to -49 mark the end of the battle here; the message and screen change
          // come later from checkBattleEnd.
          if( this.opCode < 0 && this.opCode > -50 && !this.battleOver )
          {
              this.battleOver = true;
              this.playerWon = this.opCode == -this.sideId;
          } 

           Unit unit;
           Order order;
          int length = this.targetIds.length;

          // Each target gets one order. An id that matches no unit stops the loop, and later
          // targets get no order.
          for( int index = 0; index < length; ++index )
          {
              order = new Order();
              order.delay = -1;
              byte id = this.targetIds[index];
              short previous = 0;
              if( id >= 0 )
              {
                  // The id is looked up as given; negative ids go to the other branch.
                  if( ( unit = this.findUnit( id ) ) == null )
                  {
                      return;
                  }
              }
              else
              {
                  if( ( unit = this.findUnit( ( byte )( -id ) ) ) == null )
                  {
                      return;
                  }

                  // For a negative id the low byte of the incoming second value is kept as the
                  // order's last field, and the value itself is replaced by the unit's current
                  // energy.
                  previous = ( short )( byte )this.opValues2[index];
                  this.opValues2[index] = unit.energy;
              }

              // Targets after position opSplit get priority -3, the rest 0. Example: split 0 with
              // three targets gives 0, -3, -3.
              order.priority = ( byte )( index > this.opSplit ? -3 : 0 );
              // The order data holds, in order: id, code, split, effect, first value, second value,
              // mode, position in the batch, and the low byte kept above.
              order.data = new short[] { this.targetIds[index], this.opCode, this.opSplit, this.opEffects[index], this.opValues1[index], this.opValues2[index], this.opModes[index], ( short )index, previous };
              unit.orders.addElement( order );
              // A single target with a positive code gets a second order with priority -3,
              // position 1 and a last field of 0.
              if (length == 1 && this.opCode > 0)
             {
                 Order extra = new Order();
                 extra.delay = -1;
                 extra.priority = -3;
                 extra.data = new short[] {
                         this.targetIds[index], this.opCode, this.opSplit, this.opEffects[index],
                         this.opValues1[index], this.opValues2[index], this.opModes[index], 1, 0 };
                 unit.orders.addElement( extra );
             }
          } 
      } 

      /** 按单位数量在左右两侧均匀排布单位 */
      public final void layoutUnits()
      {
          int count;

          if( ( count = this.enemyUnits.size() ) > 0 )
          {
              // Units share the height less 30 evenly. Example: height 128 and three units give
              // spacing 32 and barY values 41, 73 and 105.
              int spacing = ( this.screenHeight - 30 ) / count;

              for( int index = 0; index < count; ++index )
              {
                  Unit unit = ( Unit )this.enemyUnits.elementAt( index );
                  // Enemies sit 15 pixels in from the left edge and players 15 in from the right,
                  // each moved inward by half of panelOffset.
                  unit.barX = 15 + this.panelOffset / 2;
                  unit.barY = 11 + spacing * index + spacing / 2 + 14;
              }
          }

          if( ( count = this.playerUnits.size() ) > 0 )
          {
              int spacing = ( this.screenHeight - 30 ) / count;

              for( int index = 0; index < count; ++index )
              {
                  Unit unit = ( Unit )this.playerUnits.elementAt( index );
                  unit.barX = this.screenWidth - 15 - this.panelOffset / 2;
                  unit.barY = 11 + spacing * index + spacing / 2 + 14;
              }
          }
      }

      // 画血条
      public static void drawGauge( Graphics g, int x, int y, int color, int value )
      { 
          // The outline spans x to x + 15 with the corner pixels left out; the fill inside is
          // value pixels wide and 2 high, so values up to 14 stay inside the outline.
          g.setColor( 16777215 );
          g.drawLine( x + 1, y, x + 14, y );
          g.drawLine( x + 1, y + 3, x + 14, y + 3 );
          g.drawLine( x, y + 1, x, y + 2 );
          g.drawLine( x + 15, y + 1, x + 15, y + 2 );
          g.setColor( color );
          g.fillRect( x + 1, y + 1, value, 2 );
      } 

      /**
       * Finds a unit by id, searching enemyUnits first, and returns null when neither list
       * matches.
       */
      public final Unit findUnit( byte id )
      { 
         // A negative id is treated as its absolute value; in a byte, -128 negates to itself.
         if( id < 0 )
         {
             id = ( byte )( -id );
         }

          // indexOf compares through Unit.equals, so this probe, which has only its id set,
          // matches a unit only if equals compares ids.
          Unit key = new Unit();
          key.id = id;

          int found;
          if( ( found = this.enemyUnits.indexOf( key ) ) != -1 )
          {
              return ( Unit )this.enemyUnits.elementAt( found );
          }
          else
          {
              return ( found = this.playerUnits.indexOf( key ) ) != -1 ? ( Unit )this.playerUnits.elementAt( found ) : null;
          }
      } 

      /**
       * Pushes one of two end messages chosen by playerWon and moves to screen 3, which makes
       * applyCommand ignore further results.
       */
      private void checkBattleEnd()
      { if( this.battleOver )
          {
              String message = this.playerWon ? "\u6218\u6597\u80dc\u5229\uff01" : "\u6218\u6597\u5931\u8d25\uff01";
              Game.messageBox.push( message, 65280 );
              Game.screen = 3;
          }
      }

      /**
       * Updates and draws every unit, enemies first. A true result from update is treated as the
       * unit having left its list, so the index steps back to reach the unit that moved into its
       * place.
       */
      private void drawUnits( Graphics g, int page )
      {
          Unit unit = null;

          int index;
          boolean allIdle = true;

          for( index = 0; index < this.enemyUnits.size(); ++index )
          {
              // Any unit left with orders means the battle is still playing out.
              if( ( unit = ( Unit )this.enemyUnits.elementAt( index ) ).update( g, anchorX, anchorY, page ) )
              {
                  --index;
              }
              else if( unit.orders.size() != 0 )
              {
                  allIdle = false;
              }
          }

          for( index = 0; index < this.playerUnits.size(); ++index )
          {
              if( ( unit = ( Unit )this.playerUnits.elementAt( index ) ).update( g, anchorX, anchorY, page ) )
              {
                  --index;
              }
              else if( unit.orders.size() != 0 )
              {
                  allIdle = false;
              }
          }

          // The end check runs only on a frame where no remaining unit has orders, so the end
          // appears after the last actions have played.
          if( allIdle )
          {
              this.checkBattleEnd();
          }
      }

      /**
       * 在单位上方绘制带正负号的数值
       */
      public static void drawHpChange( Graphics g, int value, int offset, Unit unit, int color )
      {
          int[] pos = unit.screenPos();
          // Zero draws nothing. Any other value draws a horizontal stroke, with a vertical stroke
          // across it only when value is negative, then the text from Game.formatDamage.
          if( value != 0 )
          {
              g.setColor( color );
              g.drawLine( pos[0] - 9, pos[1] - 32 - 6 - offset + 1, pos[0] - 9 + 3, pos[1] - 32 - 6 - offset + 1 );
              if( value < 0 )
              {
                  g.drawLine( pos[0] - 9 + 1, pos[1] - 32 - 6 - offset, pos[0] - 9 + 1, pos[1] - 32 - 6 - offset + 2 );
              }
              Game.drawText( g, Game.formatDamage( value ), pos[0] - 9 + 5,
                      pos[1] - 32 - 6 - offset, color );
          }
      }

      /**
       * 在单位上方绘制重击/失误提示
       */
      public static void drawDamageText(Graphics g, byte flags, int offset, Unit unit) {
          String text;
          int[] pos = unit.screenPos();
          // Bit 64 is checked first, so when both bits are set only its text is drawn; with
          // neither bit set nothing is drawn.
          if ((flags & 64) == 64) {
              g.setColor(16711680);
              text = "\u91cd\u51fb!";
          } else if ((flags & 128) == 128) {
              g.setColor(65280);
              text = "\u5931\u8bef!";
          } else {
              return;
          }
          g.drawString(text, pos[0], pos[1] - 25 - offset, Graphics.HCENTER | Graphics.TOP);
      }

      /**
       * Example: speed 150 gives 6000 - 1500 = 4500; any speed of 400 or more reaches the 2000
       * floor.
       */
      public final void updateRecharge()
      {
          this.rechargeMax = 6000 - Game.playerData.current().speed * 10;

          if( this.rechargeMax < 2000 )
          {
              this.rechargeMax = 2000;
          }
      }

    /**
     * barH goes from 0 to 15: 0 draws a region over the whole 15-pixel slot and 15 draws one of
     * zero height, so the drawn region shrinks as the counter fills.
     */
    private static void drawBar( Graphics g, int x, int y, int barH ) 
    { 
        Game.drawRect( g, x, y + barH, 15, 15 - barH );
    }  

    /** 在选中单位脚下绘制两帧交替的标记 */
    private static void drawMarker( Graphics g, int[] pos, int frame )
    {
        // Both frames are 39 pixels wide and centered on the unit's x; even frames use the lower
        // part of markerImage, odd frames the upper part.
        if( frame % 2 == 0 )
        {
            Game.drawImageRegion( g, BattleScreen.markerImage, pos[0] - 19, pos[1] - 4, 0, 15, 39, 16 );
        }
        else
        {
            Game.drawImageRegion( g, BattleScreen.markerImage, pos[0] - 19, pos[1] - 4, 0, 0, 39, 14 );
        }
    }

     /**
      * Each slot is 16 pixels wide along the bottom 17 rows, so slot 7 starts at x 111.
      */
     private void drawSlot( Graphics g, int index, int color )
     { 
         g.setColor( color );
         g.drawRect( -1 + index * 16, this.screenHeight - 17, 16, 16 );
         g.drawLine( 0 + index * 16, this.screenHeight - 16, 0 + index * 16, this.screenHeight - 16 );
         g.drawLine( 14 + index * 16, this.screenHeight - 16, 14 + index * 16, this.screenHeight - 16 );
         g.drawLine( 0 + index * 16, this.screenHeight - 1, 0 + index * 16, this.screenHeight - 1 );
         g.drawLine( 14 + index * 16, this.screenHeight - 1, 0 + index * 16, this.screenHeight - 1 );
         // The label is (index + 1) % 10, so the eight slots read 1 to 8.
         Game.drawText( g, ( index + 1 ) % 10, 2 + index * 16, this.screenHeight - 14, 16777215 );
      }
}
