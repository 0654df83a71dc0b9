/*
 * Stand-in for Adobe's ADMS_Measurement, written from this project's callers (TrackingHelper).
 * Not the library's code. One shared instance keeps the variables set on it (channel, props,
 * eVars, hierarchies, app state) until clearVars; the track calls send nothing.
 */
package com.adobe.adms.measurement;

import android.content.Context;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class ADMS_Measurement {

	private static ADMS_Measurement instance;

	private final Map<Integer, String> props = new HashMap<Integer, String>();
	private final Map<Integer, String> evars = new HashMap<Integer, String>();
	private final Map<Integer, String> hiers = new HashMap<Integer, String>();
	private String channel;
	private String appState;
	private String reportSuiteIds;
	private String trackingServer;
	private boolean debugLogging;

	private ADMS_Measurement() {
	}

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (instance == null) {
			instance = new ADMS_Measurement();
		}
		return instance;
	}

	/**
	 * Empty in this stub, unlike Adobe's library, where startActivity and stopActivity mark the
	 * activity's start and end for lifecycle measurement.
	 */
	public void startActivity(Context context) {
	}

	public void stopActivity() {
	}

	public void configureMeasurement(String reportSuiteIds, String trackingServer) {
		this.reportSuiteIds = reportSuiteIds;
		this.trackingServer = trackingServer;
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannel() {
		return channel;
	}

	public void setProp(int index, String value) {
		props.put(index, value);
	}

	public String getProp(int index) {
		return props.get(index);
	}

	public void setEvar(int index, String value) {
		evars.put(index, value);
	}

	public void setHier(int index, String value) {
		hiers.put(index, value);
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	public void track() {
	}

	public void trackEvents(String events) {
	}

	public void trackLink(String linkURL, String linkType, String linkName,
			Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
	}

	public void clearVars() {
		channel = null;
		appState = null;
		props.clear();
		evars.clear();
		hiers.clear();
	}
}
