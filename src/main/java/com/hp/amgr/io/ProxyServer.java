/*
 * Serves ProxyChannel calls over TLS on the loopback address. run() accepts connections forever
 * and gives each socket its own daemon thread running serve(). serve() reads one call at a time
 * and resolves the mangled method name through the MetaData of the API class. It invokes that
 * method on the target and writes back the result or the thrown exception before reading the next
 * call. The MetaData and the target are shared by all connection threads, so calls from different
 * connections can reach the target at the same time; listening begins only once start() is called.
 */
package com.hp.amgr.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Server side of ProxyChannel: accepts SSL connections on the local port,
 * one thread per connection, and invokes each call on the target.
 * Idle heartbeats are absorbed by the object input stream, without a reply.
 */
public class ProxyServer extends Thread {

	static Logger logger = Logger.getLogger("am.proxyserver");

	/**
	 * Maps the mangled names that clients send to methods of the API class; every connection
	 * thread reads it.
	 */
	protected MetaData	myMetaData;
	protected Object	myTarget;

	public ProxyServer(Class api_class, Object target) {
		super("proxyServer");
		myMetaData = new MetaData(api_class);
		myTarget = target;
	}

	public void run() {
		int port_num = ProxyChannel.PortNumber;
		try {
			InetAddress loopback = InetAddress.getLoopbackAddress();

			SSLContext myctx = SecureSocketLayerUtil.getSSLContextForServer(SimSslUtil.STOREPASSWORD);
			// Backlog of 50, bound to loopback, so only processes on this machine reach the port;
			// a failure here or in accept() ends run() and the listener, while connections already
			// open keep going.
			ServerSocket server = myctx.getServerSocketFactory().createServerSocket(port_num, 50, loopback);
			logger.info("listening on port " + port_num);
			while (true) {
				final Socket sock = server.accept();
				Thread conn = new Thread("proxyServer-" + sock.getPort()) {
					public void run() {
						serve(sock);
					}
				};
				// Daemon, so open connections do not keep the JVM alive.
				conn.setDaemon(true);
				conn.start();
			}
		}
		catch	(Exception e) {
			logger.log(Level.SEVERE, "cannot serve port " + port_num, e);
		}
	}

	protected void serve(Socket sock) {
		try {
			sock.setTcpNoDelay(true);

			// Counts the bytes written, which gives the reply size logged below.
			MeasuredOutputStream m_out = new MeasuredOutputStream(sock.getOutputStream());
			ObjectOutputStream o_out = new ObjectOutputStream(m_out);
			// the client waits for our stream header before it calls
			o_out.flush();

			// Built only after the flush above: this constructor blocks until the client's stream
			// header arrives.
			ObjectInputStream o_in = new ObjectInputStream(new BufferedInputStream(sock.getInputStream(),8192));

			HessianOutputHelper hOut = new HessianOutputHelper(o_out);
			HessianInputHelper hIn = new HessianInputHelper(o_in);

			while (!hIn.isEOF()) {
				long start = System.currentTimeMillis();
				hIn.readCallWithVersion();
				String mangled_name = hIn.readMethod();
				ArrayList args = new ArrayList();
				// Every argument starts with a 'j' tag; the first other tag ends the argument
				// list.
				while (hIn.getPeek() == 'j') {
					args.add(hIn.readJavaObject());
				}
				hIn.completeCall();

				Object value = null;
				Throwable reply_fault = null;
				try {
					Method method = myMetaData.findMethod(mangled_name);
					if (method == null) {
						throw new NoSuchMethodException(mangled_name);
					}
					value = method.invoke(myTarget, args.toArray());
				}
				catch	(InvocationTargetException e1) {
					// The target's own exception, not the reflection wrapper, goes back to the
					// client; an unknown name or an argument mismatch is sent as it is.
					reply_fault = e1.getCause();
				}
				catch	(Exception e2) {
					reply_fault = e2;
				}

				long mstart = m_out.getMeasure();
				// a fresh cache, so the client never gets a stale copy
				hOut.resetChannelCache();
				hOut.startReplyWithVersion(ProxyChannel.hVersion);
				if (reply_fault != null) {
					hOut.writeJavaException(reply_fault);
				}
				else {
					hOut.writeJavaObject(value);
				}
				hOut.completeReply();
				// Without this flush the reply can stay buffered while the client waits for it.
				hOut.flush();

				long end = System.currentTimeMillis();
				if (reply_fault != null) {
					logger.log(Level.WARNING, "invoke name=" + mangled_name
							+ " took " + (end - start) + "ms with " + reply_fault, reply_fault);
				} else {
					logger.fine("invoke name=" + mangled_name
							+ " took " + (end - start) + "ms "
							+ (m_out.getMeasure() - mstart) + "b");
				}
			}
		}
		catch	(Exception e) {
			// Any read, write or setup error ends this connection only; the socket is closed below
			// in every case.
			logger.info("connection " + sock.getPort() + " ended with " + e);
		}
		finally {
			try {
				sock.close();
			} catch (IOException e3) {
				// ignored
			}
		}
	}
}
