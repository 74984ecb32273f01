/*
 * Holds connection settings (user name, password, two addresses) and collection settings as plain
 * fields with getters and setters, and offers same to compare two instances field by field.
 */
package com.daltetro.storageview.service;

public class Configuration {
	private String username;
	private String password;
	private String urladress;
	private String serviceAdress;
	private int collectionPeriod;
	private int lastReportDate;
	private int maxUtilization;
	private int minUtilization;
	private int maxLatency;
	private int dailyUsageCount;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrladress() {
		return urladress;
	}

	public void setUrladress(String urladress) {
		this.urladress = urladress;
	}

	public String getServiceAdress() {
		return serviceAdress;
	}

	public void setServiceAdress(String serviceAdress) {
		this.serviceAdress = serviceAdress;
	}

	public int getCollectionPeriod() {
		return collectionPeriod;
	}

	public void setCollectionPeriod(int collectionPeriod) {
		this.collectionPeriod = collectionPeriod;
	}

	public int getLastReportDate() {
		return lastReportDate;
	}

	public void setLastReportDate(int lastReportDate) {
		this.lastReportDate = lastReportDate;
	}

	public int getMaxUtilization() {
		return maxUtilization;
	}

	public void setMaxUtilization(int maxUtilization) {
		this.maxUtilization = maxUtilization;
	}

	public int getMinUtilization() {
		return minUtilization;
	}

	public void setMinUtilization(int minUtilization) {
		this.minUtilization = minUtilization;
	}

	public int getMaxLatency() {
		return maxLatency;
	}

	public void setMaxLatency(int maxLatency) {
		this.maxLatency = maxLatency;
	}

	public int getDailyUsageCount() {
		return dailyUsageCount;
	}

	public void setDailyUsageCount(int dailyUsageCount) {
		this.dailyUsageCount = dailyUsageCount;
	}
	
	/**
	 * Treats two string fields as equal when both are null, or when both are non-null and equal,
	 * and returns false at the first difference. Of the int fields, only collectionPeriod,
	 * maxUtilization, minUtilization and maxLatency are compared. Instances that differ only in
	 * lastReportDate or dailyUsageCount therefore count as the same. Both arguments must be
	 * non-null.
	 */
	public static boolean same(Configuration a, Configuration b) {
		if (a.username != null) {
			if (b.username != null) {
				if (!a.username.equals(b.username))
					return false;
			}
			else
				return false;
		}
		else {
			// a has no user name, so b matches only if it has none either.
			if (b.username != null)
				return false;
		}
		if (a.password != null) {
			if (b.password != null) {
				if (!a.password.equals(b.password))
					return false;
			}
			else
				return false;
		}
		else {
			if (b.password != null)
				return false;
		}
		if (a.urladress != null) {
			if (b.urladress != null) {
				if (!a.urladress.equals(b.urladress))
					return false;
			}
			else
				return false;
		}
		else {
			if (b.urladress != null)
				return false;
		}
		if (a.serviceAdress != null) {
			if (b.serviceAdress != null) {
				if (!a.serviceAdress.equals(b.serviceAdress))
					return false;
			}
			else
				return false;
		}
		else {
			if (b.serviceAdress != null)
				return false;
		}
		// All four string fields matched, so the result now rests on the compared int fields.
		if (a.collectionPeriod != b.collectionPeriod)
			return false;
		if (a.maxUtilization != b.maxUtilization)
			return false;
		if (a.minUtilization != b.minUtilization)
			return false;
		if (a.maxLatency != b.maxLatency)
			return false;
		return true;
	}
}
