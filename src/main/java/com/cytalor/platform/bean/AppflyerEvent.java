/*
 * Pairs an integer event code with the string name sent for it, and predefines one shared constant
 * for each code from 1001 to 1007. Both values sit in final fields and are read through the two
 * getters.
 */
package com.cytalor.platform.bean;

public class AppflyerEvent {
	/**
	 * The codes run consecutively from 1001, so each predefined event has a distinct number.
	 */
	public static final int INT_VALID_USER = 1001;
	public static final int INT_SENIOR_USER = 1002;
	public static final int INT_PURCHASE_EVENT = 1003;
	public static final int INT_GAME_REGISTER = 1004;
	public static final int INT_CREATE_ROLE = 1005;
	public static final int INT_DAILY_ACTIVE = 1006;
	public static final int INT_CONSUME_EVENT = 1007;

	/**
	 * The constructor is public, so events beyond these constants can be made with any code and
	 * name, and nothing stops two events from sharing a code.
	 */
	public static final AppflyerEvent VALIDE_USER = new AppflyerEvent(
			INT_VALID_USER, "ValidUser");

	public static final AppflyerEvent SENIOR_USER = new AppflyerEvent(
			INT_SENIOR_USER, "SeniorUser");

	public static final AppflyerEvent PURCHASE_EVENT = new AppflyerEvent(
			INT_PURCHASE_EVENT, "af_purchase");

	public static final AppflyerEvent GAME_REGISTER = new AppflyerEvent(
			INT_GAME_REGISTER, "Register");

	public static final AppflyerEvent CREATE_ROLE = new AppflyerEvent(
			INT_CREATE_ROLE, "Role");

	public static final AppflyerEvent DAILY_ACTIVE = new AppflyerEvent(
			INT_DAILY_ACTIVE, "Active");

	public static final AppflyerEvent CONSUME_EVENT = new AppflyerEvent(
			INT_CONSUME_EVENT, "Consume");

	private final int eventCode;
	private final String eventString;

	public AppflyerEvent(int eventCode, String eventString) {
		this.eventCode = eventCode;
		this.eventString = eventString;
	}

	public int getEventCode() {
		return eventCode;
	}

	public String getEventString() {
		return eventString;
	}
}
