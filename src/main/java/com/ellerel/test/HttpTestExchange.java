/*
 * Sends GET requests to a tracking API from plain Java and returns each response body as one
 * string. sendLoginRequest and sendRequest only build the URL, and both pass it to getRequest.
 * getRequest installs a process-wide Authenticator that supplies the class constants as
 * credentials, opens the connection, prints the status code and reads the body through
 * convertStreamToString. An IOException after the connection opens is printed to standard error
 * and leaves the result as an empty string.
 */
package com.ellerel.test;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpTestExchange 
{
	private static final String USERNAME = "YOUR_USERNAME";
	private static final String PASSWORD = "YOUR_PASSWORD";
	/**
	 * Read once, when the class loads, from the tracking.server.url system property, with a
	 * built-in fallback. Actions are appended with no separator, so the base carries its own
	 * trailing slash.
	 */
	private static final String SERVER_URL = System.getProperty("tracking.server.url", "https://www.tracking.example/track-web/api/");

	public HttpTestExchange()
	{
	}
	
	public String sendLoginRequest(String username, String password)
	{
		// Both values are URL-encoded as UTF-8 so that characters like & or spaces cannot split
		// the query; for example, a password a&b becomes a%26b.
		String url = SERVER_URL + "?function=authenticate&username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
				+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&with_default_account=true";
		return getRequest(url);
	}
	
	public String sendRequest(String action)
	{
		// The action is appended unencoded, so "vehicles" yields the base address followed
		// directly by vehicles.
		String url = SERVER_URL + action;
		return getRequest(url);
	}

	private String getRequest(String urlStr)
	{
		String result = "";
		HttpURLConnection urlConnection = null;
		try {
			// setDefault is JVM-wide, so later authenticated connections anywhere in the process
			// are answered with these credentials when a server asks for them.
			Authenticator.setDefault(new MyAuthenticator());
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			// getResponseCode sends the request and waits for the status line, so the network
			// exchange happens here.
			System.out.println("response code: " + urlConnection.getResponseCode());
			// For an error status, getInputStream throws IOException, which lands in the catch and
			// leaves result empty.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			result = convertStreamToString(in);
		} catch (MalformedURLException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		} finally {
			urlConnection.disconnect();
		}
		return result;
	}
	
	private String convertStreamToString(InputStream stream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators and none are added back, so a multi-line body
				// comes back joined into one line.
				sb.append(line);
			}
		} catch (IOException e) {
			System.err.println("convertStreamToString error: " + e.getMessage());
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				System.err.println("convertStreamToString error: " + e.getMessage());
			}
		}
		return sb.toString();
	}

	/**
	 * Answers every authentication challenge with the class-level username and password constants.
	 */
	private class MyAuthenticator extends Authenticator 
	{
		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(USERNAME, PASSWORD.toCharArray());
		}
	}
}
