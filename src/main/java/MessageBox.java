/*
 * Holds one message; push replaces it and restarts its timer, and Game.paint draws it over every
 * screen.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
    /** 最新消息 */
    public String text;
    public int color;
    /** 消息出现的时间 */
    public long shownAt;

    public final void push( String text, int color )
    {
        this.text = text;
        this.color = color;
        this.shownAt = System.currentTimeMillis();
    }

    /** 显示最新消息三秒 */
    public final void paint( Graphics g )
    {
        // The age is checked at paint time, so the box disappears on the first repaint after 3000
        // ms.
        if( this.text != null && System.currentTimeMillis() - this.shownAt < 3000 )
        {
            g.setColor( 0 );
            g.fillRect( 4, 50, 120, 18 );
            Game.drawText( g, this.text, 8, 52, this.color );
        }
    }
}
