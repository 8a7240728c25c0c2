/*
 * Opens a serial device through native code and exposes it as Java streams. The constructor makes
 * sure the device node is readable and writable, running chmod 666 through su when it is not, then
 * only stores the path, baud rate and flags. openPort calls the native open, which the static
 * block makes available by loading the native library when the class is first initialized, and
 * wraps the returned descriptor. getInputStream and getOutputStream return null until openPort
 * succeeds, so the order is construct, openPort, then streams.
 */
package norlavio;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    public File device = null;
    public int baudrate;

    public int flags;

    public FileDescriptor fileDescriptor;

    public SerialPort(File device, int baudrate, int flags) {

        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            Process su = null;
            try {
                /* Missing read/write permission, trying to chmod the file */
                su = Runtime.getRuntime().exec("/system/bin/su");
                String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
                        + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().flush();
                // The permission is rechecked after su exits, because a zero exit status alone
                // does not prove the chmod worked.
                if ((su.waitFor() != 0) || !device.canRead()
                        || !device.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including the SecurityException thrown just above, is printed and
                // replaced by a new SecurityException.
                throw new SecurityException();
            } finally {
                // Releases the shell's pipes.
                if (su != null) su.destroy();
            }
        }
        this.device = device;
        this.baudrate = baudrate;
        this.flags = flags;
    }

    // JNI
    public static native FileDescriptor open(String path, int baudrate, int flags);

    public native void close();

    static {
        System.loadLibrary("AclasArmPos");
    }

    public void openPort() {
        try {
            if (this.device != null) {

                /* Open the serial port */
                fileDescriptor = open(device.getAbsolutePath(), baudrate, flags);
                // A null descriptor becomes an IOException, which the catch below rethrows
                // unchanged through sneakyThrow.
                if (fileDescriptor == null) {
                    Log.e("AclasSerialPort", "native open returns null");
                    throw new IOException();
                } else {
                    // Both streams share the one native descriptor.
                    mFileInputStream = new FileInputStream(fileDescriptor);
                    mFileOutputStream = new FileOutputStream(fileDescriptor);
                }
            } else {
                // With no device the call only logs, so the streams stay null.
                Log.e("AclasSerialPort", "mdevice null!!!!!!!!!!!!!!!");
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown as is.
        // The RuntimeException return type never returns; it only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

    public FileInputStream mFileInputStream;
    public FileOutputStream mFileOutputStream;
}
