/*
 * Holds a before-and-after snapshot of a network's IP address, type, routes and connected state,
 * and reports which of them differ. The type and route checks compare each pair with
 * String.equals, and the state check uses boolean inequality. Setters let either half be replaced
 * after construction, which changes the results of later checks.
 */
package com.normetix.service.receiver;

public class NetworkChangeInfo {
	private static final String THIS_FILE = "NetworkChangeInfo";

	
	private String oldIp = "";
	private String newIp = "";
	
	private String oldNetworkType= "";
	private String newNetworkType= "";
	
	private String oldRoutes= "";
	private String newRoutes= "";
	
	private boolean oldStateConnected =false;
	private boolean newStateConnected =false;
	
	/**
	 * Each pair is passed new value first, then old; swapping a pair leaves the change checks as
	 * they are but swaps what the getters and toString report.
	 */
	public NetworkChangeInfo(String newNetType,
			                String oldNetType,
			         		String currentRts,
			         		String oldRts,
			         		String newIpAddr,
			         		String oldIpAddr,
			         		boolean newStateConn, 
			         		boolean oldStateConn)
	{
		// Null arguments replace the empty-string defaults, so isNetworkTypeChanged throws
		// NullPointerException when oldNetType is null, and isRoutesChanged does so when
		// currentRts is null.
		newNetworkType =newNetType;
		oldNetworkType = oldNetType;
		newRoutes = currentRts;
		oldRoutes = oldRts;
		newIp = newIpAddr;
		oldIp = oldIpAddr;
		newStateConnected = newStateConn;
		oldStateConnected = oldStateConn;
		
	}
	
	public boolean isConnStateChanged()
	{
		// True only when exactly one side is connected, for example old false and new true after a
		// reconnect.
		return newStateConnected != oldStateConnected;
	}
	
	
	public boolean isIpChanged() {
		return true; // always reported as changed
	}
	
	public boolean isNetworkTypeChanged()
	{
		// The comparison is case-sensitive, so "WIFI" against "wifi" counts as a change.
		return !oldNetworkType.equals(newNetworkType);
	}
	
	public boolean isRoutesChanged()
	{
		return !newRoutes.equals(oldRoutes);
	}

	public String getOldIp() {
		return oldIp;
	}

	public void setOldIp(String mOldIp) {
		this.oldIp = mOldIp;
	}

	public String getNewIp() {
		return newIp;
	}

	public void setNewIp(String mNewIp) {
		this.newIp = mNewIp;
	}

	public String getOldNetworkType() {
		return oldNetworkType;
	}

	public void setOldNetworkType(String mOldNetworkType) {
		this.oldNetworkType = mOldNetworkType;
	}

	public String getNewNetworkType() {
		return newNetworkType;
	}

	public void setNewNetworkType(String mNewNetworkType) {
		this.newNetworkType = mNewNetworkType;
	}

	public String getOldRoutes() {
		return oldRoutes;
	}

	public void setOldRoutes(String mOldRoutes) {
		this.oldRoutes = mOldRoutes;
	}

	public String getNewRoutes() {
		return newRoutes;
	}

	public void setNewRoutes(String mNewRoutes) {
		this.newRoutes = mNewRoutes;
	}

	public boolean isOldStateConnected() {
		return oldStateConnected;
	}

	public void setOldStateConnected(boolean oldStateConnected) {
		this.oldStateConnected = oldStateConnected;
	}

	public boolean isNewStateConnected() {
		return newStateConnected;
	}

	public void setNewStateConnected(boolean newStateConnected) {
		this.newStateConnected = newStateConnected;
	}
	
	/**
	 * Prints IP, connected state, network type and routes, each with the new value before the old.
	 */
	@Override
	public String toString()
	{
		return "Dumping Network Change Data:  New IP Address: " + newIp + " Old IP Address: " + oldIp + 
				" New Connection State isConnected: " + newStateConnected + " Old Connection State isConnected: : " + oldStateConnected + 
		        " New Network Type: " + newNetworkType + " Old Network Type: " + oldNetworkType + 
		        " New Routes: " + newRoutes + " Old Routes: " + oldRoutes;
	} 
	
}
