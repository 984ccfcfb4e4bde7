package com.google.otp;

import android.content.Context;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.exceptions.CodeGenerationException;

import org.apache.commons.codec.binary.Base32;

/**
 * Stands in for com.google.otp.OtpProvider (the TOTP provider the app was built with).
 * Hands on to dev.samstevens.totp: 6 digits, SHA-1, 30-second steps.
 */
public class OtpProvider {

    public OtpProvider(Context context) {
    }

    /** Throws for a secret that is not Base32 (the generator itself would accept it). */
    public String getCurrentCode(String base32Secret) throws CodeGenerationException {
        if (!new Base32().isInAlphabet(base32Secret)) throw new IllegalArgumentException("secret is not Base32");
        return new DefaultCodeGenerator().generate(base32Secret, System.currentTimeMillis() / 30000);
    }
}
