/*
 * Chat input: show swaps the canvas for a text box, the send command encodes its text as UTF-8 and
 * sends it with the type given to show, and either command returns to the game canvas.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class Tribe implements CommandListener
{
    /** 聊天输入框 */
    public static Tribe messages = new Tribe();
    /** 发送、返回命令 */
    public Command send = new Command( "\u53d1\u9001", Command.OK, 1 );
    public Command back = new Command( "\u8fd4\u56de", Command.BACK, 2 );
    public TextBox box;
    /** 发送时使用的消息类型 */
    public int type;

    /** 打开输入框，发送时把文字以 type 类型发给服务器 */
    public final void show( int type, int maxLength, String text )
    {
        this.type = type;
        // MIDP's TextBox throws if the initial text is longer than maxLength.
        this.box = new TextBox( "\u804a\u5929", text, maxLength, TextField.ANY );
        this.box.addCommand( this.send );
        this.box.addCommand( this.back );
        this.box.setCommandListener( this );
        Game.display.setCurrent( this.box );
    }

    public final void commandAction( Command command, Displayable displayable )
    {
        if( command == this.send )
        {
            try
            {
                // UTF-8 can use several bytes per character, so the payload may be longer than
                // maxLength.
                Game.sendAction( this.box.getString().getBytes( "UTF-8" ), this.type );
            }
            catch( UnsupportedEncodingException ex )
            {
                Game.logError( -1, 4, "chat:" + ex.getMessage(), this.type );
            }
        }

        // Reached for both commands, including a send that failed.
        Game.display.setCurrent( Game.canvas );
    }
}
