/*
 * Holds one group of system apps for a list: its type name, how many apps it has, and whether its
 * row is expanded.
 */
package com.mo8.andashi.model;

public class SystemType {
	private String systemType;
	private int count;
	private boolean isExpanded;
	
	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public String getSystemType() {
		return systemType;
	}
	
	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
}
