package com.renranor.datalock_resources.webservices;

import android.content.Context;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.Preferences;

/**
 * Addresses of the web service. Every URL is built from one base and one SSO address by {@link #setUrls}; the
 * default base is the string resource BASE_URL, the default SSO page lies beside it.
 */
public class WebServices {

    public static final String CLIENTCODE_MANAGED = "DataLockPlus";
    public static final String CLIENTCODE_ADMIN = "DataLockAdmin";
    public static final String SECURITY_VERSION = "1";

    public static final String OPERATION_UNLOCK = "Unlock";
    public static final String OPERATION_ADMIN = "Admin";
    public static final String OPERATION_AUTHENTICATE = "Authenticate";
    public static final String OPERATION_RESET = "Reset";

    public static final String login_tag_req = "req_login";
    public static final String check_drive_status_tag_req = "req_check_drive_status";
    public static final String change_password_tag_req = "req_change_password";

    private static String defaultBaseUrl;

    public static String BASE_URL;
    public static String SSO_URL;
    public static String LOGIN_URL;
    public static String REFRESH_TOKEN_URL;
    public static String RESET_URL;
    public static String CHANGE_PASSWORD_URL;
    public static String CHECK_DRIVE_STATUS_URL;
    public static String REQUEST_ADMIN_UNLOCK_URL;
    public static String CREATE_DRIVE_PINS;
    public static String REQUEST_IP_URL;

    /**
     * Takes the default base from the resources and uses the server address a former CheckDomain answer saved.
     */
    public static void init(Context context) {
        defaultBaseUrl = context.getString(R.string.BASE_URL);
        setUrls(Preferences.getString(context, "BASE_DOMAIN_URL"), Preferences.getString(context, "BASE_DOMAIN_URL_SSO"));
    }

    /**
     * Rebuilds every URL. A null or empty base or SSO address gives the default one.
     */
    public static void setUrls(String baseUrl, String ssoUrl) {
        BASE_URL = (baseUrl == null || baseUrl.isEmpty()) ? defaultBaseUrl : baseUrl;
        if (ssoUrl == null || ssoUrl.isEmpty()) {
            int root = defaultBaseUrl.indexOf("UACService.svc");
            ssoUrl = (root < 0 ? defaultBaseUrl : defaultBaseUrl.substring(0, root)) + "Account/Login";
        }
        SSO_URL = ssoUrl;
        LOGIN_URL = BASE_URL + "CheckUser";
        REFRESH_TOKEN_URL = BASE_URL + "RefreshToken";
        RESET_URL = BASE_URL + "ResetPassword?";
        CHANGE_PASSWORD_URL = BASE_URL + "ChangePassword?";
        CHECK_DRIVE_STATUS_URL = BASE_URL + "CheckDriveStatus?";
        REQUEST_ADMIN_UNLOCK_URL = BASE_URL + "RequestAdminUnlock?";
        CREATE_DRIVE_PINS = BASE_URL + "CreateDrivePins?";
        REQUEST_IP_URL = BASE_URL + "RequestIP";
    }
}
