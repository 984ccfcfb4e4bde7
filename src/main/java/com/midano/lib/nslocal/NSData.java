package com.midano.lib.nslocal;

public class NSData extends NSObject {
    private final byte[] data;

    public NSData(byte[] data) {
        this.data = data;
    }

    public byte[] bytes() {
        return data;
    }
}
