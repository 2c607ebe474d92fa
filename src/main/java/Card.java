/*
 * Cards carry a type; icon cuts each type's 15x15 icon from the sheet once and caches it.
 */
import javax.microedition.lcdui.Image;

public final class Card
{
    /** 卡片图标表，每个图标 15x15：类型 0-14 在前，115-119 接在其后 */
    public static Image sheet;
    /** 已从图标表切出的图标，按图标表中的位置 */
    public static Image[] icons = new Image[20];
    /** 卡片类型 */
    public byte type;

    public static Image icon( byte type )
    {
        // Types 0-14 use indices 0-14 and 115-119 use 15-19; type 117 gives index 17, cut at x
        // 255.
        int index = type < 15 ? type : type - 100;
        if( Card.icons[index] == null )
        {
            Card.icons[index] = Image.createImage( Card.sheet, index * 15, 0, 15, 15, 0 );
        }

        return Card.icons[index];
    }
}
