/*
 * Gson model for one suggested comparison target: its display name and its "name_url" value.
 */
package com.talvovo.models.comparison;

import com.google.gson.annotations.SerializedName;

public class CompareToSuggestion {
	
	@SerializedName("name_url")
	private String nameUrl;
	private String name;
	
	public String getName() {
		return name;
	}
	
	public String getNameUrl() {
		return nameUrl;
	}
	
}
