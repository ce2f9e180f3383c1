package me.cz.deviceid;

public final class R {

    private R() {
    }
}
