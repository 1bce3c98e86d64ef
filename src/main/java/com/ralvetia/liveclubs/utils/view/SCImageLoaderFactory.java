/*
 * Lazily creates one shared RalveTiaImageDownloader; synchronization lets concurrent callers get
 * the same instance.
 */
package com.ralvetia.liveclubs.utils.view;

public class SCImageLoaderFactory {

	private static RalveTiaImageDownloader loader;

	public synchronized static RalveTiaImageDownloader getLoader() {
		if (loader != null) {
			return loader;
		}

		loader = new RalveTiaImageDownloader();
		return loader;
	}

	/**
	 * The next getLoader call builds a fresh downloader.
	 */
	public synchronized static void clearDownloader() {
		loader = null;
	}

}
