/*
 * Runs the login screen, which offers three ways to sign in: email and password, Facebook, or
 * Weibo. Each way builds a parameter map and starts an AsyncTaskAPI call to a membership endpoint.
 * Every reply comes back through returnResult, which tells the three logins apart by comparing the
 * finished task against the fields that hold each one. On success the server token is
 * AES-encrypted with a key derived from the device ID, and the user is saved as JSON in shared
 * preferences before the activity is told. WebView cookie acceptance is switched off for the Weibo
 * flow and switched back on when a result or callback arrives.
 */
package com.ralnozo.android.DDML;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralnozo.android.DDML.object.PersistentCookies;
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
 * Implementing AsyncTaskAPICallback lets the fragment receive returnResult for every request it
 * starts. Implementing OnCancelListener lets it be passed to the Facebook progress HUD.
 */
public class LoginFragment extends Fragment implements AsyncTaskAPICallback, DialogInterface.OnCancelListener {

	/**
	 * These two fields are read when the login button is pressed. email is read again when a
	 * resend-activation request is built and when the forgot-password cookie is saved.
	 */
	EditText email;
	EditText password;
	
	private XButton loginButton;
	private XButton forgotPwButton;
	private XButton signUpButton;
	private XButton fbLoginButton;
	private XButton weiboLoginButton;
	
	/**
	 * Set only by FacebookLoginClick. onActivityResult forwards results to it only while it is
	 * non-null.
	 */
	private Session currentSession;
	
	private Weibo mWeibo;
	/**
	 * Both values are loaded from resources in onCreateView, so the Weibo flows need the view to
	 * have been created first.
	 */
	private String CONSUMER_KEY;
	private String REDIRECT_URL;
	
	/**
	 * returnResult compares these references by identity to pick the login type and the failure
	 * message. The three login fields are set back to null after every login reply, and the resend
	 * field after every other reply.
	 */
	AsyncTaskAPI loginAsyncTaskAPI;
	AsyncTaskAPI fbLoginAsyncTaskAPI;
	AsyncTaskAPI weiboLoginAsyncTaskAPI;
	AsyncTaskAPI resendAsyncTaskAPI;
	
	/**
	 * Stays null until a Facebook or Weibo button is pressed. Every place that turns cookie
	 * acceptance back on checks for null first.
	 */
	private CookieManager cookieManager;
	
	/**
	 * Not final. onActivityResult passes it on as the result code for request code 999.
	 */
	public static int LOGIN_RESULT = 10001;
	
	/**
	 * Shown when the Facebook session opens and dismissed when the Graph user request completes.
	 */
	private ProgressHUD mProgressHUD;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null root, so it is not attached to the container here;
		// the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.login, null);
		// The included header is hidden because onResume configures the activity's own top bar
		// instead.
		view.findViewById(R.id.included_header).setVisibility(View.GONE);
		
		email = (EditText)view.findViewById(R.id.login_email);
		password = (EditText)view.findViewById(R.id.login_password);
		
		CONSUMER_KEY = this.getString(R.string.wb_app_id);
		REDIRECT_URL = this.getString(R.string.wb_redirect_url);
		
		fbLoginButton = (XButton)view.findViewById(R.id.facebook_login);
		fbLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FacebookLoginClick(v);
			}
		});
		
		weiboLoginButton = (XButton)view.findViewById(R.id.weibo_login);
		weiboLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeiboLoginClick(v);
			}
		});
		
		loginButton = (XButton)view.findViewById(R.id.login_button);
	    loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginButtonClick(v);
			}
		});
	    
	    forgotPwButton = (XButton)view.findViewById(R.id.btn_forgot_pw);
	    forgotPwButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				forgotPasswordButtonClick(v);				
			}
		});
	    
	    signUpButton = (XButton)view.findViewById(R.id.btn_sign_up);
	    signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				createAccountButtonClick(v);				
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// This runs every time the fragment becomes visible, so the top bar title is restored
		// after returning from the sign-up or forgot-password screens.
		MainActivity.activity.showTopMenu(true);
		MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, this.getString(R.string.login_signup), false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MainActivity.hideSoftKeyboard(getView());
	}
	
	@Override
	public void onDestroy() {
		// Clears the static callback so the activity stops holding a callback tied to this
		// destroyed fragment.
		MainActivity.loginCallback = null;
		super.onDestroy();
	}
	
	public void loginButtonClick(View view) {
		
		String udid = DeviceUniqueID.getDeviceUniqueID(MainActivity.activity);
		
		// Both fields must hold at least one character; otherwise an alert is shown and no request
		// is made.
		if (email.getText().length() > 0 && password.getText().length() > 0) {
			//Login
			
			try {
				String plainPassword = password.getText().toString();
				// A 32-byte key is derived from the device ID, and the IV argument passed to
				// encrypt is null. ePassword is sent as the returned IV string followed directly
				// by the result string, with no separator.
				byte[] bDeviceID = IMCryptoWrapper.get32BytesAsciiKey(udid);
				// The password is encoded as US-ASCII bytes before encryption.
				AESObject aesObject = AES256Cipher.encrypt(null, bDeviceID, plainPassword.getBytes("US-ASCII"));
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("APIVersion", "3");
				params.put("Username", email.getText().toString());
				params.put("LCID", IMarkerApplication.changeReadableLanguage(MainActivity.activity));
				params.put("DeviceID", udid);
				params.put("ePassword", aesObject.getIv() + aesObject.getResult());
				
				// A new task is created on each press. The field keeps a reference to it so
				// returnResult can recognise this as an email login.
				loginAsyncTaskAPI = new AsyncTaskAPI(MainActivity.activity, LoginFragment.this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/Login.ashx", params);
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
			
			//Empty inputs
			
			IMarkerApplication.alert(MainActivity.activity, 
	    			null, 
	    			getResources().getString(R.string.empty_inputs),  
	    			getResources().getString(R.string.ok), 
	    			null, 
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int item) {
	    					dialog.dismiss();
	    				}
	    			},
	    		null).show(); 
		}
	}
	
	public void staySignInButtonClick(View view) {
		// Flips the selected state, so the button behaves like a checkbox.
		Button btn = (Button)view;
		btn.setSelected(!btn.isSelected());
	}
	
	public void createAccountButtonClick(View view) {
		MainActivity.activity.switchContent(new CreateAccountFragment(), true);
	}
	
	public void forgotPasswordButtonClick(View view) {
		MainActivity.activity.switchContent(new ForgotPasswordFragment(), true);
	}
	
	public void backButtonClick(View view) {
		// Clears the static login callback before going back, the same as onDestroy does.
		MainActivity.loginCallback = null;
		MainActivity.activity.onBackPressed();
	}

	@Override
	public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject json) {
		
		// Cookie acceptance is turned back on before anything else, whichever request finished and
		// even when the reply is null.
		if (cookieManager != null) {
			cookieManager.setAcceptCookie(true);
		}
		
		// A null JSON reply means the call failed, so a server-error toast is shown for every
		// endpoint alike.
		if (json == null) {
			Toast.makeText(MainActivity.activity, this.getString(R.string.server_error), Toast.LENGTH_LONG).show();
		} else {
			
			// The three login endpoints share this handling. Any other endpoint, in practice the
			// resend-activation call, goes to the else branch below.
			if (asyncTaskAPI.api.equals("/Api/Login.ashx") || asyncTaskAPI.api.equals("/Api/LoginByFB.ashx") || asyncTaskAPI.api.equals("/Api/LoginByWeibo.ashx")) {
				try {
					// If "Result" or any field read below is missing, getString throws and the
					// catch below handles it. The task fields are still reset afterwards.
					String result = json.getString("Result");
					
					//Login sucess or fail
					if (result.equalsIgnoreCase("SUCCESS")) {
						try {
							String plainToken = json.getString("Token");
							String udid = DeviceUniqueID.getDeviceUniqueID(MainActivity.activity);
							byte[] bDeviceID = IMCryptoWrapper.get32BytesAsciiKey(udid);
							// The token is stored using the same scheme as the password: a
							// device-derived key, a null IV argument, and the IV string
							// concatenated with the result string.
							AESObject aesObject = AES256Cipher.encrypt(null, bDeviceID, plainToken.getBytes("US-ASCII"));
							
							LoginUser user = new LoginUser();
							user.setUserId(json.getString("UserID"));
							user.setToken(aesObject.getIv() + aesObject.getResult());
							user.setExpiryDateTime(json.getString("ExpiryDateTime"));
							
							//Save forget password
							if (loginAsyncTaskAPI == asyncTaskAPI) {
								user.setLoginType(1);
								PersistentCookies.updateForgotPasswordCookie(email.getText().toString());
							}
							if (fbLoginAsyncTaskAPI == asyncTaskAPI) {
								user.setLoginType(2);
								PersistentCookies.updateForgotPasswordCookie("");
							}
							if (weiboLoginAsyncTaskAPI == asyncTaskAPI) {
								user.setLoginType(3);
								PersistentCookies.updateForgotPasswordCookie("");
							}
							
							//Save loginUser
							SharedPreferences.Editor prefsEditor = IMarkerApplication.appSharedPrefs.edit();
					        Gson gson = new Gson();
					        String userJson = gson.toJson(user);
					        prefsEditor.putString("loginUser", userJson);
					        prefsEditor.commit();
					        
					        MainActivity.activity.loginSuccess();
							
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
						
						
					} else if (result.equalsIgnoreCase("FAIL")) {
						// For an email login, FAIL means invalid credentials. For Facebook or
						// Weibo, a generic try-again-later message is shown instead.
						if (loginAsyncTaskAPI == asyncTaskAPI) {
							//Invalid username or password
							IMarkerApplication.alert(MainActivity.activity, 
									null, 
					    			getResources().getString(R.string.invalid_username_password),  
					    			getResources().getString(R.string.ok), 
					    			null, 
					    			new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int item) {
					    					dialog.dismiss();
					    				}
					    			},
					    		null).show(); 
						} else {
							IMarkerApplication.alert(MainActivity.activity, 
									null, 
					    			getResources().getString(R.string.login_try_again_later),  
					    			getResources().getString(R.string.ok), 
					    			null, 
					    			new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int item) {
					    					dialog.dismiss();
					    				}
					    			},
					    		null).show();
						}
						
					} else if (result.equalsIgnoreCase("NOT_ACTIVATED")) {
						//Offer to resend the activation
						IMarkerApplication.alert(MainActivity.activity, 
								null, 
				    			getResources().getString(R.string.account_not_activate),  
				    			getResources().getString(R.string.cancel), 
				    			getResources().getString(R.string.ok), 
				    			new DialogInterface.OnClickListener() {
				    				public void onClick(DialogInterface dialog, int item) {
				    					dialog.dismiss();
				    				}
				    			},
				    			new DialogInterface.OnClickListener() {
				    				public void onClick(DialogInterface dialog, int item) {
                                        HashMap<String, Object> params = new HashMap<String, Object>();
                    			    	params.put("APIVersion", "3");
                    			    	params.put("Username", email.getText().toString());
                    			    	params.put("LCID", IMarkerApplication.changeReadableLanguage(MainActivity.activity));
                    			    	resendAsyncTaskAPI = new AsyncTaskAPI(MainActivity.activity, LoginFragment.this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/ResendActivation.ashx", params);
                    			    	resendAsyncTaskAPI.execute();
				    					dialog.dismiss();
				    				}
				    			}).show(); 
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				//Reset asy task
				loginAsyncTaskAPI = null;
				fbLoginAsyncTaskAPI = null;
				weiboLoginAsyncTaskAPI = null;
			} else {
				try {
					String result = json.getString("Result");
					
					// Only SUCCESS and FAIL produce an alert. Any other Result value is ignored
					// without a message.
					if (result.equalsIgnoreCase("SUCCESS")) {
						IMarkerApplication.alert(MainActivity.activity, 
								null, 
				    			getResources().getString(R.string.activation_success),  
				    			getResources().getString(R.string.ok), 
				    			null, 
				    			new DialogInterface.OnClickListener() {
				    				public void onClick(DialogInterface dialog, int item) {
				    					dialog.dismiss();
				    				}
				    			},
						null).show(); 
					} else if (result.equalsIgnoreCase("FAIL")) {
						IMarkerApplication.alert(MainActivity.activity, 
								null, 
				    			getResources().getString(R.string.activation_fail),  
				    			getResources().getString(R.string.ok), 
				    			null, 
				    			new DialogInterface.OnClickListener() {
				    				public void onClick(DialogInterface dialog, int item) {
				    					dialog.dismiss();
				    				}
				    			},
					null).show(); 
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				resendAsyncTaskAPI = null;
			}
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For request code 999, the result code is replaced with LOGIN_RESULT before it is passed
		// on. For every other request code, the Facebook session handles the result first, when
		// one exists.
		if (requestCode == 999) {
			super.onActivityResult(requestCode, LOGIN_RESULT, data);
		} else {
			if (currentSession != null) {
				//Facebook login
				currentSession.onActivityResult(MainActivity.activity, requestCode, resultCode, data);
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	public void FacebookLoginClick(View view) {
		
		Log.d("Facebook", "Login");
		
		// Cookies are accepted for the Facebook web login, unlike the Weibo flow, which turns them
		// off.
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		// The session caches its token in shared preferences. If a cached token is found, the
		// session is closed, its token is cleared and a fresh session is built, so every press
		// asks the user to log in again.
		currentSession = new Session.Builder(MainActivity.activity).setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(MainActivity.activity)).build();	
		
        String token = currentSession.getAccessToken();
        if (token.length() > 0) {
        	currentSession.closeAndClearTokenInformation();
        	currentSession = new Session.Builder(MainActivity.activity).setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(MainActivity.activity)).build();	
        }
        
		Session.OpenRequest openRequest = new Session.OpenRequest(this);
		// SUPPRESS_SSO makes the login use the web dialog rather than single sign-on. Its activity
		// result returns through onActivityResult to currentSession.
		openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		
		openRequest.setCallback(new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				// Once the session is open, log in to the server with the Facebook user
				if (session.isOpened()) {
					
		            Session.setActiveSession(session);
					
					//Show progress
					mProgressHUD = ProgressHUD.show(MainActivity.activity, "", true, false, LoginFragment.this);

					//Get user
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							
							//Hidden progress
							if (mProgressHUD != null) {
								if (mProgressHUD.isShowing()) {
									mProgressHUD.dismiss();
						            mProgressHUD = null;
								}
							}
							
							if (user != null) {
								String udid = DeviceUniqueID.getDeviceUniqueID(MainActivity.activity);
								String accessToken = session.getAccessToken();
								
								HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("APIVersion", "3");
								params.put("DeviceID", udid);
								params.put("FBID", user.getId());
								params.put("FBAccessToken", accessToken);
								params.put("LCID", IMarkerApplication.changeReadableLanguage(MainActivity.activity));
								
								fbLoginAsyncTaskAPI = new AsyncTaskAPI(MainActivity.activity, LoginFragment.this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/LoginByFB.ashx", params);
								fbLoginAsyncTaskAPI.execute();
							}	
						}
					});
					session.removeCallback(this);
				}
			}
		});
	    
		currentSession.openForRead(openRequest);		
	}
	
	/**
	 * Login with Weibo account
	 */
	public void WeiboLoginClick(View view) {
		Log.d("Weibo", "Login");
		
		// If a Weibo token is already stored, that session is ended first and the token is
		// cleared. Only then is a new authorization started, so Weibo login always runs through
		// the authorize dialog.
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(MainActivity.activity);
		
		cookieManager = CookieManager.getInstance();
		// Cookies stay off until an AuthDialogListener callback or returnResult turns them back
		// on.
		cookieManager.setAcceptCookie(false);
		
		if (accessToken.getToken().length() == 0) {
			mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
			mWeibo.authorize(MainActivity.activity, new AuthDialogListener());	
		} else {
			AccountAPI accountApi = new AccountAPI(accessToken);
			accountApi.endSession(new RequestListener() {	
				// A session that cannot be ended (e.g. its token has expired) is forgotten all the same
				@Override
				public void onIOException(IOException e) {
					e.printStackTrace();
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
					
					AccessTokenKeeper.clear(MainActivity.activity);
					
					// The new authorization is posted to the UI thread instead of being started
					// from the request listener's callback.
					MainActivity.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
							mWeibo.authorize(MainActivity.activity, new AuthDialogListener());
						}
					});
				}
			});
		}
	}
	
	/**
	 * Weibo authentication callback
	 *
	 */
	private class AuthDialogListener implements WeiboAuthListener {
		
        @Override
        public void onComplete(Bundle values) {
        	
            // These bundle keys come from the Weibo authorize callback. If the token is not valid,
            // no server call is made, but cookie acceptance is still restored below.
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String uid = values.getString("uid");
            Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
	        
	        if (accessToken.isSessionValid()) {

				try {
					// This lookup only logs when the class is missing; the result does not change
					// the login flow.
					Class.forName("com.weibo.sdk.android.api.WeiboAPI");
				} catch (ClassNotFoundException e) {
					Log.i("Weibo", "com.weibo.sdk.android.api.WeiboAPI not found");
				}

				//Save weibo access token
				AccessTokenKeeper.keepAccessToken(MainActivity.activity, accessToken);
				
				String udid = DeviceUniqueID.getDeviceUniqueID(MainActivity.activity);
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("APIVersion", "3");
				params.put("DeviceID", udid);
				params.put("WeiboID", uid);
				params.put("WeiboAccessToken", token);
				params.put("LCID", IMarkerApplication.changeReadableLanguage(MainActivity.activity));
				
				weiboLoginAsyncTaskAPI = new AsyncTaskAPI(MainActivity.activity, LoginFragment.this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/LoginByWeibo.ashx", params);
				weiboLoginAsyncTaskAPI.execute();

	        }
	        
	        if (cookieManager != null) {
				cookieManager.setAcceptCookie(true);
			}
        }

        @Override
        public void onError(WeiboDialogError e) {
        	if (cookieManager != null) {
				cookieManager.setAcceptCookie(true);
			}
        }

        @Override
        public void onCancel() {
        	if (cookieManager != null) {
				cookieManager.setAcceptCookie(true);
			}
        }

		@Override
		public void onWeiboException(WeiboException e) {
			if (cookieManager != null) {
				cookieManager.setAcceptCookie(true);
			}
		}
        
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {}
}
