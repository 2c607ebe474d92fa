/*
 * Starts the client once: loads five images, reads the Battle-Live and Server-URL properties,
 * shows the Game canvas, then starts the network reader and the frame loop.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet
{
    /** 载入图片，显示游戏画布，连接服务器并启动帧循环；暂停后恢复时已启动的不再重复 */
    protected void startApp() throws MIDletStateChangeException
    {
        if( Game.canvas != null )
        {
            return;
        }

        try
        {
            Game.background = Image.createImage( "/background.png" );
            BattleScreen.cursorSprite = Image.createImage( "/cursor.png" );
            BattleScreen.markerImage = Image.createImage( "/marker.png" );
            Card.sheet = Image.createImage( "/icons.png" );
            Unit.sprite = Image.createImage( "/unit.png" );
        }
        catch( IOException ex )
        {
            // A missing image stops start-up before anything is shown or connected.
            throw new MIDletStateChangeException( ex.getMessage() );
        }

        // Any value but exactly "true", an absent property included, makes battle updates queue.
        Game.connected = "true".equals( this.getAppProperty( "Battle-Live" ) );
        Game.display = Display.getDisplay( this );
        Game.canvas = new Game();
        Game.display.setCurrent( Game.canvas );
        // The reader starts before the frame loop; messages wait in inbox until frames run.
        Game.open( this.getAppProperty( "Server-URL" ) );
        new Thread( Game.canvas ).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean unconditional )
    {
    }
}
