// Stands in for the Velveria PCLink SDK's ExceedRetryTimesException (outside code, not to be had).
package com.velveria.pclinklibrary.exceptions;

public class ExceedRetryTimesException extends RuntimeException {
}
