/*
 * Mutable holder for one Wi-Fi entry's SSID, password, connection flag and raw signal value. The
 * adapter edits instances in place to blank a deleted entry. With no equals or hashCode, maps key
 * instances by identity.
 */
package com.evrolor.icamhd.setting;

public class WifiNetwork {
	private String ssid;
	private String password;
	private boolean connected;
	private int signal;
	
	/**
	 * Package-private, so only code in this package can create entries.
	 */
	WifiNetwork(String ssid, String password, boolean connected, int signal){
		this.ssid = ssid;
		this.password = password;
		this.connected = connected;
		this.signal = signal;
	}
	
	public String getSsid() {
		return this.ssid;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public boolean isConnected() {
		return this.connected;
	}
	
	public int getSignal() {
		return this.signal;
	}
	
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public void setSignal(int signal) {
		this.signal = signal;
	}
}
