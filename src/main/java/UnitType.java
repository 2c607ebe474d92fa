/**
 * Declares no fields or methods.
 */
public final class UnitType
{
}
