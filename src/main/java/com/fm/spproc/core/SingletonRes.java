/*
 * Exposes one shared instance through SINGLETON_RES; the class holds no state.
 */
package com.fm.spproc.core;

public class SingletonRes {
	
	public static final SingletonRes SINGLETON_RES = new SingletonRes();

}
