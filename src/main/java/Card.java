import javax.microedition.lcdui.Image;

public final class Card
{
    /** 卡片图标表，每个图标 15x15：类型 0-14 在前，115-119 接在其后 */
    public static Image sheet;
    /** 卡片类型 */
    public byte type;

    public static Image icon( byte type )
    {
        return Image.createImage( Card.sheet, ( type < 15 ? type : type - 100 ) * 15, 0, 15, 15, 0 );
    }
}
