/*
 * Displays the user agreement in a WebView, loaded from a page bundled in the app's assets, under
 * a title bar with a back button.
 */
package com.norsarel.user;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;

public class UserRegAgreement extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userregagreement);
        // init looks views up in the layout, so it must run after setContentView.
        init();
        WebView regateview = (WebView) findViewById(R.id.reg_webview);
        regateview.loadUrl("file:///android_asset/agreement.htm");
    }
    void init()
    {
        //title
        ImageButton back = (ImageButton) findViewById(R.id.goback);
        back.setVisibility(ImageButton.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UserRegAgreement.this.finish();
                    // The slide-right animation on leaving pairs with the slide-left one used when
                    // the registration screen opens this page.
                    UserRegAgreement.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
                }
            });
        TextView title_name = (TextView) findViewById(R.id.title_name);
        title_name.setText("用户协议");
        
    }
}
