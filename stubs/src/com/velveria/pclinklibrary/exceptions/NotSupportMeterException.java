// Stands in for the Velveria PCLink SDK's NotSupportMeterException (outside code, not to be had).
package com.velveria.pclinklibrary.exceptions;

public class NotSupportMeterException extends RuntimeException {
}
