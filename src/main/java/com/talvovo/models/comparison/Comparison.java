/*
 * Gson root model of one comparison: its url, language read from "lang", country code,
 * suggestions, labels, the current user and two rivals. user and the rivals array are created
 * non-null, and getRival1 and getRival2 read indexes 0 and 1, which stay null unless
 * deserialization fills them.
 */
package com.talvovo.models.comparison;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Comparison {

	private String url;
	@SerializedName("lang")
	private String language;
	private String countryCode;
	private ArrayList<CompareToSuggestion> compareTo;
	private Labels labels;
	private final User user = new User();
	private final Rival[] rivals = new Rival[2];
	
	public String getUrl() {
		return url;
	}
	
	public User getUser() {
		return user;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public ArrayList<CompareToSuggestion> getCompareTo() {
		return compareTo;
	}
	
	public Labels getLabels() {
		return labels;
	}
	
	public Rival getRival1() {
		return rivals[0];
	}
	
	public Rival getRival2() {
		return rivals[1];
	}	
}
