/*
 * Serves as either the unlock screen or the pattern setup screen, chosen by whether the launching
 * intent carries the "checkPattern" extra. In unlock mode it reads the pattern stored by Paper
 * under "pattern_code" and redirects to MainActivity if none is stored. Otherwise it compares each
 * drawing with that pattern and, on API 23+, also offers fingerprint unlock; a match stops
 * AlarmService and opens AntiTheft. The fingerprint path runs createKey, which generates an AES
 * key in AndroidKeyStore requiring user authentication, then initCipher, which loads it into a
 * cipher wrapped in a CryptoObject for FingerprintAuthCallback; onPause and onStop cancel that
 * authentication. In setup mode the last completed drawing is written to Paper on save and the
 * "checkPattern" preference records whether it was saved or cancelled.
 */
package com.alsatra.donttouchmyphone.activities;

import app.antitheft.FingerprintAuthCallback;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.service.AlarmService;

import io.paperdb.Paper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import listeners.PatternListener;
import patterns.PatternUtils;
import base.BaseActivity;
import core.CipherProviderInit;
import core.CryptoObjectFactory;
import core.KeyGenSpecFactory;
import core.KeyStoreProvider;

public class PatternLock extends BaseActivity {
    TextView messageText;
    PatternLockView patternView;
    Button saveButton, cancelButton;

    /**
     * Holds the most recent completed drawing as encoded by PatternUtils.patternToString; it is
     * empty until the first drawing completes.
     */
    String pattern = "";
    public static String savedPattern;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    private TextView fingerprintStatusText;
    private LinearLayout fingerprintLayout;

    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintAuthCallback fingerprintCallback;

    /**
     * Precondition: fingerprintLayout must already be found, as onCreate does before calling this.
     * The key and cipher are set up only when hardware, permission, an enrolled finger and a
     * secure lockscreen are all present; any exception, including those thrown by createKey or
     * initCipher, is caught here and leaves fingerprintCallback null.
     */
    private void initFingerprint() {
        try {
            // Keyguard Manager
            KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // Fingerprint Manager
            FingerprintManager fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            fingerprintStatusText = findViewById(R.id.text_view_fingerprint_status);
            // Check if the fingerprint sensor is present
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {

                // Check if the fingerprint permission has been granted
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                        PackageManager.PERMISSION_GRANTED) {
                    fingerprintStatusText.setText(R.string.enable_fingerprint);
                }
                // Check if at least one fingerprint is registered
                else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    fingerprintStatusText.setText(R.string.no_fingerprint_registered);
                }
                // Checks if the lockscreen is secured with pin, pattern or password
                else if (!keyguardManager.isKeyguardSecure()) {
                    fingerprintStatusText.setText(R.string.note_secure_lockscreen);
                }
                else {//if everything is ok start scan fingerprint
                    createKey();
                    if(initCipher()) {
                        CipherProviderInit.init();
                        //Create a new instance of CryptoObject
                        FingerprintManager.CryptoObject cryptoObject = CryptoObjectFactory.create(cipher);

                        fingerprintCallback = new  FingerprintAuthCallback(this, 1, null, null);
                        fingerprintCallback.authenticate(fingerprintManager, cryptoObject);
                    }
                }
            }else{
                // INVISIBLE hides the fingerprint area but keeps its space in the layout.
                fingerprintLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the running services reported by ActivityManager and matches them by fully qualified
     * class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context mContext) { //check if a service is running
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {//instance if cipher
            // The transformation is AES/CBC/PKCS7Padding, which must match the block mode and
            // padding the key is generated with in createKey, or cipher.init rejects the key.
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {//init the cipher
            // An AndroidKeyStore instance must be loaded before getKey can be used; keys held
            // there have no password, hence null.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("benCorp3", null);
            // Because the key requires user authentication, this cipher only becomes usable once
            // the fingerprint callback authenticates through the CryptoObject built from it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Generates a fresh key under the same alias each time initFingerprint reaches this point,
     * replacing any earlier key with that alias; initCipher depends on keyStore being set here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {
        //initiate keyStore
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //if an error here, maybe your device doesn't support fingerprint auth
        KeyGenerator keyGenerator;
        try { //Initialize an instance of KeyGenerator.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        //init to generate the key
        try {
            keyStore.load(null);
            KeyStoreProvider.init();
            // The purposes, CBC mode and PKCS7 padding set here are the ones initCipher relies on
            // when it builds its cipher.
            keyGenerator.init(KeyGenSpecFactory.create("benCorp3", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * The alarm flag is cleared and AlarmService stopped only if that service is running;
     * AntiTheft opens either way, and finish removes this screen from the back stack.
     */
    public void stopAlarmAndOpenAntiTheft() {
        if (isServiceRunning(AlarmService.class, getApplicationContext())) {
            try {
                AntiTheft.setAlarmActive(getApplicationContext(), false);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent alarmService = new Intent(getApplicationContext(), AlarmService.class);
            stopService(alarmService);
        }
        startActivity(new Intent(getApplicationContext(), AntiTheft.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // In setup mode back behaves normally; in unlock mode it sends the user to the home screen
        // and finishes, so back never reveals the screen below the lock.
        if (getIntent().hasExtra("checkPattern")) {
            super.onBackPressed();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preferences file as the motion screen; on API 24+ it is read from device-protected
        // storage, available before the device is unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            prefs = this.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack",
                    MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("sharedTrack",
                    MODE_PRIVATE);
        }
        prefsEditor = prefs.edit();
        try {
            // getSupportActionBar may return null, so hiding it is wrapped in a try.
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Paper must be initialised before the read; read returns null when nothing is stored
        // under "pattern_code".
        Paper.init(this);
        savedPattern = Paper.book().read("pattern_code");
        if (!getIntent().hasExtra("checkPattern")) {
            // With no saved pattern, MainActivity is opened in place of this screen.
            if (savedPattern == null || savedPattern.equals("null")) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            } else {
                setContentView(R.layout.activity_pattern_lock);
                patternView = findViewById(R.id.pattern_lock_view);
                fingerprintLayout = findViewById(R.id.view_fingerprint);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    initFingerprint();
                } else {
                    fingerprintLayout.setVisibility(View.INVISIBLE);
                }
                patternView.setDrawingCacheEnabled(false);

                // Stealth mode keeps the drawn path from being shown while the user draws.
                if (prefs.getBoolean("checkHidePattern", false)){//setstealth mode of pattern
                    patternView.setInStealthMode(true);
                }
                patternView.addPatternLockListener(new PatternListener() {
                    @Override
                    public void onComplete(List<PatternLockView.Dot> nodes) {
                        // compare the drawn pattern with the saved one
                        pattern = PatternUtils.patternToString(patternView, nodes);

                        // Both strings come from patternToString, so equal drawings give equal
                        // strings; a wrong drawing only shows a toast and clears the view, with no
                        // limit on attempts.
                        if (pattern.equals(savedPattern)) {
                            patternView.clearPattern();
                            stopAlarmAndOpenAntiTheft();
                        } else {
                            Toast.makeText(getApplicationContext(), "incorrect pattern", Toast.LENGTH_SHORT).show();
                            patternView.clearPattern();
                        }

                    }

                    @Override
                    public void onProgress(List<PatternLockView.Dot> nodes) {
                    }

                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onCleared() {
                    }
                });
            }
        } else {
            setContentView(R.layout.activity_pattern_setup);
            saveButton = findViewById(R.id.save_pattern);
            cancelButton = findViewById(R.id.cancel_pattern_setup);
            patternView = findViewById(R.id.pattern_lock_set_view);

            messageText = findViewById(R.id.message_text_view);
            patternView.addPatternLockListener(new PatternListener() {
                @Override
                public void onComplete(List<PatternLockView.Dot> nodes) {
                    // Each completed drawing replaces the previous one, and the buttons appear
                    // only after the first, so save always writes a drawn pattern and never the
                    // initial empty string.
                    pattern = PatternUtils.patternToString(patternView, nodes);
                    saveButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(List<PatternLockView.Dot> nodes) {
                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onCleared() {

                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Overwrites any earlier pattern; the unlock screen reads this key on its next
                    // start.
                    Paper.book().write("pattern_code", pattern);
                    Toast.makeText(getApplicationContext(), "Pattern save", Toast.LENGTH_SHORT).show();
                    prefsEditor.putBoolean("checkPattern", true);
                    prefsEditor.apply();
                    finish();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling leaves any earlier stored pattern in Paper and only records false
                    // under "checkPattern".
                    prefsEditor.putBoolean("checkPattern", false);
                    prefsEditor.apply();
                    finish();
                }
            });
        }
    }

    /**
     * fingerprintCallback is null in setup mode or when a fingerprint check failed; the resulting
     * exception is caught and printed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintCallback.cancelAuthentication();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels again on stop, with the same null handling as onPause.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            fingerprintCallback.cancelAuthentication();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
