package authstate;

import android.os.SystemClock;

/**
 * Where the phone sign-in is: the phone the code went to, when it went and how long the backend
 * asks to wait before another one.
 */
public class AuthState {

    /** The steps of the sign-in, in order; their ordinal is the step number reported. */
    public enum Step {
        PHONE,
        CODE,
        DONE
    }

    private Step step = Step.PHONE;
    private String phone;
    private long codeSentAt;
    private int resendTimeoutSec;

    public Step getStep() {
        return step;
    }

    public String getPhone() {
        return phone;
    }

    /** A code went to the phone now; another may be asked for after resendTimeoutSec. */
    public void onCodeSent(String phone, int resendTimeoutSec) {
        this.phone = phone;
        this.resendTimeoutSec = resendTimeoutSec;
        this.codeSentAt = SystemClock.elapsedRealtime();
        this.step = Step.CODE;
    }

    /** The code was right: signed in. */
    public void onSignedIn() {
        step = Step.DONE;
    }

    /** Whole seconds left before another code may be asked for, 0 when it may be now. */
    public int getSecondsToResend() {
        if (step != Step.CODE) {
            return 0;
        }
        long left = resendTimeoutSec * 1000L - (SystemClock.elapsedRealtime() - codeSentAt);
        return left > 0 ? (int) ((left + 999) / 1000) : 0;
    }

    /** Back to the phone entry. */
    public void reset() {
        step = Step.PHONE;
        phone = null;
        codeSentAt = 0;
        resendTimeoutSec = 0;
    }
}
