/*
 * Shows a captcha dialog that loads a fresh image each time it opens and, on confirm, retries a
 * login. The image is fetched from the captcha endpoint under a random identifier. When the user
 * confirms or presses the keyboard action, the typed text is stored and, for the "login" action,
 * CometPassport sign-in is retried with the credentials saved in SP. The dialog, context and
 * instance are static and shared, so getInstance keeps one object per context, and show(action)
 * sets what the next submit does. The identifier travels through SP from reload_captcha to submit,
 * tying the submitted answer to the image that was fetched.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevel.passport.xdsdk.utils.SP;

public class XDCaptcha {
    static final String TAG = "XDCaptcha";
    private static XDCaptcha instance;
    private static Context context_;
    private static AlertDialog dialog;
    private String xd_action;
    private LinearLayout layout;
    private LayoutInflater inflater;
    /**
     * Building an instance replaces the static instance, context and dialog that any earlier
     * instance uses. getInstance avoids this unless the context changes.
     */
    public XDCaptcha(Context context) {
        // Defaults to "login", so submit retries sign-in until show sets another action.
        xd_action = "login";
        instance = this;
        context_ = context;
        inflater = (LayoutInflater) context_
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflater.inflate(
                getIdentifier("txwy_layout_captcha", "layout"), null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context_, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        final ImageButton button = (ImageButton) layout.findViewById(getIdentifier("captcha_image", "id"));
        final EditText text = (EditText) layout.findViewById(getIdentifier("captcha", "id"));
        text.setText(null);
        // The positive button gets a null listener here. onShow below replaces its click handler,
        // so pressing it runs submit instead of the default auto-dismiss, and submit dismisses the
        // dialog itself.
        builder.setView(layout).setTitle(context_.getString(getIdentifier("XD_SDK_MSG_INPUT_CODE", "string")))
                .setPositiveButton(context_.getString(getIdentifier("MESSAGE_UPDATE_CONFIRM", "string")),
                        null)
                .setNegativeButton(context_.getString(getIdentifier("MESSAGE_UPDATE_CANCEL", "string")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                XDCaptcha.this.reload_captcha((ImageButton) v);
            }
        });
        // The keyboard action submits and clears the field; returning false leaves the action
        // unconsumed for the system's own handling.
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                submit(text);
                text.setText(null);
                return false;
            }
        });
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                // The image is reloaded on every show, so each opening stores a new identifier
                // that replaces the previous one.
                XDCaptcha.this.reload_captcha(button);
                XDCaptcha.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        XDCaptcha.this.submit(text);
                        text.setText(null);
                    }
                });
                // Opens the soft keyboard on the code field as soon as the dialog appears.
                InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text, 0);
            }
        });
    }

    /**
     * Reuses the shared instance only while the same context is passed. A different context builds
     * a new instance, which also replaces the static dialog and context.
     */
    public static XDCaptcha getInstance(Context context) {
        if (context_ == null || !context_.equals(context)) {
            instance = new XDCaptcha(context);
        }
        return instance;
    }

    public void show(String action) {
        this.xd_action = action;
        dialog.show();
    }

    private void reload_captcha(final ImageButton btn) {
        // Random identifier from 0 to 9999; for example, Math.random() returning 0.42317 gives
        // 4231. It is saved to SP and read back to build the image path.
        int identifier = (int) (Math.random()*10000);
        SP.putInt(context_,  "captcha_identifier", identifier);
        XDHTTPService.getImage("/security/captcha/" + SP.getInt(context_, "captcha_identifier", 0), new XDHTTPService.bitmapHandler() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                btn.setImageBitmap(bitmap);
            }
        }, (Activity) context_);
    }

    /**
     * Stores the typed code under "captch" and reads back the identifier from the last reload.
     * Only for action "login" does it call signIn, with the saved temporary username and password;
     * any other action just dismisses the dialog.
     */
    private void submit(EditText text) {
        String captcha = text.getText().toString();
        SP.putString(context_, "captch", captcha);
        int identifier = SP.getInt(context_, "captcha_identifier", 0);
        if (xd_action.equals("login")) {
            CometPassport.model().signIn((Activity) context_, SP.getString(context_, "xd_temp_uname", ""), SP.getString(context_, "xd_temp_password", ""), "", captcha, identifier, "");
        }
        XDCaptcha.dialog.dismiss();
    }

    private int getIdentifier(String name, String res) {
        // Resolves resources by name in the host package, so the layout, ids and strings must
        // exist there with exactly these names; Android returns 0 for a name it cannot find.
        Context context = context_.getApplicationContext();
        return context.getResources().getIdentifier(name, res, context_.getPackageName());
    }

}
