/*
 * Shows a popup without a title bar that displays the message extra in a font loaded from assets.
 * The close button opens NewHomeActivity when homeButton in the cluster preferences is 1, and
 * HFPHomeActivity otherwise. Either way it finishes the popup with no transition animation.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaldatix.telehealth.util.CommonUtilities;

public class ValidationPopup extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.validationpopup);

        TextView vaMsg = (TextView) findViewById(R.id.validationinfo);
        ImageButton closeButton = (ImageButton)findViewById(R.id.validationclose);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                SharedPreferences prefHome = getSharedPreferences(CommonUtilities.CLUSTER_SP, 0);
                // A missing homeButton key reads as 0, which takes the HFPHomeActivity branch.
                if (prefHome.getInt("homeButton", 0) == 1) {
                    Intent NewHome = new Intent(ValidationPopup.this,
                            NewHomeActivity.class);
                    startActivity(NewHome);
                    ValidationPopup.this.overridePendingTransition(0, 0);
                    finish();
                } else {
                    Intent NewHome = new Intent(ValidationPopup.this,
                            HFPHomeActivity.class);
                    startActivity(NewHome);
                    ValidationPopup.this.overridePendingTransition(0, 0);
                    finish();
                }
            }
        });
        Bundle b = getIntent().getExtras();
        String val=b.getString("message");
        // The typeface is rebuilt from the asset file on every creation of this popup.
        Typeface robotoRegular = Typeface.createFromAsset(getAssets(),
                "fonts/FrutigerLTStd-Roman.otf");
        vaMsg.setTypeface(robotoRegular, Typeface.NORMAL);
        vaMsg.setText(val);
    }
}
