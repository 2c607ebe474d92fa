/*
 * End-to-end tests: a loopback ServerSocket plays the server, a temporary JAD sets Server-URL to
 * it and Battle-Live to true, and MicroEmulator's headless runner starts GameMIDlet, whose reader
 * thread connects back. Tests write framed messages to toGame, read the game's sends from fromGame
 * and poll shared static state with await. The MIDlet starts once for the class, so each test
 * begins by sending its own battle start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Starts the MIDlet in the emulator's headless device and plays the server on a loopback socket. */
public final class GameTest
{
    static DataInputStream fromGame;
    static DataOutputStream toGame;

    @BeforeClass
    public static void startProgram() throws Exception
    {
        // Port 0 takes any free port; the JAD below carries the chosen one.
        ServerSocket listener = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
        File jad = File.createTempFile( "game", ".jad" );
        jad.deleteOnExit();
        FileWriter writer = new FileWriter( jad );
        writer.write( "MIDlet-1: Game,,GameMIDlet\nServer-URL: socket://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + listener.getLocalPort() + "\nBattle-Live: true\n" );
        writer.close();
        // The system class loader lets the tests read the same static Game fields the MIDlet runs
        // on.
        Headless.main( new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMIDlet" } );
        // accept and later reads time out after 10 s, so a game that never connects or never sends
        // fails instead of hanging.
        listener.setSoTimeout( 10000 );
        Socket link = listener.accept();
        link.setSoTimeout( 10000 );
        fromGame = new DataInputStream( link.getInputStream() );
        toGame = new DataOutputStream( link.getOutputStream() );
    }

    static void send( int type, byte[] payload ) throws IOException
    {
        toGame.writeByte( type );
        toGame.writeShort( payload.length );
        toGame.write( payload );
        toGame.flush();
    }

    /** Side 1, self 1, speed 100; own unit 1 and ally 2, enemies 3 and 4; cards of type 1 and 0; two slots; groups {0} and {0, 1}. */
    static void startBattle() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream( bytes );
        // Side 1, self 1, speed as the short 0,100 = 100, then 4 units.
        data.write( new byte[] { 1, 1, 0, 100, 4 } );
        for( int id = 1; id <= 4; ++id )
        {
            // Units 1 and 2 get kinds 1 and 2; 3 and 4 get kind 3, making them enemies.
            data.write( new byte[] { ( byte )id, ( byte )( id < 3 ? id : 3 ) } );
            data.writeShort( 50 );
            data.writeShort( 50 );
            data.writeShort( 40 );
            data.writeShort( 40 );
        }

        // The slot stats shorts are 5,-36 = 1500 and 9,-60 = 2500.
        data.write( new byte[] { 2, 1, 0, 2, 10, 2, 5, -36, 11, 3, 9, -60, 1, 0, 2, 0, 1, 0, 0, 0 } );
        // mode goes to 0 first so the wait ends on this start, not an earlier one; connected true
        // makes its updates apply at once.
        Game.mode = 0;
        Game.connected = true;
        send( 1, bytes.toByteArray() );
        await( "battle start handled", new Condition()
        {
            public boolean holds()
            {
                return Game.mode == 5;
            }
        } );
    }

    interface Condition
    {
        boolean holds();
    }

    static void await( String what, Condition condition ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while( !condition.holds() )
        {
            if( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "timed out: " + what );
            }

            Thread.sleep( 10 );
        }
    }

    static int[] ids( java.util.Vector units )
    {
        int[] ids = new int[units.size()];
        for( int index = 0; index < ids.length; ++index )
        {
            ids[index] = ( ( Unit )units.elementAt( index ) ).id;
        }

        return ids;
    }

    @Test
    public void battleStartIsReadIntoTheBattle() throws Exception
    {
        startBattle();
        BattleScreen battle = Game.battle;
        assertEquals( 1, BattleScreen.selfId );
        assertEquals( 1, battle.sideId );
        // Speed 100 is expected to give rechargeMax 5000.
        assertEquals( 5000, battle.rechargeMax );
        assertArrayEquals( new int[] { 3, 4 }, ids( battle.enemyUnits ) );
        assertArrayEquals( new int[] { 1, 2 }, ids( battle.playerUnits ) );
        Unit enemy = battle.findUnit( ( byte )4 );
        assertEquals( 50, enemy.hp );
        assertEquals( 40, enemy.maxEnergy );
        assertEquals( 15, enemy.barX );
        assertEquals( 1, ( ( Card )Game.cards.elementAt( 0 ) ).type );
        assertEquals( 2, Battle.slots.size() );
        Unit slotUnit = ( ( UnitSlot )Battle.slots.elementAt( 1 ) ).unit;
        assertEquals( 11, slotUnit.id );
        assertEquals( 3, slotUnit.side );
        assertEquals( 2500, slotUnit.stats[0] );
        assertArrayEquals( new int[] { 0, 1 }, BattleScreen.slotGroups[1] );
        assertEquals( 0, BattleScreen.slotGroups[2].length );
    }

    @Test
    public void keyIsSentToTheServer() throws Exception
    {
        startBattle();
        // The test thread stores the key; the frame thread handles it and sends type 5, length 2,
        // payload 0 and 1, which the blocking reads below wait for.
        Game.canvas.keyPressed( 49 );
        assertEquals( 5, fromGame.readUnsignedByte() );
        assertEquals( 2, fromGame.readUnsignedShort() );
        assertEquals( 0, fromGame.readByte() );
        assertEquals( 1, fromGame.readByte() );
        // The meter check holds the canvas lock that frame uses while refilling.
        synchronized( Game.canvas )
        {
            assertEquals( true, Game.battle.rechargeLeft < Game.battle.rechargeMax );
        }
    }

    @Test
    public void liveUpdateChangesHp() throws Exception
    {
        startBattle();
        // One id 3, code 7, split 0, effect 64, values1 30, values2 5, mode 1; mode 1 writes hp
        // only, so energy stays 40.
        send( 5, new byte[] { 1, 3, 7, 0, 64, 0, 30, 0, 5, 1 } );
        final Unit enemy = Game.battle.findUnit( ( byte )3 );
        await( "update applied", new Condition()
        {
            public boolean holds()
            {
                return enemy.hp == 30;
            }
        } );
        assertEquals( 64, enemy.effect );
        assertEquals( 40, enemy.energy );
    }

    @Test
    public void frameLoopRefillsTheMeters() throws Exception
    {
        startBattle();
        final BattleScreen battle = Game.battle;
        synchronized( Game.canvas )
        {
            battle.rechargeLeft = 0;
            battle.readyA = 0;
            battle.readyB = battle.readyBMax - 200;
        }

        // 300 ms covers several 50 ms frames: enough to fill readyB from 200 short, while the
        // other two are expected not to fill.
        Thread.sleep( 300 );
        assertEquals( battle.readyBMax, battle.readyB );
        assertEquals( true, battle.rechargeLeft > 0 && battle.rechargeLeft < battle.rechargeMax );
        assertEquals( true, battle.readyA > 0 && battle.readyA < battle.readyAMax );
    }

    @Test
    public void framePaintsTheBattle() throws Exception
    {
        startBattle();
        Image image = Image.createImage( 128, 128 );
        synchronized( Game.canvas )
        {
            // paint is called directly under the canvas lock, so frame cannot change the battle
            // mid-draw.
            Game.canvas.paint( image.getGraphics() );
        }

        int[] pixel = new int[1];
        // the frame of the second bottom-bar slot
        image.getRGB( pixel, 0, 1, 15, 111, 1, 1 );
        // The mask drops the alpha byte from getRGB's ARGB value.
        assertEquals( 8026746, pixel[0] & 16777215 );
        // the hp gauge of enemy 3, full
        Unit enemy = Game.battle.findUnit( ( byte )3 );
        image.getRGB( pixel, 0, 1, enemy.barX + 6, enemy.barY - 20, 1, 1 );
        // A full hp gauge is expected to be pure red, 0xFF0000, the colour Unit.update passes.
        assertEquals( 16711680, pixel[0] & 16777215 );
    }

    @Test
    public void queuedUpdatePlaysOutBeforeTheBattleEnds() throws Exception
    {
        startBattle();
        Game.connected = false;
        // ids {1, 3}, code 7, split 0, effects {0, 64}, values 1 {50, 30}, values 2 {40, 40}, modes {0, 1}; then the end, code -1
        send( 5, new byte[] { 2, 1, 3, 7, 0, 0, 64, 0, 50, 0, 30, 0, 40, 0, 40, 0, 1 } );
        // Count 0, code -1, split 0: the end of battle with no targets.
        send( 5, new byte[] { 0, -1, 0 } );
        await( "both updates queued", new Condition()
        {
            public boolean holds()
            {
                return Game.battle.commandQueue.size() == 2;
            }
        } );
        Unit enemy = Game.battle.findUnit( ( byte )3 );
        Image image = Image.createImage( 128, 128 );
        // Each paint is expected to play queued orders; up to 40 are tried, stopping once screen 3
        // is reached.
        for( int frame = 0; frame < 40 && Game.screen != 3; ++frame )
        {
            synchronized( Game.canvas )
            {
                Game.canvas.paint( image.getGraphics() );
            }
        }

        // The end must not show before enemy 3's order played: its queue is empty with hp 30 and
        // effect 64.
        assertEquals( 3, Game.screen );
        assertEquals( 0, enemy.orders.size() );
        assertEquals( 30, enemy.hp );
        assertEquals( 64, enemy.effect );
    }
}
