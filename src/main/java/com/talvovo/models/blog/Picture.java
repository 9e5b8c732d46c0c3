package com.talvovo.models.blog;

import java.util.Objects;

/**
 * A picture of an article: its file name, size in pixels and copyright line.
 */
public class Picture {

	private String name;
	private int w;
	private int h;
	private String copyright;

	public String getName() {
		return name;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public String getCopyright() {
		return copyright;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Picture)) {
			return false;
		}
		Picture other = (Picture) o;
		return w == other.w && h == other.h && Objects.equals(name, other.name)
				&& Objects.equals(copyright, other.copyright);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, w, h, copyright);
	}
}
