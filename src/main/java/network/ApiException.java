package network;

import java.io.IOException;

/**
 * A request that reached the backend and was refused by it with one of its own result codes, as
 * opposed to a transport failure (plain IOException).
 */
public class ApiException extends IOException {

    /**
     * The backend's result code, 0 when the thrower did not give one.
     */
    private final int code;

    public ApiException() {
        this(0, null);
    }

    public ApiException(int code, String message) {
        super(message != null ? message : "api error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The backend's result codes are positive (0 is success). The app's own failure codes, such
     * as -1000 (no response) and -1001 (no customer id), are negative and are not API errors.
     */
    public static boolean isApiErrorCode(int code) {
        return code > 0;
    }
}
