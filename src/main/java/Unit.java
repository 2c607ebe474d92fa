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
    public int x;
    public int y;
    /** 属性 */
    public int[] stats;
    /** 受击效果：32=倒下 64=重击 128=失误 */
    public byte effect;
    /** 受击后经过的帧数 */
    public int waitTicks;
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

    /** 绘制单位及血条、能量条；page 0 只显示血条，1 只显示能量条，2 两者都显示 */
    public final boolean update( Graphics g, int anchorX, int anchorY, int page )
    {
        int[] pos = this.screenPos();
        g.drawImage( Unit.sprite, anchorX + pos[0] - 8, anchorY + pos[1] - 16, 0 );
        if( page != 1 && this.x > 0 )
        {
            BattleScreen.drawGauge( g, anchorX + pos[0] - 8, anchorY + pos[1] - 21, 16711680, this.hp * 14 / this.x );
        }

        if( page != 0 && this.y > 0 )
        {
            BattleScreen.drawGauge( g, anchorX + pos[0] - 8, anchorY + pos[1] - 25, 255, this.energy * 14 / this.y );
        }

        return false;
    }
}
