/*
 * Command-line entry point that fetches the vehicles resource through HttpTestExchange and prints
 * the raw response.
 */
package com.ellerel.test;

public class RestApiTest {

	public static void main(String[] args) {
		System.out.println("niisiis..");
		requestVehicles();
	}
	
	public static void requestVehicles()
	{
		String action = "vehicles";
		String response = new HttpTestExchange().sendRequest(action);
		System.out.println("response: " + response);
	}
}
