package com.pelledex.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Util {

	/**
	 * SHA-256 of the maker's release certificate. This project does not hold that certificate, so
	 * the constant stays a placeholder that no certificate's digest equals.
	 */
	private static final String RELEASE_CERT_SHA256 = "0000000000000000000000000000000000000000000000000000000000000000";

	/**
	 * Tamper check: finishes the screen unless the app is signed with the release certificate. An
	 * app with no signature is finished too.
	 */
	public static void checkSignature(Activity activity) {
		try {
			Signature[] signatures = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Only the first signature is compared.
			if (signatures != null && signatures.length > 0) {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
				// Signum 1 reads the digest as unsigned, and %064x keeps leading zeros: a digest
				// starting with byte 0x0a prints as "0a…", all 64 digits.
				if (RELEASE_CERT_SHA256.equals(String.format("%064x", new BigInteger(1, digest)))) {
					return;
				}
			}
		} catch (Exception e) {
			// Any failure is reported and the screen is finished below.
			AnalyticsHelper.sendException(e, false);
		}
		activity.finish();
	}
}
