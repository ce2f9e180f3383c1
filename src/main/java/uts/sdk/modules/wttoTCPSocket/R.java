package uts.sdk.modules.wttoTCPSocket;

public final class R {

    private R() {
    }
}
