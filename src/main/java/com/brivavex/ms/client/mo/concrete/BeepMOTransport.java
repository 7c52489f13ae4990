/*
 * Sends and fetches MO (uplink) messages to a gateway over one BEEP channel on a TCP socket, and
 * can query per-product queue counts. send, receive and queryQueuesInfo share one path: reconnect
 * through connect() when isConnected() says the link is unusable, reset the shared BeepReply
 * listener, send one MSG built by a format method, then block on reply.getNextReply() and either
 * turn an ERR into MSException or decode the reply with a parse method. The reply, tmpBytes and
 * buffer fields are shared by every call, and the methods that use them are synchronized on the
 * instance. main is a command-line driver for the three request kinds.
 */
package com.brivavex.ms.client.mo.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.beep.BeepReply;
import com.brivavex.ms.client.mo.MOTransport;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.MyBeepError;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.beepcore.beep.core.BEEPError;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.InputDataStream;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.OutputDataStream;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.transport.tcp.TCPSession;

/**
 * One instance holds at most one session and channel at a time; host, port and profileUri must be
 * set before the first request, because connect() reads them directly.
 */
public class BeepMOTransport implements MOTransport
{
    protected String profileUri;//beep协议的标识符
    
    protected String host;//上行网关的TCP地址
    
    protected int port;//上行网关的TCP端口
    
    protected Session session;//TCP的session
    
    protected Channel channel;//Beep的Channel

    protected Socket socket;
    
    protected String version = "1.0.0";//当前的MO消息传输协议的版本
    
    /**
     * Registered on each new session in connect() and removed in close(); its timeout is
     * overwritten before every request, so the 30000 here only matters until the first call.
     */
    protected BeepReply reply = new BeepReply(30000);//用来接收BEEP传递的消息
  
    /**
     * Milliseconds passed to Socket.connect.
     */
    protected int connectTimeout = 5000;//连接上行网关的连接超时时间，可以用set方法进行设置
    
    /**
     * Acts as a floor for the socket's SO_TIMEOUT: connect() uses the larger of this and the
     * per-call value, e.g. receive(p, 5000) passes 10000 and max(10000, 3600000) gives 3600000 ms.
     */
    protected int readTimeout = 3600000;//读取上行网关返回超时时间，可以用set方法进行设置
    
    public BeepMOTransport()
    {
    }
    
    public void setConnectTimeout(int timeout)
    {
        this.connectTimeout = timeout;
    }
    
    public void setReadTimeout(int timeout)
    {
        this.readTimeout = timeout;
    }
    
    public void setProfileUri(String uri)
    {
        this.profileUri = uri;
    }
    
    public void setHost(String host)
    {
        this.host = host;
    }
    
    public void setPort(int port)
    {
        this.port = port;
    }
    
    /**
     * 与上行网关建立连接
     * 
     * @throws Exception
     */
    protected void connect(long readtimeout) throws Exception
    {
        // Tears down any earlier session first, so a reconnect after a failure does not leave the
        // old socket open or the shared listener attached to it; each close step has its own try
        // so one failure does not skip the rest.
        if(session != null)
        {
            try
            {
                session.close();
            }
            catch(Exception e)
            {
                System.err.println("Beep: close previous session error when create newly session.");
                e.printStackTrace();
            }
            try
            {
                if(!socket.isClosed()) socket.close();
            }
            catch(Exception e)
            {
                //Silent
            }
            // Detaches the shared reply so the dead session stops feeding events into it before it
            // is reused on the new session.
            session.removeSessionListener(reply);
        }
        // Fields are cleared even when there was no session, so if anything below throws,
        // isConnected() reports false and the next request reconnects.
        session = null;
        channel = null;
        socket = null;

        try
        {
            ProfileRegistry pr = new ProfileRegistry();
            
            // socket is assigned before connecting so the catch below can close it on failure; it
            // stays null only if the registry constructor throws.
            socket = new Socket();
            socket.connect(new InetSocketAddress(host,port),connectTimeout);
            // SO_TIMEOUT takes an int, so the larger long is cast; send() passes 0, which leaves
            // readTimeout in charge.
            socket.setSoTimeout((int)Math.max(readtimeout,readTimeout));
            session = TCPSession.createInitiator(socket,pr);
        }
        catch(ConnectException e)
        {
            //连接失败时，先等待1秒再抛出
            try{Thread.sleep(1000);}catch(InterruptedException e1){e1.printStackTrace();};
            // Rethrown after the pause, so a caller that retries at once makes at most about one
            // attempt per second.
            throw e;
        }
        catch(Exception e)
        {
            try
            {
                if(socket != null && !socket.isClosed()) socket.close();
            }
            catch(Exception e1)
            {
                //Silent
            }
            // Prefixing "" turns a null message into the text "null", so the indexOf checks cannot
            // throw.
            String message = ""+e.getMessage();
            if(message.indexOf("Connection refused") >= 0 || message.indexOf("Connection reset") >= 0)
            {
                //连接被拒绝或被重置时，先等待1秒再抛出
                try{Thread.sleep(1000);}catch(InterruptedException e1){e1.printStackTrace();};
            }
            throw e;
        }
        
        try
        {
            // If starting the channel fails, the error propagates with channel still null; the
            // session stays open until the next connect() or close() shuts it.
            channel = session.startChannel(profileUri);
        }
        catch(BEEPError e)
        {
            throw e;
        }
        // The listener is added only once a channel exists, matching the removal done in close()
        // and connect().
        session.addSessionListener(reply);
    }
    
    
    /**
     * 关闭当前的连接
     *
     */
    public void close()
    {
        // Clearing channel first makes isConnected() false even if closing the session throws; the
        // socket field itself is not reset here.
        channel = null;
        if(session != null)
        {
            try
            {
                session.close();
            }
            catch(Exception e)
            {
                System.err.println("Beep: close previous session error when create newly session.");
                e.printStackTrace();
            }
            try
            {
                if(!socket.isClosed()) socket.close();
            }
            catch(Exception e)
            {
                //Silent
            }
            session.removeSessionListener(reply);
        }
        session = null;
    }
    
    /**
     * 当前连接是否可用
     * 
     * @return
     */
    protected boolean isConnected()
    {
        // Each check covers a different way the link can be lost: channel dropped after an error,
        // session closed, session in states 5 to 8, or no socket behind the TCP session.
        if(channel == null) return false;
        if(session == null)return false;
        //状态5、6、7、8表示session已不可用
        if(session.getState() == 6 || session.getState() == 7 || session.getState() == 5 || session.getState() == 8) return false;
        // The cast holds because every session here comes from TCPSession.createInitiator.
        if(((TCPSession)session).getSocket() == null) return false;
        return true;
    }
    
    /**
     * Uses connect(0), so the socket read timeout is readTimeout, while the wait for the reply is
     * fixed at 30000 ms.
     */
    synchronized public void send(MOMessage message) throws Exception
    {
        if(!isConnected())
        {
            try
            {
                connect(0);
            }
            catch(BEEPException e)
            {
                throw e;
            }
        }
        if(channel == null)throw new Exception("connect failed.");
        // Clearing the listener before sending makes getNextReply() return the answer to this MSG
        // rather than one left from an earlier request.
        reply.reset();
        reply.setTimeout(30000);
        
        OutputDataStream ods = formatMoMessage(message);
        try
        {
            channel.sendMSG(ods,reply);
        }
        catch(BEEPException e)
        {
            // Dropping the channel forces the next call to reconnect, and connect() then closes
            // the old session.
            channel = null;
            throw e;
        }
        
        try
        {
            Message m = reply.getNextReply();
            //3: ERR
            if(m.getMessageType() == 3)
            {
                BEEPError be = MyBeepError.messageToBeepError(m);
                // An ERR with code 599 has its text rebuilt into an exception by
                // MSException.parser; any other code becomes a plain MSException with the error
                // text.
                if(be.getCode() == 599)
                {
                    throw MSException.parser(be.getMessage());
                }
                throw new MSException(be.getMessage());
            }
            // A successful send carries no data the caller needs; up to 1024 bytes of the reply
            // body are read into tmpBytes and ignored.
            InputDataStreamAdapter adapter = m.getDataStream().getInputStream();
            adapter.read(tmpBytes);
        }
        catch(MSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            channel= null;
            throw e;
        }
    }
    
    /**
     * 获得MO消息，不等待
     * 
     * @param productid MO消息所属的产品
     * 
     * @return MOMessage 消息，如果当前没有消息的话，返回null
     */
    synchronized public MOMessage receive(String productid) throws Exception
    {
        // A zero timeout makes connect use readTimeout for the socket and sets the reply wait to
        // 2*0.
        return receive(productid, 0);
    }
    
    /**
     * 获得MO消息
     * 
     * @param productid MO消息所属的产品
     * @param timeout 如果当前不存在MO消息，等待的超时时间<ol>
     *        <li>如果等待超时时间大于0，产品的消息服务器在处理请求的时候，由于参数里timeout>0，所以即使消息队列里
     *        没有消息也会等待，客户端读取数据的等待超时时间是2倍的服务器端等待时间</li></ol>
     * 
     * @return MOMessage 消息，如果当前没有消息的话，返回null
     */
    synchronized public MOMessage receive(String productid, long timeout) throws Exception
    {
        if(!isConnected())
        {
            try
            {
                // Both the socket floor and the reply wait are twice the server-side wait: with
                // timeout 5000 the server is told 5000, the reply wait is 10000 and SO_TIMEOUT is
                // max(10000, readTimeout).
                connect(2*timeout);
            }
            catch(BEEPException e)
            {
                throw e;
            }
        }
        if(channel == null)throw new Exception("connect failed.");
        reply.reset();
        reply.setTimeout(2*timeout);
        
        OutputDataStream ods = formatReceive(productid,timeout);
        try
        {
            channel.sendMSG(ods,reply);
        }
        catch(BEEPException e)
        {
            channel = null;
            throw e;
        }
        
        try
        {
            Message m = reply.getNextReply();
            //3: ERR, 2: RPY
            if(m.getMessageType() == 3)
            {
                BEEPError be = MyBeepError.messageToBeepError(m);
                if(be.getCode() == 599)
                {
                    throw MSException.parser(be.getMessage());
                }
                throw new MSException(be.getMessage());
            }
            // Only an RPY carries a message body; any other non-ERR type has its body read into
            // tmpBytes, ignored, and yields null.
            if(m.getMessageType() == 2)
            {
                InputDataStream data = m.getDataStream();
                MOMessage mo = parseMoMessage(data);
                // parseMoMessage returns null when the gateway flags the reply as empty, which
                // callers see as "no message waiting".
                if(mo != null)
                {
                    return mo;
                }
                return null;
            }
            else
            {
                InputDataStreamAdapter adapter = m.getDataStream().getInputStream();
                adapter.read(tmpBytes);
                return null;
            }
        }
        catch(MSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            channel= null;
            throw e;
        }
    }
    
    /**
     * Same request cycle as receive, sending a query_info request; the result maps product id to
     * an Integer count.
     */
    synchronized public Map queryQueuesInfo(String[] productIds,long timeout) throws Exception
    {
        if(!isConnected())
        {
            try
            {
                connect(2*timeout);
            }
            catch(BEEPException e)
            {
                throw e;
            }
        }
        if(channel == null)throw new Exception("connect failed.");
        reply.reset();
        reply.setTimeout(2*timeout);
        
        OutputDataStream ods = formatQueryQueuesInfo(productIds,timeout);
        try
        {
            channel.sendMSG(ods,reply);
        }
        catch(BEEPException e)
        {
            channel = null;
            throw e;
        }
        
        try
        {
            Message m = reply.getNextReply();
            //3: ERR, 2: RPY
            if(m.getMessageType() == 3)
            {
                BEEPError be = MyBeepError.messageToBeepError(m);
                if(be.getCode() == 599)
                {
                    throw MSException.parser(be.getMessage());
                }
                throw new MSException(be.getMessage());
            }
            // An RPY body is parsed into the map; any other non-ERR reply has its body read and
            // ignored, and control falls through to the empty map at the end.
            if(m.getMessageType() == 2)
            {
                InputDataStream data = m.getDataStream();
                Map  map = parseQueuesInfo(data);
                return map;
            }
            else
            {
                InputDataStreamAdapter adapter = m.getDataStream().getInputStream();
                adapter.read(tmpBytes);
            }
        }
        catch(MSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            channel= null;
            throw e;
        }
        return new HashMap();
    }
    
    /**
     * Scratch array for reading reply bodies in 1024-byte chunks; the drain reads in send, receive
     * and queryQueuesInfo take a single chunk and ignore it.
     */
    protected byte[] tmpBytes = new byte[1024];
    
    /**
     * 从网络流中还原出一条消息
     * 
     * @param data
     * @return
     */
    synchronized public MOMessage parseMoMessage(InputDataStream data) throws Exception
    {
        InputDataStreamAdapter adapter = data.getInputStream();
        // An "empty-message" header equal to "true", ignoring case, means there is no body to
        // decode, so the method returns null without touching buffer.
        String s = adapter.getHeaderValue("empty-message");
        if(s.equalsIgnoreCase("true"))return null;
        buffer.reset();
        int n = 0;
        // Each read waits at most 3000 ms; the loop appends chunks until read returns zero or
        // less, so the whole serialized object is in buffer before decoding starts.
        while((n = adapter.read(tmpBytes, 0, tmpBytes.length, 3000)) > 0)
        {
            buffer.write(tmpBytes, 0, n);
        }
        
        // Only the first size() bytes of the shared buffer are decoded, since the array can still
        // hold data from an earlier, longer call.
        ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(buffer.getBuffer(),0,buffer.size()));
        // The filter pattern accepts classes under java.** and under the project's own package
        // tree and rejects every other class, so any MOMessage subclass sent by the gateway must
        // come from one of those trees or readObject throws.
        input.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.brivavex.**;!*"));
        MOMessage message = (MOMessage)input.readObject();
        return message;
    }
    
    /**
     * Shared by formatMoMessage, parseMoMessage and parseQueuesInfo, each of which resets it
     * first; starts at 8192 bytes.
     */
    protected MyByteArrayOutputStream buffer = new MyByteArrayOutputStream(8192);

    
    
    /**
     * 把一条消息转换成网络传输的流，用于send_mo的发送
     * @param message
     * @return
     */
    synchronized public OutputDataStream formatMoMessage(MOMessage message) throws Exception
    {
        // Resetting discards bytes from the previous request or reply before the message is
        // serialized with standard Java object serialization.
        buffer.reset();
        //使用Java自带的序列化机制
        try
        {
            ObjectOutputStream output = new ObjectOutputStream(buffer);
            output.writeObject(message);
        }
        catch(IOException e)
        {
            throw e;
        }
        ByteOutputDataStream bods = new ByteOutputDataStream(buffer.getBuffer(),0,buffer.size());
        // The method and version headers tell the gateway how to read the body; setComplete marks
        // the stream as finished so sendMSG can send it whole.
        bods.setHeaderValue("method","send_mo");
        bods.setHeaderValue("version",version);
        bods.setComplete();
        return bods;
    }
             
    /**
     * 把领取消息的请求转换成网络传输的流，用于get_mo的发送
     * @param productId
     * @param timeout
     * @return
     */
    public OutputDataStream formatReceive(String productId,long timeout)
    {
        // The request has an empty body; product and timeout travel only as headers, with the
        // timeout written as a decimal millisecond string.
        StringOutputDataStream o = new StringOutputDataStream("");
        o.setHeaderValue("method","get_mo");
        o.setHeaderValue("version",version);
        o.setHeaderValue("product",productId);
        o.setHeaderValue("timeout",""+timeout);
        o.setComplete();
        return o;
    }
    
    /**
     * 查询一组产品下的消息情况
     * @param productIds
     * @param timeout
     * @return
     */
    public OutputDataStream formatQueryQueuesInfo(String[] productIds,long timeout)
    {
        StringOutputDataStream o = new StringOutputDataStream("");
        StringBuffer sb = new StringBuffer();
        // Joins the ids with commas without a trailing one: {"a","b","c"} appends "a," and "b," in
        // the loop, then "c", giving "a,b,c"; an empty array gives "".
        for(int i=0;i<productIds.length-1;i++)
        {
            sb.append(productIds[i]+",");
        }
        if(productIds.length>0)
        {
            sb.append(productIds[productIds.length-1]);
        }
        o.setHeaderValue("method","query_info");
        o.setHeaderValue("products",sb.toString());
        o.setHeaderValue("version",version);
        o.setHeaderValue("timeout",""+timeout);
        o.setComplete();
        return o;
    }
    
    synchronized public Map parseQueuesInfo(InputDataStream data) throws Exception
    {
        InputDataStreamAdapter adapter = data.getInputStream();
        buffer.reset();
        int n = 0;
        while((n = adapter.read(tmpBytes, 0, tmpBytes.length, 3000)) > 0)
        {
            buffer.write(tmpBytes, 0, n);
        }
        // The body is decoded with the platform default charset and read as "key=value;key=value".
        String str =new String(buffer.getBuffer(),0,buffer.size());
        HashMap map = new HashMap();
        String[] pairs = str.split(";");
        for(int i=0;i<pairs.length;i++)
        {
            int k = pairs[i].indexOf("=");
            // Entries with no "=" or with "=" at position 0 are skipped, so an empty key never
            // enters the map.
            if(k<=0)continue;
            String key = pairs[i].substring(0,k);
            String valueStr = pairs[i].substring(k+1);
            int value = 0;
            try
            {
                // A value that is not an integer is logged and stored as 0, e.g. "p1=3;p2=x"
                // yields p1 to 3 and p2 to 0.
                value = Integer.parseInt(valueStr);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            map.put(key,value);
        }
        return map;
    }
        
    /**
     * Command-line driver: sets up console logging, fills defaults, reads flags, then runs one
     * request chosen by -model and exits.
     */
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger","INFO,A");
        props.setProperty("log4j.appender.A","org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.A.layout","org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.A.layout.ConversionPattern","[%p] %-d{yyyy-MM-dd HH:mm:ss} %m%n");
        PropertyConfigurator.configure(props);
        
        String spid = "cmcc";
        String spCode = "2000";
        String toicp = "";
        String feecode = "-XXYY";
        String channel = "unknown_channel";
        MSISDN fromMobile = null;
        String content = null;        
        String linkId = null;
        
        String model = "send_mo";
        
        String product = null;
        int timeout = 5000;
        
        String host = "203.0.113.10";//上网关通道的TCP地址
        int port = 50000;//上网关通道的TCP端口
        
        String uri = "beep://mo-gateway.example/mo";
        
        
        // A flag that takes a value is only used when a value follows it; unknown arguments are
        // skipped without error.
        for(int i=0;i<args.length;i++)
        {
            if(args[i].equals("-model") && i+1<args.length)
            {
                model = args[i+1];
                i++;
            }
            else if(args[i].equals("-spid") && i+1<args.length)
            {
                spid = args[i+1];
                i++;
            }
            else if(args[i].equals("-spcode") && i+1<args.length)
            {
                spCode = args[i+1];
                i++;
            }
            else if(args[i].equals("-toicp") && i+1<args.length)
            {
                toicp = args[i+1];
                i++;
            }
            else if(args[i].equals("-fee") && i+1<args.length)
            {
                feecode = args[i+1];
                i++;
            }
            else if(args[i].equals("-channel") && i+1<args.length)
            {
                channel = args[i+1];
                i++;
            }
            else if(args[i].equals("-from") && i+1<args.length)
            {
                fromMobile = new MSISDN(args[i+1]);
                i++;
            }
            else if(args[i].equals("-content") && i+1<args.length)
            {
                content = args[i+1];
                i++;
            }
            else if(args[i].equals("-host") && i+1<args.length)
            {
                host = args[i+1];
                i++;
            }
            else if(args[i].equals("-linkid") && i+1<args.length)
            {
                linkId = args[i+1];
                i++;
            }
            else if(args[i].equals("-port") && i+1<args.length)
            {
                port = Integer.parseInt(args[i+1]);
                i++;
            }
            else if(args[i].equals("-uri") && i+1<args.length)
            {
                uri = args[i+1];
                i++;
            }
            else if(args[i].equals("-h"))
            {
                // Help is printed for the model chosen so far, so -model must come before -h to
                // list that model's options.
                printHelp(model);
                System.exit(0);
            }
            else if(args[i].equals("-timeout") && i+1<args.length)
            {
                // -timeout is given in seconds and stored in milliseconds, e.g. -timeout 5 gives
                // 5000.
                timeout = Integer.parseInt(args[i+1])*1000;
                i++;
            }
            else if(args[i].equals("-product") && i+1<args.length)
            {
                product = args[i+1];
                i++;
            }
        }
        
        BeepMOTransport transport = new BeepMOTransport();
        transport.setHost(host);//上网关通道的TCP地址
        transport.setPort(port);//上网关通道的TCP端口
        transport.setProfileUri(uri);
        
        if(model.equals("send_mo"))
        {
            // Missing required values end the program with exit status 0, the same as a success.
            if(fromMobile == null || content == null)
            {
                System.out.println("缺少必须的参数，toMobile或者content，请用-h查询帮助信息。");
                System.exit(0);
            }
          
            SmSMOMessage message = new SmSMOMessage(spid,spCode,toicp,fromMobile,content);
            if(linkId != null)
            {
                message.setLinkId(linkId);
            }
            // feecode and channel start with defaults and can only be replaced by a following
            // argument, so both are set on every message sent from here.
            if(feecode != null)
            {
                message .setFeeCode(feecode);
            }
            if(channel != null)
            {
                message.setChannel(channel);
            }
            long startTime = System.currentTimeMillis();
            try
            {
                transport.send(message);
                System.out.println("[send_succ] "+LoggerFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
            }
            catch(Exception e)
            {
                System.out.println("[send_failed] "+LoggerFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
                e.printStackTrace(System.out);
            }
            System.exit(0);
        }
        else if(model.equals("get_mo"))
        {
            if(product == null)
            {
                System.out.println("缺少必须的参数，product，请用-h查询帮助信息。");
                System.exit(0);
            }
            long startTime = System.currentTimeMillis();
            try
            {
                MOMessage message= transport.receive(product,timeout);
                System.out.println("[receive_succ] "+LoggerFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
            }
            catch(Exception e)
            {
                System.out.println("[receive_failed] "+LoggerFormatter.format(null)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
                e.printStackTrace(System.out);
            }
            System.exit(0);
        }
        else if(model.equals("products_info"))
        {
            if(product == null)
            {
                System.out.println("缺少必须的参数，product，请用-h查询帮助信息。");
                System.exit(0);
            }
            long startTime = System.currentTimeMillis();
            try
            {
                // The literal "all" is sent as the single product "*"; otherwise the
                // comma-separated list is sent as given.
                String[] ps = product.split(",");
                if(product.equals("all"))
                {
                    ps = new String[]{"*"};
                }
                Map map = transport.queryQueuesInfo(ps,timeout);
                System.out.println("[query_succ] ["+product+"] ["+(System.currentTimeMillis()-startTime)+"ms]");
                Iterator it = map.keySet().iterator();
                while(it.hasNext())
                {
                    String p = (String)it.next();
                    Integer ii = (Integer)map.get(p);
                    // A missing count prints as 0; each product name is padded with spaces to 30
                    // characters so the counts line up.
                    if(ii == null)ii = new Integer(0);
                    StringBuffer sb = new StringBuffer();
                    sb.append(p);
                    while(sb.length()<30)sb.append(" ");
                    System.out.println("      "+sb.toString()+"    "+ii);
                }
            }
            catch(Exception e)
            {
                System.out.println("[query_failed] ["+product+"] ["+(System.currentTimeMillis()-startTime)+"ms]");
                e.printStackTrace(System.out);
            }
            System.exit(0);
        }
    }
    
    /**
     * Prints the options of the given model, or only the -model line for an unknown one; the host,
     * port and uri lines are printed in every case.
     */
    public static void printHelp(String model)
    {
        System.out.println("Usage: java -cp . com.brivavex.ms.client.mt.concrete.BeepMOTransport [options]");
        System.out.println("version: 1.0.0");
        System.out.println("author: example-dev");
        System.out.println("options:");
        if(model.equals("send_mo"))
        {
            System.out.println("        -spid spid 运营商的标识，可选项，默认为cmcc");
            System.out.println("        -spcode spcode 运营商的特服号，可选项，默认为2000");
            System.out.println("        -toicp toicp 长号码，可选项，默认为空字符");
            System.out.println("        -fee feecode 计费代码，可选项，默认为-XXYY");
            System.out.println("        -channel channel 渠道标识符，可选项，默认为unknown_channel");
            System.out.println("        -from fromMobile 消息发出的手机号码，必选项");
            System.out.println("        -content content 消息内容，必选项");
        }
        else if(model.equals("get_mo"))
        {
            System.out.println("        -product product 产品的标识，必选项");
            System.out.println("        -timeout timeout 如果没有对应的消息，是否等待，可选项，默认为5秒");
        }
        else if(model.equals("products_info"))
        {
            System.out.println("        -product products 产品的标识组，必选项，不同产品用逗号分隔，all代表所有的产品");
            System.out.println("        -timeout timeout 如果没有对应的消息，是否等待，可选项，默认为5秒");
        }
        else
        {
            System.out.println("        -model model 运行的模式");
        }
        System.out.println("        -host host 上行网关的TCP的地址，可选项，默认为203.0.113.10");
        System.out.println("        -port port 上行网关的TCP端口，可选项，默认为50000");
        System.out.println("        -uri uri Beep Profile的标识符，可选项，默认为beep://mo-gateway.example/mo");
    }
}
