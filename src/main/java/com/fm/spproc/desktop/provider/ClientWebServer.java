/*
 * Runs a single NanoHTTPD-based web server for the player process, configured from
 * PlayerProcessOptions. It only answers requests whose path starts with the configured command
 * prefix, handing them to CmdByServerHandler, and returns forbidden for everything else. The one
 * instance lives in a static volatile field: restart stops any running instance and builds and
 * starts a new one, release stops it, and started reports whether it is up. It also registers
 * itself as the plugin for .svg files, serving files with ETag caching, and offers serveStream for
 * sending a stream of known length.
 */
package com.fm.spproc.desktop.provider;

import com.fm.core.PlayerProcessOptions;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.spproc.desktop.provider.web_server_handler.CmdByServerHandler;
import com.fm.spproc.start.Main;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;
import fi.iki.elonen.WebServerPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ClientWebServer extends SimpleWebServer  implements WebServerPlugin {
		
	private static final String TAG = ClientWebServer.class.getName();
	
	//get single instance of this class without locks;
	private static volatile ClientWebServer instance = null;	
	
	public static boolean started() {
				
		return (instance != null) && (instance.started);
		
	}	
	
	/**
	 * Host, port and folder are read fresh on every restart. An instance that exists but is not
	 * started is replaced without being stopped. A null port fails when it is unboxed for the
	 * constructor.
	 */
	public static void restart() {		
		
		if ((instance != null) && (instance.started)) {

			instance.stop();			
			instance = null;

		}
		
		final String host = getPlayerProcessOptions().getHostForClientWebServer();
		Integer myPort = getPlayerProcessOptions().getPortForClientWebServer(); 
		String fullPathForMyFolder = getPlayerProcessOptions().getFullPathForMyFolder();
		

		instance = new ClientWebServer(host, myPort, fullPathForMyFolder);												
		
		instance.start();
		
	}
	
	public static void release() {
		
		if ((instance != null) && (instance.started)) {

			instance.stop();			
			instance = null;

		}
		
	}
	
	public static ClientWebServer getInstance() {
		
		return instance;
		
	}
	
	
	private File rootDir = null;

    private String host;
    private int port;

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

	private boolean started = false;
	
	public boolean getStarted() {
				
		return started;
		
	}
		
	/**
	 * started becomes true only after super.start succeeds; an IOException is logged and leaves it
	 * false, so restart still stores the instance but started() reports false.
	 */
	@Override
	public void start() {
		
		started = false;
				
		try {
			
			super.start();
		
			started = true;
			
		} catch (IOException e) {
			
			getAppLogger().logError(TAG, "Error starting FmWebServer", e);

		}
		
	}
	
	/**
	 * If super.stop throws, the error is logged and started stays true.
	 */
	@Override
	public void stop() {		
				
		try {
			
			super.stop();
		
			started = false;
			
		} catch (Throwable e) {
			
			getAppLogger().logError(TAG, "Error stopping FmWebServer", e);

		}
		
	}
	
	
	protected static IAppLogger getAppLogger() {
		
		return Provider.getAppWrapper().getAppLogger();
		
	}	
						
	private ClientWebServer(final String host, final int port,
			                                   final String myRootDir) {
							
		super(host, port, new File(myRootDir), true);
	    
				
		rootDir = new File(myRootDir);	
        this.host = host;
        this.port = port;

		// Registers this object as the handler for .svg with the image/svg+xml type; a new
		// registration is made each time an instance is built.
		SimpleWebServer.registerPluginForMimeType(new String[]{ ".svg" }, "image/svg+xml", this, null);		
			
	}
		
	@Override
	public Response serve(final IHTTPSession session) {
			
		final String requestUrl = session.getUri();		
		
		final String cmdByServerHandlerRenderer = getPlayerProcessOptions().getRendererPathForCmdByServerHandler();	
					
		// This is a plain prefix test, so with a prefix of "/cmd" both "/cmd/play" and "/cmdx" go
		// to the handler. The prefix is read from the options on every request.
		if (requestUrl.startsWith(cmdByServerHandlerRenderer)) {			
			
			return new CmdByServerHandler().serve(this, session);
			
		} else {
						
			String message = String.format("Requested url: %s", requestUrl) + " is forbidden;";
			
			Response response = getForbiddenResponse(message);
			
			// These cross-origin headers are added only to this forbidden response; responses from
			// the command handler get whatever that handler sets.
			response.addHeader("Access-Control-Allow-Origin", "*");
			response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
			response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");
			
			return response;
					
		}
		
	}
	
	@Override
	public Response getNotFoundResponse() {
	
		return super.getNotFoundResponse();
		
	}
	
	@Override
	public Response getForbiddenResponse(String s) {

		return super.getForbiddenResponse(s);

	}
	
	Response serveFile( IHTTPSession session, File file, String mime) {

		Response     res;
		
		if ((file != null) && (file.exists())) {
			
			final Map<String, String> header = session.getHeaders();
			try {

				// The tag is the hex hash of path, modification time and length, so changing the
				// file's time or size normally changes it. A request whose If-None-Match matches
				// the tag gets 304 with an empty body.
				String etag = Integer.toHexString(
						(file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

				long fileLen = file.length();				

				if (etag.equals(header.get("if-none-match"))) {

					res = createResponse(Response.Status.NOT_MODIFIED, mime, "");

				} else {

						FileInputStream fis = new FileInputStream(file);
						res = createResponse(Response.Status.OK, mime, fis);

						res.addHeader("Content-Length", "" + fileLen);
						res.addHeader("ETag", etag);

				}

			} catch (IOException ioe) {

				// A read failure is answered as forbidden, not as a server error.
				res = getForbiddenResponse("Reading file failed.");

			}
						
		} else {
			
			res = getNotFoundResponse();
			
		}


		return res;
		
	}
	
	/**
	 * Sends the stream with the caller's size as Content-Length and allows credentials; the size
	 * must match the stream, because the body is sent unchunked.
	 */
	public Response serveStream(final IHTTPSession session,
			String mime,
			InputStream stream,
			long size) {
		
		session.getHeaders();		
		
		Response     res = createResponse(Response.Status.OK, mime, stream);

		res.addHeader("Content-Length", "" + size);
		res.addHeader("Access-Control-Allow-Credentials", "true");
		

		return res;
		
	}
	
	private NanoHTTPD.Response createResponse(Response.Status status, String mimeType, String message) {
		
		Response res = NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
		
		res.addHeader("Accept-Ranges", "bytes");
		
		return res;
		
	}
	
	private Response createResponse(Response.Status status, String mimeType, InputStream message) {
		
		Response res = NanoHTTPD.newChunkedResponse(status, mimeType, message);
		// Callers give the length as a Content-Length header, which then bounds the body unchunked.
		res.setChunkedTransfer(false);
		
		res.addHeader("Accept-Ranges", "bytes");
		
		return res;
		
	}	

	@Override
	public void initialize(Map<String, String> commandLineOptions) {
			
		
	}
	
	/**
	 * Accepts every URI, so any file routed to this plugin goes to serveFile.
	 */
	@Override
	public boolean canServeUri(String uri, File rootDir) {
       
		return true;
        
	}
	
	@Override
	public Response serveFile(String uri, Map<String, String> headers, IHTTPSession session, File file, String mimeType) {
        
		return serveFile(session, file, mimeType);
		
	}	
	
	/**
	 * Fetches the options from Main on each call, so the server sees whatever options object Main
	 * currently holds.
	 */
	public static PlayerProcessOptions getPlayerProcessOptions() {
		
		return Main.getMain().getPlayerProcessOptions();
		
	}	

}
