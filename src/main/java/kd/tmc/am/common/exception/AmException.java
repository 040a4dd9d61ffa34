/*
 * Raises an account-management business exception from an error code's message.
 */
package kd.tmc.am.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 账户管理业务异常
 */
public class AmException extends KDBizException {

    public AmException(ErrorCode errorCode, Object... args) {
        // With no arguments the message is used as is, so a stray % sign never reaches
        // String.format.
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
