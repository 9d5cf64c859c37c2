/*
 * Describes one banner: the URL of its image, the page it links to, an id, a translation id and
 * how a click on it is handled.
 */
package com.lg.appadvisor.util;

import java.io.Serializable;

public class Banner implements Serializable {
	

	private static final long serialVersionUID = 490435631400613199L;
	/**
	 * Click actions are numbered from 1: not clickable is 1, open in browser is 2, open in web
	 * view is 3.
	 */
	public static int CLICK_ACTION_NOT_CLICKABLE = 1;
	public static int CLICK_ACTION_OPEN_IN_BROWSER = CLICK_ACTION_NOT_CLICKABLE+1;
	public static int CLICK_ACTION_OPEN_IN_WEBVIEW = CLICK_ACTION_NOT_CLICKABLE+2;
	
	
	/**
	 * Starts at 0, which matches none of the click-action constants until setClickAction is
	 * called.
	 */
	private int clickAction;
	private String imageUrl;
	private String pageUrl;
	private String id;
	private String translationId;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getClickAction() {
		return clickAction;
	}
	public void setClickAction(int clickAction) {
		this.clickAction = clickAction;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getPageUrl() {
		return pageUrl;
	}
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	public void setTranslationId(String translationId) {
		this.translationId = translationId;
	}
	public String getTranslationId() {
		return translationId;
	}

}
