/*
 * Holder for one carousel slide: its text, image path, redirect flag, and the app id and URL it
 * can redirect to.
 */
package cn.garnevel.welvono.core;

public class Carousel {

	private String Text;
	private String Image_Path;
	private int IsRedirectable;
	private int RedirectAppId;
	private String RedirectURL;

	public String getText() {
		return Text;
	}
	public String getImage_Path() {
		return Image_Path;
	}
	public int getIsRedirectable() {
		return IsRedirectable;
	}
	public int getRedirectAppId() {
		return RedirectAppId;
	}
	public String getRedirectURL() {
		return RedirectURL;
	}
}
