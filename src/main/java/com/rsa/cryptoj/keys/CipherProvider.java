package com.rsa.cryptoj.keys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Device lists: all allowed devices (native first when it is loaded),
 * Java only, and native only.
 */
public final class CipherProvider {
	
	private CipherProvider() {
	}

	/**
	 * Filled once by the static block: NATIVE first when the native module is loaded, then JAVA.
	 */
	public static final List allowed = new ArrayList();
	/**
	 * Both fixed sets are single-element lists, so they cannot be changed.
	 */
	public static final List defaultSet = Collections.singletonList(Device.JAVA);
	public static final List alternateSet = Collections.singletonList(Device.NATIVE);

	static {
		if (FipsModuleLoader.isNativeLoaded()) {
			allowed.add(Device.NATIVE);
		}
		allowed.add(Device.JAVA);
	}

}
