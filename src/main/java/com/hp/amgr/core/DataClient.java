package com.hp.amgr.core;

import com.hp.amgr.io.ProxyChannel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

/**
 * Client data pipe
 *
 * Provides a DataInterfaceThick proxy whose calls are handled by a ProxyChannel.
 *
 */
public class DataClient extends Data {

    static Logger      logger = Logger.getLogger("am.dataclient");
    static DataInterfaceThick proxy = null;
    static ProxyChannel myChannel = null;
    
    static {
        ProxyChannel proxy_channel = new ProxyChannel(DataInterfaceThick.class);

        proxy_channel.start();

        InvocationHandler handler = proxy_channel;

        // generate the proxy instance, a cheap trick to have java create
        // an actual class instance for us, instead of us writing the class.
        proxy = (DataInterfaceThick) Proxy.newProxyInstance(
                   DataInterfaceThick.class.getClassLoader(),
                    new Class[] { DataInterfaceThick.class },
                    handler);

        // keep the proxyChannel for idlerShouldExit processing

        myChannel =  proxy_channel;

        logger.info("dataclient initialized");
    }

    public static void notifyIdlerShouldExit() { myChannel.notifyIdlerShouldExit(); }

    public static DataInterfaceThick getInstance() { return(proxy); }

}
