/*
 * One side of a comparison: name, url name, model, category and "pro" fields, plus its reasons,
 * family tree entries and picture. The lists and the picture are created up front so their getters
 * return non-null objects before any data arrives. adversary holds another Rival set through
 * setAdversary.
 */
package com.talvovo.models.comparison;

import java.util.ArrayList;

public class Rival {

	private String name;

	private String name_url;
	private String model;
	private String category;
	private String proHead;
	private String proTitle;
	private int pro;
	private Rival adversary;
	private final ArrayList<Reason> reasons = new ArrayList<Reason>();
	private final ArrayList<FamilyTree> familyTree = new ArrayList<FamilyTree>();
	private final Picture picture = new Picture();

	public Rival getAdversary() {
		return adversary;
	}
	
	public void setAdversary(Rival adversary) {
		this.adversary = adversary;
	}
	
	
	public String getName() {
		return name;
	}

	public String getNameUrl() {
		return name_url;
	}

	public String getCategory() {
		return category;
	}

	public int getPro() {
		return pro;
	}

	public String getProTitle() {
		return proTitle;
	}

	public String getProHead() {
		return proHead;
	}

	public Picture getPicture() {
		return picture;
	}

	public ArrayList<Reason> getReasons() {
		return reasons;
	}

	public ArrayList<FamilyTree> getFamilyTree() {
		return familyTree;
	}

	public String getModel() {
		return model;
	}

}
