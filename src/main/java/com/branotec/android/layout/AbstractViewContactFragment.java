/*
 * Shows one contact's name, photo and phone numbers, read from the Android contacts provider, and
 * lets the user edit the contact, open a credit transfer dialog or run a "peek" registration
 * check. GetContactsNumbers rebuilds the static contactNumbers list of "type_number" strings, and
 * UpdateList hands that list to a new ViewContactAdapter. The peek task fills the static
 * isContactOnline array, whose entries line up with the list rows. The adapter shows a status for
 * each row while that array is set, and a timer clears it three seconds later. onCreate must load
 * the status strings and colours before any row is drawn.
 */
package com.branotec.android.layout;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.CheckIfRegisteredTask;
import com.branotec.android.dialogs.AlertDialogEntryCreditTransfer;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.CallDetails;
import com.branotec.android.support.ImageHelper;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * ResetPeekButton, ShowPeekSuccess and ContactAction are empty here and act only as hooks for
 * subclasses.
 */
public class AbstractViewContactFragment extends Fragment {
    /**
     * Request code passed with the contact edit intent.
     */
    private final static int EDIT_CONTACT=1001;
	private final static String logTag = AbstractViewContactFragment.class.getName();
	protected EditText editTextDummy = null;
    protected Button buttonEdit = null;
    protected ListView listViewNumbers = null;
    protected TextView textViewName = null;
	protected ImageView imageViewContact = null;
    protected Button buttonBack = null;
    protected Button buttonPeek = null;
    protected ProgressBar progressBarWait = null;
    protected Button buttonCreditTransfer = null;
    /**
     * Static, so it is shared by every instance. Each entry is "type_number", and it is rebuilt on
     * every call to GetContactsNumbers.
     */
    protected static ArrayList<String> contactNumbers = null;
    /**
     * Parallel to contactNumbers by index. Null means there is no check result to show, and
     * GetStatus then leaves the rows without a status.
     */
    protected static boolean[] isContactOnline = null;
    protected static int ColourSuccess = 0;
    protected static int ColourFailed = 0;
    protected String Text_Success = null;
    protected String Text_Failed = null; 
    protected String Text_Invite = null;
    protected String Text_Send_Credit_To = null;
    protected String contactId = null;
    protected String contactName = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		  Bundle savedInstanceState) {
    		 
        View view = inflater.inflate(R.layout.viewcontact, container, false);
        // Consume clicks so they do not reach views underneath
        view.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
			}
        });
    	buttonBack = (Button)view.findViewById(R.id.buttonBack);
    	buttonEdit = (Button)view.findViewById(R.id.buttonEdit);
    	buttonPeek = (Button)view.findViewById(R.id.buttonPeek);
    	progressBarWait = (ProgressBar)view.findViewById(R.id.progressBarWait);
    	buttonCreditTransfer = (Button)view.findViewById(R.id.buttonCreditTransfer);
    	editTextDummy = (EditText)view.findViewById(R.id.editTextDummy);
    	textViewName = (TextView) view.findViewById(R.id.nameTextView);
    	listViewNumbers = (ListView) view.findViewById(R.id.listViewNumbers);
    	imageViewContact = (ImageView)view.findViewById(R.id.imageViewContact);

        buttonEdit.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				// A null or non-numeric contactId makes parsing throw, so the click is logged and
				// ignored.
				long id = 0;
			    try{
			    	id = Long.parseLong(contactId);
			    }catch(Exception ex){
			    	Session.logMessage(logTag, "Invalid contactId", ex);
			    	return;
			    }
				Intent editContactIntent = new Intent(Intent.ACTION_EDIT);
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
				editContactIntent.setData(contactUri);
				// The edit screen is started only if some activity can handle the intent.
				if (MainActivity.CanHandleIntent(editContactIntent)){
					startActivityForResult(editContactIntent, EDIT_CONTACT);
				}
			}
        });
        
        buttonPeek.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				// Re-queries the phones and rebuilds contactNumbers. The result is null when the
				// contact has no phone rows, and then no check runs.
				Long[] checkNumbers = GetContactsNumbers();
				if (checkNumbers != null && checkNumbers.length > 0){					
					ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
					checkIsRegistered.Execute(new Void[]{});
				}
				// Redraws at once with the fresh numbers, before the task returns any result.
				UpdateList();
			}
        });
        
        ShowPeekButton();
        
        buttonCreditTransfer.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				ShowCreditTransfer();
			}
        });
        
    	return view;
    }
    
	/**
	 * Reset the peek button to non-error state
	 */
    public void ResetPeekButton(){
    	
    }
    
    /**
     * Show peek 'success' state
     */
    public void ShowPeekSuccess(){
    	
    }
    
    /**
     * Show peek button
     */
    public void ShowPeekButton(){
    	// Exactly one of the button and the progress bar is visible at a time.
    	buttonPeek.setVisibility(View.VISIBLE);
    	progressBarWait.setVisibility(View.GONE);
    }
    
    /**
     * Show peek button progress bar
     */
    public void ShowPeekProgress(){
    	buttonPeek.setVisibility(View.GONE);
    	progressBarWait.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.Text_Success = getResources().getString(R.string.Text_Peek_Success);
        this.Text_Failed = getResources().getString(R.string.Text_Peek_Failed);
        this.Text_Invite = getResources().getString(R.string.Text_Invite);
        this.Text_Send_Credit_To = getResources().getString(R.string.Text_Send_Credit_To);
        ColourSuccess = getResources().getColor(R.color.Green);
        ColourFailed = getResources().getColor(R.color.TabMore);        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Drops any earlier check result so the rows come back with no status.
        isContactOnline = null;
        Bundle args = getArguments();
        // Without arguments, contactId and contactName keep their previous values.
        if (args != null) {
        	this.contactId = args.getString("EXTRA_CONTACT_ID");
        	this.contactName = args.getString("EXTRA_CONTACT_NAME");
        }
        this.textViewName.setText(contactName);
    	Bitmap profilePicture = LoadContactPhoto(this.contactId);
        if (profilePicture != null){
        	this.imageViewContact.setImageBitmap(profilePicture);
        }
        if (ServerHub.userInfo != null){
        	// The credit transfer button is shown only when user info is loaded and grants the
        	// credit transfer data segment permission.
        	if (ServerHub.userInfo.HasDataSegmentPermission(MessageType.CREDIT_TRANSFER)){
        		buttonCreditTransfer.setVisibility(View.VISIBLE);
        	}else{
        		buttonCreditTransfer.setVisibility(View.GONE);
        	}
        }else{
        	buttonCreditTransfer.setVisibility(View.GONE);
        }
        // Called only for its side effect of rebuilding contactNumbers; the returned array is not
        // needed here.
        GetContactsNumbers();
        UpdateList();
    }

    
    protected void ShowCreditTransfer(){
    	if (contactNumbers != null && contactNumbers.size() > 0){
        	ArrayList<String> numbers = new ArrayList<String>();
        	for (String contactNumber : contactNumbers){
        		// Index 1 is the text between the first and second underscore, which is the number
        		// stored by GetContactsNumbers.
        		String[] contactNumberArray = contactNumber.split("_");
        		String number = contactNumberArray[1];
        		numbers.add(number);
        	}
			String text = this.Text_Send_Credit_To + "\n"; 
			if (ServerHub.userInfo != null){
				// The remaining credit line is added only when user info has been loaded.
				text = text + ServerHub.userInfo.GetCreditDisplay() + " " + Session.AppStrings.Text_Units_Remaining + "\n";				
			}
			AlertDialogEntryCreditTransfer creditTransfer = new AlertDialogEntryCreditTransfer(this.getActivity(), "", text);
			creditTransfer.PopulateValues(numbers);
			creditTransfer.Show();
			// Forces the soft keyboard open through the window token of editTextDummy, so typing
			// can start in the dialog without a tap.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(editTextDummy.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    	}else{
    		// A contact with no numbers gets no dialog.
    		return;
    	}    	
    }

    
    /**
     * Get the numbers of the contact
     */
    protected Long[] GetContactsNumbers(){
        // Get All Numbers for the user        
        contactNumbers = new ArrayList<String>();
        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
		int i = 0;
		Long[] checkNumbers = null;
        if (phones != null && phones.getCount() > 0){
        	// The array is sized from the row count, and i advances once per row, so
        	// checkNumbers[i] always matches contactNumbers entry i.
        	checkNumbers = new Long[phones.getCount()];
        	while (phones != null && phones.moveToNext()) {
    			String type=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
    			String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    			contactNumbers.add(type + "_" + number);
    			try{
    				checkNumbers[i] = Long.parseLong(CallDetails.ApplyDiallingRules(number));
    			}catch(Exception ex){
    				// A number that fails the dialling rules or parsing becomes -1, which keeps
    				// later entries at their positions. For example, rows "abc" and "123" give
    				// {-1, 123}.
    				checkNumbers[i] = -1L;
    				Session.logMessage(logTag, "Number: " + number, ex);
    			}
    			i++;
    		}
    		if (phones != null && !phones.isClosed()){
    			phones.close();
    		}			
        }
        // Returns null when the query returned no cursor or no rows.
        return checkNumbers;
    }

    /**
     * Update our contacts list
     */
    protected void UpdateList(){   
    	// Skipped once the fragment is detached from its activity.
    	if (contactNumbers != null && this.getActivity() != null){
            // A new adapter is built on every call, so it recomputes isAppUser from the current
            // Session data.
            ViewContactAdapter contactsAdapter = new ViewContactAdapter(getActivity(), R.layout.viewcontact, contactNumbers);
            listViewNumbers.setAdapter(contactsAdapter);
    	}
    }
    
    /**
     * Request contact photo for the given contact
     * @param contactId Contact Id
     */
    protected Bitmap LoadContactPhoto(String contactId){
    	Bitmap image = null;
    	try{
	        if (contactId != null){
	        	// A non-numeric id throws and is logged by the catch, and ids of zero or less are
	        	// skipped; in both cases null is returned.
	        	long contactIdInt = Long.parseLong(contactId);
		        if (contactIdInt > 0 && this.getActivity() != null){
			        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdInt);
			        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri);
			        if (input != null){
			        	Bitmap photo = BitmapFactory.decodeStream(input);
			        	image = ImageHelper.GetRoundedCornerBitmap(photo);
			        }
		        }
	        }
    	}catch(Exception ex){
    		Session.logMessage(logTag, "Exception loading profile picture.", ex);
    	}
        return image;
    }
    
	/**
	 * Local CheckIfRegisteredTask we can listen to results from
	 */
	public class ViewContactCheckIfRegisteredTask extends CheckIfRegisteredTask{

		public ViewContactCheckIfRegisteredTask(Long... contactNumbers) {
			super(contactNumbers);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	    	ShowPeekProgress();
		}

		@Override
		protected void onPostExecute(long[] result) {
			super.onPostExecute(result);
			// A result that arrives after the fragment has left its activity is ignored.
			if (getActivity() == null){
				return;
			}
			
			// Starts with every entry false, so only numbers found in the result are marked
			// online.
			isContactOnline = new boolean[numbersToCheck.length];
			// The peek button comes back whatever the result, so a failed check can be retried.
			ShowPeekButton();
			// A result whose first element is -1 or less is treated as a failed check: nothing is
			// marked.
			if (result != null && result[0] > -1){
				// Every checked number is compared with every returned number. For example, a
				// check of {111, 222} that returns {222} marks only entry 1, records 222 as an app
				// user, and shows success on that row for three seconds.
				for (int i = 0; i < numbersToCheck.length; i++){
					for (long onlineNumber : result){
						if (numbersToCheck[i] == onlineNumber){
							Session.AddNumberToAppUsers(numbersToCheck[i] + ""); // Mark contact number as app user
							isContactOnline[i] = true;
						}
					}
				}
				UpdateList();
				// A 3000 ms timer with 1000 ms ticks; only onFinish does anything, clearing the
				// results so the rows lose their status.
				CountDownTimer countdownTimer = new CountDownTimer(3000,1000){
					@Override
					public void onFinish() {
						isContactOnline = null;
						UpdateList();
					}					
					@Override
					public void onTick(long millisUntilFinished) {
					}
				};
				countdownTimer.start();
			}	
		}
	}
	
	public class ViewContactAdapter extends ArrayAdapter<String>{
		protected ArrayList<String> numbers = null;
		protected TextView textViewType = null;
		protected TextView textViewNumber = null;
		protected TextView textViewAction = null;
		protected Button buttonComposeMessage = null;
		protected TextView textViewPleaseWait = null;
		protected int selectedRow = -1;
		private boolean isAppUser = false;

		public ViewContactAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			// Any change made through the adapter's own methods redraws the list at once.
			super.setNotifyOnChange(true);
			numbers = objects;
			// Computed once per adapter: true if any of this contact's numbers is already known as
			// an app user.
			isAppUser = IsContactAppUser();
		}
		
		protected boolean IsContactAppUser(){
			boolean isAppUser = false;
            for (String contactNumber : numbers){
        		String[] contactNumberArray = contactNumber.split("_");
        		String number = contactNumberArray[1];
        		if (Session.IsAppUser(number)){
        			isAppUser = true;
        			break;
        		}
            }
            return isAppUser;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every call inflates a new row, and the row view fields below always refer to the
			// most recently built row. GetStatus relies on them being set first.
			View v = vi.inflate(R.layout.viewcontact_listitem, parent, false);
	    	
			textViewType = (TextView)v.findViewById(R.id.textViewType);
			textViewNumber = (TextView)v.findViewById(R.id.textViewNumber);
			textViewAction = (TextView)v.findViewById(R.id.textViewAction);
			textViewPleaseWait = (TextView)v.findViewById(R.id.textViewPleaseWait);
			buttonComposeMessage = (Button)v.findViewById(R.id.buttonComposeMessage);
			
			// Entry format "type_number"; index 0 is the phone type code and index 1 is the
			// number.
			String[] contactNumberArray = numbers.get(position).split("_");
			String type = contactNumberArray[0];
			final String number = contactNumberArray[1];

			GetStatus(position, number);
	    	
			textViewType.setText(GetTypeName(type));
			textViewNumber.setText(number);
			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OnRowClick(v, position, number);
				}
			});
			
			buttonComposeMessage.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					MainActivity.ShowMessageScreen(number);
				}
			});
	    	
		return v;
		}
		
		protected void ContactAction(View v, int position, String number){
			
		}
		
		/**
		 * The action text starts in the failed colour and only the online case switches it to
		 * green. Nothing changes while isContactOnline is null.
		 */
		protected void GetStatus(int position, String number){
			textViewAction.setTextColor(ColourFailed);
			if (isContactOnline != null){
				textViewPleaseWait.setVisibility(View.GONE);
 				textViewAction.setVisibility(View.VISIBLE);
				// Case 1: a number known as an app user that did not answer this check shows the
				// failed text.
				if (Session.IsAppUser(number) && isContactOnline[position] == false){
					textViewAction.setText(Text_Failed);
					textViewAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ContactAction(v, position, number);
						}    				
					});
				}else if (isContactOnline[position] == true){
					textViewAction.setTextColor(ColourSuccess);
					textViewAction.setText(Text_Success);
					textViewAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ContactAction(v, position, number);
						}    				
					});
				}else{
					// Case 3: any other number shows the failed text only when none of the
					// contact's numbers are app users. Otherwise the layout's default text stays.
					if (isAppUser == false){
						textViewAction.setText(Text_Failed);
						textViewAction.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ContactAction(v, position, number);
							}    				
						});
					}
				}
			}
		}

		protected String GetTypeName(String stringType){
			String name = "";
			try{
				int type = Integer.parseInt(stringType);
				// Turns the numeric type into its localised label, using an empty custom label. A
				// type that is not a number is logged and gives "".
				return (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.getContext().getResources(), type, "");
			}catch(Exception ex){
				Session.logMessage("PhoneNumberEntry", "Exception parsing type string.", ex);
			}
			return name;
		}
		
	    protected void OnRowClick(View v, int position, String number){
			// Row clicks go through the same hook as status clicks.
			ContactAction(v, position, number);
	    }
	    
	    protected void ShowKeypad(String number){
	    	// Stores the number before switching to tab index 2, so the tab opens with it
	    	// available.
	    	Session.SetLastNumberDialled(number);
	    	MainActivity.SwitchTab(2);
	    }
	}
}
