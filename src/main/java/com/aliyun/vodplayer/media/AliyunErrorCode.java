/*
 * Gives each failure that is reported a numeric code and an English description. Success is 0, and
 * the failures run from 4001 to 4017 in declaration order.
 */
package com.aliyun.vodplayer.media;

/**
 * 错误码及其描述.
 */
public enum AliyunErrorCode {
    ALIVC_SUCCESS(0, "success"),
    /**
     * Each code is fixed in its constant rather than taken from the ordinal, so reordering
     * constants keeps the numbers; a new constant needs a code not yet used.
     */
    ALIVC_ERR_INVALID_PARAM(4001, "invalid parameter"),
    ALIVC_ERROR_NO_INPUTFILE(4002, "no input file"),
    ALIVC_ERR_INVALID_INPUTFILE(4003, "invalid input file"),
    ALIVC_ERR_NO_SUPPORT_CODEC(4004, "codec not supported"),
    ALIVC_ERR_NO_MEMORY(4005, "out of memory"),
    ALIVC_ERR_NO_NETWORK(4006, "network unavailable"),
    ALIVC_ERR_READ_DATA_FAILED(4007, "failed to read data"),
    ALIVC_ERROR_LOADING_TIMEOUT(4008, "loading timed out"),
    ALIVC_ERR_NOTAUTH(4009, "not authorized"),
    ALIVC_ERR_REQUEST_ERROR(4010, "request failed"),
    ALIVC_ERR_DATA_ERROR(4011, "invalid response data"),
    ALIVC_ERR_DONWNLOAD_GET_KEY(4012, "failed to get the decryption key"),
    ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH(4013, "invalid download save path"),
    ALIVC_ERR_DOWNLOAD_NO_PERMISSION(4014, "download is not allowed for this video"),
    ALIVC_ERR_DOWNLOAD_NO_MATCH(4015, "no stream matches the download request"),
    ALIVC_ERR_DOWNLOAD_NO_ENCRYPT_FILE(4016, "the secret image file for encrypted downloads is missing"),
    ALIVC_ERR_DONWLOAD_NO_SPACE(4017, "not enough storage space");

    private final int code;
    private final String description;

    AliyunErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
