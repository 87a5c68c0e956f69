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
        setContentView(2131427356);
        TabLayout tabs = (TabLayout) findViewById(2131231275);
        LinearLayout loginPane = (LinearLayout) findViewById(2131230975);
        LinearLayout signupPane = (LinearLayout) findViewById(2131230974);
        EditText loginEmail = (EditText) findViewById(2131231003);
        EditText loginPass = (EditText) findViewById(2131231005);
        TextView forgotText = (TextView) findViewById(2131231351);
        TextView message = (TextView) findViewById(2131231383);
        TextView createResult = (TextView) findViewById(2131231350);
        MaterialButton forgotAction = (MaterialButton) findViewById(2131230832);
        ((TextView) findViewById(2131231376)).setText("ObnoVan ID: " + AppUtils.getDeviceSerial(this) + "\n(long-press to copy — needed on support tickets)");
        ((MaterialButton) findViewById(2131230857)).setOnClickListener(new ClickRouter(4, this));
        ((MaterialButton) findViewById(2131230850)).setOnClickListener(new ForgotPasswordClickListener(createResult, this));
        AuthViews authViews = new AuthViews(loginPane, signupPane, loginEmail, loginPass, forgotText, message, forgotAction, this, createResult);
        // register the tab listener only once
        tabs.addOnTabSelectedListener(authViews);
        ((TextView) findViewById(2131231351)).setOnClickListener(new ForgotPasswordClickListener(this, createResult));
        forgotAction.setOnClickListener(new ClickHandler(forgotAction, createResult, tabs, loginEmail, loginPass, this, 0));
    }
}
