/*
 * Builds the About screen and fills its labels with the app build string, token firmware and SDK
 * versions, OTP and PKI token serials, device model, Android release with codename,
 * troubleshooting ID, push token and PKI certificate expiry. Token data comes from the VTapManager
 * singleton and the VTapFactory instance, and push settings come from AuthPreferences. When no
 * push type is stored, the push label is filled later: FcmTokenCallback asks Firebase first and
 * falls back to HmsTokenCallback. onCreateView must run before onViewCreated, because it caches
 * the MainActivity that toolbar setup needs.
 */
package app.security.settings;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.security.auth.TokenFetcher;
import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;
import app.security.storage.GeneralPreferences;
import app.util.TextUtil;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;
import com.caldefen.android.vtap.CertType;
import com.caldefen.android.vtap.VTapFactory;
import com.caldefen.android.vtap.VTapInterface;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

public class AboutFragment extends Fragment {
    /**
     * Set in onCreateView and null until then; the toolbar setup in onViewCreated reads it.
     */
    public MainActivity mainActivity;
    public Toolbar toolbar;
    public TextView titleText;
    public TextView versionText;
    public TextView firmwareText;
    public TextView sdkText;
    public TextView tokenSerialText;
    public TextView deviceModelText;
    public TextView androidVersionText;
    public TextView troubleshootingIdText;
    /**
     * Public because FcmTokenCallback and HmsTokenCallback write to this and fcmHmsLabel, so both
     * must be bound before the token fetch starts.
     */
    public TextView fcmHmsText;
    public TextView fcmHmsLabel;
    public TextView pkiExpireText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) this.getActivity();
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.titleText = view.findViewById(R.id.custom_title);
        this.toolbar = view.findViewById(R.id.toolbar);
        GeneralPreferences.setupToolbar(this.toolbar, this.titleText, this.mainActivity, R.string.about);
        GeneralPreferences.setBackNavigation(this.toolbar, this.requireActivity());

        versionText = view.findViewById(R.id.txt_version);
        firmwareText = view.findViewById(R.id.txt_firmware_ver);
        sdkText = view.findViewById(R.id.txt_sdk_ver);
        tokenSerialText = view.findViewById(R.id.txt_token_serial);
        deviceModelText = view.findViewById(R.id.txt_device_model);
        androidVersionText = view.findViewById(R.id.txt_android_ver);
        troubleshootingIdText = view.findViewById(R.id.txt_troubleshooting_id);
        fcmHmsText = view.findViewById(R.id.txt_fcm_hms);
        fcmHmsLabel = view.findViewById(R.id.lbl_fcm_hms);

        pkiExpireText = view.findViewById(R.id.txt_pki_expire);


        VTapInterface vtap = VTapFactory.getInstance(view.getContext());
        VTapManager vm = VTapManager.getInstance(view.getContext());
        // Null when there is no PKI token, which drops the PKI part of the serial label.
        String pkiSerial = vm.getPkiTokenSerial();


        versionText.setText("3.4 Build ed162e2");
        // Firmware is queried for the OTP serial through the manager's own vtap field, not the
        // factory instance above.
        firmwareText.setText(vm.vtap.getTokenFirmwareVersion(vm.getTokenSerial()));
        sdkText.setText(vtap.sdkVersion());
        // With OTP serial A1 and PKI serial B2 this shows "A1 (OTP), B2 (PKI)"; with no PKI serial
        // it shows "A1 (OTP)".
        tokenSerialText.setText(vm.getTokenSerial() + " (OTP)" + (pkiSerial != null ? ", " + pkiSerial + " (PKI)" : ""));
        deviceModelText.setText(Build.MANUFACTURER + " " + Build.MODEL);

        // The trailing space separates the release from the codename, so release 14 with no
        // matching code shows "14 ?".
        String androidSdkVersion = Build.VERSION.RELEASE + " ";
        int sdkInt = Build.VERSION.SDK_INT;
        String codeName;
        try {
            Class<?> codeClazz = Build.VERSION_CODES.class;
            Field[] fields = codeClazz.getFields();
            codeName = "?";

            // There is no break, so the last matching field in getFields order wins; "?" stays
            // when nothing matches.
            for (Field field : fields) {
                // The fields are static, so the object argument to getInt is ignored.
                int fieldValue = field.getInt(codeClazz);
                if (fieldValue == sdkInt) {
                    codeName = field.getName();
                }
            }
        } catch (Throwable thrown) {
            // Any reflection failure propagates unchanged as an unchecked throw and ends view
            // setup, instead of leaving "?".
            throw sneakyThrow(thrown);
        }
        androidVersionText.setText(androidSdkVersion + codeName);
        // Uppercasing uses the device's default locale, so the result follows that locale's case
        // rules.
        troubleshootingIdText.setText(vm.getTroubleshootingId().toUpperCase(Locale.getDefault()));

        AuthPreferences prefs = AuthPreferences.getInstance(this.getContext());
        // Read straight from the underlying SharedPreferences; null when no token was ever stored.
        String pushToken = prefs.prefs.getString("pushToken", null);
        String pushType = prefs.getPushType();

        // FCM and HMS take the same path; the type only picks the title resource in showPushToken.
        if ("FCM".equals(pushType)) {
            showPushToken(pushType, pushToken);
        } else if ("HMS".equals(pushType)) {
            showPushToken(pushType, pushToken);
        } else {
            // Any other value, null included, triggers a live Firebase fetch; the stored token is
            // passed so the callbacks' copy listeners can use it.
            final TokenFetcher tokenRegistrar = new TokenFetcher(this.getActivity());
            tokenRegistrar.fetchFirebaseToken(new FcmTokenCallback(this, pushToken, tokenRegistrar));
        }

        // Empty text when the device has no certificate of that type.
        this.pkiExpireText.setText(getExpiry(view.getContext()));
    }

    /**
     * Looks up the string resource named pushType plus "_title" in the app package, so "FCM"
     * resolves FCM_title. getIdentifier returns 0 when that resource is missing, and getString
     * then throws Resources.NotFoundException. The label becomes "Registered: " plus the title,
     * and tapping the token copies it through CopyTokenListener.
     */
    public void showPushToken(String pushType, String pushToken) {
        String titleName = TextUtil.concatTwo(pushType, "_title");
        int titleId = this.getResources().getIdentifier(titleName, "string", this.getActivity().getPackageName());

        this.fcmHmsLabel.setText(TextUtil.startBuilder("Registered: ").append(getString(titleId)).toString());
        fcmHmsText.setText(pushToken);
        fcmHmsText.setOnClickListener(new CopyTokenListener(this, pushToken));
    }

    /**
     * Reads the certificate bytes of type SMP from VTap, parses them as X.509 and returns the
     * notAfter date as Date.toString text. Null or zero-length bytes return an empty string. Parse
     * or VTap failures are rethrown unchecked.
     */
    private String getExpiry(Context context) {
        String str = "";
        try {
            VTapInterface vtapInstance = VTapFactory.getInstance(context);
            byte[] bytes = null;
            bytes = vtapInstance.getCert(CertType.CERT_TYPE_SMP);

            if ((bytes == null) || (bytes.length < 1)) {
                return str;
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));

            str = certificate.getNotAfter().toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
        return str;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure leaves this cast unchecked at runtime, so any Throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
