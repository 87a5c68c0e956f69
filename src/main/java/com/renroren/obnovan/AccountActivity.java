/*
 * Builds the account screen from its layout and wires its buttons, text links and tab strip to
 * listener objects. It shows the device serial from AppUtils in the ID text. AuthViews gets both
 * panes, the login fields, the status texts and the submit button, and it is added as the tab
 * listener, so tab changes go through it. The submit button gets its own ClickHandler, which
 * shares the same fields, status text and tabs. The activity keeps no state of its own; all
 * behaviour lives in the listeners built here.
 */
package com.renroren.obnovan;

import app.clicks.ClickRouter;
import app.rules.AppUtils;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AuthViews;
import app.ui.ClickHandler;
import app.ui.ForgotPasswordClickListener;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public final class AccountActivity extends AppCompatActivity {
    public static final int DEFAULT_POSITION = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        TabLayout tabs = (TabLayout) findViewById(R.id.accountTabs);
        LinearLayout loginPane = (LinearLayout) findViewById(R.id.loginPane);
        LinearLayout signupPane = (LinearLayout) findViewById(R.id.joinPane);
        EditText loginEmail = (EditText) findViewById(R.id.loginEmail);
        EditText loginPass = (EditText) findViewById(R.id.loginPassword);
        TextView forgotText = (TextView) findViewById(R.id.forgotLink);
        TextView message = (TextView) findViewById(R.id.accountMessage);
        TextView createResult = (TextView) findViewById(R.id.accountStatus);
        // The name does not match the id: this is the submit button, and it is handed both to
        // AuthViews and to the ClickHandler below.
        MaterialButton forgotAction = (MaterialButton) findViewById(R.id.btnAccountSubmit);
        ((TextView) findViewById(R.id.txtObnoVanId)).setText("ObnoVan ID: " + AppUtils.getDeviceSerial(this) + "\n(long-press to copy — needed on support tickets)");
        ((MaterialButton) findViewById(R.id.btnSupport)).setOnClickListener(new ClickRouter(4, this));
        ((MaterialButton) findViewById(R.id.btnShowQr)).setOnClickListener(new ForgotPasswordClickListener(createResult, this));
        // One AuthViews instance is built and registered once, so every tab selection reaches this
        // single object with the same view references.
        AuthViews authViews = new AuthViews(loginPane, signupPane, loginEmail, loginPass, forgotText, message, forgotAction, this, createResult);
        // register the tab listener only once
        tabs.addOnTabSelectedListener(authViews);
        ((TextView) findViewById(R.id.forgotLink)).setOnClickListener(new ForgotPasswordClickListener(this, createResult));
        // This is registered after AuthViews, but both objects receive the same createResult view,
        // so either one can write to the shared result text.
        forgotAction.setOnClickListener(new ClickHandler(forgotAction, createResult, tabs, loginEmail, loginPass, this, 0));
    }
}
