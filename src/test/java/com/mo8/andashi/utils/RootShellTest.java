/*
 * Checks that FileUtils and ShellUtils do their file and command work through the su executable
 * named by the su.path system property. Each test either points that property at the su script
 * under stubs/bin, or at a path where su is missing. The last test instead points it at a wrapper
 * script that changes the mount table su reports.
 */
package com.mo8.andashi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * getAbsolutePath resolves this against the working directory, so the tests expect to run from
	 * the project root.
	 */
	private final String su = new File("stubs/bin/su").getAbsolutePath();

	@Before
	public void rooted() {
		// This runs before every test, which puts back the su path that the second and last tests
		// change.
		System.setProperty("su.path", su);
	}

	@Test
	public void mvAndRmMoveAndDeleteFilesThroughSu() throws Exception {
		File apk = tmp.newFile("Browser.apk");
		Files.write(apk.toPath(), "apk".getBytes());
		// The target does not exist yet, so mv has to create it.
		File hidden = new File(tmp.getRoot(), "Browser.apk.hk");
		assertTrue(FileUtils.mv(apk.getPath(), hidden.getPath()));
		assertFalse(apk.exists());
		// Reading the content back shows the file was moved with its bytes, not just recreated
		// empty.
		assertEquals("apk", new String(Files.readAllBytes(hidden.toPath())));
		assertTrue(FileUtils.rm(hidden.getPath()));
		assertFalse(hidden.exists());
	}

	@Test
	public void withoutSuFileWorkFails() throws Exception {
		// Nothing is ever created at this path, so no su can be run.
		System.setProperty("su.path", new File(tmp.getRoot(), "su").getPath());
		File apk = tmp.newFile("Browser.apk");
		assertFalse(ShellUtils.hasRooted());
		assertFalse(FileUtils.mv(apk.getPath(), apk.getPath() + ".hk"));
		assertFalse(FileUtils.rm(apk.getPath()));
		// A failed rm must leave the file in place.
		assertTrue(apk.exists());
	}

	@Test
	public void commandResultIsItsExitStatus() {
		// The result follows the exit status: `test -d /` exits 0 and gives true.
		assertTrue(ShellUtils.runCmdWithoutResult("test -d /"));
		assertFalse(ShellUtils.runCmdWithoutResult("test -d /no/such/dir"));
	}

	@Test
	public void systemDevComesFromTheMountTable() throws Exception {
		// With no MOUNT_TABLE set, the su script's own table is expected to list this device as
		// /system.
		assertEquals("/dev/block/platform/msm_sdcc.1/by-name/system", ShellUtils.getSystemDev());
		// a device whose mount table has no /system
		File table = tmp.newFile("mounts");
		Files.write(table.toPath(), "rootfs / rootfs ro 0 0\n/dev/block/userdata /data ext4 rw 0 0\n".getBytes());
		File wrapper = tmp.newFile("su");
		// The wrapper sets MOUNT_TABLE to the two-line table and execs the same su. That table has
		// no /system line.
		Files.write(wrapper.toPath(), ("#!/bin/sh\nMOUNT_TABLE=" + table + " exec " + su + "\n").getBytes());
		// Without the execute bit, the wrapper could not be run as su.
		wrapper.setExecutable(true);
		System.setProperty("su.path", wrapper.getPath());
		assertNull(ShellUtils.getSystemDev());
	}
}
