/*
 * Runs RestClient against a local HTTP server and a fake FTP server. Every HTTP request is
 * recorded in seen as method, raw path, query and body, and gets the same JSON answer. The tests
 * then compare those recorded lines with what RestClient sent. The HTTP server is started before
 * each test and stopped after it.
 */
package com.ralvetia.liveclubs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How RestClient builds its requests: the GET pairs in the path (or after "?" for php), the
 * 200-only rule of getHttpConnection, and its FTP calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

	private HttpServer server;
	private final List<String> seen = new ArrayList<String>();
	private String base;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// One line per request, for example GET /clubs/idCiudad=1 then a space and the empty
			// body.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
					+ (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] body = "{\"mensaje\":\"OK\"}".getBytes("UTF-8");
			// Any path containing "missing" gets 404, which getHttpConnectionReadsOnlyA200 relies
			// on.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void getSendsItsPairsInThePathOrAfterAQuestionMarkForPhp() throws Exception {
		RestClient rst = new RestClient(RuntimeEnvironment.getApplication());
		rst.addHeader("idCiudad", "1");
		// In both GETs below, the space becomes %20 and the plus %2B.
		rst.addHeader("username", "ana maria+");
		rst.execute(RestClient.RequestMethod.GET, base + "/clubs");
		rst.execute(RestClient.RequestMethod.GET, base + "/search.php");
		// Cleared between the GETs and the POST; the POST's recorded line holds only its JSON
		// body.
		rst.clearClient();
		rst.setJSON(new JSONObject("{\"email\":\"a@b.c\"}"));
		rst.execute(RestClient.RequestMethod.POST, base + "/forgot_pw");

		assertEquals("GET /clubs/idCiudad=1&username=ana%20maria%2B ", seen.get(0));
		assertEquals("GET /search.php?idCiudad=1&username=ana%20maria%2B ", seen.get(1));
		assertEquals("POST /forgot_pw {\"email\":\"a@b.c\"}", seen.get(2));
		// The answer to the last call made.
		assertEquals("{\"mensaje\":\"OK\"}", rst.getResponse());
	}

	@Test
	public void ftpDownloadsAFileIntoThePictures() throws Exception {
		FakeFtpServer ftp = new FakeFtpServer();
		// A fixed port, so this test cannot start if another process holds 2121.
		ftp.setServerControlPort(2121);
		ftp.addUserAccount(new UserAccount("lc", "secret", "/pub"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new FileEntry("/pub/flyer.txt", "Friday party"));
		ftp.setFileSystem(files);
		ftp.start();
		try {
			RestClient rst = new RestClient(RuntimeEnvironment.getApplication());
			// A wrong password gives false rather than an exception.
			assertFalse(rst.ftpConnect("127.0.0.1", "lc", "wrong", 2121));
			assertTrue(rst.ftpConnect("127.0.0.1", "lc", "secret", 2121));
			assertTrue(rst.ftpChangeDirectory("/pub"));
			assertFalse(rst.ftpChangeDirectory("/nowhere"));
			// The download comes back as a File holding the server file's content.
			File flyer = rst.ftpDownload("/pub/flyer.txt", "flyer.txt");
			assertEquals("Friday party", new String(Files.readAllBytes(flyer.toPath()), "UTF-8"));
			assertTrue(rst.ftpDisconnect());
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void getHttpConnectionReadsOnlyA200() throws Exception {
		assertEquals("{\"mensaje\":\"OK\"}", RestClient.getHttpConnection(base + "/clubs", RestClient.RequestMethod.GET, null));
		// A 404 gives null even though the server sent a body.
		assertNull(RestClient.getHttpConnection(base + "/missing", RestClient.RequestMethod.POST, new JSONObject()));
	}
}
