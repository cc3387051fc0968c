/*
 * Wraps a non-cancelable AlertDialog that shows a message and one confirm button, built once in
 * the constructor from a layout that subclasses can replace. The activity is held weakly, and Show
 * and Confirm act only while it is still present and not finishing. Clicking the confirm button
 * runs Confirm, which dismisses the dialog. GetLayout is called from the constructor, so a
 * subclass override runs before that subclass's own fields are initialised.
 */
package com.branotec.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branotec.android.R;

import java.lang.ref.WeakReference;

/**
 * Each instance builds its own AlertDialog for its activity, so no dialog outlives the activity's
 * window through a shared field.
 */
public class AlertDialogOk {
	protected AlertDialog alertDialog = null;
	protected final WeakReference<Activity> weakActivity;
	protected String message = null;
	protected String title = null;
	protected Button buttonOk = null;
	protected TextView textViewMessage = null;
	protected View view = null;
	
	public AlertDialogOk(Activity activity, String title, String message) {
		weakActivity = new WeakReference<Activity>(activity);
		this.title = title;
		this.message = message;
		view = BuildDialog();
	}
	
	/**
	 * Construct the dialog
	 */
	protected View BuildDialog(){
		View view = null;
		if (weakActivity != null){
        	// The dialog is built only when none exists yet or the existing one is hidden;
        	// otherwise nothing is rebuilt and null is returned.
        	if (alertDialog == null || alertDialog.isShowing() == false){
        		LayoutInflater inflater = LayoutInflater.from(this.weakActivity.get());
        		view = inflater.inflate(GetLayout(), null);
        		
                // The layout from GetLayout must contain buttonConfirm and textViewMessage,
                // because both are used without a null check.
                buttonOk = (Button)view.findViewById(R.id.buttonConfirm);
                textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
                buttonOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Confirm();	
					}                	
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(weakActivity.get());
                if (title != null && !title.equalsIgnoreCase("")){
                	builder.setTitle(title);	
                }            
                textViewMessage.setText(message);
                builder.setView(view);
                alertDialog = builder.create();
                alertDialog.setCancelable(false);
             }
        }
		return view;
	}
	
	/**
	 * Show the dialog
	 */
	public void Show(){
		if (weakActivity != null && weakActivity.get() != null && weakActivity.get().isFinishing() == false && alertDialog != null){
			alertDialog.show();
		}
	}
	
	/**
	 * Get the layout to allow sub-classing
	 */
	protected int GetLayout(){
		return R.layout.abbey_dialog_ok;
	}
	
	public void Confirm(){
		// Dismissing is skipped when the activity is gone or finishing.
		if (weakActivity != null && weakActivity.get() != null && weakActivity.get().isFinishing() == false && alertDialog != null){
			alertDialog.dismiss();
		}
	}
	
	/**
	 * Overrides the non-cancelable default set while building.
	 */
	public void SetCanCancel(boolean value){
		alertDialog.setCancelable(value);		
	}
}
