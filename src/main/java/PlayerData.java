/**
 * Wraps one Role; current() returns it, and battle start writes its speed.
 */
public final class PlayerData
{
    /** 当前角色 */
    public Role role = new Role();

    public final Role current()
    {
        return this.role;
    }
}
