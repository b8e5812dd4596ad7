package com.ixrevia.hibackup.data;

/**
 * Base of the server's JSON replies: a status code and a message.
 */
public class ResultBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
