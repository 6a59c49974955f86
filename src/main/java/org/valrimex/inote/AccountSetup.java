/*
 * Drives the account setup and account settings screen: it fills preference widgets from an
 * AccountBundleClass, writes them back, and tests the connection before it creates a system
 * account. onCreate picks a preference layout from the intent action and loads an existing
 * account, postProcess attaches listeners, and onResume and onPause reload and save the bundle
 * around each visit. For the multi-factor and Google account types, a login activity fills the
 * username and password fields; its result comes back through onActivityResult. The login check
 * and the to-do cleanup run on worker threads, and every result goes back to widgets through
 * runOnUiThread.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.valrimex.inote.util.MultiFactorAuthenticationFactory;
import org.valrimex.library.ActionBarPreferenceActivity;
import org.valrimex.library.DebugClass;
import org.valrimex.library.LocaleHelper;
import org.valrimex.library.LogClass;
import org.valrimex.library.MultiFactorAuthentication;
import org.valrimex.library.MultiFactorAuthenticationResult;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.Serializer;
import org.valrimex.library.StringClass;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.ActiveSyncController;
import org.valrimex.sync.activesync.control.AutoDiscover;
import org.valrimex.sync.googleapi.GoogleAPIClient;

/**
 * Shares accb, the acc account and the preference fields across the lifecycle callbacks, listener
 * callbacks and worker threads below.
 */
public class AccountSetup extends ActionBarPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, GoogleAPIClient.OnGoogleAPIClientReady {

	PreferenceScreen rootPref;
	/**
	 * Preference fields are only bound by setSettings or postProcess; on a layout without a given
	 * key they stay null, which is why later code checks several of them for null.
	 */
	EditTextPreference userPref, passPref, namePref, portPref, serverPref;
	PreferenceCategory generalPref, advancedPref, tasksPref;
	Preference typePref, loginPref, authPref, resetPref, certPref, todoFoldersPref;
	SwitchPreference todoSwitch;
	ListPreference syncPeriodPref;
	CheckBoxPreference useSslPref, sslTrustPref, todoAllPref;
	SharedPreferences settings;
	AccountManager am;
	Account acc;
	private String acc_name;
	
	/**
	 * Recomputed in onCreate as acc == null, so it is true whenever no existing account was
	 * loaded.
	 */
	boolean new_account = false;
	boolean account_login = false;
	/**
	 * Working copy of the account's settings; widgets are copied into it by getSettings and out of
	 * it by setSettings, and AccountManager persists it.
	 */
	AccountBundleClass accb = new AccountBundleClass();
	boolean isNotesVersion = false, isOldBodyVersion = false;
	/**
	 * Set in onResume; until then, listeners skip side effects such as the to-do list change,
	 * type-driven logins, the port switch and autodiscovery.
	 */
	private boolean userLive = false;
	/**
	 * Set once processContinue runs, so handleBack does not submit the form a second time.
	 */
	private boolean processedContinue = false;
	/**
	 * Raised while the certificate chooser is open, so the pause and resume around that system
	 * dialog neither save nor reload the bundle.
	 */
	private boolean ignoreSettings = false;
	/**
	 * Ensures the type picker is opened automatically only once, on the first resume for a new
	 * account.
	 */
	private boolean screenLoaded = false;
	private boolean devel_mode;
	
	private GoogleAPIClient mGoogleClient;
	private MultiFactorAuthentication mMFA;
	
	/**
	 * Counts failed connection checks in this activity; from the second failure on, a help dialog
	 * is added.
	 */
	int troubles;
	
	/**
	 * Request code passed to the multi-factor login, used to route its activity result back in
	 * onActivityResult.
	 */
	int MFA_RESULT = 100;

	/**
	 * Falls back to the Exchange type while accb.type is unset, so type checks and the type
	 * summary always have a value to match.
	 */
	private String getAccountType() {
		if (accb.type == null) {
			return AccountBundleClass.ACCOUNT_TYPE_EAS_EXCHANGE; // Default value
		}
		else {
			return accb.type;
		}
	}

	/**
	 * Copies accb into the login widgets and keeps references to them. Defaults apply when a value
	 * is missing: port "443", SSL on, trust-all off and sync period "120". Boolean settings are
	 * stored in accb as "1"/"0" strings.
	 */
	private void setSettings() {
		
		userPref = (EditTextPreference)findPreference("_user");
		userPref.setText(accb.username);
		
		passPref = (EditTextPreference)findPreference("_pass");
		passPref.setText(accb.password);
		
		authPref = findPreference("_authenticate");
				
		portPref = (EditTextPreference)findPreference("_port");
		portPref.setText(accb.port == null ? "443" : accb.port);
		
		serverPref = (EditTextPreference)findPreference("_server");
		serverPref.setText(accb.server);
		
		namePref = (EditTextPreference)findPreference("_name");
		namePref.setText(acc_name);

		typePref = findPreference("_type");
		
		sslTrustPref = (CheckBoxPreference)findPreference("_ssl_trust");
		sslTrustPref.setChecked(accb.trust_all == null ? false : accb.trust_all.equals("1"));
		
		useSslPref = (CheckBoxPreference)findPreference("_use_ssl");
		useSslPref.setChecked(accb.use_ssl == null ? true : accb.use_ssl.equals("1"));
		
		syncPeriodPref = (ListPreference)findPreference("_periodic_sync");
		syncPeriodPref.setValue(accb.sync_period == null ? "120" : accb.sync_period);
		
		todoAllPref = (CheckBoxPreference)findPreference("_todo_all");
		todoAllPref.setChecked(accb.getTodoAll());
		
		todoSwitch = (SwitchPreference)findPreference("_todo_list_support");
		todoSwitch.setChecked(accb.getTodo());
		
	}
	
	@Override
	public void GoogleAPIClientReady(final Exception e) {
		if (e != null) {
			LogClass.d(this.getClass(), "", e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AccountSetup.this, DebugClass.get_stack_trace(LogClass.EXCEPTION_TITLE, e), Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		
		serverPref.setText("google.com");
		passPref.setText("123");
		userPref.setText(mGoogleClient.getAccountName());

		updateEnabledPrefs();

	}
	
	/**
	 * The activity serves as both context and ready-listener; the current username seeds the
	 * account choice, and the result arrives through onActivityResult and then
	 * GoogleAPIClientReady.
	 */
	private void authorizeGoogle() {
		mGoogleClient = new GoogleAPIClient(this, this);
		mGoogleClient.setAccountName(userPref.getText());
		mGoogleClient.accountSetup(this);
	}
	
	private void authorizeMFA() {
		
		// Office 365 selects both the implementation and the token scope; the Outlook type gets
		// the other variant.
		boolean isOff365 = isOffice365();
		
		mMFA = MultiFactorAuthenticationFactory.getInstance(isOff365);

        MultiFactorAuthentication.AuthenticationCallback callback = new MultiFactorAuthentication.AuthenticationCallback() {
            @Override
            public void onSuccess(final MultiFactorAuthenticationResult authenticationResult) {
            	
            	// The token callback may arrive off the UI thread, so widget updates are posted to
            	// it. The serialized token result is stored as the password, and the token's email
            	// becomes the username.
            	AccountSetup.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
			        	serverPref.setText("outlook.office365.com");
			        	passPref.setText(authenticationResult.serialize());
						userPref.setText(authenticationResult.getEmail());
						updateEnabledPrefs();

		                LogClass.d(AccountSetup.this.getClass(), authenticationResult.getEmail());	
	        		}
				});  
                
            }

            @Override
            public void onCancel() {
            	
            }

            @Override
            public void onError(final Exception exception) {
            	LogClass.d(this.getClass(), "", exception);
            	runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
						Toast.makeText(AccountSetup.this, "Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
    				}
    			});
            }
        };

        mMFA.setUsername(userPref.getText());
		// Starts the login activity with request code MFA_RESULT; onActivityResult forwards that
		// result to mMFA, which then calls one of the callbacks above.
		mMFA.acquireToken(this, MFA_RESULT, MultiFactorAuthenticationFactory.getScope(isOff365), callback);

	}
	
	/**
	 * Reverse of setSettings: reads widgets into accb. The username is trimmed, and the server is
	 * cut at the first "/" and trimmed, so "host/path " becomes "host". Check boxes become "1" or
	 * "0".
	 */
	private void getSettings() {
		
		accb.username = userPref.getText();
		if (accb.username != null)
			accb.username = accb.username.trim();
		accb.password = passPref.getText();
		accb.port = portPref.getText();
		accb.server = serverPref.getText();
		
		if (accb.server != null) {
			accb.server = accb.server.split("/")[0];
			accb.server = accb.server.trim();
		}
		
		accb.trust_all = sslTrustPref.isChecked() ? "1" : "0";

		accb.use_ssl = useSslPref.isChecked() ? "1" : "0";
		
		accb.todo_all = todoAllPref.isChecked() ? "1" : "0";
		
		accb.sync_period = syncPeriodPref.getValue();

		accb.todo = !todoSwitch.isChecked() ? "0" : "1";
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
						
		Intent intent = getIntent();
		String action = intent.getAction();

		settings = PreferenceWrapper.getDefaultSharedPreferences(this);
		
		// Theme and language are applied before super.onCreate so the inflated views use them.
		ThemeClass.processSkin(this, null, settings);
   		LocaleHelper.processLanguage(this, null, settings);

        super.onCreate(savedInstanceState);
		
		devel_mode = settings.getBoolean("_devel_mode", false);

        // The login action shows the full setup layout; with an account_name extra it loads that
        // account, and finishes if no such account exists. An account_error extra may show a hint
        // dialog.
        if (action.equals("org.valrimex.inote.ACCOUNT_LOGIN")) {
            addPreferencesFromResource(R.xml.account_setup_preferences);
			
            Bundle extras = intent.getExtras();
            if (extras != null) {
            	acc_name = extras.getString("org.valrimex.inote.intent.account_name");
				if (acc_name != null) {
					am = AccountManager.get(this);
					acc = Tools.getAccount(this, acc_name);
					if (acc == null) {
						finish();
						return;
					}
		            accb.loadAccount(am, acc);
		            accb.loadContext(am, acc);
		            String account_error = extras.getString("org.valrimex.inote.intent.account_error");
		            if (account_error != null)
		            	checkError(account_error);
				}
            }
			
			account_login = true;

		}
		
		// True for the setup action and for a login without a matching account; this decides
		// between creating and editing.
		new_account = acc == null;

        if (action.equals("org.valrimex.inote.ACCOUNT_SETUP")) {
            addPreferencesFromResource(R.xml.account_setup_intent);
		}
		
        // The settings action only redirects to the accounts list and closes this screen.
        if (action.equals("org.valrimex.inote.ACCOUNT_SETTINGS")) {
		    Intent intentSettings = new Intent(this, AccountsActivity.class);
		    startActivity(intentSettings);
		    finish();
		}
       
	}
	
	private void checkError(String e) {
		
        // The hint is shown only for a 401 or 403 error text on an Exchange login whose server
        // ends with one of the listed hosted-mail domains.
        if ((e.contains("401") || e.contains("403")) && accb.isExchangeLogin() && 
			(accb.server != null && (accb.server.endsWith("outlook.com") | accb.server.endsWith("hotmail.com") | accb.server.endsWith("office365.com")))) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getString(R.string.exchange_office365_title));
	        builder.setMessage(getResources().getString(R.string.exchange_office365));
	        builder.setPositiveButton(getString(R.string.ok), null);
	        builder.show();
	    }
	   
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    // Wraps the base context so the stored language applies to resources from the start.
	    super.attachBaseContext(LocaleHelper.onAttach(newBase));
		
	}
	
	@Override
	public void postProcess() {
		
		rootPref = (PreferenceScreen)findPreference("_root");
        generalPref = (PreferenceCategory)findPreference("_general");
		advancedPref = (PreferenceCategory)findPreference("_advanced");
		tasksPref = (PreferenceCategory)findPreference("_tasks");
			
		if (account_login) {
			setSettings();
		}
		 
		if (!new_account)
			checkAccountVersion();
		
		if (todoSwitch != null) {
			todoSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object newValue) {
					
					// Ignored before the first resume. Turning the switch on sets up the to-do
					// list at once. Turning it off clears it on a worker thread behind a progress
					// dialog that cannot be cancelled. Returning true always accepts the new
					// value.
					if (userLive) {
						final TodoList todo = new TodoList(AccountSetup.this, null, acc, accb, null);
						
						if ((Boolean)newValue) {
							todo.setAccountTodoList();
						}
						else {
							final ProgressDialog progressDialog = new ProgressDialog(AccountSetup.this);
							progressDialog.setMessage(getResources().getString(R.string.processing));
								progressDialog.setCancelable(false);
							
							progressDialog.show();
							
							new Thread(new Runnable() {
							
								@Override
								public void run() {
		              				todo.clearAccountTodoList();
		              				runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog.dismiss();
										}
									});
								}
							}).start();
							
						}
					}
						
					return true;
				}
			});
			// The switch is enabled only for an existing account whose body version is not the old
			// one.
			todoSwitch.setEnabled(acc != null ? !isOldBodyVersion : acc != null);
		}
				
        if (typePref != null) {
			final String[] lAccountTypeEntries = getApplicationContext().getResources().getStringArray(R.array.account_type_list_ex);
			// The entries and values arrays are parallel: the summary shows the entry at the index
			// where the current type sits in the values array.
			final List<String> lAccountTypeValues =  Arrays.asList(getApplicationContext().getResources().getStringArray(R.array.account_type_value_ex));

			int readChoice = lAccountTypeValues.indexOf(getAccountType());
			
			typePref.setSummary(lAccountTypeEntries[readChoice]);
			
			typePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
	            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(AccountSetup.this, R.layout.account_type_item, R.id.text, lAccountTypeEntries) {
	            	    @Override
	            	    public View getView(int position, View convertView, ViewGroup parent) {
	            	        View view = super.getView(position, convertView, parent);
	            	        TextView textView=(TextView) view.findViewById(R.id.text);
	            	        textView.setText(lAccountTypeEntries[position]);

	            	        ImageView imageView=(ImageView) view.findViewById(R.id.icon);
	            	        // The icons follow position in the entries array, so reordering that
	            	        // array also requires changing this switch.
	            	        switch (position) {
	            	            case 0:
	            	            	imageView.setImageResource(R.drawable.account_type_exchange);
	            	                break;
	            	            case 1:
	            	            	imageView.setImageResource(R.drawable.account_type_office365);
	            	                break;
	            	            case 2:
	            	            	imageView.setImageResource(R.drawable.account_type_outlook);
	            	                break;
	            	            case 3:
	            	            	imageView.setImageResource(R.drawable.common_google_signin_btn_icon_light_normal);
	            	                break;
	            	            case 4:
	            	            	imageView.setImageResource(R.drawable.account_type_db);
	            	                break;
	            	        }

	            	        return view;
	            	    }
	            	};

	            	
	                DialogInterface.OnClickListener dialogSelect = new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface d, int choiceIndex)
	                    {
                    	    String lSelectedValue = lAccountTypeValues.get(choiceIndex);
                    	    // The choice is stored in accb at once. After resume, picking a
                    	    // multi-factor or Google type clears the username for a new account
                    	    // and then starts that login.
                    	    accb.type = lSelectedValue;
                    	    typePref.setSummary(lAccountTypeEntries[choiceIndex]);
	                    	if (userLive) {
	                    		updateEnabledPrefs();
	                    		if (isMicrosoftLoginType()) {
	                    			if (new_account)
	                    				userPref.setText(null);
	                    			authorizeMFA();
	                    		}
	                    		else if (isGoogle()) {
	                    			if (new_account)
	                    				userPref.setText(null);
	                    			authorizeGoogle();
	                    		}
	            			}

	                        d.dismiss();
	            		}
	                };
	                    
	                AlertDialog dialog = new AlertDialog.Builder(AccountSetup.this)
	                		.setSingleChoiceItems(adapter, lAccountTypeValues.indexOf(getAccountType()), dialogSelect)
	                        .setTitle(getString(R.string.local_account))
	                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int id) {
	                                dialog.dismiss();
	                            }
	                        })
	                        .create();               

	                dialog.show();
					
		            return true;
				}
			});
	
		}
        
        certPref = findPreference("_cert");
        if (certPref != null) {
        	certPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            	
                @Override
                public boolean onPreferenceClick(Preference preference) {

					// The chooser pauses this activity; the flag keeps onPause and onResume from
					// saving or reloading the bundle during it. The chosen alias is set on the UI
					// thread and shown as the summary.
					ignoreSettings = true;
					
            		KeyChainAliasCallback callback = new KeyChainAliasCallback() {
            		    @Override
            		    public void alias(String alias) {

            		        runOnUiThread(new Runnable() {
            		            @Override
            		            public void run() {
            		            	accb.cert = alias;
							    	updatePrefSummary(certPref);
            		            }
            		        });
            		    }
            		};

            		try {
            		    KeyChain.choosePrivateKeyAlias(AccountSetup.this,
            		            callback,
            		            new String[] {"RSA","DSA"},
            		            null, 
            		            null, 
            		            -1,  // any port
            		            accb.cert);

            		} catch (Exception e) {
            		}
                	
            	    return true;
            	  } 
            });        	
        }
            	
        todoFoldersPref = findPreference("_todo_folders");
        if (todoFoldersPref != null) {
        	todoFoldersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
               @Override
               public boolean onPreferenceClick(Preference preference) {
            	   // Folder selection opens only while to-do support is switched on.
            	   if (todoSwitch.isChecked())
            		   TodoList.selectTodoListFolders(AccountSetup.this, acc);
            	   return true; 
               }
           });        	
        }
        
        resetPref = findPreference("_reset_data");
        if (resetPref != null) {
            
            // The advanced category, which holds the reset item, is shown only in developer mode.
            if (!devel_mode) 
            	rootPref.removePreference(advancedPref);

            resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
					
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountSetup.this);
                    builder.setTitle(resetPref.getTitle());
                    builder.setMessage(getResources().getString(R.string.confirm_delete));
				    builder.setPositiveButton(getString(R.string.ok), 
									  new DialogInterface.OnClickListener() {
									      public void onClick(DialogInterface dialog, int button) {
												// Reset deserializes the stored sync context, sets
												// its reset flag, and saves it back; a context that
												// fails to deserialize is saved as null.
												if (acc != null) {
										            ActiveSyncContext context = (ActiveSyncContext)Serializer.setString(accb.data_context);
										           	if (context != null)
										           		context.setReset(true);
										            accb.data_context = context != null ? Serializer.getString(context) : null;
										            accb.saveContext(am, acc);
												}
									      }
									  }
				    );
				    
	                builder.setNegativeButton(getString(R.string.cancel), null);
					
	                builder.show();
	                					
					return true;
                }
              });        	
        }
                        
        loginPref = findPreference("_login");
        if (loginPref != null) {
            loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                	processContinue();
                    return true;
                } 
            });
        }
        
        if (authPref != null) {
            authPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                	if (isMicrosoftLoginType())
						authorizeMFA();
					else
						authorizeGoogle();
                    return true;
                } 
            });
        }
	      
        // A new account has no advanced or task settings yet, so both categories are removed.
        boolean hidden_tab = rootPref != null && acc == null;
        if (hidden_tab) {
            rootPref.removePreference(advancedPref);
            rootPref.removePreference(tasksPref);
        }

        if (!hidden_tab && !devel_mode) {
            getPackageManager().hasSystemFeature("android.hardware.telephony");
        }

        if (account_login) {
	        updateEnabledPrefs();
        }

        // Sets each preference's initial summary, descending into nested categories and screens.
        for(int index = 0; index < getPreferenceScreen().getPreferenceCount(); ++index) {
        	Preference preference = getPreferenceScreen().getPreference(index);
        	initSummary(preference);
        }

	}
	
	/**
	 * Tests the entered settings and creates the account on success. The worker thread runs up to
	 * three connection checks, then reports on the UI thread; the bundle is saved again after each
	 * username change so it matches the final username.
	 */
	private void processContinue() {
		
		processedContinue = true;
		
    	getSettings();

        // Stops without a check when there is no username; processedContinue stays set, so back
        // will not retry.
        if (accb.username == null) return;

        final Bundle bundle = new Bundle();
        accb.saveAccount(bundle);

    	final ProgressDialog progressDialog = new ProgressDialog(AccountSetup.this);
    	progressDialog.setMessage(getResources().getString(R.string.login_checking));
        progressDialog.setCancelable(false);
    	progressDialog.show();
    	
        new Thread(new Runnable() {
        	@Override
        	public void run() {
        		
            	ActiveSyncConnectionResult result = SyncAdapterService.checkConnection(AccountSetup.this, accb);
            	
            	//401 Bad Auth or 503 Authentication service unavailable
            	if (!result.result && (result.lastStatusCode == ActiveSyncController.HTTP_BAD_AUTH || result.lastStatusCode == ActiveSyncController.HTTP_SERVICE_UNAVAILABLE ) && accb.username.indexOf("\\") == -1) { 
            		// On 401 or 503 with no domain part, retries with an empty domain, so "name"
            		// becomes "\name".
            		accb.username = "\\" + accb.username;
                    accb.saveAccount(bundle);
                	result = SyncAdapterService.checkConnection(AccountSetup.this, accb);
            	}
            	
            	//401 Bad Auth
            	if (!result.result && (result.lastStatusCode == ActiveSyncController.HTTP_BAD_AUTH) && 		
            		accb.username.indexOf("\\") == 0 && accb.username.indexOf("@") != -1) {
            		//Swap user and domain
            		String[] parts = accb.username.substring(1).split("@");
            		if (parts.length > 1) {
						accb.username = parts[1] + "@" + parts[0];
                    	accb.saveAccount(bundle);
    					result = SyncAdapterService.checkConnection(AccountSetup.this, accb);
            		}
            	}

            	final ActiveSyncConnectionResult connectionResult = result;
            	
            	runOnUiThread(new Runnable(){
	        		@Override
					public void run() {
	            		try {
	            			// The dialog may already be detached if the activity went away, so
	            			// failures are ignored.
	            			progressDialog.dismiss();
	            			}
	            		catch (Exception e) {}
	            		if (connectionResult.result) {
							String name = getAccountName(accb);
							
	            			if (createAccount(accb, name, AccountSetup.this)) {
	                    		
	                            Bundle extras = getIntent().getExtras();
	                            if (extras != null) {
	                            	
	                                // When launched by the account manager, reports the new
	                                // account name and type back to the waiting caller.
	                                AccountAuthenticatorResponse response = (AccountAuthenticatorResponse)extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
	                                if (response != null) {
		                                Bundle result = new Bundle();
							        	result.putString(AccountManager.KEY_ACCOUNT_NAME, name);
							        	result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.ACCOUNT_TYPE));
		                                response.onResult(result);
	                                }
	                            }	                    		
	                            
	            				Toast.makeText(AccountSetup.this, getResources().getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
	            				
	                            checkAccountVersion();
	                            
	                            //trigger a sync!
	                            Account acc_this = Tools.getAccount(AccountSetup.this, name);
	                            
	                            if (acc_this != null) {
				                    try {
				                    	Bundle syncExtras = new Bundle();
				                    	// Expedited and manual flags ask for an immediate first
				                    	// sync of notes for the new account.
				                    	syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				                    	syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				                    	ContentResolver.requestSync(acc_this, getString(R.string.ACCOUNT_AUTHORITY_NOTES), syncExtras);
				        			} catch (Exception e1) {
				                        LogClass.d(this.getClass(), null, e1);
				        			}
	                            }
	          				
	                            finish();
	                            return;
	                    	}
	            			
	                    	// Reached only when the connection worked but the account could not be
	                    	// added; the screen stays open.
	                    	Toast.makeText(AccountSetup.this, getResources().getString(R.string.account_failed), Toast.LENGTH_LONG).show();
	            		}
	            		else {
	            			String string_msg = getResources().getString(R.string.login_failed);
	            			Toast.makeText(AccountSetup.this, String.format(string_msg, connectionResult.lastStatusReason == null ? "" : connectionResult.lastStatusReason), Toast.LENGTH_LONG).show();
	            			
	            			troubles++;
	            			
	            			// Example: the first failure shows only the toast; the second and
	            			// later failures also open the help dialog with a link to the FAQ.
	            			if (troubles >= 2) {
				    	        AlertDialog.Builder builder = new AlertDialog.Builder(AccountSetup.this);
				    	    	builder.setTitle(getString(R.string.account_troubles_title));
				    	    	String summary;
				    	    	try {
				    	    		// Falls back to the unformatted text if formatting the server
				    	    		// into the message throws.
				    	    		summary = String.format(getResources().getString(R.string.account_troubles_summary), accb.server);
				    	    	}
				    	    	catch (Exception e) {
				    	    		summary = getResources().getString(R.string.account_troubles_summary);
				    	    	}
				    	        builder.setMessage(summary);
				    	        builder.setPositiveButton(getString(R.string.ok), null);
				    	        builder.setNegativeButton(
				    	        	getString(R.string.faq), 
				    	        	new DialogInterface.OnClickListener() { 
				    	            @Override
				    	            public void onClick(DialogInterface dialog, int which) {		   
				    	            	try {	
				    	            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/applications/notes-with-activesync.html#faq"));
				    	            		startActivity(browserIntent);
				    	            	} catch (Exception e) {}
				    	            }
				    	          });
				    	        
				    	        try {
				    	        	builder.show();
				    	        } catch (Exception e) {}
	            			}
	            		}
	            	}
            	});
        	}
        }).start();

	}
	
	public String getAccountName(AccountBundleClass accb) {
	
		String user = namePref.getText();
		if (user != null && user.length() != 0) {
			return user;
		}
		else {
			user = accb.username;
			
	    	ActiveSyncContext context = new ActiveSyncContext();
	    	context.setUsername(user);
	    	
	    	user = context.getUser();
	    	if (user.indexOf("@") == -1 && context.getDomain() != null)
	    		user = user + "@" + context.getDomain();
	    	
			return user;
		}
		
	}
	
	/**
	 * Builds an Account of the app's account type and hands it with the settings to AccountHelper.
	 * Any exception is logged and reported as false.
	 */
	public static boolean createAccount(AccountBundleClass accb, String name, Context context) {
        Account account;

        try {
        	account = new Account(name, context.getString(R.string.ACCOUNT_TYPE));
        	AccountManager.get(context);
    		return AccountHelper.addAccount(account, context, accb);
        }
        catch (Exception e) {
        	LogClass.d(AccountSetup.class, null, e);
        }
        
        return false;
        
    }

	/**
	 * Deserializes the stored context and sets the version flags from it. Any failure, such as no
	 * stored context, is swallowed and leaves the flags at their previous values. A toast warns
	 * when the server's version lacks notes support.
	 */
	private void checkAccountVersion() {
		
        try {
		   	ActiveSyncContext context = (ActiveSyncContext)Serializer.setString(accb.data_context);
		   	context.setVersion();

		   	isOldBodyVersion = context.isOldBodyVersion();
		   	isNotesVersion = context.isNotesVersion();
		   	
			if (!isNotesVersion)
    		 	Toast.makeText(AccountSetup.this, getResources().getString(R.string.eas_notes_version), Toast.LENGTH_LONG).show();
		
		 }
		 catch (Exception e) {}
	
	}

	/**
	 * The login button is enabled only with a non-empty username; the to-do sub-options follow the
	 * switch.
	 */
	private void updateInfo() {
		if (loginPref != null && userPref != null) {
			String user = userPref.getText();
			loginPref.setEnabled(user != null && user.length() > 0);
		}
		if (todoSwitch != null) {
			todoAllPref.setEnabled(todoSwitch.isChecked());
			todoFoldersPref.setEnabled(todoSwitch.isChecked());
		}
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		try {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		catch (Exception e) { finish(); return; }

		if (acc == null || ignoreSettings) return;
			
		getSettings();
	    accb.saveAccount(am, this, acc);
	    if (new_account)
	        accb.saveContext(am, acc);

	    AccountHelper.setPeriodicSync(this, acc, accb);
	    
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent result) {
	    if (mGoogleClient != null)
	    	mGoogleClient.onActivityResult(this, requestCode, resultCode, result);
	    if (requestCode == MFA_RESULT && mMFA != null)
	    	mMFA.handleActivityResult(result);

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
				
		
		try {
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		catch (Exception e) { finish(); return; }

		
		if (!ignoreSettings) {
			if (acc != null) {
				accb.loadAccount(am, acc);
				accb.loadContext(am, acc);
			}
			else if (!screenLoaded) {
				// For a new account, the type picker is opened once, 100 ms after resume, by
				// clicking typePref's row in the root adapter; the row is looked up because its
				// index depends on which preferences are present.
				screenLoaded = true;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (typePref != null) {			
							ListAdapter adapter = getPreferenceScreen().getRootAdapter();
							for(int i = 0; i < adapter.getCount(); i++) {
								if (adapter.getItem(i).equals(typePref)) {
						            getPreferenceScreen().onItemClick(null, null, i, 0);
									return;
								}
							}
						}
					}
				}, 100);
			}
		}
		
		ignoreSettings = false;
		// From here on, listener side effects run; they were suppressed during setup.
		userLive = true;
		
	}

	/**
	 * Recurses through categories and screens so that only leaf preferences get summaries.
	 */
	private void initSummary(Preference p) {
		if(p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory)p;
			for(int i=0;i<pCat.getPreferenceCount();i++) {
				initSummary(pCat.getPreference(i));
			}
		} 
		else if (p instanceof PreferenceScreen) {
			PreferenceScreen pCat = (PreferenceScreen)p;
			for(int i=0;i<pCat.getPreferenceCount();i++) {
				initSummary(pCat.getPreference(i));
			}
		} 
		else {
			updatePrefSummary(p);
		}
	}

	/**
	 * Office 365 and Outlook use the token login; all three type checks return false on layouts
	 * without the type preference.
	 */
	private boolean isMicrosoftLoginType() {
		if (typePref != null) {
			String type = getAccountType();
			return AccountBundleClass.ACCOUNT_TYPE_EAS_OFFICE365.equals(type) | AccountBundleClass.ACCOUNT_TYPE_EAS_OUTLOOK.equals(type);
		}
		else return false;
	}

	private boolean isGoogle() {
		if (typePref != null) {
			String type = getAccountType();
			return AccountBundleClass.ACCOUNT_TYPE_GOOGLE.equals(type);
		}
		else return false;
	}

	private boolean isOffice365() {
		if (typePref != null) {
			String type = getAccountType();
			return AccountBundleClass.ACCOUNT_TYPE_EAS_OFFICE365.equals(type);
		}
		else return false;
	}

	/**
	 * Refreshes one preference's summary and applies side effects. Exceptions are swallowed so
	 * that updateInfo always runs afterwards.
	 */
	private void updatePrefSummary(Preference p) {
      
		try {
			if (p instanceof ListPreference) {
				ListPreference listPref = (ListPreference) p;
				p.setSummary(listPref.getEntry());
			}

	      	if (p.equals(certPref)){
	      		if ( accb.cert == null) {	
	    	    	certPref.setSummary(getResources().getString(R.string.cert_desc));
		    	    }
	      		else
	      			certPref.setSummary(accb.cert);
	      	}

	      
			if (p instanceof CheckBoxPreference) {
		        CheckBoxPreference checkPref = (CheckBoxPreference) p;
		        String pKey = p.getKey();
		        // After resume, toggling SSL resets the port: checked gives "443", unchecked "80".
		        if (pKey.equalsIgnoreCase("_use_ssl") && userLive)
	            	portPref.setText(checkPref.isChecked() ? "443" : "80");		        	
		
			}
	
	
			if (p instanceof ListPreference) {
		        ListPreference listPref = (ListPreference) p;
		        listPref.getValue();
			}
	
	        if ( p instanceof EditTextPreference) {
	            EditTextPreference editTextPref = (EditTextPreference) p;
	            String _val = editTextPref.getText();
	            boolean empty = false;
	            
	            if (_val == null || _val.length() == 0) {
	            	empty = true;
	            }
	            
	            if (p.getKey().equalsIgnoreCase("_pass")) {
		            // The password summary is masked: for example a 5-character password shows
		            // "*****".
		            p.setSummary(empty ? getResources().getString(R.string.login_pass_desc) : StringClass.leftPad("", _val.length(), "*"));
		            // Once a username and password are both present, autodiscovery runs on a
		            // worker thread; an ERROR_CODE of 0 fills the server field on the UI thread.
		            if (userLive && passPref.getText() !=null && passPref.getText().length() > 0 && userPref.getText() != null && userPref.getText().length() > 0) {
			            new Thread(new Runnable() {
	
			            	@Override
			            	public void run() {
			                	final Bundle b = (new AutoDiscover()).tryAutodiscover(userPref.getText(), passPref.getText());

			                	if (b != null && b.getInt("ERROR_CODE") == 0) {
				                    runOnUiThread(new Runnable(){
				                    	@Override
				                    	public void run(){
				                        	serverPref.setText(b.getString("SERVER"));
				                    	}
				                    });		                    	
			                	}
			            	}           
			            }
			            ).start();
		            	
		            }
	            }
	            else if (p.getKey().equalsIgnoreCase("_user") && empty) {
		            p.setSummary(getResources().getString(R.string.login_user_desc));
	            }
	            else if (p.getKey().equalsIgnoreCase("_name") && empty) {
		            p.setSummary(getResources().getString(R.string.account_name_desc));
	            }
	            else if (p.getKey().equalsIgnoreCase("_server") && empty) {
		            p.setSummary(getResources().getString(R.string.login_server_desc));
	            }
	            else {
		            p.setSummary(editTextPref.getText());
	            }
	        }
		}
		catch (Exception e) {}
		    
		updateInfo();

	}

	/**
	 * Shows or hides a preference inside the general category; showing checks first so a
	 * preference is never added twice.
	 */
	private void updatePreference(Preference preference, boolean show) {
		if (generalPref != null && preference != null) {
			if (show) {
				if (generalPref.findPreference(preference.getKey()) == null)
					generalPref.addPreference(preference);
			}
			else {
				generalPref.removePreference(preference);
			}
		}
	}
	
	/**
	 * Recomputes which fields are visible from the account type and new_account. For example, a
	 * new Office 365 account hides server, port, SSL, password and certificate, keeps username and
	 * sync period, and shows the authenticate button while the username is empty.
	 */
	private void updateEnabledPrefs() {
		
		String type = getAccountType();
		boolean isManual = AccountBundleClass.ACCOUNT_TYPE_EAS_EXCHANGE.equals(type);
		boolean mfa_enabled = isMicrosoftLoginType();
		boolean google = isGoogle();

		updatePreference(typePref, new_account);
		updatePreference(namePref, new_account);

		updatePreference(certPref, isManual);

		updatePreference(loginPref, new_account);
		// The authenticate button appears only for multi-factor or Google types, either on an
		// existing account or while a new account has no username.
		updatePreference(authPref, (mfa_enabled | google) & (!new_account | (userPref != null & userPref.getText() == null)));

		updatePreference(serverPref, isManual);
		updatePreference(portPref, isManual);
		
		updatePreference(sslTrustPref, isManual);
		updatePreference(useSslPref, isManual);
		
		updatePreference(passPref, isManual);

		updatePreference(syncPeriodPref, mfa_enabled | isManual | google);
		updatePreference(userPref, mfa_enabled | isManual | google |new_account);

		// Because & binds tighter than |, this reads (local type and new account) or manual; the
		// username is editable only in those cases.
		userPref.setEnabled(AccountBundleClass.ACCOUNT_TYPE_LOCAL.equals(type) & new_account | isManual);
		// Task options are enabled only for an existing account of a manual or multi-factor type.
		tasksPref.setEnabled(!new_account & (mfa_enabled | isManual));
		todoAllPref.setEnabled(!new_account & (mfa_enabled | isManual));
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each stored change refreshes that key's summary and, through updatePrefSummary, the
		// enabled state.
		updatePrefSummary(findPreference(key)); 
	}

	/**
	 * In the login flow for a new account that has not been submitted, going back with username,
	 * server and password all filled submits the form instead of leaving. Returns true when it did
	 * so.
	 */
	private boolean handleBack() {
		if (account_login && new_account && !processedContinue) {
			getSettings();
			if (accb.username != null && accb.username.length() > 0 && accb.server != null && accb.server.length() > 0 && accb.password != null && accb.password.length() > 0) {
				processContinue();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		
		if (handleBack()) {
			return;
		}

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home button behaves like back, but closes the screen when nothing is submitted;
		// every menu item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			if (handleBack()) {
				return true;
			}
		    finish();
		}
		return true;
		
	}

	
}
