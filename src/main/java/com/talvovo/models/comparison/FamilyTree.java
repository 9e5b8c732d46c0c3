package com.talvovo.models.comparison;

/**
 * One entry of a rival's family tree: the rival itself or a group it belongs to. A new reason is
 * added to one of these.
 */
public class FamilyTree {

	protected String name;
	protected String name_url;
	protected String category;

	public String getName() {
		return name;
	}

	public String getName_url() {
		return name_url;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * The category spinner shows the name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
