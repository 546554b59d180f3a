package com.evrolor.icamhd.live;

import android.os.Build;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * Builds each relay channel pipeline as TLS client, then the relay handler.
 */
public class SslChannelInitializer extends ChannelInitializer
{
	private static final String TAG = SslChannelInitializer.class.getSimpleName();
	
	private SSLContext sslContext = null;
	private String host = null;
	private WebRTCActivity.RelayHandler handler = null;
 
	@Override
	protected void initChannel(Channel c) {
	    SocketChannel socketChannel = (SocketChannel) c;
	    initSslPipeline(socketChannel);
	}
	
	SslChannelInitializer(SSLContext sslContext, String host, WebRTCActivity.RelayHandler handler){
		this.sslContext = sslContext;
		this.host = host;
		this.handler = handler;
	}	

    protected void initSslPipeline(SocketChannel channel) {
        ChannelPipeline pipeline = channel.pipeline();      
        // A new engine per channel, since an SSLEngine holds a single session's state. It is made
        // for the relay host (the port is not known yet), so the handshake checks that the server
        // certificate names that host (Android 7 and later, which have the check).
        SSLEngine sslEngine = sslContext.createSSLEngine(host, -1);
        sslEngine.setUseClientMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters sslParameters = sslEngine.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslEngine.setSSLParameters(sslParameters);
        }
              
        sslEngine.setEnabledProtocols(tlsProtocols(sslEngine.getSupportedProtocols()));
        
        pipeline.addLast("ssl", new SslHandler(sslEngine));
        // Added after "ssl", so the handler sees decrypted inbound data, and its writes pass
        // through TLS.
        pipeline.addLast("handler", handler);
    }

    /**
     * Drops every protocol whose name starts with "SSL", keeping the rest in the engine's
     * supported order.
     */
    private static String[] tlsProtocols(String[] protocols) {
        List<String> result = new ArrayList<String>();
        for (String protocol : protocols) {
            if (!protocol.startsWith("SSL")) {
                result.add(protocol);
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
