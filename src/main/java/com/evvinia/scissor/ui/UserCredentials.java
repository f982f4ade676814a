/*
 * Holds a username and password pair whose value equality lets credential lists be searched with
 * contains.
 */
package com.evvinia.scissor.ui;

public final class UserCredentials
{
	private String username;
	
	private String password;
	
	/**
	 * Splits on single spaces: "admin secret" gives admin and secret, any further parts are
	 * dropped, and input with fewer than two parts leaves both fields null.
	 */
	public UserCredentials(String input)
	{
		String[] parts;
		if((parts = input.split(" ")).length > 1)
		{
			this.username = parts[0];
			this.password = parts[1];
		}
	}
	
	public UserCredentials(final String username, final String password)
	{
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Both fields count and nulls hash to 0, matching equals, so equal pairs hash alike in
	 * hash-based collections.
	 */
	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.password == null) ? 0 : this.password.hashCode());
		result = prime * result + ((this.username == null) ? 0 : this.username.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (this.getClass() != obj.getClass())
		{
			return false;
		}
		UserCredentials other = (UserCredentials) obj;
		if (this.password == null)
		{
			if (other.password != null)
			{
				return false;
			}
		}
		else if (!this.password.equals(other.password))
		{
			return false;
		}
		if (this.username == null)
		{
			if (other.username != null)
			{
				return false;
			}
		}
		else if (!this.username.equals(other.username))
		{
			return false;
		}
		return true;
	}
}
