/*
 * Runs a single shared manager for moving a user's account between devices and for checking a
 * store subscription receipt against the device's user ID, using modal dialogs and one BsHttp
 * request at a time. The caller runs initialize once and then polls repeatedly: updateTakeover
 * drives the takeover dialogs and requests, and updateReceiptUser drives the receipt check. Dialog
 * button handlers only change takeoverState or checkState and reset connState to NONE; the next
 * poll sees that and starts the matching request. The fields connState and connType describe the
 * request in flight and are shared by every flow. Values such as takeOverCode, takeOverPassword,
 * nowUser and changeUser carry data from one step to the next.
 */
package com.veldevo.crossword;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.googleplay.PBLManager;
import com.veldevo.googleplay.data.PBLReceiptData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives on the one instance returned by get(), so the takeover flow, the receipt check
 * and the package and device requests share connState, connType and the single BsHttp connection.
 * Starting one flow's request while another is pending replaces the pending request, because
 * setBsHttpConnect calls cancel first.
 */
public class UserDataManager {

    /**
     * Lifecycle of the current request. NONE tells the takeover update methods to start a request,
     * setBsHttpConnect sets CONNECT, and the analyze methods or updateConnect set FINISH or ERROR
     * once BsHttp reports an outcome.
     */
    public enum ConnectState{
        NONE, INIT, CONNECT, FINISH, ERROR
    }

    /**
     * Names the request whose response is awaited. updateConnect uses it to pick the analyze
     * method for a completed response, and runnableShowDialog uses it to pick the dialog to show.
     * TAKEOVER_DEVICE is set without any request when no subscription receipt exists, and
     * CHECK_RECEIPT_WAIT is set while billing setup is still running.
     */
    public enum ConnectType{
        NONE,
        PACKAGE_LIST, TAKEOVER_DEVICE,
        CHECK_RECEIPT_WAIT, CHECK_RECEIPT_DEVICE,
        ISSUE_CODE, CHECK_TAKEOVER, USERDATA_CONVERT,
        CHECK_RECEIPT_USER,
    }

    /**
     * Step of the takeover flow, read by updateTakeover. Issuing a code goes SELECT, POLICY,
     * SET_PASSWORD, ISSUE_CONNECT, SHOW_CODE, then FINISH. Entering a code goes SELECT,
     * ENTRY_PASSWORD, CHECK_CONNECT, CHECK_USER, CONVERT_CONNECT, COMPLETE, then REAUTH. A failed
     * request in any connect step leads to ERROR, and closing the error dialog leads to FINISH.
     */
    public enum TakeoverState{
        NONE,SELECT,POLICY,SET_PASSWORD,ISSUE_CONNECT,SHOW_CODE,ENTRY_PASSWORD,CHECK_CONNECT,CHECK_USER,
        CONVERT_CONNECT, COMPLETE, ERROR, REAUTH, FINISH,
    }

    /**
     * Step of the receipt-user check. RECEIPT_CHECK lasts while the request is pending,
     * TAKEOVER_CONFIRM lasts while the confirmation dialog waits for the user, and FINISH makes
     * updateReceiptUser return true.
     */
    public enum CheckState{
        NONE,RECEIPT_CHECK,TAKEOVER_CONFIRM,FINISH,
    }

    public static final String TAG = "UserDataManager";

    /**
     * Created eagerly, but activity, handler and userData stay null until initialize runs, so
     * every dialog or request method needs initialize to have run first.
     */
    private static final UserDataManager self = new UserDataManager();

    private static final String UUID_FILE_NAME = "xU9tuStA";

    /**
     * Sent as app_id in the user data convert request; it is set only by initialize.
     */
    private int appID;
    private Activity activity = null;
    private Handler handler = null;

    /**
     * Holds the device UUID that becomes a_uid or uid in requests. It is null until initialize,
     * which is why the UUID accessors check it before use.
     */
    private UserData userData = null;

    private String url_issue_code = null;                 // キー発行URL
    private String url_check_code = null;                 // キーチェックURL
    private String url_userdata_convert = null;           // ユーザデータ変換URL
    /**
     * Unlike the other URLs, this one is not read from resources. initTakeOverDeviceConnect stores
     * its argument here so that it can retry with the same URL after billing setup finishes.
     */
    private String url_check_uuid = null;                 // UUIDチェックURL
    private String url_receipt = null;                    // レシートチェックURL

    private ConnectState connState;
    private ConnectType connType;
    private TakeoverState takeoverState;
    private CheckState checkState;

    /**
     * Server-supplied list, cleared when initPackageConnect starts and filled by
     * analyzePackageList. It is handed to UserData whenever a UUID is searched for, set or
     * created.
     */
    private List<String> packageList = new ArrayList<>();

    /**
     * Filled from a successful takeover check or receipt check response and read by the two user
     * comparison dialogs. Both stay null until such a response arrives, so those dialogs are only
     * posted after one.
     */
    private TakeoverData changeUser;
    private TakeoverData nowUser;
    /**
     * Holds either the code the server issued (issue path) or the 9-digit code the user typed
     * (entry path). It is shown in the code dialog and sent with the check and convert requests.
     */
    private String takeOverCode = null;
    /**
     * Passed through BsHttp.stringEncryption before it is sent as pass in the issue, check and
     * convert requests. In the issue path it is also shown as typed in the code dialog.
     */
    private String takeOverPassword = null;
    /**
     * setBsHttpConnect resets errorCode to 0 and errorMessage to an empty string at each new
     * request. Only recognised server error codes in the check and convert responses set a
     * specific message; otherwise the error dialog falls back to the generic network error text.
     */
    private int errorCode;
    private String errorMessage = null;

    /**
     * Each dialog field is non-null only while that dialog exists. Its show method builds a dialog
     * only when the field is null, and its close method dismisses the dialog and nulls the field,
     * so repeated show calls never stack copies.
     */
    private AlertDialog takeoverSelectDialog = null;                 // 引き継ぎ選択画面
    private AlertDialog userPolicyDialog = null;                     // 引き継ぎ規約画面
    private AlertDialog takeoverSetPasswordDialog = null;            // 引き継ぎパスワード設定画面
    private AlertDialog takeoverCodeDialog = null;                   // 引き継ぎコード表示画面
    private AlertDialog enterTakeoverCodeDialog = null;              // 引き継ぎコード・引き継ぎパスワード入力画面
    private AlertDialog checkUserDialog = null;                      // 引き継ぎユーザチェック画面
    private AlertDialog takeoverCompleteDialog = null;               // 引き継ぎ完了画面
    private AlertDialog errorDialog = null;                          // エラー画面
    private AlertDialog takeoverConfirmDialog = null;                // 引き継ぎ確認

    /**
     * Shared by the set-password dialog and the enter-code dialog and pointing at whichever was
     * built last. checkPassword reads it, so it returns false once the owning dialog has been
     * closed.
     */
    private EditText passwordEditText = null;
    private EditText codeEditText = null;
    /**
     * Warning label of the open password dialog. The set-password dialog writes red text into it,
     * and the enter-code dialog makes it visible.
     */
    private TextView passwordWarningText = null;

    /**
     * Set to true when updateTakeover queues the error dialog and reset to false by
     * closeErrorDialog.
     */
    private boolean isCreateErrorDialog = false;

    public static UserDataManager get(){
        return self;
    }

    /**
     * Resets all four state machines and forgets every dialog and input reference, then builds a
     * new UserData and loads four of the request URLs from string resources. Dialogs still on
     * screen are not dismissed here; only the references are dropped.
     */
    public void initialize(Activity act, Handler hand, int id){
        activity = act;
        handler = hand;
        appID = id;

        connState = ConnectState.NONE;
        connType = ConnectType.NONE;
        takeoverState = TakeoverState.NONE;
        checkState = CheckState.NONE;

        takeoverSelectDialog = null;
        userPolicyDialog = null;
        takeoverSetPasswordDialog = null;
        takeoverCodeDialog = null;
        enterTakeoverCodeDialog = null;
        checkUserDialog = null;
        takeoverCompleteDialog = null;
        errorDialog = null;
        takeoverConfirmDialog = null;

        passwordEditText = null;
        codeEditText = null;
        passwordWarningText = null;

        isCreateErrorDialog = false;

        userData = new UserData();
        userData.initialize(activity);

        url_issue_code = activity.getString(R.string.url_issue_code);
        url_check_code = activity.getString(R.string.url_check_code);
        url_userdata_convert = activity.getString(R.string.url_userdata_convert);
        url_receipt = activity.getString(R.string.url_check_receipt);
    }

    /**
     * Stores the UUID through UserData together with packageList. Nothing happens if initialize
     * has not run yet.
     */
    public void setAndroidUUID(String uuid){
        if(userData != null){
            userData.setUUID(activity, uuid, packageList);
        }
    }
    /**
     * Returns null before initialize. Each request body reads the device identifier through this
     * method.
     */
    public String getAndroidUUID(){
        if(userData != null){
            return userData.getUUID();
        }
        return null;
    }

    public ConnectState getConnState(){
        return connState;
    }
    public ConnectType getConnType(){
        return connType;
    }
    public TakeoverState getTakeoverState(){
        return takeoverState;
    }

    /**
     * Setting NONE makes updateTakeover do nothing on later polls. Any open dialogs are left as
     * they are.
     */
    public void clearTakeover(){
        takeoverState = TakeoverState.NONE;
    }
    /**
     * Closes every takeover dialog, including the error dialog, before marking the flow finished.
     */
    public void finishTakeover(){
        closeAllDialog();
        takeoverState = TakeoverState.FINISH;
    }

    /**
     * Used for every way the receipt check can end, whether by button, cancel, error reply or
     * failed request. Setting FINISH is what makes updateReceiptUser return true on its next call.
     */
    public void finishReceiptUser(){
        closeConfirmTakeoverDialog();
        checkState = CheckState.FINISH;
    }

    /**
     * Covers the takeover flow's dialogs only. The receipt confirmation dialog is closed by
     * finishReceiptUser instead.
     */
    public void closeAllDialog(){
        closeTakeoverSelectDialog();
        closeUserPolicyDialog();
        closeSettingPasswordDialog();
        closeTakeoverCodeDialog();
        closeEnterTakeoverCodeDialog();
        closeTakeoverUserDialog();
        closeTakeoverCompleteDialog();

        closeErrorDialog();
    }

    public void checkSearchUUID(){
        if(userData != null){
            userData.searchUUIDFile(activity, packageList);
        }
    }

    /**
     * Polling entry point for the takeover flow. Only the three connect states and ERROR do any
     * work; the others wait for a dialog button to change takeoverState.
     */
    public void updateTakeover(){
        switch(takeoverState){
            case NONE:
                break;
            case SELECT:
                break;
            case POLICY:
                break;
            case SET_PASSWORD:
                break;
            case ISSUE_CONNECT:
                // connState is NONE only right after a button handler has reset it, so the first
                // poll in this state starts the request and later polls advance it until it
                // reaches FINISH or ERROR.
                if(connState == ConnectState.NONE){
                    initIssueCodeConnect(url_issue_code);
                }else{
                    updateIssueConnect();
                }
                break;
            case SHOW_CODE:
                break;
            case CHECK_USER:
                break;
            case CHECK_CONNECT:
                if(connState == ConnectState.NONE){
                    initCheckTakeoverConnect(url_check_code);
                }else{
                    updateCheckCode();
                }
                break;
            case CONVERT_CONNECT:
                if(connState == ConnectState.NONE){
                    initUserDataConvertConnect(url_userdata_convert);
                }else{
                    updateUserDataConvert();
                }
                break;
            case COMPLETE:
                break;

            case ERROR:
                if(errorDialog == null){
                    // The dialog is built on the handler given to initialize and not inside this
                    // poll. errorDialog is assigned only when the posted runnable runs, so polls
                    // before then may post again; showErrorDialog checks errorDialog itself, so
                    // those extra posts build no second dialog.
                    handler.post(runnableErrorDialog);
                    isCreateErrorDialog = true;
                }
                break;

            case REAUTH:
                break;

            case FINISH:
                break;
        }
    }

    /**
     * Posted by updateTakeover so that the error dialog is created on the handler's thread.
     */
    private Runnable runnableErrorDialog = new Runnable() {
        @Override
        public void run() {
            showErrorDialog();
        }
    };

    /**
     * Shows the last error message, or a generic network error text when none was set. Both
     * closing paths end the takeover with FINISH.
     */
    private void showErrorDialog(){
        if(errorDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_error,
                    null, false);

            errorDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            // Touching outside does not close the dialog, but the back key can still cancel it;
            // this listener gives cancelling the same outcome as the close button.
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeErrorDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            TextView textView = layout.findViewById(R.id.messageText);
            if(textView != null){
                // errorMessage is an empty string after setBsHttpConnect unless a response set it.
                // For example, check error 5 shows its own text, while an unmapped code such as 7
                // leaves it empty and shows the generic text.
                if(errorMessage != null && errorMessage.length() > 0){
                    textView.setText(errorMessage);
                }else{
                    textView.setText(activity.getText(R.string.net_common_error));
                }
            }

            Button fin_button = layout.findViewById(R.id.close_button);
            if(fin_button != null){
                fin_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeErrorDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            // AlertDialog以外の部分を押してもダイアログが閉じない設定
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        }
    }
    private void closeErrorDialog(){
        if(errorDialog != null){
            errorDialog.dismiss();
            errorDialog = null;
        }
        isCreateErrorDialog = false;
    }

    /**
     * First screen of the takeover flow. takeoverState becomes SELECT only when a new dialog is
     * actually built; if one is already open, this call changes nothing.
     */
    public void showTakeoverSelectDialotg(){
        if(takeoverSelectDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_select,
                    null, false);

            takeoverSelectDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            takeoverSelectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeTakeoverSelectDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            ImageButton fin_button = layout.findViewById(R.id.closeButton);
            if(fin_button != null){
                fin_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeTakeoverSelectDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            // Issuing a code starts with the terms screen, followed by setting a password.
            Button button = layout.findViewById(R.id.issue_code_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes this dialog, shows the next one and then records the step, so
                        // takeoverState always names the dialog now on screen.
                        closeTakeoverSelectDialog();
                        showUserPolicyDialog();
                        takeoverState = TakeoverState.POLICY;
                    }
                });
            }

            // Entering a code skips the terms and password-setting screens and goes straight to
            // the code and password entry dialog.
            button = layout.findViewById(R.id.enter_code_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeTakeoverSelectDialog();
                        showEnterTakeoverCodeDialog();
                        takeoverState = TakeoverState.ENTRY_PASSWORD;
                    }
                });
            }

            // AlertDialog以外の部分を押してもダイアログが閉じない設定
            takeoverSelectDialog.setCanceledOnTouchOutside(false);
            takeoverSelectDialog.show();

            takeoverState = TakeoverState.SELECT;
        }
    }
    public void closeTakeoverSelectDialog(){
        if(takeoverSelectDialog != null){
            takeoverSelectDialog.dismiss();
            takeoverSelectDialog = null;
        }
    }



    /**
     * Terms screen. Agreeing moves on to password setting; closing or cancelling ends the flow
     * with FINISH.
     */
    public void showUserPolicyDialog(){
        if(userPolicyDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_policy,
                    null, false);

            userPolicyDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            userPolicyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeUserPolicyDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            ImageButton fin_button = layout.findViewById(R.id.closeButton);
            if(fin_button != null){
                fin_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeUserPolicyDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }
            Button button = layout.findViewById(R.id.policy_agreement_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeUserPolicyDialog();
                        showSettingPasswordDialog();
                        takeoverState = TakeoverState.SET_PASSWORD;
                    }
                });
            }

            // AlertDialog以外の部分を押してもダイアログが閉じない設定
            userPolicyDialog.setCanceledOnTouchOutside(false);
            userPolicyDialog.show();
        }
    }
    public void closeUserPolicyDialog(){
        if(userPolicyDialog != null){
            userPolicyDialog.dismiss();
            userPolicyDialog = null;
        }
    }

    /**
     * Password-setting screen for the issue path. It stores the input and warning views in shared
     * fields that checkPassword and the submit handler read.
     */
    public void showSettingPasswordDialog(){
        if(takeoverSetPasswordDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_set_password,
                    null, false);

            takeoverSetPasswordDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            passwordEditText = layout.findViewById(R.id.passwordEdit);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // When the field gains focus, the soft keyboard is forced to show on this dialog's
            // window.
            passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus == true){
                        takeoverSetPasswordDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            passwordWarningText = layout.findViewById(R.id.passwordWarning);

            takeoverSetPasswordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeSettingPasswordDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            ImageButton fin_button = layout.findViewById(R.id.closeButton);
            if(fin_button != null){
                fin_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeSettingPasswordDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }
            Button button = layout.findViewById(R.id.set_password_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a password that passes checkPassword is kept. connState is reset to
                        // NONE so that the next updateTakeover poll in ISSUE_CONNECT starts the
                        // issue request rather than polling an old one.
                        if(checkPassword()){
                            takeOverPassword = passwordEditText.getText().toString();
                            closeSettingPasswordDialog();
                            connState = ConnectState.NONE;
                            takeoverState = TakeoverState.ISSUE_CONNECT;
                        }else{
                            // On invalid input the dialog stays open and the warning turns red, so
                            // the user can edit and submit again.
                            passwordWarningText.setText(R.string.text_password_warning);
                            passwordWarningText.setTextColor(Color.RED);
                        }
                    }
                });
            }

            // AlertDialog以外の部分を押してもダイアログが閉じない設定
            takeoverSetPasswordDialog.setCanceledOnTouchOutside(false);
            takeoverSetPasswordDialog.show();
        }
    }
    /**
     * Nulling passwordEditText makes checkPassword fail until a password dialog is built again.
     */
    public void closeSettingPasswordDialog(){
        if(takeoverSetPasswordDialog != null){
            takeoverSetPasswordDialog.dismiss();
            takeoverSetPasswordDialog = null;
            passwordEditText = null;
        }
    }

    /**
     * Accepts exactly nine characters, all decimal digits, matched over the whole string. For
     * example, 123456789 passes, 12345678 fails on length and 12345678a fails the pattern. It
     * returns false when no entry dialog is open.
     */
    private boolean checkTakeoverCode(){
        if(codeEditText == null){
            return false;
        }else{
            String str = codeEditText.getText().toString();
            if(str.length() != 9){
                return false;
            }else{
                if(str.matches("[0-9]+") == false){
                    return false;
                }else{
                    return true;
                }
            }
        }
    }
    /**
     * Accepts 6 to 15 ASCII letters or digits. For example, abc123 passes at length 6, abc12 fails
     * at length 5 and abc_123 fails because of the underscore. It returns false when neither
     * password dialog is open.
     */
    private boolean checkPassword(){
        if(passwordEditText == null){
            return false;
        }else{
            String str = passwordEditText.getText().toString();
            if(str.length() < 6 || str.length() > 15){
                return false;
            }else{
                if(str.matches("[0-9a-zA-Z]+") == false){
                    return false;
                }else{
                    return true;
                }
            }
        }
    }

    /**
     * Shows the newly issued code and the password the user chose, with the local date of issue.
     * Closing or cancelling ends the flow with FINISH.
     */
    private void showTakeoverCodeDialog(){
        if(takeoverCodeDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_show_code,
                    null, false);

            takeoverCodeDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            takeoverCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeTakeoverCodeDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            Button button = layout.findViewById(R.id.close_takeover_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeTakeoverCodeDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            EditText editText = layout.findViewById(R.id.takeoverCodeText);
            if(editText != null){
                editText.setText(takeOverCode);
            }
            editText = layout.findViewById(R.id.takeoverPasswordText);
            if(editText != null){
                editText.setText(takeOverPassword);
            }
            TextView textView = layout.findViewById(R.id.issueDate);
            if(textView != null){
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH counts from 0, hence the +1; a calendar reporting month 0 prints
                // 1 before the month marker.
                textView.setText(calendar.get(Calendar.YEAR) + "年" +
                                (calendar.get(Calendar.MONTH) + 1) + "月" +
                                 calendar.get(Calendar.DAY_OF_MONTH) + "日");
            }

            // AlertDialog以外の部分を押してもダイアログが閉じない設定
            takeoverCodeDialog.setCanceledOnTouchOutside(false);
            takeoverCodeDialog.show();
        }
    }
    private void closeTakeoverCodeDialog(){
        if(takeoverCodeDialog != null){
            takeoverCodeDialog.dismiss();
            takeoverCodeDialog = null;
        }
    }

    /**
     * Entry screen for the receiving device. It reuses the shared passwordEditText and
     * passwordWarningText fields and also sets codeEditText, which checkTakeoverCode reads.
     */
    private void showEnterTakeoverCodeDialog(){
        if(enterTakeoverCodeDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_enter_password,
                    null, false);

            enterTakeoverCodeDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            enterTakeoverCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeEnterTakeoverCodeDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            ImageButton fin_button = layout.findViewById(R.id.closeButton);
            if(fin_button != null){
                fin_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeEnterTakeoverCodeDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            // Reassigning the shared field here makes checkPassword validate this dialog's
            // password box rather than the set-password one.
            passwordEditText = layout.findViewById(R.id.takeoverPasswordEdit);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            codeEditText = layout.findViewById(R.id.takeoverCodeEdit);
            codeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus == true){
                        enterTakeoverCodeDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            passwordWarningText = layout.findViewById(R.id.passwordWarning);
            Button button = layout.findViewById(R.id.enter_end_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both checks must pass before anything is stored. A failure only reveals
                        // the warning, without saying whether the code or the password was
                        // rejected. On success connState is reset to NONE so that the next poll
                        // starts the check request.
                        if(checkTakeoverCode() == true && checkPassword() == true){
                            takeOverPassword = passwordEditText.getText().toString();
                            takeOverCode = codeEditText.getText().toString();
                            closeEnterTakeoverCodeDialog();
                            connState = ConnectState.NONE;
                            takeoverState = TakeoverState.CHECK_CONNECT;
                        }else if(passwordWarningText != null){
                            passwordWarningText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            // AlertDialog以外の部分を押してもダイアログが閉じない設定
            enterTakeoverCodeDialog.setCanceledOnTouchOutside(false);
            enterTakeoverCodeDialog.show();
        }
    }
    /**
     * Clears all three input references, so the validators return false after this dialog is gone.
     */
    private void closeEnterTakeoverCodeDialog(){
        if(enterTakeoverCodeDialog != null){
            enterTakeoverCodeDialog.dismiss();
            enterTakeoverCodeDialog = null;
            passwordEditText = null;
            codeEditText = null;
            passwordWarningText = null;
        }
    }

    /**
     * Compares the current account (nowUser, before) with the account the code points to
     * (changeUser, after). It is posted only after a successful check response, which is what
     * fills both objects.
     */
    private void showTakeoverUserDialog(){
        if(checkUserDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_check_user,
                    null, false);

            checkUserDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            checkUserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeTakeoverUserDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            TextView textView = layout.findViewById(R.id.beforeUserNameText);
            if(textView != null){
                textView.setText(nowUser.name);
            }
            textView = layout.findViewById(R.id.beforeUserIdText);
            if(textView != null){
                textView.setText(nowUser.userID + "");
            }
            textView = layout.findViewById(R.id.beforeUserGPText);
            if(textView != null){
                textView.setText(nowUser.gp + "");
            }
            textView = layout.findViewById(R.id.afterUserNameText);
            if(textView != null){
                textView.setText(changeUser.name);
            }
            textView = layout.findViewById(R.id.afterUserIdText);
            if(textView != null){
                textView.setText(changeUser.userID + "");
            }
            textView = layout.findViewById(R.id.afterUserGPText);
            if(textView != null){
                textView.setText(changeUser.gp + "");
            }

            Button button = layout.findViewById(R.id.yes_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming resets connState so that the next poll in CONVERT_CONNECT
                        // sends the convert request.
                        closeTakeoverUserDialog();
                        connState = ConnectState.NONE;
                        takeoverState = TakeoverState.CONVERT_CONNECT;
                    }
                });
            }
            button = layout.findViewById(R.id.no_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining returns to code entry with empty fields, because the entry
                        // dialog is built anew.
                        closeTakeoverUserDialog();
                        showEnterTakeoverCodeDialog();
                        takeoverState = TakeoverState.ENTRY_PASSWORD;
                    }
                });
            }

            // AlertDialog以外の部分を押してもダイアログが閉じない設定
            checkUserDialog.setCanceledOnTouchOutside(false);
            checkUserDialog.show();
        }
    }
    private void closeTakeoverUserDialog(){
        if(checkUserDialog != null){
            checkUserDialog.dismiss();
            checkUserDialog = null;
        }
    }

    /**
     * Both closing paths set REAUTH rather than FINISH. updateTakeover takes no action in REAUTH,
     * so whatever reads getTakeoverState must act on it.
     */
    private void showTakeoverCompleteDialog(){
        if(takeoverCompleteDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_complete,
                    null, false);

            takeoverCompleteDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            takeoverCompleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeTakeoverCompleteDialog();
                    takeoverState = TakeoverState.REAUTH;
                }
            });

            Button button = layout.findViewById(R.id.close_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeTakeoverCompleteDialog();
                        takeoverState = TakeoverState.REAUTH;
                    }
                });
            }

            // AlertDialog以外の部分を押しても閉じない設定
            takeoverCompleteDialog.setCanceledOnTouchOutside(false);
            takeoverCompleteDialog.show();
        }
    }
    private void closeTakeoverCompleteDialog(){
        if(takeoverCompleteDialog != null){
            takeoverCompleteDialog.dismiss();
            takeoverCompleteDialog = null;
        }
    }

    /**
     * Sends the request with no parameter string.
     */
    private void setBsHttpConnect(String url){
        setBsHttpConnect(url, null);
    }
    /**
     * Calls cancel on any pending request, sets a timeout of 60 and sends with the parameter only
     * when it is non-empty. An init method whose JSON building threw leaves param as an empty
     * string, so the request goes out without a body. Afterwards connState is CONNECT and the
     * error fields are cleared for this request.
     */
    private void setBsHttpConnect(String url, String param){
        BsHttp.get().cancel();
        BsHttp.get().setTimeOut(60);
        if(param != null && param.length() > 0){
            BsHttp.get().connect(url, param);
        }else{
            BsHttp.get().connect(url);
        }

        connState = ConnectState.CONNECT;
        errorCode = 0;
        errorMessage = "";
    }
    /**
     * Polls BsHttp once. State 1 hands the response to the analyze method for connType, and states
     * 2 and 4 mark the request as failed. Any other state leaves connState unchanged, so callers
     * keep polling until FINISH or ERROR.
     */
    public void updateConnect(){
        switch(BsHttp.get().getState()){
            case 1:		// 完了
                switch(connType){
                    case ISSUE_CODE:
                        analyzeIssueCode();
                        break;
                    case CHECK_TAKEOVER:
                        analyzeCheckTaskover();
                        break;
                    case USERDATA_CONVERT:
                        analyzeUserDataConvert();
                        break;
                    case PACKAGE_LIST:
                        analyzePackageList();
                        break;
                    case CHECK_RECEIPT_WAIT:
                        // While waiting for billing setup, a completed state retries the device
                        // check with the URL saved earlier; the retry either waits again or sends
                        // the receipt request.
                        initTakeOverDeviceConnect(url_check_uuid);
                        break;
                    case CHECK_RECEIPT_DEVICE:
                        analyzeCheckReceiptDevice();
                        break;
                    case CHECK_RECEIPT_USER:
                        analyzeCheckReceiptUser();
                        break;
                }
                break;
            case 2:		// エラー
                connState = ConnectState.ERROR;
                break;
            case 4:
                connState = ConnectState.ERROR;
                break;
        }
    }

    /**
     * Clears the old list when the request starts, so a failed request leaves packageList empty or
     * partly filled.
     */
    public void initPackageConnect(String url){
        setBsHttpConnect(url);

        connType = ConnectType.PACKAGE_LIST;
        packageList.clear();
    }
    /**
     * Expects a JSON object with a packageList array of strings and appends each one in order. Any
     * parse or type error sets ERROR, and strings added before the failure remain in the list.
     */
    private void analyzePackageList(){
        String str = BsHttp.get().getString();
        try {
            JSONObject jsonobj = new JSONObject(str);
            JSONArray jsonArray = jsonobj.getJSONArray("packageList");

            for(int i = 0; i < jsonArray.length(); i++){
                String check = jsonArray.getString(i);
                packageList.add(check);
            }

            connState = ConnectState.FINISH;
        }catch (Exception e) {
            BsLog.error(TAG, "PackConnect:Exception = "+ e );
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Settles this device's UUID. If the receipt check is not finished, it only sets
     * CHECK_RECEIPT_WAIT and leaves connState as it was. With a subscription receipt, it asks the
     * server which UUID belongs to that receipt. Without one, it creates a new UUID locally and
     * finishes at once with no request sent.
     */
    public void initTakeOverDeviceConnect(String url){
        url_check_uuid = url;

        if(NewUserAuthManager.get().isStartReceiptCheckFinished() == false){
            BsLog.debug(TAG, "initTakeOverDeviceConnect:BillingSetup NOT FINISH");
            connType = ConnectType.CHECK_RECEIPT_WAIT;
        }else{

            PBLManager pblManager = PBLManager.Companion.getInstance();
            PBLReceiptData receipt = pblManager.getSubscriptionItem();
            if (receipt != null) {
                //receiptの有効チェックをサーバーで行う
                String str = receipt.toJsonString();
                BsLog.debug(TAG, "checkReceiptUuid receipt = "+ str );

                String param = "";
                try {
                    JSONObject jsonobj = new JSONObject();
                    jsonobj.put("carrier", 23);
                    // A fresh random UUID is sent as uid alongside the receipt JSON; it is built
                    // by UserData and is not the stored device UUID.
                    String uid = userData.createRandomUUID();
                    BsLog.debug(TAG, "createRandomUUID = "+ uid );
                    jsonobj.put("uid", uid);
                    jsonobj.put("receipt", str);
                    String encode = "";
                    encode = URLEncoder.encode(jsonobj.toString(),"UTF-8");
                    param = "json="+encode;
                }catch (Exception e) {
                    BsLog.error(TAG, "initTakeOverDeviceConnect:SendDataError = "+ e );
                }
                setBsHttpConnect(url, param);

                connType = ConnectType.CHECK_RECEIPT_DEVICE;
            }else {
                BsLog.debug(TAG, "checkReceiptUuid receipt none createNewUUID");
                userData.createNewUUID(activity, packageList);
                connType = ConnectType.TAKEOVER_DEVICE;
                connState = ConnectState.FINISH;
            }
        }
    }
    /**
     * Status 0 marks the request as failed. Status 1 with a non-empty uuid makes that the device
     * UUID and switches authentication to carrier 23 with the subscription receipt. Status 1 with
     * an empty uuid, or any other non-zero status, creates a new UUID locally. Every non-zero
     * status ends with FINISH.
     */
    private void analyzeCheckReceiptDevice(){
        String str = BsHttp.get().getString();
        try {
            JSONObject jsonobj = new JSONObject(str);
            int status = jsonobj.getInt("status");
            if (status == 0) {
                // receipt解析結果エラー
                connState = ConnectState.ERROR;
            } else {
                // Read before the status is checked, so a non-zero response without a uuid key
                // throws and ends in ERROR even when its status is not 1.
                String uid = jsonobj.getString("uuid");
                if (status == 1) {
                    // uuid取得成功

                    // デバイスにuuidを設定
                    if (uid.length() > 0) {
                        setAndroidUUID(uid);

                        // 認証に使用するキャリア変更
                        BsHttp.get().setCarrierId(23);
                        BsTableGamesAuth3.get().setUseCarrier(23, PBLManager.Companion.getInstance().getSubscriptionReceiptToString(), true);

                        // 認証に使用するuidを設定
                        BsTableGamesAuth3.get().setUID(getAndroidUUID());
                    }
                } else {
                    // uuid取得失敗
                    uid = "";
                }


                // 取得できなかった場合UUID作成
                if(uid.length() <= 0){
                    // Clearing uid for statuses other than 1 sends those responses to this local
                    // fallback as well.
                    userData.createNewUUID(activity, packageList);
                }

                connState = ConnectState.FINISH;
            }
        }catch (Exception e) {
            BsLog.error(TAG, "TakeOverDeviceConnect:Exception = "+ e );
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Builds the issue request from the device UUID, carrier 23 and the encrypted password.
     * updateTakeover calls it once connState is NONE in ISSUE_CONNECT.
     */
    public void initIssueCodeConnect(String url) {
        String param = "";
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("a_uid", getAndroidUUID());
            jsonobj.put("carrier", 23);
            jsonobj.put("pass", new String(BsHttp.get().stringEncryption(takeOverPassword))) ;
            String encode = "";
            encode = URLEncoder.encode(jsonobj.toString(),"UTF-8");
            param = "json="+encode;
        }catch (Exception e) {
            BsLog.error(TAG, "initIssueCodeConnect:SendDataError = "+ e );
        }
        setBsHttpConnect(url, param);

        connType = ConnectType.ISSUE_CODE;
    }
    /**
     * Keeps takeoverState in ISSUE_CONNECT while the request is still running, so updateTakeover
     * calls this method again on the next poll.
     */
    private void updateIssueConnect(){
        updateConnect();
        if(connState == ConnectState.FINISH){
            // runnableShowDialog reads connType when it runs, and ISSUE_CODE selects the code
            // display dialog.
            handler.post(runnableShowDialog);
            takeoverState = TakeoverState.SHOW_CODE;
        }else if(connState == ConnectState.ERROR){
            takeoverState = TakeoverState.ERROR;
        }
    }
    /**
     * Success needs ret equal to 1 and a non-empty code. Any other ret, an empty code or a missing
     * key leads to ERROR with no message, so the error dialog shows the generic text.
     */
    private void analyzeIssueCode(){
        String str = BsHttp.get().getString();
        try {
            JSONObject jsonobj = new JSONObject(str);
            if(jsonobj.getInt("ret") == 1){
                String code = jsonobj.getString("code");
                if(code.length() > 0){
                    takeOverCode = code;
                    connState = ConnectState.FINISH;
                }else{
                    connState = ConnectState.ERROR;
                }
            }else{
                connState = ConnectState.ERROR;
            }
        }catch (Exception e) {
            BsLog.error(TAG, "IssueCodeConnect:Exception = "+ e );
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Sends the entered code with the encrypted password so the server can identify the source
     * account before anything is changed.
     */
    public void initCheckTakeoverConnect(String url){
        String param = "";
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("a_uid", getAndroidUUID());
            jsonobj.put("carrier", 23);
            jsonobj.put("pass",new String(BsHttp.get().stringEncryption(takeOverPassword))) ;
            jsonobj.put("code", takeOverCode);
            String encode = "";
            encode = URLEncoder.encode(jsonobj.toString(),"UTF-8");
            param = "json="+encode;
        }catch (Exception e) {
            BsLog.error(TAG, "initCheckTakeOverConnect:SendDataError = "+ e );
        }
        setBsHttpConnect(url, param);

        connType = ConnectType.CHECK_TAKEOVER;
    }
    /**
     * On success the user comparison dialog is posted and the flow waits in CHECK_USER for the
     * user to answer.
     */
    private void updateCheckCode(){
        updateConnect();
        if(connState == ConnectState.FINISH){
            handler.post(runnableShowDialog);
            takeoverState = TakeoverState.CHECK_USER;
        }else if(connState == ConnectState.ERROR){
            takeoverState = TakeoverState.ERROR;
        }
    }
    /**
     * With ret equal to 1, the before_ and after_ fields fill nowUser and changeUser. Otherwise
     * the error code picks a message: 1 and 2 share one, and 3, 4, 5 and 10 each have their own.
     * Any other code leaves the generic text, and a missing error key throws and ends in ERROR
     * with no message.
     */
    private void analyzeCheckTaskover(){
        String str = BsHttp.get().getString();
        try {
            JSONObject jsonobj = new JSONObject(str);
            if(jsonobj.getInt("ret") == 1){
                changeUser = new TakeoverData();
                nowUser = new TakeoverData();
                changeUser.userID = jsonobj.getLong("after_user_id");
                changeUser.gp = jsonobj.getInt("after_gp");
                changeUser.name = jsonobj.getString("after_name");
                nowUser.userID = jsonobj.getLong("before_user_id");
                nowUser.gp = jsonobj.getInt("before_gp");
                nowUser.name = jsonobj.getString("before_name");
                connState = ConnectState.FINISH;
            }else{
                errorCode = jsonobj.getInt("error");
                switch(errorCode){
                    case 1:
                    case 2:
                        errorMessage = "入力された情報が正しくありません。\n入力内容を確認して下さい。";
                        break;
                    case 3:
                        errorMessage = "入力された引き継ぎコードは無効になっています。\n引き継ぎは行えません。";
                        break;
                    case 4:
                        errorMessage = "入力された引き継ぎコードのユーザー情報を取得できません。";
                        break;
                    case 5:
                        errorMessage = "引き継ぎデータが現在のデータと一致しています。\n引き継ぎは行えません。";
                        break;
                    case 10:
                        errorMessage = "入力された引き継ぎコードはすでに引き継ぎが行われています。";
                        break;
                    default:
                        break;
                }
                connState = ConnectState.ERROR;
            }
        }catch (Exception e) {
            BsLog.error(TAG, "SetPasswordConnect:Exception = "+ e );
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Carries everything the check sent plus ver 1, the receipt held by BsTableGamesAuth3 and
     * appID. The server is expected to move the account only at this step.
     */
    public void initUserDataConvertConnect(String url){
        String param = "";
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("a_uid", getAndroidUUID());
            jsonobj.put("carrier", 23);
            jsonobj.put("pass",new String(BsHttp.get().stringEncryption(takeOverPassword))) ;
            jsonobj.put("code", takeOverCode);
            jsonobj.put("ver", 1);
            jsonobj.put("receipt", BsTableGamesAuth3.get().getReceipt());       // レシート
            jsonobj.put("app_id", appID);      // アプリID
            String encode = "";
            encode = URLEncoder.encode(jsonobj.toString(),"UTF-8");
            param = "json="+encode;
        }catch (Exception e) {
            BsLog.error(TAG, "initTakeOverUserConnect:SendDataError = "+ e );
        }
        setBsHttpConnect(url, param);

        connType = ConnectType.USERDATA_CONVERT;
    }
    /**
     * On success the completion dialog is posted. Its buttons move the flow to REAUTH.
     */
    private void updateUserDataConvert(){
        updateConnect();
        if(connState == ConnectState.FINISH){
            handler.post(runnableShowDialog);
            takeoverState = TakeoverState.COMPLETE;
        }else if(connState == ConnectState.ERROR){
            takeoverState = TakeoverState.ERROR;
        }
    }
    /**
     * On success authentication switches to carrier 23 with an empty receipt string and adopts the
     * current device UUID. On failure codes 1, 2, 3 and 10 each map to their own message; other
     * codes leave the generic text.
     */
    private void analyzeUserDataConvert(){
        String str = BsHttp.get().getString();
        try {
            JSONObject jsonobj = new JSONObject(str);
            if(jsonobj.getInt("ret") == 1){
                // キャリア変更
                BsHttp.get().setCarrierId(23);
                BsTableGamesAuth3.get().setUseCarrier(23, "", true);
                // ユーザ変更
                BsTableGamesAuth3.get().setUID(getAndroidUUID());

                connState = ConnectState.FINISH;
            }else{
                errorCode = jsonobj.getInt("error");
                switch(errorCode){
                    case 1:
                        errorMessage = "入力された引き継ぎコードが正しくありません。\n引き継ぎコードを確認して下さい。";
                        break;
                    case 2:
                        errorMessage = "入力されたパスワードが正しくありません。\nパスワードを確認して下さい。";
                        break;
                    case 3:
                        errorMessage = "入力された引き継ぎコードは無効になっています。\n引き継ぎは行えません。";
                        break;
                    case 10:
                        errorMessage = "入力された引き継ぎコードはすでに引き継ぎが行われています。";
                        break;
                    default:
                        break;
                }
                connState = ConnectState.ERROR;
            }
        }catch (Exception e) {
            BsLog.error(TAG, "SetPasswordConnect:Exception = "+ e );
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Polling entry point for the receipt check. It returns true only once checkState reaches
     * FINISH. NONE and TAKEOVER_CONFIRM do nothing, because the next step depends on a caller
     * starting the check or on a dialog button.
     */
    public boolean updateReceiptUser(){
        switch(checkState){
            case NONE:
                break;
            case RECEIPT_CHECK:
                updateConnect();
                // A request that failed or timed out ends the check, the same as an error reply.
                if(connState == ConnectState.ERROR) finishReceiptUser();
                break;
            case TAKEOVER_CONFIRM:
                break;
            case FINISH:
                return true;
        }
        return false;
    }

    /**
     * Sends the device UUID under uid with the BsTableGamesAuth3 receipt to the receipt URL loaded
     * in initialize. Setting RECEIPT_CHECK is what makes updateReceiptUser begin polling.
     */
    public void initCheckReceiptUserConnect(){
        String param = "";
        try{
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("uid", getAndroidUUID());
            jsonobj.put("carrier", 23);
            jsonobj.put("receipt", BsTableGamesAuth3.get().getReceipt());
            String encode = "";
            encode = URLEncoder.encode(jsonobj.toString(),"UTF-8");
            param = "json=" + encode;
        }catch(Exception e){
            BsLog.error(TAG, "initCheckReceiptUserConnect:SendDataError = "+ e );
        }
        setBsHttpConnect(url_receipt, param);

        connType = ConnectType.CHECK_RECEIPT_USER;
        checkState = CheckState.RECEIPT_CHECK;
    }
    /**
     * ret 0 ends the check as failed. Otherwise status 1 fills both users and asks the user to
     * confirm, and any other status records 2 through setReceiptTakeover and ends the check. A
     * malformed reply also ends the check.
     */
    private void analyzeCheckReceiptUser(){
        String str = BsHttp.get().getString();
        BsLog.debug(TAG, "analyzeCheckReceiptUser:res = "+ str);
        try {
            JSONObject jsonobj = new JSONObject(str);
            if(jsonobj.getInt("ret") == 0){
                connState = ConnectState.ERROR;
                finishReceiptUser();
            }else{
                int status = jsonobj.getInt("status");
                if(status == 1){
                    changeUser = new TakeoverData();
                    nowUser = new TakeoverData();
                    changeUser.userID = jsonobj.getLong("change_user_id");
                    changeUser.gp = jsonobj.getInt("change_user_gp");
                    changeUser.name = jsonobj.getString("change_user_name");
                    nowUser.userID = jsonobj.getLong("now_user_id");
                    nowUser.gp = jsonobj.getInt("now_user_gp");
                    nowUser.name = jsonobj.getString("now_user_name");
                    handler.post(runnableShowConfirmTakeover);
                    // Leaving RECEIPT_CHECK stops updateReceiptUser from polling the connection
                    // while the dialog waits for an answer.
                    checkState = CheckState.TAKEOVER_CONFIRM;
                }else{
                    // 引き継ぎ拒否
                    BsTableGamesAuth3.get().setReceiptTakeover(2);
                    finishReceiptUser();
                }
                connState = ConnectState.FINISH;
            }
        }catch(Exception e){
            BsLog.error(TAG, "TakeOverDeviceConnect:Exception = "+ e );
            connState = ConnectState.ERROR;
            finishReceiptUser();
        }
    }

    /**
     * Posted from analyzeCheckReceiptUser so that the confirmation dialog is built on the
     * handler's thread.
     */
    private Runnable runnableShowConfirmTakeover = new Runnable() {
        @Override
        public void run() {
            showConfirmTakeoverDialog();
        }
    };

    // 引き継ぎ確認
    private void showConfirmTakeoverDialog(){
        // Reuses the user comparison layout with a different title. Yes records 1 and No records 2
        // through setReceiptTakeover, and cancelling counts as No; each of these then ends the
        // check through finishReceiptUser.
        if(takeoverConfirmDialog == null){
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // レイアウトファイルから Viewを取得
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.takeover_check_user,
                    null, false);

            takeoverConfirmDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .create();

            takeoverConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BsTableGamesAuth3.get().setReceiptTakeover(2);
                    finishReceiptUser();
                }
            });

            TextView textView = layout.findViewById(R.id.convertTitle);
            if(textView != null){
                textView.setText(activity.getText(R.string.text_hit_takeover_data));
            }
            textView = layout.findViewById(R.id.beforeUserNameText);
            if(textView != null){
                textView.setText(nowUser.name);
            }
            textView = layout.findViewById(R.id.beforeUserIdText);
            if(textView != null){
                textView.setText(nowUser.userID + "");
            }
            textView = layout.findViewById(R.id.beforeUserGPText);
            if(textView != null){
                textView.setText(nowUser.gp + "");
            }
            textView = layout.findViewById(R.id.afterUserNameText);
            if(textView != null){
                textView.setText(changeUser.name);
            }
            textView = layout.findViewById(R.id.afterUserIdText);
            if(textView != null){
                textView.setText(changeUser.userID + "");
            }
            textView = layout.findViewById(R.id.afterUserGPText);
            if(textView != null){
                textView.setText(changeUser.gp + "");
            }

            Button button = layout.findViewById(R.id.yes_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BsTableGamesAuth3.get().setReceiptTakeover(1);
                        finishReceiptUser();
                    }
                });
            }
            button = layout.findViewById(R.id.no_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BsTableGamesAuth3.get().setReceiptTakeover(2);
                        finishReceiptUser();
                    }
                });
            }

            // AlertDialog以外の部分を押してもダイアログが閉じない設定
            takeoverConfirmDialog.setCanceledOnTouchOutside(false);
            takeoverConfirmDialog.show();
        }
    }
    /**
     * Called from finishReceiptUser, so every way of ending the receipt check removes this dialog.
     */
    private void closeConfirmTakeoverDialog(){
        if(takeoverConfirmDialog != null){
            takeoverConfirmDialog.dismiss();
            takeoverConfirmDialog = null;
        }
    }

    /**
     * Picks the dialog from connType at the time it runs, covering the three takeover requests.
     * Any other type shows nothing.
     */
    private Runnable runnableShowDialog = new Runnable() {
        @Override
        public void run() {
            switch(connType){
                case ISSUE_CODE:
                    showTakeoverCodeDialog();
                    break;
                case CHECK_TAKEOVER:
                    showTakeoverUserDialog();
                    break;
                case USERDATA_CONVERT:
                    showTakeoverCompleteDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One side of a takeover as the server reports it: display name, user ID and gp, all shown as
     * text in the comparison dialogs.
     */
    private class TakeoverData{
        int gp;
        long userID;
        String name;
    }

}
