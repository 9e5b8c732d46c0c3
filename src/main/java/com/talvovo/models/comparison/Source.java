package com.talvovo.models.comparison;

/**
 * The family tree entry a reason belongs to.
 */
public class Source extends FamilyTree {

	public void setName(String name) {
		this.name = name;
	}

	public void setName_url(String name_url) {
		this.name_url = name_url;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
