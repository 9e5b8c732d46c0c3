package com.talvovo.models.blog;

import java.util.ArrayList;
import java.util.Objects;

/**
 * An article of the timeline. Two articles are equal when their content is: the timeline uses
 * that to see whether its first article changed, and the hash code as the row id.
 */
public class Article {

	private String title;
	private String description;
	private String url;
	private final ArrayList<Picture> pics = new ArrayList<Picture>();

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public ArrayList<Picture> getPics() {
		return pics;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Article)) {
			return false;
		}
		Article other = (Article) o;
		return Objects.equals(title, other.title) && Objects.equals(description, other.description)
				&& Objects.equals(url, other.url) && pics.equals(other.pics);
	}

	@Override
	public int hashCode() {
		return Objects.hash(title, description, url, pics);
	}
}
