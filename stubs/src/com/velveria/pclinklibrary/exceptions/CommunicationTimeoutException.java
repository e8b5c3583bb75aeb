// Stands in for the Velveria PCLink SDK's CommunicationTimeoutException (outside code, not to be had).
package com.velveria.pclinklibrary.exceptions;

public class CommunicationTimeoutException extends RuntimeException {
}
