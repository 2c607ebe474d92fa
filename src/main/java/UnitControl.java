/**
 * Sends a unit's id as a one-byte payload under the given action type.
 */
public final class UnitControl
{
    /** 向服务器发送对单位的操作 */
    public final void request( Unit unit, int action )
    {
        Game.sendCommand( new byte[] { unit.id }, action );
    }
}
