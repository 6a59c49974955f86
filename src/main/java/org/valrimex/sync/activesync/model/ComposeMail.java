package org.valrimex.sync.activesync.model;

/**
 * A mail to send: the command (SendMail, SmartReply or SmartForward) and its code for the request
 * URL, a client id unique per message, and the MIME text.
 */
public class ComposeMail {
    private String command;
    private int commandCode;
    private String clientId;
    private String mime;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getCommandCode() {
        return commandCode;
    }

    public void setCommandCode(int commandCode) {
        this.commandCode = commandCode;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }
}
