/*
 * Holds an integer account id and a name, set once in the constructor and read through getters.
 */
package com.ellerel.ui;

public class Account {

	private int accountID;
	private String accountName;
	
	public Account(int id, String name)
	{
		accountID = id;
		accountName = name;
	}
	
	public int getId()
	{
		return accountID;
	}
	
	public String getName()
	{
		return accountName;
	}
	
}
