/*
 * Holds the serial reader board's open descriptor, its two streams and a retry counter as
 * process-wide state.
 */
package app.serialport.readcard

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * The serial reader board's open port.
 */
object SerialPortHolder {
    var serialPort: FileDescriptor? = null
    var inputStream: FileInputStream? = null
    var outputStream: FileOutputStream? = null
    var retryCount = 0
}
