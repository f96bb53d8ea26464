package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * The IoT account server's answer: code "0" on success, another code with a message on an error.
 */
public class NormalCallBack {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
