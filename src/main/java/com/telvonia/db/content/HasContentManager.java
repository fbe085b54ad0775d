package com.telvonia.db.content;

/**
 * Lets an object hand its ContentManager to callers.
 */
public interface HasContentManager{
	ContentManager getContentManager();
}
