/*
 * Tests the Ant refresh-token login task end to end by running the 'login' target of
 * example/build.xml against a local HTTP login server that is started fresh for each test.
 * startServer binds that server with fixed credentials and records its URL. login passes the URL
 * and the given credentials to the build as user properties, then runs the target. The tests check
 * the properties set on success and the BuildException messages for a refused token and for each
 * empty value.
 */
package com.jaltanex.sflogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.SalesforceLoginStub;

/**
 * Runs SFRefreshTokenFlowTask in Ant, through example/build.xml, against the login stand-in.
 */
public class SFRefreshTokenFlowTaskTest {

	/**
	 * Login server stand-in.
	 */
	private HttpServer server;

	/**
	 * Login Url of the stand-in.
	 */
	private String login_url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the credentials here must match those the tests
		// pass for success.
		this.server = SalesforceLoginStub.start(0, "id", "secret", "token");
		// The server answers with its own address as instance_url, so the success test expects
		// this exact URL back.
		this.login_url = "http://localhost:"+this.server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		this.server.stop(0);
	}

	/**
	 * Run target 'login' of example/build.xml.
	 *
	 * @param client_id Client Id
	 * @param client_secret Client Secret
	 * @param refresh_token Refresh token
	 * @return The project after the target ran.
	 */
	private Project login(String client_id, String client_secret, String refresh_token) {
		Project project = new Project();
		// User properties override any property the build file sets, so these values reach the
		// task.
		project.setUserProperty("sf.loginurl", this.login_url);
		project.setUserProperty("sf.clientid", client_id);
		project.setUserProperty("sf.clientsecret", client_secret);
		project.setUserProperty("sf.refreshtoken", refresh_token);
		project.init();
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		project.executeTarget("login");
		return project;
	}

	@Test
	public void loginSetsSessionIdAndInstanceUrl() {
		Project project = login("id", "secret", "token");
		assertFalse(project.getProperty("sf.sessionid").isEmpty());
		assertEquals(this.login_url, project.getProperty("sf.instanceurl"));
	}

	@Test
	public void refusedRefreshTokenFails() {
		// "old" differs from the accepted token, so the server answers 400 with error_description
		// "expired access/refresh token".
		String message = assertThrows(BuildException.class, () -> login("id", "secret", "old")).getMessage();
		assertTrue(message, message.contains("SF Login Exception (400-Bad Request) :: expired access/refresh token"));
	}

	@Test
	public void emptyValuesFail() {
		// Each case empties one value and keeps the others valid, so the message shows which check
		// failed.
		assertEquals("Client Id is required.",
			assertThrows(BuildException.class, () -> login("", "secret", "token")).getMessage());
		assertEquals("Client Secret is required.",
			assertThrows(BuildException.class, () -> login("id", "", "token")).getMessage());
		assertEquals("Refresh Token is required for task 'SFRefreshTokenFlowTask'.",
			assertThrows(BuildException.class, () -> login("id", "secret", "")).getMessage());
	}
}
