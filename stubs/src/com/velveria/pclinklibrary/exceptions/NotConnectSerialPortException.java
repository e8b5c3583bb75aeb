// Stands in for the Velveria PCLink SDK's NotConnectSerialPortException (outside code, not to be had).
package com.velveria.pclinklibrary.exceptions;

public class NotConnectSerialPortException extends RuntimeException {
}
