/*
 * Checks that AppIconLoader.downloadToStream returns -1 when the connection is refused; the loader
 * gets a Robolectric application context first and a null last argument.
 */
package com.mo8.andashi.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppIconLoaderTest {

	@Test
	public void failedIconDownloadIsNoSuccess() {
		AppIconLoader loader = new AppIconLoader();
		loader.setContext(RuntimeEnvironment.getApplication());
		// Nothing listens on port 1, so the download fails.
		assertEquals(-1, loader.downloadToStream("http://127.0.0.1:1/icon.png", new ByteArrayOutputStream(), null));
	}
}
