/*
 * Holds a fixed array of device model identifier strings.
 */
package com.evrolor.icamhd;

public abstract class DeviceModels {
	public final static String[] models = {
			"acc1308h01",
			"ACC1308"
	};
}
