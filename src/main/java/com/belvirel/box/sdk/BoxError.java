/*
 * Carries a numeric code and a message for a failed box data operation, built either from an
 * ErrorCode or from a bare message.
 */
package com.belvirel.box.sdk;

/**
 * 盒子数据操作的错误信息
 */
public class BoxError {

    /**
     * 错误编号
     */
    private int code =ErrorCode.ERROR_CODE_UNKNOW.getCode();

    /**
     * 错误信息
     */
    private String message = "";

    public BoxError(ErrorCode errorCode) {
        this.code = errorCode.getCode();
        this.message = errorCode.getMessage();
    }

    /**
     * Keeps the unknown-error default code and sets only the message.
     */
    public BoxError(String message) {
        this.message = message;
    }


    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
