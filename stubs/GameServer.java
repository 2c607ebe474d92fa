/*
 * A plain stand-in for the game's server, which is not part of this project. It lets the game's
 * own code run: it starts a battle, answers cards with hp changes, lets the first enemy strike
 * back, ends the battle and starts the next. Run with: java stubs/GameServer.java [port]
 * It listens on the loopback address only. Each message: one byte type, an unsigned short
 * payload length, the payload.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public final class GameServer
{
    /** 单位编号 1 为玩家自己，2 为友方，3-5 为敌方 */
    public static final byte SELF = 1;
    public short[] hp = new short[6];
    public short[] maxHp = { 0, 120, 100, 60, 60, 60 };
    public short[] energy = { 0, 50, 30, 20, 20, 20 };
    public boolean[] removed = new boolean[6];
    /** 已结算的命中次数 */
    public int hits;
    public boolean over;
    public DataOutputStream out;
    public Timer timer = new Timer( true );

    public static void main( String[] args ) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 7700;
        ServerSocket server = new ServerSocket( port, 1, InetAddress.getLoopbackAddress() );
        System.out.println( "stand-in game server on " + server.getLocalSocketAddress() );
        while( true )
        {
            Socket socket = server.accept();
            System.out.println( "game connected" );
            GameServer session = new GameServer();
            try
            {
                session.out = new DataOutputStream( socket.getOutputStream() );
                session.start();
                session.serve( new DataInputStream( socket.getInputStream() ) );
            }
            catch( IOException ex )
            {
                System.out.println( "game disconnected: " + ex.getMessage() );
            }

            session.timer.cancel();
            socket.close();
        }
    }

    public synchronized void send( int type, byte[] payload ) throws IOException
    {
        this.out.writeByte( type );
        this.out.writeShort( payload.length );
        this.out.write( payload );
        this.out.flush();
    }

    /** 战斗开始：阵营 1，五个单位，五张卡，两个召唤槽，五个按键组 */
    public synchronized void start() throws IOException
    {
        this.hits = 0;
        this.over = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream( bytes );
        data.writeByte( 1 );
        data.writeByte( SELF );
        data.writeShort( 150 );
        data.writeByte( 5 );
        for( int id = 1; id <= 5; ++id )
        {
            this.hp[id] = this.maxHp[id];
            this.removed[id] = false;
            data.writeByte( id );
            data.writeByte( id < 3 ? id : 3 );
            data.writeShort( this.hp[id] );
            data.writeShort( this.maxHp[id] );
            data.writeShort( this.energy[id] );
            data.writeShort( this.energy[id] );
        }

        // 0 打敌方，7 治疗己方，1 无需目标，3 打敌方，8 无需目标
        byte[] cards = { 0, 7, 1, 3, 8 };
        data.writeByte( cards.length );
        data.write( cards );
        // 两个召唤槽：{单位编号, 阵营, stats[0]}
        data.writeByte( 2 );
        data.writeByte( 10 );
        data.writeByte( 2 );
        data.writeShort( 1500 );
        data.writeByte( 11 );
        data.writeByte( 3 );
        data.writeShort( 2500 );
        // 按键组：1 键 {0}，2 键 {1, 2}，3 键 {3, 4}，4、5 键为空
        data.write( new byte[] { 1, 0, 2, 1, 2, 2, 3, 4, 0, 0 } );
        this.send( 1, bytes.toByteArray() );
    }

    /** 战斗更新：ids, code, split 0, effects, 生命, 能量, modes */
    public void update( byte[] ids, int code, byte[] effects, byte[] modes ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream( bytes );
        data.writeByte( ids.length );
        data.write( ids );
        data.writeByte( code );
        data.writeByte( 0 );
        data.write( effects );
        for( int index = 0; index < ids.length; ++index )
        {
            data.writeShort( this.hp[ids[index]] );
        }

        for( int index = 0; index < ids.length; ++index )
        {
            data.writeShort( this.energy[ids[index]] );
        }

        data.write( modes );
        this.send( 5, bytes.toByteArray() );
    }

    public void serve( DataInputStream in ) throws IOException
    {
        while( true )
        {
            int type = in.readUnsignedByte();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully( payload );
            if( type == 5 && payload.length == 2 )
            {
                System.out.println( "card " + payload[1] + " on target " + payload[0] );
                this.play( payload[0], payload[1] );
            }
            else if( type == 78 && payload.length == 1 )
            {
                System.out.println( "78: request unit " + payload[0] );
            }
            else if( type == 72 || type == 73 )
            {
                System.out.println( type + ( payload.length > 0 ? " with " + payload.length + " bytes" : "" ) );
            }
            else
            {
                System.out.println( "type " + ( byte )type + ": " + new String( payload, "UTF-8" ) );
            }
        }
    }

    /** 结算一张卡：敌方目标 -20，己方目标 +20；每三次命中重击加倍，每五次失误 */
    public synchronized void play( byte target, byte card ) throws IOException
    {
        if( this.over )
        {
            return;
        }

        byte[] targets = new byte[6];
        int count = 0;
        for( int id = 1; id <= 5; ++id )
        {
            if( !this.removed[id] && this.hp[id] > 0 && ( target == 0 ? id >= 3 : id == target ) )
            {
                targets[count++] = ( byte )id;
            }
        }

        byte[] ids = new byte[count + 1];
        byte[] effects = new byte[count + 1];
        byte[] modes = new byte[count + 1];
        ids[0] = SELF;
        for( int index = 0; index < count; ++index )
        {
            byte id = targets[index];
            int change = id >= 3 ? -20 : 20;
            ++this.hits;
            if( this.hits % 5 == 0 )
            {
                effects[index + 1] = -128;
                change = 0;
            }
            else if( this.hits % 3 == 0 )
            {
                effects[index + 1] = 64;
                change *= 2;
            }

            this.hp[id] = ( short )Math.max( 0, Math.min( this.maxHp[id], this.hp[id] + change ) );
            ids[index + 1] = id;
            modes[index + 1] = 1;
        }

        this.update( ids, card, effects, modes );
        byte striker = 0;
        for( byte id = 3; id <= 5; ++id )
        {
            if( !this.removed[id] && this.hp[id] <= 0 )
            {
                this.removed[id] = true;
                this.update( new byte[] { id }, -50, new byte[1], new byte[1] );
            }
            else if( !this.removed[id] && striker == 0 )
            {
                striker = id;
            }
        }

        if( striker == 0 )
        {
            this.end( -1 );
            return;
        }

        this.hp[SELF] = ( short )Math.max( 0, this.hp[SELF] - 15 );
        this.update( new byte[] { striker, SELF }, 111, new byte[2], new byte[] { 0, 1 } );
        if( this.hp[SELF] == 0 )
        {
            this.end( -2 );
        }
    }

    /** 结束战斗，三秒后开始下一场 */
    public void end( int code ) throws IOException
    {
        this.over = true;
        this.update( new byte[0], code, new byte[0], new byte[0] );
        this.timer.schedule( new TimerTask()
        {
            public void run()
            {
                try
                {
                    GameServer.this.start();
                }
                catch( IOException ex )
                {
                    System.out.println( "next battle not sent: " + ex.getMessage() );
                }
            }
        }, 3000 );
    }
}
