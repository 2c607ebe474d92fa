/*
 * Battle unit animated from queued server updates. Each update call takes at most one Order, waits
 * out its delay, then applies hp and energy by its mode or removes the unit, and draws the sprite,
 * gauges and a 12-frame hit display. equals and hashCode use id only, so removeElement and lookups
 * match any Unit with the same id.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit
{
    /** 单位图（占位） */
    public static Image sprite;
    /** 单位编号 */
    public byte id;
    /** 种类：3=敌方 */
    public byte kind;
    /** 阵营：2、3 为可召唤单位 */
    public int side;
    public short hp;
    public short energy;
    /** 生命、能量上限 */
    public int maxHp;
    public int maxEnergy;
    /** 属性 */
    public int[] stats;
    /** 受击效果：32=倒下 64=重击 128=失误 */
    public byte effect;
    /** 受击后经过的帧数，12 起不再显示受击数值 */
    public int waitTicks = 12;
    /** 上一帧的生命 */
    public short shownHp;
    /** 最近一次受击失去的生命 */
    public int lost;
    /** 脚下位置 */
    public int barX;
    public int barY;
    /** 待执行指令 */
    public Vector orders = new Vector();

    public final void clear()
    {
        this.orders.removeAllElements();
    }

    public final boolean equals( Object other )
    {
        return other instanceof Unit && ( ( Unit )other ).id == this.id;
    }

    public final int hashCode()
    {
        return this.id;
    }

    public final int[] screenPos()
    {
        return new int[] { this.barX, this.barY };
    }

    public final void drawIcon( Graphics g, int x, int y )
    {
        g.drawImage( Unit.sprite, x, y, 0 );
    }

    /** 执行到期的指令，绘制单位、血条、能量条和受击数值；page 0 只显示血条，1 只显示能量条，2 两者都显示；单位离场时返回 true */
    public final boolean update( Graphics g, int anchorX, int anchorY, int page )
    {
        if( !this.orders.isEmpty() )
        {
            Order order = ( Order )this.orders.firstElement();
            // A new order waits -priority frames, so targets after the split react later.
            if( order.delay == -1 )
            {
                order.delay = -order.priority;
            }

            // Priority -3 gives delay 3, so the order applies on the fourth call; priority 0
            // applies on the first.
            if( order.delay > 0 )
            {
                --order.delay;
            }
            else
            {
                // Fields read here: [1] code, [3] effect, [4] and [5] values, [6] mode; code -50
                // removes the unit.
                short[] data = ( short[] )order.data;
                this.orders.removeElementAt( 0 );
                // Removal returns before drawing, so the caller gets true and nothing is drawn for
                // this unit.
                if( data[1] == -50 )
                {
                    ( this.kind == 3 ? Game.battle.enemyUnits : Game.battle.playerUnits ).removeElement( this );
                    Game.battle.layoutUnits();
                    return true;
                }

                this.waitTicks = 0;
                this.effect = ( byte )data[3];
                // Mode 0 takes hp from [4] and energy from [5], mode 1 only hp, mode 2 only energy
                // from [4]; other modes change neither.
                if( data[6] == 0 )
                {
                    this.hp = data[4];
                    this.energy = data[5];
                }
                else if( data[6] == 1 )
                {
                    this.hp = data[4];
                }
                else if( data[6] == 2 )
                {
                    this.energy = data[4];
                }

                // Hp at or below 0 replaces the sent effect with 32.
                if( this.hp <= 0 )
                {
                    this.effect = 32;
                }
            }
        }

        // A new hit shows the hp lost since the last frame; a heal is negative.
        if( this.waitTicks == 0 )
        {
            // Hp 50 shown then 30 gives lost 20, drawn red; a heal from 30 to 50 gives -20, drawn
            // green.
            this.lost = this.shownHp - this.hp;
        }

        this.shownHp = this.hp;
        int[] pos = this.screenPos();
        // For the first four frames after a hit the sprite shifts 3 px, right for kind 3 and left
        // for other kinds.
        int step = this.waitTicks < 4 ? ( this.kind == 3 ? 3 : -3 ) : 0;
        g.drawImage( Unit.sprite, anchorX + pos[0] - 8 + step, anchorY + pos[1] - 16, 0 );
        if( page != 1 && this.maxHp > 0 )
        {
            // The fill is 14 at full: hp 30 of 50 gives 420/50 = 8; a zero maximum skips the gauge
            // and its division.
            BattleScreen.drawGauge( g, anchorX + pos[0] - 8, anchorY + pos[1] - 21, 16711680, this.hp * 14 / this.maxHp );
        }

        if( page != 0 && this.maxEnergy > 0 )
        {
            BattleScreen.drawGauge( g, anchorX + pos[0] - 8, anchorY + pos[1] - 25, 255, this.energy * 14 / this.maxEnergy );
        }

        if( this.waitTicks < 12 )
        {
            BattleScreen.drawHpChange( g, this.lost, this.waitTicks, this, this.lost > 0 ? 16711680 : 65280 );
            BattleScreen.drawDamageText( g, this.effect, this.waitTicks, this );
            ++this.waitTicks;
        }

        return false;
    }
}
