/*
 * Asks the server to start a password reset for an email address. submitButton checks that the
 * field is non-empty and matches Patterns.EMAIL_ADDRESS. callForgotPasswordAPI then sends a GET
 * with the address while a non-cancelable progress dialog is shown, and failures go to
 * AppConstants.handleError with a retry callback. processResetPasswordResponse reads Message and
 * Ok from the XML reply. On Ok it saves the address as STR_USERNAME, shows the message in a toast
 * and closes; otherwise it shows the message in an alert.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The activity is its own click listener; onClick dispatches on the view id, and only the submit
 * button is registered.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    ProgressDialog progressDialog;
    Toolbar toolbar;
    EditText emailAddressEditText;
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        setUpViewIds();
    }

    /**
     * Runs from onCreate, before any click, because submitButton and callForgotPasswordAPI depend
     * on the field, the button and the dialog it sets up.
     */
    private void setUpViewIds() {
        toolbar = findViewById(com.renranor.datalock_resources.R.id.toolbar);
        TextView textView = toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title);
        textView.setText(getString(com.renranor.datalock_resources.R.string.Forgot_Password_title));
        emailAddressEditText = findViewById(R.id.email_address_edit_text_forgot_password_activity);
        submitButton = findViewById(R.id.submit_button_forgot_password_activity);
        submitButton.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
    }

    /**
     * Parse the values from Web Services Response
     */
    private void processResetPasswordResponse(String response) {

        AppLog.d("API Response", response);
        XMLParser parser = new XMLParser();
        // Each child of the parsed root is read as an Element. When there are several children,
        // the Message and Ok of the last one are the ones used.
        NodeList nl = parser.getDomElement(response).getChildNodes(); // getting DOM element

        String strMessage = ""; // Response [Message] tag for success and failure.
        boolean bOk = false; // Response [Ok] tag for validation.

        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);

            strMessage = parser.getValue(e, "Message");
            String bResponseOk = parser.getValue(e, "Ok");

            // Ok counts as true only when its text equals "true", ignoring case.
            bOk = Boolean.parseBoolean(bResponseOk.equalsIgnoreCase("true") ? "true" : "false");
        }

        if (bOk) {
            // The entered address is saved as STR_USERNAME, the key that
            // ChangeUserPasswordActivity reads as the login.
            Preferences.setValue(this, "STR_USERNAME", emailAddressEditText.getText().toString());
            Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
            finish();
        } else {
            AppConstants.ShowAlertWithOneButton("", strMessage,
                    getResources().getString(com.renranor.datalock_resources.R.string.Alert_Ok), false, this);
        }
    }

    /**
     * This method is used to call the web services for Reset Password Email.
     */
    private void callForgotPasswordAPI(final String username) {
        String url = WebServices.RESET_URL + "login=" + Uri.encode(username)
                + "&" + "clientAppCode=" + WebServices.CLIENTCODE_MANAGED + "&" + "security=" + WebServices.SECURITY_VERSION;

        AppLog.e("FORGOT :: ", url);

        // The null and isShowing check keeps a retry, which calls this method again, from
        // reconfiguring and re-showing a dialog that is already visible.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {

            @Override
            public void onResponse(String response) {
                processResetPasswordResponse(response);

                // errorCounter is reset for every reply that reaches this listener, whether Ok is
                // true or false.
                AppConstants.errorCounter = 0;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }


        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The retry callback resends the request for the same address, so handleError
                // alone decides whether and when that happens.
                AppConstants.handleError(ForgotPasswordActivity.this, error, new OnErrorListener() {

                    @Override
                    public void onError() {
                        callForgotPasswordAPI(username);
                    }
                });

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The bearer token is read from LoginActivity.token at the moment the headers are
                // built.
                headers.put("Authorization", "Bearer " + LoginActivity.token);
                return headers;
            }
        };

        // "Reset Password" is the tag this request carries in AppController's queue.
        AppController.getInstance().addToRequestQueue(volleyRequest, "Reset Password");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.submit_button_forgot_password_activity) {
            submitButton();
        }
    }

    private void submitButton() {

        if (emailAddressEditText.getText().toString().trim().length() > 0) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailAddressEditText.getText().toString().trim()).matches()) {
                emailAddressEditText.setError(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Valid_MailId_Message));
                return;
            } else {
                emailAddressEditText.setError(null);
            }
        } else {
            emailAddressEditText.setError(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Enter_MailId_Message));
            return;
        }

        // This line is reached only when both checks pass; each failing branch sets the field
        // error and returns early.
        callForgotPasswordAPI(emailAddressEditText.getText().toString());
    }
}
