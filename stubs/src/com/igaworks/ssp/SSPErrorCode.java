// Stand-in for the AdPopcorn SSP ad SDK (com.igaworks.ssp), an ad service that is not rebuilt here:
// the error that its ad requests report.
package com.igaworks.ssp;

public class SSPErrorCode {
    /** No ad to show for the placement. */
    public static final int NO_AD = 5002;

    private final int errorCode;
    private final String errorMessage;

    public SSPErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
