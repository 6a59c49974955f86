package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

//retrieve account from its store (bundle or AccountManager)

public class AccountBundleClass {
	/**
	 * Keys shared by the Bundle and the AccountManager user data; renaming one stops values
	 * already stored under the old key from being read back.
	 */
	public static final String BUNDLE_USER="user";
	public static final String BUNDLE_PASS="pass";
	public static final String BUNDLE_PORT="port";
	public static final String BUNDLE_SERVER="server";
	public static final String BUNDLE_TYPE="type";
	public static final String BUNDLE_CERT="cert";
	public static final String BUNDLE_SYNC_PERIOD="sync_period";
	public static final String BUNDLE_TRUST_ALL="trust_all";
	public static final String BUNDLE_USE_SSL="use_ssl";
	public static final String BUNDLE_TODO="todo";
	public static final String BUNDLE_TODO_ALL="todo_all";
	public static final String BUNDLE_SMS="sms";
	public static final String BUNDLE_SMS_RECEIVED="sms_received";
	/**
	 * Used only by loadContext and saveContext, so getBundle and both Bundle methods leave it out.
	 */
	public static final String BUNDLE_DATA_CONTEXT="activesync_context";
	/**
	 * Codes stored in type; isMicrosoftLogin accepts both "1" and "2".
	 */
	public static final String ACCOUNT_TYPE_LOCAL="0";
	public static final String ACCOUNT_TYPE_EAS_OUTLOOK="1";
	public static final String ACCOUNT_TYPE_EAS_OFFICE365="2";
	public static final String ACCOUNT_TYPE_EAS_EXCHANGE="3";
	public static final String ACCOUNT_TYPE_GOOGLE="4";
	
	public String username;
	public String password;
	public String port;
	public String server;
	public String cert;
	public String type;
    public String sync_period;
    public String trust_all;
    public String use_ssl;
    public String data_context;
    /**
     * The "1" default holds only for a new object; either loadAccount overwrites it, and an absent
     * stored value then leaves it null, which getTodo reads as false.
     */
    public String todo="1";
    public String todo_all;
    public String sms;
    public String sms_received;
    
    /**
     * Set only by the AccountManager form of loadAccount; loading from a Bundle leaves it
     * unchanged.
     */
    private Account account;

	// constructor
	public AccountBundleClass() {
		
	}
	
    public Account getAccount() {
    	return account;
    }

	/**
	 * Each field takes getUserData's value for its key, so a key never saved yields null and
	 * replaces whatever the field held before.
	 */
	public void loadAccount(AccountManager accountManager,Account account) {
		this.account=account;
        username=accountManager.getUserData(account, BUNDLE_USER);
        password=accountManager.getUserData(account, BUNDLE_PASS);
        port=accountManager.getUserData(account, BUNDLE_PORT);
        server=accountManager.getUserData(account, BUNDLE_SERVER);
        cert=accountManager.getUserData(account, BUNDLE_CERT);
        type=accountManager.getUserData(account, BUNDLE_TYPE);
        sync_period=accountManager.getUserData(account, BUNDLE_SYNC_PERIOD);
        trust_all=accountManager.getUserData(account, BUNDLE_TRUST_ALL);
        use_ssl=accountManager.getUserData(account, BUNDLE_USE_SSL);
        todo=accountManager.getUserData(account, BUNDLE_TODO);
        todo_all=accountManager.getUserData(account, BUNDLE_TODO_ALL);
        sms=accountManager.getUserData(account, BUNDLE_SMS);
        sms_received=accountManager.getUserData(account, BUNDLE_SMS_RECEIVED);
	}

	/**
	 * getString gives null for absent keys, so the fields end up mirroring exactly what the bundle
	 * holds.
	 */
	public void loadAccount(Bundle bundle) {
        username=bundle.getString(BUNDLE_USER);
        password=bundle.getString(BUNDLE_PASS);
        port=bundle.getString(BUNDLE_PORT);
        server=bundle.getString(BUNDLE_SERVER);
        cert=bundle.getString(BUNDLE_CERT);
        type=bundle.getString(BUNDLE_TYPE);
        sync_period=bundle.getString(BUNDLE_SYNC_PERIOD);
        trust_all=bundle.getString(BUNDLE_TRUST_ALL);
        use_ssl=bundle.getString(BUNDLE_USE_SSL);
        todo=bundle.getString(BUNDLE_TODO);
        todo_all=bundle.getString(BUNDLE_TODO_ALL);
        sms=bundle.getString(BUNDLE_SMS);
        sms_received=bundle.getString(BUNDLE_SMS_RECEIVED);
	}
	
	/**
	 * Any exception from the lookup is swallowed, leaving data_context at its previous value.
	 */
	public void loadContext(AccountManager accountManager,Account account) {
    	try {
	        data_context=accountManager.getUserData(account, BUNDLE_DATA_CONTEXT);
    	} catch(Exception e) {
    		
    	}
	}

	public void saveContext(AccountManager accountManager,Account account) {
    	accountManager.setUserData(account, BUNDLE_DATA_CONTEXT, data_context);
	}
	
	/**
	 * Builds a new bundle with the thirteen settings keys; data_context is not included.
	 */
	public Bundle getBundle() {
		Bundle bundle=new Bundle();
		this.saveAccount(bundle);
		return bundle;
	}
	
	public void saveAccount(Bundle result) {
		result.putString(BUNDLE_USER, username);
		result.putString(BUNDLE_PASS, password);
		result.putString(BUNDLE_PORT, port);
		result.putString(BUNDLE_SERVER, server);
		result.putString(BUNDLE_TYPE, type);
		result.putString(BUNDLE_CERT, cert);
		result.putString(BUNDLE_SYNC_PERIOD, sync_period);
		result.putString(BUNDLE_TRUST_ALL, trust_all);
		result.putString(BUNDLE_USE_SSL, use_ssl);
		result.putString(BUNDLE_TODO, todo);
		result.putString(BUNDLE_TODO_ALL, todo_all);
		result.putString(BUNDLE_SMS, sms);
		result.putString(BUNDLE_SMS_RECEIVED, sms_received);
	}
	
	/**
	 * Writes the user data first, then passes the same fields to AccountHelper.updateAccount,
	 * which hands them to ItemContentProviderMapper.addAuth.
	 */
	public void saveAccount(AccountManager accountManager,Context context,Account account) {
		saveAccount(accountManager,account);
		AccountHelper.updateAccount(account, context, this);
	}
	
	public void saveAccount(AccountManager accountManager,Account account) {
		accountManager.setUserData(account, BUNDLE_USER, username);
		accountManager.setUserData(account, BUNDLE_PASS, password);
		accountManager.setUserData(account, BUNDLE_PORT, port);
		accountManager.setUserData(account, BUNDLE_SERVER, server);
		accountManager.setUserData(account, BUNDLE_TYPE, type);
		accountManager.setUserData(account, BUNDLE_CERT, cert);
		accountManager.setUserData(account, BUNDLE_SYNC_PERIOD, sync_period);
		accountManager.setUserData(account, BUNDLE_TRUST_ALL, trust_all);
		accountManager.setUserData(account, BUNDLE_USE_SSL, use_ssl);
		accountManager.setUserData(account, BUNDLE_TODO, todo);
		accountManager.setUserData(account, BUNDLE_TODO_ALL, todo_all);
		accountManager.setUserData(account, BUNDLE_SMS, sms);
		accountManager.setUserData(account, BUNDLE_SMS_RECEIVED, sms_received);
	}
	
	/**
	 * Null or any value other than "1", for example "0" or "yes", gives false.
	 */
	public boolean getSms() {
		if(sms==null)
			return false;
		else 
			return sms.equals("1");
	}
	
	/**
	 * Returns "0" when unset so callers never receive null; otherwise the stored string as is.
	 */
	public String getSmsReceived() {
		if(sms_received==null)
			return "0";
		else 
			return sms_received;
	}
	
	public boolean getTodo() {
		if(todo==null)
			return false;
		else 
			return todo.equals("1");
	}
	
	public boolean getTodoAll() {
		if(todo_all==null)
			return false;
		else 
			return todo_all.equals("1");
	}
	
	/**
	 * True for type "1" or "2"; the single | evaluates both equals calls but gives the same result
	 * as ||.
	 */
	public boolean isMicrosoftLogin() {
		if(type==null)
			return false;
		else
			return (type.equals(AccountBundleClass.ACCOUNT_TYPE_EAS_OFFICE365) | type.equals(AccountBundleClass.ACCOUNT_TYPE_EAS_OUTLOOK));
	}
	
	/**
	 * True only for type "3".
	 */
	public boolean isExchangeLogin() {
		if(type==null)
			return false;
		else
			return type.equals(AccountBundleClass.ACCOUNT_TYPE_EAS_EXCHANGE);
	}
	
	public boolean isOffice365() {
		if(type==null)
			return false;
		else
			return type.equals(AccountBundleClass.ACCOUNT_TYPE_EAS_OFFICE365);
	}
	
	/**
	 * True only for type "4".
	 */
	public boolean isGoogle() {
		if(type==null)
			return false;
		else
			return type.equals(AccountBundleClass.ACCOUNT_TYPE_GOOGLE);
	}
}
