package com.melviria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Activity that hosts the native game loop. The static inst holds the live activity: it is set in
 * onCreate, cleared in onDestroy, and read by the network receiver and the dialog callbacks.
 */
public class RBActivity extends Activity implements TextWatcher, View.OnKeyListener {
	
	public final static String TAG = "rb-app";
	private EditText edittext = null;
	private boolean skip_next_sym = false;
	
    
    private native void NativeInit(Class<?> cls);
    private native void Run();
    
    private native void LowMemoryEvent();
    private native void Key(KeyEvent event);
    private native void Touch(MotionEvent event);
    private native void PutChar(char c);
    private native void KeyboardChanged(boolean shown);
    private native void DestroyEvent();
    private native void PauseEvent();
    private native void ResumeEvent();
    private native void FocusEvent(boolean b);
    private native void NetworkChanged();
    private native void TermsAccepted();
    
    protected Thread worker = null;
	public static RBActivity inst = null;
	
	private RBView view = null;
	private ViewGroup parentLayout = null;
	
	private RBAssets assets = null;
	private BroadcastReceiver net_receiver = null;
	
	static {
        // Runs when the class is initialised, so the library is loaded before any native method is
        // called.
        System.loadLibrary("game");
    }
	
	public void addAssetsPack(String path)
	{
		assets.add(path);
	}
	
	/**
	 * The edit field works as a one-character buffer: each typed character goes to native code and
	 * the field is then cleared. setText("") calls this listener again, and skip_next_sym makes
	 * that nested call return.
	 */
	@Override
	public void afterTextChanged(Editable text) {
		if (skip_next_sym) {
			skip_next_sym = false;
			return;
		}
		
		skip_next_sym = true;
		String str = text.toString();
		
		if (!str.isEmpty()) {
			PutChar(str.charAt(0));
			
			edittext.setText("");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	/**
	 * Returns 0 when there is no connected network or the type is not listed, 1 for mobile, and 2
	 * for the wired or wireless types listed.
	 */
	public int getInternetConnectionState() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService (CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected())
			return 0;
		else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_WIMAX || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET  || netInfo.getType() == 7 /* TYPE_BLUETOOTH */)
			return 2;
		else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			return 1;
		return 0;
	}
	
	private String m_adid = null;
	/**
	 * The lookup runs on its own thread because getAdvertisingIdInfo must not run on the main
	 * thread. It goes through reflection, so a missing Play services library only leaves m_adid
	 * null. getADID returns null until this thread sets the value.
	 */
	private void updateADID() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Object adInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
							.getMethod("getAdvertisingIdInfo", Context.class)
							.invoke(null, inst);
					Class<? extends Object> adInfoClass = adInfo.getClass();
					Method isTrackingEnabledMethod = adInfoClass.getMethod("isLimitAdTrackingEnabled");
					Method getAdvertisingIdMethod = adInfoClass.getMethod("getId");
					((Boolean) isTrackingEnabledMethod.invoke(adInfo)).booleanValue();
					m_adid = (String) getAdvertisingIdMethod.invoke(adInfo);
				} catch (Throwable throwable) {
				}
			}
		};
		thread.start();
	}
	
	public String getADID() {
		return m_adid;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}
	public String getDeviceVendor() {
		return Build.MANUFACTURER;
	}
	public String getOSVer() {
		return Build.VERSION.RELEASE;
	}
	public int getSDKVer() {
		return Build.VERSION.SDK_INT;
	}
	
	public String getAppVersion() {
		String versionName = "1.0.0.0";
	    try {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        versionName = pInfo.versionName;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return versionName;
		
	}
	
	public String getCmd() {
		return "";
	}
	
	/**
	 * Name-based UUID from model, serial and manufacturer, so the same device always yields the
	 * same string.
	 */
	public String getUUID() {
		String device = Build.MODEL + Build.SERIAL + Build.MANUFACTURER;
		return UUID.nameUUIDFromBytes(device.getBytes()).toString();
	}
	
	/**
	 * Android ID followed by the Wi-Fi MAC with colons removed, all lower case. For example, MAC
	 * "AA:BB:CC:DD:EE:FF" adds "aabbccddeeff".
	 */
	public String getUUID2() {
		String ttl = "0000000000000000";
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!android_id.isEmpty()) ttl = android_id;
        
        String mac = "000000000000";
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo inf = wm.getConnectionInfo();
        String wmac = inf.getMacAddress();
        if (!wmac.isEmpty()) mac = wmac;
        mac = mac.replaceAll(":", "");
        ttl += mac;
        
        ttl = ttl.toLowerCase();
        return ttl;
	}
	
	public double getPhoneMaxScreenSize() {
		return 6.5;
	}
	
	/**
	 * Mean of the horizontal and vertical physical dpi.
	 */
	public float getDpi() {		
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dpi = (float) ((metrics.xdpi + metrics.ydpi) * 0.5);
        
        return dpi;
	}
	
	public float getLogicalDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        return metrics.density;
	}
	
	/**
	 * Screen diagonal in inches compared with the phone limit. For example, 1080x1920 at 400 dpi
	 * is 2.7 by 4.8 inches, about 5.5 inches diagonal, so not a tablet.
	 */
	public boolean isTablet() {
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dpi = getDpi();
        
        double x = (double)metrics.widthPixels / dpi;
        double y = (double)metrics.heightPixels / dpi;
        double sz = Math.sqrt(x*x + y*y);       
        
        if (sz > getPhoneMaxScreenSize()) return true;
        
        return false;
	}

	/**
	 * afterTextChanged only sees inserted characters, so Enter and Delete from the field are
	 * passed to native code here. Returning true keeps the field from acting on them.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean res = false;
		//имитируем ввод
		if ((event.getFlags() & 1) == 0)
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL) {
				//отлавливаем энтер и бекспейс
				Key(event);
				if (keyCode == KeyEvent.KEYCODE_ENTER)
					hideKeyboard();
				res = true;
			}
		
        return res;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves the key unconsumed, so default handling still runs.
		if ((event.getFlags() & 1) == 0) {
			Key(event);
		}
		return false;
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((event.getFlags() & 1) == 0) {
			Key(event);
		}
		return false;
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Touches are dropped while another window covers this one.
		if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == 0) {
			Touch(event);
			if (view != null) {
				view.SetupViewParams(view.getClass());
			}
		}
		return false;
	}
	
	/**
	 * Only the first view passed is used; later calls are ignored.
	 */
	public void setEditText(View view) {
		if (edittext == null) {
			edittext = (EditText) view;
			
			// Up to API 23, text set through accessibility is cut to the field's LengthFilter
			// maximum before it is placed in the field, and the action is always reported as
			// handled.
			if (Build.VERSION.SDK_INT <= 23) {
				edittext.setAccessibilityDelegate(new View.AccessibilityDelegate() {
					@Override
		            public boolean performAccessibilityAction(View v, int action, Bundle args) {
					//the EditText max length is kept in its filters
					if(action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
						int maxLength = 0;
						for(InputFilter filter: edittext.getFilters()) {
							if (filter instanceof InputFilter.LengthFilter) {
								maxLength = ((InputFilter.LengthFilter)filter).getMax();
							}
						}
						for(String key: args.keySet()) {
							if (args.get(key) instanceof CharSequence && args.get(key) != null) {
								CharSequence value = ((CharSequence) args.get(key)).subSequence(0, maxLength);
								args.putCharSequence(key, value);
								edittext.setText(args.getCharSequence(key));
							}
						}
					}
					return true;
					}
				});
			}
			
	        edittext.addTextChangedListener(this);
	        edittext.setOnKeyListener(this);
	     // Не разворачиваем поле ввода на весь экран
		    int current = edittext.getImeOptions();
		    edittext.setImeOptions(current | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		 }
		
	}
	
	public void showKeyboard() {
		// Views and the input method must be touched on the UI thread, so this can be called from
		// the worker.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
	        edittext.setEnabled(true);
			edittext.requestFocus();
			edittext.requestFocusFromTouch();
			
			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(edittext, 0, new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// Only shown and hidden results are reported to native code; other result
					// codes are ignored.
					switch (resultCode) {
					case InputMethodManager.RESULT_HIDDEN:
						Log.i(TAG, "Result code RESULT_HIDDEN");
						KeyboardChanged(false);
						break;
					case InputMethodManager.RESULT_SHOWN:
						Log.i(TAG, "Result code RESULT_SHOWN");
						KeyboardChanged(true);
						break;					
					}
				}				
			});
			
			}
		});
	}
	
	public void hideKeyboard() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0, new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					switch (resultCode) {
					case InputMethodManager.RESULT_HIDDEN:
						KeyboardChanged(false);
						break;
					case InputMethodManager.RESULT_SHOWN:
						KeyboardChanged(true);
						break;					
					}
				}				
			});
			
			// The field stays disabled, and so takes no input, until showKeyboard enables it
			// again.
			edittext.setEnabled(false);
			
			}
		});
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
   	// inst is set first, because the advertising-ID thread started below passes it as the Context.
   	inst = this;
    Thread.currentThread().setName("main");
    
    NativeInit(getClass());
    super.onCreate(savedInstanceState);
        
    // This makes the activity FULLSCREEN
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    assets = new RBAssets(getApplicationInfo().sourceDir);
    
    // Only created here; the receiver is registered in onResume and unregistered in onPause.
    net_receiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (inst != null) inst.NetworkChanged();
    	}
    };
    
    Log.i(TAG, "Configuration: " + getResources().getConfiguration().toString());
    updateADID();
    }
    
    private String title;
    private String text;
    private String accept;
    private String terms;
    private String url;
    
    /**
     * The strings are kept in fields so the terms button can reopen the same dialog after opening
     * the link. The dialog is not cancelable, so TermsAccepted is reached only through the accept
     * button.
     */
    public void showGDPRDialog(String tlt, String txt, String acptst, String tms, String urlst) {
    	title = tlt;
    	text = txt;
    	accept = acptst;
    	terms = tms;
    	url = urlst;
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(inst);
				builder.setCancelable(false)
						.setTitle(inst.title)
					   .setMessage(inst.text)
					   .setPositiveButton(inst.accept, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.dismiss();
		                       TermsAccepted();
					   	   }
			       })
					   .setNegativeButton(inst.terms, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                           openUrl(inst.url);
	                           dialog.dismiss();
	                           showGDPRDialog(inst.title, inst.text, inst.accept, inst.terms, inst.url);
	                       }
			       });
				builder.show();
			}
    	});
    }
    
    public void openUrl(String urlst){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlst));
        // Failure to start the viewer, for example with no app for the link, is logged and
        // ignored.
        try {
            startActivity(i);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    @Override
	public void onConfigurationChanged(Configuration conf) {
    	Log.i(TAG, "Configuration changed. " + conf.toString());
    	super.onConfigurationChanged(conf);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // The native loop thread is started once per activity instance; a later onStart does not
        // start a second one.
        if (worker == null) {
            worker = new Thread() {
                @Override
                public void run() {
                	Run();
                }
            };
            
            worker.start();
        }
    }
    
    @Override
    protected void onDestroy() {
        DestroyEvent();
        super.onDestroy();
        inst = null;
    }
    
    @Override
    protected void onPause() {
        // The worker is not stopped while paused, only lowered to minimum priority.
        PauseEvent();
        unregisterReceiver(net_receiver);
        worker.setPriority(Thread.MIN_PRIORITY);
        super.onPause();
    }
    
    protected void onResume() {
        worker.setPriority(Thread.NORM_PRIORITY);
        ResumeEvent();
        // Network changes are missed while the receiver is unregistered, so NetworkChanged is sent
        // once on every resume.
        registerReceiver(net_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkChanged();
        super.onResume();
    }
    
    public void onLowMemory() {
      LowMemoryEvent();
      super.onLowMemory();
	}
    
    public void onWindowFocusChanged(boolean b) {
      FocusEvent(b);
      super.onWindowFocusChanged(b);
    }
    
    /**
     * Builds the GL view and overlay layout once. setEditText must have run first: the edit field
     * is moved from its parent into the overlay as a 1-pixel-high strip at the top.
     */
    public void showGL() {
    	Log.i(TAG, "showGL");
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "new thread run");
				
				if (view == null) {
					Log.i(TAG, "view exists");
					
					view = new RBView(inst);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					
					view.setLayoutParams(layoutParams);
					view.SetupViewParams(view.getClass());
					
					ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					
					parentLayout = new RelativeLayout(inst);
					parentLayout.addView(view);
					parentLayout.setLayoutParams(viewParams);
					addContentView(parentLayout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					((ViewGroup) edittext.getParent()).removeView(edittext);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
							(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					parentLayout.addView(edittext, params);
				}
			}
		});
    	
    	Log.i(TAG, "showGL threat was started.");
    }
    
    public int getNativeMemory() {
    	return (int)(Debug.getNativeHeapAllocatedSize());
    }
    
    public ViewGroup getMainLayout() {
    	return parentLayout;
    }

	/**
	 * Does nothing until showGL has created the view.
	 */
	public void setSurfaceParam() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
					view.SetupViewParams(view.getClass());
				}
			}
		});
	}
}
