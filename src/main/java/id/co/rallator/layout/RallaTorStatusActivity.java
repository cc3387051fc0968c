/*
 * Reuses the shared status screen and makes its user-status section visible every time the screen
 * resumes, after the base class has run its own onResume.
 */
package id.co.rallator.layout;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branotec.android.layout.StatusActivity;

public class RallaTorStatusActivity extends StatusActivity 
{
	protected static LinearLayout linearLayoutPackage;
	protected static Button buttonBuyPackage;
	protected static TextView textViewWalletCredit;
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		linearLayoutUserStatus.setVisibility(View.VISIBLE);
	}
}
