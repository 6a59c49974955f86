/*
 * Holds the loaded accounts and finds the first one whose server and username both exactly equal
 * the given values, or null if none does.
 */
package org.valrimex.inote;

import java.util.ArrayList;

//the accounts

class AccountBundleArray extends ArrayList<AccountBundleClass> {

	public AccountBundleClass findAccount(String username,String server)
	{
		for(int i=0;i<this.size();i++)
		{
			AccountBundleClass t=this.get(i);
			if(t.server.equals(server) && t.username.equals(username))
				return t;
		}
		return null;
	}
}
