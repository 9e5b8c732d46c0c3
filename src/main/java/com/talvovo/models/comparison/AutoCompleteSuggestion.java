package com.talvovo.models.comparison;

import com.google.gson.annotations.SerializedName;

/**
 * A product name suggested for a typed text. nameUrl is read from the JSON key name_url.
 */
public class AutoCompleteSuggestion {

	private String name;
	@SerializedName("name_url")
	private String nameUrl;
	private boolean hit;
	private float relevanceFactor;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameUrl() {
		return nameUrl;
	}

	public void setNameUrl(String nameUrl) {
		this.nameUrl = nameUrl;
	}

	public boolean isHit() {
		return hit;
	}

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	public float getRelevanceFactor() {
		return relevanceFactor;
	}

	public void setRelevanceFactor(float relevanceFactor) {
		this.relevanceFactor = relevanceFactor;
	}
}
