/*
 * Holds one offer for display, copied field by field from a SearchOffer. Several getters normalise
 * their value on read and store the result back: relative links gain the web app URL, missing or
 * GIF images become empty, and the date difference is computed once and cached. getDesc converts
 * escape sequences without storing the result.
 */
package com.ralnozo.android.DDML.object;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.IMarkerApplication;

public class Offer {
	private String Title, PageImage, PageTitle, PostTitle;
	private String Desc;
	private String Link;
	private String PostImage;
	private String NodeId;
	private String PostDateDiff;
	private String PostDate;
	private boolean isVip;

	/**
	 * PostDateDiff is not copied here; it is computed on the first call to getPostDateDiff.
	 */
	public Offer(SearchOffer offer) {
		Title = offer.getTitle();
		Desc = offer.getDesc();
		PostImage = offer.getProfilepic();
		NodeId = offer.getId();
		PostDate = offer.getPostdate();
		Link = offer.getLink();
		PageImage = offer.getPageImage();
		PageTitle = offer.getPageTitle();
		PostTitle = offer.getPostTitle();
		isVip = offer.isVip();
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String Title) {
		this.Title = Title;
	}

	public String getDesc() {
		if (Desc == null)
			return "";

		// This replaces the two-character sequences backslash-n and backslash-t, not real newlines
		// or tabs, so the text a\nb with a literal backslash becomes a<br>b.
		return Desc.replace("\\n", "<br>").replace("\\t", " ");
	}

	public void setDesc(String Desc) {
		this.Desc = Desc;
	}

	public String getLink() {
		// Any link starting with "http", https included, is kept as it is. "/offer/7" becomes the
		// web app URL plus "/offer/7", and the field is overwritten so later calls return the same
		// full URL.
		if (Link != null && !Link.startsWith("http"))
			Link = AsyncTaskAPI.CURRENT_WEBAPP_URL + Link;
		return Link;
	}

	public void setLink(String Link) {
		this.Link = Link;
	}

	public String getPostImage() {
		// ".gif" anywhere in the string, not only at the end, clears the image to empty, and the
		// emptied value is stored back.
		if (PostImage == null || PostImage.contains(".gif"))
			PostImage = "";
		return PostImage;
	}

	public void setPostImage(String PostImage) {
		this.PostImage = PostImage;
	}

	public String getNodeId() {
		return NodeId;
	}

	public void setNodeId(String NodeId) {
		this.NodeId = NodeId;
	}

	public String getPostDateOriginal() {
		return PostDate;
	}

	public void setPostDate(String PostDate) {
		this.PostDate = PostDate;
	}

	public String getPostDateDiff() {
		// Computed from this offer on the first call and cached. A value passed to setPostDateDiff
		// is returned instead.
		if (this.PostDateDiff == null)
			this.PostDateDiff = IMarkerApplication.compareTimeFunction(this);
		return PostDateDiff;
	}

	public void setPostDateDiff(String PostDateDiff) {
		this.PostDateDiff = PostDateDiff;
	}

	public String getPageImage() {
		return PageImage;
	}

	public void setPageImage(String PageImage) {
		this.PageImage = PageImage;
	}

	public String getPageTitle() {
		return PageTitle;
	}

	public void setPageTitle(String PageTitle) {
		this.PageTitle = PageTitle;
	}

	public String getPostTitle() {
		return PostTitle;
	}

	public void setPostTitle(String PostTitle) {
		this.PostTitle = PostTitle;
	}

	public boolean isVip() {
		return isVip;
	}

	public void setVip(boolean isVip) {
		this.isVip = isVip;
	}

}
