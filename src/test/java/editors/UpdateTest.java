/*
 * Tests the update check and install in KiddEd against a local HTTP server that serves a temporary
 * folder. Before each test the server starts and the "UpdateSite" property is pointed at it. After
 * each test the server stops and the property is removed. Each test writes the version or program
 * file into that folder before calling KiddEd.
 */
package editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import update.UpdateServer;

public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File site;
	private HttpServer server;

	@Before
	public void startSite() throws Exception {
		site = folder.newFolder("site");
		server = UpdateServer.start(site, 0);
		// The URL uses the port the server reports, so starting on port 0 still gives a reachable
		// address.
		KiddEd.properties.setProperty("UpdateSite", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopSite() {
		server.stop(0);
		// Removing the property keeps a stale site address from reaching later tests.
		KiddEd.properties.remove("UpdateSite");
	}

	private void serveVersion(String version) throws IOException {
		Files.write(new File(site, KiddEd.UPDATE_VERSION).toPath(), version.getBytes("UTF-8"));
	}

	@Test
	public void aNewerVersionIsAvailableAndAnEqualOneIsNot() throws Exception {
		// The trailing newline must not hide that 1.0.1 is newer.
		serveVersion("1.0.1\n");
		assertTrue(KiddEd.isUpdateAvailable());
		serveVersion("1.0");
		assertFalse(KiddEd.isUpdateAvailable());
		serveVersion("0.9");
		assertFalse(KiddEd.isUpdateAvailable());
	}

	@Test
	public void installPutsTheServedProgramInPlace() throws Exception {
		byte[] program = { 'P', 'K', 3, 4 };
		Files.write(new File(site, KiddEd.UPDATE_PROGRAM).toPath(), program);
		File running = folder.newFile("kidded.jar");
		KiddEd.installUpdate(running);
		assertArrayEquals(program, Files.readAllBytes(running.toPath()));
	}

	@Test(expected = IOException.class)
	public void anUnreachableSiteGivesTheError() throws Exception {
		serveVersion("2.0");
		// With the server stopped, the check must throw an IOException instead of answering false.
		server.stop(0);
		KiddEd.isUpdateAvailable();
	}
}
