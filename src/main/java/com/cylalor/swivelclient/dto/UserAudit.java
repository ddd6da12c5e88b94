package com.cylalor.swivelclient.dto;

/**
 * One entry of a user audit report: who, which activity, and when, as the server wrote them.
 */
public class UserAudit {
	private final String	userName;
	private final String	activity;
	private final String	timestamp;

	public UserAudit(String userName, String activity, String timestamp) {
		this.userName = userName;
		this.activity = activity;
		this.timestamp = timestamp;
	}

	public String getUserName() {
		return userName;
	}

	public String getActivity() {
		return activity;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
