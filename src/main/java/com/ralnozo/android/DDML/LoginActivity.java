/*
 * Runs the sign-in screen, offering email and password, Facebook and Weibo login. Each path builds
 * a parameter map with APIVersion "3", a device ID and a language code, and starts an AsyncTaskAPI
 * request against the membership API. Every response comes back through returnResult, which tells
 * the requests apart by endpoint path and by comparing the request object with the stored fields.
 * On success it saves a LoginUser as JSON under "loginUser" in the app's shared preferences, sets
 * LOGIN_RESULT and finishes. Cookie acceptance is shared state: Weibo authorization turns it off,
 * and the auth callbacks and returnResult turn it back on.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphUser;
import com.ralnozo.android.DDML.object.LoginUser;
import com.google.gson.Gson;
import com.belnovio.android.R;
import com.belnovio.encrypt.AES256Cipher;
import com.belnovio.encrypt.AESObject;
import com.belnovio.encrypt.IMCryptoWrapper;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opensource.DeviceUniqueID;
import opensource.ProgressHUD;
import opensource.XButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the receiver of every AsyncTaskAPI response it starts and as the cancel listener of
 * its progress overlay.
 */
public class LoginActivity extends Activity implements AsyncTaskAPICallback, DialogInterface.OnCancelListener {

	/**
	 * Result code handed to setResult whenever this screen ends with a logged-in user, whether
	 * after a login here or after account creation.
	 */
	public static int LOGIN_RESULT = 10001;
	
	/**
	 * Shown only while the Facebook profile request runs, and set back to null once it is
	 * dismissed.
	 */
	private ProgressHUD mProgressHUD;
	
    private Weibo mWeibo;
    private String CONSUMER_KEY;
    private String REDIRECT_URL;
    
    /**
     * Stays null until a Facebook or Weibo button is tapped, which is why each place that
     * re-enables cookies checks it first.
     */
    private CookieManager cookieManager;
	
	EditText email, password;
	/**
	 * The three login fields are compared by reference in returnResult to pick the stored login
	 * type, and are reset to null after each login response; the resend field is reset after each
	 * resend response.
	 */
	AsyncTaskAPI loginAsyncTaskAPI, 
				 resendAsyncTaskAPI,
				 fbLoginAsyncTaskAPI,
				 weiboLoginAsyncTaskAPI;
	/**
	 * The Facebook session from the latest Facebook tap; onActivityResult forwards results to it
	 * for every request code except 999.
	 */
	private Session currentSession;
	
	private XButton fbLoginButton, loginButton, weiboLoginButton;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public void onBackPressed() {
    	// Leaving by the system back key drops the pending login callback, the same as the
    	// on-screen back button does.
    	if(MainActivity.loginCallback != null) {
    		MainActivity.loginCallback = null;
    	}
    	super.onBackPressed();
    }
    
	@Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard of whichever view has focus, so it does not stay open after the
        // screen is left.
        MainActivity.hideSoftKeyboard(this.getCurrentFocus());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        IMarkerApplication.checkConfig(this);
        
        setContentView(R.layout.login);
        email = (EditText) findViewById(R.id.login_email);
        password = (EditText) findViewById(R.id.login_password);
        // Weibo
        CONSUMER_KEY = this.getString(R.string.wb_app_id);
        REDIRECT_URL = this.getString(R.string.wb_redirect_url);

        fbLoginButton = (XButton)findViewById(R.id.facebook_login);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FacebookLoginClick(v);
			}
		});
        
        weiboLoginButton = (XButton)findViewById(R.id.weibo_login);
        weiboLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WeiboLoginClick(v);
			}
		});
        
        loginButton = (XButton)findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginButtonClick(v);
			}
		});
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// When the app-wide config is missing, this screen closes itself and hands over to
    	// LoadingActivity.
    	if (IMarkerApplication.config == null) {
    		finish();
			Intent intent = new Intent(this, LoadingActivity.class);
			startActivity(intent);
		}
    }
    
    /**
     * Sends only when both fields are non-empty. Any crypto or encoding exception is printed and
     * nothing else happens: no request is sent and no message is shown.
     */
    public void loginButtonClick(View view) {
    	String udid = DeviceUniqueID.getDeviceUniqueID(LoginActivity.this);
    	if (email.getText().length()>0 && password.getText().length()>0) {
    		try {
    			// AES 256
    			String plainPassword = password.getText().toString();
    			// The AES key comes from this device's ID, and the same ID is sent as DeviceID.
    			byte[] bDeviceID = IMCryptoWrapper.get32BytesAsciiKey(udid);
    			// With US-ASCII the standard encoder turns any character outside ASCII into '?'
    			// before it is encrypted.
    			AESObject aesObject = AES256Cipher.encrypt(null, bDeviceID, plainPassword.getBytes("US-ASCII"));
    			
    			HashMap<String, Object> params = new HashMap<String, Object>();
    			params.put("APIVersion", "3");
    			params.put("Username", email.getText().toString());
    			params.put("LCID", IMarkerApplication.changeReadableLanguage(this));
    			params.put("DeviceID", udid);
    			// The IV string and the cipher string are joined with no separator.
    			params.put("ePassword", aesObject.getIv()+aesObject.getResult());
    			// The response arrives in returnResult with this object as api, which marks the
    			// stored login as type 1.
    			loginAsyncTaskAPI = new AsyncTaskAPI(LoginActivity.this, LoginActivity.this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/Login.ashx", params);
    			loginAsyncTaskAPI.execute();
    			
    		} catch (InvalidKeyException e) {
    			e.printStackTrace();
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		} catch (NoSuchAlgorithmException e) {
    			e.printStackTrace();
    		} catch (NoSuchPaddingException e) {
    			e.printStackTrace();
    		} catch (InvalidAlgorithmParameterException e) {
    			e.printStackTrace();
    		} catch (IllegalBlockSizeException e) {
    			e.printStackTrace();
    		} catch (BadPaddingException e) {
    			e.printStackTrace();
    		}
    	} else {
    		IMarkerApplication.alert(LoginActivity.this, null, getResources().getString(R.string.empty_inputs), getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                }
            }, null).show();
    	}
    }
    
    public void staySignInButtonClick(View view) {
    	Button btn = (Button) view;
    	// Each tap flips the button's selected state.
    	btn.setSelected(!btn.isSelected());
    }
    
    public void createAccountButtonClick(View view) {
    	Intent intent = new Intent(this, CreateAccountActivity.class);
    	// Request code 999 is what onActivityResult uses to recognise the return from account
    	// creation.
    	startActivityForResult(intent, 999);
    }
    
    public void forgotPasswordButtonClick(View view) {
    	Intent intent = new Intent(this, ForgotPasswordActivity.class);
    	startActivity(intent);
    }
    
    public void backButtonClick(View view) {
    	// Dropping the pending login callback before finishing matches what onBackPressed does.
    	if(MainActivity.loginCallback != null) {
    		MainActivity.loginCallback = null;
    	}
    	
    	finish();
    }
    
    /**
     * Dispatches on the endpoint path: the three login endpoints share one branch and every other
     * path is treated as a resend-activation reply.
     */
    @Override
	public void returnResult(AsyncTaskAPI api, JSONObject jsonObject) {
    	// Accept the cookies
    	if (cookieManager != null)
    		cookieManager.setAcceptCookie(true);
    	
		// A null response shows only a toast; the request fields keep their values in this case.
		if( jsonObject == null){
			// Server error message
			Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
		} else if (api.api.equals("/Api/Login.ashx") || api.api.equals("/Api/LoginByFB.ashx") || api.api.equals("/Api/LoginByWeibo.ashx")) {
			try {
				String result = jsonObject.getString("Result");
				if (result.equalsIgnoreCase("SUCCESS")) {
					try {
						// The server token is stored encrypted with the same device-derived key
						// and format as the password, IV string followed by cipher string.
						String plainToken = jsonObject.getString("Token");
						String udid = DeviceUniqueID.getDeviceUniqueID(LoginActivity.this);
			  			byte[] bDeviceID = IMCryptoWrapper.get32BytesAsciiKey(udid);
			  			AESObject aesObject = AES256Cipher.encrypt(null, bDeviceID, plainToken.getBytes("US-ASCII"));
			  			
						LoginUser loginUser = new LoginUser();
						loginUser.setUserId(jsonObject.getString("UserID"));
						loginUser.setToken(aesObject.getIv()+aesObject.getResult());
						loginUser.setExpiryDateTime(jsonObject.getString("ExpiryDateTime"));
						// Login type is 1 for email, 2 for Facebook and 3 for Weibo, chosen by
						// which field holds this very request object.
						if (loginAsyncTaskAPI == api) {
							loginUser.setLoginType(1);
						}
						if (fbLoginAsyncTaskAPI == api) {
							loginUser.setLoginType(2);
						}
						if (weiboLoginAsyncTaskAPI == api) {
							loginUser.setLoginType(3);
						}
						
						//store data as preference
						SharedPreferences.Editor prefsEditor = IMarkerApplication.appSharedPrefs.edit();
						Gson gson = new Gson();
						String json = gson.toJson(loginUser);
						prefsEditor.putString("loginUser", json);
						// commit writes synchronously, so the saved user is in preferences before
						// the caller receives LOGIN_RESULT.
						prefsEditor.commit();
						
						// The activity ends here only on success; every failure path leaves the
						// screen open for another try.
						setResult(LOGIN_RESULT);
						finish();
						
					} catch (InvalidKeyException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
					} catch (InvalidAlgorithmParameterException e) {
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
				} else {
					// Wrong credentials are reported only for the email login; a FAIL from
					// Facebook or Weibo asks the user to try later.
					if (result.equalsIgnoreCase("FAIL")) {
						if (loginAsyncTaskAPI == api) {
							IMarkerApplication.alert(LoginActivity.this, null, getResources().getString(R.string.invalid_username_password), getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									dialog.dismiss();
								}
							}, null).show();
						} else {
							IMarkerApplication.alert(LoginActivity.this, null, getResources().getString(R.string.login_try_again_later), getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									dialog.dismiss();
								}
							}, null).show();	
						}
					} else if (result.equalsIgnoreCase("NOT_ACTIVATED")) {
						// Here the cancel button only dismisses, and the ok button asks the server
						// to resend the activation mail.
						IMarkerApplication.alert(LoginActivity.this, null, getResources().getString(R.string.account_not_activate), getResources().getString(R.string.cancel), getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The resend request uses the email field's text at the moment ok
								// is tapped, not the text of the failed login.
								HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("APIVersion", "3");
								params.put("Username", email.getText().toString());
								params.put("LCID", IMarkerApplication.changeReadableLanguage(LoginActivity.this));
								resendAsyncTaskAPI = new AsyncTaskAPI(LoginActivity.this, LoginActivity.this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/ResendActivation.ashx", params);
				    			resendAsyncTaskAPI.execute();
								dialog.dismiss();
							}
						}).show();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Reached after every login response, including one whose JSON lacked a key, so a
			// stale field never matches a later response.
			loginAsyncTaskAPI = null;
			fbLoginAsyncTaskAPI = null;
			weiboLoginAsyncTaskAPI = null;
		} else {
			// Resend replies show a success or failure alert; any other result string is silent.
			try {
				String result = jsonObject.getString("Result");
				if (result.equalsIgnoreCase("SUCCESS")) {
					// resend success
					IMarkerApplication.alert(LoginActivity.this, null, getResources().getString(R.string.activation_success), getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int item) {
		                    dialog.dismiss();
		                }
		            }, null).show();
				} else if (result.equalsIgnoreCase("FAIL")) {
					// resend failed
					IMarkerApplication.alert(LoginActivity.this, null, getResources().getString(R.string.activation_fail), getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int item) {
		                    dialog.dismiss();
		                }
		            }, null).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			resendAsyncTaskAPI = null;
		}
	}
    
    /**
     * Handles returns from account creation and hands everything else to the Facebook session.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);

    	if (requestCode==999) {
    		// Account creation is a login only where its page logged the new member in
    		if (IMarkerApplication.appSharedPrefs.getString("loginUser", "").length() == 0)
    			return;
			setResult(LOGIN_RESULT);
			finish();
    	} else if (currentSession != null) {
    		currentSession.onActivityResult(this, requestCode, resultCode, data);
    	}
    }
    
    // Facebook SDK
    public void FacebookLoginClick(View view) {
    	// Starts a fresh Facebook session each tap, so any earlier login on this device is always
    	// replaced.
    	Log.d("Facebook", "Login");
    	
    	// Accept the cookies
    	cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);
    	
    	// Tokens are cached in shared preferences, so a new session can come up already holding
    	// the last user's token.
    	currentSession = new Session.Builder(this).setTokenCachingStrategy(
    	        new SharedPreferencesTokenCachingStrategy(this)).build();
    	
    	String token = currentSession.getAccessToken();
    	// A cached token exists, close the session and create a new one
    	if (token.length()>0) {
    		currentSession.closeAndClearTokenInformation();
    		currentSession = new Session.Builder(this).setTokenCachingStrategy(
        	        new SharedPreferencesTokenCachingStrategy(this)).build();
    	}
    	
    	Session.OpenRequest openRequest = new Session.OpenRequest(this);
    	// SUPPRESS_SSO keeps the SDK from using the installed Facebook app, so login happens in
    	// the SDK's web dialog.
    	openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
    	openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    	openRequest.setCallback(new Session.StatusCallback() {

    	  @Override
    	  public void call(Session session, SessionState state, Exception exception) {
    	    // The callback can fire for several session states; only an opened session triggers
    	    // the profile request.
    	    if (session.isOpened()) {
    	    	Session.setActiveSession(session);
    	      // Make an API call to get user data and define a
    	      // new callback to handle the response.
    	    	mProgressHUD = ProgressHUD.show(LoginActivity.this, "", true, false, LoginActivity.this);
    	    	Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
    	    	  @Override
    	    	  public void onCompleted(GraphUser user, Response response) {
    	    	    // If the response is successful
    	    		  if (mProgressHUD != null && mProgressHUD.isShowing()) {
    					 mProgressHUD.dismiss();
    					 mProgressHUD = null;
    				  }
    				  // A null user, for example after a failed request, only closes the overlay
    				  // and sends nothing to the server.
    				  if(user != null) {
    					  String udid = DeviceUniqueID.getDeviceUniqueID(LoginActivity.this);
    					  String accessToken = session.getAccessToken();
    					  
    					  HashMap<String, Object> params = new HashMap<String, Object>();
    					  params.put("APIVersion", "3");
    					  params.put("DeviceID", udid);
    					  params.put("FBID", user.getId());
    					  params.put("FBAccessToken", accessToken);
    					  params.put("LCID", IMarkerApplication.changeReadableLanguage(LoginActivity.this));
    					  // The response arrives in returnResult and is stored as login type 2.
    					  fbLoginAsyncTaskAPI = new AsyncTaskAPI(LoginActivity.this, LoginActivity.this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/LoginByFB.ashx", params);
    					  fbLoginAsyncTaskAPI.execute();
    				  }
    	    	    }
    	    	  });
    	      // Removing the callback once the session is open keeps later state changes from
    	      // sending a second profile request.
    	      session.removeCallback(this);
    	    }
    	  }
    	});

    	// Opens the login UI; the result comes back through onActivityResult and then the status
    	// callback above.
    	currentSession.openForRead(openRequest);
    }

    // Weibo SDK
    public void WeiboLoginClick(View view) {
    	// An empty stored token goes straight to authorization. Otherwise the stored Weibo session
    	// is ended and its token cleared before authorizing again.
    	Log.d("Weibo", "Login");
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(LoginActivity.this);
		
		// Refuse cookies while authorizing; re-enabled when authorization ends
    	cookieManager = CookieManager.getInstance();
    	// Cookies stay off until one of the AuthDialogListener callbacks turns them back on.
    	cookieManager.setAcceptCookie(false);
    	
		if (accessToken.getToken().length()==0) {
			mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	        mWeibo.authorize(LoginActivity.this, new AuthDialogListener());
		} else {
			// End the stored session first, then authorize again
			AccountAPI accountApi = new AccountAPI(accessToken);
			accountApi.endSession(new RequestListener() {
				// A session that cannot be ended (e.g. its token has expired) is forgotten all the same
				@Override
				public void onIOException(IOException e) {
					e.printStackTrace();
					// Both failure callbacks fall through to onComplete, so the stored token is
					// always cleared and authorization still opens.
					onComplete(e.toString());
				}
				
				@Override
				public void onError(WeiboException e) {
					e.printStackTrace();
					onComplete(e.toString());
				}
				
				@Override
				public void onComplete(String jsonString) {
					Log.d("Weibo Logout", jsonString);
					AccessTokenKeeper.clear(LoginActivity.this);
					// The authorize dialog is opened on the UI thread, since this listener is
					// called from the request rather than from the screen.
					LoginActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
					        mWeibo.authorize(LoginActivity.this, new AuthDialogListener());
						}
					});
				}
			});
			
		}
    }
    
    /**
     * Registered as the progress overlay's cancel listener; it takes no action.
     */
    @Override
	public void onCancel(DialogInterface dialog) {
		
	}
    
    /**
     * Every outcome of the Weibo dialog turns cookies back on, undoing what WeiboLoginClick turned
     * off.
     */
    private class AuthDialogListener implements WeiboAuthListener {
        
        @Override
        public void onComplete(Bundle values) {
            // The dialog returns the token, its lifetime in seconds and the user's Weibo uid as
            // strings in the bundle.
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String uid = values.getString("uid");
            Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
            // An invalid session stores nothing and sends no login request; it only re-enables
            // cookies.
            if (accessToken.isSessionValid()) {
                try {  
                    Class.forName("com.weibo.sdk.android.api.WeiboAPI");
                } catch (ClassNotFoundException e) {
                    Log.i("Weibo", "com.weibo.sdk.android.api.WeiboAPI not found");
                }

                // Keeping the token means the next Weibo tap will end this session before
                // authorizing again.
                AccessTokenKeeper.keepAccessToken(LoginActivity.this, accessToken);

                String udid = DeviceUniqueID.getDeviceUniqueID(LoginActivity.this);
				  
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("APIVersion", "3");
				params.put("DeviceID", udid);
				params.put("WeiboID", uid);
				params.put("WeiboAccessToken", token);
				params.put("LCID", IMarkerApplication.changeReadableLanguage(LoginActivity.this));
				// The response arrives in returnResult and is stored as login type 3.
				weiboLoginAsyncTaskAPI = new AsyncTaskAPI(LoginActivity.this, LoginActivity.this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/LoginByWeibo.ashx", params);
				weiboLoginAsyncTaskAPI.execute();
            }
            
            // Accept the cookies
        	if (cookieManager != null)
        		cookieManager.setAcceptCookie(true);
        }
        
        @Override
        public void onError(WeiboDialogError e) {
        	// An error in the dialog only restores cookies, with no message shown to the user.
        	if (cookieManager != null)
        		cookieManager.setAcceptCookie(true);
        }
        
        @Override
        public void onCancel() {
        	// Cancelling the dialog also just restores cookies.
        	if (cookieManager != null)
        		cookieManager.setAcceptCookie(true);
        }

		@Override
		public void onWeiboException(WeiboException e) {
			// An SDK exception is handled the same way as a dialog error.
			if (cookieManager != null)
        		cookieManager.setAcceptCookie(true);
		}
    }
}
