package com.garronia.cart;

/**
 * One chat message as the chat screen shows it. type 1 is text, 2 an image, 3 a location (its
 * text is the address); direction 1 is outgoing, 2 incoming; source 1 means the message is on the
 * server, otherwise it is still local (sending, or failed).
 */
public class ChatMessage {

    public int type;
    public int direction;
    /**
     * Only 1 is checked for. 0 and any other value count as local.
     */
    public int source;
    public String text;
    public String remoteUrl;
    public String localPath;
    public int width;
    public int height;
    public long time;
    public int readCount;
    public boolean deleting;
    public boolean failed;

    public int getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }

    public int getSource() {
        return source;
    }

    public String getText() {
        return text;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getTime() {
        return time;
    }

    public int getReadCount() {
        return readCount;
    }

    public boolean isDeleting() {
        return deleting;
    }

    public boolean isFailed() {
        return failed;
    }
}
