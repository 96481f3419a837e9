/*
 * Activity for entering a passcode split over four EditText fields. On every user interaction it
 * resets the SkyTimer singleton, ignoring any error, and then passes itself to
 * SkyPinScreenManager. Its key listener moves focus back one field when backspace is pressed in an
 * empty field. The text-watcher and menu hooks do nothing here.
 */
package com.talronix.mobileaccess;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.talronix.mobileaccess.business.SkyPinScreenManager;
import com.talronix.mobileaccess.business.SkyTimer;

public class SkyPinActivity extends AppCompatActivity implements TextWatcher, View.OnKeyListener{

    EditText passcodeText1;
    EditText passcodeText2;
    EditText passcodeText3;
    EditText passcodeText4;
    EditText nextText;

    @Override
    public void onUserInteraction(){
        try {
            SkyTimer.getInstance().resetTimer(this);
        }catch(Exception e){}
        SkyPinScreenManager.updateActivity(this);
    }

    public void onResume(){
        super.onResume();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // The target field is chosen on key down but focus moves only on key up. The first
            // field has no earlier field, so nextText stays null for it.
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                // Backspace in an empty field moves focus to the previous field
                if (((EditText) view).getText().length() == 0) {
                    if (view == passcodeText2) {
                        nextText = passcodeText1;

                    } else if (view == passcodeText3) {
                        nextText = passcodeText2;
                    } else if (view == passcodeText4) {
                        nextText = passcodeText3;
                    }
                }
            }
            else if (event.getAction() == KeyEvent.ACTION_UP) {
                // A canceled key release moves nothing, and nextText is still cleared below, so a
                // stale target never carries over to the next press.
                if (!event.isCanceled()) {
                    if (nextText != null) {
                        nextText.requestFocus();
                    }
                }
                nextText = null;
            }
        }
        // Returning false leaves the key unconsumed, so the EditText still handles the delete
        // itself.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){

    }

    @Override
    public void afterTextChanged(Editable s){

    }

}
