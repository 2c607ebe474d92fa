/*
 * Runs the client's canvas and its network link. open starts a thread that reads framed messages
 * (type byte, unsigned short length, payload) into inbox. The thread running run calls frame about
 * every 50 ms; frame refills the battle meters, decodes every waiting message with handle and, in
 * battle mode, passes input to Game.battle, and then the canvas repaints. handle turns a
 * battle-start message into units, cards, summon slots and key groups, and a battle-update message
 * into a call to applyCommand. sendCommand writes outgoing messages in the same framing, and the
 * static helpers draw text, numbers, sprites and image regions.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
    /** 最近按下的原始键码，只由 BattleScreen.updateInput 清除 */
    public static int command = 0;
    /** 游戏模式：5=战斗 */
    public static int mode = 0;
    /** 当前画面：3=结算 */
    public static int screen = 0;
    /** 游戏开关 */
    public static boolean[] flags = new boolean[10];
    /** true 时服务器的战斗更新立即生效，false 时排队由单位播放 */
    public static boolean connected = true;
    /** 手中的卡片 */
    public static Vector cards = new Vector();
    public static PlayerData playerData = new PlayerData();
    public static MessageBox messageBox = new MessageBox();
    public static UnitControl unitControl = new UnitControl();
    /** 背景图 */
    public static Image background;
    /** 程序使用的战斗画面 */
    public static BattleScreen battle = new BattleScreen();
    /** 显示屏，聊天框与画布在其上切换 */
    public static Display display;
    /** 游戏画布 */
    public static Game canvas;
    /** 发往服务器的数据流 */
    public static DataOutputStream out;
    /** 已收到、等待帧循环处理的消息，首字节为类型 */
    public static Vector inbox = new Vector();

    /** 在后台线程中连接服务器并读取消息 */
    public static void open( final String url )
    {
        // The reader loops until a read fails; end of stream or any other IOException is logged
        // with source 2 and ends the thread with no reconnect, while frames keep running.
        new Thread()
        {
            public void run()
            {
                try
                {
                    StreamConnection link = ( StreamConnection )Connector.open( url );
                    Game.out = link.openDataOutputStream();
                    DataInputStream in = link.openDataInputStream();
                    while( true )
                    {
                        int type = in.readUnsignedByte();
                        // The array is one byte longer than the payload so the type sits in front:
                        // a type-5 message with a 3-byte payload becomes a 4-byte array that
                        // handle reads from the start.
                        byte[] message = new byte[1 + in.readUnsignedShort()];
                        message[0] = ( byte )type;
                        in.readFully( message, 1, message.length - 1 );
                        // Messages are only queued here; frame takes them out in arrival order and
                        // decodes them on the frame thread.
                        Game.inbox.addElement( message );
                    }
                }
                catch( IOException ex )
                {
                    Game.logError( -1, 2, "net:" + ex.getMessage(), -1 );
                }
            }
        }.start();
    }

    /**
     * Class-synchronized so a chat send from the UI thread and a key send from the frame thread
     * cannot interleave their bytes. The framing matches the incoming one, with length 0 for null
     * data; key 49 in GameTest sends type 5, length 2, bytes 0 and 1. Game.out must already be
     * set, by open or by a test.
     */
    public static synchronized void sendCommand( byte[] data, int type )
    {
        try
        {
            Game.out.writeByte( type );
            Game.out.writeShort( data == null ? 0 : data.length );
            if( data != null )
            {
                Game.out.write( data );
            }

            Game.out.flush();
        }
        catch( IOException ex )
        {
            Game.logError( -1, 2, "net:" + ex.getMessage(), -1 );
        }
    }

    public static void sendAction( byte[] data, int type )
    {
        Game.sendCommand( data, type );
    }

    /** 处理一条服务器消息：1=战斗开始，5=战斗更新 */
    private static void handle( byte[] message ) throws IOException
    {
        // Types other than 1 and 5 are dropped after their type byte; a payload shorter than its
        // layout throws EOFException, which frame logs.
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( message ) );
        int type = in.readUnsignedByte();
        if( type == 1 )
        {
            byte sideId = in.readByte();
            byte selfId = in.readByte();
            // Speed is stored before reset runs; GameTest expects speed 100 to leave rechargeMax
            // at 5000 once this message is handled.
            Game.playerData.current().speed = in.readShort();
            Game.battle.reset();
            BattleScreen.selfId = selfId;
            Game.battle.sideId = sideId;
            int count = in.readByte();
            // Each unit entry is id and kind, then hp, maxHp, energy and maxEnergy as shorts, 10
            // bytes in all; kind 3 goes to enemyUnits and any other kind to playerUnits.
            for( int index = 0; index < count; ++index )
            {
                Unit unit = new Unit();
                unit.id = in.readByte();
                unit.kind = in.readByte();
                unit.hp = in.readShort();
                unit.maxHp = in.readShort();
                unit.energy = in.readShort();
                unit.maxEnergy = in.readShort();
                ( unit.kind == 3 ? Game.battle.enemyUnits : Game.battle.playerUnits ).addElement( unit );
            }

            // The hand and the summon slots are emptied first, so a later battle start replaces
            // them instead of adding to them.
            Game.cards.removeAllElements();
            count = in.readByte();
            for( int index = 0; index < count; ++index )
            {
                Card card = new Card();
                card.type = in.readByte();
                Game.cards.addElement( card );
            }

            Battle.slots.removeAllElements();
            count = in.readByte();
            for( int index = 0; index < count; ++index )
            {
                UnitSlot unitSlot = new UnitSlot();
                unitSlot.unit = new Unit();
                unitSlot.unit.id = in.readByte();
                unitSlot.unit.side = in.readByte();
                // stats gets one signed short: bytes 9 and -60 give 9*256+196 = 2500.
                unitSlot.unit.stats = new int[] { in.readShort() };
                Battle.slots.addElement( unitSlot );
            }

            // Exactly five key groups follow, each a length byte and that many slot indices; bytes
            // 1,0,2,0,1,0,0,0 give {0}, {0, 1} and three empty groups.
            for( int group = 0; group < 5; ++group )
            {
                BattleScreen.slotGroups[group] = new int[in.readByte()];
                for( int index = 0; index < BattleScreen.slotGroups[group].length; ++index )
                {
                    BattleScreen.slotGroups[group][index] = in.readByte();
                }
            }

            // Units are laid out once all are read, and mode 5 is set last, so frame and paint
            // treat the battle as live only after the whole message is applied.
            Game.battle.layoutUnits();
            Game.mode = 5;
            Game.screen = 0;
        }
        else if( type == 5 )
        {
            // An update is a count, that many ids, code, split, then per id one effect byte, a
            // values1 short, a values2 short and a mode byte, each kind in its own run; a count of
            // 0 leaves every array empty, as in the end message 0, -1, 0.
            byte[] ids = new byte[in.readByte()];
            in.readFully( ids );
            byte code = in.readByte();
            byte split = in.readByte();
            byte[] effects = new byte[ids.length];
            in.readFully( effects );
            short[] values1 = new short[ids.length];
            short[] values2 = new short[ids.length];
            byte[] modes = new byte[ids.length];
            for( int index = 0; index < ids.length; ++index )
            {
                values1[index] = in.readShort();
            }

            for( int index = 0; index < ids.length; ++index )
            {
                values2[index] = in.readShort();
            }

            in.readFully( modes );
            Game.battle.applyCommand( ids, code, split, effects, values1, values2, modes );
        }
    }

    /** 帧循环 */
    public void run()
    {
        // elapsed is wall-clock time between frame starts, so it includes the sleep and the
        // frame's own work; the first frame gets about 0.
        long last = System.currentTimeMillis();
        while( true )
        {
            long now = System.currentTimeMillis();
            this.frame( ( int )( now - last ) );
            last = now;
            // serviceRepaints blocks until the requested paint has run, so each frame is drawn
            // before the loop sleeps.
            this.repaint();
            this.serviceRepaints();
            try
            {
                // The 50 ms sleep holds the loop to about 20 frames a second; an interrupt ends
                // it.
                Thread.sleep( 50 );
            }
            catch( InterruptedException ex )
            {
                return;
            }
        }
    }

    /** 一帧的逻辑：冷却回复、处理服务器消息、处理按键 */
    private synchronized void frame( int elapsed )
    {
        // frame holds the canvas lock throughout, which the tests take to set or read the meters
        // without racing it. Each meter grows by elapsed milliseconds and stops at its maximum:
        // rechargeLeft 4980 with 50 elapsed and a 5000 maximum becomes 5000.
        BattleScreen battle = Game.battle;
        battle.rechargeLeft = Math.min( battle.rechargeLeft + elapsed, battle.rechargeMax );
        battle.readyA = Math.min( battle.readyA + elapsed, battle.readyAMax );
        battle.readyB = Math.min( battle.readyB + elapsed, battle.readyBMax );
        // Every waiting message is handled this frame, oldest first; one that fails to decode is
        // logged with source 3 and its type, and the rest still run.
        while( !Game.inbox.isEmpty() )
        {
            byte[] message = ( byte[] )Game.inbox.firstElement();
            Game.inbox.removeElementAt( 0 );
            try
            {
                Game.handle( message );
            }
            catch( IOException ex )
            {
                Game.logError( -1, 3, "msg:" + ex.getMessage(), message[0] );
            }
        }

        // Input goes on only in battle mode and not on the result screen 3; Game.command is left
        // as it is here.
        if( Game.mode == 5 && Game.screen != 3 )
        {
            battle.updateInput();
        }
    }

    protected void keyPressed( int keyCode )
    {
        // Only the latest key is kept: two presses between frames leave just the second for
        // updateInput.
        Game.command = keyCode;
    }

    protected void paint( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        if( Game.mode == 5 && Game.screen != 3 )
        {
            Game.battle.paint( g );
        }
        else
        {
            g.drawImage( Game.background, 0, 0, 0 );
        }

        // The message box is painted last so it shows over both screens.
        Game.messageBox.paint( g );
    }

    /** value 折回 0..size-1，size 为 0 时为 0 */
    public static int wrap( int value, int size )
    {
        // Java's % keeps the dividend's sign, hence the added size: wrap(-1, 5) gives (-1 + 5) % 5
        // = 4, and wrap(7, 5) gives 2.
        return size == 0 ? 0 : ( value % size + size ) % size;
    }

    public static void drawText( Graphics g, int value, int x, int y, int color )
    {
        Game.drawText( g, String.valueOf( value ), x, y, color );
    }

    public static void drawText( Graphics g, String text, int x, int y, int color )
    {
        g.setColor( color );
        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
    }

    public static void drawNumber( Graphics g, int value, int x, int y )
    {
        Game.drawText( g, value, x, y, 16776960 );
    }

    /** 伤害数值的绝对值，正负号由 drawHpChange 画出 */
    public static String formatDamage( int value )
    {
        return String.valueOf( Math.abs( value ) );
    }

    /** 遮住冷却中槽位未充满的部分 */
    public static void drawRect( Graphics g, int x, int y, int width, int height )
    {
        g.setColor( 0 );
        g.fillRect( x, y, width, height );
    }

    public static void drawImageRegion( Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height )
    {
        g.drawRegion( image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT );
    }

    /** 画图表中的一帧：图表自 (srcX, srcY) 起分为 columns 列 rows 行 */
    public static void drawSprite( Graphics g, Image image, int x, int y, int srcX, int srcY, int columns, int rows, int frame )
    {
        // The sheet area right of srcX and below srcY is split evenly, remainders dropped, and
        // frames count row by row: a 64 px wide sheet, srcX 0 and 4 columns give width 16, and
        // frame 5 is column 1, row 1.
        int width = ( image.getWidth() - srcX ) / columns;
        int height = ( image.getHeight() - srcY ) / rows;
        Game.drawImageRegion( g, image, x, y, srcX + frame % columns * width, srcY + frame / columns * height, width, height );
    }

    /** 在屏幕顶部显示自己的生命和能量 */
    public static void drawUnitInfo( Graphics g, int hp, int maxHp, int energy, int maxEnergy )
    {
        Game.drawText( g, hp + "/" + maxHp, 2, 0, 16711680 );
        Game.drawText( g, energy + "/" + maxEnergy, 66, 0, 4210943 );
    }

    public static void logError( int code, int source, String text, int detail )
    {
        // Errors go to standard output; callers pass source 2 for network, 3 for message decoding
        // and 4 for chat encoding.
        System.out.println( "error " + code + "," + source + "," + detail + ": " + text );
    }
}
