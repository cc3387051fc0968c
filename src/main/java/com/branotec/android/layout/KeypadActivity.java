/*
 * Runs the dial pad screen. Each key press inserts a character at the cursor of a read-only number
 * field and plays a tone from a SoundPool; while a call is in progress the key is also sent as
 * DTMF through CallActivity.SendDTMF. The call, hash and add keys start or resume a call, open
 * messaging, or open a contact editor for the typed number, after checking Session state and
 * preferences. The star key changes a stored call quality level when no call is active. A static
 * Handler and static label let other code refresh the call button text, and onPause/onResume save
 * and restore the typed number through Session.
 */
package com.branotec.android.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;

public class KeypadActivity extends Activity
{

    /**
     * Upper bound for the typed number. KeypadPress only accepts text whose new length is below
     * this, so typing stops at 19 characters, and paste accepts only clipboard text of at most 19
     * characters.
     */
    private int maxDialledDigits = 20;
    /**
     * Character code of '0', used to turn the characters '0' to '9' into DTMF indices 0 to 9.
     */
    private static final int CharNumberOffset = 48;
    /**
     * When the typed number starts with this prefix, the call button reads or writes the DtxSkip
     * preference instead of dialling.
     */
    private static final String CommandDtxSuppress = "0000389";
    /**
     * When the typed number starts with this prefix, the call button shows four echo and audio
     * preferences joined by semicolons instead of dialling.
     */
    protected static final String CommandEchoSettings = "00003246";
    private TextView textViewAd;

    protected SoundPool sounds;
    protected int soundPriority = 1;
    /**
     * Sound IDs returned by SoundPool.load in onCreate and passed to PlaySound; dtmf10 is the tone
     * for '*' and dtmf11 the tone for '#'.
     */
    protected int dtmf0, dtmf1, dtmf2, dtmf3, dtmf4, dtmf5, dtmf6, dtmf7, dtmf8, dtmf9, dtmf10, dtmf11, voice_quality, toggle;
    protected int delete;
    private EditText textViewPhoneNumber;

    private LinearLayout linearLayoutKeypadScreen;
    private Button keypadCall;

    // Call quality flag
    private int callQuality;

    // Call quality image views
    private ImageView imageViewQuality2, imageViewQuality3;

    /**
     * These three are static so the static updateHandler and ChangeCallButtonText can reach them
     * without an instance; each onCreate overwrites them, so they refer to the most recently
     * created keypad.
     */
    private static String Text_Call;
    private static String Text_Back;
    private static TextView textViewKeypadCallText;

    /**
     * Plays at full volume on both channels, priority 1, no loop and normal rate; the null check
     * skips playback when no pool exists.
     */
    protected void PlaySound(int soundID)
    {
        if (sounds != null)
        {
            sounds.play(soundID, 1, 1, 1, 0, 1f);
        }
    }

    /**
     * Wires every key and the number field, loads all sounds, and must run before any listener,
     * PlaySound or ChangeCallButtonText can work.
     */
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keypad);

        // Get value for Call and Back button text
        Text_Call = getResources().getString(R.string.Text_Call);
        Text_Back = getResources().getString(R.string.Text_Back);

        // The later STREAM_MUSIC call in this method replaces this one, so the music stream is
        // what the volume keys adjust once onCreate finishes.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); // Ensure we can
                                                                // change the
                                                                // DTMF volume

        textViewPhoneNumber = (EditText) findViewById(R.id.textViewPhoneNumber);
        // TYPE_NULL keeps the soft keyboard from editing the field; on Honeycomb and later the raw
        // type and selectable text keep a cursor the user can place, which KeypadPress and
        // KeypadErase use as the edit position.
        textViewPhoneNumber.setInputType(InputType.TYPE_NULL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            textViewPhoneNumber.setRawInputType(InputType.TYPE_CLASS_TEXT);
            textViewPhoneNumber.setTextIsSelectable(true);
        }
        // Returning false lets the default touch handling go on, so the cursor still moves to the
        // touched spot.
        textViewPhoneNumber.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Make cursor visible
                textViewPhoneNumber.setCursorVisible(true);
                return false;
            }
        });

        // Long press pastes: the whole field is replaced by the clipboard text after
        // Session.ReplaceInvalidDigits. Returning true consumes the event so no other long-press
        // action runs.
        textViewPhoneNumber.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Text of 20 or more characters is ignored, matching the limit KeypadPress
                // enforces.
                if (clipboardManager.hasText() && clipboardManager.getText().length() < maxDialledDigits)
                {
                    String clipboardText = Session.ReplaceInvalidDigits(clipboardManager.getText().toString());
                    textViewPhoneNumber.setText(clipboardText);
                }

                return true;
            }
        });

        // Prevent keypad from showing
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard already attached to the field's window; onResume repeats this
        // through HideKeyboard.
        imm.hideSoftInputFromWindow(textViewPhoneNumber.getWindowToken(), 0);

        textViewPhoneNumber.clearFocus();

        // The call button label is a separate TextView; ResizeFontForScreen and
        // ChangeCallButtonText both need it set here first.
        textViewKeypadCallText = (TextView) findViewById(R.id.textViewKeypadCall);

        imageViewQuality2 = (ImageView) findViewById(R.id.imageViewQuality2);
        imageViewQuality3 = (ImageView) findViewById(R.id.imageViewQuality3);

        textViewAd = (TextView) findViewById(R.id.textViewAd);
        linearLayoutKeypadScreen = (LinearLayout) findViewById(R.id.linearLayoutKeypadScreen);

        Button keypad1 = (Button) findViewById(R.id.button1);
        Button keypad2 = (Button) findViewById(R.id.button2);
        Button keypad3 = (Button) findViewById(R.id.button3);
        Button keypad4 = (Button) findViewById(R.id.button4);
        Button keypad5 = (Button) findViewById(R.id.button5);
        Button keypad6 = (Button) findViewById(R.id.button6);
        Button keypad7 = (Button) findViewById(R.id.button7);
        Button keypad8 = (Button) findViewById(R.id.button8);
        Button keypad9 = (Button) findViewById(R.id.button9);
        Button keypadAsterisk = (Button) findViewById(R.id.buttonAsterisk);
        Button keypad0 = (Button) findViewById(R.id.button0);
        Button keypadHash = (Button) findViewById(R.id.buttonHash);
        Button keypadAdd = (Button) findViewById(R.id.buttonAddPerson);
        keypadCall = (Button) findViewById(R.id.buttonCall);
        Button keypadErase = (Button) findViewById(R.id.buttonErase);

        // Up to five sounds can play at once, all on the music stream.
        sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        // Ensure we can change the file volume at all times (even on first
        // press)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load returns an ID at once but decodes in the background, so a key tapped straight after
        // the screen opens may play nothing.
        dtmf0 = sounds.load(this, R.raw.dtmf_0, soundPriority);
        dtmf1 = sounds.load(this, R.raw.dtmf_1, soundPriority);
        dtmf2 = sounds.load(this, R.raw.dtmf_2, soundPriority);
        dtmf3 = sounds.load(this, R.raw.dtmf_3, soundPriority);
        dtmf4 = sounds.load(this, R.raw.dtmf_4, soundPriority);
        dtmf5 = sounds.load(this, R.raw.dtmf_5, soundPriority);
        dtmf6 = sounds.load(this, R.raw.dtmf_6, soundPriority);
        dtmf7 = sounds.load(this, R.raw.dtmf_7, soundPriority);
        dtmf8 = sounds.load(this, R.raw.dtmf_8, soundPriority);
        dtmf9 = sounds.load(this, R.raw.dtmf_9, soundPriority);
        dtmf10 = sounds.load(this, R.raw.dtmf_10, soundPriority);
        dtmf11 = sounds.load(this, R.raw.dtmf_11, soundPriority);
        voice_quality = sounds.load(this, R.raw.voice_quality, soundPriority);
        toggle = sounds.load(this, R.raw.toggle, soundPriority);
        delete = sounds.load(this, R.raw.number_delete, soundPriority);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Hide ad
        textViewAd.setVisibility(View.GONE);
        linearLayoutKeypadScreen.setWeightSum(7);

        // Resize font
        ResizeFontForScreen();

        // Every digit key follows the same pattern: play its tone, then insert the digit through
        // KeypadPress, which also sends DTMF during a call.
        keypad1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf1);
                KeypadPress('1');
            }
        });

        keypad2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf2);
                KeypadPress('2');
            }
        });

        keypad3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf3);
                KeypadPress('3');
            }
        });

        keypad4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf4);
                KeypadPress('4');
            }
        });

        keypad5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf5);
                KeypadPress('5');
            }
        });

        keypad6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf6);
                KeypadPress('6');
            }
        });

        keypad7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf7);
                KeypadPress('7');
            }
        });

        keypad8.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf8);
                KeypadPress('8');
            }
        });

        keypad9.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf9);
                KeypadPress('9');
            }
        });

        // The star key has two roles: during a call it is a DTMF key, otherwise it steps the call
        // quality level.
        keypadAsterisk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If we have a call in progress then this is a DTMF press
                if (Session.IsCallInProgress())
                {
                    PlaySound(dtmf10);
                    KeypadPress('*');
                }

                // Otherwise change the voice quality
                else
                {

                    PlaySound(voice_quality);
                    // Cycles 0, 1, 2, 0: for example from 2, adding 1 gives 3 and 3 % 3 gives 0,
                    // which hides both quality indicators.
                    callQuality += 1;
                    callQuality = callQuality % 3;
                    ShowCallQuality();

                    // Store value in preferences
                    Preferences.setInt(Preference.CallQuality, callQuality);
                 }
            }
        });

        keypad0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaySound(dtmf0);
                KeypadPress('0');
            }
        });

        // The hash key first requires a login, then acts as a DTMF key during a call, and
        // otherwise either types '#' or opens messaging for the typed number.
        keypadHash.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Check if we were able to log in
                if (!Session.IsLoggedIn())
                {
                    // Shows the login error and moves to tab 4 instead of typing or sending
                    // anything.
                    MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
                    MainActivity.SwitchTab(4); // Move to settings
                }

                // Else if we have a call in progress then this is a DTMF press
                else if (Session.IsCallInProgress())
                {
                    PlaySound(dtmf11);
                    KeypadPress('#');
                }

                // Else do this if we are at the home screen
                else
                {
                    //Pound key pressed at home screen
                    String numberDialled = textViewPhoneNumber.getText().toString();

                    // Typing '#' is allowed only into an empty field or one holding just "#", so
                    // "##" can be entered but never a third leading hash.
                    if (numberDialled.equalsIgnoreCase("") || numberDialled.equalsIgnoreCase("#")) // If first char
                    {
                        PlaySound(dtmf11);
                        KeypadPress('#');
                    }
                    else if (textViewPhoneNumber.length() >= 3) {
                        if (numberDialled.startsWith("##")) {
                            // Input starting with ## is ignored
                        } else if (!PromptForCountryCode(v, numberDialled, MainActivity.OperationCreateMessage)) {
                            // Show messaging screen
                            MessageContactsFragmentActivity.ShowMessagesFragment(numberDialled);
                        }
                    }
                }

            }
        });

        keypadAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current text is passed as the phone number for the new contact, which may be
                // empty.
                KeypadAddContact(textViewPhoneNumber.getText().toString(), v);
            }
        });

        keypadCall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                KeypadCall(textViewPhoneNumber.getText().toString(), v);
            }
        });

        keypadErase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                KeypadErase();
            }
        });

        // Long press on 0 inserts '+' with no tone; KeypadPress never sends '+' as DTMF. Returning
        // true stops the click from also inserting 0.
        keypad0.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                KeypadPress('+');
                return true;
            }
        });

        // Long press on erase clears the whole field without the delete sound; returning true
        // stops the click from also erasing one character.
        keypadErase.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                textViewPhoneNumber.setText(""); // Clear
                return true;
            }
        });
    }

    /**
     * Can be called from any thread: it only posts an empty message, and the label change runs on
     * updateHandler's thread. Before the first onCreate the label is null and the call does
     * nothing.
     */
    public static void UpdateCallButton()
    {
        // Ask the UI thread handler to update the call button text
        if (textViewKeypadCallText != null)
        {
            try
            {
                Message message = new Message();
                updateHandler.sendMessage(message);
            }
            catch (Exception ex)
            {
                Session.logMessage("KeypadActivity", "Exception updating screen.", ex);
            }
        }
    }
    
    /**
     * Hides any soft keyboard shown for the number field's window.
     */
    public void HideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textViewPhoneNumber.getWindowToken(), 0);
    }

    /**
     * Created during class initialisation with the no-argument constructor, so it uses the looper
     * of the thread that first loads this class. Every message, whatever its content, refreshes
     * the call button text.
     */
    protected static final Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {  
            ChangeCallButtonText();
        }
    };
    
    /**
     * Reads the call state from Session at each call, so the label is Back while a call is in
     * progress and Call otherwise. It needs onCreate to have set the label and both strings first.
     */
    protected static void ChangeCallButtonText() {
        if (Session.IsCallInProgress())
        {
            // A call is in progress, so the button returns to it
            textViewKeypadCallText.setText(Text_Back);
        } 
        else 
        {
            // No call in progress, so the button starts a call
            textViewKeypadCallText.setText(Text_Call);
        }
    }

    /**
     * Restores the screen each time it becomes visible, since the number, call state and quality
     * setting may have changed elsewhere.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Get last number dialled
        String lastNumberDialled = Session.GetLastNumberDialled();
        // A null or empty saved number leaves the field as it is rather than clearing it.
        if (lastNumberDialled != null && !lastNumberDialled.equals(""))
        {
            // The restored number goes in first, then the cursor is placed after its last
            // character so new keys append.
            textViewPhoneNumber.setText(lastNumberDialled);

            // Set the position of the cursor
            textViewPhoneNumber.setSelection(textViewPhoneNumber.length());
        }

        // Set call mode
        Session.isCallMode = true;

        // Change call button text according to if we have a call in progress or not
        ChangeCallButtonText();

        // Show correct call quality
        callQuality = Preferences.getInt(Preference.CallQuality);
        // Reloads the level from preferences first, so the indicators match a value changed while
        // the screen was away.
        ShowCallQuality();
        
        //Hide keyboard
        HideKeyboard();
    }

    /*
     * Called when an alternate activity is selected (Contacts, Messaging etc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        // Save last number dialled
        Session.SetLastNumberDialled(textViewPhoneNumber.getText().toString());

        // The number is saved before super.onPause so onResume can restore it when the screen
        // returns.
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Free up the sound pool resources
        sounds.release();

        super.onDestroy();
    }
    
    /**
     * Sets the call label size in scaled pixels for the four listed densities: low 22, medium 23,
     * high 24, extra high 28. Any other density keeps the size from the layout.
     */
    protected void ResizeFontForScreen(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //Set text size based on resolution
        switch (metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                textViewKeypadCallText.setTextSize(22);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                textViewKeypadCallText.setTextSize(23);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                textViewKeypadCallText.setTextSize(24);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                textViewKeypadCallText.setTextSize(28);
                break;
        }
    }

    /**
     * Inserts the character at the cursor, sends DTMF when a call is in progress, then writes the
     * text back only if it stays under the length limit. For example "1234" with the cursor at 2
     * and '9' gives "12934" with the cursor at 3.
     */
    private void KeypadPress(char digit)
    {
        // Insert the digit at the cursor position
        String currentPhone = textViewPhoneNumber.getText().toString();
        int startpos = textViewPhoneNumber.getSelectionStart();
        int length = currentPhone.length();
        // A cursor past the end of the text is clamped to the end so the substrings below stay in
        // range.
        startpos = (startpos > length ? length : startpos);

        String part1 = currentPhone.substring(0, startpos);
        String part2 = currentPhone.substring(startpos, length);
        
        currentPhone = part1 + digit + part2;
        int symbolvalue;
        if (digit == '*')
        {
            symbolvalue = 10;
        }
        else if (digit == '#')
        {
            symbolvalue = 11;
        }

        else
        {
            // Maps an ASCII digit to its DTMF index by subtracting the code of '0' (48). For
            // example '7' is 55, so the index is 7. The '+' entered by a long press on 0 has no
            // DTMF tone and is not sent.
            symbolvalue = digit - CharNumberOffset;
        }

        // DTMF is sent before the length check, so a key still reaches the call even when the
        // field is full and its text is not updated.
        if (Session.IsCallInProgress() && digit != '+')
        {
            CallActivity.SendDTMF(symbolvalue);
        }

        // The check is on the new text: with the limit of 20, inserting into 19 characters gives
        // 20, which is rejected, so the field keeps 19 characters.
        if (currentPhone.length() < maxDialledDigits)
        {
            textViewPhoneNumber.setText(currentPhone);

            // Set the position of the cursor
            textViewPhoneNumber.setSelection(startpos+1);
        }
    }

    /**
     * Removes the character just before the cursor and moves the cursor back one. For example
     * "12345" with the cursor at 3 gives "1245" with the cursor at 2. With the cursor at 0 nothing
     * is removed. The delete sound plays even on an empty field.
     */
    protected void KeypadErase()
    {
        PlaySound(delete);

        String currentPhone = textViewPhoneNumber.getText().toString();
        if (currentPhone.length() != 0)
        {
            // Strip the character before the cursor from the number
            int startpos = textViewPhoneNumber.getSelectionStart();
            int length = currentPhone.length();
            startpos = (startpos > length ? length : startpos);

            String part1 = currentPhone.substring(0, startpos);
            String part2 = currentPhone.substring(startpos, currentPhone.length());
            // Drops the last character of the text before the cursor, and leaves an empty part
            // empty instead of using a negative index.
            part1 = part1.substring(0, (part1.length() - 1 < 0 ? 0 : part1.length() - 1));
            currentPhone = part1 + part2;
            startpos = (startpos - 1 < 0 ? 0 : startpos - 1);
            textViewPhoneNumber.setText(currentPhone);
            textViewPhoneNumber.setSelection(startpos);
        }
    }

    /**
     * Does nothing without connectivity. During a call it reopens the call screen. Otherwise it
     * needs at least three characters, then checks in order: the two command prefixes, login, call
     * credit, and a stored country code, before starting a new call.
     */
    protected void KeypadCall(String numberDialled, View view)
    {
        if (Session.CheckConnectivity(this))
        {
            // Resume the call in progress if a call is in progress
            if (Session.IsCallInProgress())
            {
                // The ResumeCall extra returns to the running call; the typed number is not
                // passed.
                Intent i = new Intent(view.getContext(), CallActivity.class);
                i.putExtra("ResumeCall", true);
                startActivity(i);
            }
            
            // Otherwise fewer than 3 characters starts nothing.
            else if (textViewPhoneNumber.length() >= 3)
            {
                // The command prefixes are checked before login and credit, so they work while
                // logged out or out of credit.
                if (numberDialled.startsWith(CommandDtxSuppress))
                {
                    // replace removes every occurrence of the prefix, not only the leading one,
                    // and the remainder is the new value.
                    String newSkippingVal = numberDialled.replace(CommandDtxSuppress, "");

                    if (newSkippingVal == "")
                    {
                        textViewPhoneNumber.setText(Integer.toString(Preferences.getInt(Preference.DtxSkip)));
                    }
                    else
                    {
                        try
                        {
                            // For example "00003895" leaves "5", which is stored as DtxSkip and
                            // shown. A remainder that is not an integer shows the stored value
                            // instead.
                            int newIntSkippingVal = Integer.parseInt(newSkippingVal);

                            Preferences.setInt(Preference.DtxSkip, newIntSkippingVal);
                            textViewPhoneNumber.setText(newSkippingVal);
                        }
                        catch (NumberFormatException e)
                        {
                            textViewPhoneNumber.setText(Integer.toString(Preferences.getInt(Preference.DtxSkip)));
                        }
                    }
                }
                else if (numberDialled.startsWith(CommandEchoSettings))
                {
                    String sep = ";";

                    // The boolean is shown as 0 or 1, so echo cancelling on with tail 128, buffer
                    // 0 and profile 2 shows "1;128;0;2".
                    int echoCancel = !Preferences.getBoolean(Preference.EchoCancel) ? 0 : 1;
                    int echoTailLength = Preferences.getInt(Preference.EchoTailLength);
                    int echoDelayBufferSize = Preferences.getInt(Preference.EchoDelayBufferSize);
                    int audioProfile = Preferences.getInt(Preference.AudioProfile);

                    String textToDisplay = echoCancel + sep + echoTailLength + sep + echoDelayBufferSize + sep + audioProfile;

                    textViewPhoneNumber.setText(textToDisplay);
                }
                else if (!Session.IsLoggedIn())
                {
                    // Check if we were able to log in
                    MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
                    MainActivity.SwitchTab(4); // Move to settings

                }
                else if (ServerHub.userInfo.IsOutOfCallCredit())
                {
                    // Check if the user is out of credit
                    MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Out_Of_Credit);
                }
                else if (!PromptForCountryCode(view, numberDialled, MainActivity.OperationCreateCall)) // Check user's country code appropriate dialling
                {
                    // The static CallActivity.createCall flag is set before startActivity, and the
                    // number travels in the PhoneNumber extra.
                    Intent i = new Intent(view.getContext(), CallActivity.class);
                    i.putExtra("PhoneNumber", numberDialled);
                    CallActivity.createCall = true;
                    startActivity(i);
                }

            } // END IF Number of digits greater than or equal to three
        }
    }

    /**
     * Returns true only when no country code is stored (the value is 0). In that case it asks the
     * user for one, passing the operation (OperationCreateCall from the call button,
     * OperationCreateMessage from the hash key), and keeps the number in callDetails so the action
     * can continue later. A false return means the caller
     * should go ahead.
     */
    private boolean PromptForCountryCode(View view, String numberDialled, int operation) {
        boolean promptForCountryCode = false;

        // Ask for country code if necessary
        if (Preferences.getInt(Preference.CountryCode) == 0) {
            // The number is stored in ServerHub.callDetails right after the prompt is shown, so
            // the chosen operation can finish with it once a code is entered.
            MainActivity.ShowMessageAskForCountryCode(operation);
            ServerHub.callDetails.SetPhoneNumber(numberDialled);
            promptForCountryCode = true;
        }

        return promptForCountryCode;
    }

    /**
     * Opens the system contact editor prefilled with the typed number, only when no call is in
     * progress.
     */
    private void KeypadAddContact(String numberDialled, View view)
    {
        // Don't allow action if in call
        if (!Session.IsCallInProgress())
        {
            // The flag is raised before checking whether any app can handle the intent, so it is
            // set even when no editor opens.
            Session.contactsChanged = true; // Set the flag to say contacts will
            // have changed

            // Pass in the existing textview contents in case a user has keyed in
            // a value but hasn't called
            Intent insertContactIntent = new Intent(Intent.ACTION_INSERT);
            insertContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            insertContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, numberDialled);
            // The editor starts only when MainActivity.CanHandleIntent accepts the intent, and its
            // result returns under Session.PICK_CONTACT_CODE.
            if (MainActivity.CanHandleIntent(insertContactIntent))
            {
                startActivityForResult(insertContactIntent, Session.PICK_CONTACT_CODE);
            }
        }
    }

    /**
     * Opens WebViewActivity, passing the given text in the EXTRA_URL extra.
     */
    public void OpenBrowser(String ad)
    {
        Intent visitIntent = new Intent(this, WebViewActivity.class);
        visitIntent.putExtra("EXTRA_URL", ad);
        startActivity(visitIntent);
    }

    /**
     * Level 0 or any negative value hides both indicators, level 1 shows the second only, and
     * level 2 or higher shows both.
     */
    private void ShowCallQuality()
    {
        // Show correct call quality indicators
        if (callQuality >= 2)
        {
            imageViewQuality2.setVisibility(View.VISIBLE);
            imageViewQuality3.setVisibility(View.VISIBLE);
        }
        else if (callQuality >= 1)
        {
            imageViewQuality2.setVisibility(View.VISIBLE);
            imageViewQuality3.setVisibility(View.GONE);

        }
        else
        {
            imageViewQuality2.setVisibility(View.GONE);
            imageViewQuality3.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows a long toast and returns true only when MainActivity has an instance and CallManager
     * does not report the app as hidden; otherwise it shows nothing and returns false.
     */
    public boolean ShowToast(String str)
     {
         boolean succeeded = true;
         //Dont show a toast if the app has been hidden or closed.
         if(MainActivity.getInstance() != null && !CallManager.IsAppHidden()){
             Toast.makeText(this, str, Toast.LENGTH_LONG).show();
         }else{
             succeeded = false;
         }
         return succeeded;
    }
    
}
