package top.keepempty.sph.library;

/**
 * 串口操作的JNI接口
 */
public class SerialPortJNI {

    static {
        System.loadLibrary("TopKeepSerialLib");
    }

    /**
     * 打开串口
     * @param path 串口的路径
     * @param baudrate 波特率
     * @param databit 数据位
     * @param stopbit 停止位
     * @param parity 校验位
     */
    public static native int openPort(String path,int baudrate,int databit,int stopbit,char parity);
    /**
     * 选择串口的工作模式
     * @param mode 串口的工作模式
     */
    public static native int setMode(int mode);
    /**
     * 读取串口数据
     * @param expectedLength 期望读取的长度
     */
    public static native byte[] readPort(int expectedLength);
    /**
     * 关闭串口
     */
    public static native void closePort();
    /**
     * 写串口数据
     * @param data 要写入的数据
     */
    public static native void writePort(byte[] data);
}
