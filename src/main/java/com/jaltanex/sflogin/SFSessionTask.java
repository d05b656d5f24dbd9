package com.jaltanex.sflogin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.json.JSONObject;

/**
 * Login Ant Task.
 */
public abstract class SFSessionTask extends Task {

	/**
	 * Client Id.
	 */
	private String client_id;

	/**
	 * Client Secret.
	 */
	private String client_secret;

	/**
	 * Login Url.
	 */
	private String login_url;

	/**
	 * Set Client Id.
	 *
	 * @param client_id Client Id
	 */
	public void setClientId(String client_id) {
		this.client_id = client_id;
	}

	/**
	 * Set Client Secret.
	 *
	 * @param client_secret Client Secret
	 */
	public void setClientSecret(String client_secret) {
		this.client_secret = client_secret;
	}

	/**
	 * Set Login Url. Leave unset for login.salesforce.com or
	 * pass in a URL such as https://mydomain.my.salesforce.com.
	 *
	 * @param login_url Login Url
	 */
	public void setLoginUrl(String login_url) {
		this.login_url = login_url;
	}

	/**
	 * Get Client Id.
	 *
	 * @return  Client Id.
	 */
	public String getClientId() {
		return this.client_id;
	}

	/**
	 * Get Client Secret.
	 *
	 * @return  Client Secret.
	 */
	public String getClientSecret() {
		return this.client_secret;
	}

	/**
	 * Get Login Url.
	 *
	 * @return  Login Url.
	 */
	public String getLoginUrl() {
		return this.login_url;
	}

	/**
	 * Get POST body to send to login.
	 *
	 * @return POST body
	 * @throws Exception Thrown if the body can't be built
	 */
	public abstract String getPostBody() throws Exception;

	/**
	 * Get Endpoint to send POST too.  Endpoints should
	 * not include any forward slashes.  These will be added
	 * when constructing the URL.
	 *
	 * Example: "token"
	 *
	 * @return Endpoint to perform post too.
	 */
	public abstract String getEndpoint();

	@Override
	public void execute() throws BuildException {

		// Only null falls back to the default; any other value set on the task is used as given.
		if (this.login_url == null) {
			this.login_url = "https://login.salesforce.com";
		}

		if (this.client_id == null || this.client_id.equalsIgnoreCase("")) {
			throw new BuildException("Client Id is required.");
		}

		if (this.client_secret == null || this.client_secret.equalsIgnoreCase("")) {
			throw new BuildException("Client Secret is required.");
		}

		try {

			// Build post request.
			String urlParameters = this.getPostBody();
			byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

			// Open login connection.
			URL url = new URL(this.login_url+"/services/oauth2/"+this.getEndpoint());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Must be set before getOutputStream, which otherwise throws ProtocolException.
			con.setDoOutput(true);

			// Send post.
			con.getOutputStream().write(postData);
			con.getOutputStream().close();

			// Check the response code and see if there was a problem.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {

				String json = this.getResponse(con.getErrorStream());
				String exception = "SF Login Exception ("+con.getResponseCode()+"-"+
					con.getResponseMessage()+")";

				// An empty error body leaves only the status code and message; a body without
				// error_description makes getString throw.
				if (!json.equalsIgnoreCase("")) {
					JSONObject jsonResponse = new JSONObject(json);
					exception += " :: "+jsonResponse.getString("error_description");
				}

				con.getErrorStream().close();
				con.disconnect();

				throw new BuildException(exception);
			}

			// Read and parse login response.
			String json = this.getResponse(con.getInputStream());
			JSONObject jsonResponse = new JSONObject(json);
			// getString throws JSONException if either key is absent; the catch below wraps it.
			String sessionId = jsonResponse.getString("access_token");
			String instanceURL = jsonResponse.getString("instance_url");

			// Ensure sessionId was parsed.
			if (sessionId == null || sessionId.equalsIgnoreCase("")) {
				throw new BuildException("Couldn't get sessionId. JSON Response: \n\n"+json);
			}

			// Set vars in project for future tasks.
			this.getProject().setNewProperty("sf.sessionid", sessionId);
			this.getProject().setNewProperty("sf.instanceurl", instanceURL);

			// Close streams.
			con.getInputStream().close();
			con.disconnect();
		}

		// Wrap any exceptions.
		catch (Exception e) {
			// This also catches the BuildExceptions thrown above, so they reach Ant wrapped in
			// another BuildException.
			throw new BuildException(e);
		}
	}

	/**
	 * Get response from the input stream.
	 *
	 * @param is Input stream.
	 * @return Contents of stream as string.
	 * @throws IOException Thrown if there is an issue reading the stream.
	 */
	private String getResponse(InputStream is) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String json = "";
		String line;

		while ((line = reader.readLine()) != null) {
			// readLine drops line terminators, so lines are joined with no separator.
			json += line;
		}

		return json;
	}
}
