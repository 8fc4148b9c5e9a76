/*
 * Checks text against Android's built-in email address pattern; null counts as invalid.
 */
package com.zalreria.antterminalManagement;

import android.util.Patterns;

public class EmailValidator {
    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
