/*
 * Hosts the native game: key, touch, focus, resume and low-memory events go to native methods, and
 * typed text passes through a hidden EditText. setEditText registers that field once. showKeyboard
 * and hideKeyboard toggle the soft keyboard on the UI thread and report the result to native code.
 * afterTextChanged forwards each typed character through PutChar and then clears the field. showGL
 * builds the RBView inside a RelativeLayout and moves the field into it, so setEditText must run
 * before showGL.
 */
package core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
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

import marketing.common.core.HCCoreApplication;

/**
 * Activity that hosts the native game loop. The static inst holds the live activity: it is set in
 * onCreate, cleared in onDestroy, and read by showGL. The application's core serves the rest.
 */
public class HCActivity extends Activity implements TextWatcher, View.OnKeyListener {
	
	public final static String TAG = "rb-app";
	private EditText edittext = null;
	/**
	 * Set when the field is cleared, so the callback that setText("") itself triggers is ignored.
	 */
	private boolean skip_next_sym = false;
	protected HCCoreApplication application;
    
    private native void LowMemoryEvent();
    private native void Key(KeyEvent event);
    private native void Touch(MotionEvent event);
    private native void PutChar(char c);
    private native void KeyboardChanged(boolean shown);
    private native void ResumeEvent();
    private native void FocusEvent(boolean b);
    
	public static HCActivity inst = null;
	
	private RBView view = null;
	private ViewGroup parentLayout = null;
	
	@Override
	public void afterTextChanged(Editable text) {
		// Typing "a" calls PutChar('a') and sets the flag. The setText("") that follows re-enters
		// this method with an empty text, which returns here and resets the flag.
		if (skip_next_sym) {
			skip_next_sym = false;
			return;
		}
		
		String str = text.toString();
		
		if (!str.isEmpty()) {
			skip_next_sym = true;
			for (char c : str.toCharArray())
				PutChar(c);
			
			edittext.setText("");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter and Delete leave no characters for the TextWatcher, so they go to native code as
		// key events. Returning true consumes them, so the field doesn't act on them. Events
		// flagged as waking the device are ignored.
		boolean res = false;
		//имитируем ввод
		if ((event.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0)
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
		// Events that woke the device aren't forwarded; returning false reports the event as
		// unhandled.
		if ((event.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0) {
			Key(event);
		}
		return false;
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((event.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0) {
			Key(event);
		}
		return false;
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Touches delivered while another window covers this one are dropped. After each forwarded
		// touch, the view's parameters are applied again.
		if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == 0) {
			Touch(event);
			if (view != null) {
				view.SetupViewParams(view.getClass());
			}
		}
		return false;
	}
	
	public void setEditText(View view) {
		// Only the first call takes effect; later fields are ignored.
		if (edittext == null) {
			edittext = (EditText) view;
			
			// Up to API 23, text set through accessibility is cut to the field's LengthFilter
			// maximum before it is placed in the field, and is reported as handled; other actions
			// get the default handling.
			if (Build.VERSION.SDK_INT <= 23) {
				edittext.setAccessibilityDelegate(new View.AccessibilityDelegate() {
					@Override
		            public boolean performAccessibilityAction(View v, int action, Bundle args) {
					//the EditText max length is kept in its filters
					if(action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
						// With a LengthFilter of 10, a 15-character text keeps its first 10
						// characters; with no LengthFilter nothing is cut, and if there are
						// several, the last one wins.
						int maxLength = Integer.MAX_VALUE;
						for(InputFilter filter: edittext.getFilters()) {
							if (filter instanceof InputFilter.LengthFilter) {
								maxLength = ((InputFilter.LengthFilter)filter).getMax();
							}
						}
						for(String key: args.keySet()) {
							if (args.get(key) instanceof CharSequence && args.get(key) != null) {
								CharSequence value = ((CharSequence) args.get(key)).subSequence(0, Math.min(maxLength, ((CharSequence) args.get(key)).length()));
								args.putCharSequence(key, value);
								edittext.setText(args.getCharSequence(key));
							}
						}
					}
					else
						return super.performAccessibilityAction(v, action, args);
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
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
	        edittext.setEnabled(true);
			edittext.requestFocus();
			edittext.requestFocusFromTouch();
			
			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
			// Only RESULT_HIDDEN and RESULT_SHOWN reach native code; the unchanged results are
			// ignored.
			imm.showSoftInput(edittext, 0, new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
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
			
			// Disabled once hidden; showKeyboard enables the field again before focusing it.
			edittext.setEnabled(false);
			
			}
		});
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
   	// inst is set before super.onCreate so it is available during the rest of creation.
   	inst = this;
    super.onCreate(savedInstanceState);
    application = (HCCoreApplication) getApplication();
        
    // This makes the activity FULLSCREEN
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    @Override
	public void onConfigurationChanged(Configuration conf) {
    	Log.i(TAG, "Configuration changed. " + conf.toString());
    	super.onConfigurationChanged(conf);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after the superclass has finished destroying the activity.
        inst = null;
    }
    
    @Override
    protected void onPause() {
        // The core unregisters its network receiver, which it registers again on every resume.
        application.getCore().onPause();
        super.onPause();
    }
    
    protected void onResume() {
        // The native resume event is sent before super.onResume.
        ResumeEvent();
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
    
    public void showGL() {
    	Log.i(TAG, "showGL");
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "new thread run");
				
				// The view and layout are built only once; later calls do nothing.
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
					// The field is moved into the new layout as a full-width strip one pixel high,
					// aligned to the top.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
							(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					parentLayout.addView(edittext, params);
				}
			}
		});
    	
    	// Logged right after posting; the Runnable may not have run yet.
    	Log.i(TAG, "showGL threat was started.");
    }
    
    public ViewGroup getMainLayout() {
    	// Null until showGL's Runnable has run.
    	return parentLayout;
    }

	public void setSurfaceParam() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					// Low profile dims the system bars and fullscreen hides the status bar; the
					// view's parameters are then applied again.
					view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
					view.SetupViewParams(view.getClass());
				}
			}
		});
	}
}
