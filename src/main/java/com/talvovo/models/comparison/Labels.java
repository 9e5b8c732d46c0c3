/*
 * Holds the caption strings of a comparison page, such as "vs", yes and no, and "also compare to".
 * There are no setters, so every value comes only from deserialization and is null when its key is
 * absent.
 */
package com.talvovo.models.comparison;

public class Labels {

	private String compare;
	private String orViewThe;
	private String vs;
	private String yes;
	private String no;
	private String mostPopular;
	private String examples;
	private String other;
	private String alsoCompareTo;
	
	public String getVs() {
		return vs;
	}
	
	public String getYes() {
		return yes;
	}
	
	public String getNo() {
		return no;
	}

	public String getCompare() {
		return compare;
	}

	public String getOrViewThe() {
		return orViewThe;
	}
	
	public String getMostPopular() {
		return mostPopular;
	}
	
	public String getExamples() {
		return examples;
	}
	
	public String getOther() {
		return other;
	}
	
	public String getAlsoCompareTo() {
		return alsoCompareTo;
	}
	
}
