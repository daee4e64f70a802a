/*
 * Callback interface with one method that receives a URL to open.
 */
package com.veldevo.crossword;

public interface SiteJumpListener {
	public void doSiteJump(String url);
}
