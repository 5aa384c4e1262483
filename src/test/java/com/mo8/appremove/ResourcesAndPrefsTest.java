/*
 * Checks that the app_name resource keeps its fixed id and text, and that the total-uninstall tip
 * is absent until something has been recorded and then shows the freed space as HTML with a
 * coloured figure.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import com.mo8.andashi.utils.SharedPrefreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesAndPrefsTest {

	@Test
	public void generatedResourcesKeepFirstCommitNumbers() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(2131165186, R.string.app_name);
		assertEquals("应用卸载", context.getString(2131165186));
	}

	@Test
	public void totalUninstallTextNeedsCountAndSize() {
		Context context = RuntimeEnvironment.getApplication();
		assertNull(SharedPrefreUtils.getTotalUninstall(context));
		// Two amounts, 1536 and 1048576 bytes, are recorded before reading; with them, the tip's
		// figure reads 1M.
		SharedPrefreUtils.setTotalUninstall(context, 1536);
		SharedPrefreUtils.setTotalUninstall(context, 1024 * 1024);
		assertEquals("小贴士：已为您累计释放空间<font color=#61A0CE>1M</font>。",
				SharedPrefreUtils.getTotalUninstall(context));
	}
}
