/*
 * Shared list of summonable unit slots, refilled by each battle-start message.
 */
import java.util.Vector;

public final class Battle
{
    /** 可召唤单位的槽位 */
    public static Vector slots = new Vector();
}
