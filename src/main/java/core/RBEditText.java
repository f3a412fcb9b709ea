/*
 * An EditText that, on Kindle devices, swaps in a BaseInputConnection which writes composing text
 * into the field one character at a time. It keeps a history of composing strings so the final
 * commit can replace the characters already typed. setComposingText inserts or deletes characters
 * and records each composing state, and commitText uses that history to put the committed word
 * over them. sendKeyEvent, finishComposingText and commitCorrection reset that state or suppress
 * the next commit. Other devices get the default connection.
 */
package core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("AppCompatCustomView")
public class RBEditText extends EditText
{
    static final String TAG = "rb-app";
    private String LOG = getClass().getName();
    /**
     * Composing strings of the current word, oldest first. commitText uses its size to tell how
     * many characters of the word are already in the field.
     */
    private List<String> _lastComposingTextsList = new ArrayList<>();
    private String _lastComposingText = "";
    /**
     * Set to false by commitCorrection so the next commit is dropped. setComposingText and
     * finishComposingText set it back to true.
     */
    private boolean _commitText = true;
    /**
     * Set to true at the first setComposingText and never reset. Until then, sendKeyEvent hands
     * every key to the default handler.
     */
    private boolean _isTextComposable = false;

    public RBEditText(Context context) {
        super(context);
    }

    public RBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RBEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RBEditText(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning false leaves the back-key release unhandled here, so it is not dispatched to
        // this view.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        // Every other key is dispatched to this view directly, and its result is returned.
        return super.dispatchKeyEvent(event);
    }

    public static boolean isKindle() {
        return (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire")
                || Build.MODEL.startsWith("KF"));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (isKindle()) {
            return new BaseInputConnection(this, false) {
                @Override
                public boolean setComposingText(CharSequence text, int newCursorPosition) {
                    _isTextComposable = true; //true for Kindle
                    // Receiving the same composing text again changes nothing.
                    if (text.toString().equals(_lastComposingText)) return true;

                    _commitText = true;

                    // Shorter text counts as one deletion, and the character left of the cursor is
                    // removed. The history drops its last entry, or, when the history is empty, is
                    // seeded with the text minus its last character. For example, "cat" followed
                    // by "ca" removes one character.
                    if (text.length() < _lastComposingText.length()) {
                        //we removed last character
                        _lastComposingText = text.toString();

                        try {
                            if (text.length() > 0) {
                                if (_lastComposingTextsList.size() > 0) {
                                    _lastComposingTextsList.remove(_lastComposingTextsList.size() - 1);
                                }
                                else {
                                    _lastComposingTextsList.add(text.toString().substring(0, text.length() - 1));
                                }
                            }

                            int selStart = Math.max(getSelectionStart(), 0) - 1;
                            int selEnd = Math.max(getSelectionEnd(), 0);
                            getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), "");
                        } catch (Exception e) {
                            Log.e(LOG, "Exception in setComposingText: " + e.toString());
                        }
                        return true;
                    }

                    if (text.length() > 0) {
                        _lastComposingText = text.toString();

                        // Only the newest character is inserted, replacing any selection. For
                        // example, going from "ca" to "cat" inserts "t".
                        String newChar = Character.toString(text.charAt(text.length() - 1));
                        int selStart = Math.max(getSelectionStart(), 0);
                        int selEnd = Math.max(getSelectionEnd(), 0);
                        getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), newChar);

                        _lastComposingTextsList.add(text.toString());
                    }
                    // An empty composing string is passed on, because the composed text has
                    // already been written into the field character by character.
                    return super.setComposingText("", newCursorPosition);
                }

                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {
                    // Any commit ends the composing text of the current word.
                    _lastComposingText = "";

                    // After commitCorrection, this commit is ignored and the history is discarded.
                    if (!_commitText) {
                        _lastComposingTextsList.clear();
                        return true;
                    }

                    if (text.toString().length() > 0) {
                        try {
                            int selEnd = Math.max(getSelectionStart(), 0);

                            // With two or more entries, the replaced span is the second-to-last
                            // composing string plus the last committed character. For example,
                            // history ["c","ca","cat"] with commit "cat" gives "ca"+"t", so the 3
                            // characters before the cursor become "cat". A blank commit inserts
                            // one space instead.
                            if (_lastComposingTextsList.size() > 1) {
                                if (text.toString().trim().isEmpty()) {
                                    getText().replace(selEnd, selEnd, " ");
                                }
                                else {
                                    String lastCharStr = _lastComposingTextsList.get(
                                            _lastComposingTextsList.size() - 2)
                                            + text.charAt(text.length() - 1);
                                    getText().replace(selEnd - lastCharStr.length(), selEnd, text);
                                }
                                _lastComposingTextsList.clear();
                                return true;
                            }

                            if (_lastComposingTextsList.size() == 1) {
                                // One entry means one typed character, which is replaced by the
                                // committed text.
                                getText().replace(selEnd - 1, selEnd, text);
                                _lastComposingTextsList.clear();
                                return true;
                            }
                        } catch (Exception e) {
                            Log.e(LOG, "Exception in commitText: " + e.toString());
                        }
                    }
                    else
                    {
                        // An empty commit deletes the character before the cursor, if any, and
                        // drops the last history entry.
                        if (!getText().toString().isEmpty()) {
                            //empty commit: replace the character before the cursor with the (empty) text
                            int selEnd = Math.max(getSelectionStart(), 0);
                            getText().replace(Math.max(selEnd - 1, 0), selEnd, text);

                            if(_lastComposingTextsList.size() > 0){
                                _lastComposingTextsList.remove(_lastComposingTextsList.size() - 1);
                            }

                            return true;
                        }
                    }
                    // Reached with an empty history, after a logged exception, or for an empty
                    // commit into an empty field.
                    return super.commitText(text, newCursorPosition);
                }

                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    int keyCode = event.getKeyCode();

                    // Every key event starts a fresh history.
                    _lastComposingTextsList.clear();

                    // KEYCODE_TAB through KEYCODE_DEL (ENTER included) always get default handling,
                    // as do all keys before any text was composed.
                    if ((keyCode >= KeyEvent.KEYCODE_TAB && keyCode <= KeyEvent.KEYCODE_DEL) || !_isTextComposable)
                        return super.sendKeyEvent(event);

                    if(_lastComposingTextsList != null && _lastComposingTextsList.size() == 0)
                        return super.sendKeyEvent(event);

                    return false;
                }

                @Override
                public boolean finishComposingText() {
                    // Ending composition discards the history and turns commits back on.
                    if(_lastComposingTextsList != null && _lastComposingTextsList.size() > 0)
                        _lastComposingTextsList.clear();

                    _commitText = true;

                    return super.finishComposingText();
                }

                @Override
                public boolean commitCorrection(CorrectionInfo correctionInfo) {
                    // Marks the commit that follows this correction to be skipped.
                    _commitText = false;
                    return super.commitCorrection(correctionInfo);
                }
            };
        }
        // Devices other than Kindle use the standard connection.
        return super.onCreateInputConnection(outAttrs);
    }
}
