/*
 * Describes one control message as a type byte plus an optional payload, and flattens it to a byte
 * array whose first byte is always the type. The constructor is private, so instances come only
 * from the handshake factory or from Builder.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

public class CtrlCommand {
    public static final int COMMAND_MAX_LENGTH = 8;

    public static final byte  CMD_TYPE_INVALID = 0x00;
    public static final byte  CMD_TYPE_CAMERA = (byte)0x01;
    public static final byte  CMD_TYPE_PLANE = (byte)0x02;
    public static final byte  CMD_TYPE_REMOTE_CTRL = (byte)0x04;

    public static final byte  CMD_HANDSHAKE = (byte)0xff;

    public static final byte CMD_TAKE_PHOTO = (byte)0x01;
    public static final byte CMD_TAKE_VIDEO = (byte)0x02;
    public static final byte CMD_STOP_CTRL = (byte)0xff;


    public static final byte[] CMD_ENABLE_CAMERA = new byte[] {(byte)0x01};
    public static final byte[] CMD_DISABLE_CAMERA = new byte[] {(byte)0x00};

    byte type;
    byte[] payload;


    /**
     * The handshake has no payload, so getBytes yields the single byte 0xff.
     */
    public static CtrlCommand newHandshakeCmd() {
        return new CtrlCommand(CMD_HANDSHAKE, null);
    }

    private  CtrlCommand(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public byte getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * The size is one type byte plus the payload length. For type 0x01 with payload {0x01} the
     * result is {0x01, 0x01}, and a null payload yields just the type byte.
     */
    public byte[] getBytes() {
        int size = 1;
        if (payload != null) {
            size += payload.length;
        }

        byte[] bytes = new byte[size];
        bytes[0] = type;

        if (payload != null) {
            for (int i = 0; i != payload.length; i++) {
                bytes[i + 1] = payload[i];
            }
        }
        return bytes;
    }

    /**
     * A field left unset gives type 0x00 (CMD_TYPE_INVALID) or a null payload. The payload array
     * is stored by reference, not copied, as is the one getPayload returns.
     */
    public static class Builder {

        byte type;
        byte[] payload;

        public Builder setType(byte type) {
            this.type = type;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public CtrlCommand create() {
            return new CtrlCommand(type, payload);
        }
    }

}
