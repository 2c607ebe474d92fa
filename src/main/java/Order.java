public final class Order
{
    /** 剩余等待帧数，-1 表示尚未开始 */
    public int delay;
    /** 优先级：0 立即执行，-3 延后三帧 */
    public byte priority;
    /** 指令数据 */
    public Object data;
}
