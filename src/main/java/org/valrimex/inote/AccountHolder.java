/*
 * Serializable copy of the same folder or calendar data as AccountObject, using a numeric id, with
 * conversion to AccountObject and a field-by-field copy.
 */
package org.valrimex.inote;

import java.io.Serializable;

public class AccountHolder implements Serializable {
	private static final long serialVersionUID = -3194513862601188765L;
	
	public long id;
	public int color;
	public String name;
	public String etag;
	public String displayName;
	public boolean hide;
	public boolean sync;
	public String account_name;
	public String sync1;
	public String sync2;
	public String sync3;
	
	public void toAccountObject(AccountObject ao) {
		// The long id becomes its decimal string; accountId, action and level on the target are
		// left unchanged.
		ao.id=String.valueOf(this.id);
		ao.name=this.name;
		ao.accountName=this.account_name;
		ao.color=this.color;
		ao.sync1=this.sync1;
		ao.sync2=this.sync2;
		ao.sync3=this.sync3;
		ao.etag=this.etag;
		ao.hide=this.hide;
		ao.sync=this.sync;
		ao.displayName=this.displayName;
	}
	
	public AccountObject getAccountObject() {
		AccountObject ao=new AccountObject();
		this.toAccountObject(ao);
		return ao;
	}
	
	//make a bit copy of his object.
	public AccountHolder copy() {
		// The copy shares the same String references as this object.
		AccountHolder ah=new AccountHolder();
		ah.id=this.id;
		ah.color=this.color;
		ah.name=this.name;
		ah.account_name=this.account_name;
		ah.sync1=this.sync1;
		ah.sync2=this.sync2;
		ah.sync3=this.sync3;
		ah.etag=this.etag;
		ah.hide=this.hide;
		ah.sync=this.sync;
		ah.displayName=this.displayName;
		return ah;
	}
}
