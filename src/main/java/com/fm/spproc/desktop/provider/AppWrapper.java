/*
 * Holds the process-wide services of the player process: an application logger created in init, a
 * Jackson mapper built on first use and the PlayerProcessOptions supplied from outside.
 * getAppLogger returns null until init has run, and getPlayerProcessOptions returns null until the
 * setter is called.
 */
package com.fm.spproc.desktop.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.PlayerProcessOptions;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.JacksonMapper;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.log.AppLoggerFactory;
import com.fm.log.core.enums.LogLevelTypes;

import java.io.File;

public class AppWrapper {	
		
	private static final String LOG_DIR_NAME = "sp.logs";
					
	public AppWrapper() {
		
	}
	
	private IAppLogger appLogger = null;	
	
	/**
	 * Creates a DEBUG-level logger for a separate process with fixed brand and version labels,
	 * then starts it; any failure propagates to the caller.
	 */
	public void init() throws Throwable{				
				
		LogLevelTypes logLevel = LogLevelTypes.DEBUG;		
		
		// Logs go into a sp.logs folder under the current working directory, resolved to an
		// absolute path.
		final String logDirParent = new File(JavaSystemProps.getInstance().getCurrentDir(), LOG_DIR_NAME).getAbsolutePath();

		
		final String brandName = "spplayer";
		final String versionNameLastNumberAndr = "vn";
		final String versionCode = "1";		
				
		appLogger = AppLoggerFactory.createIAppLoggerForSeparateProcess(logDirParent,
				                                                        logLevel,
				                                                        OSValidator.getInstance().isAndroid(),
				                                                        brandName,
				                                                        versionNameLastNumberAndr,
				                                                        versionCode);						
		
		
		getAppLogger().startLoggers();	
			
	}//init	

	public IAppLogger getAppLogger() {
		return appLogger;
	}
	
	private ObjectMapper jacksonMapper;
	/**
	 * Builds the mapper on the first call and reuses that instance afterwards.
	 */
	public ObjectMapper getJacksonMapper() {
	
		if (jacksonMapper == null) {
			
			jacksonMapper = JacksonMapper.createJacksonMapper();
			
		}
		
		return jacksonMapper;
			
	}
	
	private PlayerProcessOptions playerProcessOptions;
	public PlayerProcessOptions getPlayerProcessOptions() {
		return playerProcessOptions;
	}

	public void setPlayerProcessOptions(PlayerProcessOptions playerProcessOptions) {
		this.playerProcessOptions = playerProcessOptions;
	}
	
}
