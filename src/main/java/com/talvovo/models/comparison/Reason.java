/*
 * One argument within a comparison, deserialized by Gson with the title read from "sa", details
 * from "ax" and the adding user from "added_by". It holds the vote total, the current user's vote,
 * a kind and unit, a source and a values array read through getValue1 and getValue2. Several
 * fields have setters so callers can change a reason after it is loaded.
 */
package com.talvovo.models.comparison;

import com.google.gson.annotations.SerializedName;

public class Reason {

	@SerializedName("sa")
	private String title;
	@SerializedName("ax")
	private String details;
	private String name;
	private String parent;
	private String kind;
	private String unit;
	private int voteByUser;
	private int votes;
	private String[] values;
	private Source source;
	@SerializedName("added_by")
	private User addedBy;

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setDetails(String details) {
		this.details = details;
	}

	public String getTitle() {
		return title;
	}
	
	public String getDetails() {
		return details;
	}

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

	public String getKind() {
		return kind;
	}

	public String getUnit() {
		return unit;
	}

	/**
	 * Throws when values was absent from the JSON (null) or empty.
	 */
	public String getValue1() {
		return values[0];
	}

	/**
	 * Needs values to hold at least two elements; a one-element array throws here.
	 */
	public String getValue2() {
		return values[1];
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getParent() {
		return parent;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public User getAddedBy() {
		return addedBy;
	}
	
	public int getVoteByUser() {
		return voteByUser;
	}

	public void setVoteByUser(int vote) {
		this.voteByUser = vote;
	}

	public void setAddedBy(User addedBy) {
		this.addedBy = addedBy;
	}

	public Source getSource() {
		return source;
	}
	
	public void setSource(Source source) {
		this.source = source;
	}

}
