/*
 * Builds an SQL where clause of column equality tests joined by AND, keeping the values apart as
 * bind arguments.
 */
package org.valrimex.inote;

import java.util.ArrayList;

class AccountListFilter {
	boolean deleted;
	boolean hidden;
	boolean keep_name;
	String filter;
	ArrayList<String> args;
	
	public AccountListFilter () {
		deleted=false;
		hidden=false;
		keep_name=false;
		filter=null;
		args=new ArrayList<String>();
	}
	
	/**
	 * Two calls give "a = ? AND b = ?" with args in the same order; filter stays null until the
	 * first call.
	 */
	public void addFilter(String column,String value) {
		if(filter==null) {
			filter="";
		} else {
			filter=filter+" AND ";
		}
		filter=filter+column+" = ?";
		args.add(value);
	}

}
