package de.mivero.leupdate;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Shows the app label, package name and the subject, issuer and serial number of every signing
 * certificate, with buttons back to the main screen and to the open-source licence list.
 */
public class About extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StringBuilder sb = new StringBuilder();
        try {
            PackageManager pm = getPackageManager();
            String packageName = getApplicationContext().getPackageName();

            // Retrieve the app signatures
            // GET_SIGNATURES is what fills packageInfo.signatures; without the flag the array is
            // null and the loop below would throw.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            String title = packageInfo.applicationInfo.loadLabel(pm).toString();
            sb.append("\n" + title + " / " + packageInfo.packageName + "\n");
            Signature[] apkContentsSignatures = packageInfo.signatures;

            for (Signature sig : apkContentsSignatures) {
                byte[] cert = sig.toByteArray();

                // Convert to input stream to read certificate
                InputStream input = new ByteArrayInputStream(cert);

                // Get certificate factory
                // Each signature's bytes are an encoded X.509 certificate, which is why this
                // factory can parse them.
                CertificateFactory cf = CertificateFactory.getInstance("X509");

                // Get cert into X509 form
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                sb.append("Certificate subject: " + c.getSubjectDN() + "\n");
                sb.append("Certificate issuer: " + c.getIssuerDN() + "\n");
                sb.append("Certificate serial number: " + c.getSerialNumber() + "\n");
                sb.append("\n");

            }
        } catch (Exception e) {
        }
        // If anything above throws, the view still gets whatever text was built up to that point,
        // possibly empty.
        TextView textView = findViewById(R.id.tv_signedby);
        textView.setText(sb.toString());

        findViewById(R.id.button).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            // Closing this screen keeps Back from returning here after MainActivity opens.
            finish();
        });

        findViewById(R.id.button2).setOnClickListener(v -> {
            Intent intent = new Intent(this, OssLicensesMenuActivity.class);
            startActivity(intent);
        });
    }


}
