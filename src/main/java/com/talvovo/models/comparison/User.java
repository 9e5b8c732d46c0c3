/*
 * Profile of the current user within a comparison: name, profile image, login provider, karma and
 * whether they may downvote. Every field has a setter as well as a getter, so callers can fill or
 * change it after deserialization.
 */
package com.talvovo.models.comparison;

public class User {

	private boolean downvotePermission;
	private int karma;
	private String name;
	private String profileImage;
	private String provider;
	
	public String getProfileImage() {
		return profileImage;
	}
	
	public String getName() {
		return name;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public int getKarma() {
		return karma;
	}
	
	public boolean getDownvotePermission() {
		return downvotePermission;
	}
	
	public void setProfileImage(String profileImage) {
		this.profileImage = profileImage;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}
	
	public void setKarma(int karma) {
		this.karma = karma;
	}
	
	public void setDownvotePermission(boolean downvotePermission) {
		this.downvotePermission = downvotePermission;
	}
		
}
