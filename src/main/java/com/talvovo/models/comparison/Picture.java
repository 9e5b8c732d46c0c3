package com.talvovo.models.comparison;

import android.graphics.Point;

import java.util.HashMap;

public class Picture {

	/**
	 * Created empty, so getSource returns null for any key the JSON did not supply instead of
	 * failing.
	 */
	private final HashMap<String, String> set = new HashMap<String, String>();
	private String copyright;
	private boolean fullscreen;
	private boolean proportional;
	private double width;
	private double height;
    private int defaultImageHeight;
    public enum Position {
        LEFT, RIGHT
    }
	private Position position;
	private Point size = new Point();

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public boolean isProportional() {
		return proportional;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getSource(String key) {
		return set.get(key);
	}

    public int getDefaultImageHeight() {
        return defaultImageHeight;
    }

    public void setDefaultImageHeight(int defaultImageHeight) {
        this.defaultImageHeight = defaultImageHeight;
    }

	public Point getSize() {
		return size;
	}

	public void setPosition (Position position) {
		this.position = position;
	}

	public Position getPosition() {
		return position;
	}
}
