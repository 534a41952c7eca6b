package com.hp.amgr.io;

import com.caucho.hessian.client.HessianRuntimeException;
import com.hp.amgr.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Invocation handler that keeps a pool of SSL connections to the local
 * port, so that a call does not need a new handshake each time. The thread
 * itself sends heartbeats on channels that have been idle too long.
 */
public class ProxyChannel extends Thread implements InvocationHandler {

	static Logger logger = Logger.getLogger("am.proxychannel");

	/**
	 * Sent at the start of every call through startCallWithVersion.
	 */
	protected static int hVersion = 0x2020;

	static final long	ONEMINUTE = 60L*1000L;
	/**
	 * 14 minutes, which is 840000 ms. Because the idler checks about every 7 minutes, an unused
	 * channel gets its heartbeat between 14 and 21 minutes after its last use.
	 */
	static final long	IdleThreshold = ONEMINUTE * 14L;
	static final int	PortNumber = Constants.PORTREMOTING;
	
	/**
	 * Must stay a power of two, because invoke picks a slot with hashCode & (PoolSize - 1). With
	 * 32, the mask is 31.
	 */
	static final int	PoolSize = 32;

	
	protected MetaData	myMetaData;
	
	/**
	 * Parallel arrays indexed by slot number, and lockBox[ch] guards every entry of slot ch. The
	 * other arrays start as null or 0 and are filled lazily by checkChannel.
	 */
	protected transient Object[]	lockBox;
	protected transient HessianInputHelper[] inBox;
	protected transient HessianOutputHelper[] outBox;
	protected transient MeasuredOutputStream[]	mBox;
	protected transient long[]		lastAccessBox;
	
	/**
	 * Volatile, so the idler thread sees the flag when another thread sets it.
	 */
	protected transient volatile boolean idlerShouldExit;

	
	public ProxyChannel(Class api_class) {
		super("proxyChannelIdler");
		
		int	pool_size = PoolSize;
		
		myMetaData = new MetaData(api_class);

		lockBox = new Object[pool_size];
		inBox = new HessianInputHelper[pool_size];
		outBox = new HessianOutputHelper[pool_size];
		mBox = new MeasuredOutputStream[pool_size];
		lastAccessBox = new long[pool_size];
		// All lock objects are created up front and never replaced, so invoke and the idler always
		// synchronize on the same object for a given slot.
		int i = lockBox.length;
		while (--i >= 0) {
			lockBox[i] = new Object();
		}

		// A daemon thread, so the idler does not keep the JVM running.
		setDaemon(true);
	}


	/**
	 * The idler notices this within about a minute, because it checks the flag after each
	 * one-minute sleep.
	 */
	public void notifyIdlerShouldExit() {
		idlerShouldExit = true;
	}

	/**
	 * Callers must hold lockBox[ch]. A connection is opened only when outBox[ch] is null, which
	 * means first use or after resetChannel.
	 */
	protected void checkChannel(int ch) throws IOException,
			GeneralSecurityException {
		if (outBox[ch] == null) {
			int port_num = PortNumber;

			byte[] loop_addr = new byte[]{
				(byte)127,
				(byte)0,
				(byte)0,
				(byte)1
			};
			
			InetAddress loopback = InetAddress.getByAddress(loop_addr);

			SSLContext myctx = SecureSocketLayerUtil.getSSLContextForUI(SimSslUtil.STOREPASSWORD);
			SSLSocketFactory fact = myctx.getSocketFactory();
			SSLSocket sock = (SSLSocket)fact.createSocket(loopback, port_num);
			try {
				// perform the SSL handshake up front rather than on first use
				sock.startHandshake();
				sock.setTcpNoDelay(true);

				OutputStream out = sock.getOutputStream();
				InputStream in = sock.getInputStream();
				MeasuredOutputStream m_out = new MeasuredOutputStream(out);
				// the buffered output stream is not used; output goes
				// straight through the measuring stream
				OutputStream b_out = new BufferedOutputStream(m_out,8192);
				InputStream b_in = new BufferedInputStream(in,8192);
				// Flushing the object stream header before the ObjectInputStream is built matters,
				// because that constructor blocks until it reads the peer's header. Without the
				// flush, both ends could wait on each other.
				ObjectOutputStream o_out = new ObjectOutputStream(m_out);
				o_out.flush();
			
				ObjectInputStream o_in = new ObjectInputStream(b_in);

				HessianOutputHelper h_out = new HessianOutputHelper(o_out);
				HessianInputHelper h_in = new HessianInputHelper(o_in);
			
				// The slot is filled only after every stream has been built, so a failure leaves
				// outBox[ch] null and the next call tries again.
				inBox[ch] = h_in;
				outBox[ch] = h_out;
				mBox[ch] = m_out;
			}
			catch	(IOException e) {
				// not stored: no reset will close it
				sock.close();
				throw	e;
			}
		}
	}

	/**
	 * Closing errors are ignored so the slot is always cleared. lastAccessBox is left unchanged.
	 */
	protected void resetChannel(int ch) {
		logger.info("reset channel "+ch);
		HessianOutputHelper out = outBox[ch];
		if (out != null) {
			try {
				out.close();
			} catch (Exception e1) {
				// ignored
			}
			outBox[ch] = null;
			mBox[ch] = null;
		}
		HessianInputHelper in = inBox[ch];
		if (in != null) {
			try {
				in.close();
			} catch (Exception e2) {
				// ignored
			}
			inBox[ch] = null;
		}
	}

	public void run() {
		while (!idlerShouldExit) {
			// sleep one minute at a time so an exit request is noticed
			int num_minutes = 7;
			do {
				try {
					Thread.sleep(ONEMINUTE);
				} catch	(InterruptedException	e) {
					// nothing important
				}

				if	(idlerShouldExit) {
					break;
				}
			} while (--num_minutes > 0);
			
			if	(idlerShouldExit) {
				break;
			}

			long cur_time = System.currentTimeMillis();
			int ch = lockBox.length - 1;
			while (ch >= 0) {
				// Holding the slot lock keeps a heartbeat from interleaving with a call on the
				// same connection.
				synchronized (lockBox[ch]) {
					HessianOutputHelper out_box = outBox[ch];
					if	(out_box != null) {
						if (cur_time - lastAccessBox[ch] > IdleThreshold) {
							try {
								out_box.idleHeartBeat();
								// The access time is only updated when the heartbeat succeeds. On
								// failure the slot is cleared and reopened by the next call.
								lastAccessBox[ch] = cur_time;
							}
							catch	(IOException	e) {
								resetChannel(ch);
							}
						}
					}
				}
				ch--;
			}
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Thread my_thread = Thread.currentThread();
		// For example, a hash of 1000 gives 1000 & 31 = 8. Threads that map to the same slot take
		// turns on one connection.
		int ch = my_thread.hashCode() & (PoolSize - 1);
		String mangled_name = myMetaData.mangleMethod(method);
		
		long start = System.currentTimeMillis();
		long mstart = 0L;
		long mend = 0L;
		Object value = null;
		Throwable reply_fault = null;
		HessianInputHelper hIn = null;
		HessianOutputHelper hOut = null;

		synchronized (lockBox[ch]) {
			try {
				// Stamped before the call, so the idler treats this channel as in use.
				lastAccessBox[ch] = start;
				
				checkChannel(ch);

				MeasuredOutputStream m_out = mBox[ch];
				
				// mend - mstart is the number of request bytes that passed through the measuring
				// stream, and it is logged at fine level.
				mstart = m_out.getMeasure();
				hOut = outBox[ch];
				hOut.resetChannelCache();
				hOut.startCallWithVersion(hVersion);
				hOut.writeMethod(mangled_name);

				if (args != null)
					for (int indx = 0; indx < args.length; indx++) {
						try {
							hOut.writeJavaObject(args[indx]);
						}
						catch	(Exception e0) {
							logger.warning("error writing arg "+indx+": "+e0.getStackTrace()[0]);
							throw	e0;
						}
					}
				hOut.completeCall();
				hOut.flush();
				mend = m_out.getMeasure();
				
				hIn = inBox[ch];
				hIn.readReplyWithVersion();
				int peek = hIn.getPeek();
				// A peek of 'J' means the reply carries an exception. It is thrown only after the
				// lock is released, so the caller gets it unwrapped and the channel stays open.
				if ('J' == peek) {
					reply_fault = hIn.readJavaException();
				}
				else {
					value = hIn.readJavaObject();
				}
				hIn.completeReply();
			}
			catch	(Throwable e1) {
				long end = System.currentTimeMillis();

				resetChannel(ch);
				logger.warning("invoke channel=" + ch
						+ " name=" + mangled_name
						+ " took " + (end - start) + "ms with " + e1
						+ " at " + e1.getStackTrace()[0]);
			    throw new HessianRuntimeException(e1);
			}
		}

		long end = System.currentTimeMillis();
		if (reply_fault != null) {
			logger.warning("invoke channel=" + ch + " name=" + mangled_name
					+ " took " + (end - start) + "ms with " + reply_fault
					+ " at " + reply_fault.getStackTrace()[0]);
	
			throw	reply_fault;
		} else {
			logger.fine("invoke ch=" + ch + " name=" + mangled_name
					+ " took " + (end - start) + "ms "
							+ (mend-mstart) + "b"
					);

			return value;
		}
	}
}
