/*
 * Runs a daemon thread that keeps pulling mobile-originated messages from an outer gateway through
 * the inherited receive call, counts them, and passes each one to a MOMessageReceiveHandler. init
 * starts the thread, run loops until the thread is interrupted, and dispose interrupts it and
 * closes the transport. The handler must be set before messages arrive, since run calls it
 * directly. A failed receive closes the connection and waits a fixed reconnect time, while a
 * failed handling step waits a delay that doubles on each failure. Counters, the per-hour array,
 * the state text and the warning flag are exposed for monitoring.
 */
package com.brivavex.ms.server.mo.outer;

import com.brivavex.ms.client.mo.concrete.BeepMOTransport;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.mo.MOMessageReceiveHandler;
import com.brivavex.ms.server.mo.core.concrete.DefaultReceiverManager;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 接收 外围Gateway 发送到 终端中心的 上 行短信
 * 
 *
 */
public class AbstractReceiver extends BeepMOTransport  implements Runnable {

	protected static Logger logger = Logger.getLogger("server.mo.outer.receiver");
	
	protected MOMessageReceiveHandler handler;
	
	/**
	 * Stores the handler and, only when it is a DefaultReceiverManager, also registers this
	 * receiver with it; any other handler is just stored.
	 */
	public void setReceiveHandler(MOMessageReceiveHandler handler) {
		this.handler = handler;
		if( handler instanceof DefaultReceiverManager) {
			((DefaultReceiverManager)handler).addAbstractReceiver(this);
		}
	}
	
	protected String m_name;
	
	protected Thread m_thread;
	
	/**
	 * Milliseconds run sleeps after a failed receive before trying again, 10 seconds by default.
	 */
	protected long m_reConnectTime = 10000;
	
	/**
	 * Timeout in milliseconds passed to each receive call, 60 seconds by default.
	 */
	protected long m_timeout = 60000;
	
	protected boolean running = false;
	
	protected Date m_createTime = new Date();
	
	protected int m_totalNum = 0;
	protected int succNum = 0;
	
	/**
	 * Per-hour counts with index 0 as the current hour; stat shifts them when the hour of day
	 * changes, and the array length sets how many hours are kept.
	 */
	protected int hourNums[] = new int[6];
	/**
	 * Time of the last counted message; 0 means nothing has been counted yet.
	 */
	protected long lastTime = 0;
	protected Calendar calendar = Calendar.getInstance();
	
	protected String state = "not-init";
	protected boolean outerGatewayWarning = false;
	
	public AbstractReceiver() {
		m_name = "NO_NAME";
	}

	/**
	 * 返回接收外围Gateway是否接收失败，默认为false
	 * @return
	 */
	public boolean isOuterGatewayWarning() {
		return outerGatewayWarning;
	}
	/**
	 * 返回接收线程的状态
	 * @return
	 */
	public String getState() {
		return state;
	}
	
	/**
	 * 得到接收的Gateway Host地址
	 * @return
	 */
	public String getHost() {
		return host;
	}
	/**
	 * 得到接收的Gateway端口
	 * @return
	 */
	public int getPort() {
		return port;
	}
	/**
	 * 得到MOReceiver的名称
	 * @return
	 */
	public String getName() {
		return m_name;
	}
	/**
	 * 得到是否正在运行的标志
	 * @return
	 */
	public boolean isRunning() {
		return running;
	}
	/**
	 * 得到创建时间
	 * @return
	 */
	public Date getCreateTime() {
		return m_createTime;
	}
	/**
	 * 得到接收到的上行短信的总条数
	 * @return
	 */
	public int getTotalNum() {
		return m_totalNum;
	}
	
	/**
	 * 得到传递给上层的短信的条数
	 * @return
	 */
	public int getSuccNum() {
		return succNum;
	}
	
	/**
	 * 得到按小时统计的数值，返回值中0的位置是最近一个小时的数量，1的位置是前面第一个没有统计的小时，...
	 * @return
	 */
	public int[] getHourNums() {
		// Returns the live array, so the caller sees later updates, but a later setHourNums
		// replaces it with a new one.
		return hourNums;
	}
	/**
	 * 设置详细统计的小时数
	 * @param n
	 */
	public void setHourNums(int n) {
		// Discards the counts gathered so far; with n of 0, stat only raises the total and
		// returns.
		this.hourNums = new int[n];
		for( int i = 0; i < n; i++ ) {
			this.hourNums[i] = 0;
		}
	}
	
	public void setTimeout(long timeout) {
		this.m_timeout = timeout;
	}
	
	public void setName(String name) {
		m_name = name;
	}
	
	public void setReConnectTime(long connectTime) {
		m_reConnectTime = connectTime;
	}
	
	/**
	 * Sets running before start so isRunning is true at once; the daemon flag keeps this thread
	 * from holding the JVM open.
	 */
	public void init() {
		m_thread = new Thread(this, "Outer-Receiver-" + m_name + "-Thread");
		m_thread.setDaemon(true);
		this.running = true;
		m_thread.start();
	}
	
	public void dispose() {
		if( m_thread != null ) {
			m_thread.interrupt();
		}
		close();
		this.running = false;
	}
	
	protected void stat() {
		m_totalNum++;
		if( hourNums.length == 0 ) return;
		
		if( lastTime == 0 ) {
			lastTime = System.currentTimeMillis();
			hourNums[0]++;
		}else {
			calendar.setTimeInMillis(System.currentTimeMillis());
			int h1 = calendar.get(Calendar.HOUR_OF_DAY);
			calendar.setTimeInMillis(lastTime);
			int h2 = calendar.get(Calendar.HOUR_OF_DAY);
			
			//看看需要移位
			if( h1 != h2 ) {
				// Adds a day when the clock has passed midnight, so the hour gap h1 - h2 stays
				// positive.
				if( h1 < h2 ) {
					h1 += 24;
				}
				// Moves each count right by the hour gap. With 6 slots, a last message at 22h and
				// now at 1h, h1 becomes 25 and the gap is 3: slots 0..2 move to 3..5, and the next
				// loop zeroes 0..2. When the gap is at least the array length this loop does not
				// run and every slot is cleared.
				for( int i = hourNums.length - 1 - h1 + h2; i >= 0; i-- ) {
					hourNums[i+h1-h2] = hourNums[i];
				}
				for( int i = Math.min(h1 - h2 - 1, hourNums.length - 1); i >= 0; i-- ) {
					hourNums[i] = 0;
				}
			}
			
			hourNums[0]++;
			lastTime = System.currentTimeMillis();
		}
	}
	

	/**
	 * 接收 外围Gateway 发送到 终端中心的 上 行短信，并让 MOMessageReceiveHandler 对该上行短信 进行处理
	 */
	public void run() {
		running = true;
		// Backoff for handling errors: it doubles on each failure up to 256 s and is reset to 5 s
		// after a message is handled.
		long sleepWhileError = 5000L;
		try{
			while( ! Thread.currentThread().isInterrupted() ) {
				long startTime = System.currentTimeMillis();
				//从 外围Gateway 接收 上行短信
				MOMessage messageOld = null;
				try {
					state = "等待上行消息";
					// Cleared before each receive, so after a failure the flag stays true only
					// until the next attempt.
					this.outerGatewayWarning = false;
					messageOld = receive("all-product",m_timeout);
					if( logger.isInfoEnabled() ) {
						logger.info("[receive-raw-mo] [success] [continue] ["+m_name+"]" + " ["+format(messageOld)+"]" + " ["+(System.currentTimeMillis() - startTime)+"ms]");
					}
				}catch(Throwable e) {
					// Closes the transport so the next round reconnects; messageOld stays null, so
					// the handling step below is skipped for this round.
					this.outerGatewayWarning = true;
					close();
					if( logger.isInfoEnabled() ) {
						logger.info("[receive-raw-mo] [exception] [terminate] ["+m_name+"]" + " ["+format(messageOld)+"]" + " ["+(System.currentTimeMillis() - startTime)+"ms]");
					}
					logger.warn("[receive-raw-mo] [unexpect-error] ["+m_name+"] [-] [waitting "+m_reConnectTime+" millisecond to reconnect to server]",e);
					state = "出现错误："+e.getMessage()+"，睡眠"+m_reConnectTime+"毫秒后重连服务器";
					try {
						Thread.sleep(m_reConnectTime);
					}catch(InterruptedException e1) {
						// Restores the interrupt flag so the while condition ends the loop.
						Thread.currentThread().interrupt();
					}catch(Exception e1) {
						e1.printStackTrace();
					}
				}

				//对该上行短信进行处理
				startTime = System.currentTimeMillis();
				try {
					// A null result, as after a failed receive, skips counting and handling.
					if( null != messageOld ) {
						stat();
						state = "处理上行消息";
						messageOld.setCreateDate(new Date());
						handler.handle(m_name, messageOld);
						succNum++;
						
						if( logger.isInfoEnabled() ) {
							logger.info("[handle-mo] [success] [continue] ["+m_name+"]" + " ["+format(messageOld)+"]" + " ["+(System.currentTimeMillis() - startTime)+"ms]");
						}
						
						sleepWhileError = 5000L;
					}
				}catch(Throwable e) {
					this.outerGatewayWarning = true;
					// Starting from 5 s, the waits are 10, 20, 40, 80 and 160 s; the next value,
					// 320 s, is capped to 256 s.
					sleepWhileError *= 2;
					if( sleepWhileError > 256000 ) {
						sleepWhileError = 256000;
					}
					state = "处理上行错误，睡" + (sleepWhileError/1000) + "秒...";
					try {
						Thread.sleep(sleepWhileError);
					}catch(InterruptedException e1) {
						Thread.currentThread().interrupt();
					}catch(Exception e1) {
						e1.printStackTrace();
					}
					if( logger.isInfoEnabled() ) {
						logger.info("[handle-mo] [exception] [terminate] ["+m_name+"]" + " ["+format(messageOld)+"]" + " ["+(System.currentTimeMillis() - startTime)+"ms]",e);
					}
				}
			}
		}catch(Throwable e) {
			this.outerGatewayWarning = true;
			state = "出现未知错误："+e.getMessage()+"，线程停止";
			logger.error("[receive-mo-thread] [unexpect-error-will-stop] [" + m_name + "] [" + Thread.currentThread().getName() + "]", e);
		}finally {
			this.running = false;
			logger.info("[receive-mo-thread] [thread-stop] ["+m_name+"] ["+Thread.currentThread().getName()+"]");
		}
	}
	
	/**
	 * Log helper that delegates to MessageLogFormatter.
	 */
	public static String format(MOMessage m) {
		return MessageLogFormatter.format(m);
	}

}
