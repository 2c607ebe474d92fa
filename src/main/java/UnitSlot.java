/**
 * Holds one summonable Unit, built from each battle-start slot entry.
 */
public final class UnitSlot
{
    /** 槽位中的单位 */
    public Unit unit;
}
