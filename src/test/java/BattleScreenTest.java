/*
 * Tests BattleScreen without the emulator: setUp puts two kind-3 units, ids 3 and 4, with hp 50
 * and energy 40, into enemyUnits. Updates sent with Game.connected false are expected to queue
 * until a live update, which must apply every queued one, even past a removed unit; the last test
 * checks that each summon slot waits on its side's meter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** BattleScreen's rules on its own, without the emulator or a frame loop. */
public final class BattleScreenTest
{
    BattleScreen battle = new BattleScreen();
    Unit first = new Unit();
    Unit second = new Unit();

    @Before
    public void setUp()
    {
        Game.mode = 5;
        Game.screen = 0;
        first.id = 3;
        second.id = 4;
        for( Unit unit : new Unit[] { first, second } )
        {
            unit.kind = 3;
            unit.hp = 50;
            unit.energy = 40;
            battle.enemyUnits.addElement( unit );
        }
    }

    /** An update of hp only (mode 1) for one unit, queued or live. */
    void update( boolean live, Unit unit, int hp )
    {
        update( live, unit, hp, 7 );
    }

    void update( boolean live, Unit unit, int hp, int code )
    {
        Game.connected = live;
        // One target with effect 64, values1 hp, values2 9 and mode 1, so energy is expected to
        // stay 40.
        battle.applyCommand( new byte[] { unit.id }, ( byte )code, ( byte )0, new byte[] { 64 }, new short[] { ( short )hp }, new short[] { 9 },
                new byte[] { 1 } );
    }

    @Test
    public void queuedUpdateIsFlushedWithItsOwnValues()
    {
        // The queued hp 30 and effect 64 must be in place once the live call returns, with first's
        // queue empty.
        update( false, first, 30 );
        update( true, second, 50 );
        assertEquals( 30, first.hp );
        assertEquals( 40, first.energy );
        assertEquals( 64, first.effect );
        assertEquals( 0, first.orders.size() );
    }

    @Test
    public void everyQueuedUpdateIsFlushed()
    {
        update( false, first, 30 );
        update( false, second, 20 );
        update( true, first, 30 );
        assertEquals( 20, second.hp );
    }

    @Test
    public void theUnitAfterARemovedOneIsFlushed()
    {
        // Code -50 removes first; second, queued behind it, must still get hp 20.
        update( false, first, 0, -50 );
        update( false, second, 20 );
        update( true, first, 30 );
        assertEquals( 1, battle.enemyUnits.size() );
        assertEquals( 20, second.hp );
    }

    @Test
    public void summonRequestsUseTheMeterOfTheirSide()
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Game.out = new DataOutputStream( sent );
        BattleScreen.phase = 1;
        // Two slots: id 10 on side 2 and id 11 on side 3.
        for( int side = 2; side <= 3; ++side )
        {
            UnitSlot unitSlot = new UnitSlot();
            unitSlot.unit = new Unit();
            unitSlot.unit.id = ( byte )( 8 + side );
            unitSlot.unit.side = side;
            battle.selectedTargets.addElement( unitSlot );
        }

        battle.readyB = 0;
        Game.command = 49;
        battle.updateInput();
        // Key 49 must send type 78, length 1, id 10, and empty meter A.
        assertArrayEquals( new byte[] { 78, 0, 1, 10 }, sent.toByteArray() );
        assertEquals( 0, battle.readyA );
        // the side-3 unit waits for meter B, whatever meter A holds
        Game.command = 50;
        battle.updateInput();
        assertArrayEquals( new byte[] { 78, 0, 1, 10 }, sent.toByteArray() );
    }
}
