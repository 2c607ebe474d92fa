/**
 * Holds only a speed, written from each battle-start message.
 */
public final class Role
{
    /** 速度，缩短出卡冷却 */
    public int speed;
}
