// Stand-in for Google Play services' Nearby Message: no Play services app exists here; a message is
// its content bytes.
package com.google.android.gms.nearby.messages;

public class Message {

    private final byte[] content;

    public Message(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
