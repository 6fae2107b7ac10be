/*
 * Handles the OK button on the push result screen. When reasons are not requested, or the info
 * reply gave none, it disables itself, opens MainActivity and finishes the push activity.
 * Otherwise a radio option must be checked, and a toast asks for one if not. The chosen text is
 * mapped to its reject code through the activity's parallel lists and sent as a PUSH_APPROVAL
 * request with mobileAuthResult false and a fresh TOTP. ApprovalResponseHandler gets the
 * MainActivity intent and opens it on success.
 */
package com.lorsatix.cybersecure.android;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.security.auth.ServerApi;
import app.security.auth.VTapManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportButtonListener implements View.OnClickListener {

    public final PushActivity activity;
    public final String messageId;
    public final Boolean showReasons;
    public final RadioGroup group;
    public final Button button;

    public ReportButtonListener(PushActivity pushActivity, Boolean showReasons, RadioGroup group,  Button button, String  messageId) {
        super();

        this.activity = pushActivity;
        this.showReasons = showReasons;
        this.group = group;
        this.button = button;
        this.messageId = messageId;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // With no reject texts the rejection path is skipped even when showReasons is true.
        if (!showReasons || activity.rejectDisplayTexts.isEmpty()){
            button.setEnabled(false);
            activity.startActivity(intent);
            activity.finish();
        }else{


            // RadioGroup reports -1 when no option is checked; the button then stays enabled so
            // the user can retry.
            if (group.getCheckedRadioButtonId() == -1){
                Toast.makeText(activity.getApplicationContext(), "Please select an option", Toast.LENGTH_SHORT).show();

            }else {
                // Disabled before sending so a second tap cannot post another rejection.
                button.setEnabled(false);
                int selectedId = group.getCheckedRadioButtonId();

                // find the radiobutton by returned id
                activity.selectedOption = activity.findViewById(selectedId);

                // The visible option text, which showRejected copied from rejectDisplayTexts.
                String rejectReason = activity.selectedOption.getText().toString();
                JSONObject postParams = new JSONObject();

                try {
                    VTapManager vTapManager = VTapManager.getInstance(activity.getApplicationContext());

                    // Example: texts ["Not me","Wrong app"] with codes ["R1","R2"]; choosing
                    // "Wrong app" maps to "R2". If two texts are equal, the later code wins.
                    for (int i = 0; i < activity.rejectDisplayTexts.size(); i++) {
                        activity.rejectReasonMap.put(activity.rejectDisplayTexts.get(i), activity.rejectCodes.get(i));
                    }
                    rejectReason = activity.rejectReasonMap.get(rejectReason);

                    // A fresh TOTP is generated for each rejection, the same way sendApproval does
                    // it.
                    String otp = vTapManager.generateTotp().get(0);
                    postParams.put("messageId", messageId);
                    postParams.put("mobileAuthResult", false);
                    postParams.put("rejectReason", rejectReason);

                    postParams.put("otp", otp);
                } catch (JSONException e) {
                    // the request is sent with the fields set so far
                }

                // Sent even after a JSONException, with whatever fields were put before it.
                ServerApi.instance.sendRequest(
                        activity, ServerApi.RequestType.PUSH_APPROVAL, postParams,
                        new ApprovalResponseHandler(this, intent)
                );
            }
        }
    }
}
