/*
 * Describes an account's folder or calendar together with a pending action code, and converts
 * itself to an AccountHolder.
 */
package org.valrimex.inote;

//Folder or a calendar
public class AccountObject {
	/**
	 * Values for action; ACTION_NONE means nothing is pending.
	 */
	public static final int ACTION_NONE=0;
	public static final int ACTION_UPDATE=1;
	public static final int ACTION_DELETE=2;
	public static final int ACTION_ADD=3;
	

	public String id;
	public int color=-1;
	public String name;
	public String displayName;
	public String etag;
	public String sync1;
	public String sync2;
	public String sync3;
	public boolean hide;
	public String accountId;
	public String accountName;
	public boolean sync;
	public int action;
	public int level;
	
	public void toAccountHolder(AccountHolder ah) {
		// id must hold a decimal number; Long.valueOf throws NumberFormatException for anything
		// else, including null.
		ah.id=Long.valueOf(this.id);
		ah.color=this.color;
		ah.name=this.name;
		ah.account_name=this.accountName;
		ah.sync1=this.sync1;
		ah.sync2=this.sync2;
		ah.sync3=this.sync3;
		ah.etag=this.etag;
		ah.hide=this.hide;
		ah.sync=this.sync;
		ah.displayName=this.displayName;
	}
	
	public AccountHolder getAccountHolder() {
		AccountHolder ah=new AccountHolder();
		this.toAccountHolder(ah);
		return ah;
	}

}
