package com.gardefen.shop.util;

/**
 * How ShadowViewDrawable draws its shadow: color, blur radius and offset in pixels, and the sides
 * that get room for it (LEFT 0x0001, TOP 0x0010, RIGHT 0x0100, BOTTOM 0x1000; 0x1111 = 4369 is all).
 */
public class ShadowProperty {
	public static final int LEFT = 0x0001;
	public static final int TOP = 0x0010;
	public static final int RIGHT = 0x0100;
	public static final int BOTTOM = 0x1000;

	private int shadowColor;
	private int shadowRadius;
	private int shadowDx;
	private int shadowDy;
	private int shadowSide = LEFT | TOP | RIGHT | BOTTOM;

	public ShadowProperty setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
		return this;
	}

	public ShadowProperty setShadowRadius(int shadowRadius) {
		this.shadowRadius = shadowRadius;
		return this;
	}

	public ShadowProperty setShadowDx(int shadowDx) {
		this.shadowDx = shadowDx;
		return this;
	}

	public ShadowProperty setShadowDy(int shadowDy) {
		this.shadowDy = shadowDy;
		return this;
	}

	public ShadowProperty setShadowSide(int shadowSide) {
		this.shadowSide = shadowSide;
		return this;
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public int getShadowRadius() {
		return shadowRadius;
	}

	public int getShadowDx() {
		return shadowDx;
	}

	public int getShadowDy() {
		return shadowDy;
	}

	public int getShadowSide() {
		return shadowSide;
	}
}
