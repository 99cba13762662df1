package com.android.vending;

import com.dorderio.app.utilities.BillingOutcome;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * To get the result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    private BillingOutcome mResult;

    /**
     * Wraps the code and message in a BillingOutcome with no cause, so getMessage() returns the
     * same message text.
     */
    public IabException(int response, String message) {
        this(new BillingOutcome(response, message), null);
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingOutcome(response, message), cause);
    }

    /**
     * Every public constructor funnels here so the exception message and getResult() always
     * describe the same outcome.
     */
    private IabException(BillingOutcome r, Exception cause) {
        super(r.message, cause);
        mResult = r;
    }

    /** Returns the result (error) that this exception signals. */
    public BillingOutcome getResult() { return mResult; }
}
